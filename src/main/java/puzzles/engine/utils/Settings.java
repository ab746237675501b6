/*
 * Reads and writes the app's string and boolean settings in one private SharedPreferences file
 * named settings. Each setter saves with apply(), so reads in the same process see the new value
 * at once while the write to disk happens later.
 */
package puzzles.engine.utils;

import android.content.Context;
import android.content.SharedPreferences;

/** The app's own settings, kept in one SharedPreferences file. */
public class Settings {

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String key, String defValue) {
        return prefs(context).getString(key, defValue);
    }

    /** A null value removes the key. */
    public static void setString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return prefs(context).getBoolean(key, defValue);
    }

    public static void setBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }
}
