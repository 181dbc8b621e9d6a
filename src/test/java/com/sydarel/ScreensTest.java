/*
 * Robolectric tests that open each screen as the system would and drive its controls. They check
 * both the views and the state of the RadioMeService the screen binds to. Each test starts its own
 * service with Phone.startService, with songs where the screen needs them. It opens screens with
 * open or Phone.open, which idle the main looper so binding and posted work finish before the
 * asserts. Small helpers read list rows, text, image resource ids and the next started activity,
 * and count queries the service's database directly.
 */
package com.sydarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.speech.tts.TextToSpeech;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.sydarel.providers.ProviderAccount;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import standin.ApiServer;

/** Each screen as the phone starts it, with the service bound through its own connection. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * The rule gives a new folder per test, used for ApiServer's files and the album art image.
     */
    @Rule
    public TemporaryFolder data = new TemporaryFolder();

    RadioMeService service;

    /**
     * For screens started without an intent, unlike Phone.open.
     */
    static <T extends Activity> T open(Class<T> type) {
        T activity = Robolectric.buildActivity(type).setup().get();
        Phone.idle();
        return activity;
    }

    /**
     * Builds a new row view from the adapter instead of a laid-out child, so it works without any
     * layout pass.
     */
    static View row(ListActivity screen, int position) {
        ListView list = screen.getListView();
        return list.getAdapter().getView(position, null, list);
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Gives the resource id the drawable was made from, or -1 when it came from a bitmap.
     */
    static int image(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /** The screen the activity opened last, or null. */
    static String next(Activity from) {
        // Each call takes the next queued intent, so two calls in a row do not see the same
        // screen.
        Intent intent = shadowOf(from).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    int count(String table, String where) {
        return Phone.count(service.database, table, where);
    }

    @Test
    public void dashboardControlsThePlayerVolumesAndScreens() {
        service = Phone.startService("A", "B", "C");
        // The welcome dialog is turned off before launch, so no dialog covers the dashboard.
        PreferenceManager.getDefaultSharedPreferences(service).edit().putBoolean("show_welcome_dialog", false).commit();
        ActivityController<RadioMe> controller = Robolectric.buildActivity(RadioMe.class).setup();
        RadioMe dashboard = controller.get();
        Phone.idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // With three songs loaded, the dashboard starts on "C".
        assertEquals("C", text(dashboard.getWindow().getDecorView(), R.id.TitleText));

        ImageButton playPause = (ImageButton) dashboard.findViewById(R.id.PlayerPlayPause);
        // The player starts out playing, so the button shows the pause icon.
        assertEquals(R.drawable.player_pause, image(playPause));
        playPause.performClick();
        Phone.idle();
        assertTrue(service.isPaused());
        assertEquals(R.drawable.player_play, image(playPause));
        assertEquals(service.getString(R.string.paused), text(dashboard.getWindow().getDecorView(), R.id.NowPlayingText));
        playPause.performClick();
        Phone.idle();
        assertFalse(service.isPaused());

        // Forward from "C" wraps to "A", and rewind from "A" goes back to "C". idleFor runs the
        // title update that is posted with a delay.
        dashboard.onFwdAction(null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("A", text(dashboard.getWindow().getDecorView(), R.id.TitleText));
        dashboard.onRewAction(null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("C", text(dashboard.getWindow().getDecorView(), R.id.TitleText));

        AudioManager audio = (AudioManager) dashboard.getSystemService(Context.AUDIO_SERVICE);
        SeekBar voice = (SeekBar) dashboard.findViewById(R.id.VoiceVolume);
        SeekBar music = (SeekBar) dashboard.findViewById(R.id.MusicVolume);
        // The listeners are called directly with fromUser true. The voice bar sets STREAM_SYSTEM
        // and the music bar sets STREAM_MUSIC.
        shadowOf(voice).getOnSeekBarChangeListener().onProgressChanged(voice, 3, true);
        shadowOf(music).getOnSeekBarChangeListener().onProgressChanged(music, 6, true);
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_SYSTEM));
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // The volume key raises the music stream by one step, from 6 to 7, and moves the bar to
        // match.
        dashboard.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(7, music.getProgress());
        dashboard.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // Back sends the user home through a HOME intent without finishing the dashboard.
        dashboard.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Intent home = shadowOf(dashboard).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertFalse(dashboard.isFinishing());
        dashboard.onAboutAction(null);
        assertEquals(Uri.parse("http://www.product.example/"), shadowOf(dashboard).getNextStartedActivity().getData());
        dashboard.onMusicAction(null);
        assertEquals(MusicActivity.class.getName(), next(dashboard));
        dashboard.onSocialAction(null);
        assertEquals(UpdateListActivity.class.getName(), next(dashboard));
        dashboard.onPreferencesAction(null);
        assertEquals(PreferencesActivity.class.getName(), next(dashboard));

        // Exit finishes the dashboard and unbinds its service connection.
        dashboard.onExitAction(null);
        assertTrue(dashboard.isFinishing());
        assertEquals(1, shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
    }

    @Test
    public void updatesListShowsUpdatesMenuRefreshAndOpensAccountsOnce() throws Exception {
        service = Phone.startService();
        // Two updates are queued: one of type 1, three minutes old, and one of type 3, one minute
        // old.
        Phone.queue(service, 1, 30, "bo", "read one", 3);
        Phone.queue(service, 3, 30, "cy", "unread one", 1);
        service.database.execSQL("update updates set read=1 where message='read one'");

        ActivityController<UpdateListActivity> controller = Robolectric.buildActivity(UpdateListActivity.class).setup();
        UpdateListActivity screen = controller.get();
        Phone.idle();
        // With no accounts stored, the list opens the accounts screen by itself.
        assertEquals(ProviderListActivity.class.getName(), next(screen));
        assertEquals(2, screen.getListAdapter().getCount());
        View newest = row(screen, 0);
        assertEquals("unread one", text(newest, R.id.Text));
        // Unread rows are drawn red and read rows black.
        assertEquals(Color.RED, ((TextView) newest.findViewById(R.id.Text)).getCurrentTextColor());
        // Type 3 is shown as Gmail, and the age comes from the one-minute-old timestamp.
        assertEquals("via Gmail 1 minute ago", text(newest, R.id.Type));
        assertEquals(R.drawable.gmail, image((ImageView) newest.findViewById(R.id.ProviderImage)));
        assertEquals("cy", text(newest, R.id.UserId));
        assertEquals(Color.BLACK, ((TextView) row(screen, 1).findViewById(R.id.Text)).getCurrentTextColor());
        // a row recycled for an update with no provider keeps no via line or icon
        service.database.execSQL("update updates set providerType=0 where message='read one'");
        ((UpdateAdapter) screen.getListAdapter()).cursor.requery();
        // Reuses the first row's view for an update of provider type 0. The via text and icon left
        // over from the type-3 row must be cleared.
        View recycled = screen.getListAdapter().getView(1, newest, screen.getListView());
        assertEquals("", text(recycled, R.id.Type));
        assertNull(((ImageView) recycled.findViewById(R.id.ProviderImage)).getDrawable());
        // the read ones' black text stands on a light list
        TypedValue background = new TypedValue();
        // The theme's background must differ from black, or the read rows' black text could not be
        // seen.
        screen.getTheme().resolveAttribute(android.R.attr.colorBackground, background, true);
        assertNotEquals(Color.BLACK, background.data);

        // Menu item 1 marks every update read. Item 2 speaks them, leaving both read with two
        // utterances spoken once settled. Item 3 empties the list.
        shadowOf(screen).clickMenuItem(1);
        assertEquals(0, count("updates", "read=0"));
        shadowOf(screen).clickMenuItem(2);
        Phone.settle(service);
        assertEquals(2, count("updates", "read=1"));
        assertEquals(2, shadowOf(service.getSpeaker().tts).getSpokenTextList().size());
        shadowOf(screen).clickMenuItem(3);
        Phone.idle();
        assertEquals(0, screen.getListAdapter().getCount());

        // the database is busy, so the refresh is still loading when the list redraws
        service.database.beginTransaction();
        screen.onRefreshAction(null);
        Phone.idle();
        assertEquals("Updates - Loading…", text(screen.getWindow().getDecorView(), R.id.TitleText));
        service.database.endTransaction();
        Phone.settle(service);
        // Five seconds of looper time let the delayed title reset run after the refresh ends.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("Updates", text(screen.getWindow().getDecorView(), R.id.TitleText));
        // The accounts screen was opened only the first time, not again after the refresh.
        assertNull(next(screen));
    }

    @Test
    public void updateDetailShowsTheUpdateAndRemovesItOnYes() {
        service = Phone.startService();
        Phone.account(service, 1, "ann");
        Phone.queue(service, 1, 30, "bo", "see http://example.com/x", 5);
        UpdateListActivity list = open(UpdateListActivity.class);
        // Clicking the row starts UpdateDetailActivity, which Phone.open then runs.
        shadowOf(list.getListView()).performItemClick(0);
        UpdateDetailActivity detail = Phone.open(UpdateDetailActivity.class, shadowOf(list).getNextStartedActivity());
        View view = detail.getWindow().getDecorView();
        assertEquals("bo", text(view, R.id.UserId));
        assertEquals("bo", text(view, R.id.UserName));
        assertEquals("via Twitter 5 minutes ago", text(view, R.id.Type));
        TextView message = (TextView) view.findViewById(R.id.Text);
        assertEquals("see http://example.com/x", message.getText().toString());
        // The address in the text is turned into exactly one link.
        assertEquals(1, message.getUrls().length);

        detail.onRemoveAction(null);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // No keeps both the screen and the update. Yes deletes the update and finishes the screen.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Phone.idle();
        assertFalse(detail.isFinishing());
        assertEquals(1, count("updates", null));
        detail.onRemoveAction(null);
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.idle();
        assertTrue(detail.isFinishing());
        assertEquals(0, count("updates", null));

        // recreated after the process was killed, with no update selected
        UpdateDetailActivity.selectedUpdate = null;
        assertTrue(Phone.open(UpdateDetailActivity.class, new Intent(service, UpdateDetailActivity.class)).isFinishing());
    }

    @Test
    public void accountsListTogglesAddsSmsAndTimeOnceEach() throws Exception {
        service = Phone.startService();
        ProviderListActivity screen = open(ProviderListActivity.class);
        // With no accounts, the add dialog opens by itself.
        AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(add.isShowing());

        // Items 5 and 6 add accounts without any web sign-in, and each click runs loaderThread,
        // which is joined before the next.
        shadowOf(add).clickOnItem(5);
        Phone.join(screen.loaderThread);
        shadowOf(add).clickOnItem(6);
        Phone.join(screen.loaderThread);
        assertEquals(2, screen.getListAdapter().getCount());
        View sms = row(screen, 0);
        assertEquals("SMS", text(sms, R.id.Title));
        assertEquals("SMS", text(sms, R.id.Type));
        assertEquals(R.drawable.sms, image((ImageView) sms.findViewById(R.id.Image)));

        // Adding either kind a second time only shows the already-added toast, so still two rows
        // are stored.
        shadowOf(add).clickOnItem(5);
        assertEquals(service.getString(R.string.already_added_provider), ShadowToast.getTextOfLatestToast());
        shadowOf(add).clickOnItem(6);
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(2, count("providers", null));

        ToggleButton toggle = (ToggleButton) sms.findViewById(R.id.ToggleButton);
        assertTrue(toggle.isChecked());
        // Toggling the SMS row deactivates type 4 and leaves type 7 active.
        toggle.performClick();
        assertFalse(service.hasActiveProvider(4));
        assertTrue(service.hasActiveProvider(7));
    }

    @Test
    public void accountDetailSavesTwitterOptionsAndListsAndRemoves() throws Exception {
        // Started here because only this screen test reads lists from the network, and it is
        // stopped in finally even if an assert fails.
        ApiServer server = ApiServer.start(data.getRoot());
        try {
            File lists = new File(data.getRoot(), "api.twitter.com/1.1/ann/lists.json");
            lists.getParentFile().mkdirs();
            java.nio.file.Files.write(lists.toPath(),
                    "{\"lists\":[{\"id\":\"7\",\"name\":\"News\"},{\"id\":\"9\",\"name\":\"Friends\"}]}".getBytes("UTF-8"));
            service = Phone.startService();
            ProviderAccount account = Phone.account(service, 1, "ann");
            account.userName = "Ann Lee";
            account.option1 = account.option2 = account.option3 = "1";
            service.updateProvider(account);

            ProviderListActivity list = open(ProviderListActivity.class);
            shadowOf(list.getListView()).performItemClick(0);
            ActivityController<ProviderDetailActivity> controller = Robolectric.buildActivity(
                    ProviderDetailActivity.class, shadowOf(list).getNextStartedActivity()).setup();
            ProviderDetailActivity detail = controller.get();
            Phone.idle();
            // detail.thread loads the account's lists from lists.json, and it is joined before the
            // checkboxes are read.
            Phone.join(detail.thread);
            View view = detail.getWindow().getDecorView();
            assertEquals("Ann Lee", text(view, R.id.UserName));
            assertEquals("Twitter", text(view, R.id.Type));
            assertEquals(service.getString(R.string.provider_twitter_lists), text(view, R.id.ListTitle));
            // Each list's checkbox takes the list id as its view id, so id 9 is the "Friends"
            // list.
            assertEquals("Friends", ((CheckBox) view.findViewById(9)).getText().toString());

            ((CheckBox) view.findViewById(R.id.Mentions)).setChecked(false);
            ((CheckBox) view.findViewById(9)).setChecked(true);
            // Pausing saves the options: the unchecked Mentions box gives option2 "0", and the
            // checked list gives option4 "9".
            controller.pause();
            Cursor cursor = service.queryProviders();
            cursor.moveToFirst();
            ProviderAccount saved = new ProviderAccount();
            saved.load(cursor);
            cursor.close();
            assertEquals("1", saved.option1);
            assertEquals("0", saved.option2);
            assertEquals("9", saved.option4);

            // Resuming starts the loader thread again, and it is joined before removing so it
            // cannot finish after the account is deleted.
            controller.resume();
            Phone.join(detail.thread);
            detail.onRemoveAction(null);
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.idle();
            assertTrue(detail.isFinishing());
            assertEquals(0, count("providers", null));
        } finally {
            server.stop();
        }
    }

    @Test
    public void musicSourcesOpenSongsThatPlayAndShuffle() throws Exception {
        service = Phone.startService("A", "B", "C");
        ContentValues playlist = new ContentValues();
        playlist.put("name", "Road");
        Uri road = service.getContentResolver().insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, playlist);
        ContentValues member = new ContentValues();
        // audio_id 2 is the second inserted song, "B".
        member.put("audio_id", 2);
        member.put("play_order", 1);
        service.getContentResolver().insert(MediaStore.Audio.Playlists.Members.getContentUri("external", Long.parseLong(road.getLastPathSegment())), member);

        MusicActivity sources = open(MusicActivity.class);
        // Four rows come before the playlists, so the one playlist is row 4.
        assertEquals(5, sources.getListAdapter().getCount());
        assertEquals("Road", text(row(sources, 4), R.id.Text));

        shadowOf(sources.getListView()).performItemClick(4);
        SongsActivity songs = Phone.open(SongsActivity.class, shadowOf(sources).getNextStartedActivity());
        assertEquals(1, songs.getListAdapter().getCount());
        assertEquals("B", text(row(songs, 0), R.id.Title));

        // Row 2 lists every song, three here.
        shadowOf(sources.getListView()).performItemClick(2);
        songs = Phone.open(SongsActivity.class, shadowOf(sources).getNextStartedActivity());
        assertEquals(3, songs.getListAdapter().getCount());
        assertEquals("Artist", text(row(songs, 1), R.id.Artist));
        Cursor songsShown = songs.c;
        Cursor playlistsShown = sources.cursor;
        // After five seconds of looper time, both earlier cursors are closed, yet the songs list
        // must still show its three rows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(songsShown.isClosed() && playlistsShown.isClosed());
        assertEquals(3, songs.getListAdapter().getCount());
        // Clicking row 1 plays "B" and opens the now playing screen.
        shadowOf(songs.getListView()).performItemClick(1);
        assertEquals("B", service.getMusicController().getTitle());
        assertTrue(service.getMusicController().mediaPlayer.isPlaying());
        assertEquals(NowPlayingActivity.class.getName(), next(songs));

        // Turning shuffle on must not stop playback.
        songs.onShuffleAction(null);
        assertTrue(service.getMusicController().shuffle);
        assertTrue(service.getMusicController().mediaPlayer.isPlaying());
    }

    @Test
    public void nowPlayingShowsTheSongAndControlsThePlayer() throws Exception {
        service = Phone.startService("A", "B");
        File art = data.newFile("art.png");
        try (FileOutputStream out = new FileOutputStream(art)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ContentValues albumArt = new ContentValues();
        albumArt.put("album_id", 2);
        albumArt.put("_data", art.getPath());
        // Art is stored for album 2 only, which is "B"'s album.
        service.getContentResolver().insert(Uri.parse("content://media/external/audio/albumart"), albumArt);

        NowPlayingActivity screen = open(NowPlayingActivity.class);
        View view = screen.getWindow().getDecorView();
        assertEquals("Artist", text(view, R.id.NowPlaying1));
        assertEquals("B", text(view, R.id.NowPlaying2));
        assertNotNull(((ImageView) view.findViewById(R.id.AlbumArt)).getDrawable());
        // The patterns allow for a few seconds passing since playback started.
        assertTrue(text(view, R.id.TimeElapsed).matches("0:0\\d"));
        assertTrue(text(view, R.id.TimeRemaining).matches("-(3:00|2:5\\d)"));

        SeekBar progress = (SeekBar) view.findViewById(R.id.SongProgress);
        // The bar's maximum is the 180000 ms duration Phone gave each song.
        assertEquals(180000, progress.getMax());
        // Seeking to 65000 ms shows 1:05 elapsed and 180000 - 65000 = 115000 ms, i.e. 1:55,
        // remaining. The patterns allow a few seconds of drift.
        shadowOf(progress).getOnSeekBarChangeListener().onProgressChanged(progress, 65000, true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(text(view, R.id.TimeElapsed).matches("1:0\\d"));
        assertTrue(text(view, R.id.TimeRemaining).matches("-1:5\\d"));

        // Forward goes to "A", whose album has no art, so the image is cleared.
        screen.onFwdAction(null);
        Phone.idle();
        assertEquals("A", text(view, R.id.NowPlaying2));
        assertNull(((ImageView) view.findViewById(R.id.AlbumArt)).getDrawable());
        screen.onRewAction(null);
        Phone.idle();
        assertEquals("B", text(view, R.id.NowPlaying2));
        screen.onPlayPauseAction(null);
        Phone.idle();
        assertFalse(service.getMusicController().mediaPlayer.isPlaying());
        assertEquals(R.drawable.player_play, image((ImageView) view.findViewById(R.id.PlayerPlayPause)));

        ImageButton favorite = (ImageButton) view.findViewById(R.id.FavoriteButton);
        // The favorite holds "B"'s media id, "2", in music_favorites, and the favorites source
        // (row 1) then lists only "B".
        favorite.performClick();
        assertEquals(R.drawable.button_favorite_selected, image(favorite));
        assertEquals("2", PreferenceManager.getDefaultSharedPreferences(service).getString("music_favorites", ""));
        MusicActivity sources = open(MusicActivity.class);
        shadowOf(sources.getListView()).performItemClick(1);
        SongsActivity favorites = Phone.open(SongsActivity.class, shadowOf(sources).getNextStartedActivity());
        assertEquals(1, favorites.getListAdapter().getCount());
        assertEquals("B", text(row(favorites, 0), R.id.Title));
        favorite.performClick();
        assertEquals(R.drawable.button_favorite_default, image(favorite));
    }

    @Test
    public void controlsTappedBeforeTheServiceConnectsWaitForIt() throws Exception {
        service = Phone.startService("A", "B");
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        // Binding to the service is refused from here on, so the screens below never get connected
        // on their own.
        shadowOf(app).declareComponentUnbindable(new android.content.ComponentName(app, RadioMeService.class));

        ActivityController<RadioMe> dashboard = Robolectric.buildActivity(RadioMe.class).setup();
        dashboard.get().onFwdAction(null);
        dashboard.get().onPlayPauseAction(null);
        dashboard.get().onRewAction(null);
        Phone.idle();
        SongsActivity songs = open(SongsActivity.class);
        songs.onShuffleAction(null);
        // With no connection, the taps must leave the service as it was: still playing, and on
        // "B".
        assertFalse(service.isPaused());
        assertEquals("B", service.getMusicController().getTitle());

        // Set through the static field, so the detail screen needs no intent. Pausing it while
        // unbound must still save without failing.
        ProviderDetailActivity.provider = Phone.account(service, 8, "RSS");
        ActivityController<ProviderDetailActivity> detail = Robolectric.buildActivity(ProviderDetailActivity.class).setup();
        Phone.join(detail.get().thread);
        detail.pause();

        NowPlayingActivity screen = open(NowPlayingActivity.class);
        screen.onFwdAction(null);
        Phone.idle();
        // Delivering the binder by hand connects the screen, which then shows the song the service
        // is on.
        new NowPlayingServiceConnection(screen).onServiceConnected(null, service.onBind(null));
        Phone.idle();
        assertEquals("B", text(screen.getWindow().getDecorView(), R.id.NowPlaying2));
    }

    @Test
    public void favoriteTappedWithNoSongKeepsThePlayerLoadable() {
        service = Phone.startService();
        // With no song loaded, toggling stores nothing, and a new MusicPlayer must still load
        // without failing.
        service.getMusicController().toggleFavorite();
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(service).getString("music_favorites", ""));
        assertFalse(new MusicPlayer(service).isFavorite());
    }

    @Test
    public void voicesListTheEngineLanguagesAndToggleIgnoredOnes() {
        // Three engine locales, each with the variant "x".
        ShadowTextToSpeech.addLanguageAvailability(new Locale("de", "DE", "x"));
        ShadowTextToSpeech.addLanguageAvailability(new Locale("en", "US", "x"));
        ShadowTextToSpeech.addLanguageAvailability(new Locale("ar", "SA", "x"));
        service = Phone.startService();
        VoicesActivity screen = open(VoicesActivity.class);
        // the engine is ready after the screen showed its first, empty, list
        shadowOf(service.getSpeaker().tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(3, screen.getListView().getCount());
        // Row order follows getAvailableLanguages, and each row shows the language's English name.
        assertEquals("Arabic", text(row(screen, service.getSpeaker().getAvailableLanguages().indexOf("ar")), R.id.Text));
        int german = service.getSpeaker().getAvailableLanguages().indexOf("de");
        assertEquals("German", text(row(screen, german), R.id.Text));
        assertEquals(R.drawable.activated, image((ImageView) row(screen, german).findViewById(R.id.ImageStatus)));

        // Clicking a row toggles the language to ignored, which switches its icon and writes its
        // code to ignored_languages.
        shadowOf(screen.getListView()).performItemClick(german);
        assertEquals(R.drawable.deactivated, image((ImageView) row(screen, german).findViewById(R.id.ImageStatus)));
        assertEquals("de", PreferenceManager.getDefaultSharedPreferences(service).getString("ignored_languages", ""));
        String text = "Heute ist das Wetter wirklich schön und wir gehen zusammen in den großen Park";
        service.getSpeaker().speak(text, text, service);
        // With German ignored, German text is spoken with the en-US voice, while Arabic text still
        // switches the engine to ar-SA.
        assertEquals(new Locale("en", "US"), shadowOf(service.getSpeaker().tts).getCurrentLanguage());
        String arabic = "الطقس اليوم جميل جدا ونحن نذهب معا إلى الحديقة الكبيرة في المدينة";
        service.getSpeaker().speak(arabic, arabic, service);
        assertEquals(new Locale("ar", "SA"), shadowOf(service.getSpeaker().tts).getCurrentLanguage());
    }

    @Test
    public void preferencesShowEverySettingAndStoreWhatTheCodeReads() {
        service = Phone.startService();
        PreferencesActivity screen = open(PreferencesActivity.class);
        assertEquals(9, screen.getPreferenceScreen().getPreferenceCount());

        ((EditTextPreference) screen.findPreference("voice_time")).setText("3");
        assertEquals("3", PreferenceManager.getDefaultSharedPreferences(service).getString("voice_time", "5"));
        CheckBoxPreference welcome = (CheckBoxPreference) screen.findPreference("show_welcome_dialog");
        assertTrue(welcome.isChecked());
        // Row 0 is the welcome checkbox, and clicking it stores false.
        shadowOf(screen.getListView()).performItemClick(0);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(service).getBoolean("show_welcome_dialog", true));

        // Row 3 opens a dialog whose seek bar stores music_volume as an int as soon as it moves.
        shadowOf(screen.getListView()).performItemClick(3);
        Dialog dialog = ShadowDialog.getLatestDialog();
        SeekBar bar = findSeekBar(dialog.getWindow().getDecorView());
        bar.setProgress(30);
        assertEquals(30, PreferenceManager.getDefaultSharedPreferences(service).getInt("music_volume", 50));

        // Row 8 starts VoicesActivity instead of editing a value.
        shadowOf(screen.getListView()).performItemClick(8);
        assertEquals(VoicesActivity.class.getName(), next(screen));
    }

    /**
     * Searches the view tree depth first and returns the first SeekBar found, or null if there is
     * none.
     */
    static SeekBar findSeekBar(View view) {
        if (view instanceof SeekBar) {
            return (SeekBar) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                SeekBar found = findSeekBar(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void webViewLoadsItsUrlAndClosesOnErrorOrWithoutOne() {
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), WebViewActivity.class);
        WebViewActivity page = Phone.open(WebViewActivity.class, new Intent(intent).putExtra("url", "https://api.twitter.com/oauth/authorize"));
        WebView web = (WebView) page.findViewById(R.id.WebView);
        assertEquals("https://api.twitter.com/oauth/authorize", shadowOf(web).getLastLoadedUrl());
        // A load error, code -2, shows the error dialog, and its positive button finishes the
        // page.
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "offline", "https://api.twitter.com/oauth/authorize");
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(page.getString(R.string.webview_error_title), shadowOf(error).getTitle());
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.idle();
        assertTrue(page.isFinishing());

        // An intent with no url extra finishes the page as soon as it opens.
        assertTrue(Phone.open(WebViewActivity.class, new Intent(intent).putExtra("title", "none")).isFinishing());
    }
}
