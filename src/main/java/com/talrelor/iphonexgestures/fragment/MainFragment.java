/*
 * Settings screen that lets the user pick an action for each of nine gesture list preferences and
 * edit the size, color, vibration, keyboard and invisible options, all stored through Utils.
 * onCreate binds the preferences from R.xml.main_fragment, sending gesture lists to
 * onPreferenceChange and the other items to onPreferenceClick. onResume then repaints the lists
 * and the color icon from the stored values through updateUI. Choosing action 12 opens AppActivity
 * instead of storing anything, and the lists resync when this fragment resumes. The dialogs write
 * straight to Utils and send broadcasts named for the changed setting; mContext, set in onAttach,
 * is the host MainActivity that every call uses.
 */
package com.talrelor.iphonexgestures.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.talrelor.iphonexgestures.R;
import com.talrelor.iphonexgestures.activity.AboutActivity;
import com.talrelor.iphonexgestures.activity.AppActivity;
import com.talrelor.iphonexgestures.activity.MainActivity;
import com.talrelor.iphonexgestures.myview.CheckBoxPreferenceIcon;
import com.talrelor.iphonexgestures.myview.ListPreferenceIcon;
import com.talrelor.iphonexgestures.myview.PreferenceScreenIcon;
import com.talrelor.iphonexgestures.myview.PreferenceScreenIconColor;
import com.talrelor.iphonexgestures.util.Utils;
import com.flask.colorpicker.ColorPickerView;
import com.flask.colorpicker.OnColorSelectedListener;
import com.flask.colorpicker.builder.ColorPickerClickListener;
import com.flask.colorpicker.builder.ColorPickerDialogBuilder;

