// Stand-in for the Kontakt.io beacon SDK (not the real library): it scans with Android's
// BluetoothLeScanner and reports each device whose advertisement carries Apple's iBeacon frame
// once a scan, its unique id being the device name that it advertises.
package com.kontakt.sdk.android.ble.manager;

import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;

import com.kontakt.sdk.android.ble.connection.OnServiceReadyListener;
import com.kontakt.sdk.android.ble.manager.listeners.IBeaconListener;

import java.util.HashSet;
import java.util.Set;

public class ProximityManager {
    private static final int APPLE_COMPANY_ID = 0x004C;
    /** An iBeacon frame: type 0x02, length 0x15, then a 16-byte UUID, major, minor and power. */
    private static final int IBEACON_FRAME_LENGTH = 2 + 0x15;

    private final Context context;
    private final Set<String> reported = new HashSet<>();
    private IBeaconListener iBeaconListener;
    private BluetoothLeScanner scanner;

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            ScanRecord record = result.getScanRecord();
            byte[] frame = record == null ? null : record.getManufacturerSpecificData(APPLE_COMPANY_ID);
            if (frame == null || frame.length != IBEACON_FRAME_LENGTH || frame[0] != 0x02 || frame[1] != 0x15) {
                return;
            }
            // Repeats are judged by device address, while the id handed on is the advertised name.
            if (iBeaconListener != null && reported.add(result.getDevice().getAddress())) {
                final String name = record.getDeviceName();
                // The region is always null, and the id is null when no name is advertised.
                iBeaconListener.onIBeaconDiscovered(() -> name, null);
            }
        }
    };

    ProximityManager(Context context) {
        this.context = context;
    }

    public void setIBeaconListener(IBeaconListener listener) {
        iBeaconListener = listener;
    }

    /** Android's Bluetooth service is always bound, so the manager is ready at once. */
    public void connect(OnServiceReadyListener listener) {
        listener.onServiceReady();
    }

    public void startScanning() {
        if (scanner == null) {
            scanner = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE))
                    .getAdapter().getBluetoothLeScanner();
            reported.clear();
            scanner.startScan(scanCallback);
        }
    }

    public void stopScanning() {
        if (scanner != null) {
            scanner.stopScan(scanCallback);
            scanner = null;
        }
    }

    public void disconnect() {
        stopScanning();
    }
}
