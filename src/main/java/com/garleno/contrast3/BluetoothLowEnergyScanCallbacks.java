package com.garleno.contrast3;

import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.ParcelUuid;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BluetoothLowEnergyScanCallbacks extends ScanCallback {

    private ScanSettings currentScanSettings = null;
    private int currentMatchMode = ScanSettings.MATCH_MODE_AGGRESSIVE;
    private int currentNumOfMatches = ScanSettings.MATCH_NUM_ONE_ADVERTISEMENT;
    private long currentFilterServiceUuidHigh = 0L;
    private long currentFilterServiceUuidLow = 0L;

    private static native boolean shouldBeScanning(long nativeMemoryPointer);

    /** BLE scanned devices. Are sorted by MAC address. */
    public ArrayList<ScanResult> scannedDevices = new ArrayList<ScanResult>();

    @Override
    public void onBatchScanResults(List<ScanResult> scanResults) {
        for(ScanResult scanResult : scanResults) {
            // Batched results go through the same sorted insert-or-replace path; callback type 0
            // is passed because onScanResult ignores it.
            onScanResult(0, scanResult);
        }
    }

    @Override
    public void onScanFailed(int errorCode) {
        // An already-started failure means a scan is still running with the recorded settings, so
        // the record is kept; any other failure clears it so the next update starts a new scan.
        if(errorCode != SCAN_FAILED_ALREADY_STARTED) {
            currentScanSettings = null;
        }
    }

    @Override
    public void onScanResult(int callbackType, ScanResult scanResult) {
        String devId = scanResult.getDevice().getAddress();
        // Binary search over scannedDevices, which stays sorted by address string; on exit without
        // a match, start is the insertion point that keeps the order.
        int start = 0;
        int end = scannedDevices.size() - 1;

        while (start <= end) {
            int mid = (start + end) / 2;
            int cmpRes = devId.compareTo(scannedDevices.get(mid).getDevice().getAddress());
            if(cmpRes == 0) {
                // A device already in the list has its entry replaced by the newest result, so
                // each address appears at most once.
                scannedDevices.set(mid, scanResult);
                break;
            } else if(cmpRes < 0) {
                end = mid - 1;
            } else {
                start = mid + 1;
            }
        }

        // A match breaks out with start <= end, so only a miss inserts; an empty list gives start
        // 0 and end -1 and inserts at 0.
        if (end < start) {
            scannedDevices.add(start, scanResult);
        }
    }

    /**
     * Updates the BLE scanning state so that it matches the state requested by native code.
     * @param bluetoothLePeripheralScanner BLE peripheral scanner object; must be valid.
     * @param paused the scan should be paused if true
     */
    public void updateScanningState(BluetoothLeScanner bluetoothLePeripheralScanner, boolean paused) {
        boolean shouldBeScanning = shouldBeScanning(MainApplication.nativeMemoryPointer);
        boolean shouldBeOn = shouldBeScanning && !paused;
        // The filter service UUID is 5283658339333262053L (high bits) / -8094763277730061227L (low bits).
        if(currentFilterServiceUuidHigh != 5283658339333262053L
            || currentFilterServiceUuidLow != -8094763277730061227L) {
            // When changing filter, clear everything that's already scanned.
            scannedDevices.clear();
        }
        // A running scan is stopped when scanning is no longer wanted or any recorded setting
        // differs from the desired one.
        if(currentScanSettings != null) {
            if(!shouldBeOn
                || ScanSettings.CALLBACK_TYPE_ALL_MATCHES != currentScanSettings.getCallbackType()
                || currentScanSettings.getLegacy() != false
                || ScanSettings.MATCH_MODE_AGGRESSIVE != currentMatchMode
                || ScanSettings.MATCH_NUM_ONE_ADVERTISEMENT != currentNumOfMatches
                || ScanSettings.PHY_LE_ALL_SUPPORTED != currentScanSettings.getPhy()
                || 0 != currentScanSettings.getReportDelayMillis()
                || ScanSettings.SCAN_MODE_LOW_LATENCY != currentScanSettings.getScanMode()
                || currentFilterServiceUuidHigh != 5283658339333262053L
                || currentFilterServiceUuidLow != -8094763277730061227L) {
                // Settings changed relative to what is being scanned with, or current scanning is not desired.
                // Therefore, stop scanning with current settings.
                bluetoothLePeripheralScanner.stopScan(this);
                currentScanSettings = null;
            } else {
                // Already scanning with desired settings.
            }
        }
        // Reached both when nothing was running and straight after a stop above, which leaves
        // currentScanSettings null.
        if(currentScanSettings == null) {
            // Currently not scanning. If desired, start scanning with some settings.
            if(shouldBeOn) {
                // Build scan settings to match what we want scanning
                ScanSettings.Builder scanSettingsBuilder = new ScanSettings.Builder();
                scanSettingsBuilder.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES);
                scanSettingsBuilder.setLegacy(false);
                scanSettingsBuilder.setMatchMode(currentMatchMode);
                scanSettingsBuilder.setNumOfMatches(currentNumOfMatches);
                scanSettingsBuilder.setPhy(ScanSettings.PHY_LE_ALL_SUPPORTED);
                scanSettingsBuilder.setReportDelay(0);
                scanSettingsBuilder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
                currentScanSettings = scanSettingsBuilder.build();
                // The match mode and match count are recorded separately because the comparison
                // above reads them from these fields, not from the ScanSettings object.
                currentMatchMode = ScanSettings.MATCH_MODE_AGGRESSIVE;
                currentNumOfMatches = ScanSettings.MATCH_NUM_ONE_ADVERTISEMENT;

                currentFilterServiceUuidHigh = 5283658339333262053L;
                currentFilterServiceUuidLow = -8094763277730061227L;
                List<ScanFilter> filters = null;
                // An all-zero UUID would mean no filter, so startScan gets a null list and reports
                // every device.
                if(5283658339333262053L != 0L
                    || -8094763277730061227L != 0L) {
                    // Matching a specific service.
                    filters = new ArrayList<>();
                    ScanFilter.Builder scanFilterBuilder = new ScanFilter.Builder();
                    UUID castBluetoothDroneService = new UUID(currentFilterServiceUuidHigh, currentFilterServiceUuidLow);
                    scanFilterBuilder.setServiceUuid(new ParcelUuid(castBluetoothDroneService));
                    filters.add(scanFilterBuilder.build());
                }
                // This object is both the callback and the key that stopScan uses, so the same
                // instance must be passed to both.
                bluetoothLePeripheralScanner.startScan(filters, currentScanSettings, this);
            } else {
                // Already not scanning, so do nothing.
            }
        }
    }
}
