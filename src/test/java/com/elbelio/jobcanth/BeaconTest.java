/*
 * Checks the app's Bluetooth beacon handling under Robolectric. A helper grants fine location and
 * switches the shadow adapter on or off, and scan results are built from raw advertisement bytes
 * and queued on the shadow scanner. MainActivity is then started with saved sign-in through
 * AppTest. The tests look at the scan callbacks registered with the shadow scanner and at the
 * activity's ClientBeaconList and ServerBeaconList across the start, a Bluetooth state broadcast,
 * pause and stop.
 */
package com.elbelio.jobcanth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

public class BeaconTest extends AppTest {

    /**
     * Grants fine location and sets whether the shadow adapter reports itself enabled; each test
     * calls it before starting the activity, so both hold when the activity decides whether to
     * scan.
     */
    private static BluetoothAdapter bluetooth(boolean on) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(on);
        return adapter;
    }

    private static ShadowBluetoothLeScanner scanner(BluetoothAdapter adapter) {
        return shadowOf(adapter.getBluetoothLeScanner());
    }

    /** An advertisement with Apple's manufacturer data of the given frame type (0x02 0x15: iBeacon). */
    private static ScanResult advertisement(BluetoothAdapter adapter, String address, String name, int type, int length) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The first length byte counts everything after it in this structure: one type byte, two
        // company bytes, the two frame bytes and the payload. An iBeacon frame of length 0x15 (21)
        // gives 1 + 2 + 2 + 21 = 26.
        bytes.write(1 + 2 + 2 + length);
        bytes.writeBytes(new byte[] {(byte) 0xFF, 0x4C, 0x00, (byte) type, (byte) length});
        bytes.writeBytes(new byte[length]);
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        // A second structure follows with the name; its length byte counts its type byte plus the
        // name bytes, so "a1B2" gives 1 + 4 = 5.
        bytes.write(1 + nameBytes.length);
        bytes.write(0x09);
        bytes.writeBytes(nameBytes);
        // Wraps the bytes as a scan result for a device at that address, with a signal strength of
        // -60 and a zero timestamp.
        return new ScanResult(adapter.getRemoteDevice(address), ScanRecord.parseFromBytes(bytes.toByteArray()), -60, 0);
    }

    @Test
    public void startScansAndKeepsOnlyIBeacons() {
        BluetoothAdapter adapter = bluetooth(true);
        ShadowBluetoothLeScanner scanner = scanner(adapter);
        // Both results are queued before the activity starts, so the scan opened during setup
        // reports them. zz99 carries a frame other than 0x02 0x15 and must be dropped, while a1B2
        // is an iBeacon frame and must be kept under its name.
        scanner.addScanResult(advertisement(adapter, "00:11:22:33:44:01", "zz99", 0x10, 5));
        scanner.addScanResult(advertisement(adapter, "00:11:22:33:44:02", "a1B2", 0x02, 0x15));
        MainActivity activity = signedIn("Acme");

        // The start must register exactly one scan.
        assertEquals(1, scanner.getScanCallbacks().size());
        assertTrue(activity.ClientBeaconList.containsKey("a1B2"));
        assertFalse(activity.ClientBeaconList.containsKey("zz99"));
    }

    @Test
    public void bluetoothSwitchedOnStartsTheScan() {
        BluetoothAdapter adapter = bluetooth(false);
        MainActivity activity = signedIn("Acme");
        // With Bluetooth off, the start registers no scan at all.
        assertTrue(scanner(adapter).getScanCallbacks().isEmpty());

        shadowOf(adapter).setEnabled(true);
        // The broadcast reaches the activity's receiver only when the main looper runs, so the
        // idle below is needed before the scan count is checked.
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        ShadowLooper.idleMainLooper();
        assertEquals(1, scanner(adapter).getScanCallbacks().size());
    }

    @Test
    public void pausingResetsTheBeaconListsAndStoppingStopsTheScan() {
        BluetoothAdapter adapter = bluetooth(true);
        scanner(adapter).addScanResult(advertisement(adapter, "00:11:22:33:44:02", "a1B2", 0x02, 0x15));
        ActivityController<MainActivity> controller = startSignedIn("Acme");
        MainActivity activity = controller.get();
        assertTrue(activity.ClientBeaconList.containsKey("a1B2"));
        // Seeds the server list so that its clearing on pause can be seen.
        activity.ServerBeaconList.put("a1B2", 0);

        controller.pause();
        // After pause the client list is not empty but holds just the key null-null mapped to 0;
        // after the following stop, no scan callback remains.
        assertEquals(Collections.singletonMap("null-null", 0), activity.ClientBeaconList);
        assertTrue(activity.ServerBeaconList.isEmpty());
        controller.stop();
        assertTrue(scanner(adapter).getScanCallbacks().isEmpty());
    }
}
