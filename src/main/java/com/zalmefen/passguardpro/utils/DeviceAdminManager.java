package com.zalmefen.passguardpro.utils;

import android.app.admin.DeviceAdminReceiver;

/**
 * Device-admin receiver for the uninstall protection switch in settings. While it is an active
 * admin, the app cannot be uninstalled until the user turns the admin off.
 */
public class DeviceAdminManager extends DeviceAdminReceiver {
}
