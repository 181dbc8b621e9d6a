/*
 * Forwards every message posted to this handler to ProviderListActivity.processMessage, on the
 * thread whose looper the handler was created on.
 */
package com.sydarel;

import android.os.Handler;
import android.os.Message;

final class ProviderListHandler extends Handler {
    final ProviderListActivity activity;
    
    ProviderListHandler(final ProviderListActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void handleMessage(final Message message) {
        activity.processMessage(message);
    }
}
