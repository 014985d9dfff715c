/*
 * Stand-in for Google Play Services' GooglePlayServicesUtil, which no registry serves: the device
 * is taken to have Play Services whenever the app has a context. Not packed into the library's jar.
 */
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {

    public static int isGooglePlayServicesAvailable(Context context) {
        // Any non-null context succeeds here; the real method checks the Play Services installed
        // on the device.
        return context == null ? ConnectionResult.SERVICE_MISSING : ConnectionResult.SUCCESS;
    }
}
