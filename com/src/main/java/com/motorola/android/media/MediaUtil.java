/*
 * Provides static helpers for a media provider: it splits a tag string into names, turns an EXIF
 * orientation code into degrees, deletes files that no provider row points to, upgrades a media
 * SQLite schema, and finds or inserts keyword rows. Both prune methods follow the same path. They
 * list a fixed directory into a set of full paths, query the provider for DATA paths, remove each
 * returned path from the set, and delete whatever is left. getTagIdForName reads and writes the
 * keywords table that updateDatabase creates, so the schema upgrade must have run on that database
 * first. The only state shared between methods is the constants.
 */
package com.motorola.android.media;

import android.app.SearchManager;
import android.content.AttributionSource;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.IContentProvider;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.util.Log;

import com.motorola.android.provider.MediaStoreExt;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MediaUtil {

    private static final String TAG = "MediaUtil";
    /**
     * Directory scanned by pruneDeadSpeedDataFiles. A file survives only if some row's DATA string
     * equals this prefix plus "/" plus the file name exactly, because matching is plain string
     * equality in a set.
     */
    private static final String SPEED_DATA_PATH = "/sdcard/DCIM/.speeddata";
    /**
     * Directory scanned by pruneVideoDeadThumbnailFiles, matched the same exact-string way against
     * thumbnail DATA values.
     */
    private static final String THUMBNAIL_PATH_VIDEO = "/sdcard/DCIM/.video_thumbnails";

    /**
     * Returns null for an empty string, and a null argument throws when length() is called. For
     * input sunset "new york" "" beach the result is [sunset, new york, beach]: the empty quoted
     * pair yields an empty group and is skipped.
     */
    public static ArrayList<String> getTagName(String list) {
        final int len = list.length();
        ArrayList<String> results;
        if (len == 0) {
            // no words so no regex match, shortcut
            Log.v(TAG, "not mot define format and ignore\n");
            results = null;
        } else {
            // Each match fills exactly one group: group 1 for a run with no spaces or quotes, or
            // group 2 for the text between a pair of quotes. Spaces match neither alternative, so
            // find() skips over them.
            final String PATTERN = "([^ \"]+)|\"(.*?)\"";
            Pattern pattern = Pattern.compile(PATTERN);
            Matcher matcher = pattern.matcher(list);
            int endpoint = 0;
            results = new ArrayList<String>();
            // Every match is at least one character long (group 1 needs one char, group 2 two
            // quotes), so endpoint strictly grows and the loop ends. With an unclosed quote as in
            // a "b, the lone quote never matches and the tokens are a and b.
            while (endpoint < len && matcher.find(endpoint)) {
                if (matcher.group(1) != null) {
                    String name = matcher.group(1).trim();
                    if (name.length() != 0) {
                        results.add(name);
                        Log.v(TAG, "find Tag name: "+name);
                    }
                }
                if (matcher.group(2) != null) {
                    String name = matcher.group(2).trim();
                    if (name.length() != 0) {
                        results.add(name);
                        Log.v(TAG, "find Tag name: "+name);
                    }
                }
                // find(int) resets the matcher and searches from this index, so advancing to the
                // match end continues scanning after the current token.
                endpoint = matcher.end();
            }
        }
        return results;
    }
    
	/**
	 * Parses the string with Integer.valueOf, so a non-numeric or null argument throws
	 * NumberFormatException. Mirrored orientations get the same angle as their rotation and the
	 * mirroring is dropped. For example "6" (ORIENTATION_ROTATE_90) gives 90, and an unknown code
	 * such as "0" falls to default and gives 0.
	 */
	public static int convertOrientationToDegree(String orientation) {
		int degree = 0;
		switch (Integer.valueOf(orientation)) {
		case ExifInterface.ORIENTATION_ROTATE_180:
		case ExifInterface.ORIENTATION_FLIP_VERTICAL:
			degree = 180;
			break;
		case ExifInterface.ORIENTATION_ROTATE_90:
		case ExifInterface.ORIENTATION_TRANSPOSE:
			degree = 90;
			break;
		case ExifInterface.ORIENTATION_ROTATE_270:
		case ExifInterface.ORIENTATION_TRANSVERSE:
			degree = 270;
			break;
		case ExifInterface.ORIENTATION_NORMAL:
		case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
		default:
			break;
		}
		return degree;
	}
	
    /**
     * Deletes files in the speed data directory that no row of speedDataUri refers to. Database
     * rows whose file is missing are left alone.
     */
    public static void pruneDeadSpeedDataFiles(IContentProvider mediaProvider, Uri speedDataUri) {

        HashSet<String> existingFiles = new HashSet<String>();
        String directory = SPEED_DATA_PATH;
        // File.list returns null when the directory is missing or cannot be read; an empty array
        // then means nothing is deleted.
        String[] files = new File(directory).list();
        if (files == null) {
            files = new String[0];
        }
        for (int i = 0; i < files.length; i++) {
            // Builds the key as directory + "/" + name, e.g. /sdcard/DCIM/.speeddata/a.dat, which
            // is the exact form a row's DATA must have to protect the file.
            String fullPathString = directory + "/" + files[i];
            existingFiles.add(fullPathString);
        }

        try {
            // The projection has the DATA column only, so getString(0) below reads the stored
            // path.
            Cursor c = mediaProvider.query(AttributionSource.myAttributionSource(), speedDataUri, new String[]{MediaStore.Audio.Media.DATA},
                    null, null);
            Log.v(TAG, "pruneDeadSpeedDataFiles... " + c);
            // Without a cursor the rows are unknown, so no file is taken as dead.
            if (c == null) {
                return;
            }
            // An empty cursor skips the loop and leaves every listed file in the set, so every
            // file in the directory is then deleted.
            if (c != null && c.moveToFirst()) {
                do {
                    String fullPathString = c.getString(0);
                    existingFiles.remove(fullPathString);
                } while (c.moveToNext());
            }

            // delete files on disk that have no database entry
            for (String fileToDelete : existingFiles) {
                // The return value of delete() is ignored and a SecurityException is swallowed, so
                // a file that can't be removed just stays and the loop goes on.
                try {
                    (new File(fileToDelete)).delete();
                } catch (SecurityException ex) {
                }
            }
            Log.v(TAG, "/pruneDeadSpeedDataFiles... " + c);
            // Reached only when no exception escaped; a RemoteException from the query ends the
            // whole prune with no deletions.
            if (c != null) {
                c.close();
            }
        } catch (RemoteException e) {
        }
    }

    /**
     * Same flow as pruneDeadSpeedDataFiles, applied to the video thumbnail directory and the video
     * thumbnail DATA column. A null cursor returns before any deletion, and an empty result
     * deletes every file in the directory.
     */
    public static void pruneVideoDeadThumbnailFiles(IContentProvider mediaProvider, Uri videoThumbsUri) {
        HashSet<String> existingFiles = new HashSet<String>();
        String directory = THUMBNAIL_PATH_VIDEO;
        String[] files = new File(directory).list();
        if (files == null)
            files = new String[0];

        for (int i = 0; i < files.length; i++) {
            String fullPathString = directory + "/" + files[i];
            existingFiles.add(fullPathString);
        }

        try {
            Cursor c = mediaProvider.query(AttributionSource.myAttributionSource(), videoThumbsUri, new String[] {
                    MediaStore.Video.Thumbnails.DATA
            }, null, null);
            Log.v(TAG, "pruneDeadThumbnailFiles... for video" + c);
            if (c == null) {
                return;
            }
            if (c != null && c.moveToFirst()) {
                do {
                    String fullPathString = c.getString(0);
                    existingFiles.remove(fullPathString);
                } while (c.moveToNext());
            }

            for (String fileToDelete : existingFiles) {
                try {
                    (new File(fileToDelete)).delete();
                } catch (SecurityException ex) {
                }
            }
            Log.v(TAG, "/pruneDeadThumbnailFiles... for video" + c);
            if (c != null) {
                c.close();
            }
        } catch (RemoteException e) {
        }
    }

    /**
     * Must run once per database, against one that already holds the images, thumbnails,
     * audio_meta, albums, album_art and video tables (and, when not internal, audio_playlists).
     * The ADD COLUMN statements have no existence guard, so SQLite raises an error on a second
     * run. That exception stops every later statement, while the CREATE ... IF NOT EXISTS
     * statements alone would tolerate repeats.
     */
    public static void updateDatabase(SQLiteDatabase db, boolean internal) {
        db.execSQL("ALTER TABLE images ADD COLUMN puid TEXT;");
        db.execSQL("ALTER TABLE images ADD COLUMN protect_status INTEGER;");
        db.execSQL("ALTER TABLE images ADD COLUMN use_count INTTEGER default 0;");
        db.execSQL("ALTER TABLE images ADD COLUMN date_used INTTEGER;");
        db.execSQL("ALTER TABLE images ADD COLUMN rating INTTEGER;");
        db.execSQL("ALTER TABLE images ADD COLUMN width INTEGER;");
        db.execSQL("ALTER TABLE images ADD COLUMN height INTEGER;");
        db.execSQL("ALTER TABLE images ADD COLUMN dlna_profile INTEGER;");
        db.execSQL("ALTER TABLE images ADD COLUMN dlna_share INTEGER default 0;");
        db.execSQL("ALTER TABLE thumbnails ADD COLUMN format TEXT default 'JPEG';");

        db.execSQL("ALTER TABLE audio_meta ADD COLUMN puid TEXT;");
        db.execSQL("ALTER TABLE audio_meta ADD COLUMN protect_status INTEGER ;");
        db.execSQL("ALTER TABLE audio_meta ADD COLUMN rating INTEGER;");
        db.execSQL("ALTER TABLE audio_meta ADD COLUMN use_count INTEGER default 0;");
        db.execSQL("ALTER TABLE audio_meta ADD COLUMN date_used INTEGER;");
        db.execSQL("ALTER TABLE audio_meta ADD COLUMN buy_flag INTEGER default 0;");
        db.execSQL("ALTER TABLE audio_meta ADD COLUMN album_artist TEXT;");
        db.execSQL("ALTER TABLE audio_meta ADD COLUMN audio_bitrate INTEGER;");
        db.execSQL("ALTER TABLE audio_meta ADD COLUMN sample_rate INTEGER;");
        db.execSQL("ALTER TABLE audio_meta ADD COLUMN channels INTEGER;");
        db.execSQL("ALTER TABLE audio_meta ADD COLUMN drm_type INTEGER;");
        db.execSQL("ALTER TABLE audio_meta ADD COLUMN dlna_profile INTEGER;");
        db.execSQL("ALTER TABLE audio_meta ADD COLUMN dlna_share INTEGER default 0;");
        db.execSQL("ALTER TABLE audio_meta ADD COLUMN drm_date_expire INTEGER default 0;");
        
        
        db.execSQL("ALTER TABLE albums ADD COLUMN puid TEXT;");
        db.execSQL("ALTER TABLE albums ADD COLUMN date_modified INTEGER;");
        db.execSQL("ALTER TABLE albums ADD COLUMN rating INTEGER;");
        db.execSQL("ALTER TABLE albums ADD COLUMN buy_flag INTEGER default 0;");
        db.execSQL("ALTER TABLE albums ADD COLUMN artist TEXT;");
        db.execSQL("ALTER TABLE albums ADD COLUMN genre TEXT;");
        
        db.execSQL("ALTER TABLE album_art ADD COLUMN width INTEGER;");
        db.execSQL("ALTER TABLE album_art ADD COLUMN height INTEGER;");
        db.execSQL("ALTER TABLE album_art ADD COLUMN format TEXT default 'JPEG';");
        
        // The view is dropped first because CREATE VIEW IF NOT EXISTS would keep an older
        // definition that lacks the album_art format, width and height columns added just above.
        db.execSQL("DROP VIEW IF EXISTS album_info;");
        db.execSQL("CREATE VIEW IF NOT EXISTS album_info AS "
                + "SELECT audio.album_id AS _id, album, album_key, "
                + "MIN(year) AS minyear, MAX(year) AS maxyear, artist, artist_id, artist_key, "
                + "count(*) AS numsongs," 
                + "album_art._data AS album_art,"
                + "album_art.format AS album_art_format,"
                + "album_art.width AS album_art_width,"
                + "album_art.height AS album_art_height"
                + " FROM audio LEFT OUTER JOIN album_art ON audio.album_id=album_art.album_id WHERE is_music=1 GROUP BY audio.album_id;");
        // Only when internal is false does the database get the playlist puid column and the
        // genre_clean trigger. That trigger deletes every genre that no longer has a row in
        // audio_genres_map after any map delete.
        if(!internal){
            db.execSQL("ALTER TABLE audio_playlists ADD COLUMN puid TEXT;");
            db.execSQL("CREATE TRIGGER IF NOT EXISTS genre_clean" + " AFTER DELETE ON audio_genres_map"
                    + " BEGIN DELETE FROM audio_genres where _id not in (select genre_id from audio_genres_map);"
                    + "END;");
        }

        db.execSQL("ALTER TABLE video ADD COLUMN puid TEXT;");
        db.execSQL("ALTER TABLE video ADD COLUMN protect_status INTEGER;");
        db.execSQL("ALTER TABLE video ADD COLUMN rating INTEGER;");
        db.execSQL("ALTER TABLE video ADD COLUMN use_count INTEGER default 0;");
        db.execSQL("ALTER TABLE video ADD COLUMN date_used INTEGER;");
        db.execSQL("ALTER TABLE video ADD COLUMN buy_flag INTEGER default 0;");
        db.execSQL("ALTER TABLE video ADD COLUMN audio_bitrate INTEGER;");
        db.execSQL("ALTER TABLE video ADD COLUMN audio_samplerate INTEGER;");
        db.execSQL("ALTER TABLE video ADD COLUMN channels INTEGER;");
        db.execSQL("ALTER TABLE video ADD COLUMN video_bitrate INTEGER;");
        db.execSQL("ALTER TABLE video ADD COLUMN framerate INTEGER;");
        db.execSQL("ALTER TABLE video ADD COLUMN drm_type INTEGER;");
        db.execSQL("ALTER TABLE video ADD COLUMN dlna_profile INTEGER;");
        db.execSQL("ALTER TABLE video ADD COLUMN dlna_share INTEGER default 0;");
        db.execSQL("ALTER TABLE video ADD COLUMN drm_date_expire INTEGER default 0;");
        // Media type 2 marks video in the association table and 1 marks images; the taginfo views
        // below filter on the same codes. Deleting a video row therefore removes its thumbnails,
        // its tag links and, through _DELETE_FILE, its file.
        db.execSQL("CREATE TRIGGER IF NOT EXISTS video_cleanup1 DELETE ON video BEGIN" +
                " delete from videothumbnails where video_id=old._id;" +
                "delete from association where media_id=old._id and media_type=" + 2 + ";" +
                "SELECT _DELETE_FILE(old._data);" +
                "END");

        db.execSQL("ALTER TABLE images ADD COLUMN maker TEXT ;");
        db.execSQL("ALTER TABLE video ADD COLUMN maker TEXT ;");
        // Dropped before being recreated so that the new body, which also removes the image's
        // association rows, replaces any existing images_cleanup trigger.
        db.execSQL("DROP TRIGGER IF EXISTS images_cleanup;");
        db.execSQL("CREATE TRIGGER IF NOT EXISTS images_cleanup DELETE ON images" +
        				" BEGIN " +
                         "DELETE FROM thumbnails WHERE image_id = old._id;" +
                         "DELETE FROM association where media_id = old._id and media_type=" + 1 + ";" +
                         "SELECT _DELETE_FILE(old._data);" +
                         "END");
        // keywords holds one tag name per row in _data. association links a media row (media_id
        // plus media_type) to a keyword_id, so one tag can serve many images and videos.
        db.execSQL("CREATE TABLE IF NOT EXISTS keywords (_id INTEGER PRIMARY KEY," +
                "_data TEXT);");
        
        db.execSQL("CREATE TABLE IF NOT EXISTS association (_id INTEGER PRIMARY KEY," +
                "media_id INTEGER," +
                "media_type INTEGER," +
                "keyword_id INTEGER);");

        // Deleting a keyword removes every association row pointing to it, so no link is left to a
        // missing tag.
        db.execSQL("CREATE TRIGGER IF NOT EXISTS keywords_clean" +
                " AFTER DELETE ON keywords" +
                " BEGIN" +
                " DELETE FROM association WHERE keyword_id=old._id;" +
                " END;");
         // This trigger keeps the tag table under control - when no entries are
        //established between, say, images and keywords, the entry in keywords is cleaned up
        db.execSQL("CREATE TRIGGER IF NOT EXISTS association_clean" +
                " AFTER DELETE ON association" +
                " BEGIN" +
                " DELETE FROM keywords" +
                " WHERE _id=old.keyword_id" +
                " AND" +
                " (SELECT _id FROM association WHERE keyword_id=old.keyword_id) IS NULL;" +
                "END;");
        // Inner joins leave untagged images out and give one row per image and tag pair. An image
        // with three tags appears three times, with the same _id and different tag_id.
        db.execSQL("CREATE VIEW IF NOT EXISTS taginfo_image AS " +
                " SELECT DISTINCT " +
                " i._id _id, i._data _data, i.datetaken datetaken, i.date_added date_added, " +
                " i.date_modified date_modified, i.mini_thumb_magic mini_thumb_magic, i.orientation orientation, i.mime_type mime_type, " +
                " i.latitude latitude,i.longitude longitude, i.bucket_id bucket_id,i.bucket_display_name bucket_display_name, " +
                " k._id tag_id, k._data tag_data " +
                " FROM images i, association a,keywords k " +
                " where i._id=a.media_id AND a.media_type=1 AND a.keyword_id=k._id;");

        // Same shape as taginfo_image for video rows with media_type 2, carrying the
        // video-specific columns such as duration and title.
        db.execSQL("CREATE VIEW IF NOT EXISTS taginfo_video AS " +
                " SELECT DISTINCT " +
                " v._id _id , v._data _data, v.datetaken datetaken, v.date_added date_added, " +
                " v.date_modified date_modified, v.title title, v.duration duration, v._display_name _display_name, v.description description, " +
                " v.isprivate isprivate, v.tags tags, v.category category, v.language language, v.latitude latitude, v.longitude longitude, " +
                " v.mini_thumb_magic mini_thumb_magic, v.mime_type mime_type, v.bucket_id bucket_id, v.bucket_display_name bucket_display_name, " +
                " k._id tag_id, k._data tag_data " +
                " FROM video v, association a,keywords k " +
                " where v._id=a.media_id AND a.media_type=2 AND a.keyword_id=k._id;");

        // speed_data ties a file path to an image_id; the index serves the delete by image_id in
        // images_speeddata_cleanup.
        db.execSQL("CREATE TABLE IF NOT EXISTS speed_data (_id INTEGER PRIMARY KEY," +
                "_data TEXT,image_id INTEGER);");
        db.execSQL("CREATE INDEX IF NOT EXISTS speeddata_id_index on speed_data(image_id);");

        // This is a second DELETE trigger on images next to images_cleanup; both fire for one
        // delete. This one also removes the image's speed_data rows, which fires speeddata_cleanup
        // and deletes each speed data file.
        db.execSQL("CREATE TRIGGER IF NOT EXISTS images_speeddata_cleanup DELETE ON images BEGIN " +
                "SELECT _DELETE_FILE(old._data);" +
                "delete from speed_data where image_id=old._id;" +
                "END");
        db.execSQL("CREATE TRIGGER IF NOT EXISTS speeddata_cleanup DELETE ON speed_data BEGIN " +
                "SELECT _DELETE_FILE(old._data);END");
    
        db.execSQL("CREATE VIEW IF NOT EXISTS image_search " +
                " AS " +
                " select _id as _id,_data as name,lower(_data) as xname,0 as suggestiontype," +
                "'content://media/external/image/tags/'||_id||'/'||_data AS " +
                SearchManager.SUGGEST_COLUMN_INTENT_DATA +
                "  from " +
                " keywords  " +
                " union  " +
                " select distinct bucket_id as _id , bucket_display_name as name,lower(bucket_display_name) as xname," +
                " 1 as suggestiontype, " +
                " 'content://media/external/image/folders/'||bucket_id||'/'||bucket_display_name AS " +
                SearchManager.SUGGEST_COLUMN_INTENT_DATA +
                "  from images  " +
                " union  " +
                " select distinct v.bucket_id as _id, v.bucket_display_name as name ," +
                "lower(v.bucket_display_name) as xname," + 
                "1 as suggestiontype, " +
                " 'content://media/external/image/folders/'||v.bucket_id||'/'||v.bucket_display_name AS " +
                SearchManager.SUGGEST_COLUMN_INTENT_DATA +
                "  from video v where " +
                " not exists (select distinct i.bucket_display_name " +
                " from images i where i.bucket_display_name = v.bucket_display_name ) order by " +
                " suggestiontype,xname;");
    }
    // update Tags table accroding to inputed tagname
    public static long getTagIdForName(SQLiteDatabase db,String fieldName,String name,Uri srcuri,ContentProvider provider) {
        // Stays -1 for a null or empty name, a failed insert (insert returns -1) or duplicate
        // rows; otherwise it holds the keyword row id, found or newly inserted.
        long rowId= -1;
        if (name != null && name.length() != 0) {
            String selectionArgs[]={name};
            // fieldName is placed into the selection text as is, while name is bound as an
            // argument. The null projection returns all columns, and keywords declares _id first,
            // so column 0 is the row id.
            Cursor c = db.query("keywords", null, fieldName + "=?",
                    selectionArgs, null, null, null);
            try {
                switch (c.getCount()) {
                    // name doesn't exist in keywords list, so add it in now
                    case 0: {
                        ContentValues values = new ContentValues();
                        values.put(fieldName, name);
                        // The "dummy" column name is passed only as the null-column hack for
                        // insert; values already holds one column.
                        rowId = db.insert("keywords", "dummy", values);
                        // Send notification out that keywords also changed
                        if (rowId > 0) {
                            // The change URI is the tag content URI with the new id appended, e.g.
                            // rowId 12 gives EXTERNAL_CONTENT_URI followed by "/12".
                            Uri uri = Uri.parse(MediaStoreExt.Tag.EXTERNAL_CONTENT_URI + "/" + rowId);
                            provider.getContext().getContentResolver().notifyChange(uri, null);
                        }
                        break;
                    }
                    case 1:
                        c.moveToFirst();
                        rowId = c.getLong(0);
                        break;
                    // More than one row with the same name is reported as -1 rather than picking
                    // one, so callers can't link media to an ambiguous tag.
                    default:
                        Log.e(TAG, "Multiple entries in table keywords for name " + name);
                        rowId = -1;
                        break;
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
    }
        
        return rowId;
    }
}
