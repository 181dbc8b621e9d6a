/*
 * Loads images from URLs for ImageViews and keeps each one both as a file in the app cache
 * directory and as a weakly held Drawable in memory, keyed by a hex string of the URL's MD5
 * digest. setImage either shows a cached drawable at once or sets a transparent placeholder and
 * starts an ImageLoadTask thread. That task records the view's key in viewUrls, skips keys already
 * listed in loadingUrls, calls loadDrawable, and posts to the handler, which applies the drawables
 * now cached to the views waiting for them. The single instance from getInstance shares these maps
 * with every caller.
 */
package com.sydarel;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public final class ImageCache {

    /**
     * Guards only the cache map; viewUrls and loadingUrls are synchronized on themselves.
     */
    private final Object lock = new Object();

    /**
     * Created in the constructor with no looper argument, so it is bound to the looper of the
     * thread that first calls getInstance, and its messages touch views on that thread.
     */
    final Handler handler;

    /**
     * Cache key to WeakReference of Drawable, so an entry lives only while something else still
     * holds the drawable.
     */
    private HashMap cache;

    /**
     * ImageView to the cache key it is waiting for; load tasks add entries, while setImage and the
     * handler remove them.
     */
    HashMap viewUrls;

    /**
     * Cache keys whose download is in progress, so a second task for the same key returns without
     * loading.
     */
    ArrayList loadingUrls;

    private ImageCache() {
        handler = new ImageUpdateHandler(this);
        cache = new HashMap();
        viewUrls = new HashMap();
        loadingUrls = new ArrayList();
    }

    /**
     * Runs on a loader thread. It returns the memory-cached drawable when that exists and the file
     * is under five minutes old; otherwise it downloads the file if it is missing, decodes it and
     * caches it weakly. Any exception is logged and the method returns whatever it has so far,
     * which may be null.
     */
    final Drawable loadDrawable(final String url, final String cacheKey, final Context context) {

        Drawable drawable = null;
        try {
            drawable = getCachedDrawable(cacheKey);

            File file = new File(context.getCacheDir(), cacheKey);

            // Expired once the file is more than 5 * 60 * 1000 = 300000 ms old. A missing file
            // reports lastModified 0, so it always counts as expired and its delete does nothing.
            boolean expired = (file.lastModified() + 5 * 60 * 1000 < new Date().getTime());

            if (drawable == null || expired) {
                if (expired) {
                    file.delete();
                }

                // When only the memory entry is gone and the file is still fresh, the image is
                // decoded from disk with no network request.
                if (!file.exists()) {
                    URLConnection conn = new URL(url).openConnection();
                    InputStream is = conn.getInputStream();

                    try {
                        // If the file appeared in the meantime, createNewFile returns false,
                        // nothing is written, and the existing file is decoded below.
                        if (file.createNewFile()) {

                            FileOutputStream fos = new FileOutputStream(file);

                            try {
                                byte[] buffer = new byte[256];
                                int numRead = 0;
                                while ((numRead = is.read(buffer)) > 0) {
                                    fos.write(buffer, 0, numRead);
                                }
                                fos.flush();
                            } catch (java.io.IOException ex) {
                                // A partly downloaded file is not kept as a cached image.
                                file.delete();
                                throw ex;
                            } finally {
                                fos.close();
                            }
                        }
                    } finally {
                        is.close();
                    }
                }

                // If decoding fails this is null, and the null reference stored below is dropped
                // by the next getCachedDrawable call.
                drawable = Drawable.createFromPath(file.getAbsolutePath());
                synchronized (lock) {
                    cache.put(cacheKey, new WeakReference(drawable));
                }

            }

        } catch (Exception ex) {
            Log.e(getClass().getName(), ex.getMessage(), ex);
        }
        return drawable;
    }

    private static ImageCache instance = null;

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized ImageCache getInstance() {
        if (instance == null) {
            instance = new ImageCache();
        }
        return instance;
    }

    /**
     * The digest is read as a signed BigInteger and printed in base 16. If MD5 is unavailable, the
     * URL itself is returned as the key.
     */
    private static String md5(String value) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");

            digest.update(value.getBytes());

            value = new BigInteger(digest.digest()).toString(16);
        } catch (NoSuchAlgorithmException ex) {
        }
        return value;
    }

    /**
     * Returns the live drawable or null. An entry whose drawable has been collected is removed, so
     * the next lookup misses directly.
     */
    final Drawable getCachedDrawable(final String cacheKey) {
        synchronized (lock) {
            WeakReference ref;
            if (cache.containsKey(cacheKey) && (ref = (WeakReference) cache.get(cacheKey)) != null) {
                Drawable drawable = (Drawable) ref.get();
                if (drawable == null) {
                    cache.remove(cacheKey);
                }

                return drawable;
            }
        }
        return null;
    }

    /**
     * Chooses the image by providerType. For URL types a null url leaves the view unchanged. Other
     * listed types, for example 3 to R.drawable.gmail, get a bundled resource with no load, and
     * unlisted types leave the view as it is.
     */
    public final void setImage(Context context, ImageView view, int providerType, String url) {
        // A load still pending for the view's previous image must not replace this one.
        synchronized (viewUrls) {
            viewUrls.remove(view);
        }
        // provider types 1, 2 and 6 show an image loaded from the given URL
        if (providerType == 1 || providerType == 2 || providerType == 6) {
            if (url != null) {
                String cacheKey = md5(url);

                Drawable drawable;
                if ((drawable = getCachedDrawable(cacheKey)) != null) {
                    view.setImageDrawable(drawable);
                } else {
                    view.setImageResource(R.drawable.transparent);
                    // One new thread per uncached request; ImageLoadTask drops duplicates of a key
                    // that is already loading.
                    new Thread(new ImageLoadTask(this, view, cacheKey, url, context), "ImageCache loader: " + url).start();
                }
            }
        } else if (providerType == 3) {
            view.setImageResource(R.drawable.gmail);
        } else if (providerType == 5) {
            view.setImageResource(R.drawable.reader);
        } else if (providerType == 8) {
            view.setImageResource(R.drawable.rss);
        } else if (providerType == 4) {
            view.setImageResource(R.drawable.sms);
        } else if (providerType == 7) {
            view.setImageResource(R.drawable.time);
        }
    }
}
