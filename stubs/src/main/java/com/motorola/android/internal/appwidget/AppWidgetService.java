package com.motorola.android.internal.appwidget;

import android.content.ComponentName;
import android.content.Context;
import android.net.Uri;

import org.robolectric.shadows.ShadowServiceManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the phone's app-widget service (system service "appwidget") behind
 * IAppWidgetService: it keeps the bindings, updates and sizes it is told. A size is a span pair
 * (cells); its size in dp is 74 * cells - 2, the cell rule of the launchers of that time.
 */
public class AppWidgetService extends IAppWidgetService.Stub {

	static class Binding {
		ComponentName provider;
		Uri uri;
		List<int[]> spans = new ArrayList<int[]>();
		int updates;
	}

	private final Map<Integer, Binding> bindings = new HashMap<Integer, Binding>();

	/** Registers a new service under Context.APPWIDGET_SERVICE, as the system server does at boot. */
	public static AppWidgetService register() {
		AppWidgetService service = new AppWidgetService();
		ShadowServiceManager.addBinderService(Context.APPWIDGET_SERVICE, IAppWidgetService.class, service);
		return service;
	}

	public synchronized void bindAppWidgetIdForShortcut(int appWidgetId, ComponentName provider, Uri uri, int spanx, int spany) {
		Binding b = new Binding();
		b.provider = provider;
		b.uri = uri;
		b.spans.add(new int[] { spanx, spany });
		bindings.put(appWidgetId, b);
	}

	/** An update at a size the widget has not had yet adds that size. Unbound ids are ignored. */
	public synchronized void updateAppWidgetById(int appWidgetId, int spanx, int spany) {
		Binding b = bindings.get(appWidgetId);
		if (b == null) {
			return;
		}
		b.updates++;
		for (int[] s : b.spans) {
			if (s[0] == spanx && s[1] == spany) {
				return;
			}
		}
		b.spans.add(new int[] { spanx, spany });
	}

	public synchronized void updateAppWidgetByUri(Uri updateUri) {
		for (Binding b : bindings.values()) {
			if (updateUri.equals(b.uri)) {
				b.updates++;
			}
		}
	}

	public synchronized void updateAppWidgetByNewUri(Uri oldUri, Uri newUri) {
		for (Binding b : bindings.values()) {
			if (oldUri.equals(b.uri)) {
				b.uri = newUri;
			}
		}
	}

	public synchronized int getNumberOfMotoAppWidgetSizes(int appWidgetId) {
		Binding b = bindings.get(appWidgetId);
		return b == null ? 0 : b.spans.size();
	}

	public synchronized int[] getMotoAppWidgetSizes(int appWidgetId) {
		int[] sizes = getMotoAppWidgetSpanSizes(appWidgetId);
		for (int i = 0; i < sizes.length; i++) {
			sizes[i] = 74 * sizes[i] - 2;
		}
		return sizes;
	}

	/** The sizes as x, y pairs of cells, in the order the widget got them. */
	public synchronized int[] getMotoAppWidgetSpanSizes(int appWidgetId) {
		Binding b = bindings.get(appWidgetId);
		int n = b == null ? 0 : b.spans.size();
		int[] spans = new int[2 * n];
		for (int i = 0; i < n; i++) {
			spans[2 * i] = b.spans.get(i)[0];
			spans[2 * i + 1] = b.spans.get(i)[1];
		}
		return spans;
	}

	public synchronized Uri getUri(int appWidgetId) {
		return bindings.containsKey(appWidgetId) ? bindings.get(appWidgetId).uri : null;
	}

	public synchronized int getUpdates(int appWidgetId) {
		return bindings.containsKey(appWidgetId) ? bindings.get(appWidgetId).updates : 0;
	}
}
