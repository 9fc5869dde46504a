package com.motorola.android.provider;

import android.net.Uri;

/**
 * Additions to {@link android.provider.MediaStore}: the tags (keywords) that images and videos
 * are associated with.
 */
public final class MediaStoreExt {

    /**
     * The rows of the media database's keywords table. A tag's own uri is this uri followed by
     * "/" and its row id, as the image_search view builds it.
     */
    public static final class Tag {
        /**
         * The uri names the whole table rather than a single tag, so it carries no row id.
         */
        public static final Uri EXTERNAL_CONTENT_URI = Uri.parse("content://media/external/image/tags");
    }
}
