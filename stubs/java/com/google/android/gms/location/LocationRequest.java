// Stand-in for Google Play services location (not the real library).
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    /**
     * This defaults to 0 here, not to Play services' one hour.
     */
    private long interval;

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    public long getInterval() {
        return interval;
    }

    /** The platform's GPS provider has no fastest rate of its own: the interval rules. */
    public LocationRequest setFastestInterval(long millis) {
        return this;
    }

    /** Updates always come from the GPS provider, the most accurate one. */
    public LocationRequest setPriority(int priority) {
        return this;
    }
}
