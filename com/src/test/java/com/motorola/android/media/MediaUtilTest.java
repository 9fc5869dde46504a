/*
 * Checks MediaUtil's schema update, tag lookup, file pruning and string helpers against an
 * in-memory SQLite database laid out like the media store's tables. The stub provider Media
 * answers queries straight from that database and records each one, so MediaUtil can read rows
 * through a provider and the test can then check which uris and columns it asked for. The order
 * matters: the database is built, updated by MediaUtil, and only then handed to the provider.
 * getTagIdForName gets both the database and the provider, and its change notifications are read
 * back through the shadow of the provider's resolver.
 */
package com.motorola.android.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MediaUtilTest {
	/** The media provider: its tables by the uri's last segment, and the queries it got. */
	public static class Media extends ContentProvider {
		/**
		 * Database that queries read from; it stays null until the test assigns it after building
		 * the provider, so a query before that cannot succeed.
		 */
		SQLiteDatabase db;
		List<String> queries = new ArrayList<String>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			queries.add(uri + " " + Arrays.toString(projection));
			return db.query(uri.getLastPathSegment(), projection, selection, args, null, null, sort);
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		/**
		 * Writes are not served: insert returns null, and delete and update report zero rows.
		 */
		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/**
	 * In-memory database (create with a null factory) holding the tables and columns that
	 * MediaUtil's update and its views refer to; every table starts empty.
	 */
	private static SQLiteDatabase mediaDatabase() {
		SQLiteDatabase db = SQLiteDatabase.create(null);
		String[] tables = {
				"images (_id INTEGER PRIMARY KEY, _data TEXT, datetaken INTEGER, date_added INTEGER, date_modified INTEGER, mini_thumb_magic INTEGER, orientation INTEGER, mime_type TEXT, latitude DOUBLE, longitude DOUBLE, bucket_id TEXT, bucket_display_name TEXT)",
				"video (_id INTEGER PRIMARY KEY, _data TEXT, datetaken INTEGER, date_added INTEGER, date_modified INTEGER, title TEXT, duration INTEGER, _display_name TEXT, description TEXT, isprivate INTEGER, tags TEXT, category TEXT, language TEXT, latitude DOUBLE, longitude DOUBLE, mini_thumb_magic INTEGER, mime_type TEXT, bucket_id TEXT, bucket_display_name TEXT)",
				"thumbnails (_id INTEGER PRIMARY KEY, _data TEXT, image_id INTEGER)", "videothumbnails (_id INTEGER PRIMARY KEY, _data TEXT, video_id INTEGER)",
				"audio_meta (_id INTEGER PRIMARY KEY, _data TEXT)", "albums (album_id INTEGER PRIMARY KEY, album TEXT)",
				"album_art (album_id INTEGER PRIMARY KEY, _data TEXT)", "audio_playlists (_id INTEGER PRIMARY KEY, name TEXT)",
				"audio_genres (_id INTEGER PRIMARY KEY, name TEXT)", "audio_genres_map (_id INTEGER PRIMARY KEY, audio_id INTEGER, genre_id INTEGER)",
				"audio (_id INTEGER PRIMARY KEY, album_id INTEGER, album TEXT, album_key TEXT, year INTEGER, artist TEXT, artist_id INTEGER, artist_key TEXT, is_music INTEGER)" };
		for (String table : tables) {
			// Each entry already holds the table name and column list, so prefixing CREATE TABLE
			// completes the statement.
			db.execSQL("CREATE TABLE " + table);
		}
		return db;
	}

	/**
	 * Names of the schema objects of one type ("table", "view" or "trigger") from sqlite_master,
	 * sorted by name so a whole-list comparison is exact.
	 */
	private static List<String> names(SQLiteDatabase db, String type) {
		List<String> names = new ArrayList<String>();
		Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type=? ORDER BY name", new String[] { type });
		while (c.moveToNext()) {
			names.add(c.getString(0));
		}
		c.close();
		return names;
	}

	@Test
	public void updateDatabaseAddsTagTablesViewsAndTriggersAndTagsAreKept() {
		SQLiteDatabase internal = mediaDatabase();
		// With the internal flag set, the update leaves out the genre_clean trigger.
		MediaUtil.updateDatabase(internal, true);
		assertFalse(names(internal, "trigger").contains("genre_clean"));

		SQLiteDatabase db = mediaDatabase();
		// External database: the triggers are compared as an exact list, so one extra or missing
		// trigger fails, while tables and views only need to include the ones named.
		MediaUtil.updateDatabase(db, false);
		assertTrue(names(db, "table").containsAll(Arrays.asList("keywords", "association", "speed_data")));
		assertTrue(names(db, "view").containsAll(Arrays.asList("album_info", "taginfo_image", "taginfo_video", "image_search")));
		assertEquals(Arrays.asList("association_clean", "genre_clean", "images_cleanup", "images_speeddata_cleanup", "keywords_clean",
				"speeddata_cleanup", "video_cleanup1"), names(db, "trigger"));

		Media provider = Robolectric.buildContentProvider(Media.class).create("media").get();
		provider.db = db;
		long beach = MediaUtil.getTagIdForName(db, "_data", "beach", null, provider);
		assertEquals(beach, MediaUtil.getTagIdForName(db, "_data", "beach", null, provider));
		assertEquals(-1, MediaUtil.getTagIdForName(db, "_data", "", null, provider));
		assertEquals(Arrays.asList(Uri.parse("content://media/external/image/tags/" + beach)),
				shadowOf(provider.getContext().getContentResolver()).getNotifiedUris().stream().map(n -> n.uri).toList());

		db.execSQL("INSERT INTO images (_id, _data, bucket_id, bucket_display_name) VALUES (7, '/sdcard/DCIM/a.jpg', 'b1', 'Camera')");
		// Links image 7 to the tag with media type 1, which is what makes taginfo_image report the
		// tag for that image below.
		db.execSQL("INSERT INTO association (media_id, media_type, keyword_id) VALUES (7, 1, ?)", new Object[] { beach });
		assertEquals(beach, DatabaseUtils.longForQuery(db, "SELECT tag_id FROM taginfo_image WHERE _id=7", null));
		// The image_search row of suggestion type 0 carries the tag's uri followed by its name.
		assertEquals("content://media/external/image/tags/" + beach + "/beach",
				DatabaseUtils.stringForQuery(db, "SELECT suggest_intent_data FROM image_search WHERE suggestiontype=0", null));
		// The last association of a tag takes the tag with it.
		db.execSQL("DELETE FROM association");
		// Removing every association also empties keywords.
		assertEquals(0, DatabaseUtils.queryNumEntries(db, "keywords"));

		// Two equal names make the name ambiguous.
		db.execSQL("INSERT INTO keywords (_data) VALUES ('sea'), ('sea')");
		// A name held by two keyword rows gives -1 rather than either id.
		assertEquals(-1, MediaUtil.getTagIdForName(db, "_data", "sea", null, provider));

		// No speed data files on this machine: the prune only reads the rows.
		db.execSQL("INSERT INTO speed_data (_data, image_id) VALUES ('/sdcard/DCIM/.speeddata/7', 7)");
		// Both prune calls reach the provider by uri, and each asks only for the _data column, in
		// this order.
		MediaUtil.pruneDeadSpeedDataFiles(provider.getIContentProvider(), Uri.parse("content://media/external/speed_data"));
		MediaUtil.pruneVideoDeadThumbnailFiles(provider.getIContentProvider(), Uri.parse("content://media/external/videothumbnails"));
		assertEquals(Arrays.asList("content://media/external/speed_data [_data]", "content://media/external/videothumbnails [_data]"), provider.queries);
	}

	@Test
	public void tagNamesAndOrientations() {
		// Words split at spaces, a quoted group stays whole ("b c"), and a quoted blank is
		// dropped; an empty string gives null rather than an empty list.
		assertEquals(Arrays.asList("a", "b c", "d"), MediaUtil.getTagName("a \"b c\" d \" \""));
		assertNull(MediaUtil.getTagName(""));
		int[] degrees = new int[9];
		for (int i = 0; i < 9; i++) {
			// Orientation codes 0 to 8 map as: 0, 1 and 2 to 0 degrees; 3 and 4 to 180; 5 and 6 to
			// 90; 7 and 8 to 270.
			degrees[i] = MediaUtil.convertOrientationToDegree(String.valueOf(i));
		}
		assertArrayEquals(new int[] { 0, 0, 0, 180, 180, 90, 90, 270, 270 }, degrees);
	}
}
