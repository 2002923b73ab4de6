/*
 * Keeps the quick-call contact in two static fields. Load reads the saved pair from private
 * preferences and splits it, while saveSetting only writes, so the fields change on the next Load.
 */
package com.raldaza;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.telephony.PhoneNumberUtils;

/**
 * The quick-call contact, kept in memory and saved as one string "name:number" ("" for none).
 * Load must run before saveSetting, which writes where Load reads.
 */
public class Setting {
	public static String name = "";
	public static String number = "";
	private static final String KEY = "best";
	private static SharedPreferences preferences;
	
	public static void Load(Context context) {
		preferences = context.getSharedPreferences("setting", Context.MODE_PRIVATE);
		String saved = preferences.getString(KEY, "");
		// The number holds no ':', so the last one splits the pair.
		int split = saved.lastIndexOf(':');
		name = split < 0 ? "" : saved.substring(0, split);
		// For "home:12345" split is 4, giving "home" and "12345"; for "" split is -1, so both stay
		// empty.
		number = saved.substring(split + 1);
	}
	
	public static void saveSetting(String setting) {
		preferences.edit().putString(KEY, setting).commit();
	}
	
	public static boolean isPhoneNumberValid(String number) {
		return PhoneNumberUtils.isGlobalPhoneNumber(number);
	}
	
	/**
	 * Android 2.2 (API 8) brought DevicePolicyManager.lockNow and killBackgroundProcesses.
	 */
	public static boolean isUpper22() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
	}
}
