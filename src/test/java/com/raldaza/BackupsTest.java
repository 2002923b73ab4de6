/*
 * Drives the Backups screen under Robolectric against one user app, one system app and two backup
 * files. The tests check what each list shows and what the restore, delete and uninstall buttons
 * start or remove. Rows are found by their rendered app name, and ticking a row's checkbox puts it
 * in the selection that the buttons act on.
 */
package com.raldaza;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import static com.raldaza.DetailScreensTest.texts;
import static com.raldaza.MainScreenTest.idle;
import static com.raldaza.MainScreenTest.install;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BackupsTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private File apk, broken;
	private ActivityController<Backups> controller;
	private Backups backups;

	/**
	 * Runs before each test. Both kinds of app are installed so that the installed list can be
	 * shown to leave out the system one.
	 */
	@Before
	public void startWithTwoBackups() throws Exception {
		install("com.example.user", 0, 0);
		install("com.example.system", ApplicationInfo.FLAG_SYSTEM, 0);
		// The readable archive sits in a subfolder of the backup folder, so it is listed only
		// because the search goes into subfolders.
		File folder = new File(Util.getSDPath() + Util.BACKUPDIRNAME, "old");
		assertTrue(folder.mkdirs());
		// The build's linked resources are a real APK of this app.
		apk = new File(folder, "raldaza.apk");
		Files.copy(new File("target/resources.ap_").toPath(), apk.toPath());
		// Three bytes make no package, so this file is listed under its file name.
		broken = new File(folder.getParentFile(), "broken.apk");
		Files.write(broken.toPath(), new byte[] { 1, 2, 3 });
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		controller = Robolectric.buildActivity(Backups.class, intent).setup();
		backups = controller.get();
		// Runs the work the screen posted while starting, before any test reads its views.
		idle();
	}

	/**
	 * Finds the position by rendering every adapter row, then takes the laid-out child at that
	 * index, which assumes every row is on screen.
	 */
	private View row(int list, String name) {
		ListView listView = (ListView) backups.findViewById(list);
		return listView.getChildAt(texts(listView, R.id.app_name).indexOf(name));
	}

	private void tick(int list, String name) {
		row(list, name).findViewById(R.id.checkbox).performClick();
	}

	private void click(int button) {
		backups.findViewById(button).performClick();
	}

	@Test
	public void listsShowInstalledAppsAndBackups() {
		ListView installed = (ListView) backups.findViewById(R.id.installed_list);
		// Only this app, labelled Raldaza, and the user app are listed; the names are sorted
		// because their order is not fixed.
		assertEquals(Arrays.asList("Raldaza", "com.example.user"), texts(installed, R.id.app_name).stream().sorted().toList());
		// This app's own row has its checkbox disabled, so it can't be ticked for uninstall.
		assertFalse(row(R.id.installed_list, "Raldaza").findViewById(R.id.checkbox).isEnabled());
		assertTrue(row(R.id.installed_list, "com.example.user").findViewById(R.id.checkbox).isEnabled());
		ListView backupList = (ListView) backups.findViewById(R.id.backup_list);
		// The broken archive shows its file name and the nested one its label.
		assertEquals(Arrays.asList("Raldaza", "broken.apk"), texts(backupList, R.id.app_name).stream().sorted().toList());
	}

	@Test
	public void restoreOpensTheInstallerForEachTickedBackup() {
		tick(R.id.backup_list, "Raldaza");
		// Drawn again, as after scrolling back, the row still shows its tick.
		ListView list = (ListView) backups.findViewById(R.id.backup_list);
		View again = list.getAdapter().getView(texts(list, R.id.app_name).indexOf("Raldaza"), null, list);
		assertTrue(((CheckBox) again.findViewById(R.id.checkbox)).isChecked());
		click(R.id.recovery_btn);
		// Exactly one installer intent is started, and it points at the copied file.
		Intent install = shadowOf(backups).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(Uri.fromFile(apk), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertNull(shadowOf(backups).getNextStartedActivity());
		// The selection was emptied.
		click(R.id.recovery_btn);
		assertEquals(context.getString(R.string.select_tip), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(backups).getNextStartedActivity());
	}

	@Test
	public void deleteRemovesTickedBackupFiles() {
		// Only the ticked file is deleted, and the list is rebuilt without it.
		tick(R.id.backup_list, "broken.apk");
		click(R.id.delete_btn);
		assertFalse(broken.exists());
		assertTrue(apk.exists());
		assertEquals(Arrays.asList("Raldaza"), texts((ListView) backups.findViewById(R.id.backup_list), R.id.app_name));
	}

	@Test
	public void uninstallOpensTheUninstallerForTickedAppsOnly() {
		// Leaving and coming back draws every row unticked and empties the selection.
		tick(R.id.installed_list, "com.example.user");
		controller.pause().resume();
		click(R.id.uninstall_btn);
		assertNull(shadowOf(backups).getNextStartedActivity());
		// Runs what the resume posted before the row is ticked again.
		idle();
		// Two ticks on the same row leave it unticked, so the button only shows the tip.
		tick(R.id.installed_list, "com.example.user");
		tick(R.id.installed_list, "com.example.user");
		click(R.id.uninstall_btn);
		assertEquals(context.getString(R.string.select_tip), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(backups).getNextStartedActivity());
		tick(R.id.installed_list, "com.example.user");
		click(R.id.uninstall_btn);
		// Ticked once, the app goes to the system uninstaller as a package: URI.
		Intent uninstall = shadowOf(backups).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
		assertEquals("package:com.example.user", uninstall.getDataString());
		// A second press starts nothing, so the first press emptied the selection.
		click(R.id.uninstall_btn);
		assertNull(shadowOf(backups).getNextStartedActivity());
	}

	@Test
	public void nothingTickedOnlyTellsSoAndBackCloses() {
		for (int button : new int[] { R.id.recovery_btn, R.id.delete_btn, R.id.uninstall_btn }) {
			// Reset so that each button's own toast is read, not the one from the button before.
			ShadowToast.reset();
			click(button);
			assertEquals(context.getString(R.string.select_tip), ShadowToast.getTextOfLatestToast());
		}
		assertNull(shadowOf(backups).getNextStartedActivity());
		assertTrue(apk.exists() && broken.exists());
		// The back control finishes the screen.
		backups.findViewById(R.id.back_to_home).performClick();
		assertTrue(backups.isFinishing());
	}
}
