/*
 * Opens something for a gesture without showing a screen of its own. It reads the SET_APP code
 * from the incoming intent and, for most codes, looks up the package that AppActivity saved for
 * that gesture and starts that package's launch intent. For code 6 it starts ScreenCaptureActivity
 * if write storage permission is held, and otherwise requests that permission. onResume finishes
 * the activity, so it closes on its first resume after onCreate has started the target.
 */
package com.talrelor.iphonexgestures.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;

import com.talrelor.iphonexgestures.screenshot.ScreenCaptureActivity;
import com.talrelor.iphonexgestures.util.Utils;

public class OpenAppActivity extends Activity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The guard means nothing is opened when the activity has no intent.
        if(getIntent() != null) {
            // Codes 0 to 5 and 7 to 9 match AppActivity's from values and read the same preference
            // keys. 6 starts a screenshot. A missing extra is treated as 0.
            int open = getIntent().getIntExtra("SET_APP", 0);
            String packageName;
            if(open == 4) {
                packageName = Utils.getData(OpenAppActivity.this, "LEFT_DOWN_APP", "");
                // If the saved package is empty or has no launcher entry,
                // getLaunchIntentForPackage returns null and the failed start is absorbed by the
                // catch, so nothing opens.
                try {
                    Intent launchIntent = getPackageManager()
                            .getLaunchIntentForPackage(packageName);
                    startActivity(launchIntent);
                }catch (Exception e) {

                }
            }else if(open == 0) {
                packageName = Utils.getData(OpenAppActivity.this, "SWIPE_UP_APP", "");
                try {
                    Intent launchIntent = getPackageManager()
                            .getLaunchIntentForPackage(packageName);
                    startActivity(launchIntent);
                }catch (Exception e) {

                }
            }else if(open == 1) {
                packageName = Utils.getData(OpenAppActivity.this, "SWIPE_LEFT_APP", "");
                try {
                    Intent launchIntent = getPackageManager()
                            .getLaunchIntentForPackage(packageName);
                    startActivity(launchIntent);
                }catch (Exception e) {

                }
            }else if(open == 2) {
                packageName = Utils.getData(OpenAppActivity.this, "SWIPE_RIGHT_APP", "");
                try {
                    Intent launchIntent = getPackageManager()
                            .getLaunchIntentForPackage(packageName);
                    startActivity(launchIntent);
                }catch (Exception e) {

                }
            }else if(open == 6) {
                // With the permission held, the capture screen starts right away. Without it, only
                // the permission prompt is shown in this call, with request code 1.
                if(Utils.hasPermission(getApplicationContext(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    Intent intent = new Intent(OpenAppActivity.this, ScreenCaptureActivity.class);
                    startActivity(intent);
                } else {
                    String[] permissions = {android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
                    ActivityCompat.requestPermissions(OpenAppActivity.this, permissions, 1);
                }
            }else if(open == 5) {
                packageName = Utils.getData(OpenAppActivity.this, "FAST_SWIPE_APP", "");
                try {
                    Intent launchIntent = getPackageManager()
                            .getLaunchIntentForPackage(packageName);
                    startActivity(launchIntent);
                }catch (Exception e) {

                }
            }else if(open == 3) {
                packageName = Utils.getData(OpenAppActivity.this, "UP_DOWN_APP", "");
                try {
                    Intent launchIntent = getPackageManager()
                            .getLaunchIntentForPackage(packageName);
                    startActivity(launchIntent);
                }catch (Exception e) {

                }
            }else if(open == 7 || open == 8 || open == 9) {
                // The nested conditional picks the key from the code. For example, open 8 reads
                // "LEFT_HOLD_APP" and open 9 falls through to "RIGHT_HOLD_APP".
                packageName = Utils.getData(OpenAppActivity.this,
                        open == 7 ? "UP_HOLD_APP" : open == 8 ? "LEFT_HOLD_APP" : "RIGHT_HOLD_APP", "");
                try {
                    Intent launchIntent = getPackageManager()
                            .getLaunchIntentForPackage(packageName);
                    startActivity(launchIntent);
                }catch (Exception e) {

                }
            }

        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Finishing on resume closes this activity once the target has been started, leaving the
        // opened app or capture screen in front.
        finish();
    }
}
