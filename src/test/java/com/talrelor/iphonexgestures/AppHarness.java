/*
 * Gives the Robolectric tests shared steps that drive the app through its entry points. These
 * steps start the accessibility service as the system would, find its bar window, send a touch
 * gesture, open the settings activity, tap preference rows and install fake apps into the shadow
 * package manager. Most steps end by draining the main looper with idle, so posted work has run
 * before a test asserts. bar and swipe need the service that startService returns.
 */
package com.talrelor.iphonexgestures;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.talrelor.iphonexgestures.activity.MainActivity;
import com.talrelor.iphonexgestures.service.IphoneGesturesService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: the app's pieces joined as a phone joins them.
 */
public final class AppHarness {

    /**
     * The class holds only static helpers, so it is never instantiated.
     */
    private AppHarness() {
    }

    public static Application app() {
        // This is the Application that Robolectric creates for the current test.
        return RuntimeEnvironment.getApplication();
    }

    public static void idle() {
        // This runs every task already due on the paused main looper; tasks delayed into the
        // future stay queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The service as the system starts it once the user has switched it on in the accessibility
     * settings, with overlays allowed.
     */
    public static IphoneGesturesService startService() {
        // Overlays are allowed before the service is created, so any overlay check made while it
        // starts sees permission.
        ShadowSettings.setCanDrawOverlays(true);
        // The flattened name is in the form that Utils.isServiceRunning splits and parses, so that
        // check answers true.
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                new ComponentName(app(), IphoneGesturesService.class).flattenToString());
        IphoneGesturesService service = Robolectric.setupService(IphoneGesturesService.class);
        // onServiceConnected is protected, so reflection calls it as the system would after
        // binding.
        ReflectionHelpers.callInstanceMethod(service, "onServiceConnected");
        idle();
        return service;
    }

    /**
     * The bar's window as the window manager holds it, or null when it is not on screen.
     */
    public static View bar(IphoneGesturesService service) {
        // The shadow window manager lists every view that has been added to it, the service's bar
        // included.
        ShadowWindowManagerImpl windowManager = Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE));
        for (View view : windowManager.getViews()) {
            // The bar is recognised by holding a view with the id home, and the first such window
            // is returned.
            if (view.findViewById(R.id.home) != null) {
                return view;
            }
        }
        return null;
    }

    /**
     * A finger put down on the bar, moved by (dx, dy), held for holdMs, and lifted upDy from where
     * it went down.
     */
    public static void swipe(View bar, float dx, float dy, float upDy, long holdMs) {
        // Down, move and up all carry the same event time; only the looper's clock moves between
        // move and up. Example: swipe(bar, 0, -150, -150, 0) goes down at (200, 300), moves to
        // (200, 150) and lifts there with no hold.
        long time = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 200, 300, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, 200 + dx, 300 + dy, 0));
        // idleFor advances the paused looper's clock by holdMs and runs the delayed work that
        // falls due in that time, before the finger lifts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMs));
        bar.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, 200 + dx, 300 + upDy, 0));
        idle();
    }

    public static ActivityController<MainActivity> openSettings() {
        // The activity is built from the launcher intent, so it starts as the launcher would start
        // it. setup carries it through create, start and resume.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                app().getPackageManager().getLaunchIntentForPackage(app().getPackageName())).setup();
        idle();
        return controller;
    }

    public static PreferenceFragment fragment(Activity activity, int id) {
        // The cast fails if the container holds another kind of fragment; the result is null if
        // the container holds none.
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(id);
    }

    /**
     * A tap on the preference's row in the fragment's list.
     */
    public static void click(PreferenceFragment fragment, String key) {
        ListView list = fragment.getView().findViewById(android.R.id.list);
        int position = position(fragment, key);
        // performItemClick with a freshly bound row goes through the list's item-click handling,
        // as a tap on that row would.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    /**
     * The preference's row as the list binds it.
     */
    public static View row(PreferenceFragment fragment, String key) {
        ListView list = fragment.getView().findViewById(android.R.id.list);
        return list.getAdapter().getView(position(fragment, key), null, list);
    }

    private static int position(PreferenceFragment fragment, String key) {
        Preference preference = fragment.findPreference(key);
        ListAdapter adapter = ((ListView) fragment.getView().findViewById(android.R.id.list)).getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // The comparison is by identity, because the adapter's items are the Preference
            // objects themselves; rows such as category headers count in the position too.
            if (adapter.getItem(i) == preference) {
                return i;
            }
        }
        // For an unknown key, findPreference gives null, no row matches, and the test fails here.
        throw new AssertionError("no row " + key);
    }

    /**
     * Installs an app with an icon and one launcher activity, named package + ".Main".
     */
    public static String installApp(String packageName, String label) throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // The label is set on both the app and its launcher activity, so either kind of lookup
        // shows it.
        info.applicationInfo.nonLocalizedLabel = label;
        PackageManager pm = app().getPackageManager();
        shadowOf(pm).installPackage(info);
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        shadowOf(pm).addActivityIfNotPresent(main).nonLocalizedLabel = label;
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        // The MAIN/LAUNCHER filter makes the activity appear in queries for launchable apps.
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(pm).addIntentFilterForActivity(main, filter);
        // A plain green drawable gives the package an icon, so getApplicationIcon finds one
        // instead of throwing.
        shadowOf(pm).setApplicationIcon(packageName, new ColorDrawable(Color.GREEN));
        return packageName;
    }
}
