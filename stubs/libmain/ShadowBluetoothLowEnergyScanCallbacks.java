/*
 * Part of the stand-in for libmain (see Engine): answers BluetoothLowEnergyScanCallbacks' native method.
 */
package libmain;

import com.garleno.contrast3.BluetoothLowEnergyScanCallbacks;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(BluetoothLowEnergyScanCallbacks.class)
public class ShadowBluetoothLowEnergyScanCallbacks {

    @Implementation
    protected static boolean shouldBeScanning(long nativeMemoryPointer) {
        return Engine.wantsBleScan;
    }
}
