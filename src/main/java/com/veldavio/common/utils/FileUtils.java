package com.veldavio.common.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;

/**
 * Cache folder size and clearing, and writing bitmaps to files.
 */
public class FileUtils {
    private static final String TAG = FileUtils.class.getSimpleName();

    /** Message sent to saveBitmap's handler once the file is written. */
    private static final int MSG_SAVED = 3;
    /** Message sent to saveBitmap's handler when it could not be written; obj holds the text. */
    private static final int MSG_FAILED = 2;

    /**
     * Deletes everything under path, and path itself when deleteThisPath. A missing path is left alone.
     */
    public static void deleteFolderFile(String path, boolean deleteThisPath) {
        if (StringUtils.isEmpty(path)) {
            return;
        }
        File file = new File(path);
        if (!file.exists()) {
            return;
        }
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFolderFile(child.getAbsolutePath(), true);
            }
        }
        if (deleteThisPath) {
            file.delete();
        }
    }

    /** Bytes of all files under dir (0 when it does not exist). */
    public static long getFolderSize(File dir) {
        if (dir == null || !dir.exists()) {
            return 0;
        }
        if (dir.isFile()) {
            return dir.length();
        }
        long size = 0;
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                size += getFolderSize(child);
            }
        }
        return size;
    }

    /** A byte count as "0KB", "12.5KB", "3.27MB" or "1.02GB" (at most two decimals). */
    public static String getFormatSize(double size) {
        double kb = size / 1024;
        if (kb < 1024) {
            return format(kb) + "KB";
        }
        double mb = kb / 1024;
        if (mb < 1024) {
            return format(mb) + "MB";
        }
        return format(mb / 1024) + "GB";
    }

    private static String format(double value) {
        BigDecimal decimal = new BigDecimal(value).setScale(2, BigDecimal.ROUND_HALF_UP);
        if (decimal.signum() == 0) {
            return "0";
        }
        return decimal.stripTrailingZeros().toPlainString();
    }

    /** Writes the bitmap as a JPEG to path now; a null bitmap writes nothing. */
    public static void saveBitmapNow(Bitmap bitmap, String path) {
        if (bitmap == null) {
            return;
        }
        try {
            writeJpeg(bitmap, path);
        } catch (IOException e) {
            Log.e(TAG, "saveBitmapNow " + path, e);
        }
    }

    /**
     * Writes the bitmap as a JPEG to path on a worker thread, then sends what=3 to the handler; on
     * failure (or a null bitmap) sends what=2 with the message text in obj.
     */
    public static void saveBitmap(final Bitmap bitmap, final String path, final Handler handler) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (bitmap == null) {
                    handler.obtainMessage(MSG_FAILED, "图片保存失败").sendToTarget();
                    return;
                }
                try {
                    writeJpeg(bitmap, path);
                    handler.sendEmptyMessage(MSG_SAVED);
                } catch (IOException e) {
                    Log.e(TAG, "saveBitmap " + path, e);
                    handler.obtainMessage(MSG_FAILED, "图片保存失败").sendToTarget();
                }
            }
        }).start();
    }

    private static void writeJpeg(Bitmap bitmap, String path) throws IOException {
        File file = new File(path);
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        FileOutputStream out = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.flush();
        } finally {
            out.close();
        }
    }

    /** The file path behind a picked image's Uri, or null when there is none. */
    public static String getFilePath(Context context, Uri uri) {
        return UriUtil.getImageAbsolutePath(context, uri);
    }
}
