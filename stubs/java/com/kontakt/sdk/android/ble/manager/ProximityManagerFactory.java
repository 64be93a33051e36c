// Stand-in for the Kontakt.io beacon SDK (not the real library).
package com.kontakt.sdk.android.ble.manager;

import android.content.Context;

public class ProximityManagerFactory {
    public static ProximityManager create(Context context) {
        return new ProximityManager(context);
    }
}
