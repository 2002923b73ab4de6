package com.raldaza;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageStats;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	private final Context context = RuntimeEnvironment.getApplication();

	/** MainScreen as the launcher starts it. */
	static MainScreen launch() {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		MainScreen main = Robolectric.buildActivity(MainScreen.class, intent).setup().get();
		idle();
		return main;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static View row(MainScreen main, int position) {
		return ((GridView) main.findViewById(R.id.main_list)).getChildAt(position);
	}

	static void tapRow(MainScreen main, int position) {
		GridView grid = (GridView) main.findViewById(R.id.main_list);
		grid.performItemClick(row(main, position), position, position);
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	static int iconOf(View row) {
		return shadowOf(row.findViewById(R.id.imageView2).getBackground()).getCreatedFromResId();
	}

	@Test
	public void homeScreenShowsItsFourRows() {
		MainScreen main = launch();
		assertEquals(4, ((GridView) main.findViewById(R.id.main_list)).getChildCount());
		assertEquals(context.getString(R.string.cache_clean), text(row(main, 0), R.id.textView1));
		assertEquals(context.getString(R.string.kill_user_process), text(row(main, 1), R.id.textView1));
		assertEquals(context.getString(R.string.lock_screen), text(row(main, 2), R.id.textView1));
		assertEquals(context.getString(R.string.quick_call), text(row(main, 3), R.id.textView1));
	}
}
