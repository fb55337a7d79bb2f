/*
 * Part of the stand-in for libmain (see Engine): answers MainActivity's native methods.
 */
package libmain;

import android.view.Surface;

import com.garleno.contrast3.MainActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(MainActivity.class)
public class ShadowMainActivity extends ShadowActivity {

    @Implementation
    protected static void notifyActivityLevel(long nativeMemoryPointer, int activityLevel) {
        Engine.activityLevels.add(activityLevel);
    }

    @Implementation
    protected static void surfaceCreatedNative(long nativeMemoryPointer, Surface surface) {
        Engine.surfaceCall("created", surface);
    }

    @Implementation
    protected static void surfaceChangedNative(long nativeMemoryPointer, Surface surface, int format, int width, int height) {
        Engine.surfaceCall("changed " + format + " " + width + "x" + height, surface);
    }

    @Implementation
    protected static void surfaceDestroyedNative(long nativeMemoryPointer) {
        Engine.surfaceCall("destroyed", null);
    }

    @Implementation
    protected static void surfaceRedrawNeededNative(long nativeMemoryPointer, Surface surface) {
        Engine.surfaceCall("redraw", surface);
    }

    @Implementation
    protected static void onContentRectChangedNative(long nativeMemoryPointer, int contentX, int contentY, int contentWidth, int contentHeight) {
        Engine.contentRect = new int[] {contentX, contentY, contentWidth, contentHeight};
    }

    @Implementation
    protected static void onTouchEventNative(long nativeMemoryPointer, int action, int pointerId, float rawScreenX, float rawScreenY) {
        Engine.touches.add(new float[] {action, pointerId, rawScreenX, rawScreenY});
    }

    @Implementation
    protected static int onKeyEventNative(long nativeMemoryPointer, int keyCode, boolean isKeyDown) {
        Engine.keys.add(new int[] {keyCode, isKeyDown ? 1 : 0});
        return Engine.handledKeyCodes.contains(keyCode) ? 1 : 0;
    }

    @Implementation
    protected static void orientationMeasurementNative(long nativeMemoryPointer, float values0, float values1, float values2) {
        Engine.orientations.add(new float[] {values0, values1, values2});
    }

    @Implementation
    protected static void setGamepadAxesNative(long nativeMemoryPointer, String deviceName, float axisX, float axisY, float axisZ,
            float axisRx, float axisRy, float axisRz, float axisLTrigger, float axisRTrigger, float axisHatX, float axisHatY, float axisWheel) {
        Engine.gamepads.add(deviceName);
        Engine.gamepadAxes.add(new float[] {axisX, axisY, axisZ, axisRx, axisRy, axisRz, axisLTrigger, axisRTrigger, axisHatX, axisHatY, axisWheel});
    }

    @Implementation
    protected static void temperatureMeasurementNative(long nativeMemoryPointer, float temperature) {
        Engine.temperatures.add(temperature);
    }

    @Implementation
    protected static void pressureMeasurementNative(long nativeMemoryPointer, float pressure) {
        Engine.pressures.add(pressure);
    }

    @Implementation
    protected static void notifyPermissions(long nativeMemoryPointer, int hasAllManifestPermissions, int hasPersistentAppFolderPermission,
            int hasLocationPermission, int hasBluetoothPermission) {
        Engine.permissions.add(new int[] {hasAllManifestPermissions, hasPersistentAppFolderPermission, hasLocationPermission, hasBluetoothPermission});
    }

    @Implementation
    protected static void notifyLocationEnabled(long nativeMemoryPointer, boolean locationEnabled) {
        Engine.locationEnabled.add(locationEnabled);
    }
}
