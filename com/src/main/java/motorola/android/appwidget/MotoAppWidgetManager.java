package motorola.android.appwidget;

import android.content.ComponentName;
import android.content.Context;
import android.net.Uri;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.DisplayMetrics;
import android.util.Log;

import com.motorola.android.internal.appwidget.IAppWidgetService;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

/**
 * One instance per Context, held weakly, and all of them share a single static binding to the app
 * widget service.
 */
public class MotoAppWidgetManager {
	/**
     * Broadcast intent action indicating that the widget (MotoAppWidget) has been updated.
     *  @hide
     */
    public static final String ACTION_MOTOAPPWIDGET_UPDATE = 
        "android.appwidget.action.MOTO_APPWIDGET_UPDATE";
    

    /**
     * Broadcast intent action indicating that the shortcut has been updated.
     *  @hide
     */
    public static final String ACTION_MOTOSHORTCUT_UPDATE = 
        "android.appwidget.action.MOTO_SHORTCUT_UPDATE";
    
    /**
     * The metadata field that specifies the set of appwidget sizes that a provider supports.
     */
    public static final String META_DATA_MOTOAPPWIDGET_SIZE = "com.motorola.motoappwidget.size";

    /**
     * Keys are weak and values are WeakReferences, so neither the context nor the manager is kept
     * alive by the cache; a collected manager is built again on the next call.
     */
    static WeakHashMap<Context, WeakReference<MotoAppWidgetManager>> sManagerCache =
            new WeakHashMap<Context, WeakReference<MotoAppWidgetManager>>();
    static IAppWidgetService sService;
    Context mContext;
    private static final String LOG_TAG = "MotoAppWidgetManager";
    
    private DisplayMetrics mDisplayMetrics;
    
    /**
     * Get the MotoAppWidgetManager instance to be used with the specified context.
     *
     * @param context The current context in which to operate.
     */
    public static MotoAppWidgetManager getInstance(Context context) {
        // The cache lock also guards the lazy lookup of sService, so two threads cannot race to
        // set it.
        synchronized (sManagerCache) {
            if (sService == null) {
                IBinder b = ServiceManager.getService(Context.APPWIDGET_SERVICE);
                // The service handle is fetched once and never refreshed, so if the system server
                // restarts this stale binder stays in use.
                sService = IAppWidgetService.Stub.asInterface(b);
            }
            WeakReference<MotoAppWidgetManager> ref = sManagerCache.get(context);
            MotoAppWidgetManager result = null;
            if (ref != null) {
                result = ref.get();
            }
            if (result == null) {
                result = new MotoAppWidgetManager(context);
                sManagerCache.put(context, new WeakReference<MotoAppWidgetManager>(result));
            }
            return result;
        }
    }

    /**
     * Display metrics are taken when the manager is created, not on each call.
     */
    private MotoAppWidgetManager(Context context) {
        mContext = context;
        mDisplayMetrics = context.getResources().getDisplayMetrics();
    }
    
    /**
     * Bind a MotoAppWidget or MotoShortcut id to a provider, uri and size.
     *
     * @param appWidgetId The appWidgetId of MotoAppWidget or shortcutId of MotoShortcut.
     * @param provider  The provider of the MotoAppWidget or MotoShortcut.
     * @param uri The uri associated with the MotoShortcut.
     * @param spanx The horizontal size.
     * @param spany The vertical size.
     */
    public void bindAppWidgetIdForShortcut(int appWidgetId, ComponentName provider, 
    		Uri uri, int spanx, int spany) {
        Log.i(LOG_TAG, "bindAppWidgetIdForShortcut" + appWidgetId+"uri"+uri+"spanX"+spanx+"spanY"+spany);
        try {
            sService.bindAppWidgetIdForShortcut(appWidgetId, provider, uri, spanx, spany);
        } catch (RemoteException e) {
            // A RemoteException here means the system server is gone; it is rethrown unchecked, so
            // callers get no checked exception to handle.
            throw new RuntimeException("system server dead?", e);
        }
    }
    
    /**
     * Update the MotoAppWidget with a specific ID.
     *
     * @param appWidgetId The appWidgetId specifying the MotoAppWidget to update.
     * @param spanx The horizontal size.
     * @param spany The vertical size.
     */
    public void updateAppWidgetById(int appWidgetId, int spanx, int spany) {
    	Log.i(LOG_TAG, "updateAppWidgetById" + appWidgetId+"spanX"+spanx+"spanY"+spany);
        try {
            sService.updateAppWidgetById(appWidgetId, spanx, spany);
        } catch (RemoteException e) {
            throw new RuntimeException("system server dead?", e);
        }
    }

    /**
     * Update the MotoShortcuts associated with an Uri.
     * 
     * @param updateUri An Uri identifies a set of data associated with the AppWidget or Shortcut 
     */
    public void updateAppWidgetByUri(Uri updateUri) {
    	Log.i(LOG_TAG, "updateAppWidgetByUri : " + updateUri);
    	try {
            sService.updateAppWidgetByUri(updateUri);
        }
        catch (RemoteException e) {
            throw new RuntimeException("system server dead?", e);
        }
    }
     
    
    /**
     * Update the MotoShortcuts associated with oldUri to use newUri.
     * 
     * @param oldUri The Uri currently associated with the shortcuts
     * @param newUri The Uri to associate with the shortcuts
     */
    public void updateAppWidgetByNewUri(Uri oldUri, Uri newUri) {
        // Logs under the tag "widget" and the name updateAppWidgetByUri, not LOG_TAG.
        Log.i("widget", "updateAppWidgetByUri() oldUri :"+oldUri+" newUri : "+newUri);
    	try {
            sService.updateAppWidgetByNewUri(oldUri, newUri);
        }
        catch (RemoteException e) {
            throw new RuntimeException("system server dead?", e);
        }
    }
   
    /**
     * Return the number of supported widget sizes for the given widget.
     *
     * @param appWidgetId The appWidgetId of the MotoAppWidget.
     * @hide
     */
    public int getNumberOfMotoAppWidgetSizes(int appWidgetId) {
    	Log.i(LOG_TAG, "getNumberOfMotoAppWidgetSizes" + appWidgetId);
         try {
			return sService.getNumberOfMotoAppWidgetSizes(appWidgetId);
		} catch (RemoteException e) {
			throw new RuntimeException("system server dead?", e);
		}
    }
    
    /**
     * Return the supported widget sizes for the given widget.
     *
     * @param appWidgetId The appWidgetId of the MotoAppWidget.
     * @hide
     */
    public int[] getMotoAppWidgetSizes(int appWidgetId) {
    	// Logs under the name of the count method.
    	Log.i(LOG_TAG, "getNumberOfMotoAppWidgetSizes" + appWidgetId);
         try {
        	 return sService.getMotoAppWidgetSizes(appWidgetId);
		} catch (RemoteException e) {
			throw new RuntimeException("system server dead?", e);
		}
    }

    /**
     * Return the supported widget sizes for the given widget as span sizes.
     *
     * @param appWidgetId The appWidgetId of the MotoAppWidget.
     * @hide
     */
    public int[] getMotoAppWidgetSpanSizes(int appWidgetId) {
    	Log.i(LOG_TAG, "getMotoAppWidgetSpanSizes" + appWidgetId);
         try {
        	 return sService.getMotoAppWidgetSpanSizes(appWidgetId);
 		}catch (RemoteException e) {
 			throw new RuntimeException("system server dead?", e);
 		}
    }
}
