/*
 * Holds one app's icon, label, package name and version, and debugPrint logs the text fields
 * tab-separated.
 */
package com.raldaza;

import android.graphics.drawable.Drawable;
import android.util.Log;

public class PInfo {
	public Drawable icon;
    public String appName = "";
    public String pName = "";
    public String versionName = "";
    public int versionCode = 0;
    public void debugPrint() {
    	Log.i("Pinfo", appName + "\t" + pName + "\t" + versionName + "\t" + versionCode + "\t");
    }
}
