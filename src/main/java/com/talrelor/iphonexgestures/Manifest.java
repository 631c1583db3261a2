/*
 * Declares a nested constant holding the Android media content control permission name.
 */
package com.talrelor.iphonexgestures;

@SuppressWarnings("all")
public final class Manifest
{
    public static final class permission
    {
        public static final String MEDIA_CONTENT_CONTROL = "android.permission.MEDIA_CONTENT_CONTROL";
    }
}
