// Stand-in for the Kontakt.io beacon SDK (not the real library).
package com.kontakt.sdk.android.common.profile;

public interface IBeaconDevice {
    /** The beacon's unique id: here the device name that it advertises. */
    String getUniqueId();
}
