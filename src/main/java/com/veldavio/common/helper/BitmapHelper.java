package com.veldavio.common.helper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.os.Handler;
import android.util.Log;
import android.widget.LinearLayout;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Picture helpers for uploads (shrinking, EXIF rotation) and the blurred club background.
 */
public class BitmapHelper {
    private static final String TAG = BitmapHelper.class.getSimpleName();

    /** Message sent to blurBitmap's handler; obj holds the Drawable. */
    private static final int MSG_BLURRED = 3;
    private static final int BLUR_RADIUS = 8;
    private static final int BLUR_SIZE = 100;

    /**
     * Decodes the stream, sub-sampled so that it is not much larger than reqWidth x reqHeight. Null
     * for a null stream or data that is not an image.
     */
    public static Bitmap compressBitmap(InputStream in, int reqWidth, int reqHeight) {
        if (in == null) {
            return null;
        }
        byte[] data;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            data = out.toByteArray();
        } catch (IOException e) {
            Log.e(TAG, "compressBitmap", e);
            return null;
        } finally {
            try {
                in.close();
            } catch (IOException ignored) {
            }
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        options.inSampleSize = sampleSize(options.outWidth, options.outHeight, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    /** Scales the bitmap down (keeping its shape) to fit in reqWidth x reqHeight; null for null. */
    public static Bitmap compressBitmap(Bitmap bitmap, int reqWidth, int reqHeight) {
        if (bitmap == null) {
            return null;
        }
        float scale = Math.min((float) reqWidth / bitmap.getWidth(), (float) reqHeight / bitmap.getHeight());
        if (scale >= 1) {
            return bitmap;
        }
        int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int height = Math.max(1, Math.round(bitmap.getHeight() * scale));
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    private static int sampleSize(int width, int height, int reqWidth, int reqHeight) {
        int sample = 1;
        while (width / (sample * 2) >= reqWidth && height / (sample * 2) >= reqHeight) {
            sample *= 2;
        }
        return sample;
    }

    /** The rotation the photo's EXIF orientation asks for: 0, 90, 180 or 270. */
    public static int readPictureDegree(String path) {
        try {
            ExifInterface exif = new ExifInterface(path);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            Log.e(TAG, "readPictureDegree " + path, e);
            return 0;
        }
    }

    /** The bitmap turned clockwise by degree; null for null. */
    public static Bitmap rotate(Bitmap bitmap, int degree) {
        if (bitmap == null) {
            return null;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /** True when the file at path decodes as an image. */
    public static boolean isImage(String path) {
        if (path == null) {
            return false;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return options.outWidth > 0 && options.outHeight > 0;
    }

    /**
     * Blurs a small copy of the bitmap (a worker-thread job: the layout is only read) and sends the
     * result to the handler as what=3 with a Drawable in obj. A null bitmap sends nothing.
     */
    public static void blurBitmap(Bitmap bitmap, LinearLayout layout, Handler handler) {
        if (bitmap == null) {
            return;
        }
        float scale = (float) BLUR_SIZE / Math.max(bitmap.getWidth(), bitmap.getHeight());
        int width = Math.max(1, Math.round(bitmap.getWidth() * Math.min(1f, scale)));
        int height = Math.max(1, Math.round(bitmap.getHeight() * Math.min(1f, scale)));
        Bitmap small = Bitmap.createScaledBitmap(bitmap, width, height, true);
        int[] pixels = new int[width * height];
        small.getPixels(pixels, 0, width, 0, 0, width, height);
        boxBlur(pixels, width, height, BLUR_RADIUS);
        Bitmap blurred = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        Drawable drawable = new BitmapDrawable(layout.getResources(), blurred);
        handler.obtainMessage(MSG_BLURRED, drawable).sendToTarget();
    }

    /** Two passes (rows, then columns) of a box average over radius pixels each side. */
    private static void boxBlur(int[] pixels, int width, int height, int radius) {
        int[] tmp = new int[pixels.length];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                tmp[y * width + x] = average(pixels, y * width, 1, width, x, radius);
            }
        }
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                pixels[y * width + x] = average(tmp, x, width, height, y, radius);
            }
        }
    }

    private static int average(int[] pixels, int start, int step, int count, int center, int radius) {
        int a = 0, r = 0, g = 0, b = 0, n = 0;
        for (int i = Math.max(0, center - radius); i <= Math.min(count - 1, center + radius); i++) {
            int p = pixels[start + i * step];
            a += p >>> 24;
            r += (p >> 16) & 0xff;
            g += (p >> 8) & 0xff;
            b += p & 0xff;
            n++;
        }
        return (a / n) << 24 | (r / n) << 16 | (g / n) << 8 | (b / n);
    }
}
