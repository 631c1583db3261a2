/*
 * Small working replacement for the colour picker library com.flask.colorpicker, which no registry
 * here serves: written from this app's calls, with only the members it calls.
 */
package com.flask.colorpicker.builder;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.flask.colorpicker.ColorPickerView;
import com.flask.colorpicker.OnColorSelectedListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a dialog that offers {@code density} colours around the colour circle, the initial colour
 * first where it is not one of them, with the initial colour marked.
 */
public class ColorPickerDialogBuilder {

    private final AlertDialog.Builder builder;
    private int initialColor;
    private int density;
    private int selectedColor;
    private OnColorSelectedListener colorSelectedListener;
    private final List<Integer> colors = new ArrayList<>();

    private ColorPickerDialogBuilder(Context context) {
        builder = new AlertDialog.Builder(context);
    }

    public static ColorPickerDialogBuilder with(Context context) {
        return new ColorPickerDialogBuilder(context);
    }

    public ColorPickerDialogBuilder setTitle(String title) {
        builder.setTitle(title);
        return this;
    }

    public ColorPickerDialogBuilder initialColor(int color) {
        initialColor = color;
        return this;
    }

    /**
     * The stand-in lays every wheel type out as one list of colours.
     */
    public ColorPickerDialogBuilder wheelType(ColorPickerView.WHEEL_TYPE wheelType) {
        return this;
    }

    public ColorPickerDialogBuilder density(int density) {
        this.density = density;
        return this;
    }

    public ColorPickerDialogBuilder setOnColorSelectedListener(OnColorSelectedListener listener) {
        colorSelectedListener = listener;
        return this;
    }

    public ColorPickerDialogBuilder setPositiveButton(CharSequence text, final ColorPickerClickListener listener) {
        builder.setPositiveButton(text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onClick(dialog, selectedColor, colors.toArray(new Integer[0]));
            }
        });
        return this;
    }

    public ColorPickerDialogBuilder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
        builder.setNegativeButton(text, listener);
        return this;
    }

    public AlertDialog build() {
        for (int i = 0; i < density; i++) {
            colors.add(Color.HSVToColor(new float[]{360f * i / density, 1f, 1f}));
        }
        if (!colors.contains(initialColor)) {
            colors.add(0, initialColor);
        }
        selectedColor = initialColor;
        ArrayAdapter<Integer> adapter = new ArrayAdapter<Integer>(builder.getContext(),
                android.R.layout.select_dialog_singlechoice, colors) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                int color = getItem(position);
                view.setText(String.format("#%06X", color & 0xFFFFFF));
                view.setBackgroundColor(color);
                // Dark text on a colour that looks light, light text on one that looks dark.
                int brightness = (299 * Color.red(color) + 587 * Color.green(color) + 114 * Color.blue(color)) / 1000;
                view.setTextColor(brightness > 128 ? Color.BLACK : Color.WHITE);
                return view;
            }
        };
        builder.setSingleChoiceItems(adapter, colors.indexOf(initialColor), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                selectedColor = colors.get(which);
                if (colorSelectedListener != null) {
                    colorSelectedListener.onColorSelected(selectedColor);
                }
            }
        });
        return builder.create();
    }
}
