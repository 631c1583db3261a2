/*
 * Shows the about screen built from an XML preference resource. The version entry gets a fixed
 * summary string, and tapping the privacy entry hands the host activity to Utils.launchPrivacy.
 */
package com.talrelor.iphonexgestures.fragment;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.support.annotation.Nullable;

import com.talrelor.iphonexgestures.R;
import com.talrelor.iphonexgestures.util.Utils;

public class AboutFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener {
    private PreferenceScreen privacy;
    private PreferenceScreen version;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.about_fragment);

        privacy = (PreferenceScreen) findPreference("privacy");
        privacy.setOnPreferenceClickListener(this);

        version = (PreferenceScreen) findPreference("version");
        // The version text is a literal here, not read from the installed package.
        version.setSummary("1.1.3");
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Guards against clicks that arrive after the fragment has left its activity; true still
        // marks the click as handled.
        if (getActivity() == null) return true;

        if (preference == privacy){
            Utils.launchPrivacy(getActivity());
        }
        return true;
    }
}
