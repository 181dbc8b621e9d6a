package com.sydarel;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import java.util.Collections;

/**
 * Background load for one view. It records the key the view waits for, then downloads unless
 * another task is already loading that key.
 */
final class ImageLoadTask implements Runnable {
    final ImageCache imageCache;

    final ImageView view;

    final String key;

    final String url;

    final Context context;

    ImageLoadTask(ImageCache imageCache, ImageView view, String key, String url, Context context)
    {
        this.imageCache = imageCache;
        this.view = view;
        this.key = key;
        this.url = url;
        this.context = context;
    }

    @Override
    public final void run() {

        synchronized (this.imageCache.viewUrls)
        {
            // Recorded before the duplicate check, so a view whose key is already loading still
            // gets updated when that load sends its message.
            this.imageCache.viewUrls.put(this.view, this.key);
        }

        synchronized (this.imageCache.loadingUrls)
        {
            if (this.imageCache.loadingUrls.contains(this.key)) {
                return;
            }
            this.imageCache.loadingUrls.add(this.key);
        }

        Drawable drawable = this.imageCache.loadDrawable(this.url, this.key, this.context);

        // Removed before the message, so a later task for this key loads it itself.
        synchronized (this.imageCache.loadingUrls)
        {
            this.imageCache.loadingUrls.remove(this.key);
        }

        if (drawable == null) {
            // The load failed, so no message will ever apply an image to the views waiting for it.
            synchronized (this.imageCache.viewUrls)
            {
                this.imageCache.viewUrls.values().removeAll(Collections.singleton(this.key));
            }
        }

        // Wakes the handler, which applies every drawable now cached to the views waiting for it.
        // The message holds the drawable until then, since the cache keeps it only weakly.
        this.imageCache.handler.obtainMessage(0, drawable).sendToTarget();
    }
}
