/*
 * Tests the screens that MainScreen's rows open from their detail area: cache sizes, running
 * processes and the quick-call setting. Each is started from the intent MainScreen actually sent.
 * List contents are read by rendering every adapter position, so rows need not be laid out. Shared
 * helpers come from MainScreenTest, and texts is reused by BackupsTest.
 */
package com.raldaza;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.raldaza.MainScreenTest.idle;
import static com.raldaza.MainScreenTest.iconOf;
import static com.raldaza.MainScreenTest.install;
import static com.raldaza.MainScreenTest.launch;
import static com.raldaza.MainScreenTest.process;
import static com.raldaza.MainScreenTest.row;
import static com.raldaza.MainScreenTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DetailScreensTest {
	private final Context context = RuntimeEnvironment.getApplication();

	/** The screen that the detail area of MainScreen's row opens. */
	static <T extends Activity> T open(MainScreen main, int position, Class<T> screen) {
		row(main, position).findViewById(R.id.show_specific).performClick();
		// Builds the started screen from MainScreen's own intent, then idles so its posted work
		// runs.
		T activity = Robolectric.buildActivity(screen, shadowOf(main).getNextStartedActivity()).setup().get();
		idle();
		return activity;
	}

	static List<String> texts(ListView list, int id) {
		List<String> texts = new ArrayList<String>();
		// Each position is drawn fresh with no recycled view, so rows beyond the visible ones are
		// read too.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			texts.add(text(list.getAdapter().getView(i, null, list), id));
		return texts;
	}

	@Test
	public void cacheSizesListLargestCacheFirst() throws Exception {
		// Cache sizes of 100, 5 << 20 = 5,242,880 and 2048 bytes, installed out of order so the
		// sorting shows.
		install("com.example.small", 0, 100);
		install("com.example.large", 0, 5L << 20);
		install("com.example.middle", 0, 2048);
		ListView list = loadedSizes();
		// Largest first with unit formatting: 5,242,880 / 1,048,576 = 5.00MB, 2048 / 1024 =
		// 2.00KB, and 100 stays in bytes; subList ignores any rows after these three.
		assertEquals(Arrays.asList("5.00MB", "2.00KB", "100B"), texts(list, R.id.textView1).subList(0, 3));
		// install gives every package 3 << 30 bytes of data and 1536 bytes of code, shown on the
		// top row as 3.00GB and 1536 / 1024 = 1.50KB.
		assertEquals("3.00GB", texts(list, R.id.textView2).get(0));
		assertEquals("1.50KB", texts(list, R.id.textView3).get(0));
	}

	/** The cache sizes list, once its progress dialog has closed. */
	static ListView loadedSizes() throws InterruptedException {
		ClearAllCache sizes = open(launch(), 0, ClearAllCache.class);
		ListView list = (ListView) sizes.findViewById(R.id.mem_list);
		// Sizes arrive later, so the loop waits at most 500 × 10 ms = 5 s for the adapter, idling
		// the main looper each round so posted results get delivered.
		for (int i = 0; i < 500 && list.getAdapter() == null; i++) {
			Thread.sleep(10);
			idle();
		}
		// Once the list is filled, the progress dialog must be dismissed.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		return list;
	}

	/**
	 * The refusing shadow makes getPackageSizeInfoAsUser throw, yet loadedSizes still sees an
	 * adapter and a closed dialog.
	 */
	@Test
	@Config(shadows = MainScreenTest.ShadowRefusingPackageManager.class)
	public void cacheSizesStillListWhenSizesAreRefused() throws Exception {
		// Every package is listed, with no sizes.
		assertEquals("", texts(loadedSizes(), R.id.textView1).get(0));
	}

	@Test
	public void runningProcessesAreGroupedAndStopped() {
		MainScreen main = launch();
		// Position 1 is the process row.
		ProcessMonitorScreen screen = open(main, 1, ProcessMonitorScreen.class);
		ListView list = (ListView) screen.findViewById(R.id.list_process);
		// Only this app runs.
		assertEquals(Arrays.asList(context.getString(R.string.user_process) + "  1", context.getPackageName()),
				rows(list));
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		install("com.example.system", ApplicationInfo.FLAG_SYSTEM, 0);
		install("com.example.user", 0, 0);
		// Three running processes: a system app, a user app and this app.
		shadowOf(am).setProcesses(Arrays.asList(process("com.example.system"), process("com.example.user"),
				process(context.getPackageName())));
		screen.refreshUI();
		// After refreshUI, each group has a header with its count after two spaces, the user group
		// first, each followed by its package names.
		assertEquals(Arrays.asList(context.getString(R.string.user_process) + "  2", "com.example.user",
				context.getPackageName(), context.getString(R.string.system_process) + "  1", "com.example.system"),
				rows(list));
		ListAdapter adapter = list.getAdapter();
		// Row 1 is com.example.user, and its delete icon stops that package.
		adapter.getView(1, null, list).findViewById(R.id.delete_image).performClick();
		// getBackgroundPackage holds the package last passed to killBackgroundProcesses.
		assertEquals("com.example.user", shadowOf(am).getBackgroundPackage());
		// A new adapter shows the list was rebuilt after the stop.
		assertNotSame(adapter, list.getAdapter());
	}

	/** Each row's header text or package name. */
	static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View view = list.getAdapter().getView(i, null, list);
			// Header rows carry intro_btn and package rows carry ItemText.
			rows.add(text(view, view.findViewById(R.id.intro_btn) != null ? R.id.intro_btn : R.id.ItemText));
		}
		return rows;
	}

	@Test
	public void quickCallContactIsSetShownAndReset() {
		// Kept as a controller so the screen can be paused and resumed later.
		ActivityController<MainScreen> home = Robolectric.buildActivity(MainScreen.class).setup();
		MainScreen main = home.get();
		idle();
		CallSetting call = open(main, 3, CallSetting.class);
		TextView name = (TextView) call.findViewById(R.id.best_name);
		TextView number = (TextView) call.findViewById(R.id.best_number);
		name.setText("home");
		// An invalid number shows a toast, keeps the screen open and saves nothing.
		number.setText("not a number");
		call.findViewById(R.id.setcallnumber).performClick();
		assertEquals(context.getString(R.string.wrong_number), ShadowToast.getTextOfLatestToast());
		assertFalse(call.isFinishing());
		assertEquals("", Setting.name);
		// "+12345" passes isGlobalPhoneNumber, so the pair is saved and the screen closes.
		number.setText("+12345");
		call.findViewById(R.id.setcallnumber).performClick();
		assertTrue(call.isFinishing());
		// Resuming redraws the row with the contact's name in parentheses and the ok icon.
		home.pause().resume();
		idle();
		assertEquals("(home)", text(row(main, 3), R.id.mini_text));
		assertEquals(R.drawable.ok, iconOf(row(main, 3)));
		// A new home screen loads what was saved; the screen shows it.
		Setting.name = Setting.number = "";
		call = open(launch(), 3, CallSetting.class);
		assertEquals("home", text(call.getWindow().getDecorView(), R.id.best_name));
		assertEquals("+12345", text(call.getWindow().getDecorView(), R.id.best_number));
		// Reset empties the field and the static name and number.
		call.findViewById(R.id.resetcallnumber).performClick();
		assertEquals("", text(call.getWindow().getDecorView(), R.id.best_name) + Setting.name + Setting.number);
		call.findViewById(R.id.back_to_home).performClick();
		assertTrue(call.isFinishing());
		// A fresh home screen shows the fail icon, so the reset was saved too.
		assertEquals(R.drawable.fail, iconOf(row(launch(), 3)));
	}
}
