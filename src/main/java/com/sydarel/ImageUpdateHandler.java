/*
 * Applies loaded images to waiting views on the handler's thread whenever any message arrives; the
 * message's object is not read. Each view in viewUrls whose key now has a live cached drawable
 * gets that drawable and leaves the map, while the others stay for a later message.
 */
package com.sydarel;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import java.util.ArrayList;

final class ImageUpdateHandler extends Handler {

	final ImageCache imageCache;
	
	ImageUpdateHandler(ImageCache imageCache) {
		this.imageCache = imageCache;
	}
	
    @Override
    public final void handleMessage(Message msg)
    {
        synchronized (imageCache.viewUrls)
        {
            // The keys are copied first because entries are removed from viewUrls inside the loop.
            ArrayList imageViews = new ArrayList();
            imageViews.addAll(imageCache.viewUrls.keySet());

            for (int i = 0; i < imageViews.size(); i++)
            {
                ImageView imageView = (ImageView)imageViews.get(i);
                String cacheKey = (String) imageCache.viewUrls.get(imageView);
                Drawable drawable = imageCache.getCachedDrawable(cacheKey);
                if (drawable != null)
                {
                	imageView.setImageDrawable(drawable);
                	imageCache.viewUrls.remove(imageView);
                }
            }
        }
    }
}
