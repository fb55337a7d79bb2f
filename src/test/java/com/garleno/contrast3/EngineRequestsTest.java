/*
 * Checks the paths between MainActivity or MainApplication and the engine: surface callbacks,
 * touches, keys, gamepads, sensors, location, permissions, opened screens, installed-app checks,
 * the clipboard and per-tick status. Requests placed in Engine's queues, such as urlsToVisit,
 * appInstalledChecks or textToCopy, are only acted on during a tick, so most tests queue one and
 * call tick(1) before checking the result. Anything passed the other way, to the engine, is read
 * back from Engine's lists and fields. Some tests grant permissions or add sensors before the
 * activity starts, since these states are read while it starts up.
 */
package com.garleno.contrast3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.input.InputManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.inputmethod.InputMethodManager;

import java.util.Arrays;

import libmain.Engine;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Robolectric;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowInputEvent;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;

public class EngineRequestsTest extends AppTest {

    private static MainApplication app() {
        return (MainApplication) RuntimeEnvironment.getApplication();
    }

    @Test
    public void surfaceCallsReachTheEngine() {
        MainActivity activity = start();
        SurfaceHolder holder = new SurfaceView(activity).getHolder();
        // Cleared so that only the calls made below are compared.
        Engine.surfaceCalls.clear();
        activity.surfaceCreated(holder);
        // The change is reported with the format's value, 4 for RGB_565, and the size as 640x480.
        activity.surfaceChanged(holder, PixelFormat.RGB_565, 640, 480);
        activity.surfaceRedrawNeeded(holder);
        boolean[] drawingFinished = {false};
        // The asynchronous redraw is recorded as an ordinary redraw and then runs the finished
        // callback.
        activity.surfaceRedrawNeededAsync(holder, () -> drawingFinished[0] = true);
        activity.surfaceDestroyed(holder);
        assertEquals(Arrays.asList("created", "changed 4 640x480", "redraw", "redraw", "destroyed"), Engine.surfaceCalls);
        assertTrue(drawingFinished[0]);
    }

    @Test
    public void aMoveReportsEveryPointerAndAPointerUpOnlyItsOwn() {
        MainActivity activity = start();
        MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        properties[0].id = 3;
        properties[1].id = 7;
        coords[0].x = 10;
        coords[0].y = 20;
        coords[1].x = 30;
        coords[1].y = 40;
        // A move reports one entry per pointer, each as action, pointer id, x and y.
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        // The pointer index 1 sits in the action's index bits; the entry recorded below has the
        // plain POINTER_UP action, with those bits removed.
        int pointerUp = MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, pointerUp, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        assertEquals(3, Engine.touches.size());
        assertArrayEquals(new float[] {MotionEvent.ACTION_MOVE, 3, 10, 20}, Engine.touches.get(0), 0);
        assertArrayEquals(new float[] {MotionEvent.ACTION_MOVE, 7, 30, 40}, Engine.touches.get(1), 0);
        // The pointer-up reports only pointer 7, the one at index 1, and not pointer 3.
        assertArrayEquals(new float[] {MotionEvent.ACTION_POINTER_UP, 7, 30, 40}, Engine.touches.get(2), 0);
    }

