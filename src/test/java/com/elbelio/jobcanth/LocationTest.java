/*
 * Drives the app's location handling through Robolectric's shadow LocationManager. Permissions are
 * granted and positions are fed to the listeners that the activity registered. The results show up
 * as scripts run in the page through Site, as a warning dialog, as a settings request, or as the
 * activity's Lat and Long. The last test grants nothing and answers the permission request by hand
 * to reach the rationale dialog.
 */
package com.elbelio.jobcanth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class LocationTest extends AppTest {

    private static ShadowLocationManager gps() {
        Application app = RuntimeEnvironment.getApplication();
        // Both location permissions are granted before any activity starts; the permission test
        // skips this helper so that the start leaves a request to answer.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        return shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
    }

    private static Location position(boolean mock) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(13.7563);
        location.setLongitude(100.5018);
        // Stamped with the current time; the mock flag is the only thing that differs between the
        // real and the spoofed position.
        location.setTime(System.currentTimeMillis());
        location.setMock(mock);
        return location;
    }

    @Test
    public void clockingPagesGetThePositionAndAreSubmitted() {
        ShadowLocationManager gps = gps();
        MainActivity activity = signedIn("Acme");
        Site site = Site.of(activity);
        // Positions arrive on the main looper, so it is idled here, letting the activity take the
        // coordinates before any page finishes.
        gps.simulateLocation(position(false));
        ShadowLooper.idleMainLooper();

        site.finished(SITE + "/work/simplestamp");
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS); // the next page is slow: the form goes once
        // There must be exactly one button-removal script and one stamp script. The stamp writes
        // the coordinates as literals, copies them into the form's fields and submits the form as
        // its last statement.
        assertEquals(1, site.ran("getElementsByClassName('btn_image_wide')[0].remove()").size());
        List<String> stamps = site.ran("lat = 13.7563;lon = 100.5018;");
        assertEquals(1, stamps.size());
        String stamp = stamps.get(0);
        assertTrue(stamp.contains("document.getElementById('lat').value = lat;"));
        assertTrue(stamp.endsWith("document.getElementById('form1').submit();"));

        site.finished(SITE + "/checkpoint/gps-stamp");
        // ran returns every matching script in the order it ran, so index 0 is the earlier stamp
        // and index 1 is the checkpoint page's script.
        String checkpoint = site.ran("lat = 13.7563;lon = 100.5018;").get(1);
        assertTrue(checkpoint.contains("document.getElementById('lon').value = lon;"));
        assertTrue(checkpoint.endsWith("document.getElementById('form1').submit();"));
    }

    @Test
    public void mockPositionShowsTheSpoofWarning() {
        ShadowLocationManager gps = gps();
        signedIn("Acme");
        gps.simulateLocation(position(true));
        ShadowLooper.idleMainLooper();

        assertTrue(dialog().isShowing());
        assertTrue(text(dialog()).contains("Location Spoof Detected"));
    }

    @Test
    public void locationSwitchedOffOpensTheSettingsAndUpdatesFollowTheirResult() {
        ShadowLocationManager gps = gps();
        // With GPS off before the start, the activity opens the location settings for a result
        // with request code 10 and registers no listener.
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        MainActivity activity = signedIn("Acme");

        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
        assertEquals(10, settings.requestCode);
        assertTrue(gps.getLocationUpdateListeners().isEmpty());

        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Turning GPS on and returning RESULT_OK for that request leads to updates being
        // registered; the delta of 0 below demands the exact coordinates.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        gps.simulateLocation(position(false));
        ShadowLooper.idleMainLooper();
        assertEquals(13.7563, activity.Lat, 0);
        assertEquals(100.5018, activity.Long, 0);
    }

    @Test
    public void refusedPermissionShowsTheRationaleAndCancelStopsAsking() {
        // No helper grants location here, so the start leaves a permission request that the shadow
        // records.
        MainActivity activity = signedIn("Acme");
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // Makes the app see that a rationale should be shown, so the denial that follows takes the
        // rationale path.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);

        // The result is delivered by hand with request code 1, as if the user had denied fine
        // location.
        activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(text(dialog()).contains("This Application need to use Location Services"));
        click(dialog(), "Cancel");

        assertEquals("Finiz need to use Location Services", ShadowToast.getTextOfLatestToast());
        // assertSame proves that Cancel made no new request, because the last recorded request is
        // still the one from the start.
        assertSame(asked, shadowOf(activity).getLastRequestedPermission());
    }
}
