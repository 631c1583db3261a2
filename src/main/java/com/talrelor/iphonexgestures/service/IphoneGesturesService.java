/*
 * Runs an accessibility service that draws a small bar over other apps at the bottom centre of the
 * screen and turns swipes on it into system actions. Window-state events go to
 * onAccessibilityEvent, which tracks the current and the previous foreground activity so that
 * switchApp can jump back. Each gesture callback reads the action code the user stored for that
 * gesture and hands it to doAction, which vibrates and then dispatches to a global action, an
 * audio key or OpenAppActivity. Settings screens send broadcasts, and the receiver maps them to
 * resizing, recolouring, hiding, keyboard-flag changes or adding and removing the bar.
 * onServiceConnected has to run before the bar exists, because it sets mWindowManager and inflates
 * the view.
 */
package com.talrelor.iphonexgestures.service;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.RelativeLayout;

import com.talrelor.iphonexgestures.R;
import com.talrelor.iphonexgestures.activity.OpenAppActivity;
import com.talrelor.iphonexgestures.myview.OnSwipeListener;
import com.talrelor.iphonexgestures.util.Utils;

import java.lang.ref.WeakReference;

public class IphoneGesturesService extends AccessibilityService {

    /**
     * The what value of the message sent to mHandler, matched in MyHandler.handleMessage to reopen
     * the current app.
     */
    private static final int OPEN_APP = 2;
    /**
     * Package and activity class of the foreground app, as last accepted by onAccessibilityEvent;
     * both are empty until the first real activity arrives.
     */
    private String currentNameSwitch = "";
    private String currentActivitySwitch = "";

    /**
     * The app that was current before the last accepted change, and the target of switchApp; both
     * stay empty until the current app has changed at least once.
     */
    private String privNameSwitch = "";
    private String privActivitySwitch = "";
    /**
     * Package of the most recent event of any kind, including the launcher and systemui; switchApp
     * uses it to tell whether the home screen is showing.
     */
    private String packageName = "";

    private WindowManager mWindowManager;
    private Context mContext;

    @Override
    public void onCreate() {
        // Set here and cleared in onDestroy; many methods check it for null, so work that arrives
        // after destroy is skipped.
        mContext = this;

        // Actions sent by the settings screens; size and keyboard both lead to updateBackground,
        // which rebuilds the window params.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("talrelor.iphonexgestures.color");
        intentFilter.addAction("talrelor.iphonexgestures.invisible");
        intentFilter.addAction("talrelor.iphonexgestures.enable");
        intentFilter.addAction("talrelor.iphonexgestures.keyboard");
        intentFilter.addAction("talrelor.iphonexgestures.size");

        if (settingsReceiver != null) {
            registerReceiver(settingsReceiver, intentFilter);
            // Records the registration so that onDestroy unregisters only once; unregistering a
            // receiver that is not registered throws IllegalArgumentException.
            isRegistered = true;
        }
    }

    private boolean isRegistered;