    @Test
    public void keysAreHandledOnlyWhenTheEngineSaysSo() {
        MainActivity activity = start();
        Engine.handledKeyCodes.add(KeyEvent.KEYCODE_A);
        // Only key codes the engine lists as handled make dispatchKeyEvent return true.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A)));
        assertFalse(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_B)));
        assertArrayEquals(new int[] {KeyEvent.KEYCODE_A, 1}, Engine.keys.get(0));
        assertArrayEquals(new int[] {KeyEvent.KEYCODE_A, 0}, Engine.keys.get(1));
        // B is still passed to the engine, with 1 for down and 0 for up, even though the engine
        // doesn't handle it.
        assertArrayEquals(new int[] {KeyEvent.KEYCODE_B, 1}, Engine.keys.get(2));
        // A back key that the engine leaves gets the default handling: the activity finishes.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }

    /**
     * Builds a one-pointer generic motion event with AXIS_X and AXIS_HAT_Y set; the shadow's
     * setDevice makes getDevice() return the given device, so its sources and name are seen.
     */
    private static MotionEvent move(InputDevice device, float x, float hatY) {
        MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords()};
        coords[0].setAxisValue(MotionEvent.AXIS_X, x);
        coords[0].setAxisValue(MotionEvent.AXIS_HAT_Y, hatY);
        MotionEvent event = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, properties, coords, 0, 0, 1, 1, device.getId(), 0, device.getSources(), 0);
        ((ShadowInputEvent) Shadow.extract(event)).setDevice(device);
        return event;
    }

    private static InputDevice attach(int id, String name, int sources) {
        InputDevice device = new InputDevice.Builder().setId(id).setName(name).setSources(sources).build();
        shadowOf(app().getSystemService(InputManager.class)).addInputDevice(device);
        return device;
    }

    @Test
    public void gamepadMovesReportTheAxesAndOnlyNoGamepadZeroesThem() {
        MainActivity activity = start();
        int zeroed = Engine.gamepadAxesZeroed.get();
        // With no gamepad in use, each tick zeroes the axes once: three ticks, three more
        // zeroings.
        tick(3);
        assertEquals(zeroed + 3, Engine.gamepadAxesZeroed.get());
        InputDevice mouse = attach(11, "Mouse", InputDevice.SOURCE_MOUSE);
        activity.dispatchGenericMotionEvent(move(mouse, 0.5f, 1));
        // A mouse is not a gamepad, so its move reports no axes.
        assertTrue(Engine.gamepadAxes.isEmpty());
        InputDevice pad = attach(12, "Pad", InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK);
        activity.dispatchGenericMotionEvent(move(pad, 0.5f, 1));
        assertEquals(Arrays.asList("Pad"), Engine.gamepads);
        // Eleven axis values are reported; X comes first (0.5) and the hat's Y is at index 9 (1).
        assertArrayEquals(new float[] {0.5f, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0}, Engine.gamepadAxes.get(0), 0);
        zeroed = Engine.gamepadAxesZeroed.get();
        tick(3);
        // Once a gamepad has reported, ticks stop zeroing the axes.
        assertEquals(zeroed, Engine.gamepadAxesZeroed.get());
    }

    @Test
    @LazyApplication(LazyLoad.ON)
    public void sensorsReportWhileResumed() {
        Sensor pressure = ShadowSensor.newInstance(Sensor.TYPE_PRESSURE);
        Sensor temperature = ShadowSensor.newInstance(Sensor.TYPE_AMBIENT_TEMPERATURE);
        Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        ShadowSensorManager sensors = new ShadowSensorManager();
        // The sensors are added before the activity starts so that it finds them when it registers
        // its listeners.
        sensors.addSensor(pressure);
        sensors.addSensor(temperature);
        sensors.addSensor(rotation);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        sensors = shadowOf((SensorManager) app().getSystemService(Context.SENSOR_SERVICE));
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(pressure, new float[] {1013.5f}).build());
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(temperature, new float[] {21.5f}).build());
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(rotation, new float[] {0.1f, 0.2f, 0.3f, 0.9f}).build());
        assertEquals(Arrays.asList(1013.5f), Engine.pressures);
        assertEquals(Arrays.asList(21.5f), Engine.temperatures);
        // Of the rotation vector's four values only the first three are reported.
        assertArrayEquals(new float[] {0.1f, 0.2f, 0.3f}, Engine.orientations.get(0), 0);
        controller.pause();
        // Pausing unregisters every sensor listener.
        assertTrue(sensors.getListeners().isEmpty());
    }

    @Test
    public void locationFixesReachTheEngineUntilPaused() {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setLocationEnabled(false);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The disabled location setting is reported once at start-up.
        assertEquals(Arrays.asList(false), Engine.locationEnabled);
        Location first = new Location(LocationManager.GPS_PROVIDER);
        first.setLatitude(47.5);
        first.setLongitude(8.25);
        Location second = new Location(first);
        second.setLatitude(48);
        shadowOf(locationManager).simulateLocation(first);
        tick(1);
        app().onLocationChanged(Arrays.asList(first, second));
        // One fix from the simulated update plus two from the list gives three.
        assertEquals(3, Engine.locations.size());
        assertArrayEquals(new double[] {47.5, 8.25}, Engine.locations.get(0), 0);
        // The copy keeps the first fix's longitude, so the last entry is 48, 8.25.
        assertArrayEquals(new double[] {48, 8.25}, Engine.locations.get(2), 0);
        controller.pause();
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void permissionRequestsAskForTheMissingOnesAndTheAnswerIsReported() {
        MainActivity activity = start();
        // The report at start-up has every slot 0, as nothing is granted yet.
        assertArrayEquals(new int[] {0, 0, 0, 0}, Engine.permissions.get(0));
        Engine.urlsToVisit.add("RequestRequiredPermissions");
        tick(1);
        String[] required = MainApplication.REQUIRED_PERMISSION_LIST.toArray(new String[0]);
        assertArrayEquals(required, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        shadowOf(app()).grantPermissions(required);
        activity.onRequestPermissionsResult(MainApplication.REQUEST_PERMISSIONS_CODE, required, new int[] {0, 0, 0, 0});
        // After the required permissions are granted, only slot 0 turns to 1.
        assertArrayEquals(new int[] {1, 0, 0, 0}, Engine.permissions.get(1));
        Engine.urlsToVisit.add("RequestBluetoothPermissions");
        tick(1);
        assertArrayEquals(new String[] {Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        Engine.urlsToVisit.add("RequestLocationPermissions");
        tick(1);
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void grantedPermissionsAreNotAskedAgain() {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity activity = start();
        // Location granted before start-up shows as slot 2 in the first report.
        assertArrayEquals(new int[] {0, 0, 1, 0}, Engine.permissions.get(0));
        Engine.urlsToVisit.add("RequestLocationPermissions");
        tick(1);
        // A request for permissions that are all granted shows no dialog.
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void screensOpenAndTheKeyboardToggles() {
        MainActivity activity = start();
        Engine.urlsToVisit.add("https://example.org/manual");
        tick(1);
        // A URL request opens a VIEW intent with the URL as its data.
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.org/manual", view.getDataString());
        // With this check on, starting an activity that nothing resolves fails, so each settings
        // screen is registered first.
        shadowOf(app()).checkActivities(true);
        String[][] screens = {
            {"EthernetSettings", null, "com.android.settings.Settings$EthernetSettingsActivity"},
            {"TetherSettings", null, "com.android.settings.Settings$TetherSettingsActivity"},
            {"LocationSettings", null, "com.android.settings.Settings$LocationSettingsActivity"},
            {"BluetoothSettings", Settings.ACTION_BLUETOOTH_SETTINGS, "Bluetooth"},
            {"AllApplicationsSettings", Settings.ACTION_MANAGE_ALL_APPLICATIONS_SETTINGS, "Applications"},
            {"WifiDisplaySettings", "android.settings.WIFI_DISPLAY_SETTINGS", "WifiDisplay"},
        };
        for (String[] screen : screens) {
            ComponentName component = new ComponentName("com.android.settings", screen[2]);
            shadowOf(app().getPackageManager()).addActivityIfNotPresent(component);
            // Screens with a null action are started by explicit component, the rest by action
            // through a DEFAULT-category filter.
            if (screen[1] != null) {
                IntentFilter filter = new IntentFilter(screen[1]);
                filter.addCategory(Intent.CATEGORY_DEFAULT);
                shadowOf(app().getPackageManager()).addIntentFilterForActivity(component, filter);
            }
            Engine.urlsToVisit.add(screen[0]);
            tick(1);
            Intent started = shadowOf(activity).getNextStartedActivity();
            // Compares the class name for explicit screens and the action otherwise; the screen's
            // name is the failure message.
            assertEquals(screen[0], screen[1] != null ? screen[1] : screen[2],
                    screen[1] != null ? started.getAction() : started.getComponent().getClassName());
        }
        // Every screen resolved, so no "doesn't support" toast was shown.
        assertNull(ShadowToast.getLatestToast());
        Engine.urlsToVisit.add("ShowKeyboard");
        tick(1);
        assertTrue(shadowOf((InputMethodManager) app().getSystemService(Context.INPUT_METHOD_SERVICE)).isSoftInputVisible());
    }

    @Test
    public void aScreenTheDeviceLacksShowsAToast() {
        MainActivity activity = start();
        shadowOf(app()).checkActivities(true);
        String[][] screens = {
            {"WifiDisplaySettings", "Your device doesn't support wifi display"},
            {"EthernetSettings", "Your device doesn't support ethernet"},
            {"TetherSettings", "Your device doesn't support hotspot and tethering"},
            {"LocationSettings", "Your device doesn't support location"},
            {"BluetoothSettings", "Your device doesn't support bluetooth"},
            {"AllApplicationsSettings", "Your device doesn't support all applications"},
        };
        for (String[] screen : screens) {
            Engine.urlsToVisit.add(screen[0]);
            tick(1);
            // On a device with none of these settings screens, each request shows its own toast
            // instead.
            assertEquals(screen[1], ShadowToast.getTextOfLatestToast());
        }
        // No activity was started for any of them.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void theEngineLearnsWhichAppsAreInstalled() {
        start();
        PackageInfo viewer = new PackageInfo();
        viewer.packageName = "org.example.viewer";
        shadowOf(app().getPackageManager()).installPackage(viewer);
        Engine.appInstalledChecks.add("org.example.viewer");
        tick(1);
        Engine.appInstalledChecks.add("org.example.absent");
        tick(1);
        assertEquals(Integer.valueOf(1), Engine.appInstalled.get("org.example.viewer"));
        // Each check is answered with 1 for an installed package and 0 for a missing one.
        assertEquals(Integer.valueOf(0), Engine.appInstalled.get("org.example.absent"));
    }

    @Test
    public void copyTextGoesToTheClipboardAndTheClipFillsThePasteCache() {
        start();
        ClipboardManager clipboard = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
        Engine.textToCopy = "a longer text";
        tick(1);
        Engine.textToCopy = "abc";
        tick(1);
        // Only the last text queued before the tick ends up on the clipboard.
        assertEquals("abc", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("abc", Engine.pasteCache.toString());
        ClipData clip = new ClipData("two", new String[] {"text/plain"}, new ClipData.Item((CharSequence) null));
        clip.addItem(new ClipData.Item("first"));
        clip.addItem(new ClipData.Item("second"));
        clipboard.setPrimaryClip(clip);
        tick(1);
        // The first item has no text, so the paste cache takes "first", the first item that has
        // some, and not "second".
        assertEquals("first", Engine.pasteCache.toString());
    }

    @Test
    public void eachTickReportsTheWifiGatewayAndTheRotation() {
        MainActivity activity = start();
        DhcpInfo dhcpInfo = new DhcpInfo();
        dhcpInfo.gateway = 0x0101A8C0;
        shadowOf((WifiManager) app().getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcpInfo);
        shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_270);
        tick(1);
        // The gateway reaches the engine as the same int the WifiManager's DhcpInfo holds,
        // unchanged.
        assertEquals(Integer.valueOf(0x0101A8C0), Engine.wifiGateway);
        // The display's rotation constant is reported as it is, here ROTATION_270.
        assertEquals(Integer.valueOf(Surface.ROTATION_270), Engine.rotation);
    }
}
