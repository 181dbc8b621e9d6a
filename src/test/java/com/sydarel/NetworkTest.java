/*
 * Robolectric tests that add each kind of account through the real screens and then fetch updates
 * for each, with HTTP answered by ApiServer from files in a temporary folder. A test writes
 * response bodies with serve, then drives ProviderListActivity's add dialog, WebViewActivity and
 * the provider activity in that order. It then checks what the service stored in its providers and
 * updates tables. start runs before each test, so every test gets a new server and a new service
 * from Phone.startService. The helpers choose, complete and Phone.refresh join worker threads and
 * idle the main looper, so the assertions see finished work.
 */
package com.sydarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sydarel.providers.ProviderAccount;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.ApiServer;

/** Adding accounts and fetching updates, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {

    /**
     * The rule makes a new folder for each test. serve writes into its root and ApiServer is
     * started on it, so responses never carry over between tests.
     */
    @Rule
    public TemporaryFolder data = new TemporaryFolder();

    /**
     * refusedRequestTokenShowsTheErrorDialog stops this server and then replaces it, so that
     * stop() in the teardown always has a running server.
     */
    ApiServer server;

    RadioMeService service;

    @Before
    public void start() throws Exception {
        server = ApiServer.start(data.getRoot());
        service = Phone.startService();
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Turns a host and path into a file path under the root, e.g. "graph.facebook.com/me" becomes
     * root/graph.facebook.com/me. mkdirs creates the host folders first so the write does not fail
     * on a missing directory. Writing the same path twice overwrites the earlier body.
     */
    void serve(String hostAndPath, String body) throws Exception {
        File file = new File(data.getRoot(), hostAndPath);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), body.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Uses GMT and English names, so day and month names and the offset do not depend on the
     * machine's locale or zone. For example, pattern "yyyy-MM-dd'T'HH:mm:ssZ" always ends in
     * +0000.
     */
    static String date(String pattern, long time) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date(time));
    }

    /** A minute ago, to the second, as the networks date things. */
    static long minutesAgo(int minutes) {
        // Dividing by 1000 before the subtraction and multiplying after drops the milliseconds,
        // because the date strings built from this value hold only seconds. For example,
        // 1300000123456 ms with minutes 1 gives (1300000123 - 60) * 1000 = 1300000063000. Without
        // this, a time read back from such a string would not equal the value the test compares it
        // with.
        return (System.currentTimeMillis() / 1000 - minutes * 60) * 1000;
    }

    /** The accounts screen, with the add dialog it opens by itself on an empty list. */
    ActivityController<ProviderListActivity> accountsScreen() {
        // setup drives the activity through create, start and resume. Idling then runs its posted
        // work, which includes showing the add dialog that choose clicks.
        ActivityController<ProviderListActivity> screen = Robolectric.buildActivity(ProviderListActivity.class).setup();
        Phone.idle();
        return screen;
    }

    /** Chooses the dialog's item and waits for its loader to finish. */
    ProviderListActivity choose(ActivityController<ProviderListActivity> screen, int item) throws Exception {
        // Clicks whichever alert dialog was shown last, so it must be called while the add dialog
        // is still the latest. The click starts loaderThread, and join waits for it before idling.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        Phone.join(screen.get().loaderThread);
        return screen.get();
    }

    /** The user signs in on the authorize page, which redirects to the callback. */
    Intent signIn(Intent webIntent, String callback) {
        // Phone.open first asserts that the intent really targets WebViewActivity.
        WebViewActivity web = Phone.open(WebViewActivity.class, webIntent);
        WebView webView = (WebView) web.findViewById(R.id.WebView);
        // Hands the callback URL to the page's WebViewClient as if the page had been redirected
        // there. The assert requires the client to claim the URL, and the activity it starts in
        // response is returned for complete.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, callback));
        return shadowOf(web).getNextStartedActivity();
    }

    /** Runs the provider activity that takes the callback, until its worker ends. */
    void complete(Intent intent, Class<? extends Activity> type) throws Exception {
        Activity activity = Phone.open(type, intent);
        // Reads the activity's declared field named thread through reflection, so every type
        // passed here needs such a field. A null value just makes Phone.join idle the looper.
        java.lang.reflect.Field thread = type.getDeclaredField("thread");
        thread.setAccessible(true);
        Phone.join((Thread) thread.get(activity));
    }

    List<ProviderAccount> accounts() {
        // Reads every stored account through the service's own query. ProviderAccount.load copies
        // the row the cursor is on, so it must follow moveToNext.
        Cursor cursor = service.queryProviders();
        List<ProviderAccount> accounts = new ArrayList<ProviderAccount>();
        while (cursor.moveToNext()) {
            ProviderAccount account = new ProviderAccount();
            account.load(cursor);
            accounts.add(account);
        }
        cursor.close();
        return accounts;
    }

    /**
     * Runs the whole OAuth flow for the given dialog item. The started WebViewActivity intent must
     * carry a url, and the callback gets fixed oauth_token and oauth_verifier values.
     */
    ProviderAccount addOAuthAccount(int item, String callback, Class<? extends Activity> type) throws Exception {
        ActivityController<ProviderListActivity> screen = accountsScreen();
        Intent web = shadowOf(choose(screen, item)).getNextStartedActivity();
        assertNotNull(web.getStringExtra("url"));
        complete(signIn(web, callback + "?oauth_token=t&oauth_verifier=v"), type);

        // Pausing and resuming makes the list screen reload, so the new account appears as its one
        // row, titled with the stored userId.
        screen.pause().resume();
        Phone.idle();
        ListView list = screen.get().getListView();
        assertEquals(1, list.getAdapter().getCount());
        TextView title = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.Title);
        ProviderAccount account = accounts().get(0);
        assertEquals(account.userId, title.getText().toString());
        return account;
    }

    @Test
    public void addTwitterAccount() throws Exception {
        // The Twitter activity reads the account's userId, userName and imageUrl from this
        // response, as the asserts below show.
        serve("api.twitter.com/1.1/account/verify_credentials.json",
                "{\"screen_name\":\"ann\",\"name\":\"Ann Lee\",\"profile_image_url\":\"https://api.twitter.com/img/ann.png\"}");
        ProviderAccount account = addOAuthAccount(0, "radiome://twitter",
                com.sydarel.providers.TwitterProviderActivity.class);
        assertEquals(1, account.providerType);
        assertEquals("ann", account.userId);
        assertEquals("Ann Lee", account.userName);
        assertEquals("https://api.twitter.com/img/ann.png", account.imageUrl);
        // A new Twitter account is expected to start with option1 to option3 all set to "1".
        assertEquals("1", account.option1);
        assertEquals("1", account.option2);
        assertEquals("1", account.option3);
    }

    @Test
    public void addLinkedInAccount() throws Exception {
        serve("api.linkedin.com/v1/people/~:(id,first-name,last-name,picture-url)",
                "{\"firstName\":\"Lin\",\"lastName\":\"Kim\",\"pictureUrl\":\"http://api.linkedin.com/img/lin.png\"}");
        ProviderAccount account = addOAuthAccount(2, "radiome://linkedin",
                com.sydarel.providers.LinkedInProviderActivity.class);
        assertEquals(6, account.providerType);
        assertEquals("Lin", account.userId);
        assertEquals("Lin Kim", account.userName);
        // Besides the stored fields, checks that the exact selector URL, parentheses included, was
        // requested.
        assertTrue(server.requests.contains("https://api.linkedin.com/v1/people/~:(id,first-name,last-name,picture-url)"));
    }

    @Test
    public void addGmailAccount() throws Exception {
        // No response is served for this account, yet it is still stored, with "@gmail" as its
        // userId.
        ProviderAccount account = addOAuthAccount(3, "radiome://gmail",
                com.sydarel.providers.GmailProviderActivity.class);
        assertEquals(3, account.providerType);
        assertEquals("@gmail", account.userId);
    }

    @Test
    public void addReaderAccountFromItsCallback() throws Exception {
        // Opens WebViewActivity directly, without the list screen, and only a verifier is put in
        // the callback.
        Intent web = new Intent(service, WebViewActivity.class).putExtra("url", "https://www.google.com/accounts/OAuthAuthorizeToken");
        complete(signIn(web, "radiome://reader?oauth_verifier=v"), com.sydarel.providers.ReaderProviderActivity.class);
        assertEquals(5, accounts().get(0).providerType);
        assertEquals("@reader", accounts().get(0).userId);
    }

    @Test
    public void addFacebookAccount() throws Exception {
        // Item 1 starts FacebookProviderActivity directly, with no web page in between. That
        // activity fills userId and userName from the username and name in the /me response.
        serve("graph.facebook.com/me", "{\"username\":\"fay\",\"name\":\"Fay Book\"}");
        Intent intent = shadowOf(choose(accountsScreen(), 1)).getNextStartedActivity();
        complete(intent, com.sydarel.providers.FacebookProviderActivity.class);
        ProviderAccount account = accounts().get(0);
        assertEquals(2, account.providerType);
        assertEquals("fay", account.userId);
        assertEquals("Fay Book", account.userName);
    }

    @Test
    public void refusedRequestTokenShowsTheErrorDialog() throws Exception {
        // With the server down, choosing item 0 must fail while fetching the request token. It
        // must then show a new dialog titled with the error string and store no account.
        server.stop();
        ActivityController<ProviderListActivity> screen = accountsScreen();
        AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
        choose(screen, 0);
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(add, error);
        assertEquals(service.getString(R.string.error_adding_provider_title), shadowOf(error).getTitle());
        assertEquals(0, accounts().size());
        // Restarted so that the teardown's stop finds a running server.
        server = ApiServer.start(data.getRoot());
    }

    /** message by priority, of every stored update, oldest first. */
    List<String> stored() {
        // Sorted by the timeStamp column in ascending order. Each line has the form priority, a
        // space, userName, a colon, then message.
        Cursor cursor = service.database.query("updates", null, null, null, null, null, "timeStamp");
        List<String> updates = new ArrayList<String>();
        while (cursor.moveToNext()) {
            Update update = new Update();
            update.readFromCursor(cursor);
            updates.add(update.priority + " " + update.userName + ": " + update.message);
        }
        cursor.close();
        return updates;
    }

    String column(String name) {
        // Reads the column from the first providers row only, which is enough because each fetch
        // test stores a single account.
        Cursor cursor = service.database.query("providers", new String[] { name }, null, null, null, null, null);
        cursor.moveToFirst();
        String value = cursor.getString(0);
        cursor.close();
        return value;
    }

    /**
     * Builds one tweet as JSON, with created_at in the pattern the Twitter parser reads. When who
     * is "dm" the author object is named sender, and for any other value it is named user.
     */
    static String tweet(String id, int minutesAgo, String who, String text) {
        return "{\"id\":\"" + id + "\",\"created_at\":\"" + date("EEE MMM dd HH:mm:ss Z yyyy", minutesAgo(minutesAgo))
                + "\",\"text\":\"" + text + "\",\"" + (who.equals("dm") ? "sender" : "user")
                + "\":{\"screen_name\":\"bo\",\"name\":\"Bo\",\"profile_image_url\":\"https://api.twitter.com/img/bo.png\"}}";
    }

    @Test
    public void fetchTwitter() throws Exception {
        ProviderAccount account = Phone.account(service, 1, "ann");
        account.option1 = account.option2 = account.option3 = "1";
        // option4 holds the id of a list to fetch, here 7, which matches the lists/7 file served
        // below.
        account.option4 = "7";
        service.updateProvider(account);
        serve("api.twitter.com/1.1/direct_messages.json", "[" + tweet("11", 4, "dm", "psst") + "]");
        serve("api.twitter.com/1.1/statuses/mentions.json", "[" + tweet("21", 3, "user", "hey @ann") + "]");
        serve("api.twitter.com/1.1/statuses/home_timeline.json",
                "[" + tweet("32", 1, "user", "fish &amp; chips") + "," + tweet("31", 2, "user", "morning") + "]");
        serve("api.twitter.com/1.1/ann/lists/7/statuses.json", "[" + tweet("71", 0, "user", "list news") + "]");

        Phone.refresh(service);

        // The expected result is oldest first, with priority set by source: 20 for direct
        // messages, 25 for mentions, and 30 for the timeline and the list. The timeline's entity
        // is expected decoded.
        assertEquals(java.util.Arrays.asList("20 Bo: psst", "25 Bo: hey @ann", "30 Bo: morning",
                "30 Bo: fish & chips", "30 Bo: list news"), stored());
        // id1 to id3 keep the highest id seen for each source, e.g. 32 rather than 31 for the
        // timeline. id4 keeps a JSON map from list id to its newest id.
        assertEquals("32", column("id1"));
        assertEquals("21", column("id2"));
        assertEquals("11", column("id3"));
        assertEquals("{\"7\":\"71\"}", column("id4"));
    }

    @Test
    public void fetchFacebook() throws Exception {
        Phone.account(service, 2, "fay");
        long time = minutesAgo(1);
        String newest = date("yyyy-MM-dd'T'HH:mm:ssZ", time);
        serve("graph.facebook.com/me/home", "{\"data\":["
                + "{\"from\":{\"name\":\"Bo\",\"id\":\"42\"},\"message\":\"hi &amp; all\",\"created_time\":\"" + newest
                + "\",\"to\":{\"data\":[{\"name\":\"Al\"}]}},"
                + "{\"from\":{\"name\":\"Cy\",\"id\":\"43\"},\"created_time\":\"" + date("yyyy-MM-dd'T'HH:mm:ssZ", minutesAgo(2)) + "\"},"
                + "{\"from\":{\"name\":\"Di\",\"id\":\"44\"},\"message\":\"plain\",\"created_time\":\""
                + date("yyyy-MM-dd'T'HH:mm:ssZ", minutesAgo(3)) + "\"}]}");

        Phone.refresh(service);

        // The middle post has no message and is left out. The newest post has its "to" name put in
        // front in parentheses and its entity decoded.
        assertEquals(java.util.Arrays.asList("10 Di: plain", "10 Bo: (Al) hi & all"), stored());
        // id1 holds the newest post's time in milliseconds. It matches here only because
        // minutesAgo already dropped the milliseconds the date string cannot carry.
        assertEquals(String.valueOf(time), column("id1"));
    }

    /**
     * dateTag lets one builder serve both feeds: "issued" for the mail feed and "published" for
     * the reader feed.
     */
    static String atomEntry(String id, String dateTag, long time, String title, String author, String link) {
        return "<entry><id>" + id + "</id><title>" + title + "</title><summary>about it</summary>"
                + "<link href=\"" + link + "\"/><" + dateTag + ">" + date("yyyy-MM-dd'T'HH:mm:ss'Z'", time) + "</" + dateTag + ">"
                + "<author><name>" + author + "</name><email>bo@example.com</email></author></entry>";
    }

    @Test
    public void fetchGmail() throws Exception {
        Phone.account(service, 3, "@gmail");
        String link = "http://mail.google.com/mail?account_id=ann@gmail.com&amp;message_id=9";
        serve("mail.google.com/mail/feed/atom", "<feed xmlns=\"http://purl.org/atom/ns#\">"
                + atomEntry("tag:gmail.google.com,2004:300", "issued", minutesAgo(1), "Lunch?", "Bo", link)
                + atomEntry("tag:gmail.google.com,2004:200", "issued", minutesAgo(2), "Old", "Bo", link) + "</feed>");
        // With id1 at 250, the test expects entry 200 to be left out and only 300 stored, after
        // which id1 becomes 300.
        service.database.execSQL("update providers set id1 = '250'");

        Phone.refresh(service);

        // The stored message is the title, the summary, then the link with &amp; turned back into
        // &.
        assertEquals(java.util.Arrays.asList("3 Bo: Lunch? about it http://mail.google.com/mail?account_id=ann@gmail.com&message_id=9"), stored());
        // The account's userId and userName are expected to be rewritten from the link's
        // account_id: the part before the @ and the whole address.
        assertEquals("ann", column("userId"));
        assertEquals("ann@gmail.com", column("userName"));
        assertEquals("300", column("id1"));
    }

    @Test
    public void fetchLinkedIn() throws Exception {
        Phone.account(service, 6, "Lin");
        long time = minutesAgo(1);
        long company = minutesAgo(0);
        serve("api.linkedin.com/v1/people/~/network/updates", "{\"values\":["
                + "{\"timestamp\":\"" + company + "\",\"updateContent\":{\"company\":{\"name\":\"Acme\"}}},"
                + "{\"timestamp\":\"" + time + "\",\"updateContent\":{\"person\":{\"firstName\":\"Al\",\"lastName\":\"Bee\",\"currentStatus\":\"New job\"}}},"
                + "{\"timestamp\":\"" + minutesAgo(2) + "\",\"updateContent\":{\"person\":{\"firstName\":\"Cy\",\"lastName\":\"Dee\"}}}]}");

        Phone.refresh(service);

        // Only the person update that has a currentStatus is stored. id1 still takes the newest
        // timestamp of all, which is the company update's.
        assertEquals(java.util.Arrays.asList("15 Al Bee: New job"), stored());
        assertEquals(String.valueOf(company), column("id1"));
        assertTrue(server.requests.contains("https://api.linkedin.com/v1/people/~/network/updates"));
    }

    @Test
    public void fetchReader() throws Exception {
        Phone.account(service, 5, "@reader");
        serve("www.google.com/reader/atom/index", "<feed xmlns=\"http://www.w3.org/2005/Atom\">"
                + atomEntry("r2", "published", minutesAgo(1), "Second", "x (Rita)", "http://example.com/2")
                + atomEntry("r1", "published", minutesAgo(5), "First", "x (author unknown)", "http://example.com/1") + "</feed>");
        // id1 is set ten minutes back, so both entries, one and five minutes old, count as new.
        service.database.execSQL("update providers set id1 = '" + minutesAgo(10) + "'");

        Phone.refresh(service);

        // The name in parentheses becomes userName, while "author unknown" yields an empty one.
        // The link is appended after the title.
        assertEquals(java.util.Arrays.asList("5 : First http://example.com/1", "5 Rita: Second http://example.com/2"), stored());
        assertTrue(server.requests.contains("https://www.google.com/reader/atom/"));
    }

    @Test
    public void fetchRssFeedTypedOnItsDetailScreen() throws Exception {
        serve("localhost/feed.xml", "<rss><channel><item><title>Rain</title><link>http://localhost/rain</link>"
                + "<pubDate>" + date("EEE, dd MMM yyyy HH:mm:ss Z", minutesAgo(1)) + "</pubDate>"
                + "<dc:creator>ann@example.com (Ann)</dc:creator></item></channel></rss>");
        ActivityController<ProviderListActivity> screen = accountsScreen();
        // Item 4 opens the detail screen for a new RSS account rather than a web page.
        Intent detail = shadowOf(choose(screen, 4)).getNextStartedActivity();
        ActivityController<ProviderDetailActivity> rss = Robolectric.buildActivity(ProviderDetailActivity.class, detail).setup();
        Phone.idle();
        ((EditText) rss.get().findViewById(R.id.RssUrl)).setText("http://localhost/feed.xml");
        // Pausing the detail screen saves the typed URL into the account's option1, which the
        // refresh then fetches.
        rss.pause();

        assertEquals("http://localhost/feed.xml", accounts().get(0).option1);
        Phone.refresh(service);
        assertEquals(java.util.Arrays.asList("8 Ann: Rain http://localhost/rain"), stored());
    }

    @Test
    public void avatarsAreDownloadedOnceAndShown() throws Exception {
        File png = new File(data.getRoot(), "api.twitter.com/img/bo.png");
        png.getParentFile().mkdirs();
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(png)) {
            bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        // A second avatar file at another URL, used below to race two loads for one row.
        Files.copy(png.toPath(), new File(png.getParentFile(), "al.png").toPath());
        Phone.queue(service, 1, 30, "bo", "hello", 0);
        // queue stores no image address, so one is set on every stored update here.
        service.database.execSQL("update updates set imageUrl = ?", new Object[] { "https://api.twitter.com/img/bo.png" });

        UpdateListActivity screen = Robolectric.buildActivity(UpdateListActivity.class).setup().get();
        Phone.idle();
        ListView list = screen.getListView();
        ImageView image = (ImageView) list.getAdapter().getView(0, null, list).findViewById(R.id.Image);
        // The row first shows the transparent placeholder while the bitmap loads on another
        // thread.
        assertEquals(R.drawable.transparent, shadowOf(image.getDrawable()).getCreatedFromResId());
        // Polls up to 100 times at 50 ms each, idling each time so that the bitmap posted back to
        // the main looper gets applied.
        for (int i = 0; i < 100 && shadowOf(image.getDrawable()).getCreatedFromResId() == R.drawable.transparent; i++) {
            Thread.sleep(50);
            Phone.idle();
        }
        assertTrue(image.getDrawable() instanceof BitmapDrawable);
        // -1 means the drawable was not made from a resource, so it holds the downloaded bitmap.
        assertEquals(-1, shadowOf(image.getDrawable()).getCreatedFromResId());
        File[] cached = screen.getCacheDir().listFiles();
        assertEquals(1, cached.length);

        // With the file gone, a second getView must still show the very same drawable, so it has
        // to come from the cache.
        png.delete();
        ImageView again = (ImageView) list.getAdapter().getView(0, null, list).findViewById(R.id.Image);
        assertSame(image.getDrawable(), again.getDrawable());

        // a row still waiting for one avatar is given one already cached: the first load ends later
        ImageCache cache = ImageCache.getInstance();
        cache.setImage(screen, again, 1, "https://api.twitter.com/img/al.png");
        // Waits until viewUrls holds the view, meaning the load for the second URL has started.
        for (int i = 0; i < 2000 && !cache.viewUrls.containsKey(again); i++) {
            Thread.sleep(10);
        }
        // The first URL is already cached. The later-finishing load of the other URL must not
        // replace the drawable once all loader threads end.
        cache.setImage(screen, again, 1, "https://api.twitter.com/img/bo.png");
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("ImageCache loader")) {
                thread.join(20000);
            }
        }
        Phone.idle();
        assertSame(image.getDrawable(), again.getDrawable());
    }
}
