/*
 * On each connectivity broadcast, works out whether an active network is connected and passes that
 * flag, together with the activity that owns the shared WebView, to MainActivity.dialogReload.
 */
package a5000year.com.webview5000year.app;

import a5000year.com.webview5000year.MainActivity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // the WebView's context is the running MainActivity, whichever context the receiver is given
        MainActivity.dialogReload(isOnline(context), (Activity) MainActivity.myWebView.getContext());
    }

    public static boolean isOnline(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        // No active network (null) counts as offline, and so does a network that exists but is not
        // yet connected.
        return networkInfo != null && networkInfo.isConnected();
    }
}
