/*
 * Checkbox preference that uses its own row layout and can show an optional second icon;
 * setIconSecond stores the drawable and asks for a rebind, and onBindView then shows or hides the
 * iconSecond view to match.
 */
package com.talrelor.iphonexgestures.myview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.talrelor.iphonexgestures.R;

public class CheckBoxPreferenceIcon extends CheckBoxPreference {

    /**
     * Null means no second icon, so the row's iconSecond view is hidden on bind.
     */
    private Drawable iconSecond = null;

    /**
     * Starts false and is not read or written inside this class.
     */
    public boolean needRequestPermission = false;

    public CheckBoxPreferenceIcon(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutResource(R.layout.preference);
    }

    public CheckBoxPreferenceIcon(Context context, AttributeSet attrs,
                                  int defStyle) {
        super(context, attrs, defStyle);
        setLayoutResource(R.layout.preference);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        ImageView image2 = view.findViewById(R.id.iconSecond);
        // The check lets a layout without an iconSecond view bind without error.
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

    public void setIconSecond(Drawable icon) {
        this.iconSecond = icon;
        notifyChanged();// 调用可刷新图标
    }
}
