/*
 * Small working replacement for the colour picker library com.flask.colorpicker, which no registry
 * here serves: written from this app's calls, with only the members it calls.
 */
package com.flask.colorpicker.builder;

import android.content.DialogInterface;

public interface ColorPickerClickListener {

    void onClick(DialogInterface dialog, int lastSelectedColor, Integer[] allColors);
}
