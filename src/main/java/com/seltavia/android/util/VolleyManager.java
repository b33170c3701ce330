/*
 * Lazily created singleton holding one Volley request queue and an image loader backed by an
 * in-memory LRU bitmap cache. The queue is built from the application context rather than any
 * activity. Images go through an ImageCache adapter that reads and writes the LRU cache by URL,
 * and getImageCache exposes that same adapter.
 */
package com.seltavia.android.util;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.seltavia.android.app.ServiceApplication;

/**
 * A singleton to use as a helper for managing Volley calls.
 */
public class VolleyManager {
    private static VolleyManager instance;
    private final String logTag = "VolleyUtil";
    private RequestQueue requestQueue;
    private ImageLoader imageLoader;
    private LruCache<String, Bitmap> imageCache = null;
    private ImageLoader.ImageCache bitmapCache;

    private VolleyManager() {
        // Capacity is one eighth of the maximum heap, counted in kilobytes to match sizeOf. With a
        // 256 MB heap that is 32768 KB.
        imageCache = new LruCache<String, Bitmap>((int)(Runtime.getRuntime().maxMemory() / 1024 / 8)) {
            @Override
            protected int sizeOf(String url, Bitmap bitmap) {
                return bitmap.getByteCount() / 1024;
            }
        };

        requestQueue = Volley.newRequestQueue(ServiceApplication.getAppContext());
        imageLoader = new ImageLoader(requestQueue, bitmapCache = new ImageLoader.ImageCache() {

            public Bitmap getBitmap(String url) {
                return imageCache.get(url);
            }

            public void putBitmap(String url, Bitmap bitmap) {
                Log.d(logTag, "PUT URL: " + url);
                imageCache.put(url, bitmap);
            }
        });
    }

    /**
     * Builds the instance on first use; later calls return the same queue and cache.
     */
    public static VolleyManager getInstance() {
        if (instance == null) {
            instance = new VolleyManager();
        }
        return instance;
    }

    public RequestQueue getRequestQueue() {
        return requestQueue;
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }

    public ImageLoader.ImageCache getImageCache() {
        return bitmapCache;
    }
}