public class MainFragment extends PreferenceFragment implements
        Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {

    /**
     * Checkbox items handled in onPreferenceClick; each toggles a 0/1 integer stored in Utils
     * rather than relying on the checkbox's own saved value.
     */
    private CheckBoxPreferenceIcon invisible, keyboard;
    /**
     * Color item whose second icon is a ColorDrawable of the stored COLOR, refreshed in onResume
     * and after OK in the color picker.
     */
    private PreferenceScreenIconColor change_color;
    /**
     * Gesture list preferences; each is paired with one stored integer key and one stored app key
     * in updateUI and onPreferenceChange.
     */
    private ListPreferenceIcon swipe_up, swipe_left, swipe_right, up_down, right_down, left_down, up_hold, left_hold, right_hold;
    private PreferenceScreenIcon change_size, vibration, about;
    /**
     * Host activity cast in onAttach; every Utils call, resource lookup and dialog here uses it,
     * so it must be set before onResume or any click runs.
     */
    private MainActivity mContext;
    /**
     * Working values shared between each dialog's setup and its anonymous listeners, which is why
     * they are fields and not locals; vibrateLength is only written to storage when OK is pressed.
     */
    private int vibrateLength = 0, height = 0, width = 0;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the lookups below; each findPreference key has to exist in this XML with
        // the matching custom type, or the cast or the listener call fails.
        addPreferencesFromResource(R.xml.main_fragment);

        // The lists get no initial value or summary here; updateUI fills them in onResume, after
        // mContext is known.
        swipe_up = (ListPreferenceIcon) findPreference("swipe_up");
        swipe_up.setOnPreferenceChangeListener(this);
        swipe_left = (ListPreferenceIcon) findPreference("swipe_left");
        swipe_left.setOnPreferenceChangeListener(this);
        swipe_right = (ListPreferenceIcon) findPreference("swipe_right");
        swipe_right.setOnPreferenceChangeListener(this);

        up_down = (ListPreferenceIcon) findPreference("up_down");
        up_down.setOnPreferenceChangeListener(this);
        right_down = (ListPreferenceIcon) findPreference("right_down");
        right_down.setOnPreferenceChangeListener(this);
        left_down = (ListPreferenceIcon) findPreference("left_down");
        left_down.setOnPreferenceChangeListener(this);

        up_hold = (ListPreferenceIcon) findPreference("up_hold");
        up_hold.setOnPreferenceChangeListener(this);
        left_hold = (ListPreferenceIcon) findPreference("left_hold");
        left_hold.setOnPreferenceChangeListener(this);
        right_hold = (ListPreferenceIcon) findPreference("right_hold");
        right_hold.setOnPreferenceChangeListener(this);

        // Non-list items use click listeners because they open dialogs, toggle flags or start an
        // activity rather than take a new value.
        change_size = (PreferenceScreenIcon) findPreference("change_size");
        change_size.setOnPreferenceClickListener(this);
        change_color = (PreferenceScreenIconColor) findPreference("change_color");
        change_color.setOnPreferenceClickListener(this);
        invisible = (CheckBoxPreferenceIcon) findPreference("invisible");
        invisible.setOnPreferenceClickListener(this);
        keyboard = (CheckBoxPreferenceIcon) findPreference("keyboard");
        keyboard.setOnPreferenceClickListener(this);
        vibration = (PreferenceScreenIcon) findPreference("vibration");
        vibration.setOnPreferenceClickListener(this);
        about = (PreferenceScreenIcon) findPreference("about");
        about.setOnPreferenceClickListener(this);
    }

    /**
     * Repaints all nine gesture lists from storage: the stored int, default 0, is used as an index
     * into both listValues and listEntries, so it must stay inside those arrays or the lookup
     * throws. For example, a stored SWIPE_UP of 3 selects listValues[3] and shows listEntries[3]
     * as the summary. Only action 12 shows a second icon, taken from the app stored under the
     * matching _APP key; any other action clears it so a stale app icon does not linger.
     */
    private void updateUI() {

        int action = Utils.getInt(mContext, "SWIPE_UP", 0);
        swipe_up.setValue(mContext.getResources().getStringArray(R.array.listValues)[action]);
        swipe_up.setSummary(mContext.getResources().getStringArray(R.array.listEntries)[action]);
        if (action == 12) {
            swipe_up.setIconSecond(Utils.getAppIcon(mContext, Utils.getData(mContext, "SWIPE_UP_APP", "")));
        } else {
            swipe_up.setIconSecond(null);
        }
        action = Utils.getInt(mContext, "SWIPE_LEFT", 0);
        swipe_left.setValue(mContext.getResources().getStringArray(R.array.listValues)[action]);
        swipe_left.setSummary(mContext.getResources().getStringArray(R.array.listEntries)[action]);
        if (action == 12) {
            swipe_left.setIconSecond(Utils.getAppIcon(mContext, Utils.getData(mContext, "SWIPE_LEFT_APP", "")));
        } else {
            swipe_left.setIconSecond(null);
        }
        action = Utils.getInt(mContext, "SWIPE_RIGHT", 0);
        swipe_right.setValue(mContext.getResources().getStringArray(R.array.listValues)[action]);
        swipe_right.setSummary(mContext.getResources().getStringArray(R.array.listEntries)[action]);
        if (action == 12) {
            swipe_right.setIconSecond(Utils.getAppIcon(mContext, Utils.getData(mContext, "SWIPE_RIGHT_APP", "")));
        } else {
            swipe_right.setIconSecond(null);
        }
        action = Utils.getInt(mContext, "UP_DOWN", 0);
        up_down.setValue(mContext.getResources().getStringArray(R.array.listValues)[action]);
        up_down.setSummary(mContext.getResources().getStringArray(R.array.listEntries)[action]);
        if (action == 12) {
            up_down.setIconSecond(Utils.getAppIcon(mContext, Utils.getData(mContext, "UP_DOWN_APP", "")));
        } else {
            up_down.setIconSecond(null);
        }

        action = Utils.getInt(mContext, "LEFT_DOWN", 0);
        left_down.setValue(mContext.getResources().getStringArray(R.array.listValues)[action]);
        left_down.setSummary(mContext.getResources().getStringArray(R.array.listEntries)[action]);
        if (action == 12) {
            left_down.setIconSecond(Utils.getAppIcon(mContext, Utils.getData(mContext, "LEFT_DOWN_APP", "")));
        } else {
            left_down.setIconSecond(null);
        }
        action = Utils.getInt(mContext, "RIGHT_DOWN", 0);
        right_down.setValue(mContext.getResources().getStringArray(R.array.listValues)[action]);
        right_down.setSummary(mContext.getResources().getStringArray(R.array.listEntries)[action]);
        if (action == 12) {
            // This list reads its app from FAST_SWIPE_APP, the same key onPreferenceChange clears
            // for this list, so the two places must be changed together.
            right_down.setIconSecond(Utils.getAppIcon(mContext, Utils.getData(mContext, "FAST_SWIPE_APP", "")));
        } else {
            right_down.setIconSecond(null);
        }

        action = Utils.getInt(mContext, "UP_HOLD", 0);
        up_hold.setValue(mContext.getResources().getStringArray(R.array.listValues)[action]);
        up_hold.setSummary(mContext.getResources().getStringArray(R.array.listEntries)[action]);
        if (action == 12) {
            up_hold.setIconSecond(Utils.getAppIcon(mContext, Utils.getData(mContext, "UP_HOLD_APP", "")));
        } else {
            up_hold.setIconSecond(null);
        }
        action = Utils.getInt(mContext, "LEFT_HOLD", 0);
        left_hold.setValue(mContext.getResources().getStringArray(R.array.listValues)[action]);
        left_hold.setSummary(mContext.getResources().getStringArray(R.array.listEntries)[action]);
        if (action == 12) {
            left_hold.setIconSecond(Utils.getAppIcon(mContext, Utils.getData(mContext, "LEFT_HOLD_APP", "")));
        } else {
            left_hold.setIconSecond(null);
        }
        action = Utils.getInt(mContext, "RIGHT_HOLD", 0);
        right_hold.setValue(mContext.getResources().getStringArray(R.array.listValues)[action]);
        right_hold.setSummary(mContext.getResources().getStringArray(R.array.listEntries)[action]);
        if (action == 12) {
            right_hold.setIconSecond(Utils.getAppIcon(mContext, Utils.getData(mContext, "RIGHT_HOLD_APP", "")));
        } else {
            right_hold.setIconSecond(null);
        }
    }

    /**
     * Both attach overloads set mContext so it is filled in whichever one the platform calls; the
     * cast throws if the host is not a MainActivity.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = (MainActivity) context;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Guards against a null activity so an existing mContext is not overwritten with null.
        if (activity != null) {
            mContext = (MainActivity) activity;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Guards against running before onCreate or onAttach has set these fields; the color
        // defaults to the black resource when COLOR was never saved.
        if (change_color != null && mContext != null) {
            change_color.setIconSecond(new ColorDrawable(
                    Utils.getInt(mContext, "COLOR", mContext.getResources().getColor(R.color.black))));
        }
        // Runs on every resume, including the return from AppActivity after action 12, so the
        // lists show whatever that activity stored.
        updateUI();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The preference list may be missing from the view, hence the null check before hiding its
        // scroll bar and divider.
        ListView listView = view.findViewById(android.R.id.list);
        if (listView != null) {
            listView.setVerticalScrollBarEnabled(false);
            listView.setDivider(null);
        }
    }

    /**
     * Each branch either hands action 12 to AppActivity or stores the new action and clears that
     * gesture's app key, so a later switch back to 12 starts from no app. The new value must parse
     * as an integer, or parseInt throws NumberFormatException, and it doubles as the index into
     * listValues and listEntries. Returning true lets the framework accept the change; for 12
     * nothing is stored here, and updateUI on resume restores the list from Utils.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {

        int value = Integer.parseInt(newValue.toString());
        if (preference == swipe_up) {
            // The "from" extra tells AppActivity which gesture it is picking for; each branch
            // passes its own number, and these must match what AppActivity expects.
            if(value == 12){
                Intent intent = new Intent(mContext, AppActivity.class);
                intent.putExtra("from", 0);
                startActivity(intent);
            }
            else{
                Utils.setInt(mContext, "SWIPE_UP", value);
                Utils.setData(mContext, "SWIPE_UP_APP", "");

                // Sets value, summary and icon right away so the list shows the choice without
                // waiting for the next onResume.
                swipe_up.setValue(mContext.getResources().getStringArray(R.array.listValues)[value]);
                swipe_up.setSummary(mContext.getResources().getStringArray(R.array.listEntries)[value]);
                swipe_up.setIconSecond(null);
            }
        } else if (preference == swipe_left) {
            if(value == 12){
                Intent intent = new Intent(mContext, AppActivity.class);
                intent.putExtra("from", 1);
                startActivity(intent);
            }
            else{
                Utils.setInt(mContext, "SWIPE_LEFT", value);
                Utils.setData(mContext, "SWIPE_LEFT_APP", "");

                swipe_left.setValue(mContext.getResources().getStringArray(R.array.listValues)[value]);
                swipe_left.setSummary(mContext.getResources().getStringArray(R.array.listEntries)[value]);
                swipe_left.setIconSecond(null);
            }
        } else if (preference == swipe_right) {
            if(value == 12){
                Intent intent = new Intent(mContext, AppActivity.class);
                intent.putExtra("from", 2);
                startActivity(intent);
            }
            else{
                Utils.setInt(mContext, "SWIPE_RIGHT", value);
                Utils.setData(mContext, "SWIPE_RIGHT_APP", "");

                swipe_right.setValue(mContext.getResources().getStringArray(R.array.listValues)[value]);
                swipe_right.setSummary(mContext.getResources().getStringArray(R.array.listEntries)[value]);
                swipe_right.setIconSecond(null);
            }
        } else if (preference == up_down) {
            if(value == 12){
                Intent intent = new Intent(mContext, AppActivity.class);
                intent.putExtra("from", 3);
                startActivity(intent);
            }
            else{
                Utils.setInt(mContext, "UP_DOWN", value);
                Utils.setData(mContext, "UP_DOWN_APP", "");

                up_down.setValue(mContext.getResources().getStringArray(R.array.listValues)[value]);
                up_down.setSummary(mContext.getResources().getStringArray(R.array.listEntries)[value]);
                up_down.setIconSecond(null);
            }
        } else if (preference == left_down) {
            if(value == 12){
                Intent intent = new Intent(mContext, AppActivity.class);
                intent.putExtra("from", 4);
                startActivity(intent);
            }
            else{
                Utils.setInt(mContext, "LEFT_DOWN", value);
                Utils.setData(mContext, "LEFT_DOWN_APP", "");

                left_down.setValue(mContext.getResources().getStringArray(R.array.listValues)[value]);
                left_down.setSummary(mContext.getResources().getStringArray(R.array.listEntries)[value]);
                left_down.setIconSecond(null);
            }
        } else if (preference == right_down) {
            if(value == 12){
                Intent intent = new Intent(mContext, AppActivity.class);
                intent.putExtra("from", 5);
                startActivity(intent);
            }
            else{
                Utils.setInt(mContext, "RIGHT_DOWN", value);
                Utils.setData(mContext, "FAST_SWIPE_APP", "");

                right_down.setValue(mContext.getResources().getStringArray(R.array.listValues)[value]);
                right_down.setSummary(mContext.getResources().getStringArray(R.array.listEntries)[value]);
                right_down.setIconSecond(null);
            }
        } else if (preference == up_hold) {
            if(value == 12){
                Intent intent = new Intent(mContext, AppActivity.class);
                intent.putExtra("from", 7);
                startActivity(intent);
            }
            else{
                Utils.setInt(mContext, "UP_HOLD", value);
                Utils.setData(mContext, "UP_HOLD_APP", "");

                up_hold.setValue(mContext.getResources().getStringArray(R.array.listValues)[value]);
                up_hold.setSummary(mContext.getResources().getStringArray(R.array.listEntries)[value]);
                up_hold.setIconSecond(null);
            }
        } else if (preference == left_hold) {
            if(value == 12){
                Intent intent = new Intent(mContext, AppActivity.class);
                intent.putExtra("from", 8);
                startActivity(intent);
            }
            else{
                Utils.setInt(mContext, "LEFT_HOLD", value);
                Utils.setData(mContext, "LEFT_HOLD_APP", "");

                left_hold.setValue(mContext.getResources().getStringArray(R.array.listValues)[value]);
                left_hold.setSummary(mContext.getResources().getStringArray(R.array.listEntries)[value]);
                left_hold.setIconSecond(null);
            }
        } else if (preference == right_hold) {
            if(value == 12){
                Intent intent = new Intent(mContext, AppActivity.class);
                intent.putExtra("from", 9);
                startActivity(intent);
            }
            else{
                Utils.setInt(mContext, "RIGHT_HOLD", value);
                Utils.setData(mContext, "RIGHT_HOLD_APP", "");

                right_hold.setValue(mContext.getResources().getStringArray(R.array.listValues)[value]);
                right_hold.setSummary(mContext.getResources().getStringArray(R.array.listEntries)[value]);
                right_hold.setIconSecond(null);
            }
        }
        return true;
    }

    /**
     * Opens a dialog with a 0 to 100 ms vibration seek bar that starts at Utils.getVibrate and
     * buzzes at each new length. Only OK stores VIBRATE; closing the dialog any other way leaves
     * the stored length unchanged.
     */
    @SuppressWarnings("deprecation")
    private void changeVibrate() {
        View mView = LayoutInflater.from(mContext).inflate(R.layout.vibrate_layout, null);
        AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
        alert.setView(mView);
        alert.setTitle(getResources().getString(R.string.vibration));
        final TextView vibrateValue = mView.findViewById(R.id.sizeValue);
        final SeekBar seek = mView.findViewById(R.id.seekBar);
        vibrateLength = Utils.getVibrate(mContext);

        // The max is set before the stored length is applied, so that length is clamped against
        // the final range of 100; the final setProgress overwrites the earlier reset and
        // increment.
        seek.setProgress(0);
        seek.incrementProgressBy(5);
        seek.setMax(100);
        seek.setProgress(vibrateLength);
        vibrateValue.setText(vibrateLength + " ms");
        // The listener is attached after the initial setProgress, so opening the dialog does not
        // vibrate.
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                // snap to steps of 5 ms
                int i = (progress / 5) * 5;
                // Below one step the bar is forced back to 0, which calls this method again with
                // 0; for example, progress 3 gives i = 0 and the bar snaps to 0. Progress 98 gives
                // i = 95 and the label reads "95 ms".
                if (i < 5) {
                    seek.setProgress(0);
                } else if (i > 100 - 5) {
                    seek.setProgress(100);
                }
                // The snapped length, not the raw progress, is what the label shows, what vibrates
                // and what OK saves.
                vibrateLength = i;
                vibrateValue.setText(i + " ms");
                Utils.vibrate(mContext, i);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Plays the last snapped length once more when the finger lifts, so the user feels
                // the final choice.
                Utils.vibrate(mContext, vibrateLength);
            }
        });
        alert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
                Utils.setInt(mContext, "VIBRATE", vibrateLength);
            }
        });
        alert.show();
    }

    /**
     * Opens a dialog with height and width seek bars, each 0 to 50 in steps of 5 and shown as that
     * value plus 50 percent, so the labels run from 50% to 100%. Unlike the vibration dialog, each
     * move is saved and broadcast at once, so OK has nothing left to store.
     */
    @SuppressWarnings("deprecation")
    private void changeSize() {
        View mView = LayoutInflater.from(mContext).inflate(R.layout.change_size_layout, null);
        AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
        alert.setView(mView);
        alert.setTitle(getResources().getString(R.string.change_size));

        final TextView heightValue = mView.findViewById(R.id.heightValue);
        final SeekBar seekBarHeight = mView.findViewById(R.id.seekBarHeight);
        // Defaults to 25 when HEIGHT was never saved, which the label shows as 75%.
        height = Utils.getInt(mContext, "HEIGHT", 25);

        seekBarHeight.setProgress(0);
        seekBarHeight.incrementProgressBy(5);
        seekBarHeight.setMax(50);
        seekBarHeight.setProgress(height);
        heightValue.setText(height + 50 + "%");
        seekBarHeight.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                // Snaps down to a multiple of 5, as in changeVibrate; for example, progress 33
                // stores HEIGHT 30 and shows 80%.
                int i = (progress / 5) * 5;
                if (i < 5) {
                    seekBarHeight.setProgress(0);
                } else if (i > 50 - 5) {
                    seekBarHeight.setProgress(50);
                }
                height = i;
                heightValue.setText(height + 50 + "%");
                Utils.setInt(mContext, "HEIGHT", height);
                // Broadcast on every step so the size change is applied while the bar moves; the
                // width bar and the keyboard toggle send the same action.
                Utils.sendBroadcast(mContext, "talrelor.iphonexgestures.size");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        final TextView widthValue = mView.findViewById(R.id.widthValue);
        final SeekBar seekBarWidth = mView.findViewById(R.id.seekBarWidth);
        // Same range, default and 50-percent label offset as height, stored under WIDTH.
        width = Utils.getInt(mContext, "WIDTH", 25);
        seekBarWidth.setProgress(0);
        seekBarWidth.incrementProgressBy(5);
        seekBarWidth.setMax(50);
        seekBarWidth.setProgress(width);
        widthValue.setText(width + 50 + "%");
        seekBarWidth.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                int i = (progress / 5) * 5;
                if (i < 5) {
                    seekBarWidth.setProgress(0);
                } else if (i > 50 - 5) {
                    seekBarWidth.setProgress(50);
                }
                width = i;
                widthValue.setText(width + 50 + "%");
                Utils.setInt(mContext, "WIDTH", width);
                Utils.sendBroadcast(mContext, "talrelor.iphonexgestures.size");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // The OK handler is empty because both bars have already saved their values.
        alert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {

            }
        });
        alert.show();
    }

    /**
     * Routes each non-list item to its dialog, toggle or activity; returning true marks the click
     * as handled.
     */
    @Override
    public boolean onPreferenceClick(Preference preference) {

        if (preference == change_size) {
            changeSize();
        } else if (preference == vibration) {
            changeVibrate();
        } else if (preference == change_color) {
            changeColorDialog();
        } else if (preference == keyboard) {
            // Any stored value other than 1, including the default 0, turns into 1, so the flag
            // always ends as 0 or 1.
            if (Utils.getInt(mContext, "KEYBOARD", 0) == 1) {
                Utils.setInt(mContext, "KEYBOARD", 0);
            } else {
                Utils.setInt(mContext, "KEYBOARD", 1);
            }
            // The keyboard toggle sends the size broadcast, the same one the size dialog uses,
            // rather than a broadcast of its own.
            Utils.sendBroadcast(mContext, "talrelor.iphonexgestures.size");

        } else if (preference == invisible) {
            // Same 0/1 toggle as the keyboard flag, but followed by the invisible broadcast.
            if (Utils.getInt(mContext, "INVISIBLE", 0) == 1) {
                Utils.setInt(mContext, "INVISIBLE", 0);
            } else {
                Utils.setInt(mContext, "INVISIBLE", 1);
            }
            Utils.sendBroadcast(mContext, "talrelor.iphonexgestures.invisible");

        } else if (preference == about) {
            startActivity(new Intent(mContext, AboutActivity.class));
        }
        return true;
    }

    /**
     * Opens a color picker that starts at the stored COLOR, or black if none is stored. Each color
     * the user selects is saved and broadcast at once, before OK; OK only repaints this item's
     * icon. A color selected and then cancelled therefore stays stored, while the icon keeps its
     * old color until the next onResume.
     */
    private void changeColorDialog() {
        // Returns early if the fragment is not attached or the preferences are not bound yet,
        // since the picker and the OK handler need both.
        if (mContext == null || change_color == null) {
            return;
        }
        ColorPickerDialogBuilder
                .with(mContext)
                .setTitle(getString(R.string.choose_color))
                .initialColor(Utils.getInt(mContext, "COLOR", mContext.getResources().getColor(R.color.black)))
                .wheelType(ColorPickerView.WHEEL_TYPE.FLOWER)
                .density(12)
                .setOnColorSelectedListener(new OnColorSelectedListener() {
                    @Override
                    public void onColorSelected(int selectedColor) {
                        Utils.setInt(mContext, "COLOR", selectedColor);
                        Utils.sendBroadcast(mContext, "talrelor.iphonexgestures.color");
                    }
                })
                .setPositiveButton(getString(R.string.ok), new ColorPickerClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int selectedColor, Integer[] allColors) {
                        change_color.setIconSecond(new ColorDrawable(selectedColor));
                    }
                })
                .setNegativeButton("", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .build()
                .show();
    }
}
