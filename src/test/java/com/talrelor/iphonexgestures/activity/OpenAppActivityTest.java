/*
 * Tests OpenAppActivity, which is started with a SET_APP code. A code whose stored package is
 * installed opens that app, a code with nothing stored opens nothing, and code 6 leads to the
 * screenshot path. The screenshot tests run the whole chain: a stored SWIPE_UP value of 11, a
 * swipe up on the service's bar, the OpenAppActivity that the swipe starts, and then
 * ScreenCaptureActivity. They fake the system's capture consent with a proxy projection token.
 */
package com.talrelor.iphonexgestures.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ImageReader;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Environment;
import android.os.IInterface;
import android.util.DisplayMetrics;
import android.view.Surface;

import com.talrelor.iphonexgestures.screenshot.ScreenCaptureActivity;
import com.talrelor.iphonexgestures.service.IphoneGesturesService;
import com.talrelor.iphonexgestures.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;

import static com.talrelor.iphonexgestures.AppHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OpenAppActivityTest {

    private static OpenAppActivity open(int code) {
        // The activity is built with the given code in SET_APP and carried through resume.
        return Robolectric.buildActivity(OpenAppActivity.class,
                new Intent(app(), OpenAppActivity.class).putExtra("SET_APP", code)).setup().get();
    }

    @Test
    public void opensTheAppStoredForTheGestureAndFinishes() throws Exception {
        // This test pairs code 2 with the package stored under SWIPE_RIGHT_APP.
        Utils.setData(app(), "SWIPE_RIGHT_APP", installApp("com.example.maps", "Maps"));

        OpenAppActivity activity = open(2);

        assertEquals("com.example.maps", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withNoAppStoredItOpensNothingAndFinishes() {
        OpenAppActivity activity = open(3);

        // Nothing is stored for code 3, so the activity starts nothing and only finishes.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.isFinishing());
    }

    /**
     * The screenshot swipe with storage permission held, up to the activity that asks for capture.
     */
    private static ScreenCaptureActivity swipeForScreenshot() {
        // Storage permission is granted first; without it, code 6 asks for the permission instead,
        // as the last test shows.
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Utils.setInt(app(), "SWIPE_UP", 11);
        IphoneGesturesService service = startService();
        // The finger moves 150 px up and lifts there with no hold.
        swipe(bar(service), 0, -150, -150, 0);
        Intent screenshot = shadowOf(app()).getNextStartedActivity();
        // The stored action 11 makes the swipe start OpenAppActivity with code 6.
        assertEquals(6, screenshot.getIntExtra("SET_APP", -1));

        Intent capture = shadowOf(Robolectric.buildActivity(OpenAppActivity.class, screenshot).setup().get())
                .getNextStartedActivity();
        assertEquals(ScreenCaptureActivity.class.getName(), capture.getComponent().getClassName());
        // Setup runs onCreate, which sends the consent request that the tests answer.
        return Robolectric.buildActivity(ScreenCaptureActivity.class, capture).setup().get();
    }

    /**
     * This is the folder that ScreenCaptureActivity writes into.
     */
    private static final File SCREENSHOTS =
            new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Screenshots");

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void screenshotSwipeSavesTheScreenOnceCaptureIsAllowed() throws Exception {
        ScreenCaptureActivity activity = swipeForScreenshot();
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();

        // The system's consent: a projection token whose calls all succeed.
        IInterface projection = (IInterface) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[]{IMediaProjection.class}, (proxy, method, args) -> {
                    Class<?> type = method.getReturnType();
                    // The flags are passed back unchanged; every other call answers true, 0 or
                    // null according to its return type.
                    if (method.getName().equals("applyVirtualDisplayFlags")) {
                        return args[0];
                    }
                    return type == boolean.class ? Boolean.TRUE : type == int.class ? 0 : null;
                });
        // queryLocalInterface hands back the proxy, so the platform calls it directly instead of
        // making a remote call.
        Binder token = new Binder() {
            @Override
            public IInterface queryLocalInterface(String descriptor) {
                return projection;
            }
        };
        // RESULT_OK with the token in EXTRA_MEDIA_PROJECTION lets getMediaProjection wrap it, so
        // onActivityResult builds the reader and the virtual display.
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK,
                new Intent().putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, token));

        // The system mirrors the screen onto the capture's surface.
        Surface surface = ((ImageReader) ReflectionHelpers.getField(activity, "mImageReader")).getSurface();
        // Locking and posting a blank canvas queues one frame on the reader's surface, and
        // onImageAvailable runs once idle drains the looper.
        surface.unlockCanvasAndPost(surface.lockCanvas(null));
        idle();

        File[] files = SCREENSHOTS.listFiles((dir, name) -> name.endsWith(".png"));
        // Exactly one file exists, because the listener is cleared after the first frame.
        assertEquals(1, files.length);
        byte[] png = Files.readAllBytes(files[0].toPath());
        Bitmap saved = BitmapFactory.decodeByteArray(png, 0, png.length);
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        // The saved size equals the real display size, which shows the padding crop kept exactly
        // the image's width.
        assertEquals(metrics.widthPixels, saved.getWidth());
        assertEquals(metrics.heightPixels, saved.getHeight());
        assertTrue(ShadowToast.getTextOfLatestToast().contains(files[0].getPath()));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aRefusedCaptureFinishesWithNoFile() {
        ScreenCaptureActivity activity = swipeForScreenshot();
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull(asked);

        // The refusal carries no data, the same as when the user cancels.
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
        // The folder is never created, because mkdirs runs only once a frame arrives.
        assertFalse(SCREENSHOTS.exists());
    }

    @Test
    public void screenshotWithoutStoragePermissionAsksForIt() {
        // Without the storage permission, code 6 requests it instead of starting capture.
        OpenAppActivity activity = open(6);

        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }
}
