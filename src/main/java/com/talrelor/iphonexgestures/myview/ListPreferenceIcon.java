/*
 * List preference with the same second-icon support as the checkbox variant: a custom row layout,
 * a stored drawable, and onBindView showing the iconSecond view when a drawable is set and hiding
 * it otherwise.
 */
package com.talrelor.iphonexgestures.myview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.talrelor.iphonexgestures.R;

public class ListPreferenceIcon extends ListPreference {

    private Drawable iconSecond = null;

    /**
     * Starts false; nothing in this class reads it.
     */
    public boolean needRequestPermission = false;

    public ListPreferenceIcon(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutResource(R.layout.preference);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        ImageView image2 = view.findViewById(R.id.iconSecond);
        if (image2 != null) {// 如果有第二图标则设置
            if (iconSecond != null) {
                image2.setImageDrawable(iconSecond);// 第二图标
                // A view bound earlier with no second icon was hidden, so it is shown again.
                image2.setVisibility(View.VISIBLE);
            } else {
                image2.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void showDialog(Bundle state) {
        // Only delegates, so the dialog behaves as in ListPreference.
        super.showDialog(state);
    }

    public void setIconSecond(Drawable icon) {
        // Null is allowed and hides the second icon on the next bind.
        this.iconSecond = icon;
        notifyChanged();// 调用可刷新图标
    }
}
