/*
 * Hosts a single WebView that shows the site, picks its start page from a launch extra, the last
 * saved page or the phone home page, and writes each started page back to Config so the next
 * launch resumes there. The WebViewClient decides per link whether the WebView loads it or whether
 * it is handed to an external app, and it shows or hides the loading panel and the dark-mode
 * button. MP3 links and WebView downloads go through saveFile, the storage permission round trip
 * and downloadFile, which share the pending m* fields. Dark mode follows the Config key "them"
 * through WebSettingsCompat force dark. Lifecycle and page callbacks start or stop MusicService to
 * match AudioManager.isMusicActive, and the static views let the static dialogReload switch
 * between the page and the offline panel.
 */
package a5000year.com.webview5000year;

import a5000year.com.webview5000year.app.Config;
import a5000year.com.webview5000year.app.NetworkChangeReceiver;
import a5000year.com.webview5000year.services.MusicService;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import com.google.firebase.messaging.FirebaseMessaging;

public class MainActivity extends AppCompatActivity {
    private static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Static so that the static dialogReload can reach it without an instance; each onCreate
     * reassigns it to the newly inflated view.
     */
    public static WebView myWebView;
    private BroadcastReceiver mRegistrationBroadcastReceiver;
    /**
     * Starts false, so the first dialogReload call waits 5000 ms before acting; that delayed run
     * sets it true, and every later call acts at once. Being static, it keeps its value when the
     * activity is recreated in the same process.
     */
    public static boolean isNotJustOpen;
    /**
     * Parameters of the pending download, filled by the download listener or the MP3 branch and
     * read by downloadFile; they live in fields so they survive the asynchronous permission
     * request that comes before the download.
     */
    private String mUrl = "", mUserAgent = "", mContentDisposition = "", mMimeType = "";
    public static LinearLayout viewNoInternet;
    private ImageView imgRefreshNoInternet;
    private ImageView btnDarkMode;
    public static RelativeLayout loadingPanel;

    boolean loadingFinished = true;
    /**
     * Start URL chosen in onCreate; dialogReload's first online pass reloads only when the current
     * page differs from it.
     */
    public static String web_url = "";

    private BroadcastReceiver mNetworkReceiver;
    /**
     * Request code 300 that ties the storage permission request to the matching case in
     * onRequestPermissionsResult.
     */
    private static final int MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE = 300;

    /**
     * Last value read from Config key "them"; only "dark" turns force dark on, while an empty
     * string or null leaves it off.
     */
    private String theme = "dark";
    /**
     * Last market link handed to the store app, kept with its "http:" text removed;
     * shouldOverrideUrlLoading checks it before handing off another market link.
     */
    private String deepLinkUrl = "";

