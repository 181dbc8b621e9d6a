package com.sydarel;

import android.app.Activity;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;

/**
 * Main dashboard with player controls and two volume sliders, one for stream 1 (system) and one
 * for stream 3 (music).
 */
public class RadioMe extends Activity
    implements android.widget.SeekBar.OnSeekBarChangeListener
{

    AudioManager audioManager;
    boolean expiredNoticeShown;
    SeekBar musicVolumeBar;
    boolean resumed;
    com.a.a.a.a.h analyticsTracker;
    RadioMeService service;
    SeekBar voiceVolumeBar;
    /**
     * Static, so the welcome dialog shows at most once per process unless onExitAction resets it.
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

    final void updatePlayPauseButton()
    {
        if (service != null)
        {
            ImageButton imagebutton = (ImageButton)findViewById(R.id.PlayerPlayPause);
            if (service.isPaused())
                imagebutton.setImageResource(R.drawable.player_play);
            else
                imagebutton.setImageResource(R.drawable.player_pause);
            imagebutton.invalidate();
        }
    }

    /**
     * Writes only when the values differ. Progress set here isn't user-driven, so
     * onProgressChanged doesn't write it back to the stream.
     */
    final void syncVolumeBars()
    {
        if (voiceVolumeBar.getProgress() != audioManager.getStreamVolume(1))
            voiceVolumeBar.setProgress(audioManager.getStreamVolume(1));
        if (musicVolumeBar.getProgress() != audioManager.getStreamVolume(3))
            musicVolumeBar.setProgress(audioManager.getStreamVolume(3));
    }

    public void onAboutAction(View view)
    {
        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("http://www.product.example/"));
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
        requestWindowFeature(1);
        requestWindowFeature(2);
        // Rotations 1 and 3 (90 and 270 degrees) use the landscape layout.
        int orientation = getWindowManager().getDefaultDisplay().getOrientation();
        if (orientation != 1 && orientation != 3)
            setContentView(R.layout.dashboard);
        else
            setContentView(R.layout.dashboard_horizontal);
        audioManager = (AudioManager)getSystemService("audio");
        voiceVolumeBar = (SeekBar)findViewById(R.id.VoiceVolume);
        musicVolumeBar = (SeekBar)findViewById(R.id.MusicVolume);
        // The slider range equals the stream's maximum index, so progress maps one to one onto
        // volume. For example, a maximum of 15 gives steps 0 to 15.
        voiceVolumeBar.setMax(audioManager.getStreamMaxVolume(1));
        musicVolumeBar.setMax(audioManager.getStreamMaxVolume(3));
        voiceVolumeBar.setOnSeekBarChangeListener(this);
        musicVolumeBar.setOnSeekBarChangeListener(this);
        setVolumeControlStream(3);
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
        // Resetting the static flag lets the welcome dialog show again on the next launch within
        // the same process.
        welcomeShown = false;
        // Unbinds right away. bound is cleared so a second call doesn't unbind again.
        if (bound)
        {
            unbindService(serviceConnection);
            bound = false;
        }
        finish();
    }

    public void onFwdAction(View view)
    {
        if (service != null)
            service.getMusicController().playNext();
        uiHandler.sendEmptyMessage(0);
    }

    @Override
    public boolean onKeyDown(int i, KeyEvent keyevent)
    {
        boolean flag = true;
        // Back sends the app to the home screen instead of finishing it
        if (i == 4 && keyevent.getRepeatCount() == 0)
        {
            Log.d("RadioMe", "onBackPressed()");
            Intent intent = new Intent("android.intent.action.MAIN");
            intent.addCategory("android.intent.category.HOME");
            // 0x10000000 is FLAG_ACTIVITY_NEW_TASK. Returning true consumes the key, so the
            // activity is not finished.
            intent.setFlags(0x10000000);
            startActivity(intent);
        } else
        if (i == 24)
        {
            // Volume keys go through the service when it is connected. The sliders are resynced
            // either way.
            if (service != null)
                service.volumeUp();
            syncVolumeBars();
        } else
        if (i == 25)
        {
            if (service != null)
                service.volumeDown();
            syncVolumeBars();
        } else
        {
            flag = super.onKeyDown(i, keyevent);
        }
        return flag;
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
        // Drops pending UI update messages. onResume posts a fresh one.
        uiHandler.removeMessages(0);
    }

    public void onPlayPauseAction(View view)
    {
        if (service != null)
            service.setPaused((Boolean) null);
        uiHandler.sendEmptyMessage(0);
    }

    public void onPreferencesAction(View view)
    {
        startActivity(new Intent(getApplicationContext(), PreferencesActivity.class));
    }

    @Override
    public void onProgressChanged(SeekBar seekbar, int i, boolean flag)
    {
        // Only user drags change the volume. Flag 0 shows no system volume UI.
        if (flag)
            audioManager.setStreamVolume(seekbar == voiceVolumeBar ? 1 : 3, i, 0);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        Log.d("RadioMe", "onResume()");
        // The expiry notice takes precedence over the welcome dialog. It shows once per activity
        // instance. The welcome dialog shows once per process, and only while show_welcome_dialog
        // is true, which is the default.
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
        bindService(new Intent(this, RadioMeService.class), serviceConnection, 1);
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
