/*
 * Stand-in for Google Play services' ConnectionResult (a sign-in and push cloud service that is
 * not available here): the result codes the app compares with.
 */
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
    public static final int SERVICE_INVALID = 9;
}
