package com.sydarel;

import android.content.Context;
import android.widget.ImageView;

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

        this.imageCache.loadDrawable(this.url, this.key, this.context);

        // Wakes the handler, which applies every drawable now cached to the views waiting for it.
        this.imageCache.handler.sendEmptyMessage(0);

        synchronized (this.imageCache.loadingUrls)
        {
            this.imageCache.loadingUrls.remove(this.key);
        }
    }
}
