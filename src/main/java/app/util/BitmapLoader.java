package app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Decodes drawables no larger than needed. Every bitmap the game makes is registered here, weakly,
 * so the registry never keeps one alive.
 */
public class BitmapLoader {

    private static final Set<Bitmap> bitmaps = Collections.newSetFromMap(new WeakHashMap<Bitmap, Boolean>());

    /**
     * Decodes resId, halving the sample size while the image stays at least reqW x reqH. A
     * request of 0 in either side keeps the full size.
     *
     * @param unused kept for the callers' form; no flags are read.
     */
    public static Bitmap load(Context context, int resId, int reqW, int reqH, int unused) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(context.getResources(), resId, options);
        int sample = 1;
        while (reqW > 0 && reqH > 0 && options.outWidth / (sample * 2) >= reqW && options.outHeight / (sample * 2) >= reqH)
            sample *= 2;
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        options.inScaled = false;
        return registerBitmap(BitmapFactory.decodeResource(context.getResources(), resId, options));
    }

    public static Bitmap loadBitmap(Context context, int resId, int reqW, int reqH, int unused) {
        return load(context, resId, reqW, reqH, unused);
    }

    /**
     * Answers null when memory runs out, so callers can skip what they would draw.
     */
    public static Bitmap createBitmap(int w, int h, Bitmap.Config config) {
        try {
            return registerBitmap(Bitmap.createBitmap(w, h, config));
        } catch (OutOfMemoryError e) {
            return null;
        }
    }

    public static Bitmap registerBitmap(Bitmap bitmap) {
        if (bitmap != null)
            synchronized (bitmaps) {
                bitmaps.add(bitmap);
            }
        return bitmap;
    }
}
