/*
 * Stand-in for Google Play Services' ConnectionResult, which no registry serves: only the result
 * code that the library reads. Not packed into the library's jar.
 */
package com.google.android.gms.common;

public class ConnectionResult {

    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
}
