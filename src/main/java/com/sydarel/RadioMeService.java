/*
 * Runs the app's background loop of fetching updates, reading them aloud and letting music play,
 * and serves as the binder backend for the activities. A self-posted Handler timer chain moves the
 * service through three states: state 0 starts the "update" thread, which fetches from every
 * active provider and then switches to state 1; state 1 lets the "speak" thread read unread
 * updates for voice_time minutes; message 2 then marks updates read and enters state 2, where
 * music plays for music_time minutes before message 0 starts the next round. The one run() method
 * serves both threads, told apart by thread name. Speaking lowers STREAM_MUSIC to a ducked level
 * through rampVolume and brings it back once nothing is left to say. A separate timer posts a
 * spoken clock update at each quarter hour.
 */
package com.sydarel;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.FloatMath;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.sydarel.providers.FacebookProvider;
import com.sydarel.providers.GmailProvider;
import com.sydarel.providers.LinkedInProvider;
import com.sydarel.providers.ProviderAccount;
import com.sydarel.providers.ProviderStore;
import com.sydarel.providers.ReaderProvider;
import com.sydarel.providers.RssProvider;
import com.sydarel.providers.TwitterProvider;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Service that collects updates from the configured providers and reads them
 * aloud, lowering the music volume while speaking.
 */
