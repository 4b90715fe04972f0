/*
 * Keeps one boolean under one key in a private preferences file, and every call looks the file up
 * again by name. isLicensed reads the key with false as the default, and clearLicense removes the
 * key, so a later read falls back to that false.
 */
package tw.com.teltenix.lubanruler.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * License Util Class
 *
 * <p>
 * Keeps the unlock purchase in the app's SharedPreferences, so it outlasts a restart.
 * Only saveLicense makes isLicensed true.
 *
 */

public class LicenseUtil {

    private static final String PREFS_NAME = "license";
    private static final String KEY_LICENSED = "licensed";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static boolean isLicensed(Context context) {
        return prefs(context).getBoolean(KEY_LICENSED, false);
    }

    public static void saveLicense(Context context) {
        // apply writes to disk in the background but updates the in-memory preferences at once, so
        // an isLicensed call right after this already returns true.
        prefs(context).edit().putBoolean(KEY_LICENSED, true).apply();
    }

    public static void clearLicense(Context context) {
        prefs(context).edit().remove(KEY_LICENSED).apply();
    }
}
