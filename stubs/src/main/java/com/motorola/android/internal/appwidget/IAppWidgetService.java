package com.motorola.android.internal.appwidget;

import android.content.ComponentName;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stands in for the phone's app-widget service interface (the system service "appwidget"), as far
 * as its Motorola methods go: android-all's com.android.internal.appwidget.IAppWidgetService lacks
 * them.
 */
public interface IAppWidgetService extends IInterface {
	void bindAppWidgetIdForShortcut(int appWidgetId, ComponentName provider, Uri uri, int spanx, int spany) throws RemoteException;

	void updateAppWidgetById(int appWidgetId, int spanx, int spany) throws RemoteException;

	void updateAppWidgetByUri(Uri updateUri) throws RemoteException;

	void updateAppWidgetByNewUri(Uri oldUri, Uri newUri) throws RemoteException;

	int getNumberOfMotoAppWidgetSizes(int appWidgetId) throws RemoteException;

	int[] getMotoAppWidgetSizes(int appWidgetId) throws RemoteException;

	int[] getMotoAppWidgetSpanSizes(int appWidgetId) throws RemoteException;

	/** The service's binder. The service runs in the callers' process here, so no proxy is needed. */
	public static abstract class Stub extends Binder implements IAppWidgetService {
		private static final String DESCRIPTOR = IAppWidgetService.class.getCanonicalName();

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static IAppWidgetService asInterface(IBinder obj) {
			// A remote binder gives null; AIDL's asInterface would wrap it in a proxy.
			return obj == null ? null : (IAppWidgetService) obj.queryLocalInterface(DESCRIPTOR);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
