/*
 * Small working replacement for the colour picker library com.flask.colorpicker, which no registry
 * here serves: written from this app's calls, with only the members it calls.
 */
package com.flask.colorpicker;

public class ColorPickerView {

    public enum WHEEL_TYPE {
        FLOWER
    }
}
