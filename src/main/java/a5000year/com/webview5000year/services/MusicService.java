/*
 * Runs as a started service that raises itself to the foreground with an ongoing notification
 * titled with the app name; tapping the notification reopens MainActivity, and binding is not
 * supported.
 */
package a5000year.com.webview5000year.services;

import a5000year.com.webview5000year.MainActivity;
import a5000year.com.webview5000year.R;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

/** Keeps the app in the foreground while the WebView plays audio in the background. */
public class MusicService extends Service {
    private static final String CHANNEL_ID = "music";
    private static final int NOTIFICATION_ID = 1;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Channels exist only from Android O, so one is created only there; on older versions the
        // compat builder ignores the channel id. Low importance keeps the notification silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
        PendingIntent openApp = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentIntent(openApp)
                .setOngoing(true)
                .build());
        // If the system kills the service it is not recreated; only a new start request brings the
        // notification back.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
