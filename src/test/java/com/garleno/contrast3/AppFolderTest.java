/*
 * Checks the app-folder and file-picker paths from request to answer: the engine asks for a pick,
 * load, listing or write, a FileIoThread fills in the Engine.Request, and answered() waits until
 * its status is set. Before each test the provider is registered and the activity started, and the
 * persistent folder is created on the emulated storage. grantAppFolder then sends the folder's
 * tree URI back through onActivityResult, as the system picker would. Several tests make the same
 * request before and after the grant, so each expected status can be traced to one cause.
 */
package com.garleno.contrast3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;

import documents.ExternalStorageProvider;
import libmain.Engine;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

public class AppFolderTest extends AppTest {
    /**
     * Status of every successful request below; each failure checked here is a negative number.
     */
    private static final int SUCCESS = 0;
    private MainActivity activity;
    private File folder;

    @Before
    public void startWithTheStorageProvider() {
        // Registered before start() so that the URIs built from its AUTHORITY or by treeUri
        // resolve through the content resolver once results come back.
        ExternalStorageProvider.register();
        activity = start();
        folder = new File(MainApplication.getPersistentAppFolderPath());
        folder.mkdirs();
    }

    private void grantAppFolder() {
        grantAppFolder(activity, folder);
    }

    /**
     * Creates parent folders first, so nested paths such as levels/one.txt can be written; an
     * existing file is truncated, which the rename test relies on.
     */
    private static File write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void thePickedAppFolderIsPersistedAndFoundAgain() {
        // The request waits in urlsToVisit until one 50 ms tick of MainApplication.run() takes it
        // and launches the tree picker.
        Engine.urlsToVisit.add("PickAppFolderForPermission");
        tick(1);
        IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MainApplication.REQUEST_CODE_FOLDER_PERMISSION, picker.requestCode);
        assertEquals("android.intent.action.OPEN_DOCUMENT_TREE", picker.intent.getAction());
        assertEquals(DocumentsContract.buildDocumentUri(ExternalStorageProvider.AUTHORITY, "primary:Documents/EngineFolder"), picker.intent.getParcelableExtra("android.provider.extra.INITIAL_URI", Uri.class));
        grantAppFolder();
        // Slot 1 of the latest permissions report becomes 1 once the folder is granted.
        assertEquals(1, Engine.permissions.get(Engine.permissions.size() - 1)[1]);
        assertEquals(1, MainApplication.contentResolver.getPersistedUriPermissions().size());
        Uri granted = MainApplication.persistentAppFolderUri;
        // With the cached URI cleared, the lookup has to find the folder again among the persisted
        // permissions.
        MainApplication.persistentAppFolderUri = null;
        assertEquals(granted, MainApplication.getPersistedUriPermissionForPersistentAppFolder());
    }

    /**
     * Returns the request index that the picker's result will answer; the tick lets run() start
     * the document picker before the result is delivered.
     */
    private int pickFile() {
        int index = Engine.pickFile(1000);
        tick(1);
        IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        assertEquals(MainApplication.REQUEST_CODE_SYSTEM_PICKFILE, picker.requestCode);
        return index;
    }

    @Test
    public void aPickedFileIsLoaded() throws IOException {
        File picked = write(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "notes.txt"), "picked");
        int index = pickFile();
        Uri uri = DocumentsContract.buildDocumentUri(ExternalStorageProvider.AUTHORITY, "primary:Download/notes.txt");
        activity.onActivityResult(MainApplication.REQUEST_CODE_SYSTEM_PICKFILE, Activity.RESULT_OK, new Intent().setData(uri));
        Engine.Request load = answered(index);
        assertEquals(SUCCESS, (int) load.status);
        assertEquals("notes.txt", load.name);
        // Name and timestamp come from the picked document, so they must match the file written
        // into Downloads.
        assertEquals(picked.lastModified(), load.lastModified);
        assertEquals("picked", load.loadedBytes.toString());
    }

    @Test
    public void aPickThatFailsOrWaitsGetsItsStatus() {
        int cancelled = pickFile();
        activity.onActivityResult(MainApplication.REQUEST_CODE_SYSTEM_PICKFILE, Activity.RESULT_CANCELED, null);
        // A cancelled picker answers the pending pick with -17 instead of leaving it waiting.
        assertEquals(-17, (int) answered(cancelled).status);
        int noResult = pickFile();
        activity.onActivityResult(MainApplication.REQUEST_CODE_SYSTEM_PICKFILE, Activity.RESULT_OK, new Intent());
        // RESULT_OK with no data URI is answered with -18.
        assertEquals(-18, (int) answered(noResult).status);
        Uri missing = DocumentsContract.buildDocumentUri(ExternalStorageProvider.AUTHORITY, "primary:Download/none");
        int first = Engine.pickFile(1000);
        int second = Engine.pickFile(1000);
        // The FileIoThreads wait while both picks arrive, so the first still waits for one of them.
        synchronized (FileIoThread.class) {
            FileIoThread.setNextPickedFileToLoad(missing, first);
            FileIoThread.setNextPickedFileToLoad(missing, second);
        }
        // Only the last pick gets -16 for the missing document; the first is also answered, but
        // with some other status.
        assertEquals(-16, (int) answered(second).status);
        assertTrue(answered(first).status != -16);
    }

    @Test
    public void aFileOfTheAppFolderIsLoadedByPath() throws IOException {
        File file = write(new File(folder, "levels/one.txt"), "level one");
        grantAppFolder();
        Engine.Request load = answered(Engine.loadFile("levels/one.txt", 1000));
        assertEquals(SUCCESS, (int) load.status);
        assertEquals("one.txt", load.name);
        assertEquals(file.lastModified(), load.lastModified);
        assertEquals("level one", load.loadedBytes.toString());
        assertNull(load.errorMessage);
    }

    @Test
    public void loadsReportWhatStopsThem() throws IOException {
        write(new File(folder, "levels/one.txt"), "level one");
        // Before the grant the load gets -1 even though the file exists.
        assertEquals(-1, (int) answered(Engine.loadFile("levels/one.txt", 1000)).status);
        grantAppFolder();
        // -11 when a folder on the path is missing, -10 when only the file is.
        assertEquals(-11, (int) answered(Engine.loadFile("missing/one.txt", 1000)).status);
        assertEquals(-10, (int) answered(Engine.loadFile("levels/two.txt", 1000)).status);
        // The second argument caps the size: "level one" is 9 bytes, over the limit of 8, so the
        // load gets -13 and nothing is kept.
        Engine.Request tooLarge = answered(Engine.loadFile("levels/one.txt", 8));
        assertEquals(-13, (int) tooLarge.status);
        assertEquals(0, tooLarge.loadedBytes.size());
    }

    @Test
    public void aFolderIsListedAndAMissingOneCreated() throws IOException {
        File file = write(new File(folder, "saves/a.sav"), "12345");
        new File(folder, "saves/old").mkdir();
        assertEquals(-1, (int) answered(Engine.listFolder("saves")).status);
        grantAppFolder();
        Engine.Request listing = answered(Engine.listFolder("saves"));
        assertEquals(SUCCESS, (int) listing.status);
        // Each entry reads kind, name, last-modified time and size; a.sav holds 5 bytes, and a
        // folder reports 0 0. Order isn't fixed, so the test uses containsAll plus a size check.
        List<String> entries = Arrays.asList("file a.sav " + file.lastModified() + " 5", "folder old 0 0");
        assertTrue(listing.entries.containsAll(entries) && listing.entries.size() == 2);
        // Listing a missing folder creates it and succeeds with no entries.
        Engine.Request created = answered(Engine.listFolder("new"));
        assertEquals(SUCCESS, (int) created.status);
        assertTrue(created.entries.isEmpty());
        assertTrue(new File(folder, "new").isDirectory());
    }

    /**
     * Waits for each request in turn; writeFile returns one index per chunk passed, so three
     * chunks give three statuses.
     */
    private static int[] statuses(int... indexes) {
        int[] statuses = new int[indexes.length];
        for (int i = 0; i < indexes.length; ++i)
            statuses[i] = answered(indexes[i]).status;
        return statuses;
    }

    @Test
    public void aFileIsWrittenAppendedRenamedAndDeleted() throws IOException {
        byte[] hello = "hello".getBytes(StandardCharsets.UTF_8);
        assertArrayEquals(new int[] {-1}, statuses(Engine.writeFile("out/w.txt", "text/plain", 0, hello)));
        grantAppFolder();
        File written = new File(folder, "out/deeper/w.txt");
        assertArrayEquals(new int[] {SUCCESS}, statuses(Engine.writeFile("out/deeper/w.txt", "text/plain", 0, hello)));
        assertEquals("hello", read(written));
        byte[][] chunks = {" a".getBytes(StandardCharsets.UTF_8), " b".getBytes(StandardCharsets.UTF_8), " c".getBytes(StandardCharsets.UTF_8)};
        // Mode 1 appends the chunks in order: "hello" + " a" + " b" + " c" gives "hello a b c".
        assertArrayEquals(new int[] {SUCCESS, SUCCESS, SUCCESS}, statuses(Engine.writeFile("out/deeper/w.txt", "text/plain", 1, chunks)));
        assertEquals("hello a b c", read(written));
        assertArrayEquals(new int[] {SUCCESS}, statuses(Engine.writeFile("out/deeper/w.txt", "text/plain", 0, "bye".getBytes(StandardCharsets.UTF_8))));
        assertEquals("bye", read(written));
        // Mode 2 renames the file within its folder, taking the new name from the bytes.
        assertArrayEquals(new int[] {SUCCESS}, statuses(Engine.writeFile("out/deeper/w.txt", "text/plain", 2, "v.txt".getBytes(StandardCharsets.UTF_8))));
        File renamed = new File(folder, "out/deeper/v.txt");
        assertFalse(written.exists());
        assertEquals("bye", read(renamed));
        write(written, "again");
        // Renaming onto an existing v.txt gets -26 and both files stay.
        assertArrayEquals(new int[] {-26}, statuses(Engine.writeFile("out/deeper/w.txt", "text/plain", 2, "v.txt".getBytes(StandardCharsets.UTF_8))));
        // Mode 0 with no bytes deletes the file rather than leaving it empty.
        assertArrayEquals(new int[] {SUCCESS}, statuses(Engine.writeFile("out/deeper/v.txt", "text/plain", 0, new byte[0])));
        assertFalse(renamed.exists());
    }
}
