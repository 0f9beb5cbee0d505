/*
 * Keeps string settings in one private preferences file shared by every context of the app; a key
 * never saved reads back as an empty string, and saves are applied without waiting for the disk
 * write.
 */
package a5000year.com.webview5000year.app;

import android.content.Context;
import android.content.SharedPreferences;

public class Config {
    private static final String PREFERENCES = "config";

    public static String getString(String key, Context context) {
        return preferences(context).getString(key, "");
    }

    public static void saveString(String key, String value, Context context) {
        preferences(context).edit().putString(key, value).apply();
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
