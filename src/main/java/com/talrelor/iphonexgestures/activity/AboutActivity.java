/*
 * Shows the about screen by putting an AboutFragment into the window's content on a first start;
 * after a re-creation the fragment manager restores that fragment itself, so none is added twice.
 */
package com.talrelor.iphonexgestures.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.talrelor.iphonexgestures.fragment.AboutFragment;

public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new AboutFragment())
                    .commit();
        }
    }
}
