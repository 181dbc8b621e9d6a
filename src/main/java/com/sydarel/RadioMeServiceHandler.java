/*
 * Routes each message posted to this handler into RadioMeService.handleServiceMessage, on the
 * handler's looper thread.
 */
package com.sydarel;

import android.os.Handler;
import android.os.Message;

final class RadioMeServiceHandler extends Handler {
    
    final RadioMeService service;
    
    RadioMeServiceHandler(final RadioMeService service) {
        this.service = service;
    }
    
    @Override
    public final void handleMessage(final Message message) {
        service.handleServiceMessage(message);
    }
}
