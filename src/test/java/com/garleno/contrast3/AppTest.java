package com.garleno.contrast3;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import documents.ExternalStorageProvider;
import libmain.Engine;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

/** The app as Robolectric starts it from the manifest, with the engine stand-in answering its natives. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /** Each test starts the app anew, but its statics stay in the JVM. */
    @After
    public void forgetTheLastStart() {
        MainApplication.activity = null;
        MainApplication.creationError = null;
        MainApplication.indexOfFileCurrentlyBeingPicked = -1;
    }

    /** The user picks the app folder in the system folder picker. */
    static void grantAppFolder(MainActivity activity, File folder) {
        activity.onActivityResult(MainApplication.REQUEST_CODE_FOLDER_PERMISSION, Activity.RESULT_OK,
                new Intent().setData(ExternalStorageProvider.treeUri(folder)));
    }

    static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Runs the main looper's clock on, ticks times the 50 ms of MainApplication.run(). */
    static void tick(int ticks) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50L * ticks));
    }

    static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end)
            LockSupport.parkNanos(1000000);
        assertTrue(condition.getAsBoolean());
    }

    /** Waits for a FileIoThread to answer the engine's request. */
    static Engine.Request answered(int index) {
        Engine.Request request = Engine.requests.get(index);
        await(() -> request.status != null);
        return request;
    }
}
