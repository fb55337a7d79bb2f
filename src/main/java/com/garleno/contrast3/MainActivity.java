/*
 * Bridges an Android activity to native code: lifecycle changes, the window surface, content-area
 * layout, touch, gamepad, key and sensor input, permission and location state, and activity
 * results are forwarded through static native methods, each given
 * MainApplication.nativeMemoryPointer. The activity takes over the window surface itself, so
 * drawing happens natively rather than in a view hierarchy, and a blank focusable view serves to
 * receive keys and to measure the content area. State shared with the rest of the program lives in
 * MainApplication statics: the current activity, the index of the file being picked, the sensors
 * and the location manager.
 */
package com.garleno.contrast3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;

/**
 * One object acts as surface callback, layout listener and sensor listener, so every such event
 * arrives here and is relayed on the main thread.
 */
public class MainActivity extends Activity implements SurfaceHolder.Callback2,ViewTreeObserver.OnGlobalLayoutListener,SensorEventListener {

    /**
     * Lifecycle callbacks pass a level that follows visibility: 0 after destroy, 1 after create or
     * stop, 2 after start or pause, 3 after resume.
     */
    private static native void notifyActivityLevel(long nativeMemoryPointer, int activityLevel);
    public static native void surfaceCreatedNative(long nativeMemoryPointer, Surface surface);
    public static native void surfaceChangedNative(long nativeMemoryPointer, Surface surface, int format, int width, int height);
    public static native void surfaceDestroyedNative(long nativeMemoryPointer);
    public static native void surfaceRedrawNeededNative(long nativeMemoryPointer, Surface surface);
    public static native void onContentRectChangedNative(long nativeMemoryPointer, int contentX, int contentY, int contentWidth, int contentHeight);
    public static native void onTouchEventNative(long nativeMemoryPointer, int action, int pointerId, float rawScreenX, float rawScreenY);
    public static native int onKeyEventNative(long nativeMemoryPointer, int keyCode, boolean isKeyDown);
    public static native void orientationMeasurementNative(long nativeMemoryPointer, float values0, float values1, float values2);
    public static native void setGamepadAxesNative(long nativeMemoryPointer, String deviceName, float axisX, float axisY, float axisZ, float axisRx, float axisRy, float axisRz, float axisLTrigger, float axisRTrigger, float axisHatX, float axisHatY, float axisWheel);
    public static native void temperatureMeasurementNative(long nativeMemoryPointer, float temperature);
    public static native void pressureMeasurementNative(long nativeMemoryPointer, float pressure);
    /**
     * The four ints come from the MainApplication has* queries; the same four are re-sent after
     * every permission or folder result and on each resume.
     */
    private static native void notifyPermissions(long nativeMemoryPointer, int hasAllManifestPermissions, int hasPersistentAppFolderPermission, int hasLocationPermission, int hasBluetoothPermission);
    private static native void notifyLocationEnabled(long nativeMemoryPointer, boolean locationEnabled);

