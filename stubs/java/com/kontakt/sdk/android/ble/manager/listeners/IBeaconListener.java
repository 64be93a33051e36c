// Stand-in for the Kontakt.io beacon SDK (not the real library).
package com.kontakt.sdk.android.ble.manager.listeners;

import com.kontakt.sdk.android.common.profile.IBeaconDevice;
import com.kontakt.sdk.android.common.profile.IBeaconRegion;

public interface IBeaconListener {
    void onIBeaconDiscovered(IBeaconDevice ibeacon, IBeaconRegion region);
}
