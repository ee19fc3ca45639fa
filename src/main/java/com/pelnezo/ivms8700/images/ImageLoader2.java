/*
 * Loads image files into Bitmaps through one process-wide instance and caches them by file path
 * under soft references. displayImage first looks in the cache. On a miss it decodes either on the
 * caller's thread or on a five-thread pool, and async results are posted back through the handler.
 * Every cache access is synchronized on the map. The pool is created on first async use and
 * dropped by clearCache.
 */
package com.pelnezo.ivms8700.images;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.widget.ImageView;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageLoader2 {

    private static ImageLoader2 instance = null;

    /**
     * Soft references let the garbage collector free bitmaps under memory pressure. A freed entry
     * makes getCachedBitmap return null, so the file is decoded again.
     */
    private Map<String, SoftReference<Bitmap>> cache = null;

    private Handler handler = null;
    private ExecutorService executor = null;

    private ImageLoader2() {
        this.cache = new HashMap<String, SoftReference<Bitmap>>();
        // new Handler() binds to the looper of the thread that first calls getInstance, and async
        // callbacks run on that thread.
        this.handler = new Handler();
    }

    public static synchronized ImageLoader2 getInstance() {
        if (instance == null) {
            instance = new ImageLoader2();
        }
        return instance;
    }

    public void clearCache() {
        if (executor != null) {
            if (!executor.isShutdown()) {
                // shutdown stops new submissions but lets tasks already queued run, and those can
                // still add entries after the clear below.
                executor.shutdown();
            }
            executor = null;
        }
        synchronized (cache) {
            cache.clear();
        }
    }

    public void displayImage(final String imagePath, final ImageView imageView, boolean async, final ImageCallback callback) {
        Bitmap bitmap = null;
        // A cache hit calls the callback at once on the calling thread, even when async is true.
        if ((bitmap = getCachedBitmap(imagePath)) != null) {
            callback.onImageLoaded(bitmap, imageView);
        } else if (!async) {
            // A failed synchronous decode returns null and the callback is never called.
            if ((bitmap = decodeBitmap(imagePath)) != null) {
                synchronized (cache) {
                    cache.put(imagePath, new SoftReference<Bitmap>(bitmap));
                }
                callback.onImageLoaded(bitmap, imageView);
            }
        } else {
            if (executor == null) {
                // Created on the first async request, and created again after clearCache has set
                // it to null.
                executor = Executors.newFixedThreadPool(5);
            }
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    final Bitmap bmp = decodeBitmap(imagePath);
                    // Failed background decodes are dropped without a callback.
                    if (bmp != null) {
                        synchronized (cache) {
                            cache.put(imagePath, new SoftReference<Bitmap>(bmp));
                        }
                        // Only the callback goes through the handler; decoding and caching stay on
                        // the pool thread.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onImageLoaded(bmp, imageView);
                            }
                        });
                    }
                }
            });
        }
    }

    private Bitmap getCachedBitmap(String imagePath) {
        synchronized (cache) {
            if (cache.containsKey(imagePath)) {
                SoftReference<Bitmap> softRef = cache.get(imagePath);
                if (softRef != null) {
                    Bitmap bitmap = softRef.get();
                    return bitmap;
                }
            }
        }
        return null;
    }

    private Bitmap decodeBitmap(String imagePath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A sample size of 1 decodes the image at full resolution.
        options.inSampleSize = 1;
        return BitmapFactory.decodeFile(imagePath, options);
    }

    public interface ImageCallback {
        public void onImageLoaded(Bitmap bitmap, ImageView imageView);
    }

}
