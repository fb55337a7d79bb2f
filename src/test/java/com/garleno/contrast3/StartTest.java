package com.garleno.contrast3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import libmain.Engine;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowToast;

public class StartTest extends AppTest {

    @Test
    public void theEngineGetsTheAppFolderTheLoopTicksAndTheActivityReports() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(MainApplication.getPersistentAppFolderPath(), Engine.appFolderPath);
        assertTrue(Engine.appFolderPath.endsWith("/Documents/" + Engine.DOCUMENTS_SUBFOLDER_NAME));
        // A baseline is taken first so ticks made during setup don't count; each of the 10 ticks
        // must add exactly one.
        int ticks = Engine.gamepadAxesZeroed.get();
        tick(10);
        assertEquals(ticks + 10, Engine.gamepadAxesZeroed.get());
        // Levels 1, 2 and 3 arrive in the order create, start and resume, as setup drives them.
        assertEquals(Arrays.asList(1, 2, 3), Engine.activityLevels);
        assertSame(controller.get(), MainApplication.activity);
        assertTrue(Engine.contentRect[2] > 0 && Engine.contentRect[3] > 0);
        controller.pause().stop().destroy();
        // Pause, stop and destroy step back down through 2, 1 and 0.
        assertEquals(Arrays.asList(1, 2, 3, 2, 1, 0), Engine.activityLevels);
        assertNull(MainApplication.activity);
    }

    /**
     * LazyLoad.ON holds back creating the application until it is first used, so the flag set
     * below is in place before the application is created.
     */
    @Test
    @LazyApplication(LazyLoad.ON)
    public void aFailedMemoryMapStopsTheStartWithAToast() {
        // Engine.create reads this flag and then resets it, so only the next engine gets pointer
        // 0.
        Engine.memoryMapFails = true;
        Robolectric.buildActivity(MainActivity.class).setup();
        // ALL_MEMORY_SIZE is 64 times 1024 times 1024, so the message names 67108864 bytes.
        String message = "mmap failed to allocate " + Engine.ALL_MEMORY_SIZE + " bytes";
        assertEquals(message, ShadowToast.getTextOfLatestToast());
        assertEquals(message, MainApplication.creationError.getMessage());
        assertNull(MainApplication.activity);
        // Stays null because the content rect is never reported once the start is stopped.
        assertNull(Engine.contentRect);
        assertFalse(Engine.activityLevels.contains(1));
    }
}
