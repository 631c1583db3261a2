/*
 * Shows one switch that controls the gesture feature. Each time the screen resumes, the switch and
 * the stored "ENABLE" flag are set from two checks: whether the accessibility service is running
 * and whether overlays may be drawn. A tap flips the stored flag; when the service is already
 * running it is told through a broadcast, otherwise the user is sent to the system accessibility
 * settings with a toast explaining what to turn on. Returning from those settings resumes the
 * fragment, which re-reads both checks.
 */
package com.talrelor.iphonexgestures.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talrelor.iphonexgestures.R;
import com.talrelor.iphonexgestures.util.Utils;

public class EnableFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener {
    private SwitchPreference enable;
    private Context mContext;

    /**
     * Both onAttach overloads store the context so mContext is set on platform versions that call
     * only one of them.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = activity;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.start_fragment);

        enable = (SwitchPreference) findPreference("enable");
        enable.setOnPreferenceClickListener(this);
    }

    /**
     * The list may be absent from the view, hence the null check before hiding its scroll bar and
     * dividers.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        ListView list = view.findViewById(android.R.id.list);
        if (list != null) {
            list.setVerticalScrollBarEnabled(false);
            list.setDivider(null);
        }
    }

    /**
     * Runs on every return to the screen, so the stored "ENABLE" value always mirrors the current
     * service and permission state rather than the last tap.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (mContext != null) {
            if (!Utils.isServiceRunning(mContext)){
                enable.setChecked(false);
                enable.setSummary("  " + getString(R.string.enable_off));
                Utils.setInt(mContext, "ENABLE", 0);
            } else {
                enable.setChecked(true);
                enable.setSummary("  " + getString(R.string.enable_on));
                Utils.setInt(mContext, "ENABLE", 1);
            }
            // Checked after the service state so it wins: without overlay permission the switch is
            // forced off and greyed out even when the service is running.
            if (!Utils.canDrawOverlays(mContext)) {
                enable.setChecked(false);
                enable.setSummary("  " + getString(R.string.enable_off));
                Utils.setInt(mContext, "ENABLE", 0);
                enable.setEnabled(false);
            } else {
                enable.setEnabled(true);
            }
        }
    }

    /**
     * Builds a long, vertically centred toast from a custom layout; the text asks the user to
     * activate or deactivate depending on whether the service is running at the moment it is
     * shown.
     */
    private void showToast() {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View layout = inflater.inflate(R.layout.toast,
                (ViewGroup) getActivity().findViewById(R.id.toast_layout_root));

        TextView text = layout.findViewById(R.id.text);
        String textToShow;
        if (!Utils.isServiceRunning(mContext)) {
            textToShow = getString(R.string.please_click) + " "
                    + getString(R.string.app_name) + " "
                    + getString(R.string.to_active);
        } else {
            textToShow = getString(R.string.please_click) + " "
                    + getString(R.string.app_name) + " "
                    + getString(R.string.to_deactivate);
        }
        text.setText(textToShow);

        Toast toast = new Toast(getActivity());
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        toast.show();
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        if (mContext == null) return true;

        // The branch follows the stored flag from Utils.isEnable, not the switch's checked state.
        if (preference == enable){
            if (Utils.isEnable(mContext)) {
                Utils.setInt(mContext, "ENABLE", 0);
                Utils.sendBroadcast(mContext, "talrelor.iphonexgestures.enable");
            } else {
                Utils.setInt(mContext, "ENABLE", 1);
                // A running service learns of the change through the broadcast; if it is not
                // running, the flag is still saved as 1 and the user must start the service from
                // accessibility settings.
                if (Utils.isServiceRunning(mContext)){
                    Utils.sendBroadcast(mContext, "talrelor.iphonexgestures.enable");
                } else {
                    Intent intent = new Intent(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS);
                    startActivity(intent);
                    // Reached only when the service is not running, so the toast shows the
                    // activation wording.
                    showToast();
                }
            }
        }

        return true;
    }
}
