package com.talrelor.iphonexgestures.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;

import com.talrelor.iphonexgestures.R;
import com.talrelor.iphonexgestures.fragment.EnableFragment;
import com.talrelor.iphonexgestures.fragment.MainFragment;
import com.talrelor.iphonexgestures.util.Utils;

/**
 * The settings screen: the enable switch above the list of gestures and bar settings.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(R.id.enable_container, new EnableFragment())
                    .replace(R.id.main_container, new MainFragment())
                    .commit();
        }
        // EnableFragment keeps the switch disabled until the app may draw over other apps.
        if (!Utils.canDrawOverlays(this)) {
            startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName())));
        }
    }
}
