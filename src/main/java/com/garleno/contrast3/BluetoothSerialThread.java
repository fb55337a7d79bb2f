package com.garleno.contrast3;

import android.bluetooth.BluetoothAdapter;

/**
 * Bluetooth worker thread. The main one (index 0) owns the BLE scan callbacks and, about as often
 * as MainApplication.run() polls, brings the scanning state in line with what native code wants.
 */
class BluetoothSerialThread extends Thread
{
    private final BluetoothLowEnergyScanCallbacks scanCallbacks = new BluetoothLowEnergyScanCallbacks();

    BluetoothSerialThread(int threadIndex)
    {
        super("BluetoothSerialThread" + threadIndex);
        start();
    }

    @Override
    public void run()
    {
        while(true)
        {
            // A missing adapter or scanner, a switched-off adapter or a missing permission makes
            // this step throw; the next pass tries again.
            try
            {
                if(MainApplication.instance.hasBluetoothPermission() != 0)
                {
                    // Scanning is paused while no activity is shown.
                    scanCallbacks.updateScanningState(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner(),
                            MainApplication.activity == null);
                }
            }
            catch(Exception e)
            {

            }
            try
            {
                Thread.sleep(50);
            }
            catch(Exception e)
            {

            }
        }
    }
}
