// Stand-in for the Kontakt.io beacon SDK (not the real library).
package com.kontakt.sdk.android.common.profile;

/** A region that beacons are watched in; the stand-in watches no regions but scans for every beacon. */
public interface IBeaconRegion {
}
