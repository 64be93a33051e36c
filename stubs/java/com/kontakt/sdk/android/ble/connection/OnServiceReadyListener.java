// Stand-in for the Kontakt.io beacon SDK (not the real library).
package com.kontakt.sdk.android.ble.connection;

public interface OnServiceReadyListener {
    void onServiceReady();
}
