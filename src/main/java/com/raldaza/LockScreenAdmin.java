package com.raldaza;

import android.app.admin.DeviceAdminReceiver;

/**
 * Device-admin receiver that MainScreen asks to be enabled, so that it may lock the screen.
 */
public class LockScreenAdmin extends DeviceAdminReceiver {
}
