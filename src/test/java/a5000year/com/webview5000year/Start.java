/*
 * Launches MainActivity once under Robolectric, optionally with the url system property as its url
 * extra, triggers the page start, lets five seconds of main-looper time pass, then prints the
 * loaded URL and whether each main view is shown. It makes no assertions, so it fails only if the
 * launch or one of the calls throws.
 */
package a5000year.com.webview5000year;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's start in its host, Robolectric: mvn test -Dtest=Start [-Durl=...] */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Without the property no extra is added, so the activity chooses its own start page.
        if (System.getProperty("url") != null) {
            intent.putExtra("url", System.getProperty("url"));
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        WebView webView = activity.findViewById(R.id.webview);
        String url = shadowOf(webView).getLastLoadedUrl();
        // No real page loads under Robolectric, so the start callback is called by hand; after the
        // five seconds that follow, the welcome timeout has passed before the views are read.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, url, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        System.out.println("loaded: " + url);
        for (int id : new int[] {R.id.welcome, R.id.webview, R.id.nointernet, R.id.btnDarkMode}) {
            View view = activity.findViewById(id);
            // Any visibility other than VISIBLE, whether INVISIBLE or GONE, prints as hidden.
            System.out.println(activity.getResources().getResourceEntryName(id) + ": " + (view.getVisibility() == View.VISIBLE ? "shown" : "hidden"));
        }
    }
}
