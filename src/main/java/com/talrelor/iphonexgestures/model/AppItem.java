/*
 * Serializable holder that pairs an app's display label with its package name and an int id; every
 * field has a getter and a setter, so any value can change after construction.
 */
package com.talrelor.iphonexgestures.model;

import java.io.Serializable;

public class AppItem implements Serializable {

    private int id;
    private String appLabel;
    private String packageName;

    public AppItem(int id, String appLabel, String packageName) {
        this.id = id;
        this.appLabel = appLabel;
        this.packageName = packageName;
    }

    /**
     * Leaves id at its default of 0 until setId is called.
     */
    public AppItem(String appLabel, String packageName) {
        this.appLabel = appLabel;
        this.packageName = packageName;
    }

    public String getAppLabel() {
        return appLabel;
    }

    public String getPackageName() {
        return packageName;
    }

    public int getId() {
        return id;
    }

    public void setAppLabel(String appLabel) {
        this.appLabel = appLabel;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setId(int id) {
        this.id = id;
    }


}
