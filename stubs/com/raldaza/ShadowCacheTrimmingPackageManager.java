/*
 * Stand-in for the device's part of PackageManager.freeStorageAndNotify, which Robolectric's host
 * leaves as a no-op that never calls back. Like the system, it trims app caches, here the app's
 * own cache folder, the only one on this host, and then calls the observer back.
 */
package com.raldaza;

import android.app.ApplicationPackageManager;
import android.content.pm.IPackageDataObserver;
import android.os.RemoteException;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

import java.io.File;

@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class ShadowCacheTrimmingPackageManager extends ShadowApplicationPackageManager {
	@Implementation
	@Override
	protected void freeStorageAndNotify(long freeStorageSize, IPackageDataObserver observer) {
		// freeStorageSize is ignored here, so every cache file is always deleted; the system
		// clears nothing when that much storage is already free.
		delete(RuntimeEnvironment.getApplication().getCacheDir().listFiles());
		if (observer != null) {
			try {
				observer.onRemoveCompleted(null, true);
			} catch (RemoteException e) {
				throw new RuntimeException(e);
			}
		}
	}

	private static void delete(File[] files) {
		if (files == null)
			return;
		for (File file : files) {
			delete(file.listFiles());
			file.delete();
		}
	}
}
