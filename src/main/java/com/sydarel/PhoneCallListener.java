/*
 * Pauses the bound radio service when the phone starts ringing. Other call states change nothing,
 * and states other than ringing or idle are only logged.
 */
package com.sydarel;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

final class PhoneCallListener extends PhoneStateListener {
    final RadioMeService service;

    PhoneCallListener(final RadioMeService service) {
        this.service = service;
    }

    @Override
    public final void onCallStateChanged(final int state, final String incomingNumber) {
        try {
            switch (state) {
                case TelephonyManager.CALL_STATE_RINGING:
                    service.setPaused(true);
                    break;

                // Idle does not unpause, so playback stays paused after a call ends.
                case TelephonyManager.CALL_STATE_IDLE:
                    break;

                default:
                    Log.d("RadioMeService", "Unknown phone state=" + state);
            }

        } catch (Exception e) {
        }
    }
}
