// Stand-in for Google Play services location (not the real library): the fused provider and the
// settings check both hand on to Android's LocationManager and its GPS provider.
package com.google.android.gms.location;

public class LocationServices {
    public static final Object API = new Object();
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
    public static final SettingsApi SettingsApi = new SettingsApi();
}