public class RadioMeService extends Service implements
		SensorEventListener, TtsListener,
		Runnable {	
	ProviderStore providerManager;
	UpdateManager updateQueue;
	TtsAdapter speaker;
	MusicPlayer musicController;
	Thread updateThread;
	Thread speakThread;
	SQLiteDatabase database;
	/**
	 * The update being spoken right now; onSpeechCompleted marks it read and clears it.
	 */
	Update currentItem;
	/**
	 * Static, so it applies to every instance; run() returns at once while it is set.
	 */
	static boolean stopRequested = false;
	Notification notification;
	PendingIntent contentIntent;

	private NotificationManager notificationManager;
	private AudioManager audioManager;
	private TelephonyManager telephonyManager;
	private SensorManager sensorManager;

	private float shakeLevel;
	private float currentAcceleration;
	private float lastAcceleration;

	private final int notificationId = 889979953;
	boolean paused = false;
	boolean speaking = false;
	boolean volumeRamping = false;
	/**
	 * -1 until the first setState; 0 means updating, 1 voice, 2 music, matching the Handler
	 * message codes that lead into each state.
	 */
	int state = -1;
	/**
	 * Music volume from before ducking, or -1 when the volume is not lowered; the speak branch of
	 * run() only ducks when this is -1, so ducking happens once per speaking stretch.
	 */
	int savedVolume = -1;
	int duckedVolume = -1;
	boolean destroyed = false;

	Handler serviceHandler = new RadioMeServiceHandler(this);
	private final Handler receiverHandler = new Handler();

	/**
	 * Moves STREAM_MUSIC to targetVolume in 20 steps 100 ms apart, which takes about two seconds
	 * and blocks the calling thread. The running value is kept as a double and rounded at each
	 * step, so fractional steps add up. Example: from 10 to 4 each step is -0.3, so the first
	 * steps set 10, 9, 9, 9 and the last sets 4. volumeRamping stays true meanwhile so
	 * volumeUp/volumeDown act on the system stream instead.
	 */
	private void rampVolume(int targetVolume) {
		volumeRamping = true;
		
		int currentVolume = audioManager
				.getStreamVolume(AudioManager.STREAM_MUSIC);
		double increments = 20.0;
		double newVolume = currentVolume;
		double volumeIncrement = (targetVolume - currentVolume) / increments;

		for (int i = 0; i < increments; ++i) {
			newVolume = newVolume + volumeIncrement;

			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
					(int) Math.round(newVolume), 0);

			currentVolume = audioManager
					.getStreamVolume(AudioManager.STREAM_MUSIC);

			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		volumeRamping = false;
	}

	private final BroadcastReceiver smsReceiver = new SmsReceiver(this);

	private PhoneStateListener phoneListener = new PhoneCallListener(this);

	/**
	 * Update the state of the player in the status bar.
	 */
	private void updateNotification() {
		// Paused takes priority over the state; any state other than 0 or 1, including the initial
		// -1 and state 2, shows the running text.
		String text = paused ? getText(R.string.paused).toString()
				: (state == 0) ? getText(R.string.getting_updates).toString()
						: (state == 1) ? getText(R.string.speaking).toString()
								: getText(R.string.running).toString();

		notification.setLatestEventInfo(this,
				getText(R.string.service_notification_label), text,
				contentIntent);
		notificationManager.notify(notificationId, notification);
	}

	/**
	 * Posts message 3 for one second after the next wall-clock multiple of 15 minutes. Example: at
	 * epoch time 1,000,000 ms, 1,000,000 / 900,000 = 1, so nextEvent is 1,800,000, and the message
	 * is due 801,000 ms from now on the uptime clock.
	 */
	private void scheduleNextTimeEvent() {
		Log.d("RadioMeService", "nextTimeEvent()");
		long currentUptime = SystemClock.uptimeMillis();
		long currentTimeMillis = System.currentTimeMillis();
		long quarterSecondsMillis = 15 * 60 * 1000;
		long nextEvent = ((currentTimeMillis / quarterSecondsMillis) * quarterSecondsMillis)
				+ quarterSecondsMillis;

		Log.d("RadioMeService", "time = " + currentTimeMillis + ", nextEvent="
				+ nextEvent);

		// Drops any pending time event so that repeated calls leave only one quarter-hour timer
		// queued.
		serviceHandler.removeMessages(3);

		// sendMessageAtTime works on the uptime clock, so the wall-clock gap is added to the
		// current uptime.
		serviceHandler.sendMessageAtTime(
				Message.obtain(serviceHandler, 3),
				currentUptime + nextEvent - currentTimeMillis + 1000);
	}

	/**
	 * Ramps back to the saved volume and clears both saved values; it does nothing when the volume
	 * was never ducked.
	 */
	private void restoreVolume() {
		// Restore the previous volume
		if (savedVolume != -1) {
			rampVolume(savedVolume);
			savedVolume = -1;
			duckedVolume = -1;
		}
	}

	/**
	 * Switches state and restarts that state's timer. Removing messages 0, 1 and 2 first means
	 * only one state timer is pending, so an outside call such as setPaused replaces the running
	 * cycle and does not run alongside it. Calls after onDestroy are ignored.
	 */
	public final void setState(int newState) {
		if (destroyed) {
			return;
		}
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		serviceHandler.removeMessages(0);
		serviceHandler.removeMessages(2);
		serviceHandler.removeMessages(1);

		state = newState;
		updateNotification();

		switch (state) {
		case 0: {
			Log.d("RadioMeService",
					"*************************************************************************** UPDATE START "
							+ (new Date()).toString());

			// An update thread that is still running is left to finish; its run() ends with
			// setState(1) either way.
			if (updateThread == null || !updateThread.isAlive()) {
				updateThread = new Thread(this,
						"update");
				updateThread.start();
			}

			startSpeakThread();

			break;
		}
		case 1: {
			Log.d("RadioMeService",
					"*************************************************************************** VOICE START "
							+ (new Date()).toString());
			startSpeakThread();
			// If switched to music, show again after a time interval
			serviceHandler
					.sendMessageAtTime(
							Message.obtain(serviceHandler,
									2),
							SystemClock.uptimeMillis()
									+ (Integer.valueOf(prefs
											.getString("voice_time", "5")) * 60 * 1000));

			break;
		}
		case 2: {
			Log.d("RadioMeService",
					"*************************************************************************** MUSIC START "
							+ (new Date()).toString());

			startSpeakThread();
			// Schedules message 0 to start the next update round after music_time minutes.
			serviceHandler
					.sendMessageAtTime(
							Message.obtain(serviceHandler,
									0),
							SystemClock.uptimeMillis()
									+ (Integer.valueOf(prefs
											.getString("music_time", "5")) * 60 * 1000));

			break;
		}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	// Messages ---------------------------------------

	public final void removeUpdate(Update update) {
		updateQueue.deleteUpdate(update, database);
	}

	/**
	 * Runs on serviceHandler for the timer codes 0-3 and the TTS error toast (4). Any exception is
	 * printed and swallowed, so one failing message does not stop the handler.
	 */
	final void handleServiceMessage(Message msg) {
		if (destroyed)
		{
			return;
		}
		try {
			switch (msg.what) {
			case 0:
				setState(0);
				break;
			case 1:
				setState(1);
				break;
			case 2:
				// Marks everything read before entering music state, so the speak thread does not
				// carry on with items left from the voice stretch.
				updateQueue.markUpdatesAsRead(database);
				setState(2);
				break;
			case 3: {
				// Type 7 is the time announcement. While it is inactive nothing is queued; the next
				// quarter's event is scheduled either way.
				if (providerManager
						.hasActiveProvider(
								7, database)) {
					ArrayList<Update> timeUpdates = new ArrayList<Update>();

					long currentTimeMillis = System.currentTimeMillis();

					Update update = new Update();

					Calendar c = Calendar.getInstance();
					c.setTime(new Date(currentTimeMillis));

					// Builds the spoken time from hour and minute; minutes under 10 get a leading
					// zero, so 9:05 gives the prefix followed by " 9:05h", while hours are not
					// padded.
					update.message = getString(R.string.provider_time_prefix)
							+ " " + c.get(Calendar.HOUR_OF_DAY) + ":"
							+ ((c.get(Calendar.MINUTE) < 10) ? "0" : "")
							+ c.get(Calendar.MINUTE) + "h";
					update.userId = "";
					update.userName = "";
					// Priority 2 lets the time announcement through the music-state filter in
					// run(), which only reads priority 2 or lower.
					update.priority = 2;
					update.providerType = 7;
					update.timeStamp = currentTimeMillis;

					timeUpdates.add(update);

					updateQueue.saveUpdates(this, timeUpdates,
							database);
					startSpeakThread();
				}
				// Reschedules even when the time provider is inactive, so turning it on later
				// takes effect at the next quarter hour.
				scheduleNextTimeEvent();
				
				break;
			}
			case 4:
				Toast toast = Toast.makeText(RadioMeService.this,
						R.string.error_tts,
						Toast.LENGTH_LONG);

				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				break;
			default:
				break;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onCreate() {
		providerManager = new ProviderStore();
		updateQueue = new UpdateManager();
		musicController = new MusicPlayer(this);

		// The helper's handle is opened, closed and opened again; only the second handle is kept,
		// and every query and provider call in this class uses it until onDestroy closes it.
		DatabaseHelper h = new DatabaseHelper(this);
		database = h.getWritableDatabase();
		database.close();
		database = h.getWritableDatabase();
		speaker = new TtsAdapter (this);
		// The service is passed as the TtsListener, so TTS errors and completion come back through
		// onTtsError and onSpeechCompleted.
		speaker.initTts(this, this);

		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

		// Display a notification about us starting. We put an icon in the
		// status bar.
		notification = new Notification(R.drawable.service_notification, null,
				System.currentTimeMillis());
		notification.flags = notification.flags
				| Notification.FLAG_ONGOING_EVENT
				| Notification.FLAG_NO_CLEAR;

		// Keep our notification forever
		contentIntent = PendingIntent.getActivity(this, 0,
				new Intent(this, RadioMe.class),
				PendingIntent.FLAG_UPDATE_CURRENT);
		
		updateNotification();
		// Runs the service in the foreground with the same notification id that updateNotification
		// later refreshes.
		startForeground(notificationId, notification);
		
		// The first update round starts five seconds after creation, through the same message 0
		// the music timer uses.
		serviceHandler.sendMessageAtTime(
				Message.obtain(serviceHandler, 0),
				SystemClock.uptimeMillis() + 5000);
		// Application to listen to SMS messages received
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.provider.Telephony.SMS_RECEIVED");
		// Passing receiverHandler makes the SMS receiver run on the thread that created this
		// service.
		registerReceiver(smsReceiver, filter, null, receiverHandler);

		// Register for call events
		telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);

		// Shake detection
		shakeLevel = 0.00f;
		// Both readings start at gravity, so a device at rest produces a delta near zero on the
		// first sensor event instead of a jump of about 9.8.
		currentAcceleration = SensorManager.GRAVITY_EARTH;
		lastAcceleration = SensorManager.GRAVITY_EARTH;

		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		Sensor accelerometer = sensorManager
				.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		sensorManager.registerListener(this, accelerometer,
				SensorManager.SENSOR_DELAY_NORMAL);

		scheduleNextTimeEvent();
		
        musicController.playCurrent();
	}

	@Override
	public void onDestroy() {
		musicController.release();
		// Set before the listeners and messages are torn down, so setState and
		// handleServiceMessage ignore anything still in flight.
		destroyed = true;
		
		// Remove sensor listener
		sensorManager.unregisterListener(this);

		// Remove call-state listener
		telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);

		// Unregister receiver
		unregisterReceiver(smsReceiver);

		notificationManager.cancel(notificationId);

		// Make sure the timer events are not triggered
		serviceHandler.removeMessages(0);
		// Clears all four timer codes so that no state change or time announcement runs after the
		// database is closed.
		serviceHandler.removeMessages(2);
		serviceHandler.removeMessages(1);
		serviceHandler.removeMessages(3);

		// Shutdown TTS
		speaker.release();
	
		database.close();
		database = null;

		// Make sure we immediately put-back the system volume
		if (savedVolume != -1) {
			// Sets the saved volume directly instead of ramping, so shutdown is not held up for
			// the ramp's two seconds.
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
					savedVolume, 0);
			savedVolume = -1;
			duckedVolume = -1;
		}

		// Tell the user we stopped.
		Toast.makeText(this, R.string.service_stopped, Toast.LENGTH_SHORT)
				.show();
	}

	/**
	 * Detects a shake only when the mute_shaking preference is on, and pauses playback when it
	 * finds one.
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		if (!prefs.getBoolean("mute_shaking", false)) {
			return;
		}

		float x = event.values[0];
		float y = event.values[1];
		float z = event.values[2];

		lastAcceleration = currentAcceleration;

		// Calculate new acceleration magnitude
		currentAcceleration = FloatMath.sqrt(x * x + y * y + z * z);

		float delta = currentAcceleration - lastAcceleration;

		// Shake level is the derivative of the acceleration
		shakeLevel = shakeLevel * 0.90f + delta;
		if (shakeLevel > 8) {
			Toast.makeText(this, R.string.toast_paused, Toast.LENGTH_SHORT)
					.show();
			this.setPaused(true);
		}

	}

	/**
	 * A null argument toggles paused. Pausing forces music state and resuming starts a fresh
	 * update round; either way the pending state timer is replaced.
	 */
	public final void setPaused(Boolean isPaused) {
		paused = (isPaused != null) ? isPaused.booleanValue() : !paused;
		if (musicController != null) {
			musicController.setPaused(paused);
		}
		if (paused) {
			setState(2);
		} else {
			setState(0);
		}
	}

	public final void addUpdates(ArrayList<Update> updates) {
		updateQueue.saveUpdates(this, updates, database);
	}

	public final void insertProvider(
			ProviderAccount providerAccount) {
		providerManager.insert(providerAccount, database);
	}

	public final void updateProvider(
			ProviderAccount providerAccount) {
		providerManager.update(providerAccount, database);
	}

	public final void deleteProvider(
			ProviderAccount providerAccount) {
		providerManager.delete(providerAccount, database);
	}

	public final boolean setProviderActive(long id, boolean active) {
		return providerManager.setActive(id, active, database);
	}

	public final boolean hasActiveProvider(int providerType) {
		return providerManager.hasActiveProvider(providerType, database);
	}

	/**
	 * Returns all updates newest first; the caller owns the cursor and must close it.
	 */
	public final Cursor queryUpdates() {
		return database.query("updates", null, null, null, null, null,
				"timeStamp desc");
	}

	public final Cursor queryProviders() {
		return database.query("providers", null, null, null, null, null,
				"providerType");
	}

	public final boolean isPaused() {
		return paused;
	}

	public final boolean isUpdating() {
		return (this.state == 0);
	}

	public final void clearUpdates() {
		updateQueue.deleteAllUpdates(database);
	}

	public final void markAllAsRead() {
		updateQueue.markAllAsRead(database);
	}

	public final void markAllAsUnread() {
		updateQueue.markAllAsUnread(database);
	}

	@Override
	public final void onTtsError() {
		Log.d("RadioMeService", "onTtsError()");
		// TTS errors may arrive off the main thread, so the toast is shown through the handler as
		// message 4.
		serviceHandler.sendEmptyMessage(4);
	}

	/**
	 * Each finished utterance starts the speak thread again, which chains reading through the
	 * queue until no eligible item is left.
	 */
	@Override
	public final void onSpeechCompleted() {
		speaking = false;

		if (currentItem != null) {
			updateQueue.markUpdateAsRead(currentItem, database);
			currentItem = null;
		}

		startSpeakThread();
	}

	/**
	 * Synchronized so that concurrent callers (the update thread, the timer, TTS completion)
	 * cannot both see no live thread and start two speak threads.
	 */
	public final synchronized void startSpeakThread() {
		Log.d("RadioMeService", "startSpeak()");
		if (speakThread == null || !speakThread.isAlive()) {
			speakThread = new Thread(this, "speak");
			speakThread.start();
		} else {
			Log.d("RadioMeService", "startSpeak() : Not starting thread");
		}
	}

	public final boolean hasProviders() {
		Cursor cursor = database.query("providers", null, null, null,
				null, null, null);
		boolean hasProviders = (cursor.getCount() > 0);
		cursor.close();
		return hasProviders;
	}

	public final void volumeUp() {
		// While speaking or ramping the volume, adjust the system stream
		int stream;
		// While speech is playing or the music is being ramped, music volume belongs to the
		// ducking logic, so the keys act on STREAM_SYSTEM instead.
		if (!speaking && !volumeRamping) {
			stream = AudioManager.STREAM_MUSIC;
		} else {
			stream = AudioManager.STREAM_SYSTEM;
		}
		int volume = audioManager.getStreamVolume(stream);
		if (volume < audioManager.getStreamMaxVolume(stream)) {
			volume++;
			audioManager.setStreamVolume(stream, volume, 0);
		}
	}

	public final void volumeDown() {
		// While speaking or ramping the volume, adjust the system stream
		int stream;
		if (!speaking && !volumeRamping) {
			stream = AudioManager.STREAM_MUSIC;
		} else {
			stream = AudioManager.STREAM_SYSTEM;
		}
		int volume = audioManager.getStreamVolume(stream);
		// Steps down one unit and stops at zero; volumeUp likewise stops at the stream's maximum.
		if (volume > 0) {
			volume--;
			audioManager.setStreamVolume(stream, volume, 0);
		}
	}

	public final MusicPlayer getMusicController() {
		return musicController;
	}

	public final TtsAdapter getSpeaker() {
		return speaker;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i("LocalService", "Received start id " + startId + ": " + intent);
		// Not sticky: if the system kills the service it is not recreated unless started or bound
		// again.
		return START_NOT_STICKY;
	}

	/**
	 * Binder handed to clients that bind to this service.
	 */
	private final IBinder binder = new RadioMeBinder(this);

	@Override
	public void run() {
		if (stopRequested){
    		return;
    	}

		Thread currentThread = Thread.currentThread();
		// Update branch: sets the retention window from buffer_size (minutes, default 120),
		// fetches from each active provider in turn and saves the results.
		if ("update".equals(currentThread.getName())) {
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(this);

			updateQueue.setRetentionMinutes(Integer.valueOf(prefs.getString(
					"buffer_size", "120")));

			try {
				ArrayList<ProviderAccount> providers = providerManager
						.loadAll(database);

				for (ProviderAccount providerAccount : providers) {
					if (!providerAccount.active) {
						continue;
					}

					// Types 1, 2, 3, 5, 6 and 8 each have a fetcher here; any other type saves
					// nothing but still reaches the speak and update calls below.
					switch (providerAccount.providerType) {
					case 1: {
						TwitterProvider twitter = new TwitterProvider();
						updateQueue.saveUpdates(this, twitter.getUpdates(providerAccount), database);
						break;
					}
					case 2: {
						FacebookProvider facebook = new FacebookProvider();
						updateQueue.saveUpdates(this, facebook.getUpdates(providerAccount), database);
						break;
					}
					case 3: {
						GmailProvider gmail = new GmailProvider();
						updateQueue.saveUpdates(this, gmail.getUpdates(providerAccount), database);
						break;
					}
					case 6: {
						LinkedInProvider linkedIn = new LinkedInProvider();
						updateQueue.saveUpdates(this, linkedIn.getUpdates(providerAccount), database);
						break;
					}
					case 8: {
						updateQueue.saveUpdates(this, RssProvider.getUpdates(providerAccount), database);
						break;
					}
					case 5: {
						ReaderProvider reader = new ReaderProvider();
						updateQueue.saveUpdates(this, reader.getUpdates(providerAccount), database);
						break;
					}
					}
					
					// Starts speaking as soon as one provider's results are stored instead of
					// waiting for every provider.
					startSpeakThread();
					
					providerManager.update(providerAccount, database);
				}
			} catch (Exception e) {
				// An exception stops the provider loop, but the switch to voice state below still
				// runs.
				e.printStackTrace();
			}
			setState(1);
		}
		// Speak branch: reads at most one update and returns; further items are read through
		// onSpeechCompleted starting a new speak thread.
		if ("speak".equals(currentThread.getName())) {
			if (paused) {
				speaker.stop();
				restoreVolume();
			} else if (!speaking) {
				Update update = updateQueue.getNextUnread(database);

				// While in music state only updates with priority 2 or
				// lower are read
				if (update != null
						&& (state != 2 || update.priority <= 2)) {
					try {
						currentItem = update;

						final SharedPreferences prefs = PreferenceManager
								.getDefaultSharedPreferences(this);

						boolean readProvider = prefs.getBoolean(
								"read_provider", false);

						// Joins optional provider name, optional user name and message with ". ";
						// for example with read_provider on and a user name set it reads
						// "<provider>. <user>. <message>".
						String messageToRead = ((readProvider) ? getString(ProviderStore
								.getNameResId(update.providerType)) + ". " : "")
								+ ((update.userName != null && !""
										.equals(update.userName)) ? update.userName
										+ ". " : "") + update.message;

						if (savedVolume == -1) {
							savedVolume = audioManager
									.getStreamVolume(AudioManager.STREAM_MUSIC);

							// Integer math on the music_volume percentage: saved 7 at 50% gives
							// 350 / 100 = 3.
							duckedVolume = savedVolume
									* prefs.getInt("music_volume", 50) / 100;

							// Because we want the music volume to be as
							// coarse
							// as possible but at least proportional to the
							// current system volume then we need to ensure
							// that some music is actually played.
							if (savedVolume > 0 && duckedVolume == 0
									&& prefs.getInt("music_volume", 50) != 0) {
								duckedVolume = 1;
							}

							rampVolume(duckedVolume);
						}

						speaking = speaker.speak(messageToRead,
										update.message, this);
						
						// False from speak means nothing is being spoken, so the music comes back
						// now.
						if (!speaking) {
							restoreVolume();
						}
					} catch (Exception e) {
						// Set volume immediately.
						if (savedVolume != -1) {
							audioManager.setStreamVolume(
									AudioManager.STREAM_MUSIC, savedVolume, 0);
							savedVolume = -1;
						}

						restoreVolume();
					}
				} else {
					// Nothing left to read ends the voice stretch early; in state 0 or 2 the state
					// stays as it is.
					if (state == 1) {
						setState(2);
					}

					restoreVolume();
				}
			}
		}
	}
}
