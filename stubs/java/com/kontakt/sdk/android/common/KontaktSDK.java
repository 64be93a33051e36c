// Stand-in for the Kontakt.io beacon SDK (not the real library).
package com.kontakt.sdk.android.common;

public class KontaktSDK {
    /** The key opens the maker's cloud, which the stand-in doesn't reach: scanning needs none. */
    public static void initialize(String apiKey) {
    }
}
