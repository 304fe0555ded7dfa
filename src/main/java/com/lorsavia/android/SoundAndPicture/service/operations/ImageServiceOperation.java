/*
 * Fetches one bitmap for a URL, checking a process-wide LRU cache before downloading and decoding.
 * run either packs the result into a Bundle for the handler or, with returnData off, only stores a
 * newly decoded bitmap in the cache as a prefetch. The static helpers let views read and fill the
 * same cache, and combineImages lays several bitmaps side by side into one.
 */
package com.lorsavia.android.SoundAndPicture.service.operations;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.util.LruCache;

import com.lorsavia.android.SoundAndPicture.service.LorsaviaService;
import com.lorsavia.android.SoundAndPicture.service.handlers.LorsaviaServiceHandler;
import com.lorsavia.android.SoundAndPicture.util.LogWrapper;

import java.util.ArrayList;

/**
 * Downloads one image and sends its handler a Message with what = SUCCESS carrying the URL, a
 * status and, when the image could be decoded, the bitmap. Without returnData the operation only
 * downloads the image into the small in-memory cache and sends nothing.
 */
public class ImageServiceOperation extends ServiceOperationImpl {

    private static final String logTag = "ImageServiceOperation";

    public static final String USE_CACHE_KEY = "com.lorsavia.use.image.cache";

    /**
     * A budget in bytes, not entries, because sizeOf below charges each bitmap its pixel byte
     * count; the least recently used entries are evicted once the total passes 4 MiB.
     */
    private static final int CACHE_BYTES = 4 * 1024 * 1024;

    /**
     * Bitmaps by URL, filled by operations without returnData and by WSImageView.setImageBitmap.
     */
    private static final LruCache<String, Bitmap> imageCache = new LruCache<String, Bitmap>(CACHE_BYTES) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };

    private boolean returnData = true;

    public ImageServiceOperation(LorsaviaService service, String url, Handler handler) {
        // Always passes operation id 0; the handler and URL are set on inherited fields.
        super(service, 0);
        this.url = url;
        this.handler = handler;
    }

    @Override
    protected void run() throws Exception {
        Bitmap bitmap = getCachedImage(url);
        boolean fromCache = bitmap != null;
        if (bitmap == null) {
            try {
                byte[] data = download(url);
                // decodeByteArray returns null for bytes that are not a supported image, which is
                // logged and then treated like a failed download.
                bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                if (bitmap == null) {
                    LogWrapper.w(logTag, "could not decode image: " + url);
                }
            } catch (Exception e) {
                LogWrapper.w(logTag, "could not load image " + url + ": " + e.getMessage());
            }
        }
        if (!returnData) {
            if (!fromCache) {
                // cacheImage ignores a null bitmap, so a failed load leaves no entry and a later
                // request tries the network again.
                cacheImage(url, bitmap);
            }
            return;
        }
        Bundle b = new Bundle();
        b.putString(LorsaviaServiceHandler.URL_MESSAGE_KEY, url);
        // The Bundle status, not the message what, tells success from failure.
        b.putInt(LorsaviaServiceHandler.STATUS_MESSAGE_KEY,
                bitmap != null ? LorsaviaServiceHandler.SUCCESS : LorsaviaServiceHandler.ERROR);
        if (bitmap != null) {
            b.putParcelable(LorsaviaServiceHandler.PAYLOAD_MESSAGE_KEY, bitmap);
        }
        // A bitmap that came from the cache need not be cached again by the view.
        b.putBoolean(USE_CACHE_KEY, !fromCache);
        deliver(LorsaviaServiceHandler.SUCCESS, b);
    }

    /**
     * One bitmap of exactly width x height with the parts drawn side by side, each stretched into
     * an equal share of the width. Null for an empty list or a size that is not positive.
     */
    public static Bitmap combineImages(ArrayList<Bitmap> bitmaps, int width, int height) {
        if (bitmaps == null || bitmaps.isEmpty() || width <= 0 || height <= 0) {
            return null;
        }
        Bitmap combined = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(combined);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        int count = bitmaps.size();
        for (int i = 0; i < count; i++) {
            Bitmap part = bitmaps.get(i);
            // A null part is skipped and its slot stays as createBitmap left it.
            if (part == null) {
                continue;
            }
            // Long arithmetic keeps width * i from overflowing; for width 100 and three parts the
            // slots are 0-33, 33-66 and 66-100, so rounding never leaves a gap.
            int left = (int) ((long) width * i / count);
            int right = (int) ((long) width * (i + 1) / count);
            canvas.drawBitmap(part, null, new Rect(left, 0, right, height), paint);
        }
        return combined;
    }

    public static Bitmap getCachedImage(String url) {
        // LruCache rejects null keys, so a null URL is answered with null here.
        return url == null ? null : imageCache.get(url);
    }

    public static void cacheImage(String url, Bitmap bitmap) {
        if (url != null && bitmap != null) {
            imageCache.put(url, bitmap);
        }
    }

    public boolean isReturnData() {
        return returnData;
    }

    public void setReturnData(boolean returnData) {
        this.returnData = returnData;
    }
}
