/*
 * Drives MainActivity under Robolectric and checks its behaviour through shadows: the URL the
 * WebView last loaded, view visibility, toasts, started activities and services, permission
 * requests and download requests. Each test starts a fresh activity through launch, which also
 * refreshes the activity and webView fields that every other helper reads, so the helpers only
 * work after launch. Connectivity is faked on the ConnectivityManager shadow, and the url and them
 * settings are read and written through Config. The idle helper advances main-looper time so that
 * delayed callbacks fire.
 */
package a5000year.com.webview5000year;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import a5000year.com.webview5000year.app.Config;
import a5000year.com.webview5000year.services.MusicService;
import a5000year.com.webview5000year.services.MyFirebaseMessagingService;

import android.Manifest;
import android.app.Application;
import android.app.DownloadManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import androidx.webkit.WebSettingsCompat;

import java.time.Duration;

import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Start page the activity is expected to load when it has no usable url extra; the link,
     * download and dark-mode tests also use it to show that the loaded page did not change.
     */
    private static final String HOME = "http://5000-years.org/kh/?mode=phone";
    /**
     * Expected toast texts are compared verbatim with the latest toast, so every character,
     * including any invisible ones, has to match the app's strings.
     */
    private static final String CONNECT_FIRST = "\u179f\u17bc\u1798\u178f\u1797\u17d2\u1787\u17b6\u1794\u17cb\u17a2\u17bb\u17b8\u1793\u1792\u17c1\u17ba\u178e\u17c1\u178f\u1787\u17b6\u1798\u17bb\u1793\u179f\u17b7\u1793";
    private static final String NO_FACEBOOK = "\u179f\u17bc\u1798\u17a2\u1797\u17d0\u1799\u1791\u17c4\u179f\u179b\u17c4\u1780\u17a2\u17d2\u1793\u1780\u1798\u17b7\u1793\u1798\u17b6\u1793\u1780\u1798\u17d2\u1798\u179c\u17b7\u1792\u17b8\u00a0Facebook \u1791\u17c1";
    private static final String DOWNLOADING = "\u200b\u200b\u1780\u17c6\u1796\u17bb\u1784\u1791\u17b6\u1789\u1799\u1780...";
    private static final String PERMISSION_DENIED = "\u179f\u17b7\u1791\u17d2\u1792\u17b7\u178f\u17d2\u179a\u17bc\u179c\u1794\u17b6\u1793\u1794\u178a\u17b7\u179f\u17c1\u1792\u178a\u17be\u1798\u17d2\u1794\u17b8\u17a2\u17b6\u1793\u17a7\u1794\u1780\u179a\u178e\u17cd\u1795\u17d2\u1791\u17bb\u1780\u1781\u17b6\u1784\u1780\u17d2\u179a\u17c5\u179a\u1794\u179f\u17cb\u17a2\u17d2\u1793\u1780";

    /**
     * Robolectric's application for the current test; the connectivity, download and audio
     * services and the package manager are all read from it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;
    private WebView webView;

    /**
     * Builds the launcher intent, adds the url extra only when one is given, and runs the activity
     * through its whole start-up with setup; a second launch in the same test replaces both
     * fields, so later assertions see only the newest instance.
     */
    private MainActivity launch(String url) {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (url != null) {
            intent.putExtra("url", url);
        }
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        webView = activity.findViewById(R.id.webview);
        return activity;
    }

    private String loaded() {
        // Reports only the URL of the latest loadUrl call, so reloads and goBack are checked
        // through their own invocation counters instead.
        return shadowOf(webView).getLastLoadedUrl();
    }

    private WebViewClient client() {
        // The client the activity installed; no real page loads under Robolectric, so tests call
        // its callbacks directly.
        return shadowOf(webView).getWebViewClient();
    }

    private void idle(long millis) {
        // Moves the main looper's clock forward by the given time and runs every task that falls
        // due, which is how delayed main-thread work gets to run in these tests.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void setOnline(boolean online) {
        // Online installs a connected Wi-Fi network as the active one; offline leaves no active
        // network, which NetworkChangeReceiver.isOnline reads as disconnected.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(online
                ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
                : null);
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    // J1 launch
    @Test
    public void loadsTheUrlExtraElseTheHomePage() {
        launch("http://5000-years.org/kh/play/1");
        assertEquals("http://5000-years.org/kh/play/1", loaded());

        // A saved url that is just the site root and an empty saved url must both fall back to
        // HOME instead of being reopened.
        Config.saveString("url", "http://5000-years.org/", app);
        launch(null);
        assertEquals(HOME, loaded());
        Config.saveString("url", "", app);
        launch(null);
        assertEquals(HOME, loaded());
    }

    @Test
    public void splashGivesWayToTheWebViewFiveSecondsAfterThePageStarts() {
        launch(null);
        // The countdown starts with this call: after 4999 ms the welcome view is still visible,
        // and one more millisecond hides it and shows the WebView and the button.
        client().onPageStarted(webView, loaded(), null);

        idle(4999);
        assertEquals(View.VISIBLE, visibility(R.id.welcome));
        idle(1);
        assertEquals(View.GONE, visibility(R.id.welcome));
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals(View.VISIBLE, visibility(R.id.btnDarkMode));
    }

    // J2 offline launch
    @Test
    public void offlineLaunchShowsOnlyTheNoInternetScreen() {
        // The network is off before launch, so the activity finds no connection while it creates
        // its views.
        setOnline(false);
        launch(null);

        // All three online views have to be GONE, not just invisible, which leaves nointernet as
        // the only screen on show.
        assertEquals(View.GONE, visibility(R.id.welcome));
        assertEquals(View.GONE, webView.getVisibility());
        assertEquals(View.GONE, visibility(R.id.btnDarkMode));
        assertEquals(View.VISIBLE, visibility(R.id.nointernet));
    }

    // J3 remember the page
    @Test
    public void startedPageIsReopenedAtTheNextLaunchButNotAPlayStoreLink() {
        launch(null);
        client().onPageStarted(webView, "http://5000-years.org/kh/book/7", null);
        // A store link started after a normal page must not overwrite the saved url, so the
        // earlier page is still the one stored.
        client().onPageStarted(webView, "https://play.google.com/store/apps/details?id=org.example", null);
        assertEquals("http://5000-years.org/kh/book/7", Config.getString("url", app));

        // The second launch has no extra and reopens the saved page instead of HOME.
        launch(null);
        assertEquals("http://5000-years.org/kh/book/7", loaded());
    }

    // J4 refresh and home
    @Test
    public void refreshReloadsOnlineAndAsksForTheInternetOffline() {
        launch("http://5000-years.org/kh/book/1");
        // While online, both refresh buttons reload, which adds up to two reload calls, and the
        // home button then loads HOME.
        activity.findViewById(R.id.imgRefresh).performClick();
        activity.findViewById(R.id.imgRefreshNoInternet).performClick();
        assertEquals(2, shadowOf(webView).getReloadInvocations());
        activity.findViewById(R.id.imgHome).performClick();
        assertEquals(HOME, loaded());

        // Offline, the same two clicks must not reload, so the count stays at 2 and the latest
        // toast asks the user to connect.
        setOnline(false);
        activity.findViewById(R.id.imgRefresh).performClick();
        activity.findViewById(R.id.imgRefreshNoInternet).performClick();
        assertEquals(2, shadowOf(webView).getReloadInvocations());
        assertEquals(CONNECT_FIRST, ShadowToast.getTextOfLatestToast());
    }

    // J5 dark mode
    private int icon() {
        // Resource id that the button's current drawable was created from, used to tell the two
        // mode icons apart.
        return shadowOf(((ImageView) activity.findViewById(R.id.btnDarkMode)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void darkModeButtonFlipsThemeForceDarkIconAndPage() {
        launch(null);
        assertEquals(R.drawable.ic_baseline_dark_mode_24, icon());
        View button = activity.findViewById(R.id.btnDarkMode);

        // Each click changes all four things together; the second click stores an empty string
        // rather than a light value, while the page parameter switches to display=light.
        button.performClick();
        assertEquals("dark", Config.getString("them", app));
        assertEquals(WebSettingsCompat.FORCE_DARK_ON, WebSettingsCompat.getForceDark(webView.getSettings()));
        assertEquals(R.drawable.ic_baseline_wb_sunny_24, icon());
        assertEquals("http://5000-years.org/?display=dark", loaded());

        button.performClick();
        assertEquals("", Config.getString("them", app));
        assertEquals(WebSettingsCompat.FORCE_DARK_OFF, WebSettingsCompat.getForceDark(webView.getSettings()));
        assertEquals(R.drawable.ic_baseline_dark_mode_24, icon());
        assertEquals("http://5000-years.org/?display=light", loaded());
    }

    @Test
    public void savedDarkThemeIsAppliedAtLaunch() {
        // Saving the theme before launch checks that the activity applies it during start-up,
        // without a click.
        Config.saveString("them", "dark", app);
        launch(null);
        assertEquals(WebSettingsCompat.FORCE_DARK_ON, WebSettingsCompat.getForceDark(webView.getSettings()));
        assertEquals(R.drawable.ic_baseline_wb_sunny_24, icon());
    }

    @Test
    public void darkModeButtonShowsOnlyOnHomePages() {
        launch(null);
        client().onPageStarted(webView, HOME, null);
        // Idles past the five-second splash so that the checks below see the button after the
        // welcome screen has gone.
        idle(5000);
        // A page below a language root hides the button, and another language root shows it again,
        // so the check goes by the page started and is not limited to HOME.
        client().onPageStarted(webView, "http://5000-years.org/kh/book/1", null);
        assertEquals(View.GONE, visibility(R.id.btnDarkMode));
        client().onPageStarted(webView, "http://5000-years.org/en/", null);
        assertEquals(View.VISIBLE, visibility(R.id.btnDarkMode));
    }

    // J6 link routing
    @Test
    public void linksToOtherAppsOpenOutsideAndOthersStayInTheWebView() {
        launch(null);
        // A market details link is turned into a market-scheme intent that keeps the id query; a
        // market link without a details path returns false and stays in the WebView.
        assertTrue(client().shouldOverrideUrlLoading(webView, "https://market.android.com/details?id=org.example"));
        assertEquals("market://details?id=org.example", shadowOf(app).getNextStartedActivity().getDataString());
        assertFalse(client().shouldOverrideUrlLoading(webView, "https://market.android.com/apps"));

        // An outside link like this one is consumed and opened unchanged in an ACTION_VIEW intent.
        assertTrue(client().shouldOverrideUrlLoading(webView, "https://t.me/example"));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://t.me/example", started.getDataString());

        // With no package registered for it, a sharer link is still consumed, but only the toast
        // appears and nothing is started.
        assertTrue(client().shouldOverrideUrlLoading(webView, "https://www.facebook.com/sharer/sharer.php?u=http://5000-years.org/kh/"));
        assertEquals(NO_FACEBOOK, ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());

        // Registering a launcher activity for the messenger package lets the package manager
        // resolve it, after which the messenger link opens with an empty link parameter appended.
        ResolveInfo messenger = new ResolveInfo();
        messenger.activityInfo = new ActivityInfo();
        messenger.activityInfo.packageName = "com.facebook.orca";
        messenger.activityInfo.name = "Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.facebook.orca"), messenger);
        assertTrue(client().shouldOverrideUrlLoading(webView, "fb-messenger://share"));
        assertEquals("fb-messenger://share?link=", shadowOf(app).getNextStartedActivity().getDataString());

        // Site links are not overridden; the display=dark link also stays in the WebView but
        // switches force dark on, and loaded() still returns HOME because a link that is not
        // overridden is fetched by the WebView itself, not through loadUrl.
        assertFalse(client().shouldOverrideUrlLoading(webView, "http://5000-years.org/kh/book/1"));
        assertFalse(client().shouldOverrideUrlLoading(webView, "http://5000-years.org/?display=dark"));
        assertEquals(WebSettingsCompat.FORCE_DARK_ON, WebSettingsCompat.getForceDark(webView.getSettings()));
        assertEquals(HOME, loaded());
    }

    @Test
    public void offlineLinkShowsTheToastAndLoadsNothing() {
        launch(null);
        // The network goes off after launch, so the check happens when the link is clicked: the
        // link is consumed, the toast asks for a connection and no activity starts.
        setOnline(false);
        assertTrue(client().shouldOverrideUrlLoading(webView, "https://t.me/example"));
        assertEquals(CONNECT_FIRST, ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    // J7 downloads
    private ShadowDownloadManager downloads() {
        return shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    private void answerPermission(int result) {
        // Answers the newest permission request with that request's own code, so the activity can
        // match the result to the request it made.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {result});
    }

    @Test
    public void downloadAsksForStorageThenEnqueuesAndAnMp3LinkKeepsItsOwnName() {
        launch(null);
        // Feeds a download through the WebView's listener; the storage permission is requested
        // first, and nothing is queued until the request is answered.
        shadowOf(webView).getDownloadListener().onDownloadStart("http://5000-years.org/files/book.pdf", "Agent/1",
                "attachment; filename=\"book.pdf\"", "application/pdf", 100);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(0, downloads().getRequestCount());

        // The permission is granted on the shadow application before the answer arrives, so the
        // grant state and the callback both say granted.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        answerPermission(PackageManager.PERMISSION_GRANTED);
        ShadowDownloadManager.ShadowRequest book = shadowOf(downloads().getRequest(0));
        assertEquals("application/pdf", book.getMimeType());
        // The request carries the listener's user agent and a cookie header whose value is empty
        // in this test.
        assertTrue(book.getRequestHeaders().contains(new Pair<>("User-Agent", "Agent/1")));
        assertTrue(book.getRequestHeaders().contains(new Pair<>("cookie", "")));
        assertEquals("book.pdf", book.getTitle());
        // The regex keeps only the last folder and the file name of the destination, so the check
        // holds wherever external storage is mounted; a path ending in Download/book.pdf reduces
        // to exactly that pair.
        assertEquals(Environment.DIRECTORY_DOWNLOADS + "/book.pdf", book.getDestination().getPath().replaceAll(".*/(\\w+/[^/]+)$", "$1"));
        assertEquals(DOWNLOADING, ShadowToast.getTextOfLatestToast());

        // The permission was already granted, so an mp3 link is queued at once as request 1, typed
        // audio/mpeg and titled with its own file name, while the page stays on HOME.
        assertTrue(client().shouldOverrideUrlLoading(webView, "http://5000-years.org/audio/chant.mp3"));
        assertEquals("audio/mpeg", shadowOf(downloads().getRequest(1)).getMimeType());
        assertEquals("chant.mp3", shadowOf(downloads().getRequest(1)).getTitle());
        assertEquals(HOME, loaded());
    }

    @Test
    public void mp3LinkAsksForStorageAndADenialShowsItsToast() {
        launch(null);
        // On a fresh launch nothing has been granted, so the mp3 link triggers the same storage
        // request.
        assertTrue(client().shouldOverrideUrlLoading(webView, "http://5000-years.org/audio/chant.mp3"));
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // A denial shows its own toast and leaves the download queue empty.
        answerPermission(PackageManager.PERMISSION_DENIED);
        assertEquals(PERMISSION_DENIED, ShadowToast.getTextOfLatestToast());
        assertEquals(0, downloads().getRequestCount());
    }

    // J8 back key
    private void back() {
        // Calls onKeyDown directly with a back key-down event and skips key dispatch, so only the
        // activity's own handling is exercised.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void backFinishesOnAHomePageElseGoesBackOrHome() {
        launch(null);
        back();
        assertTrue(activity.isFinishing());

        launch("http://5000-years.org/kh/book/1");
        // Away from home, back uses the history while the WebView can go back; with no history
        // left it loads the site root with the mode=phone query, which is not HOME, and the
        // activity keeps running.
        shadowOf(webView).setCanGoBack(true);
        back();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        shadowOf(webView).setCanGoBack(false);
        back();
        assertEquals("http://5000-years.org/?mode=phone", loaded());
        assertFalse(activity.isFinishing());
    }

    // J9 connectivity changes
    @Test
    public void connectivityChangesShowTheBannerOfflineAndReloadOnline() {
        // isNotJustOpen is static, so it has to be set before launch rather than on the new
        // instance.
        MainActivity.isNotJustOpen = false;
        setOnline(false);
        launch(null);
        // The connectivity broadcast, followed by five seconds of main-looper time, must end with
        // the viewNoInternet banner on show.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle(5000);
        assertEquals(View.VISIBLE, visibility(R.id.viewNoInternet));

        // Back online, a second broadcast needs no delay: after idle(0) both offline views are
        // gone, the WebView is visible and at least one reload has happened.
        setOnline(true);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle(0);
        assertEquals(View.GONE, visibility(R.id.viewNoInternet));
        assertEquals(View.GONE, visibility(R.id.nointernet));
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertTrue(shadowOf(webView).getReloadInvocations() > 0);
    }

    // J10 background music
    @Test
    public void musicServiceRunsInTheForegroundWhileAudioPlays() {
        launch(null);
        // Clears the services started during launch, so the next started service can only come
        // from onPageFinished.
        shadowOf(app).clearStartedServices();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        shadowOf(audio).setIsMusicActive(true);
        client().onPageFinished(webView, HOME);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MusicService.class.getName(), started.getComponent().getClassName());

        // Runs the started intent through the real service to check the foreground notification's
        // title and that tapping it opens MainActivity.
        MusicService service = Robolectric.buildService(MusicService.class, started).create().startCommand(0, 1).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(app.getString(R.string.app_name), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        // Drains the stop records left from earlier, so the next stopped service has to come from
        // the silent onPageFinished below.
        while (shadowOf(app).getNextStoppedService() != null) { }
        shadowOf(audio).setIsMusicActive(false);
        client().onPageFinished(webView, HOME);
        assertEquals(MusicService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    // J11 push topic
    @After
    public void clearFirebase() {
        // FirebaseApp instances are kept in a static registry; clearing it after each test lets
        // the next test initialise a fresh default app.
        FirebaseApp.clearInstancesForTest();
    }

    @Test
    public void newTokenSubscribesToTheGlobalTopic() throws InterruptedException {
        // Creating the init provider initialises the default Firebase app, as it does at a real
        // start-up.
        Robolectric.setupContentProvider(FirebaseInitProvider.class, app.getPackageName() + ".firebaseinitprovider");
        launch(null);
        // onNewToken only broadcasts registrationComplete, so the activity is launched first to
        // receive it and subscribe to the topic.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onNewToken("token");
        // Firebase queues the topic on its own threads, then hands on through the main looper
        String queue = "";
        // Polls up to 200 times, 50 ms apart (about ten seconds), running due main-looper tasks on
        // each pass until the stored queue string begins with S!global.
        for (int i = 0; i < 200 && !queue.startsWith("S!global"); i++) {
            Thread.sleep(50);
            idle(0);
            queue = app.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE).getString("topic_operation_queue", "");
        }
        // The queue is passed as the failure message, so its actual content shows if the wait runs
        // out.
        assertTrue(queue, queue.startsWith("S!global"));
    }
}
