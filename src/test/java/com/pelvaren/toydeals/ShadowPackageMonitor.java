/*
 * Replaces PackageMonitor.register with an empty body, so ShareActionProvider's registration does
 * nothing under test and no package-change callbacks are ever delivered.
 */
package com.pelvaren.toydeals;

import android.content.Context;
import android.os.Looper;
import android.os.UserHandle;

import com.android.internal.content.PackageMonitor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

// Robolectric lacks IPackageManager.registerPackageMonitorCallback, which ShareActionProvider reaches
@Implements(value = PackageMonitor.class, isInAndroidSdk = false)
public class ShadowPackageMonitor {

	@Implementation
	protected void register(Context context, Looper thread, UserHandle user, boolean externalStorage) {
	}
}