    /**
     * Wires the views, chooses and loads the start page, and installs the click, download and
     * registration listeners; the network receiver is registered here, and onDestroy is where it
     * is unregistered.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        myWebView = findViewById(R.id.webview);
        loadingPanel = findViewById(R.id.loadingPanel);
        btnDarkMode = findViewById(R.id.btnDarkMode);
        viewNoInternet = findViewById(R.id.viewNoInternet);
        imgRefreshNoInternet = findViewById(R.id.imgRefreshNoInternet);

        // Portrait is locked on every API level except 26 (O), where the orientation is left to
        // the system.
        if (android.os.Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        loadingPanel.setVisibility(RelativeLayout.INVISIBLE);

        // The receiver must exist before registerNetworkBroadcastForNougat runs, because that
        // method registers this field.
        mNetworkReceiver = new NetworkChangeReceiver();
        registerNetworkBroadcastForNougat();

        // A "url" extra takes priority; if the extra is present but null, web_url keeps its
        // earlier static value. Without the extra, the saved page is used, and either the bare
        // site root or an empty string is replaced by the phone home page, so a first launch with
        // nothing saved opens that page.
        if(getIntent().hasExtra("url")) {
            String url = getIntent().getStringExtra("url");
            if(url!=null) {
                web_url = url;
            }
        }else{
            web_url = Config.getString("url", MainActivity.this);
            if(web_url.equals("http://5000-years.org/")){
                web_url = "http://5000-years.org/kh/?mode=phone";
            }
            if(web_url.equals("")) {
                web_url = "http://5000-years.org/kh/?mode=phone";
            }
        }
        // The load starts even when the device is offline; the branch below only changes which
        // views are visible.
        webView_load(web_url);

        // When offline at start, the splash, the WebView and the dark button are hidden and the
        // no-internet layout is shown; the force-dark state is applied only when online.
        if (isConnected()) {
            loadingPanel.setVisibility(RelativeLayout.INVISIBLE);
            checkDarkMode();
        } else {
            findViewById(R.id.welcome).setVisibility(View.GONE);
            findViewById(R.id.webview).setVisibility(View.GONE);
            findViewById(R.id.nointernet).setVisibility(View.VISIBLE);
            findViewById(R.id.btnDarkMode).setVisibility(View.GONE);
            loadingPanel.setVisibility(RelativeLayout.INVISIBLE);
        }

        // Reloads only when NetworkChangeReceiver reports the device online; otherwise the page
        // stays as it is and a long toast is shown.
        findViewById(R.id.imgRefresh).setOnClickListener(view -> {
            if (NetworkChangeReceiver.isOnline(MainActivity.this)) {
                loadingPanel.setVisibility(RelativeLayout.VISIBLE);
                myWebView.reload();
            } else {
                Toast.makeText(MainActivity.this, "\u179f\u17bc\u1798\u178f\u1797\u17d2\u1787\u17b6\u1794\u17cb\u17a2\u17bb\u17b8\u1793\u1792\u17c1\u17ba\u178e\u17c1\u178f\u1787\u17b6\u1798\u17bb\u1793\u179f\u17b7\u1793", Toast.LENGTH_LONG).show();
            }

        });
        // Always loads the phone home page and shows the loader, without any connectivity check.
        findViewById(R.id.imgHome).setOnClickListener(view -> {
            loadingPanel.setVisibility(RelativeLayout.VISIBLE);
            myWebView.loadUrl("http://5000-years.org/kh/?mode=phone");
        });

        // Captures the WebView's download details for downloadFile; the content length is not
        // used.
        myWebView.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> {
            mUrl = url;
            mUserAgent = userAgent;
            mContentDisposition = contentDisposition;
            mMimeType = mimetype;
            saveFile();
        });

        // Subscribes to the "global" messaging topic only for the "registrationComplete" action.
        // onResume also registers this receiver for "pushNotification", and those broadcasts reach
        // this method but match no branch.
        mRegistrationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                if (intent.getAction().equals("registrationComplete")) {
                    FirebaseMessaging.getInstance().subscribeToTopic("global");
                }
            }
        };

        // Unlike the toolbar refresh button, this one does nothing and shows no toast when the
        // device is still offline.
        imgRefreshNoInternet.setOnClickListener(view -> {
            if (NetworkChangeReceiver.isOnline(MainActivity.this)) {
                loadingPanel.setVisibility(RelativeLayout.VISIBLE);
                myWebView.reload();
            }
        });

        // Reads the preference again instead of trusting the field, then flips it: "dark" is saved
        // as "" and the light page is loaded, and anything else is saved as "dark" and the dark
        // page is loaded. The preference is written even when FORCE_DARK is unsupported, but the
        // icon change and the reload happen only when it is supported.
        btnDarkMode.setOnClickListener(view -> {
            theme = Config.getString("them", this);
            if (theme != null && theme.equals("dark")) {
                Config.saveString("them", "", this);
                if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)) {
                    WebSettingsCompat.setForceDark(myWebView.getSettings(), WebSettingsCompat.FORCE_DARK_OFF);
                    loadingPanel.setVisibility(RelativeLayout.VISIBLE);
                    btnDarkMode.setImageResource(R.drawable.ic_baseline_dark_mode_24);
                    myWebView.loadUrl("http://5000-years.org/?display=light");
                }
            } else {
                Config.saveString("them", "dark", this);
                if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)) {
                    WebSettingsCompat.setForceDark(myWebView.getSettings(), WebSettingsCompat.FORCE_DARK_ON);
                    btnDarkMode.setImageResource(R.drawable.ic_baseline_wb_sunny_24);
                    loadingPanel.setVisibility(RelativeLayout.VISIBLE);
                    myWebView.loadUrl("http://5000-years.org/?display=dark");
                }
            }
        });
    }

    /**
     * Applies the saved theme to the WebView and the button icon. Null and every value other than
     * "dark" take the same light path; the sun icon is shown while dark mode is on.
     */
    private void checkDarkMode() {
        theme = Config.getString("them", this);
        if (theme != null) {
            if (theme.equals("dark")) {
                if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)) {
                    WebSettingsCompat.setForceDark(myWebView.getSettings(), WebSettingsCompat.FORCE_DARK_ON);
                    btnDarkMode.setImageResource(R.drawable.ic_baseline_wb_sunny_24);
                }
            } else {
                if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)) {
                    WebSettingsCompat.setForceDark(myWebView.getSettings(), WebSettingsCompat.FORCE_DARK_OFF);
                    btnDarkMode.setImageResource(R.drawable.ic_baseline_dark_mode_24);
                }
            }
        } else {
            if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)) {
                WebSettingsCompat.setForceDark(myWebView.getSettings(), WebSettingsCompat.FORCE_DARK_OFF);
                btnDarkMode.setImageResource(R.drawable.ic_baseline_dark_mode_24);
            }
        }
    }

    /**
     * Configures JavaScript, DOM storage, the script bridge, the background and the layer type,
     * starts loading url_load, and then installs the client that handles every later navigation.
     */
    @SuppressLint("JavascriptInterface")
    public void webView_load(String url_load) {

        myWebView.getSettings().setJavaScriptEnabled(true);
        myWebView.getSettings().setDomStorageEnabled(true);
        myWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
        myWebView.getSettings().setTextSize(WebSettings.TextSize.NORMAL);

        // Exposes this activity to page scripts under the name "GetText".
        myWebView.addJavascriptInterface(this, "GetText");
        myWebView.setBackgroundColor(Color.parseColor("#919191"));

        // API 19 and above render in a hardware layer and API 15 to 18 in a software layer; older
        // levels keep the default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            myWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            myWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // loadUrl only queues the load, and the client set just below is already in place when the
        // callbacks arrive on this same thread.
        myWebView.loadUrl(url_load);

        myWebView.setWebViewClient(new WebViewClient() {

            // Below API 31, and when the build is not the S preview, entering a play or live-radio
            // page stops and then starts MusicService, so it runs again from a fresh start. The
            // check reads the WebView's current URL, not url1.
            @Override
            public void doUpdateVisitedHistory(WebView view, String url1, boolean isReload) {
                super.doUpdateVisitedHistory(view, url1, isReload);
                if (!(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S || "S".equals(Build.VERSION.CODENAME))) {
                    if (MainActivity.myWebView.getUrl().contains("http://5000-years.org/kh/play/") || MainActivity.myWebView.getUrl().contains("http://5000-years.org/liveradio")) {
                        stopService(new Intent(MainActivity.this, MusicService.class));
                        startService(new Intent(MainActivity.this, MusicService.class));
                    }
                }
            }

            // Hides the loader and keeps MusicService in step with AudioManager, running only
            // while some audio is active. The same check is repeated in onResume, onPause and
            // onBackPressed.
            @Override
            public void onPageFinished(WebView view, String url) {
                loadingPanel.setVisibility(RelativeLayout.INVISIBLE);

                AudioManager manager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

                if (manager.isMusicActive()) {
                    startService(new Intent(MainActivity.this, MusicService.class));
                } else {
                    stopService(new Intent(MainActivity.this, MusicService.class));
                }
            }

            // Shows the loader and saves every started page except store links to Config "url", so
            // onCreate resumes from the last real site page. Store links are also left out of
            // super.onPageStarted.
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                loadingPanel.setVisibility(RelativeLayout.VISIBLE);
                if (!url.contains("market.android.com") && !url.contains("play.google.com/store/apps")) {
                    super.onPageStarted(view, url, favicon);
                    Config.saveString("url", url, MainActivity.this);
                }
                loadingFinished = false;
                // While the splash is still up, it stays for 5000 ms before the WebView is
                // revealed. In that delayed path the dark button is only ever made visible, never
                // hidden.
                if (findViewById(R.id.welcome).getVisibility() == View.VISIBLE) {
                    new Handler().postDelayed(() -> {
                        loadingPanel.setVisibility(RelativeLayout.INVISIBLE);
                        findViewById(R.id.welcome).setVisibility(View.GONE);
                        myWebView.setVisibility(View.VISIBLE);
                        if (url.equals("http://5000-years.org/?mode=phone") || url.equals("http://5000-years.org/") || url.equals("http://5000-years.org/kh/?mode=phone") || url.equals("http://5000-years.org/kh/") || url.equals("http://5000-years.org/en/?mode=phone") || url.equals("http://5000-years.org/en/") || url.contains("http://5000-years.org/?display=dark") || url.contains("http://5000-years.org/?display=light")) {
                            btnDarkMode.setVisibility(View.VISIBLE);
                        }
                    }, 5000);
                } else {
                    // The dark button is shown only on the home pages and the two theme pages: a
                    // site root or language root, with or without the phone mode, shows it, and a
                    // play page hides it.
                    if (url.equals("http://5000-years.org/?mode=phone") || url.equals("http://5000-years.org/") || url.equals("http://5000-years.org/kh/?mode=phone") || url.equals("http://5000-years.org/kh/") || url.equals("http://5000-years.org/en/?mode=phone") || url.equals("http://5000-years.org/en/") || url.contains("http://5000-years.org/?display=dark") || url.contains("http://5000-years.org/?display=light")) {
                        btnDarkMode.setVisibility(View.VISIBLE);
                    } else {
                        btnDarkMode.setVisibility(View.GONE);
                    }
                }
            }

            // Returning true stops the WebView from loading the link itself, and returning false
            // lets it load. The branches are tested in order with contains, so the first match
            // wins. Offline, a toast is shown and control drops to the final return true, so
            // nothing loads.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                if (!isConnected()) {
                    Toast.makeText(MainActivity.this, "\u179f\u17bc\u1798\u178f\u1797\u17d2\u1787\u17b6\u1794\u17cb\u17a2\u17bb\u17b8\u1793\u1792\u17c1\u17ba\u178e\u17c1\u178f\u1787\u17b6\u1798\u17bb\u1793\u179f\u17b7\u1793", Toast.LENGTH_LONG).show();
                } else {
                    loadingPanel.setVisibility(RelativeLayout.VISIBLE);
                    if (url.contains("market.android.com") && url.contains("?id=") && !deepLinkUrl.contains(url.replace("https:", ""))) {
                        deepLinkUrl = url.replace("http:", "");

                        String id = url.split("\\?id=", -1)[1];
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + id)));
                        } catch (android.content.ActivityNotFoundException anfe) {
                        }
                        loadingPanel.setVisibility(RelativeLayout.INVISIBLE);
                        return true;
                    } else if (url.contains("vnd.youtube://")) {
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        } catch (android.content.ActivityNotFoundException anfe) {
                        }
                        loadingPanel.setVisibility(RelativeLayout.INVISIBLE);
                        return true;
                    } else if (url.contains("plus.google.com")) {
                        openGPlus(url);
                        loadingPanel.setVisibility(RelativeLayout.INVISIBLE);
                        return true;
                    } else if (url.contains("facebook.com/sharer/sharer.php?u=")) {
                        shareFacebook(url);
                        loadingPanel.setVisibility(RelativeLayout.INVISIBLE);
                        return true;
                    } else if (url.contains("fb-messenger://")) {
                        shareFacebookMessenger(url);
                        loadingPanel.setVisibility(RelativeLayout.INVISIBLE);
                        return true;
                    } else if (url.contains("tubevisitor.com")) {
                        loadingPanel.setVisibility(RelativeLayout.INVISIBLE);
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        return true;
                    } else if (url.contains("https://t.me/")) {
                        loadingPanel.setVisibility(RelativeLayout.INVISIBLE);
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        return true;
                    } else if (url.contains("https://m.youtube.com/channel")) {
                        loadingPanel.setVisibility(RelativeLayout.INVISIBLE);
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        return true;
                    } else if (url.contains("https://m.youtube.com/watch")) {
                        loadingPanel.setVisibility(RelativeLayout.INVISIBLE);
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        return true;
                    } else if (url.contains(".mp3")) {
                        mUrl = url;
                        mMimeType = "audio/mpeg";
                        mContentDisposition = "";
                        if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE);
                        }else{
                            mUrl = url;
                            mMimeType = "audio/mpeg";
                            saveFile();
                        }
                        loadingPanel.setVisibility(RelativeLayout.GONE);
                        return true;
                    } else {
                        // Theme links load in the WebView and also switch force dark and the icon,
                        // but the Config preference is left unchanged.
                        if (url.contains("http://5000-years.org/?display=dark")) {
                            if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)) {
                                WebSettingsCompat.setForceDark(myWebView.getSettings(), WebSettingsCompat.FORCE_DARK_ON);
                                btnDarkMode.setImageResource(R.drawable.ic_baseline_wb_sunny_24);
                            }
                        } else if (url.contains("http://5000-years.org/?display=light")) {
                            if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)) {
                                WebSettingsCompat.setForceDark(myWebView.getSettings(), WebSettingsCompat.FORCE_DARK_OFF);
                                btnDarkMode.setImageResource(R.drawable.ic_baseline_dark_mode_24);
                            }
                        }

                        return false;
                    }

                }
                // Reached only on the offline path.
                return true;
            }
        });
    }

    /**
     * Uses the Facebook app's launch intent only as a test that the app is installed; if it is,
     * the whole share URL is appended unencoded to a facewebmodal deep link, and otherwise a short
     * toast is shown.
     */
    private void shareFacebook(String url) {
        try {
            @SuppressLint("WrongConstant") Intent launchIntent = getPackageManager().getLaunchIntentForPackage("com.facebook.katana");
            if (launchIntent != null) {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("fb://facewebmodal/f?href=" + url)));
            } else {
                Toast.makeText(getApplicationContext(),
                        "\u179f\u17bc\u1798\u17a2\u1797\u17d0\u1799\u1791\u17c4\u179f\u179b\u17c4\u1780\u17a2\u17d2\u1793\u1780\u1798\u17b7\u1793\u1798\u17b6\u1793\u1780\u1798\u17d2\u1798\u179c\u17b7\u1792\u17b8\u00a0Facebook \u1791\u17c1",
                        Toast.LENGTH_SHORT).show();
            }
        } catch (android.content.ActivityNotFoundException anfe) {
        }
    }

    private void shareFacebookMessenger(String url) {
        try {
            Intent facebookAppIntent = new Intent(Intent.ACTION_VIEW);
            facebookAppIntent.setClassName("com.facebook.orca", "com.facebook.katana.ProxyAuth");
            facebookAppIntent.putExtra("link", url);

            @SuppressLint("WrongConstant") Intent launchIntent = getPackageManager().getLaunchIntentForPackage("com.facebook.orca");
            if (launchIntent != null) {
                String[] linkParts = url.split("\\?link=");
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("fb-messenger://share?link=" + (linkParts.length > 1 ? linkParts[1] : ""))));
            } else {
                Toast.makeText(getApplicationContext(),
                        "\u179f\u17bc\u1798\u17a2\u1797\u17d0\u1799\u1791\u17c4\u179f\u179b\u17c4\u1780\u17a2\u17d2\u1793\u1780\u1798\u17b7\u1793\u1798\u17b6\u1793\u1780\u1798\u17d2\u1798\u179c\u17b7\u1792\u17b8\u00a0Facebook \u1791\u17c1",
                        Toast.LENGTH_SHORT).show();
            }
        } catch (android.content.ActivityNotFoundException anfe) {
        }
    }

    /**
     * Targets the Google+ gateway activity by explicit class name; if that app is missing, the
     * exception is caught and nothing opens.
     */
    private void openGPlus(String url) {
        try {
            Intent gPlusAppIntent = new Intent(Intent.ACTION_VIEW);
            gPlusAppIntent.setClassName("com.google.android.apps.plus",
                    "com.google.android.apps.plus.phone.UrlGatewayActivity");
            gPlusAppIntent.putExtra("customAppUri", url);
            startActivity(gPlusAppIntent);
        } catch (android.content.ActivityNotFoundException anfe) {
        }
    }

    /**
     * Permission gate for downloads. requestPermissions returns at once, and the answer arrives in
     * onRequestPermissionsResult, which calls this method again so that downloadFile runs once the
     * permission is granted.
     */
    private void saveFile() {
        if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE);
        } else {
            downloadFile();
        }
    }

    /**
     * Builds the DownloadManager request from the pending m* fields, using the WebView's cookies
     * and user agent so the server sees the same session as the page did.
     */
    private void downloadFile() {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(mUrl));
        request.setMimeType(mMimeType);
        String cookies = CookieManager.getInstance().getCookie(mUrl);
        request.addRequestHeader("cookie", cookies);
        request.addRequestHeader("User-Agent", mUserAgent);
        request.setDescription("Downloading file...");
        // The title and the file name come from the same guess. Example: an mUrl ending in
        // song.mp3, with an empty disposition and "audio/mpeg", gives "song.mp3", which is saved
        // in the public Downloads folder.
        request.setTitle(URLUtil.guessFileName(mUrl, mContentDisposition, mMimeType));
        request.allowScanningByMediaScanner();
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(mUrl, mContentDisposition, mMimeType));
        DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        dm.enqueue(request);
        Toast.makeText(getApplicationContext(), "\u200b\u200b\u1780\u17c6\u1796\u17bb\u1784\u1791\u17b6\u1789\u1799\u1780...", Toast.LENGTH_LONG).show();
    }

    /**
     * A grant re-enters saveFile, which then downloads. An empty result array, such as a cancelled
     * dialog, is treated like a denial and shows a toast; other request codes are ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveFile();
                } else {
                    Toast.makeText(this, "\u179f\u17b7\u1791\u17d2\u1792\u17b7\u178f\u17d2\u179a\u17bc\u179c\u1794\u17b6\u1793\u1794\u178a\u17b7\u179f\u17c1\u1792\u178a\u17be\u1798\u17d2\u1794\u17b8\u17a2\u17b6\u1793\u17a7\u1794\u1780\u179a\u178e\u17cd\u1795\u17d2\u1791\u17bb\u1780\u1781\u17b6\u1784\u1780\u17d2\u179a\u17c5\u179a\u1794\u179f\u17cb\u17a2\u17d2\u1793\u1780", Toast.LENGTH_SHORT).show();

                }
                return;
            }
        }
    }

    /**
     * Returns true as soon as any network reports CONNECTED, and false when there is no
     * ConnectivityManager, no network list or no connected entry.
     */
    private boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager != null) {
            NetworkInfo networkInfo[] = manager.getAllNetworkInfo();
            if (networkInfo != null) {
                for (NetworkInfo networkInfoItem : networkInfo) {
                    if (networkInfoItem.getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * After the normal notice, a lost focus is also reported to the superclass as focus regained.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (!hasFocus) {
            super.onWindowFocusChanged(true);
        }
    }

    /**
     * One receiver is registered for two actions; LocalBroadcastManager.unregisterReceiver in
     * onPause removes both registrations at once.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // register registration complete receiver
        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver, new IntentFilter("registrationComplete"));
        // register new push message receiver
        // by doing this, the activity will be notified each time a new message arrives
        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver, new IntentFilter("pushNotification"));

        AudioManager manager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        if (manager.isMusicActive()) {
            startService(new Intent(MainActivity.this, MusicService.class));
        } else {
            stopService(new Intent(MainActivity.this, MusicService.class));
        }
    }

    @Override
    protected void onPause() {
        // Unregistering before super.onPause means no local broadcast reaches the receiver once
        // the activity is paused.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
        super.onPause();
        AudioManager manager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        if (manager.isMusicActive()) {
            startService(new Intent(MainActivity.this, MusicService.class));
        } else {
            stopService(new Intent(MainActivity.this, MusicService.class));
        }
    }


    /**
     * Back is consumed here and sent to checkGoBackOnWebView without calling super.onKeyDown;
     * every other key takes the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            checkGoBackOnWebView();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * On a home page or a theme page, Back closes the activity. Elsewhere it goes back in WebView
     * history, and with no history it loads the phone home page, so the next Back from there
     * finishes.
     */
    private void checkGoBackOnWebView() {
        if (myWebView.getUrl().equals("http://5000-years.org/?mode=phone") ||
                myWebView.getUrl().equals("http://5000-years.org/") ||
                myWebView.getUrl().equals("http://5000-years.org/kh/?mode=phone") ||
                myWebView.getUrl().equals("http://5000-years.org/kh/") ||
                myWebView.getUrl().equals("http://5000-years.org/en/?mode=phone") ||
                myWebView.getUrl().equals("http://5000-years.org/en/") ||
                myWebView.getUrl().contains("http://5000-years.org/?display=dark") ||
                myWebView.getUrl().contains("http://5000-years.org/?display=light")) {
            finish();
        } else {
            if (myWebView.canGoBack()) {
                myWebView.goBack();
            } else {
                loadingPanel.setVisibility(RelativeLayout.VISIBLE);
                myWebView.loadUrl("http://5000-years.org/?mode=phone");
            }
        }
    }

    /**
     * Brings MusicService in line with audio playback before running the same back navigation as
     * onKeyDown.
     */
    @Override
    public void onBackPressed() {
        AudioManager manager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        if (manager.isMusicActive()) {
            startService(new Intent(MainActivity.this, MusicService.class));
        } else {
            stopService(new Intent(MainActivity.this, MusicService.class));
        }
        checkGoBackOnWebView();
    }

    /**
     * Both branches register the same receiver for CONNECTIVITY_ACTION on API 23 and above; below
     * 23 nothing is registered.
     */
    private void registerNetworkBroadcastForNougat() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            registerReceiver(mNetworkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            registerReceiver(mNetworkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    /**
     * Switches between the page and the offline panel. The first call waits 5000 ms, then when
     * online it shows and enables the WebView, reloads only if the page is not web_url and hides
     * both offline views, and when offline it disables the WebView and shows the panel. Because
     * the flag is set only inside the delayed run, calls made during those 5 seconds each schedule
     * their own delayed run.
     */
    public static void dialogReload(boolean isOnline, Activity main) {
        if (!isNotJustOpen) {
            new Handler().postDelayed(() -> {
                if (isOnline) {
                    myWebView.setVisibility(View.VISIBLE);
                    if (!myWebView.getUrl().equals(web_url)) {
                        loadingPanel.setVisibility(RelativeLayout.VISIBLE);
                        myWebView.reload();
                    }
                    main.findViewById(R.id.nointernet).setVisibility(View.GONE);
                    viewNoInternet.setVisibility(View.GONE);
                    myWebView.setEnabled(true);
                    isNotJustOpen = true;
                } else {
                    myWebView.setEnabled(false);
                    viewNoInternet.setVisibility(View.VISIBLE);
                    isNotJustOpen = true;
                }
            }, 5000);
        } else {
            // After the first call, coming back online reloads every page except play and
            // live-radio pages, which keep running without a reload; going offline shows the panel
            // but leaves the WebView enabled.
            if (isOnline) {
                myWebView.setVisibility(View.VISIBLE);
                if (!(myWebView.getUrl().contains("http://5000-years.org/kh/play/") || myWebView.getUrl().contains("http://5000-years.org/liveradio"))) {
                    loadingPanel.setVisibility(RelativeLayout.VISIBLE);
                    myWebView.reload();
                }


                main.findViewById(R.id.nointernet).setVisibility(View.GONE);
                viewNoInternet.setVisibility(View.GONE);
            } else {
                viewNoInternet.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Catches the IllegalArgumentException thrown when the receiver was never registered, as
     * happens below API 23.
     */
    protected void unregisterNetworkChanges() {
        try {
            unregisterReceiver(mNetworkReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the cache, including files on disk, and the history before destroying the WebView,
     * and always stops MusicService. The static myWebView still points to the destroyed view until
     * the next onCreate assigns a new one.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterNetworkChanges();
        myWebView.clearCache(true);
        myWebView.clearHistory();
        myWebView.destroy();
        stopService(new Intent(MainActivity.this, MusicService.class));
    }
}
