/*
 * Static helpers of two kinds. The first are typed get/set wrappers around the default
 * SharedPreferences, through which settings such as ENABLE and VIBRATE are read. The second are
 * queries of the platform: permission and overlay checks, whether the gesture service is switched
 * on in the accessibility settings, app icons and home apps. Every write uses apply, so a read
 * made right after it already sees the new value.
 */
package com.talrelor.iphonexgestures.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;

import com.talrelor.iphonexgestures.R;
import com.talrelor.iphonexgestures.service.IphoneGesturesService;

/**
 * Settings kept in the app's default SharedPreferences, and small look-ups of the system's state.
 */
public class Utils {

    public static void setData(Context context, String key, String value) {
        // apply() changes the in-memory values at once and writes to disk in the background,
        // without reporting failure.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).apply();
    }

    public static String getData(Context context, String key, String defValue) {
        // defValue comes back only when the key is absent; a key that holds a non-String value
        // makes getString throw.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defValue);
    }

    public static void setInt(Context context, String key, int value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(key, value).apply();
    }

    public static int getInt(Context context, String key, int defValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(key, defValue);
    }

    public static boolean isEnable(Context context) {
        // Only a stored 1 counts as enabled; the default 0 and any other number mean off.
        return getInt(context, "ENABLE", 0) == 1;
    }

    /**
     * The vibration length in ms that the settings screen's slider stores, 20 when none is stored.
     */
    public static int getVibrate(Context context) {
        return getInt(context, "VIBRATE", 20);
    }

    /**
     * The platform refuses a vibration of 0 ms, so ms <= 0 does nothing.
     */
    @SuppressWarnings("deprecation")
    public static void vibrate(Context context, int ms) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // The null check covers a context that returns no vibrator service.
        if (ms <= 0 || vibrator == null) {
            return;
        }
        // VibrationEffect exists only from API 26, so older systems take the deprecated call that
        // takes milliseconds.
        if (isOreoUp()) {
            vibrator.vibrate(VibrationEffect.createOneShot(ms, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            vibrator.vibrate(ms);
        }
    }

    public static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean canDrawOverlays(Context context) {
        // Before API 23 the overlay permission is granted at install, so no check is made there.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context);
    }

    /**
     * True when the user has switched the gesture service on in the accessibility settings.
     */
    public static boolean isServiceRunning(Context context) {
        // The setting holds flattened component names joined by ':', so "a/.A:b/.B" splits into
        // two entries.
        String enabled = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        if (enabled == null) {
            return false;
        }
        ComponentName service = new ComponentName(context, IphoneGesturesService.class);
        for (String name : enabled.split(":")) {
            // Comparing parsed ComponentNames matches both the short and the full-class flattened
            // forms. A malformed entry parses to null, which never equals the service.
            if (service.equals(ComponentName.unflattenFromString(name))) {
                return true;
            }
        }
        return false;
    }

    public static void sendBroadcast(Context context, String action) {
        context.sendBroadcast(new Intent(action));
    }

    /**
     * Null where no such package is installed, as for the "" stored when no app is picked.
     */
    public static Drawable getAppIcon(Context context, String packageName) {
        try {
            return context.getPackageManager().getApplicationIcon(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * True for a home app, one that answers ACTION_MAIN with CATEGORY_HOME.
     */
    public static boolean isHomeScreen(Context context, String packageName) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        // Only the package is compared, so any activity of that package that answers HOME makes it
        // a home app.
        for (ResolveInfo info : context.getPackageManager().queryIntentActivities(intent, 0)) {
            if (info.activityInfo.packageName.equals(packageName)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isOreoUp() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    public static void launchPrivacy(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.privacy_url)));
        // When no app handles the URL, nothing starts, which avoids an ActivityNotFoundException.
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivity(intent);
        }
    }
}
