package stubs.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import org.robolectric.Robolectric;

/**
 * Stand-in for the phone's SMS provider (authority "sms", content://sms) and call-log provider
 * (authority "call_log", content://call_log/calls), which the phone's telephony and contacts
 * processes publish and Robolectric lacks. Rows live in an in-memory SQLite table per authority,
 * with the columns of the phone's tables; query, insert and delete work on them. As on the phone,
 * an SMS inserted without a thread gets the thread of its address, a new one for a new address.
 * install() publishes one for each authority, as the phone does at boot.
 */
public class SmsCallLogProvider extends ContentProvider {
	private SQLiteDatabase db;

	public static void install() {
		Robolectric.setupContentProvider(SmsCallLogProvider.class, "sms");
		Robolectric.setupContentProvider(SmsCallLogProvider.class, "call_log");
	}

	@Override
	public boolean onCreate() {
		db = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase d) {
				d.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, address TEXT, person INTEGER,"
						+ " date INTEGER, protocol INTEGER, read INTEGER DEFAULT 0, status INTEGER DEFAULT -1, type INTEGER,"
						+ " subject TEXT, body TEXT, service_center TEXT, locked INTEGER DEFAULT 0)");
				d.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, date INTEGER, duration INTEGER,"
						+ " type INTEGER, new INTEGER, name TEXT, numbertype INTEGER, numberlabel TEXT)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase d, int from, int to) {
			}
		}.getWritableDatabase();
		return true;
	}

	private static String table(Uri uri) {
		return "sms".equals(uri.getAuthority()) ? "sms" : "calls";
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		ContentValues row = new ContentValues(values);
		if (table(uri).equals("sms") && row.get("thread_id") == null) {
			Cursor c = db.rawQuery("SELECT thread_id FROM sms WHERE address = ? UNION ALL SELECT IFNULL(MAX(thread_id), 0) + 1 FROM sms",
					new String[] { String.valueOf(row.getAsString("address")) });
			c.moveToFirst();
			row.put("thread_id", c.getLong(0));
			c.close();
		}
		return ContentUris.withAppendedId(uri, db.insert(table(uri), null, row));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return db.delete(table(uri), selection, selectionArgs);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return db.update(table(uri), values, selection, selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		// The phone's providers give a MIME type here.
		return null;
	}
}
