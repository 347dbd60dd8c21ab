/*
 * Reads and writes single typed values by key in the SDK's preferences file.
 */
package velverix.context.utility;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's own settings, all in one private preferences file. Absent keys give "", 0 and false.
 */
public class PrefStore {

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("VelverixSdkPrefs", Context.MODE_PRIVATE);
    }

    /**
     * A key stored with another type makes the typed getter throw ClassCastException, so each key
     * must keep one type.
     */
    public static String getString(String key, Context context) {
        return prefs(context).getString(key, "");
    }

    public static void putString(String key, String value, Context context) {
        // commit writes to disk before it returns, so each setter blocks its caller and a read
        // right after it sees the new value.
        prefs(context).edit().putString(key, value).commit();
    }

    public static int getInt(String key, Context context) {
        return prefs(context).getInt(key, 0);
    }

    public static void putInt(String key, int value, Context context) {
        prefs(context).edit().putInt(key, value).commit();
    }

    public static boolean getBoolean(String key, Context context) {
        return prefs(context).getBoolean(key, false);
    }

    public static void putBoolean(String key, boolean value, Context context) {
        prefs(context).edit().putBoolean(key, value).commit();
    }
}
