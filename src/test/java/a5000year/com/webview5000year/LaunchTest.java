package a5000year.com.webview5000year;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import a5000year.com.webview5000year.app.Config;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private MainActivity launch(String url) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (url != null) {
            intent.putExtra("url", url);
        }
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private static String loaded(MainActivity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl();
    }

    @Test
    public void loadsTheUrlExtraThenTheSavedPageThenTheHomePage() {
        MainActivity activity = launch("http://5000-years.org/kh/play/1");
        assertEquals("http://5000-years.org/kh/play/1", loaded(activity));

        Config.saveString("url", "http://5000-years.org/kh/book/2", context);
        assertEquals("http://5000-years.org/kh/book/2", loaded(launch(null)));

        Config.saveString("url", "http://5000-years.org/", context);
        assertEquals("http://5000-years.org/kh/?mode=phone", loaded(launch(null)));
        Config.saveString("url", "", context);
        assertEquals("http://5000-years.org/kh/?mode=phone", loaded(launch(null)));
    }

    @Test
    public void splashGivesWayToTheWebViewFiveSecondsAfterThePageStarts() {
        MainActivity activity = launch(null);
        WebView webView = activity.findViewById(R.id.webview);
        shadowOf(webView).getWebViewClient().onPageStarted(webView, loaded(activity), null);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4999));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.welcome).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(View.GONE, activity.findViewById(R.id.welcome).getVisibility());
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnDarkMode).getVisibility());
    }

    @Test
    public void offlineLaunchShowsOnlyTheNoInternetScreen() {
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        MainActivity activity = launch(null);

        assertEquals(View.GONE, activity.findViewById(R.id.welcome).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.webview).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.btnDarkMode).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.nointernet).getVisibility());
    }
}
