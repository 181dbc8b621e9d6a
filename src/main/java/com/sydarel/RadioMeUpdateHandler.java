/*
 * While RadioMe is resumed, each message refreshes the player screen: the volume bars, the
 * play/pause button, the paused or now-playing label and the track title. It then queues the next
 * tick 500 ms later on radioMe.uiHandler. Once resumed is false nothing is queued again, so the
 * loop stops until some other code sends a new message.
 */
package com.sydarel;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.widget.TextView;

final class RadioMeUpdateHandler extends Handler {
    final RadioMe radioMe;
    
    RadioMeUpdateHandler(final RadioMe radioMe) {
        this.radioMe = radioMe;
    }
    
    @Override
    public final void handleMessage(final Message message) {
        
        if (radioMe.resumed) {
            radioMe.syncVolumeBars();
            radioMe.updatePlayPauseButton();
            
            final TextView nowPlayingText = ((TextView) radioMe.findViewById(R.id.NowPlayingText));
            
            if ((radioMe.service != null) && radioMe.service.isPaused()) {
                nowPlayingText.setText(R.string.paused);
            } else {
                nowPlayingText.setText(R.string.now_playing);                        
            }
            
            final TextView titleText = ((TextView) radioMe.findViewById(R.id.TitleText));
            
            // The title changes only when one is available; otherwise the previous title stays on
            // screen.
            if ((radioMe.service != null) && (radioMe.service.getMusicController() != null) && (radioMe.service.getMusicController().getTitle() != null)) {
                titleText.setText(radioMe.service.getMusicController().getTitle());
            }
            
            // Dropping pending what-0 messages first keeps at most one tick queued.
            radioMe.uiHandler.removeMessages(0);
            radioMe.uiHandler.sendMessageAtTime(Message.obtain(radioMe.uiHandler,0), SystemClock.uptimeMillis() + 500);                
        }            
    }
}
