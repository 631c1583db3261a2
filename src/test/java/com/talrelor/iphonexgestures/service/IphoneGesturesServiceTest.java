/*
 * Replays touch gestures on the overlay bar of a started IphoneGesturesService and checks what
 * each stored action produces. The outcomes checked are global actions recorded by the shadow
 * service, started activities, media key events and vibration. Settings are written through Utils
 * before the service starts. Window-state events are fed to the service directly, so it can track
 * which app is in front.
 */
package com.talrelor.iphonexgestures.service;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;

import com.talrelor.iphonexgestures.R;
import com.talrelor.iphonexgestures.activity.OpenAppActivity;
import com.talrelor.iphonexgestures.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static com.talrelor.iphonexgestures.AppHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class IphoneGesturesServiceTest {

    @Test
    public void eachSwipeRunsItsGesturesStoredActionAndVibrates() {
        // Action codes pair with keys by index. The expected list shows 1 as home, 2 back, 3
        // recents, 8 power dialog, 9 notifications, 10 quick settings and 13 split screen,
        // asserted in swipe order.
        String[] keys = {"SWIPE_UP", "SWIPE_LEFT", "SWIPE_RIGHT", "UP_DOWN", "LEFT_DOWN", "RIGHT_DOWN", "UP_HOLD"};
        int[] actions = {1, 2, 3, 8, 9, 10, 13};
        for (int i = 0; i < keys.length; i++) {
            Utils.setInt(app(), keys[i], actions[i]);
        }
        // Action 12 opens an app and 6 sends media next, so these two held gestures add nothing to
        // the global action list.
        Utils.setInt(app(), "LEFT_HOLD", 12);
        Utils.setInt(app(), "RIGHT_HOLD", 6);
        // A stored VIBRATE of 40 should give a 40 ms vibration after a gesture runs.
        Utils.setInt(app(), "VIBRATE", 40);
        IphoneGesturesService service = startService();
        View bar = bar(service);

        swipe(bar, 0, -150, -150, 0);   // up
        swipe(bar, -150, -60, -60, 0);  // left, rising past the bar
        swipe(bar, 150, -60, -60, 0);   // right, rising past the bar
        swipe(bar, 0, -150, -10, 0);    // up and back down
        swipe(bar, -150, 0, 0, 0);      // left along the bar
        swipe(bar, 150, 0, 0, 0);       // right along the bar
        // The held variants differ from the plain swipes only in the last argument, 600.
        swipe(bar, 0, -150, -150, 600); // up, held
        swipe(bar, -150, 0, 0, 600);    // left, held
        swipe(bar, 150, 0, 0, 600);     // right, held

        assertEquals(Arrays.asList(IphoneGesturesService.GLOBAL_ACTION_HOME, IphoneGesturesService.GLOBAL_ACTION_BACK,
                IphoneGesturesService.GLOBAL_ACTION_RECENTS, IphoneGesturesService.GLOBAL_ACTION_POWER_DIALOG,
                IphoneGesturesService.GLOBAL_ACTION_NOTIFICATIONS, IphoneGesturesService.GLOBAL_ACTION_QUICK_SETTINGS,
                IphoneGesturesService.GLOBAL_ACTION_TOGGLE_SPLIT_SCREEN), shadowOf(service).getGlobalActionsPerformed());
        Intent open = shadowOf(app()).getNextStartedActivity();
        assertEquals(OpenAppActivity.class.getName(), open.getComponent().getClassName());
        // The left-held gesture is expected to start OpenAppActivity with a SET_APP extra of 8.
        assertEquals(8, open.getIntExtra("SET_APP", -1));
        KeyEvent key = shadowOf(app().getSystemService(AudioManager.class)).getDispatchedMediaKeyEvents().get(0);
        assertEquals(KeyEvent.KEYCODE_MEDIA_NEXT, key.getKeyCode());
        assertEquals(40, shadowOf(app().getSystemService(Vibrator.class)).getMilliseconds());
    }

    @Test
    public void aGestureWhoseActionIsNoneDoesNothing() {
        IphoneGesturesService service = startService();

        swipe(bar(service), 0, -150, -150, 0);
        swipe(bar(service), 0, -60, -60, 0); // too short to lock a direction

        // With no keys stored, every gesture is None, and no vibration happens when no action
        // runs.
        assertTrue(shadowOf(service).getGlobalActionsPerformed().isEmpty());
        assertNull(shadowOf(app()).getNextStartedActivity());
        assertFalse(shadowOf(app().getSystemService(Vibrator.class)).isVibrating());
    }

    @Test
    public void aBarMadeInvisibleStaysHiddenWhenTheServiceStartsAgain() {
        // Stored before the service starts, so the bar must read it while it is being created.
        Utils.setInt(app(), "INVISIBLE", 1);

        IphoneGesturesService service = startService();

        assertEquals(View.INVISIBLE, bar(service).findViewById(R.id.home).getVisibility());
    }

    @Test
    public void switchActionFromInsideTheSecondAppOpensTheFirst() throws Exception {
        String first = installApp("com.example.first", "First");
        String second = installApp("com.example.second", "Second");
        // Action 14 on swipe up is expected to return to the app that was in front before the
        // current one.
        Utils.setInt(app(), "SWIPE_UP", 14);
        IphoneGesturesService service = startService();

        // Two window-state events make first, then second, the app in front; the class name set
        // here is the one the service must later launch.
        for (String app : new String[]{first, second}) {
            AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
            event.setPackageName(app);
            event.setClassName(app + ".Main");
            service.onAccessibilityEvent(event);
        }
        swipe(bar(service), 0, -150, -150, 0);

        assertEquals(first + ".Main", shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
    }
}
