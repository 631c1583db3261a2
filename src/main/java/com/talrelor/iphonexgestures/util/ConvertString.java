package com.talrelor.iphonexgestures.util;

import java.text.Normalizer;

/**
 * Folds an app's label for the picker's search: accents removed and lower-cased, so "Café" gives
 * "cafe".
 */
public class ConvertString {

    public String ConvertStringImp(String text) {
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase();
    }
}
