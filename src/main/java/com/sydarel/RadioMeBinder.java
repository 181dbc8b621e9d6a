/*
 * Binder returned to bound clients so they can reach the RadioMeService instance directly through
 * getService.
 */
package com.sydarel;

import android.os.Binder;

public final class RadioMeBinder extends Binder {    
    final RadioMeService service;
    
    public RadioMeBinder(final RadioMeService service) {
        this.service = service;
    }

    public final RadioMeService getService() {
        return service;
    }
}
