/*
 * Checks in one run how BluetoothSerialThread keeps the scanner in line with Engine.wantsBleScan,
 * the Bluetooth permission and whether an activity is shown, with the shadow scanner's active
 * scans as the observable state. It also checks the scan's filter and settings, and how
 * BluetoothLowEnergyScanCallbacks merges results into scannedDevices. awaitScans polls until the
 * count matches, then checks that it holds.
 */
package com.garleno.contrast3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.ParcelUuid;

import libmain.Engine;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowBluetoothLeScanner.ScanParams;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class BluetoothScanTest extends AppTest {

    /**
     * No scan record and a zero timestamp; the callbacks here only need the device address and the
     * RSSI.
     */
    private static ScanResult result(String address, int rssi) {
        return new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address), null, rssi, 0);
    }

    /** Waits for the Bluetooth thread to bring the scan to the given count, and for it to stay there. */
    private static void awaitScans(ShadowBluetoothLeScanner scanner, int count) throws InterruptedException {
        await(() -> scanner.getActiveScans().size() == count);
        // 200 ms covers four passes of the thread's 50 ms loop, so a scan that would be started or
        // stopped wrongly shows up.
        Thread.sleep(200);
        assertEquals(count, scanner.getActiveScans().size());
    }

    /**
     * One test, as every app start leaves its Bluetooth thread running: no scan without the
     * permission, the scan while wanted and shown, its results, its stops and starts, and a failed scan.
     */
    @Test
    public void oneScanRunsWhileWantedAndShownAndStartsAgainAfterAPauseOrAFailure() throws InterruptedException {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowBluetoothLeScanner scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        Engine.wantsBleScan = true;
        // The scan is wanted but no permission is granted, so no scan starts.
        awaitScans(scanner, 0);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        awaitScans(scanner, 1);
        ScanParams scan = scanner.getActiveScans().get(0);
        ScanFilter filter = new ScanFilter.Builder()
                .setServiceUuid(new ParcelUuid(new UUID(5283658339333262053L, -8094763277730061227L))).build();
        assertEquals(Arrays.asList(filter), scan.scanFilters());
        ScanSettings settings = scan.scanSettings();
        assertEquals(ScanSettings.SCAN_MODE_LOW_LATENCY, settings.getScanMode());
        assertEquals(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, settings.getCallbackType());
        assertEquals(ScanSettings.PHY_LE_ALL_SUPPORTED, settings.getPhy());
        assertFalse(settings.getLegacy());

        BluetoothLowEnergyScanCallbacks callbacks = (BluetoothLowEnergyScanCallbacks) scan.scanCallback();
        callbacks.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result("00:00:00:00:00:03", -40));
        // The batch repeats address 03, so it updates that entry rather than adding one.
        callbacks.onBatchScanResults(Arrays.asList(result("00:00:00:00:00:01", -50), result("00:00:00:00:00:03", -60)));
        callbacks.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result("00:00:00:00:00:02", -70));
        List<String> addresses = new ArrayList<>();
        for (ScanResult result : callbacks.scannedDevices)
            addresses.add(result.getDevice().getAddress());
        // The list is sorted by address, not by arrival: 03, 01, 03, 02 arrive and 01, 02, 03
        // remain.
        assertEquals(Arrays.asList("00:00:00:00:00:01", "00:00:00:00:00:02", "00:00:00:00:00:03"), addresses);
        // The later reading of 03 (-60) has replaced the first (-40).
        assertEquals(-60, callbacks.scannedDevices.get(2).getRssi());

        // With the activity destroyed nothing is shown, so the scan stops; a new activity starts
        // it again.
        controller.pause().stop().destroy();
        awaitScans(scanner, 0);
        Robolectric.buildActivity(MainActivity.class).setup();
        awaitScans(scanner, 1);
        Engine.wantsBleScan = false;
        awaitScans(scanner, 0);

        Engine.wantsBleScan = true;
        awaitScans(scanner, 1);
        ScanCallback running = scanner.getActiveScans().get(0).scanCallback();
        running.onScanFailed(ScanCallback.SCAN_FAILED_ALREADY_STARTED);
        // ALREADY_STARTED leaves the one running scan alone.
        awaitScans(scanner, 1);
        running.onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
        // The failed scan is not stopped, as the system has dropped it; a new one starts beside it.
        awaitScans(scanner, 2);
    }
}
