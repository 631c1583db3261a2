/*
 * Drives the settings screen under Robolectric and checks what each control leaves behind: values
 * written through Utils, row summaries and icons, started intents, and the overlay bar of a
 * running IphoneGesturesService. The AppHarness helpers open the screen, start the service,
 * install apps, click rows and replay swipes on the bar. Most checks read the newest AlertDialog
 * after a click. They then call idle() so that work posted to the main looper has run before
 * stored values, summaries or the bar are asserted.
 */
package com.talrelor.iphonexgestures.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.talrelor.iphonexgestures.R;
import com.talrelor.iphonexgestures.activity.AboutActivity;
import com.talrelor.iphonexgestures.activity.AppActivity;
import com.talrelor.iphonexgestures.activity.MainActivity;
import com.talrelor.iphonexgestures.activity.OpenAppActivity;
import com.talrelor.iphonexgestures.service.IphoneGesturesService;
import com.talrelor.iphonexgestures.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import static com.talrelor.iphonexgestures.AppHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {

    /**
     * Returns the fragment in main_container, which holds the gesture rows and the size, colour,
     * visibility, keyboard, vibration and about rows; the enable switch lives in a separate
     * fragment in enable_container.
     */
    private static PreferenceFragment main(MainActivity activity) {
        return fragment(activity, R.id.main_container);
    }

    /**
     * Returns the newest AlertDialog shown, so it must be called after the click that opens the
     * dialog in question.
     */
    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void launcherShowsSwitchAboveGestureRowsAndAsksForOverlayPermission() {
        // With overlay permission denied, the screen is expected to leave the switch off and
        // disabled and to ask for the permission straight away.
        ShadowSettings.setCanDrawOverlays(false);
        MainActivity activity = openSettings().get();

        SwitchPreference enable = (SwitchPreference) fragment(activity, R.id.enable_container).findPreference("enable");
        assertFalse(enable.isChecked());
        assertFalse(enable.isEnabled());
        // The switch fragment must sit wholly above the gesture list: its bottom edge may touch
        // the list's top but not pass it.
        assertTrue(activity.findViewById(R.id.enable_container).getBottom()
                <= activity.findViewById(R.id.main_container).getTop());
        // All nine gesture rows must show None while nothing is stored for them.
        for (String key : new String[]{"swipe_up", "swipe_left", "swipe_right", "up_down", "left_down",
                "right_down", "up_hold", "left_hold", "right_hold"}) {
            assertEquals("None", main(activity).findPreference(key).getSummary());
        }
        // The permission request is the first activity the screen starts, and it targets this
        // app's own package URI.
        Intent asked = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, asked.getAction());
        assertEquals(Uri.parse("package:" + activity.getPackageName()), asked.getData());
    }

    @Test
    public void chosenActionIsStoredShownClearsTheAppAndReadsBackOnReopening() {
        // A stale app package is stored first, so the test can show that picking an action other
        // than Open app resets this key to an empty string.
        Utils.setData(app(), "SWIPE_LEFT_APP", "com.example.old");
        MainActivity activity = openSettings().get();

        click(main(activity), "swipe_left");
        // Item 2 of the action list is Back; the choice is expected to be stored as the int 2
        // under SWIPE_LEFT and shown as the row summary.
        shadowOf(dialog()).clickOnItem(2);
        idle();

        assertEquals(2, Utils.getInt(app(), "SWIPE_LEFT", 0));
        assertEquals("", Utils.getData(app(), "SWIPE_LEFT_APP", null));
        assertEquals("Back", main(activity).findPreference("swipe_left").getSummary());
        // A freshly opened screen must rebuild the summary from storage, and its ListPreference
        // holds the action as the string "2", not as an int.
        ListPreference reopened = (ListPreference) main(openSettings().get()).findPreference("swipe_left");
        assertEquals("Back", reopened.getSummary());
        assertEquals("2", reopened.getValue());
    }

    @Test
    public void openAppOnAHoldGestureStoresTheAppShowsItsIconAndTheLongSwipeOpensIt() throws Exception {
        String maps = installApp("com.example.maps", "Maps");
        IphoneGesturesService service = startService();
        ActivityController<MainActivity> settings = openSettings();
        // Captured while no app is chosen, so that it can be rebound after the pick below.
        View earlier = row(main(settings.get()), "up_hold");

        click(main(settings.get()), "up_hold");
        // Item 12 is Open app; choosing it starts the AppActivity picker, with a from extra of 7
        // for this hold row.
        shadowOf(dialog()).clickOnItem(12);
        idle();
        Intent pick = shadowOf(settings.get()).getNextStartedActivity();
        assertEquals(AppActivity.class.getName(), pick.getComponent().getClassName());
        assertEquals(7, pick.getIntExtra("from", -1));

        // The picker's list loads through AsyncTask. Routing that work onto a paused executor lets
        // runAll run the background part on demand, and idle() then delivers the result on the
        // main looper before the list is clicked.
        PausedExecutorService loader = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(loader);
        AppActivity picker = Robolectric.buildActivity(AppActivity.class, pick).setup().get();
        loader.runAll();
        idle();
        ListView apps = picker.findViewById(R.id.addListNumber);
        // Position 0 is expected to be Maps; picking it stores the package under UP_HOLD_APP and
        // the action 12 under UP_HOLD, and finishes the picker.
        apps.performItemClick(null, 0, 0);
        assertTrue(picker.isFinishing());
        assertEquals(maps, Utils.getData(app(), "UP_HOLD_APP", ""));
        assertEquals(12, Utils.getInt(app(), "UP_HOLD", 0));

        // The summary and icon are checked only after the screen has been paused and resumed
        // following the pick.
        settings.pause().resume();
        assertEquals("Open app", main(settings.get()).findPreference("up_hold").getSummary());
        ImageView icon = row(main(settings.get()), "up_hold").findViewById(R.id.iconSecond);
        // assertSame requires the row to show the very drawable object the package manager
        // returns, not merely an equal one.
        assertSame(app().getPackageManager().getApplicationIcon(maps), icon.getDrawable());
        // A row view bound while no app was chosen shows the icon once bound again.
        View rebound = main(settings.get()).findPreference("up_hold").getView(earlier, null);
        assertEquals(View.VISIBLE, rebound.findViewById(R.id.iconSecond).getVisibility());

        // A held upward swipe, with 600 as the last argument, runs the stored Open app action. The
        // service starts OpenAppActivity, which in turn starts the stored package.
        swipe(bar(service), 0, -150, -150, 600);
        Intent open = shadowOf(app()).getNextStartedActivity();
        assertEquals(OpenAppActivity.class.getName(), open.getComponent().getClassName());
        OpenAppActivity opener = Robolectric.buildActivity(OpenAppActivity.class, open).setup().get();
        assertEquals(maps, shadowOf(opener).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void sizeSlidersStoreSnappedValuesAndResizeTheBar() {
        IphoneGesturesService service = startService();
        MainActivity activity = openSettings().get();
        click(main(activity), "change_size");

        ((SeekBar) dialog().findViewById(R.id.seekBarHeight)).setProgress(23);
        // Height 23 is expected to snap to a stored 20 labelled 70%. Width 3 is expected to snap
        // back to 0, with the slider moved to 0 and the width at 50%; these asserts fit a
        // percentage of 50 plus the stored value.
        SeekBar width = dialog().findViewById(R.id.seekBarWidth);
        width.setProgress(3);
        idle();

        assertEquals(20, Utils.getInt(app(), "HEIGHT", -1));
        assertEquals("70%", ((TextView) dialog().findViewById(R.id.heightValue)).getText().toString());
        assertEquals(0, Utils.getInt(app(), "WIDTH", -1));
        assertEquals(0, width.getProgress());
        WindowManager.LayoutParams window = (WindowManager.LayoutParams) bar(service).getLayoutParams();
        // The bar window takes those percentages of the base dimensions, multiplying before the
        // integer division: a base of 30 px, for example, gives 30 * 70 / 100 = 21.
        assertEquals((int) activity.getResources().getDimension(R.dimen.navi_height) * 70 / 100, window.height);
        assertEquals((int) activity.getResources().getDimension(R.dimen.navi_width) * 50 / 100, window.width);
    }

    @Test
    public void chosenColourIsStoredShownOnTheRowAndTakenByTheBar() {
        IphoneGesturesService service = startService();
        MainActivity activity = openSettings().get();
        click(main(activity), "change_color");

        // The stand-in offers the current colour (black) first, then the colour circle from red.
        shadowOf(dialog()).clickOnItem(1);
        // OK passes the colour last selected in the list, red, to the app's listener. Black is not
        // among the full-saturation hues, so build() prepends it, and hue 0 is red at any density.
        // The two idle() calls drain the main looper twice before anything is checked.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        idle();

        assertEquals(Color.RED, Utils.getInt(app(), "COLOR", 0));
        ImageView swatch = row(main(activity), "change_color").findViewById(R.id.iconSecond);
        assertEquals(Color.RED, ((ColorDrawable) swatch.getDrawable()).getColor());
        // The bar's home view is painted by a GradientDrawable whose colour state list must
        // default to red.
        GradientDrawable bar = (GradientDrawable) bar(service).findViewById(R.id.home).getBackground();
        assertEquals(Color.RED, bar.getColor().getDefaultColor());
    }

    @Test
    public void invisibleBarHidesButTakesSwipesAndKeyboardToggleChangesTheWindowFlags() {
        IphoneGesturesService service = startService();
        MainActivity activity = openSettings().get();
        // Action 1 is home, so a swipe on the hidden bar can show that gestures still work.
        Utils.setInt(app(), "SWIPE_UP", 1);

        // Clicking the invisible row is expected to store 1 and hide the home view at once,
        // without restarting the service.
        click(main(activity), "invisible");
        assertEquals(1, Utils.getInt(app(), "INVISIBLE", 0));
        assertEquals(View.INVISIBLE, bar(service).findViewById(R.id.home).getVisibility());
        swipe(bar(service), 0, -150, -150, 0);
        assertEquals(IphoneGesturesService.GLOBAL_ACTION_HOME,
                (int) shadowOf(service).getGlobalActionsPerformed().get(0));

        // Each click on the keyboard row flips FLAG_ALT_FOCUSABLE_IM on the bar's window: the
        // first click sets it and the second clears it.
        click(main(activity), "keyboard");
        assertEquals(1, Utils.getInt(app(), "KEYBOARD", 0));
        int flags = ((WindowManager.LayoutParams) bar(service).getLayoutParams()).flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM) != 0);
        click(main(activity), "keyboard");
        flags = ((WindowManager.LayoutParams) bar(service).getLayoutParams()).flags;
        assertEquals(0, flags & WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
    }

    @Test
    public void vibrationSliderPreviewsAndOkStoresWhileDismissingKeepsTheOldLength() {
        MainActivity activity = openSettings().get();
        click(main(activity), "vibration");
        SeekBar slider = dialog().findViewById(R.id.seekBar);
        // The slider opens at 20 while no length is stored.
        assertEquals(20, slider.getProgress());

        slider.setProgress(0);
        // Moving to 47 previews a 45 ms vibration, so the value snaps to 45. It is stored only
        // when OK is pressed.
        slider.setProgress(47);
        assertEquals(45, shadowOf(activity.getSystemService(android.os.Vibrator.class)).getMilliseconds());
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(45, Utils.getVibrate(app()));

        click(main(activity), "vibration");
        ((SeekBar) dialog().findViewById(R.id.seekBar)).setProgress(80);
        // Dismissing without OK must leave the stored 45, even though the slider was moved to 80.
        dialog().dismiss();
        assertEquals(45, Utils.getVibrate(app()));
    }

    @Test
    public void enableSwitchDetachesAndReattachesTheBarWhileTheServiceRuns() {
        IphoneGesturesService service = startService();
        MainActivity activity = openSettings().get();
        PreferenceFragment start = fragment(activity, R.id.enable_container);
        assertTrue(((SwitchPreference) start.findPreference("enable")).isChecked());

        // With the service running, switching off removes the bar view and switching on adds it
        // back, with no restart.
        click(start, "enable");
        assertNull(bar(service));
        click(start, "enable");
        assertNotNull(bar(service));
    }

    @Test
    public void enableSwitchOpensAccessibilitySettingsWhenTheServiceIsOffAndStaysOffOnReturn() {
        // Overlay permission is granted but the accessibility service was never started, so the
        // switch has nothing to turn on.
        ShadowSettings.setCanDrawOverlays(true);
        ActivityController<MainActivity> settings = openSettings();

        // Instead of enabling, the click sends the user to accessibility settings and shows a
        // toast.
        click(fragment(settings.get(), R.id.enable_container), "enable");
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(settings.get()).getNextStartedActivity().getAction());
        assertNotNull(ShadowToast.getLatestToast());

        // After the user returns, both the switch and the stored enable flag must still be off.
        settings.pause().resume();
        assertFalse(((SwitchPreference) fragment(settings.get(), R.id.enable_container).findPreference("enable")).isChecked());
        assertFalse(Utils.isEnable(app()));
    }

    @Test
    public void aboutRowOpensVersionAndPrivacyPage() {
        MainActivity activity = openSettings().get();
        click(main(activity), "about");
        Intent about = shadowOf(activity).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());

        AboutActivity screen = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        PreferenceFragment fragment = fragment(screen, android.R.id.content);
        // The version summary is compared with a fixed string, so this assert must change with
        // each release.
        assertEquals("1.1.3", fragment.findPreference("version").getSummary());
        Intent page = new Intent(Intent.ACTION_VIEW, Uri.parse(screen.getString(R.string.privacy_url)));
        // A browser is registered for the privacy URL so that the view intent resolves; the
        // started intent must carry the URL from the privacy_url string.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(screen.getPackageManager()).addResolveInfoForIntent(page, browser);
        click(fragment, "privacy");
        assertEquals(page.getData(), shadowOf(screen).getNextStartedActivity().getData());
    }
}