    /**
     * Blank view that fills the window; it holds focus and its position and size are what
     * onGlobalLayout reports as the content rectangle.
     */
    private View contentView;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If application setup failed, the activity returns before taking the surface or
        // registering listeners, so native code gets no surface or layout calls from this
        // instance.
        if(MainApplication.creationException != null || MainApplication.creationError != null) {
            // don't try to start activity if something went wrong.
            return;
        }
        final Window window = getWindow();
        // From API 29 the layout is allowed to extend into the short-edge display cutout.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            // Show under notch
            WindowManager.LayoutParams attributes = window.getAttributes();
            attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
        // Taking the surface routes its lifecycle to the SurfaceHolder.Callback2 methods below
        // instead of letting views draw into it.
        window.takeSurface(this);
        window.setFormat(PixelFormat.RGB_565);
        // With adjust-resize, an on-screen keyboard shrinks the content view, and onGlobalLayout
        // then reports the smaller rectangle.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        contentView = new View(this);
        setContentView(contentView);
        contentView.setFocusable(true);
        contentView.setFocusableInTouchMode(true);
        // The view must be focusable and focused so that key presses have a target and reach
        // onKeyDown and onKeyUp.
        contentView.requestFocus();
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(this);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        notifyActivityLevel(MainApplication.nativeMemoryPointer, 1);
        // The activity is published only after setup; onDestroy sets it back to null.
        MainApplication.activity = this;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A folder grant is acted on only when the picker returned RESULT_OK and data is non-null;
        // a cancelled pick leaves permissions unchanged.
        if(requestCode == MainApplication.REQUEST_CODE_FOLDER_PERMISSION && resultCode == RESULT_OK) {
            // After successfully choosing persistent app folder, persist access to it and report the permissions again.
            if (data != null) {
                Uri uri = data.getData();
                // Taking persistable read and write permission keeps access to the chosen folder
                // across restarts; the stored URI is then re-read from the persisted grants rather
                // than taken from the intent.
                MainApplication.contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                MainApplication.persistentAppFolderUri = MainApplication.getPersistedUriPermissionForPersistentAppFolder();
                notifyPermissions(MainApplication.nativeMemoryPointer,
                    MainApplication.instance.hasAllManifestPermissions(),
                    MainApplication.instance.hasPersistentAppFolderPermission(),
                    MainApplication.instance.hasLocationPermission(),
                    MainApplication.instance.hasBluetoothPermission());
            }
        } else if(requestCode == MainApplication.REQUEST_CODE_SYSTEM_PICKFILE) {
            // Each outcome (loaded, no URI, cancelled) is reported to FileIoThread with the index
            // that was being picked, so the waiting request can finish.
            if (resultCode == RESULT_OK) {
                // File successfully picked.
                // Ask the FileIoThread to load the file
                Uri uri = null;
                if (data != null) {
                    uri = data.getData();
                }
                if (uri != null) {
                    // Use uri to load the file
                    FileIoThread.setNextPickedFileToLoad(uri, MainApplication.indexOfFileCurrentlyBeingPicked);
                } else {
                    FileIoThread.filePickerFailedToGetResult(MainApplication.indexOfFileCurrentlyBeingPicked);
                }
            } else {
                // File picker cancelled.
                FileIoThread.filePickerCancelled(MainApplication.indexOfFileCurrentlyBeingPicked);
            }
            // Reset after every file-pick result so a later result is not matched to a stale
            // index.
            MainApplication.indexOfFileCurrentlyBeingPicked = -1; // reset, picking is done.
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code and results are ignored; all permission states are re-queried and
        // re-sent.
        notifyPermissions(MainApplication.nativeMemoryPointer,
            MainApplication.instance.hasAllManifestPermissions(),
            MainApplication.instance.hasPersistentAppFolderPermission(),
            MainApplication.instance.hasLocationPermission(),
            MainApplication.instance.hasBluetoothPermission());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Level 0 tells native code the activity is gone; the static reference is cleared after
        // that.
        notifyActivityLevel(MainApplication.nativeMemoryPointer, 0);
        MainApplication.activity = null;
    }

