/*
 * Wraps PackageManager and external storage. The two list builders turn installed packages, or APK
 * archives found under a folder, into PInfo rows through getPInfo. The remaining helpers start the
 * system installer or uninstaller, or delete a file. For installed apps pName is the package name
 * and for archives it is the file path, which are the forms removePackage, installPackage and
 * deleteApkFile take.
 */
package com.raldaza;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;

/**
 * Installed apps, APK files on external storage, and the system screens that install and remove
 * them.
 */
public class Util {
	/**
	 * Appended to getSDPath() to form the backup folder's path.
	 */
	public static final String BACKUPDIRNAME = "/backups";
	
	public static String getSDPath() {
		return Environment.getExternalStorageDirectory().getPath();
	}
	
	/**
	 * One PInfo for each installed package; system apps only when getSysPackages is true.
	 */
	public static ArrayList<PInfo> getInstalledApps(Context context, boolean getSysPackages) {
		ArrayList<PInfo> result = new ArrayList<PInfo>();
		PackageManager pm = context.getPackageManager();
		for (PackageInfo p : pm.getInstalledPackages(0)) {
			// With getSysPackages false, any package flagged FLAG_SYSTEM is skipped.
			if (!getSysPackages && (p.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0)
				continue;
			result.add(getPInfo(pm, p, p.packageName));
		}
		return result;
	}
	
	/**
	 * One PInfo for each file in folder ending in "." + extension, also in subfolders when
	 * recursive is true. pName is the file's path; an archive that can't be read shows its file
	 * name.
	 */
	public static ArrayList<PInfo> getApksFromFile(Context context, String folder, String extension,
			boolean recursive) {
		ArrayList<PInfo> result = new ArrayList<PInfo>();
		File[] files = new File(folder).listFiles();
		// listFiles gives null when the folder is missing or not a directory, so an empty list is
		// returned.
		if (files == null)
			return result;
		PackageManager pm = context.getPackageManager();
		for (File file : files) {
			String path = file.getPath();
			if (file.isDirectory()) {
				// Without recursive, subfolders are skipped; with it, their matches are appended
				// at this point in the listing order.
				if (recursive)
					result.addAll(getApksFromFile(context, path, extension, true));
			} else if (file.getName().endsWith("." + extension)) {
				// The suffix match is case-sensitive: with extension "apk", "a.apk" matches but
				// "a.APK" does not; getPackageArchiveInfo gives null for a file that isn't a
				// readable package.
				PackageInfo p = pm.getPackageArchiveInfo(path, 0);
				if (p == null) {
					PInfo pInfo = new PInfo();
					pInfo.appName = file.getName();
					pInfo.pName = path;
					result.add(pInfo);
				} else {
					// Label and icon are read from the archive itself.
					p.applicationInfo.sourceDir = path;
					p.applicationInfo.publicSourceDir = path;
					result.add(getPInfo(pm, p, path));
				}
			}
		}
		return result;
	}
	
	static PInfo getPInfo(PackageManager pm, PackageInfo p, String pName) {
		PInfo pInfo = new PInfo();
		// loadLabel falls back to the package name when the app has no label.
		pInfo.appName = p.applicationInfo.loadLabel(pm).toString();
		pInfo.pName = pName;
		pInfo.versionName = p.versionName;
		pInfo.versionCode = p.versionCode;
		pInfo.icon = p.applicationInfo.loadIcon(pm);
		return pInfo;
	}
	
	public static void installPackage(Context context, String path) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// Opens the system package installer on the file, so path must point to an archive.
		intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
		context.startActivity(intent);
	}
	
	public static void removePackage(Context context, String packageName) {
		// Opens the system uninstall screen; packageName must be a package name, not a file path.
		context.startActivity(new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + packageName)));
	}
	
	public static void deleteApkFile(String path) {
		new File(path).delete();
	}
}
