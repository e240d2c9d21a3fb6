/*
 * Device-admin receiver with no overrides; tests activate it to permit locking.
 */
package com.lorralia.pocketLock;

import android.app.admin.DeviceAdminReceiver;

public class MyAdmin extends DeviceAdminReceiver {
}
