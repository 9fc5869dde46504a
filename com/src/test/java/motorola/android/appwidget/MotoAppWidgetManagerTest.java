/*
 * Checks that MotoAppWidgetManager forwards bindings, updates and size queries to the registered
 * app widget service, and that a failing service reaches the caller as an unchecked exception. The
 * service is registered before the manager is obtained.
 */
package motorola.android.appwidget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ComponentName;
import android.content.Context;
import android.net.Uri;
import android.os.RemoteException;

import com.motorola.android.internal.appwidget.AppWidgetService;
import com.motorola.android.internal.appwidget.IAppWidgetService;

import java.lang.reflect.Proxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MotoAppWidgetManagerTest {
	@Test
	public void bindingsUpdatesAndSizesReachTheService() {
		AppWidgetService service = AppWidgetService.register();
		Context context = RuntimeEnvironment.getApplication();
		MotoAppWidgetManager manager = MotoAppWidgetManager.getInstance(context);
		// getInstance returns the same manager for the same context.
		assertSame(manager, MotoAppWidgetManager.getInstance(context));

		Uri uri = Uri.parse("content://contacts/people/7");
		Uri newUri = Uri.parse("content://contacts/people/8");
		manager.bindAppWidgetIdForShortcut(5, new ComponentName("com.example", "com.example.Shortcut"), uri, 2, 1);
		manager.updateAppWidgetById(5, 4, 2);
		manager.updateAppWidgetByUri(uri);
		manager.updateAppWidgetByNewUri(uri, newUri);
		assertEquals(newUri, service.getUri(5));
		// The service counted two updates for widget 5, and its uri is now the new one.
		assertEquals(2, service.getUpdates(5));
		assertEquals(2, manager.getNumberOfMotoAppWidgetSizes(5));
		assertArrayEquals(new int[] { 2, 1, 4, 2 }, manager.getMotoAppWidgetSpanSizes(5));
		// Spans come as width, height pairs (2,1) and (4,2); in pixels a span of 1 is 72, 2 is 146
		// and 4 is 294.
		assertArrayEquals(new int[] { 146, 72, 294, 146 }, manager.getMotoAppWidgetSizes(5));

		// A dead system server surfaces as an unchecked exception.
		IAppWidgetService live = MotoAppWidgetManager.sService;
		// Replaces the static service with a proxy whose every call throws RemoteException,
		// restored in finally so the real service is used again afterwards.
		MotoAppWidgetManager.sService = (IAppWidgetService) Proxy.newProxyInstance(IAppWidgetService.class.getClassLoader(),
				new Class<?>[] { IAppWidgetService.class }, (proxy, method, args) -> { throw new RemoteException(); });
		try {
			manager.updateAppWidgetByUri(newUri);
			fail();
		} catch (RuntimeException e) {
			// The RemoteException is wrapped as the cause of a RuntimeException.
			assertTrue(e.getCause() instanceof RemoteException);
		} finally {
			MotoAppWidgetManager.sService = live;
		}
	}
}
