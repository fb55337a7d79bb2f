/*
 * Part of the stand-in for libmain (see Engine): answers MainApplication's native methods.
 */
package libmain;

import android.content.res.AssetManager;

import com.garleno.contrast3.MainApplication;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;

@Implements(MainApplication.class)
public class ShadowMainApplication extends ShadowApplication {

    @Implementation
    protected static String getDocumentsSubfolderName() {
        return Engine.DOCUMENTS_SUBFOLDER_NAME;
    }

    @Implementation
    protected static long onCreateNative(String absolutePathOfExternalFilesDir, AssetManager assetManager,
            int pixelsOfNavBarInLandscape, int pixelsOfNavBarInPortrait, int pixelsOfNavBarOnTablet, int pixelsOfStatusBar,
            int sdkVersionNumber, String sdkVersionReleaseName, String sdkVersionIncremental,
            String manufacturer, String model, String absolutePathOfPersistentAppFolder,
            int manifestPermissions, int folderPermission, int locationPermission, boolean locationEnabled) {
        String deviceInfo = "SDK " + sdkVersionNumber + " (" + sdkVersionReleaseName + ", " + sdkVersionIncremental + "), "
                + manufacturer + " " + model + ", nav bar " + pixelsOfNavBarInLandscape + "/" + pixelsOfNavBarInPortrait
                + "/" + pixelsOfNavBarOnTablet + " px, status bar " + pixelsOfStatusBar + " px";
        return Engine.create(absolutePathOfExternalFilesDir, absolutePathOfPersistentAppFolder, deviceInfo,
                manifestPermissions, folderPermission, locationPermission, locationEnabled);
    }

    @Implementation
    protected static void clearPasteDataCache() {
        Engine.pasteCache.setLength(0);
    }

    @Implementation
    protected static void appendUtf16CharToPasteDataCache(char utf16Char) {
        Engine.pasteCache.append(utf16Char);
    }

    @Implementation
    protected static int getDataToCopy(char[] data) {
        return Engine.takeTextToCopy(data);
    }

    @Implementation
    protected static long getAllMemorySize() {
        return Engine.ALL_MEMORY_SIZE;
    }

    @Implementation
    protected static void notifyWifiGateway(long nativeMemoryPointer, int gateway) {
        Engine.wifiGateway = gateway;
    }

    @Implementation
    protected static void notifyWindowOrientation(long nativeMemoryPointer, int rotationAngle) {
        Engine.rotation = rotationAngle;
    }

    @Implementation
    protected static void onLocationChangedNative(long nativeMemoryPointer, double latitude, double longitude) {
        Engine.locations.add(new double[] {latitude, longitude});
    }

    @Implementation
    protected static String getNextUrlToVisit() {
        return Engine.urlsToVisit.poll();
    }

    @Implementation
    protected static String getNextAppInstalledCheck() {
        return Engine.nextAppInstalledCheck();
    }

    @Implementation
    protected static void nextAppInstalledCheckDone(int installed) {
        Engine.appInstalledCheckDone(installed);
    }

    @Implementation
    protected static int getIndexOfNextFileToPick(long nativeMemoryPointer) {
        return Engine.next(Engine.filesToPick);
    }

    @Implementation
    protected static void zeroGamepadAxesNative(long nativeMemoryPointer) {
        Engine.gamepadAxesZeroed.incrementAndGet();
    }
}
