/*
 * Starts every launcher activity of this app on a Robolectric host and prints the visible texts of
 * each screen as an indented tree, with list rows one level deeper.
 */
package com.raldaza;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: does the host's part under Robolectric. Each MAIN/LAUNCHER activity of the manifest
 * is created and resumed as the system would, and the texts its screen shows are printed, rows of
 * its lists included. Run it with the README's start command; the plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		// setPackage limits the query to this app's own activities.
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager()
				.queryIntentActivities(launcher, 0)) {
			String name = info.activityInfo.name;
			// Copies the launcher intent and names the exact class, as the system does when it
			// starts that entry.
			Intent intent = new Intent(launcher).setClassName(info.activityInfo.packageName, name);
			Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class),
					intent).setup().get();
			// Drains posted work so lists are filled before printing.
			shadowOf(Looper.getMainLooper()).idle();
			System.out.println("== " + name);
			print(activity.getWindow().getDecorView(), "  ");
		}
	}

	private static void print(View view, String indent) {
		// A hidden view is skipped along with all its children.
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println(indent + ((TextView) view).getText());
		// Adapter rows are drawn from the adapter, not from laid-out children, and get two more
		// spaces of indent. The else keeps an AdapterView, itself a ViewGroup, from also printing
		// its children.
		if (view instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) view;
			for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
				print(list.getAdapter().getView(i, null, list), indent + "  ");
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i), indent);
		}
	}
}
