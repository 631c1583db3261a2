package com.talrelor.iphonexgestures;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.view.View;

import com.talrelor.iphonexgestures.service.IphoneGesturesService;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start, not part of the test run (see README.md): runs the app in Robolectric as a phone
 * would. The system starts the gesture service once the user has switched it on in the
 * accessibility settings, and the launcher starts the settings screen; this prints what the screen
 * shows and whether the bar is on screen, and draws the screen into target/settings-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp")
public class AppStart {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(AppStart.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        IphoneGesturesService service = AppHarness.startService();
        Application app = AppHarness.app();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        AppHarness.idle();

        System.out.println("== " + activity.getTitle() + " ==");
        for (int id : new int[]{R.id.enable_container, R.id.main_container}) {
            print(AppHarness.fragment(activity, id).getPreferenceScreen());
        }
        System.out.println("Gesture bar on screen: " + (AppHarness.bar(service) == null ? "no" : "yes"));

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File file = new File("target/settings-screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Settings screen drawn to " + file.getPath());
    }

    private static void print(PreferenceGroup group) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference row = group.getPreference(i);
            System.out.println(row.getTitle() + (row.getSummary() == null ? "" : ": " + row.getSummary().toString().trim()));
        }
    }
}
