// Stand-in for Google Play services (not the real library).
package com.google.android.gms.common;

/** The outcome of a Play services availability check or of a failed connection. */
public class ConnectionResult {
    public static final int SUCCESS = 0;

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
