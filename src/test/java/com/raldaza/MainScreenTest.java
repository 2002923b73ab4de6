/*
 * Tests MainScreen's four-row grid under Robolectric. Tapping a row clears caches, stops user
 * processes, locks the screen or calls the saved contact, and each row's detail area opens its own
 * screen. The static helpers launch the screen, drain the main looper, reach rows by grid position
 * and install fake packages with set sizes, and the other test classes reuse them.
 * ShadowRefusingPackageManager turns the two hidden package-manager calls into failures for tests
 * that opt in through @Config.
 */
package com.raldaza;

import android.app.ActivityManager;
import android.app.ApplicationPackageManager;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageDataObserver;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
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
		// The launcher intent, as the system sends it.
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		MainScreen main = Robolectric.buildActivity(MainScreen.class, intent).setup().get();
		// Drains the work the screen posted while starting, so its rows are filled before use.
		idle();
		return main;
	}

	static void idle() {
		// Runs every task now queued on the main looper, including results posted back by finished
		// background work.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static View row(MainScreen main, int position) {
		// Grid position equals child index only while all four rows are laid out.
		return ((GridView) main.findViewById(R.id.main_list)).getChildAt(position);
	}

	static void tapRow(MainScreen main, int position) {
		GridView grid = (GridView) main.findViewById(R.id.main_list);
		// Goes through the grid's item-click listener, with the position used as both position and
		// id.
		grid.performItemClick(row(main, position), position, position);
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	static int iconOf(View row) {
		// Gives the drawable resource that the row's status icon was created from, such as
		// R.drawable.ok.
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

	@Test
	public void clearCachesTrimsTheCacheAndClosesTheDialog() throws Exception {
		// A file in the app's cache folder, which the cache-clearing tap must remove.
		File cached = new File(context.getCacheDir(), "old");
		assertTrue(cached.createNewFile());
		MainScreen main = launch();
		tapRow(main, 0);
		idle();
		assertFalse(cached.exists());
		// The progress dialog closes and the done toast shows once the cache call has returned.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(context.getString(R.string.finished_kill), ShadowToast.getTextOfLatestToast());
	}

	/** A device that refuses both hidden calls, as one does to an app without the rights. */
	@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
	public static class ShadowRefusingPackageManager extends ShadowCacheTrimmingPackageManager {
		@Implementation
		@Override
		protected void freeStorageAndNotify(long freeStorageSize, IPackageDataObserver observer) {
			// The observer is never called back here, so the dialog can't close only by waiting
			// for it.
			throw new SecurityException("android.permission.CLEAR_APP_CACHE");
		}

		/**
		 * Also makes the size query fail, which DetailScreensTest uses for the cache size list.
		 */
		@Implementation
		@Override
		protected void getPackageSizeInfoAsUser(String packageName, int userId, Object observer) {
			throw new UnsupportedOperationException("getPackageSizeInfoAsUser");
		}
	}

	@Test
	@Config(shadows = ShadowRefusingPackageManager.class)
	public void clearCachesClosesTheDialogWhenRefused() {
		MainScreen main = launch();
		tapRow(main, 0);
		idle();
		// Even when refused, the dialog closes, and no done toast is shown.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	/** Installs a package whose cache holds that many bytes. */
	static void install(String packageName, int flags, long cache) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		// FLAG_INSTALLED is added so the package counts as installed whatever flags are passed.
		info.applicationInfo.flags = flags | ApplicationInfo.FLAG_INSTALLED;
		PackageStats stats = new PackageStats(packageName);
		stats.cacheSize = cache;
		// Every fake package gets 3 << 30 = 3,221,225,472 bytes of data and 1536 bytes of code,
		// which the size screen shows as 3.00GB and 1.50KB.
		stats.dataSize = 3L << 30;
		stats.codeSize = 1536;
		// Registers the package with its sizes on the shadow package manager, where size queries
		// find them.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addPackage(info, stats);
	}

	static ActivityManager.RunningAppProcessInfo process(String packageName) {
		// The process and the package share one name, and the package is the only entry of
		// pkgList.
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
		process.processName = packageName;
		process.pkgList = new String[] { packageName };
		return process;
	}

	@Test
	public void stopUserProcessesLeavesSystemAppsAndThisApp() {
		MainScreen main = launch();
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Only this app runs: nothing is stopped, and the dialog still closes.
		tapRow(main, 1);
		idle();
		// Null means killBackgroundProcesses was never called.
		assertNull(shadowOf(am).getBackgroundPackage());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(context.getString(R.string.finished_kill), ShadowToast.getTextOfLatestToast());
		// The host records the last package stopped: the user app comes before the others.
		install("com.example.user", 0, 0);
		install("com.example.system", ApplicationInfo.FLAG_SYSTEM, 0);
		// The user app first, then the system app, then this app.
		shadowOf(am).setProcesses(Arrays.asList(process("com.example.user"), process("com.example.system"),
				process(context.getPackageName())));
		tapRow(main, 1);
		idle();
		assertEquals("com.example.user", shadowOf(am).getBackgroundPackage());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void lockScreenAsksForTheAdminThenLocks() {
		KeyguardManager keyguard = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
		DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
		// LockScreenAdmin is the component that the admin request must name.
		ComponentName admin = new ComponentName(context, LockScreenAdmin.class);
		MainScreen main = launch();
		// Without an active admin, the tap asks for one instead of locking.
		tapRow(main, 2);
		Intent ask = shadowOf(main).getNextStartedActivity();
		assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, ask.getAction());
		assertEquals(admin, ask.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
		assertEquals(context.getString(R.string.need_admin),
				ask.getStringExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION));
		// Refused: no lock.
		shadowOf(main).receiveResult(ask, android.app.Activity.RESULT_CANCELED, null);
		assertFalse(keyguard.isKeyguardLocked());
		// Granted: the device locks on the return.
		shadowOf(dpm).setActiveAdmin(admin);
		shadowOf(main).receiveResult(ask, android.app.Activity.RESULT_OK, null);
		assertTrue(keyguard.isKeyguardLocked());
		// With the admin active a tap locks at once and the screen closes.
		MainScreen again = launch();
		tapRow(again, 2);
		assertTrue(again.isFinishing());
		// No admin request is started on this path.
		assertNull(shadowOf(again).getNextStartedActivity());
	}

	@Test
	public void belowAndroid22LockingOnlyTellsSo() {
		// Saved so it can be restored, since SDK_INT is a static field that later tests in the
		// same JVM read.
		int sdk = Build.VERSION.SDK_INT;
		MainScreen main = launch();
		// 7 is below FROYO (8), so isUpper22 is false during the tap; the finally restores the
		// value even if the tap throws.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 7);
		try {
			tapRow(main, 2);
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		}
		assertEquals(context.getString(R.string.low22_tip), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void quickCallNeedsAContactThenCallsItsNumber() {
		MainScreen main = launch();
		tapRow(main, 3);
		// With no contact saved, the tap gives a toast and starts no call.
		assertEquals(context.getString(R.string.fail_call_tip), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(main).getNextStartedActivity());
		// saveSetting writes through the preferences that Load set up during the earlier launch,
		// and the new launch then loads the pair.
		Setting.saveSetting("home:12345");
		main = launch();
		tapRow(main, 3);
		Intent call = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// Only the part after the last ':' goes into the tel: URI.
		assertEquals("tel:12345", call.getDataString());
	}

	@Test
	public void detailAreasOpenTheirScreens() {
		MainScreen main = launch();
		List<Class<?>> opened = new ArrayList<Class<?>>();
		for (int position = 0; position < 4; position++) {
			// Each detail area either starts a screen or starts nothing; the lock row starts
			// nothing.
			row(main, position).findViewById(R.id.show_specific).performClick();
			Intent next = shadowOf(main).getNextStartedActivity();
			opened.add(next == null ? null : shadowOf(next).getIntentClass());
		}
		assertEquals(Arrays.asList(ClearAllCache.class, ProcessMonitorScreen.class, null, CallSetting.class),
				opened);
	}

	@Test
	public void rowsShowTheState() {
		MainScreen main = launch();
		assertEquals(R.drawable.ok, iconOf(row(main, 2)));
		assertEquals(R.drawable.fail, iconOf(row(main, 3)));
		Setting.saveSetting("home:12345");
		main = launch();
		assertEquals(R.drawable.ok, iconOf(row(main, 3)));
		assertEquals("(home)", text(row(main, 3), R.id.mini_text));
	}

	@Test
	public void backOffersTheExitChoice() {
		MainScreen main = launch();
		for (int button : new int[] { R.id.continue_to_use, R.id.exit_application }) {
			main.onBackPressed();
			// Back starts IntroAndExit for a result instead of finishing at once.
			Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
			IntroAndExit choice = Robolectric.buildActivity(IntroAndExit.class, intent).setup().get();
			choice.findViewById(button).performClick();
			assertTrue(choice.isFinishing());
			// Hands the choice screen's result code back to MainScreen, as the system would.
			shadowOf(main).receiveResult(intent, shadowOf(choice).getResultCode(), null);
			// Only the exit button finishes MainScreen; continue leaves it running.
			assertEquals(button == R.id.exit_application, main.isFinishing());
		}
	}
}