    /**
     * Reused on every layout pass to avoid allocating; the last* fields cache what was last sent
     * to native code.
     */
    final int[] globalLayoutContentViewLocation = new int[2];
    int lastContentX;
    int lastContentY;
    int lastContentWidth;
    int lastContentHeight;
    @Override
    public void onGlobalLayout() {
        contentView.getLocationInWindow(globalLayoutContentViewLocation);
        int width = contentView.getWidth();
        int height = contentView.getHeight();
        // Only a change in position or size is forwarded, so repeated layout passes with the same
        // rectangle cost no native call. Because the cache starts at zero, a first layout at 0,0
        // with size 0x0 is never sent.
        if(globalLayoutContentViewLocation[0] != lastContentX || globalLayoutContentViewLocation[1] != lastContentY
            || width != lastContentWidth || height != lastContentHeight) {
            lastContentX = globalLayoutContentViewLocation[0];
            lastContentY = globalLayoutContentViewLocation[1];
            lastContentWidth = width;
            lastContentHeight = height;
            onContentRectChangedNative(MainApplication.nativeMemoryPointer, lastContentX, lastContentY, lastContentWidth, lastContentHeight);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceDestroyedNative(MainApplication.nativeMemoryPointer);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Native code receives the Surface object on create, change and redraw, and only the
        // pointer on destroy.
        surfaceCreatedNative(MainApplication.nativeMemoryPointer, holder.getSurface());
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        surfaceChangedNative(MainApplication.nativeMemoryPointer, holder.getSurface(), format, width, height);
    }

    @Override
    public void surfaceRedrawNeeded(SurfaceHolder holder) {
        surfaceRedrawNeededNative(MainApplication.nativeMemoryPointer, holder.getSurface());
    }

    @Override
    public void surfaceRedrawNeededAsync(SurfaceHolder holder, Runnable drawingFinished) {
        // Runs the synchronous redraw and then signals completion at once, so the system treats
        // drawing as finished when the native call returns.
        surfaceRedrawNeeded(holder);
        drawingFinished.run(); // done drawing
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resume sends level 3, then refreshes permissions, since they may have changed while the
        // activity was hidden.
        notifyActivityLevel(MainApplication.nativeMemoryPointer, 3);
        notifyPermissions(MainApplication.nativeMemoryPointer,
            MainApplication.instance.hasAllManifestPermissions(),
            MainApplication.instance.hasPersistentAppFolderPermission(),
            MainApplication.instance.hasLocationPermission(),
            MainApplication.instance.hasBluetoothPermission());
        // Sampling periods are in microseconds: 500000 gives pressure and temperature about twice
        // a second, 100000 gives orientation about ten times a second. Sensors absent on the
        // device are left null and skipped.
        if(MainApplication.instance.pressureSensor != null) {
            MainApplication.instance.sensorManager.registerListener(this, MainApplication.instance.pressureSensor, 500000);
        }
        if(MainApplication.instance.temperatureSensor != null) {
            MainApplication.instance.sensorManager.registerListener(this, MainApplication.instance.temperatureSensor, 500000);
        }
        if(MainApplication.instance.rotationVectorSensor != null) {
            MainApplication.instance.sensorManager.registerListener(this, MainApplication.instance.rotationVectorSensor, 100000);
        }
        // Location failures, such as a SecurityException when permission is missing, are caught so
        // that resume still completes.
        try {
            if(MainApplication.instance.locationManager == null) {
                MainApplication.instance.locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
            }
            if(MainApplication.instance.locationManager != null) {
                boolean locationEnabled;
                // Before API 28 there is no isLocationEnabled query, so location is reported as
                // enabled.
                if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                    locationEnabled = MainApplication.instance.locationManager.isLocationEnabled();
                } else {
                    locationEnabled = true;
                }
                notifyLocationEnabled(MainApplication.nativeMemoryPointer, locationEnabled);
                // GPS fixes are requested at least 100 ms apart with no minimum distance, and
                // delivered to the application object, which acts as the listener.
                MainApplication.instance.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 100, 0.0f, MainApplication.instance, null);
            }
        } catch (Exception e) {

        }
    }

    @Override
    public void onPause() {
        super.onPause();
        notifyActivityLevel(MainApplication.nativeMemoryPointer, 2);
        // Unregisters every sensor this activity registered in onResume, so sensors are not
        // sampled while paused.
        MainApplication.instance.sensorManager.unregisterListener(this);
        try {
            if(MainApplication.instance.locationManager != null) {
                MainApplication.instance.locationManager.removeUpdates(MainApplication.instance);
            }
        } catch (Exception e) {

        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Start and pause both report level 2, stop and create both report level 1, so native code
        // sees a symmetric rise and fall.
        notifyActivityLevel(MainApplication.nativeMemoryPointer, 2);
    }

    @Override
    public void onStop() {
        super.onStop();
        notifyActivityLevel(MainApplication.nativeMemoryPointer, 1);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent motionEvent) {
        int nPoints = motionEvent.getPointerCount();
        // getAction packs the pointer index above the action bits. For example, a second finger
        // going down gives 0x0105: masking yields ACTION_POINTER_DOWN (5), and shifting right by
        // ACTION_POINTER_INDEX_SHIFT (8) yields pointer index 1.
        int actionAndPointerIdx = motionEvent.getAction();
        int action = actionAndPointerIdx & MotionEvent.ACTION_MASK;
        // Before API 29 only the first pointer has a raw screen position, so this offset between
        // raw and view coordinates is added to every pointer. With raw X 300 and local X 280 the
        // offset is 20, so a second pointer at local X 100 is sent as 120.
        float rawXOffset = motionEvent.getRawX() - motionEvent.getX();
        float rawYOffset = motionEvent.getRawY() - motionEvent.getY();

        // A move event carries all pointers at once, so each is sent with the same action; other
        // actions concern one pointer, which is sent alone.
        if(action == MotionEvent.ACTION_MOVE) {

            // report all active points
            for (int activePointerIdx = 0; activePointerIdx < nPoints; activePointerIdx++) {
                float rawX;
                float rawY;
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                    rawX = motionEvent.getRawX(activePointerIdx);
                    rawY = motionEvent.getRawY(activePointerIdx);
                } else {
                    rawX = motionEvent.getX(activePointerIdx) + rawXOffset;
                    rawY = motionEvent.getY(activePointerIdx) + rawYOffset;
                }

                onTouchEventNative(MainApplication.nativeMemoryPointer, action, motionEvent.getPointerId(activePointerIdx), rawX, rawY);
            }
        } else {

            // report a single point
            int activePointerIdx = actionAndPointerIdx >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
            float rawX;
            float rawY;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                rawX = motionEvent.getRawX(activePointerIdx);
                rawY = motionEvent.getRawY(activePointerIdx);
            } else {
                rawX = motionEvent.getX(activePointerIdx) + rawXOffset;
                rawY = motionEvent.getY(activePointerIdx) + rawYOffset;
            }
            onTouchEventNative(MainApplication.nativeMemoryPointer, action, motionEvent.getPointerId(activePointerIdx), rawX, rawY);
        }
        // Returning true consumes every touch, so the content view never receives it.
        return true;
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent motionEvent) {
        InputDevice device = motionEvent.getDevice();
        if (device != null) {
            int action = motionEvent.getAction() & MotionEvent.ACTION_MASK;
            // Only move events from devices that report as gamepad or joystick are sent, with all
            // eleven axes sampled at once and the device name for identification.
            if ((((device.getSources() & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD) ||
                ((device.getSources() & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK)) &&
                action == MotionEvent.ACTION_MOVE) {
                // Report the current movement sample
                setGamepadAxesNative(MainApplication.nativeMemoryPointer, device.getName(),
                    motionEvent.getAxisValue(MotionEvent.AXIS_X),
                    motionEvent.getAxisValue(MotionEvent.AXIS_Y),
                    motionEvent.getAxisValue(MotionEvent.AXIS_Z),
                    motionEvent.getAxisValue(MotionEvent.AXIS_RX),
                    motionEvent.getAxisValue(MotionEvent.AXIS_RY),
                    motionEvent.getAxisValue(MotionEvent.AXIS_RZ),
                    motionEvent.getAxisValue(MotionEvent.AXIS_LTRIGGER),
                    motionEvent.getAxisValue(MotionEvent.AXIS_RTRIGGER),
                    motionEvent.getAxisValue(MotionEvent.AXIS_HAT_X),
                    motionEvent.getAxisValue(MotionEvent.AXIS_HAT_Y),
                    motionEvent.getAxisValue(MotionEvent.AXIS_WHEEL));
            }
        }
        // Every generic motion event is consumed, including those that were not forwarded.
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // A non-zero native result means native code handled the key; otherwise the default
        // handling runs, and thanks to short-circuiting it is not reached when native code handled
        // it.
        return onKeyEventNative(MainApplication.nativeMemoryPointer, keyCode, true) != 0 || super.onKeyDown(keyCode, keyEvent);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent keyEvent) {
        return onKeyEventNative(MainApplication.nativeMemoryPointer, keyCode, false) != 0 || super.onKeyUp(keyCode, keyEvent);
    }


    @Override
    public final void onSensorChanged(SensorEvent event) {
        switch(event.sensor.getType()) {
            case Sensor.TYPE_ROTATION_VECTOR: {
                // The first three rotation-vector components are sent unchanged; native code
                // derives orientation from them.
                orientationMeasurementNative(MainApplication.nativeMemoryPointer, event.values[0], event.values[1], event.values[2]);
                break;
            }
            case Sensor.TYPE_PRESSURE: {
                float pressure = event.values[0];
                pressureMeasurementNative(MainApplication.nativeMemoryPointer, pressure); // hPa
                break;
            }
            case Sensor.TYPE_AMBIENT_TEMPERATURE: {
                float temperature = event.values[0];
                temperatureMeasurementNative(MainApplication.nativeMemoryPointer, temperature); // Celsius
                break;
            }
        }
    }

    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