    private BroadcastReceiver settingsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A null action is rejected here, before the equals chain below would throw on it.
            if (context == null || intent == null || intent.getAction() == null) {
                return;
            }
            String action = intent.getAction();
            if (action.equals("talrelor.iphonexgestures.size")) {
                updateBackground();
            } else if (action.equals("talrelor.iphonexgestures.color")) {
                updateHomeColor();
            } else if (action.equals("talrelor.iphonexgestures.invisible")) {
                makeInvisible();
            } else if (action.equals("talrelor.iphonexgestures.enable")) {
                // add and remove check mBarAttached, so repeated enable broadcasts are
                // harmless.
                if (Utils.isEnable(mContext)) {
                    addBarView();
                } else {
                    removeBarView();
                }
            } else if (action.equals("talrelor.iphonexgestures.keyboard")) {
                updateBackground();
            }
        }
    };


    /**
     * Reports whether the keyguard is showing, as given by KeyguardManager.isKeyguardLocked.
     */
    private boolean isLock() {
        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        return keyguardManager.isKeyguardLocked();
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (mContext == null || event == null || event.getPackageName() == null || event.getClassName() == null) {
            return;
        }
        // Stored for every event, before the activity check, so switchApp also sees launcher and
        // system windows.
        packageName = event.getPackageName().toString();
        String nameActivity = event.getClassName().toString();
        // Window-state events also come from dialogs and other windows; building a component from
        // the event's class name lets isActivity keep only declared activities.
        ComponentName componentName = new ComponentName(
                packageName,
                nameActivity
        );

        // Remember the previously used app so it can be switched back to
        if (isActivity(componentName)) {
            // Only a move to a different, ordinary app shifts current into previous. Example: app
            // A, then the launcher, then app B leaves A as previous and B as current, because the
            // launcher step is skipped. Moving between activities inside B changes nothing, so the
            // activity of B that was seen first is the one kept.
            if (!currentNameSwitch.equals(packageName) &&
                    !Utils.isHomeScreen(this, packageName) &&
                    !packageName.equals("com.android.systemui")) {
                privNameSwitch = currentNameSwitch;
                privActivitySwitch = currentActivitySwitch;
                currentNameSwitch = packageName;
                currentActivitySwitch = nameActivity;
            }
        }
    }

    /**
     * Asks PackageManager whether the component is a declared activity; getActivityInfo throws
     * NameNotFoundException for any other class, and that is caught and yields false.
     */
    private boolean isActivity(ComponentName componentName) {
        boolean isActivity = false;
        try {
            ActivityInfo activityInfo = getPackageManager().getActivityInfo(componentName, 0);
            isActivity = activityInfo != null;
        } catch (Exception e) {
        }
        return isActivity;
    }

    @Override
    public void onInterrupt() {
    }

    @Override
    protected void onServiceConnected() {
        AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        // Only window-state changes are delivered, and that is all onAccessibilityEvent needs to
        // follow the foreground activity.
        info.eventTypes = AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED;
        info.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;
        info.flags = AccessibilityServiceInfo.FLAG_RETRIEVE_INTERACTIVE_WINDOWS;
        setServiceInfo(info);
        // Must be set before createBarView, because addBarView does nothing while the window
        // manager is null.
        mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        createBarView();
    }

    private void captureScreen() {
        // Sends code 6 to OpenAppActivity for the screenshot; FLAG_ACTIVITY_NEW_TASK is required
        // to start an activity from a service context.
        Intent intent = new Intent(this, OpenAppActivity.class);
        intent.putExtra("SET_APP", 6);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private void mediaPrevious() {
        AudioManager audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        // Sends a previous-track key-down through AudioManager to the active media session;
        // nothing is sent if the service lookup returns null.
        KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        if (audioManager != null) audioManager.dispatchMediaKeyEvent(event);
    }

    private void mediaNext() {
        KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT);
        AudioManager audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) audioManager.dispatchMediaKeyEvent(event);
    }

    private void volumeUp() {
        AudioManager audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            // ADJUST_SAME with FLAG_SHOW_UI only shows the volume panel for music. The next call
            // raises whichever stream the system treats as active and plays a feedback sound.
            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI);
            audioManager.adjustVolume(AudioManager.ADJUST_RAISE, AudioManager.FLAG_PLAY_SOUND);
        }
    }

    private void volumeDown() {
        AudioManager audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI);
            audioManager.adjustVolume(AudioManager.ADJUST_LOWER, AudioManager.FLAG_PLAY_SOUND);
        }
    }

    // action is the user's setting for the gesture, key identifies the gesture for the app launcher
    private void doAction(int action, int key) {
        // Zero is the stored default for a gesture that was never set, so it does not vibrate and
        // matches no case; codes above 14 vibrate but do nothing.
        if (action > 0) {
            Utils.vibrate(this, Utils.getVibrate(this));
        }
        switch (action) {
            case 1:
                performGlobalAction(GLOBAL_ACTION_HOME);
                break;
            case 2:
                performGlobalAction(GLOBAL_ACTION_BACK);
                break;
            case 3:
                performGlobalAction(GLOBAL_ACTION_RECENTS);
                break;
            case 4:
                volumeUp();
                break;
            case 5:
                volumeDown();
                break;
            case 6:
                mediaNext();
                break;
            case 7:
                mediaPrevious();
                break;
            case 8:
                performGlobalAction(GLOBAL_ACTION_POWER_DIALOG);
                break;
            case 9:
                performGlobalAction(GLOBAL_ACTION_NOTIFICATIONS);
                break;
            case 10:
                performGlobalAction(GLOBAL_ACTION_QUICK_SETTINGS);
                break;
            case 11:
                captureScreen();
                break;
            case 12:
                // Key tells OpenAppActivity which gesture's app setting to use; for example, a
                // swipe left passes 1. The gesture callbacks pass only 0 to 5 and 7 to 9, so code
                // 6 stays free for captureScreen.
                Intent intent = new Intent(this, OpenAppActivity.class);
                intent.putExtra("SET_APP", key);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                break;
            case 13:
                performGlobalAction(GLOBAL_ACTION_TOGGLE_SPLIT_SCREEN);
                break;
            case 14:
                switchApp();
                break;
        }
    }

    private void switchApp() {
        // mContext is null after onDestroy, and then nothing is launched.
        if (privNameSwitch == null || privActivitySwitch == null || mContext == null) {
            return;
        }
        if (Utils.isHomeScreen(this, packageName)) {
            // From the home screen, reopen the current app after a short delay
            performGlobalAction(GLOBAL_ACTION_RECENTS);
            // The hasMessages check stops repeated gestures within the 50 ms delay from queueing
            // more than one reopen.
            if (mHandler != null && !mHandler.hasMessages(OPEN_APP)) {
                mHandler.sendEmptyMessageDelayed(OPEN_APP, 50);
            }
        } else {
            try {
                // From inside an app, this jumps to the previous app's last recorded activity. If
                // starting it throws, for example because the activity is not exported, it falls
                // back to the package's launcher intent.
                ComponentName componentName = new ComponentName(
                        privNameSwitch,
                        privActivitySwitch
                );
                Intent intent = new Intent();
                intent.setComponent(componentName);
                // CLEAR_TOP reuses an existing instance of the activity in its task, clearing the
                // activities above it, instead of stacking another copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } catch (Exception e) {
                Intent intent = mContext.getPackageManager().getLaunchIntentForPackage(privNameSwitch);
                if (intent != null) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            }
        }
    }

    /**
     * Static with a weak reference, so a delayed message still in the queue does not keep a
     * destroyed service alive; a null reference just drops the message.
     */
    private static class MyHandler extends Handler {
        private final WeakReference<IphoneGesturesService> mService;

        public MyHandler(IphoneGesturesService service) {
            mService = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            IphoneGesturesService iphoneGesturesService = mService.get();
            if (iphoneGesturesService == null) {
                return;
            }
            switch (msg.what) {
                case OPEN_APP:
                    try {
                        // Uses the current app rather than the previous one, because when the home
                        // screen is showing, the current app is the one the user last left.
                        ComponentName componentName = new ComponentName(
                                iphoneGesturesService.currentNameSwitch,
                                iphoneGesturesService.currentActivitySwitch
                        );

                        Intent intent = new Intent();
                        intent.setComponent(componentName);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        iphoneGesturesService.startActivity(intent);
                    } catch (Exception e) {
                        Intent intent = iphoneGesturesService.getPackageManager().getLaunchIntentForPackage(
                                iphoneGesturesService.currentNameSwitch);
                        if (intent != null) {
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                            iphoneGesturesService.startActivity(intent);
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Root of the overlay window; home is the pill inside it whose size, colour and visibility the
     * settings change.
     */
    private RelativeLayout mBarView;
    private RelativeLayout home;
    /**
     * True only between a successful addView and the matching removeView, so add and remove stay
     * paired.
     */
    private boolean mBarAttached = false;
    private final MyHandler mHandler = new MyHandler(this);


    private void createBarView() {
        // Inflated with no parent, so the root's XML layout params are ignored. The window size
        // comes from createBarLayoutParams.
        mBarView = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.home_bar, null);
        // OnSwipeListener turns touches into these callbacks. Each one reads the action stored
        // under its own settings key and passes a fixed gesture key, which only case 12 of
        // doAction uses.
        mBarView.setOnTouchListener(new OnSwipeListener(this) {
            @Override
            public void swipeLeft() {
                super.swipeLeft();
                doAction(Utils.getInt(mContext, "SWIPE_LEFT", 0), 1);
            }

            @Override
            public void swipeUp() {
                super.swipeUp();
                doAction(Utils.getInt(mContext, "SWIPE_UP", 0), 0);
            }

            @Override
            public void swipeRight() {
                super.swipeRight();
                doAction(Utils.getInt(mContext, "SWIPE_RIGHT", 0), 2);
            }

            @Override
            public void swipeLeftDown() {
                super.swipeLeftDown();
                doAction(Utils.getInt(mContext, "LEFT_DOWN", 0), 4);
            }

            @Override
            public void swipeRightDown() {
                super.swipeRightDown();
                doAction(Utils.getInt(mContext, "RIGHT_DOWN", 0), 5);
            }

            @Override
            public void swipeUpDown() {
                super.swipeUpDown();
                doAction(Utils.getInt(mContext, "UP_DOWN", 0), 3);
            }

            @Override
            public void longSwipeLeft() {
                super.longSwipeLeft();
                doAction(Utils.getInt(mContext, "LEFT_HOLD", 0), 8);
            }

            @Override
            public void longSwipeRight() {
                super.longSwipeRight();
                doAction(Utils.getInt(mContext, "RIGHT_HOLD", 0), 9);
            }

            @Override
            public void longSwipeUp() {
                super.longSwipeUp();
                doAction(Utils.getInt(mContext, "UP_HOLD", 0), 7);
            }
        });
        home = mBarView.findViewById(R.id.home);
        // A bar the user made invisible stays hidden when the service starts again.
        makeInvisible();
        addBarView();
    }

    private void makeInvisible() {
        if (home == null || mContext == null) {
            return;
        }
        // Any stored value other than 1 shows the pill; INVISIBLE keeps its layout space, and the
        // overlay window still takes the swipes.
        home.setVisibility(Utils.getInt(mContext, "INVISIBLE", 0) == 1 ? View.INVISIBLE : View.VISIBLE);
    }

    private void updateHomeBackground() {
        if (mContext == null || home == null) {
            return;
        }
        // Changes the existing params object in place rather than calling setLayoutParams.
        ViewGroup.LayoutParams homeLayoutParams = home.getLayoutParams();
        // With the defaults HEIGHT 25 and WIDTH 25, height is 75 times navi_height divided by 400,
        // about 19 percent of it, and width is 75 percent of navi_width, so the pill is as wide as
        // the window and a quarter as tall.
        homeLayoutParams.height = (int) ((Utils.getInt(mContext, "HEIGHT", 25) + 50) *
                getResources().getDimension(R.dimen.navi_height)) / 400;
        homeLayoutParams.width = (int) ((Utils.getInt(mContext, "WIDTH", 25) + 50) *
                getResources().getDimension(R.dimen.navi_width)) / 100;
        updateHomeColor();
    }

    private void updateHomeColor() {
        if (mContext == null || home == null) {
            return;
        }
        GradientDrawable gd = new GradientDrawable();
        // Falls back to the black colour resource when no colour is stored; the corner radius of
        // 15 is in pixels.
        gd.setColor(Utils.getInt(mContext, "COLOR", mContext.getResources().getColor(R.color.black)));
        gd.setCornerRadius(15);
        home.setBackground(gd);
    }

    private void updateBackground() {
        // updateViewLayout throws if the view is not attached, hence the mBarAttached check; the
        // overlay permission is checked again on each call.
        if (mBarAttached && mBarView != null && mWindowManager != null && Utils.canDrawOverlays(this)) {
            mWindowManager.updateViewLayout(mBarView, createBarLayoutParams());
        }
        updateHomeBackground();
    }

    public void addBarView() {
        // mBarAttached is still false while updateBackground runs, so only the bar's size
        // and color are refreshed there. addView has just applied fresh window params. The flag is
        // set last, after the view is really in the window manager.
        if (!mBarAttached && mBarView != null && mWindowManager != null && Utils.canDrawOverlays(this)) {
            mWindowManager.addView(mBarView, createBarLayoutParams());
            updateBackground();
            mBarAttached = true;
        }
    }

    public void removeBarView() {
        // Unlike addBarView, this does not check overlay permission, so an attached bar can still
        // be removed after the permission is withdrawn.
        if (mBarAttached && mBarView != null && mWindowManager != null) {
            mWindowManager.removeView(mBarView);
            mBarAttached = false;
        }
    }

    private WindowManager.LayoutParams createBarLayoutParams() {
        if (mContext == null) {
            return null;
        }
        int windowType;
        // Android 8 and later require TYPE_APPLICATION_OVERLAY for windows drawn by apps, and
        // earlier versions use TYPE_SYSTEM_ALERT.
        if (Utils.isOreoUp()) {
            windowType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            windowType = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }
        // With the keyboard setting at 1, FLAG_ALT_FOCUSABLE_IM is added, which changes how the
        // bar is layered against the on-screen keyboard. Both variants keep NOT_FOCUSABLE, so key
        // input stays with the app underneath, and LAYOUT_NO_LIMITS lets the window extend past
        // the screen bounds.
        int flags = Utils.getInt(mContext, "KEYBOARD", 0) == 1 ? WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE : WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        final WindowManager.LayoutParams rlp;
        // At the defaults, both sizes are (25 + 50) / 100, so the window is 75 percent of the
        // navi_width and navi_height dimensions; each dimension is cast to int before the
        // multiply.
        rlp = new WindowManager.LayoutParams(((int) getResources().getDimension(R.dimen.navi_width)) *
                (Utils.getInt(mContext, "WIDTH", 25) + 50) / 100,
                ((int) getResources().getDimension(R.dimen.navi_height)) * (Utils.getInt(mContext, "HEIGHT", 25) + 50) / 100,
                windowType, flags, PixelFormat.TRANSLUCENT);
        // Bottom-centre gravity keeps the bar on the lower edge of the screen, centred, whatever
        // its size.
        rlp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        return rlp;
    }

    @Override
    public void onDestroy() {
        // The bar is removed before mContext is cleared; the mBarAttached guard in removeBarView
        // makes the second call below a no-op.
        removeBarView();
        mContext = null;
        if (settingsReceiver != null && isRegistered) {
            unregisterReceiver(settingsReceiver);
            isRegistered = false;
        }
        removeBarView();
        super.onDestroy();
    }
}
