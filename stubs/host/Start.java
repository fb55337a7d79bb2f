/*
 * The start: Robolectric as the host that runs the app as Android would. The application comes
 * from the manifest, the system's storage provider stand-in is registered, MainActivity is launched
 * and resumed, and the main looper runs for a few seconds of its clock so that MainApplication.run()
 * ticks; then it prints what the engine stand-in was told. Run by the README's start command.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.garleno.contrast3.MainActivity;

import documents.ExternalStorageProvider;
import libmain.Engine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        ExternalStorageProvider.register();
        Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        System.out.println("Device: " + Engine.deviceInfo);
        System.out.println("App folder: " + Engine.appFolderPath);
        System.out.println("External files: " + Engine.externalFilesPath);
        System.out.println("Permissions at the start (manifest, app folder, location): " + Arrays.toString(Engine.startPermissions)
                + ", location enabled " + Engine.startLocationEnabled);
        for (int[] permissions : Engine.permissions)
            System.out.println("Permissions (manifest, app folder, location, Bluetooth): " + Arrays.toString(permissions));
        System.out.println("Activity levels: " + Engine.activityLevels);
        System.out.println("Content rect: " + Arrays.toString(Engine.contentRect));
        System.out.println("Wifi gateway: " + Engine.wifiGateway);
        System.out.println("Rotation: " + Engine.rotation);
        System.out.println("Ticks without a gamepad: " + Engine.gamepadAxesZeroed);
    }
}
