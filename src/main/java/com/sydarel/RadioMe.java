/*
 * Dashboard activity that binds RadioMeService from onStart and forwards playback and volume
 * actions to it. Button handlers call the service only when it is bound and then post message 0 to
 * uiHandler; onPause removes any pending message 0. Two seek bars mirror the system and music
 * stream volumes: user drags write to AudioManager, while syncVolumeBars copies the current
 * volumes back after a resume and after volume keys. onResume also shows either an expiry notice
 * or a welcome dialog. The binding is released by the exit button or by onDestroy, whichever runs
 * first.
 */
package com.sydarel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.SeekBar;

/**
 * Main dashboard with player controls and two volume sliders, one for the system stream and one
 * for the music stream.
 */
public class RadioMe extends Activity
    implements android.widget.SeekBar.OnSeekBarChangeListener
{

    AudioManager audioManager;
    /**
     * Per instance, so the expiry notice appears at most once for each dashboard instance.
     */
    boolean expiredNoticeShown;
    SeekBar musicVolumeBar;
    boolean resumed;
    com.a.a.a.a.h analyticsTracker;
    RadioMeService service;
    SeekBar voiceVolumeBar;
    /**
     * Static, so the welcome dialog is shown once per process until onExitAction clears it.
     */
    static boolean welcomeShown = false;

    private ServiceConnection serviceConnection;
    Handler uiHandler;
    boolean bound;

    public RadioMe()
    {
        resumed = false;
        expiredNoticeShown = false;
        uiHandler = new RadioMeUpdateHandler(this);
        bound = false;
        serviceConnection = new RadioMeServiceConnection(this);
    }

    /**
     * Does nothing until the service is bound; the icon shows play while paused and pause while
     * playing.
     */
    final void updatePlayPauseButton()
    {
        if (service != null)
        {
            ImageButton button = (ImageButton)findViewById(R.id.PlayerPlayPause);
            if (service.isPaused())
                button.setImageResource(R.drawable.player_play);
            else
                button.setImageResource(R.drawable.player_pause);
            button.invalidate();
        }
    }

    /**
     * Progress values are stream volume indices, since onCreate sets each bar's max to its
     * stream's maximum. Because setProgress from code arrives with fromUser false,
     * onProgressChanged does not write these values back to AudioManager.
     */
    final void syncVolumeBars()
    {
        if (voiceVolumeBar.getProgress() != audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM))
            voiceVolumeBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM));
        if (musicVolumeBar.getProgress() != audioManager.getStreamVolume(AudioManager.STREAM_MUSIC))
            musicVolumeBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    public void onAboutAction(View view)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.product.example/"));
        startActivity(intent);
    }

    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        analyticsTracker = com.a.a.a.a.h.a();
        analyticsTracker.a("UA-0000000-0", this);
        analyticsTracker.a("/main");
        analyticsTracker.b();
        analyticsTracker.d();
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        requestWindowFeature(Window.FEATURE_PROGRESS);
        // Rotations of 90 and 270 degrees use the landscape layout.
        int orientation = getWindowManager().getDefaultDisplay().getOrientation();
        // Both layouts must define VoiceVolume, MusicVolume and PlayerPlayPause, because the views
        // are found and cast without null checks.
        if (orientation != Surface.ROTATION_90 && orientation != Surface.ROTATION_270)
            setContentView(R.layout.dashboard);
        else
            setContentView(R.layout.dashboard_horizontal);
        audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        voiceVolumeBar = (SeekBar)findViewById(R.id.VoiceVolume);
        musicVolumeBar = (SeekBar)findViewById(R.id.MusicVolume);
        voiceVolumeBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_SYSTEM));
        musicVolumeBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        voiceVolumeBar.setOnSeekBarChangeListener(this);
        musicVolumeBar.setOnSeekBarChangeListener(this);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    protected void onDestroy()
    {
        analyticsTracker.d();
        // A dashboard destroyed without the exit button still releases its binding.
        if (bound)
        {
            unbindService(serviceConnection);
            bound = false;
        }
        super.onDestroy();
    }

    public void onExitAction(View view)
    {
        // Clearing the static flag lets the welcome dialog appear again the next time the
        // dashboard resumes, if the preference allows it.
        welcomeShown = false;
        if (bound)
        {
            unbindService(serviceConnection);
            // Clearing the flag stops onDestroy from unbinding a second time.
            bound = false;
        }
        finish();
    }

    public void onFwdAction(View view)
    {
        if (service != null)
            service.getMusicController().playNext();
        // Posted even when the service is unbound.
        uiHandler.sendEmptyMessage(0);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean handled = true;
        // Back sends the app to the home screen instead of finishing it
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
        {
            Log.d("RadioMe", "onBackPressed()");
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            // Returning true consumes the key, so the activity is not finished.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP)
        {
            if (service != null)
                service.volumeUp();
            // The bars are synced whether or not the service was bound to change the volume.
            syncVolumeBars();
        } else
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
        {
            if (service != null)
                service.volumeDown();
            syncVolumeBars();
        } else
        {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    public void onMusicAction(View view)
    {
        startActivity(new Intent(getApplicationContext(), MusicActivity.class));
    }

    @Override
    public void onPause()
    {
        super.onPause();
        resumed = false;
        // Drops queued message 0 so none is handled while paused; onResume posts a new one.
        uiHandler.removeMessages(0);
    }

    public void onPlayPauseAction(View view)
    {
        if (service != null)
            service.setPaused(null);
        uiHandler.sendEmptyMessage(0);
    }

    public void onPreferencesAction(View view)
    {
        startActivity(new Intent(getApplicationContext(), PreferencesActivity.class));
    }

    @Override
    public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser)
    {
        // Only user drags change the volume; the voice bar drives the system stream and any other
        // bar drives the music stream.
        if (fromUser)
            audioManager.setStreamVolume(seekbar == voiceVolumeBar ? AudioManager.STREAM_SYSTEM : AudioManager.STREAM_MUSIC, progress, 0);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        Log.d("RadioMe", "onResume()");
        // When the stop flag is set but the notice was already shown, the else branch runs and the
        // welcome dialog may follow.
        if (RadioMeService.stopRequested && !expiredNoticeShown)
        {
            android.app.AlertDialog.Builder dialog = new android.app.AlertDialog.Builder(this);
            dialog.setIcon(R.drawable.icon_dialog);
            dialog.setCancelable(true);
            dialog.setPositiveButton(R.string.dialog_yes, null);
            dialog.setTitle(R.string.beta_expired_title);
            dialog.setMessage(R.string.beta_expired_message);
            dialog.create().show();
            expiredNoticeShown = true;
        } else
        {
            android.content.SharedPreferences shrdPref = PreferenceManager.getDefaultSharedPreferences(this);
            // The preference defaults to true, so the welcome dialog appears until the user turns
            // it off.
            if (!welcomeShown && shrdPref.getBoolean("show_welcome_dialog", true))
            {
                android.app.AlertDialog.Builder dialog = new android.app.AlertDialog.Builder(this);
                dialog.setIcon(R.drawable.icon_dialog);
                dialog.setCancelable(true);
                dialog.setPositiveButton(R.string.dialog_yes, null);
                dialog.setTitle(R.string.welcome_title);
                dialog.setMessage(R.string.welcome_message);
                dialog.create().show();
                welcomeShown = true;
            }
        }
        resumed = true;
        updatePlayPauseButton();
        syncVolumeBars();
        // Refreshes the button and bars on each resume, since volume or play state may have
        // changed while the dashboard was hidden.
        uiHandler.sendEmptyMessage(0);
    }

    public void onRewAction(View view)
    {
        if (service != null)
            service.getMusicController().playPrevious();
        uiHandler.sendEmptyMessage(0);
    }

    public void onSocialAction(View view)
    {
        startActivity(new Intent(getApplicationContext(), UpdateListActivity.class));
    }

    @Override
    public void onStart()
    {
        super.onStart();
        Log.d("RadioMe", "onStart()");
        // No onStop unbind here; the binding stays open while the dashboard is in the background
        // until exit or destroy.
        bindService(new Intent(this, RadioMeService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        bound = true;
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekbar)
    {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekbar)
    {
    }
}
