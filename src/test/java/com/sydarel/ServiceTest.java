/*
 * Robolectric tests that drive RadioMeService through its refresh, voice and music cycle, its
 * speech of queued updates, and its pauses for calls and shaking. Each test starts a fresh service
 * with Phone.startService and stores it in the shared field that every helper reads. The helpers
 * write preferences, queue updates and read back the shadow TTS engine, the unread count and the
 * notification text. Time moves only when a test advances the main looper with idleFor, and
 * background work is awaited with Phone.settle or by joining the service's threads before
 * asserting.
 */
package com.sydarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

/** The service's cycle and speech, with the phone's TTS, audio, telephony and sensor shadows. */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest {

    /**
     * Set at the start of every test, so the helpers below may only be called after
     * Phone.startService has returned.
     */
    RadioMeService service;

    /**
     * Picks the typed setter from the value's runtime class, so durations like voice_time are
     * stored as strings and music_volume as an int; any other type is cast to String.
     */
    void preference(String key, Object value) {
        android.content.SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(service).edit();
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else {
            editor.putString(key, (String) value);
        }
        // commit writes synchronously, so the service sees the new value on its very next read.
        editor.commit();
    }

    void queue(int type, int priority, String user, String text) {
        // Every update queued by these tests passes 0 as the last argument.
        Phone.queue(service, type, priority, user, text, 0);
    }

    List<String> spoken() {
        // All texts handed to the shadow engine since the service started, in order, so indexes
        // keep counting across a test's steps.
        return shadowOf(service.getSpeaker().tts).getSpokenTextList();
    }

    int unread() {
        // Counts rows of the updates table whose read flag is still 0.
        return Phone.count(service.database, "updates", "read=0");
    }

    String notificationText() {
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads the service's ongoing notification by the id it posts under, so its text shows the
        // current state.
        Notification notification = shadowOf(manager).getNotification(889979953);
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    AudioManager audio() {
        return (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
    }

    @Test
    public void cycleRefreshesAfterFiveSecondsThenVoiceThenMusicThenRefreshesAgain() throws Exception {
        service = Phone.startService();
        preference("voice_time", "1");
        preference("music_time", "2");
        assertNull(service.updateThread);

        // the database is busy, so the refresh is still getting updates when it is looked at
        service.database.beginTransaction();
        // Five virtual seconds run the main-looper tasks due by then, which includes starting the
        // first refresh.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Thread firstRefresh = service.updateThread;
        assertTrue(firstRefresh.isAlive());
        assertEquals(service.getString(R.string.getting_updates), notificationText());
        // Ending the transaction lets the blocked refresh finish before Phone.settle waits on it.
        service.database.endTransaction();
        Phone.settle(service);
        // with nothing to say the voice state yields to music, at the latest after voice_time
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertEquals(2, service.state);
        assertEquals(service.getString(R.string.running), notificationText());

        // Two more minutes cover music_time, after which a new update thread replaces the first
        // one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertNotSame(firstRefresh, service.updateThread);
        Phone.settle(service);
    }

    @Test
    public void afterVoiceTimeMessageTwoMarksTimelineReadAndSwitchesToMusic() throws Exception {
        service = Phone.startService();
        preference("voice_time", "1");
        queue(1, 30, "Bo", "timeline");
        queue(1, 25, "Cy", "mention");
        // With speaking already set, entering state 1 starts no new utterance, so only the timed
        // switch acts.
        service.speaking = true; // an utterance under way
        service.setState(1);
        Phone.join(service.speakThread);
        assertEquals(service.getString(R.string.speaking), notificationText());

        // After voice_time the timeline update (priority 30) is marked read and the state becomes
        // 2, while the mention (priority 25) stays unread.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));

        assertEquals(2, service.state);
        assertEquals(1, unread());
        assertEquals("mention", UpdateManager.getNextUnread(service.database).message);
    }

    @Test
    public void readsUnreadAloudWithDuckedMusicThenYieldsToMusic() throws Exception {
        service = Phone.startService();
        preference("read_provider", true);
        // With music_volume 50 and a stream volume of 9, ducking is expected to give 4, which is
        // half of 9 rounded down.
        preference("music_volume", 50);
        audio().setStreamVolume(AudioManager.STREAM_MUSIC, 9, 0);
        queue(1, 25, "Ann", "second");
        queue(1, 20, "Bob", "first");

        service.setState(1);
        service.speakThread.join();
        // Priority 20 is read before 25, so lower numbers go first; read_provider adds the
        // provider name of type 1 in front of the user and the text.
        assertEquals(Arrays.asList("Twitter. Bob. first"), spoken());
        assertEquals(4, audio().getStreamVolume(AudioManager.STREAM_MUSIC));

        Phone.settle(service);
        assertEquals(Arrays.asList("Twitter. Bob. first", "Twitter. Ann. second"), spoken());
        assertEquals(0, unread());
        assertEquals(2, service.state);
        // Once both updates are read and the state is music, the stream returns to the volume it
        // had before ducking.
        assertEquals(9, audio().getStreamVolume(AudioManager.STREAM_MUSIC));

        // in the music state only priority 2 or lower is read
        preference("read_provider", false);
        queue(1, 25, "Cy", "later");
        // Queuing alone starts no speech here, so the speak thread is started by hand; the
        // priority 25 update stays silent in the music state.
        service.startSpeakThread();
        Phone.settle(service);
        assertEquals(2, spoken().size());
        // A priority 2 update passes the music-state limit and becomes the third spoken text.
        queue(7, 2, "", "urgent");
        service.startSpeakThread();
        Phone.settle(service);
        assertEquals("urgent", spoken().get(2));
    }

    @Test
    public void detectsLanguageAndRewordsLinksRetweetsAndSmileys() throws Exception {
        // an engine that has these voices for the country
        ShadowTextToSpeech.addLanguageAvailability(new Locale("de", "DE", "x"));
        ShadowTextToSpeech.addLanguageAvailability(new Locale("en", "US", "x"));
        service = Phone.startService();
        TtsAdapter speaker = service.getSpeaker();
        // The shadow engine never calls back by itself, so onInit is called here to fill the
        // speaker's language list from the two voices added above.
        shadowOf(speaker.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(2, speaker.getAvailableLanguages().size());

        String german = "RT Heute ist das Wetter wirklich schön und wir gehen zusammen in den großen Park :) http://example.de/park";
        speaker.speak(german, german, service);
        // The German text selects the German locale without the voice's variant.
        assertEquals(new Locale("de", "DE"), shadowOf(speaker.tts).getCurrentLanguage());
        String said = shadowOf(speaker.tts).getLastSpokenText();
        // RT, the smiley and the URL are each replaced by a spoken word, and no part of the
        // address is left.
        assertTrue(said, said.contains(" retweet ") && said.contains(" smiley ") && said.contains(" LINK "));
        assertFalse(said, said.contains("http"));

        String spanish = "Me encanta leer twitter y facebook por la mañana con un café, es muy divertido hablar con mis amigos";
        // The shadow engine can't compare the app's Spanish locale (spa_ESP has no ISO3 country),
        // so its Spanish voice is listed as onInit would list it.
        speaker.getAvailableLanguages().add("es");
        speaker.speak(spanish, spanish, service);
        said = shadowOf(speaker.tts).getLastSpokenText();
        // Brand names are respelled so that the Spanish voice pronounces them.
        assertTrue(said, said.contains("tuiter") && said.contains("feisbuk"));

        String english = "I listen to RadioMe every morning while I drink my coffee and read the news from my friends";
        speaker.speak(english, english, service);
        said = shadowOf(speaker.tts).getLastSpokenText();
        assertTrue(said, said.contains("radio me"));

        // A failed init is reported as a toast, which appears only after the looper has run.
        speaker.onInit(TextToSpeech.ERROR);
        Phone.idle();
        assertEquals(service.getString(R.string.error_tts), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void quarterHourTellsTheTimeOnlyWithTheTimeAccount() throws Exception {
        service = Phone.startService();
        service.setState(2);
        Phone.settle(service);
        // a quarter passes before the Time account is added: nothing is said, the next is armed
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(16));
        Phone.settle(service);
        assertEquals(0, spoken().size());
        // Message 3 on the service handler is the next quarter-hour check, and it stays armed
        // whether or not anything was said.
        assertTrue(service.serviceHandler.hasMessages(3));

        Phone.account(service, 7, "Time");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(16));
        Phone.settle(service);

        Update told = UpdateManager.getNextUnread(service.database);
        // The time announcement is spoken without leaving an unread update behind.
        assertNull(told);
        assertFalse(spoken().isEmpty());
        // Matches texts such as "It is 9:15h", with a one- or two-digit hour.
        assertTrue(spoken().get(0), spoken().get(0).matches("It is \\d{1,2}:\\d\\dh"));
        assertTrue(service.serviceHandler.hasMessages(3));
    }

    /** An SMS-DELIVER PDU: no SMSC, international sender, GSM 7-bit text, sent now (GMT). */
    static byte[] smsPdu(String from, String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        // A length of zero means no SMSC address follows.
        pdu.write(0x00);
        pdu.write(0x04);
        // The address length counts digits rather than octets, so "15550001" gives 8.
        pdu.write(from.length());
        pdu.write(0x91);
        // An odd digit count is padded with F so that the digits pair up.
        String digits = from.length() % 2 == 0 ? from : from + "F";
        for (int i = 0; i < digits.length(); i += 2) {
            // Each pair is written with its digits swapped, so "15550001" becomes 0x51, 0x55,
            // 0x00, 0x10.
            pdu.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
        }
        // Protocol id and data coding scheme are both 0, which selects the GSM 7-bit default
        // alphabet.
        pdu.write(0x00);
        pdu.write(0x00);
        Calendar now = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        // The timestamp fields are year, month, day, hour, minute and second, followed by a zero
        // time zone.
        int[] fields = { now.get(Calendar.YEAR) % 100, now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH),
                now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), now.get(Calendar.SECOND), 0 };
        for (int field : fields) {
            // Each field is swapped BCD: minute 42 becomes (2 << 4) | 4 = 0x24.
            pdu.write((field % 10) << 4 | field / 10);
        }
        // The user data length counts 7-bit characters, which here equals the character count.
        pdu.write(text.length());
        int bits = 0;
        int pending = 0;
        for (char c : text.toCharArray()) {
            // Each character is placed above the bits still pending, and every full byte is
            // emitted low byte first.
            pending |= c << bits;
            bits += 7;
            while (bits >= 8) {
                pdu.write(pending & 0xff);
                pending >>= 8;
                bits -= 8;
            }
        }
        // "Hello there" is 11 characters, or 77 bits, which gives 9 full bytes plus a final byte
        // holding the last 5 bits.
        if (bits > 0) {
            pdu.write(pending);
        }
        return pdu.toByteArray();
    }

    void receiveSms() {
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
        // The platform delivers SMS as an array of raw PDUs under "pdus".
        sms.putExtra("pdus", new Object[] { smsPdu("15550001", "Hello there") });
        service.sendBroadcast(sms);
        Phone.idle();
    }

    @Test
    public void incomingSmsIsStoredAndReadOnlyWithTheSmsAccount() throws Exception {
        service = Phone.startService();
        // With no SMS account yet, the message is neither stored nor read.
        receiveSms();
        Phone.settle(service);
        assertNull(UpdateManager.getNextUnread(service.database));

        // Adding the account of type 4 is what makes later messages count.
        Phone.account(service, 4, "SMS");
        Phone.settle(service);
        receiveSms();
        Cursor cursor = service.queryUpdates();
        cursor.moveToFirst();
        Update sms = new Update();
        sms.readFromCursor(cursor);
        cursor.close();
        assertEquals(1, sms.priority);
        // The international type byte makes the sender appear with a leading plus.
        assertEquals("+15550001", sms.userName);
        assertEquals("Hello there", sms.message);
        Phone.settle(service);
        // The stored plus is spoken as a space, and no provider name is added because
        // read_provider is off.
        assertEquals(Arrays.asList(" 15550001. Hello there"), spoken());
    }

    @Test
    public void callAndShakingPauseStopSpeechAndRestoreTheMusic() throws Exception {
        service = Phone.startService("Song");
        assertTrue(service.getMusicController().mediaPlayer.isPlaying());
        audio().setStreamVolume(AudioManager.STREAM_MUSIC, 10, 0);
        queue(1, 20, "Bob", "first");
        service.speaking = false;
        service.setState(1);
        service.speakThread.join();
        // The default ducking halves the volume of 10 to 5.
        assertEquals(5, audio().getStreamVolume(AudioManager.STREAM_MUSIC));

        TelephonyManager phone = (TelephonyManager) service.getSystemService(Context.TELEPHONY_SERVICE);
        // A ringing call pauses everything: speech stops, music stops, the volume returns to 10
        // and the notification reads paused.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "5550002");
        Phone.join(service.speakThread);
        assertTrue(service.isPaused());
        assertFalse(service.getMusicController().mediaPlayer.isPlaying());
        assertTrue(shadowOf(service.getSpeaker().tts).isStopped());
        assertEquals(10, audio().getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(service.getString(R.string.paused), notificationText());

        // Unpausing restarts the refresh and the music at once.
        service.setPaused(false);
        assertTrue(service.updateThread != null);
        assertTrue(service.getMusicController().mediaPlayer.isPlaying());
        Phone.settle(service);

        SensorManager sensors = (SensorManager) service.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // A strong jolt does nothing while mute_shaking is off.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 0, 0, 30 }).build());
        assertFalse(service.isPaused());

        preference("mute_shaking", true);
        // A reading of gravity alone does not pause; only the strong jolt that follows does.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 0, 0, 9.8f }).build());
        assertFalse(service.isPaused());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 0, 0, 30 }).build());
        assertTrue(service.isPaused());
        assertEquals(service.getString(R.string.toast_paused), ShadowToast.getTextOfLatestToast());
        Phone.settle(service);

        // a call after the service is gone reaches it no more
        service.setPaused(false);
        Phone.settle(service);
        service.onDestroy();
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "5550003");
        // The service stays unpaused, so the destroyed service no longer reacts to the call state.
        assertFalse(service.isPaused());
    }
}
