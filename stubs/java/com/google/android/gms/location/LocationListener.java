// Stand-in for Google Play services location (not the real library): its listener is handed to
// Android's LocationManager as it is.
package com.google.android.gms.location;

/**
 * Unlike Play services' listener, this one extends Android's, so its methods apply.
 */
public interface LocationListener extends android.location.LocationListener {
}
