/*
 * Resolves an image Uri to a file path. File Uris give their path directly. Document Uris are
 * handled by provider authority, and other content Uris are queried as they are. getDataColumn
 * runs each query and reads the data column of the first row.
 */
package com.veldavio.common.utils;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

/**
 * The file path of an image picked through a content or file Uri.
 */
public class UriUtil {

    /**
     * The absolute path of the image the Uri names: file Uris, media store Uris and the documents of
     * the external-storage, downloads and media providers. Null when no path can be found.
     */
    public static String getImageAbsolutePath(Context context, Uri uri) {
        if (context == null || uri == null) {
            return null;
        }
        // A file Uri already carries the path, so no provider lookup is needed.
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        if (DocumentsContract.isDocumentUri(context, uri)) {
            String docId = DocumentsContract.getDocumentId(uri);
            String authority = uri.getAuthority();
            if ("com.android.externalstorage.documents".equals(authority)) {
                String[] split = docId.split(":");
                // For "primary:DCIM/a.jpg" this gives the external storage directory plus
                // "/DCIM/a.jpg"; "primary:" splits to one element and falls through to null.
                if ("primary".equalsIgnoreCase(split[0]) && split.length > 1) {
                    return Environment.getExternalStorageDirectory() + "/" + split[1];
                }
            } else if ("com.android.providers.downloads.documents".equals(authority)) {
                try {
                    Uri contentUri = ContentUris.withAppendedId(
                            Uri.parse("content://downloads/public_downloads"), Long.parseLong(docId));
                    return getDataColumn(context, contentUri, null, null);
                } catch (NumberFormatException e) {
                    return null;
                }
            } else if ("com.android.providers.media.documents".equals(authority)) {
                String[] split = docId.split(":");
                // For "image:42" the images table is queried with _ID = 42; other media types give
                // null.
                if ("image".equals(split[0]) && split.length > 1) {
                    return getDataColumn(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            MediaStore.Images.Media._ID + "=?", new String[]{split[1]});
                }
            }
            // Document Uris from other authorities give null rather than reaching the generic
            // content query below.
            return null;
        }
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            return getDataColumn(context, uri, null, null);
        }
        return null;
    }

    private static String getDataColumn(Context context, Uri uri, String selection, String[] args) {
        String column = MediaStore.Images.Media.DATA;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{column}, selection, args, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(column);
                // Only the first row is read; a result without the data column makes
                // getColumnIndex return -1, and so this returns null.
                return index >= 0 ? cursor.getString(index) : null;
            }
        } catch (IllegalArgumentException e) {
            // the provider has no file path column
            return null;
        } finally {
            // This runs on every exit, including the return inside try, so the cursor is closed
            // whichever path returns.
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }
}
