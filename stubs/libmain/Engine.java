/*
 * Stand-in for libmain, the app's native engine and renderer, whose source is not in this project.
 * It is no engine: it holds the queues of requests that the engine would make of the Java side and
 * records everything the Java side tells it, so that the app runs under Robolectric and a caller
 * can fill the queues and read the answers. The shadows beside it answer the app's native methods
 * from here. Every new engine (onCreateNative) starts from fresh state.
 */
package libmain;

import android.view.Surface;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public final class Engine {
    /** Set by a caller before the app starts: the next engine fails to map its memory. */
    public static volatile boolean memoryMapFails;
    /** The size the engine asks to map, reported when the map fails. */
    public static final long ALL_MEMORY_SIZE = 64L * 1024 * 1024;
    public static final String DOCUMENTS_SUBFOLDER_NAME = "EngineFolder";

    private static long enginesCreated;
    private static final AtomicInteger requestIndexes = new AtomicInteger();

    // What onCreateNative was given.
    public static volatile long pointer;
    public static volatile String externalFilesPath;
    public static volatile String appFolderPath;
    public static volatile String deviceInfo;
    /** Manifest, app folder and location permission at the start. */
    public static volatile int[] startPermissions;
    public static volatile boolean startLocationEnabled;

    // What the Java side reported since.
    public static volatile List<Integer> activityLevels;
    public static volatile List<String> surfaceCalls;
    public static volatile Surface surface;
    public static volatile int[] contentRect;
    public static volatile List<float[]> touches;
    public static volatile List<int[]> keys;
    public static volatile Set<Integer> handledKeyCodes;
    public static volatile List<String> gamepads;
    public static volatile List<float[]> gamepadAxes;
    public static final AtomicInteger gamepadAxesZeroed = new AtomicInteger();
    public static volatile List<Float> pressures;
    public static volatile List<Float> temperatures;
    public static volatile List<float[]> orientations;
    public static volatile List<double[]> locations;
    public static volatile List<Boolean> locationEnabled;
    /** Each report of manifest, app folder, location and Bluetooth permission. */
    public static volatile List<int[]> permissions;
    public static volatile Integer wifiGateway;
    public static volatile Integer rotation;
    public static volatile StringBuilder pasteCache;
    public static volatile String textToCopy;
    public static volatile Map<String, Integer> appInstalled;
    public static volatile boolean wantsBleScan;

    // The engine's requests.
    public static volatile Queue<String> urlsToVisit;
    public static volatile Queue<String> appInstalledChecks;
    private static volatile String appInstalledCheckAsked;
    public static volatile Queue<Integer> filesToPick;
    public static volatile Queue<Integer> filesToLoad;
    public static volatile Queue<Integer> filesToWrite;
    /** A written file's further chunks: each index to the one queued after it. */
    public static volatile Map<Integer, Integer> nextChunks;
    public static volatile Queue<Integer> foldersToList;
    public static volatile Queue<Integer> pagesToRender;
    public static volatile Map<Integer, Request> requests;

    /** One request of a file or a page, with what came back for it. */
    public static final class Request {
        public String path;
        public String mime;
        public int mode;
        public byte[] bytes;
        public long maxLength;
        public int rendererId;
        public int pageNumber;
        public int pixelBudget;

        public final ByteArrayOutputStream loadedBytes = new ByteArrayOutputStream();
        public volatile String name;
        public volatile long lastModified;
        public volatile String errorMessage;
        public final List<String> entries = new CopyOnWriteArrayList<>();
        public volatile int[][] rows;
        /** Set last, so a caller that sees it sees all the rest. */
        public volatile Integer status;
    }

    static {
        reset();
    }

    private Engine() {
    }

    static synchronized long create(String externalFilesPath, String appFolderPath, String deviceInfo,
            int manifestPermissions, int folderPermission, int locationPermission, boolean locationEnabled) {
        boolean fails = memoryMapFails;
        reset();
        Engine.externalFilesPath = externalFilesPath;
        Engine.appFolderPath = appFolderPath;
        Engine.deviceInfo = deviceInfo;
        startPermissions = new int[] {manifestPermissions, folderPermission, locationPermission};
        startLocationEnabled = locationEnabled;
        pointer = fails ? 0 : 0x10000L * ++enginesCreated;
        return pointer;
    }

    private static void reset() {
        memoryMapFails = false;
        activityLevels = new CopyOnWriteArrayList<>();
        surfaceCalls = new CopyOnWriteArrayList<>();
        surface = null;
        contentRect = null;
        touches = new CopyOnWriteArrayList<>();
        keys = new CopyOnWriteArrayList<>();
        handledKeyCodes = ConcurrentHashMap.newKeySet();
        gamepads = new CopyOnWriteArrayList<>();
        gamepadAxes = new CopyOnWriteArrayList<>();
        gamepadAxesZeroed.set(0);
        pressures = new CopyOnWriteArrayList<>();
        temperatures = new CopyOnWriteArrayList<>();
        orientations = new CopyOnWriteArrayList<>();
        locations = new CopyOnWriteArrayList<>();
        locationEnabled = new CopyOnWriteArrayList<>();
        permissions = new CopyOnWriteArrayList<>();
        wifiGateway = null;
        rotation = null;
        pasteCache = new StringBuilder();
        textToCopy = null;
        appInstalled = new ConcurrentHashMap<>();
        wantsBleScan = false;
        urlsToVisit = new ConcurrentLinkedQueue<>();
        appInstalledChecks = new ConcurrentLinkedQueue<>();
        filesToPick = new ConcurrentLinkedQueue<>();
        filesToLoad = new ConcurrentLinkedQueue<>();
        filesToWrite = new ConcurrentLinkedQueue<>();
        nextChunks = new ConcurrentHashMap<>();
        foldersToList = new ConcurrentLinkedQueue<>();
        pagesToRender = new ConcurrentLinkedQueue<>();
        requests = new ConcurrentHashMap<>();
    }

    private static int add(Request request, Queue<Integer> queue) {
        int index = requestIndexes.getAndIncrement();
        requests.put(index, request);
        if (queue != null)
            queue.add(index);
        return index;
    }

    // Requests that a caller queues, as the engine would; each returns the request's index.

    public static int pickFile(long maxLength) {
        Request request = new Request();
        request.maxLength = maxLength;
        return add(request, filesToPick);
    }

    public static int loadFile(String path, long maxLength) {
        Request request = new Request();
        request.path = path;
        request.maxLength = maxLength;
        return add(request, filesToLoad);
    }

    /** The chunks after the first are written to the same open file; returns every chunk's index. */
    public static int[] writeFile(String path, String mime, int mode, byte[]... chunks) {
        int[] indexes = new int[chunks.length];
        for (int i = 0; i < chunks.length; ++i) {
            Request request = new Request();
            request.path = path;
            request.mime = mime;
            request.mode = mode;
            request.bytes = chunks[i];
            indexes[i] = add(request, null);
            if (i > 0)
                nextChunks.put(indexes[i - 1], indexes[i]);
        }
        filesToWrite.add(indexes[0]);
        return indexes;
    }

    public static int listFolder(String path) {
        Request request = new Request();
        request.path = path;
        return add(request, foldersToList);
    }

    public static int renderPage(int rendererId, int pageNumber, int pixelBudget) {
        Request request = new Request();
        request.rendererId = rendererId;
        request.pageNumber = pageNumber;
        request.pixelBudget = pixelBudget;
        return add(request, pagesToRender);
    }

    // What the app's native methods do, called from the shadows.

    static int next(Queue<Integer> queue) {
        Integer index = queue.poll();
        return index == null ? -1 : index;
    }

    static int nextFileToWrite(int previousIndex) {
        if (previousIndex < 0)
            return next(filesToWrite);
        Integer index = nextChunks.remove(previousIndex);
        return index == null ? -1 : index;
    }

    static Request request(int index) {
        return requests.get(index);
    }

    static String nextAppInstalledCheck() {
        appInstalledCheckAsked = appInstalledChecks.poll();
        return appInstalledCheckAsked;
    }

    static void appInstalledCheckDone(int installed) {
        appInstalled.put(appInstalledCheckAsked, installed);
    }

    static synchronized int takeTextToCopy(char[] data) {
        if (textToCopy == null)
            return 0;
        int length = Math.min(textToCopy.length(), data.length);
        textToCopy.getChars(0, length, data, 0);
        textToCopy = null;
        return length;
    }

    static void surfaceCall(String call, Surface surface) {
        surfaceCalls.add(call);
        Engine.surface = surface;
    }

    static void renderedRow(int index, int[] row, int y, int height) {
        Request request = request(index);
        if (request.rows == null)
            request.rows = new int[height][];
        request.rows[y] = row.clone();
    }
}
