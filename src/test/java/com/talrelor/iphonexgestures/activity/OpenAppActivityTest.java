package com.talrelor.iphonexgestures.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Environment;

import com.talrelor.iphonexgestures.screenshot.ScreenCaptureActivity;
import com.talrelor.iphonexgestures.service.IphoneGesturesService;
import com.talrelor.iphonexgestures.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

import static com.talrelor.iphonexgestures.AppHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OpenAppActivityTest {

    private static OpenAppActivity open(int code) {
        return Robolectric.buildActivity(OpenAppActivity.class,
                new Intent(app(), OpenAppActivity.class).putExtra("SET_APP", code)).setup().get();
    }

    @Test
    public void opensTheAppStoredForTheGestureAndFinishes() throws Exception {
        Utils.setData(app(), "SWIPE_RIGHT_APP", installApp("com.example.maps", "Maps"));

        OpenAppActivity activity = open(2);

        assertEquals("com.example.maps", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withNoAppStoredItOpensNothingAndFinishes() {
        OpenAppActivity activity = open(3);

        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void screenshotSwipeAsksForCaptureAndARefusalFinishesWithNoFile() {
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Utils.setInt(app(), "SWIPE_UP", 11);
        IphoneGesturesService service = startService();
        swipe(bar(service), 0, -150, -150, 0);
        Intent screenshot = shadowOf(app()).getNextStartedActivity();
        assertEquals(6, screenshot.getIntExtra("SET_APP", -1));

        Intent capture = shadowOf(Robolectric.buildActivity(OpenAppActivity.class, screenshot).setup().get())
                .getNextStartedActivity();
        assertEquals(ScreenCaptureActivity.class.getName(), capture.getComponent().getClassName());
        ScreenCaptureActivity activity = Robolectric.buildActivity(ScreenCaptureActivity.class, capture).setup().get();
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull(asked);

        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
        assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "Screenshots").exists());
    }

    @Test
    public void screenshotWithoutStoragePermissionAsksForIt() {
        OpenAppActivity activity = open(6);

        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }
}
