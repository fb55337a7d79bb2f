/*
 * Loads the native library "main" when the process starts, gathers screen, device, permission and
 * location facts, and hands them to onCreateNative, whose returned pointer in nativeMemoryPointer
 * is then passed to most later native calls. Only if that succeeds does it start eight
 * FileIoThread instances, create a BluetoothSerialThread and post run() to the main looper, where
 * run() reposts itself every 50 ms. Each tick polls the native side for pending requests (settings
 * screens, permissions, URLs, package checks, file picks). It then pushes Wi-Fi gateway, window
 * rotation and gamepad presence back to native and swaps clipboard text both ways. Static fields
 * such as instance, activity, contentResolver and persistentAppFolderUri are the state shared
 * between these steps, and activity may be null, so most uses check it first.
 */
package com.garleno.contrast3;

import android.Manifest;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.DhcpInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

/**
 * Implements Runnable so the application object itself is the task posted to the main-looper
 * handler, and LocationListener so location fixes reach native code.
 */
public class MainApplication extends Application implements Runnable, LocationListener {
	/**
	 * Set from onCreateNative; zero means native setup failed, and onCreate then returns before
	 * any thread or the polling loop is started.
	 */
	public static long nativeMemoryPointer;
	static BluetoothSerialThread mainBtThread;
	/**
	 * Together with creationError, holds the failure that stopped onCreate early, whether from
	 * loading the library or from native init; a toast shows the same text.
	 */
	public static Exception creationException;
	public static Error creationError;
	
	public static MainApplication instance;
	static MainActivity activity;
    private static ClipboardManager clipboardManager;
    private static long lastTimeToasted = System.currentTimeMillis();
	public static String documentsSubfolderName;
	public static ContentResolver contentResolver;
	
	/**
	 * From this build level on, the persistent folder is placed under the public Documents
	 * directory instead of the external storage root.
	 * getPersistedUriPermissionForPersistentAppFolder also stops early once the folder exists.
	 */
	public static final int SDK_VERSION_THAT_FORBIDS_ACCESS_TO_EXTERNAL_STORAGE_ROOT = 30;
	
	/**
	 * Looked up at the end of onCreate from the persisted tree permissions; non-null makes
	 * hasPersistentAppFolderPermission report 1.
	 */
	public static Uri persistentAppFolderUri;
	
	SensorManager sensorManager = null;
	Sensor pressureSensor = null;
	Sensor temperatureSensor = null;
	Sensor rotationVectorSensor = null;
	LocationManager locationManager = null;
	
	Handler handler;
	
	/**
	 * The three request codes let result callbacks tell apart a permission request, a folder-tree
	 * pick and a single-file pick.
	 */
	static final int REQUEST_PERMISSIONS_CODE = 20154;
	static final int REQUEST_CODE_FOLDER_PERMISSION = 20155;
	static final int REQUEST_CODE_SYSTEM_PICKFILE = 20156;
	/**
	 * -1 means no file picker is open. run() asks native for another file only while this is
	 * negative, so at most one picker is launched at a time.
	 */
	static int indexOfFileCurrentlyBeingPicked = -1;
	
	private native static String getDocumentsSubfolderName();
	/**
	 * The three permission flags are passed as ints, 1 for granted and 0 for not.
	 */
	private native static long onCreateNative(String absolutePathOfExternalFilesDir,
		AssetManager assetManager,
		int pixelsOfNavBarInLandscape, int pixelsOfNavBarInPortrait, int pixelsOfNavBarOnTablet, int pixelsOfStatusBar,
		int sdkVersionNumber, String sdkVersionReleaseName, String sdkVersionIncremental,
		String manufacturer, String model,
		String absolutePathOfPersistentAppFolder,
		int manifestPermissions,
		int folderPermission,
		int locationPermission,
		boolean locationEnabled 
		);
	
	private native static void clearPasteDataCache();
	private native static void appendUtf16CharToPasteDataCache(char utf16Char);
    private native static int getDataToCopy (char [] data);
    
    private native static long getAllMemorySize();
    private native static String getWhyDisplayIsNotWorking(long nativeMemoryPointer);
    private native static void notifyWifiGateway(long nativeMemoryPointer, int gateway);
    private native static void notifyWindowOrientation(long nativeMemoryPointer, int rotationAngle);
    private native static void onLocationChangedNative(long nativeMemoryPointer, double latitude, double longitude);
    public native static String getNextUrlToVisit();
    public native static String getNextAppInstalledCheck();
    public native static void nextAppInstalledCheckDone(int installed);
    public native static int getIndexOfNextFileToPick(long nativeMemoryPointer);
    public native static void zeroGamepadAxesNative(long nativeMemoryPointer);

    /**
     * Filled by getDataToCopy, which returns how many leading chars are valid; that count becomes
     * the length of the copied String.
     */
    private static char [] copyData = new char [500];
    
	/**
	 * Called every tick. It first moves any outgoing text from native code to the system
	 * clipboard, then rebuilds the native paste cache from the clipboard, so native code sees its
	 * own copy when it next pastes.
	 */
	public static void saveCopyDataToClipboard() {
		if (clipboardManager != null) {
			int numCharsToCopy = getDataToCopy(copyData);
			// A count of zero leaves the clipboard untouched.
			if (numCharsToCopy != 0) {
				String copyString = new String(copyData, 0, numCharsToCopy);
				ClipData clip = ClipData.newPlainText(null, copyString);  // The first parameter is "label", which is not currently used
				if (clip != null)
					clipboardManager.setPrimaryClip(clip);
			}
			// The cache is cleared on every call before it is refilled, so an empty clipboard or
			// one with no text item leaves native paste data empty.
			clearPasteDataCache();
			ClipData pasteData = clipboardManager.getPrimaryClip();
			if (pasteData != null) {
				int itemCount = pasteData.getItemCount();
				for (int i = 0; i < itemCount; ++i) {
					ClipData.Item item = pasteData.getItemAt (i);
					if (item != null) {
						CharSequence text = item.getText();
						if (text != null) {
							int length = text.length();
							for (int charIndex = 0; charIndex < length; ++charIndex) {
								char utf16Char = text.charAt(charIndex);
								appendUtf16CharToPasteDataCache(utf16Char);
							}
							// Only the first item that has text is copied. For items [uri-only,
							// "ab", "cd"], native receives "ab".
							break;
						}
					}
				}
			}
		}
	}
	
    /**
     * Builds the suffix ":" plus the folder path relative to the external storage root, e.g. root
     * "/storage/emulated/0" and folder "/storage/emulated/0/Documents/Sub" give ":Documents/Sub".
     * Tree URIs whose path ends with it are matches. contentResolver and documentsSubfolderName
     * must already be set, and the folder path must start with the storage root or the substring
     * is wrong.
     */
    public static Uri getPersistedUriPermissionForPersistentAppFolder() {
    	String persistentAppFolderPath = getPersistentAppFolderPath();
    	String endOfStringToLookFor = ":" + persistentAppFolderPath.substring(Environment.getExternalStorageDirectory().getAbsolutePath().length() + 1);
        // Two passes: the first searches as is. If nothing matched, the folder is created when
        // missing and the search runs again. On API 30+ with the folder already present, the
        // second pass is skipped.
        for (int iterationCount = 0; iterationCount < 2; ++iterationCount) {
			for (UriPermission persistedUriPermission: contentResolver.getPersistedUriPermissions()) {
				Uri persistedUri = persistedUriPermission.getUri();
				String uriPath = persistedUri.getPath();
				if (uriPath != null && uriPath.endsWith(endOfStringToLookFor)) {
					Uri docUri = DocumentsContract.buildDocumentUriUsingTree(persistedUri, DocumentsContract.getTreeDocumentId(persistedUri));
			        Cursor c = null;
			        try {
			            c = contentResolver.query(docUri, new String[] { DocumentsContract.Document.COLUMN_DOCUMENT_ID }, null, null, null);
			            // A match counts only if the tree's root document still resolves to at
			            // least one row; zero rows or a query exception moves on to the next
			            // persisted URI.
			            if (c.getCount() > 0) {
				        	return docUri;
			            }
			        } catch (Exception e) {
			        } finally {
			            // Closing is wrapped because c stays null when the query throws; any
			            // exception here is ignored.
			            try { 
			            	c.close(); 
			            } catch (Exception e2) { }
			        }
				}
			}
			if (iterationCount == 0) {  // only make sure the persistent folder exists once
				File persistentFolder = new File(persistentAppFolderPath);
				if (persistentFolder.exists()) {
					if (Build.VERSION.SDK_INT >= SDK_VERSION_THAT_FORBIDS_ACCESS_TO_EXTERNAL_STORAGE_ROOT)
						break;
				} else { 
					// Whether or not mkdir succeeds, the second pass still runs.
					persistentFolder.mkdir();  // make working folder if it doesn't exist
				}
			}
        }
        // Reached when no persisted tree both matched and resolved.
        return null;  // no persisted permission found
    }
	
    /**
     * On API 30+ returns the public Documents directory plus "/" plus documentsSubfolderName,
     * otherwise the external storage root plus the same name. documentsSubfolderName must be set
     * first; if it is null, the path ends in "/null".
     */
    public static String getPersistentAppFolderPath() {
		String externalStoragePath;
		if (Build.VERSION.SDK_INT >= SDK_VERSION_THAT_FORBIDS_ACCESS_TO_EXTERNAL_STORAGE_ROOT) {
			externalStoragePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getPath();
			return externalStoragePath + "/" + documentsSubfolderName;
		} else {
		    externalStoragePath = Environment.getExternalStorageDirectory().toString();
		    return externalStoragePath + "/" + documentsSubfolderName;
		}
    }
    
	/**
	 * Checked together by hasAllManifestPermissions and the "RequestRequiredPermissions" branch of
	 * run().
	 */
	public static ArrayList<String> REQUIRED_PERMISSION_LIST = new ArrayList<String>();
	static {
		REQUIRED_PERMISSION_LIST.add("android.permission.INTERNET");
		REQUIRED_PERMISSION_LIST.add("android.permission.WRITE_EXTERNAL_STORAGE");
		REQUIRED_PERMISSION_LIST.add("android.permission.READ_EXTERNAL_STORAGE");
		REQUIRED_PERMISSION_LIST.add("android.permission.ACCESS_WIFI_STATE");
	}
	
	
	/**
	 * Returns an int rather than a boolean because the result goes straight to native code. One
	 * denied entry makes it 0, and the loop simply finishes without changing it back. It relies on
	 * instance, which onCreate sets before calling it.
	 */
	public int hasAllManifestPermissions() {
        // Check if each permission in the list is granted.
        int pid = android.os.Process.myPid();
        int uid = android.os.Process.myUid();
        int allPermissionsAreGranted = 1;
        for (String permission: REQUIRED_PERMISSION_LIST) {
        	if (MainApplication.instance.checkPermission(permission, pid, uid) != PackageManager.PERMISSION_GRANTED)
        		allPermissionsAreGranted = 0;
		}
        return allPermissionsAreGranted;
	}

	/**
	 * 1 only when fine location is granted; coarse location alone gives 0.
	 */
	public int hasLocationPermission() {
        // Check if the fine location permission is granted.
        int pid = android.os.Process.myPid();
        int uid = android.os.Process.myUid();
    	if (MainApplication.instance.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, pid, uid) != PackageManager.PERMISSION_GRANTED)
    		return 0;
        return 1;
	}
	
	/**
	 * Up to API R only the legacy BLUETOOTH permission is needed. Later levels need both
	 * BLUETOOTH_CONNECT and BLUETOOTH_SCAN, and the first missing one returns 0.
	 */
	public int hasBluetoothPermission() {
        // Check if each bluetooth permission is granted.
        int pid = android.os.Process.myPid();
        int uid = android.os.Process.myUid();
        if (android.os.Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
        	if (MainApplication.instance.checkPermission(Manifest.permission.BLUETOOTH, pid, uid) != PackageManager.PERMISSION_GRANTED)
        		return 0;
        } else {
        	if (MainApplication.instance.checkPermission(Manifest.permission.BLUETOOTH_CONNECT, pid, uid) != PackageManager.PERMISSION_GRANTED)
        		return 0;
        	if (MainApplication.instance.checkPermission(Manifest.permission.BLUETOOTH_SCAN, pid, uid) != PackageManager.PERMISSION_GRANTED)
        		return 0;
        }
        return 1;
	}

	public int hasPersistentAppFolderPermission() {
		if (persistentAppFolderUri != null)
			return 1;
		else
			return 0;
	}
	
	/**
	 * The library must load before any native method is called, so a load failure records the
	 * problem, toasts it and returns with every later field left unset.
	 */
	@Override
	public void onCreate() {
        super.onCreate();
		instance = this;
        try {
			System.loadLibrary("main");
        } catch (Exception e) {
			creationException = e;
			Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();
			return;
        } catch (Error e) {
			creationError = e;
			Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();
			return;
        }
        
    	Resources resources = getResources();
        Configuration conf = resources.getConfiguration();
        boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
        // Screen sizes large and xlarge are treated as tablets.
        boolean deviceIsTablet = (conf.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
        boolean inPortraitMode = conf.orientation == Configuration.ORIENTATION_PORTRAIT;
        int pixelsOfNavBar = 0;
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        int pixelsOfNavBarInLandscape = 0;
        int pixelsOfNavBarInPortrait = 0;
        int pixelsOfNavBarOnTablet = 0;
        // At most one of the three nav-bar values is set: phone in landscape, phone in portrait,
        // or tablet with no back key. A tablet with a back key leaves all three zero. For example,
        // a phone in portrait with a 126 px bar sends 0, 126, 0.
        if(resourceId != 0)
        {
        	pixelsOfNavBar = resources.getDimensionPixelSize(resourceId);
        	if (deviceIsTablet == false) {
        		if (inPortraitMode == false) {
        			pixelsOfNavBarInLandscape = pixelsOfNavBar; 
        		} else {
        			pixelsOfNavBarInPortrait = pixelsOfNavBar; 
        		}
        	} else {
        		if (hasBackKey) {
        		} else {
        			pixelsOfNavBarOnTablet = pixelsOfNavBar; 
        		}
        	}
        }
        int pixelsOfStatusBar = 0;
        int statusBarResourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        // Stays zero when the system defines no status bar height.
        if (statusBarResourceId > 0) {
        	pixelsOfStatusBar = resources.getDimensionPixelSize(statusBarResourceId);
        }
		// Must come before getPersistentAppFolderPath, which appends this name.
		documentsSubfolderName = getDocumentsSubfolderName();
		sensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
		pressureSensor = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
		temperatureSensor = sensorManager.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE);
		rotationVectorSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
		
		boolean locationEnabled = true;
		// Below Android P, location is reported as enabled without asking. From P on, it is
		// queried, and a null manager or any exception leaves it false.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			locationEnabled = false;  // false for default if trap occurs
			try {
				locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
				if (locationManager != null)
					locationEnabled = locationManager.isLocationEnabled();
				}
			catch (Exception e) {}
			}
		try {
			// Any exception or error, thrown either while evaluating the arguments or inside the
			// native call, is recorded and toasted, and setup stops.
			nativeMemoryPointer = onCreateNative(
					getExternalFilesDir(null).getAbsolutePath(),
					getAssets(),
					pixelsOfNavBarInLandscape, pixelsOfNavBarInPortrait, pixelsOfNavBarOnTablet, pixelsOfStatusBar,
					Build.VERSION.SDK_INT, Build.VERSION.RELEASE, Build.VERSION.INCREMENTAL,
					Build.MANUFACTURER, Build.MODEL,
					getPersistentAppFolderPath(),
					hasAllManifestPermissions(),
					hasPersistentAppFolderPermission(),
					hasLocationPermission(),
					locationEnabled);
		} catch (Exception e) {
			creationException = e;
			Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();
			return;
		} catch (Error e) {
			creationError = e;
			Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();
			return;
		}
		// The message reports how many bytes the native side tried to map, using getAllMemorySize.
		if (nativeMemoryPointer == 0) {
			String errorMessage = "mmap failed to allocate " + getAllMemorySize() + " bytes";
			creationError = new Error (errorMessage);
			Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_LONG).show();
			return;
		}
		// Eight file I/O threads are started; no reference to them is kept here.
		for (int i = 0; i < 8; ++i)
			(new FileIoThread()).start();
		mainBtThread = new BluetoothSerialThread(0);
		clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		handler = new Handler(Looper.getMainLooper());
		// The first tick runs 50 ms from now, and run() reposts itself at its end, forming the
		// polling loop.
		handler.postDelayed (this, 50L);
		contentResolver = getContentResolver();
		// Done last because the lookup needs contentResolver, assigned just above.
		persistentAppFolderUri = getPersistedUriPermissionForPersistentAppFolder();
		}
	
	@Override
	public void onFlushComplete(int requestCode) {
		}
	
	@Override
	public void onLocationChanged(Location location) {
		if (location != null) {
			onLocationChangedNative(nativeMemoryPointer, location.getLatitude(), location.getLongitude());
			}
		}

	@Override
    public void onLocationChanged(List<Location> locations){
        ListIterator<Location> iterator = locations.listIterator();
        while (iterator.hasNext()) {
            Location location = iterator.next();
			onLocationChanged(location);
			}
		}

	@Override
	public void onProviderDisabled(String provider) {
		}

	@Override
	public void onProviderEnabled(String provider) {
		}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	
	@Override
	public void run() {
		try {
			// Native returns null when nothing is pending. Known keywords open settings or request
			// permissions, and any other string is parsed as a URI and opened with ACTION_VIEW.
			// Exceptions in this block are swallowed, so a failed request is dropped.
			String urlToVisit = getNextUrlToVisit();
			if (urlToVisit != null) {
				if (urlToVisit.equals("WifiDisplaySettings")) {
					// Three intents are tried in turn; the toast appears only when all three
					// throw.
					try {
						activity.startActivity(new Intent("com.htc.wifidisplay.CONFIGURE_MODE_NORMAL"));  // HTC
					} catch (Exception e) {
						try {
							activity.startActivity(new Intent("com.samsung.wfd.LAUNCH_WFD_PICKER_DLG"));  // Samsung
						} catch (Exception e2) {
							try {
								activity.startActivity(new Intent("android.settings.WIFI_DISPLAY_SETTINGS"));
							} catch (Exception e3) {
								Toast toast = Toast.makeText(this, "Your device doesn't support wifi display", Toast.LENGTH_SHORT);
								toast.show();
							}
						}
					}
				} else if (urlToVisit.equals("EthernetSettings")) {
					try {
						Intent intent = new Intent();
						// Names an activity inside the system settings package explicitly; if the
						// device lacks it, startActivity throws and the toast is shown.
						intent.setClassName("com.android.settings","com.android.settings.Settings$EthernetSettingsActivity");
						activity.startActivity(intent);
					} catch (Exception e) {
						Toast toast = Toast.makeText(this, "Your device doesn't support ethernet", Toast.LENGTH_SHORT);
						toast.show();
					}
				} else if (urlToVisit.equals("TetherSettings")) {
					try {
						Intent intent = new Intent();
						intent.setClassName("com.android.settings","com.android.settings.Settings$TetherSettingsActivity");
						activity.startActivity(intent);
					} catch (Exception e) {
						Toast toast = Toast.makeText(this, "Your device doesn't support hotspot and tethering", Toast.LENGTH_SHORT);
						toast.show();
					}
				} else if (urlToVisit.equals("LocationSettings")) {
					try {
						Intent intent = new Intent();
						intent.setClassName("com.android.settings","com.android.settings.Settings$LocationSettingsActivity");
						activity.startActivity(intent);
					} catch (Exception e) {
						Toast toast = Toast.makeText(this, "Your device doesn't support location", Toast.LENGTH_SHORT);
						toast.show();
					}
				} else if (urlToVisit.equals("BluetoothSettings")) {
					try {
						Intent intent = new Intent();
						intent.setAction(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
						activity.startActivity(intent);
					} catch (Exception e) {
						Toast toast = Toast.makeText(this, "Your device doesn't support bluetooth", Toast.LENGTH_SHORT);
						toast.show();
					}
				} else if (urlToVisit.equals("AllApplicationsSettings")) {
					try {
						Intent intent = new Intent();
						intent.setAction(android.provider.Settings.ACTION_MANAGE_ALL_APPLICATIONS_SETTINGS);
						activity.startActivity(intent);
					} catch (Exception e) {
						Toast toast = Toast.makeText(this, "Your device doesn't support all applications", Toast.LENGTH_SHORT);
						toast.show();
					}
				} else if (urlToVisit.equals("RequestRequiredPermissions")) {
	    	        // Only permissions not yet granted are requested. The request needs a
	    	        // non-empty list, API M or later for runtime permissions, and an activity, and
	    	        // its result comes back under REQUEST_PERMISSIONS_CODE.
	    	        ArrayList<String> permissions = new ArrayList<String>();
	    	        // Check if each permission in the list is granted.
	    	        int pid = android.os.Process.myPid();
	    	        int uid = android.os.Process.myUid();
					for (String permission: REQUIRED_PERMISSION_LIST) {
		                if (checkPermission(permission, pid, uid) != PackageManager.PERMISSION_GRANTED)
		                	permissions.add(permission);
					}
					// Ask the user for the permission.
					if (!permissions.isEmpty() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && activity != null)
						activity.requestPermissions(permissions.toArray(new String[permissions.size()]), REQUEST_PERMISSIONS_CODE);
				} else if (urlToVisit.equals("RequestLocationPermissions") || urlToVisit.equals("RequestBluetoothPermissions")) {
					ArrayList<String> permissions = new ArrayList<String>();
	    	        int pid = android.os.Process.myPid();
	    	        int uid = android.os.Process.myUid();
					// Location asks only for fine location; the Bluetooth keyword asks for CONNECT
					// and SCAN, both under the same request code.
					if (urlToVisit.equals("RequestLocationPermissions")) {
		                if (checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, pid, uid) != PackageManager.PERMISSION_GRANTED)
		                	permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
					} else {
    	                if (checkPermission(Manifest.permission.BLUETOOTH_CONNECT, pid, uid) != PackageManager.PERMISSION_GRANTED)
    	                	permissions.add(Manifest.permission.BLUETOOTH_CONNECT);
    	                if (checkPermission(Manifest.permission.BLUETOOTH_SCAN, pid, uid) != PackageManager.PERMISSION_GRANTED)
    	                	permissions.add(Manifest.permission.BLUETOOTH_SCAN);
					}
					// Ask the user for the permission.
					if (!permissions.isEmpty() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && activity != null)
						activity.requestPermissions(permissions.toArray(new String[permissions.size()]), REQUEST_PERMISSIONS_CODE);
				} else if (urlToVisit.equals("PickAppFolderForPermission")) {
					// The picker opens only when the folder exists. The path relative to the
					// storage root becomes "primary:" plus it, e.g.
					// "/storage/emulated/0/Documents/Sub" gives "primary:Documents/Sub", and the
					// result returns with REQUEST_CODE_FOLDER_PERMISSION.
					String persistentAppFolderPath = getPersistentAppFolderPath();
					File file = new File(persistentAppFolderPath);
					if (file.exists()) {
					  Intent pickFolder = new Intent("android.intent.action.OPEN_DOCUMENT_TREE");
					  // The picker takes a document URI of the external storage provider, not a file URI.
					  pickFolder.putExtra("android.provider.extra.INITIAL_URI", DocumentsContract.buildDocumentUri("com.android.externalstorage.documents",
							  "primary:" + persistentAppFolderPath.substring(Environment.getExternalStorageDirectory().getPath().length() + 1)));
					  if (activity != null)
						  activity.startActivityForResult(pickFolder, REQUEST_CODE_FOLDER_PERMISSION);
					}
				} else if (urlToVisit.equals("ShowKeyboard")) {
					((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
				} else {
					// Reached for any string not matched above, so native code can open any web
					// page or other viewable URI.
					Intent launchBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse(urlToVisit));
					activity.startActivity(launchBrowser);
				}
			}
		}
        catch (Exception e) {}
		// Outside the first try so a package check still runs when a URL request failed.
		// getApplicationInfo throws for an absent package, which reports 0, while a present one
		// reports 1.
		String packageNameToCheckIfInstalled = getNextAppInstalledCheck();
		if (packageNameToCheckIfInstalled != null) {
			try {
				getPackageManager().getApplicationInfo(packageNameToCheckIfInstalled, 0);
				nextAppInstalledCheckDone(1);
				} catch (Exception e) {
					nextAppInstalledCheckDone(0);
				}
			}
		// The index is stored before the picker launches, so later ticks skip this block while
		// that pick is outstanding. Any MIME type is accepted, and the result arrives under
		// REQUEST_CODE_SYSTEM_PICKFILE.
		if (indexOfFileCurrentlyBeingPicked < 0 && activity != null) {
			try {
				int indexOfNextFile = getIndexOfNextFileToPick(nativeMemoryPointer);
				if (indexOfNextFile >= 0) {
					indexOfFileCurrentlyBeingPicked = indexOfNextFile;
					Intent pickFile = new Intent(Intent.ACTION_OPEN_DOCUMENT);
					pickFile.setType("*/*");
					activity.startActivityForResult(pickFile, REQUEST_CODE_SYSTEM_PICKFILE);
					}
				} catch (Exception e) { }
			}
		try {
			// The WifiManager is looked up once and cached in the field below. The DHCP gateway
			// int is passed to native as DhcpInfo gives it.
			if (wifiManager == null) {
				wifiManager = (WifiManager) getSystemService (Context.WIFI_SERVICE);
				}
			if (wifiManager != null) {
				DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
				if (dhcpInfo != null) {
					notifyWifiGateway(nativeMemoryPointer, dhcpInfo.gateway);
					}
				}
		}
        catch (Exception e) {}
		// getRotation gives a Surface rotation constant (0 to 3), sent every tick so native code
		// follows orientation changes.
		if (activity != null)
	        notifyWindowOrientation(nativeMemoryPointer, activity.getWindowManager().getDefaultDisplay().getRotation());
		boolean isAnyGamepadFound = false;
		// A device counts as a gamepad if its sources include both joystick bits or the full
		// gamepad bits. With none found, native axes are zeroed every tick so a removed controller
		// leaves no stuck input.
		for (int deviceId: InputDevice.getDeviceIds()) {
		    InputDevice dev = InputDevice.getDevice(deviceId);
		    if (dev == null) continue;  // disconnected since the ids were listed
		    if ((dev.getSources() & (InputDevice.SOURCE_CLASS_JOYSTICK | InputDevice.SOURCE_JOYSTICK)) == (InputDevice.SOURCE_CLASS_JOYSTICK | InputDevice.SOURCE_JOYSTICK) ||
		    		(dev.getSources() & (InputDevice.SOURCE_GAMEPAD)) == (InputDevice.SOURCE_GAMEPAD))
		    	isAnyGamepadFound = true;
		}
	    
		
		if (isAnyGamepadFound == false) {
			zeroGamepadAxesNative(nativeMemoryPointer);
		}
		
		// Exchanges clipboard text both ways each tick.
		saveCopyDataToClipboard();
		
		// Reposting here keeps the loop going; a tick that ends before this line stops later
		// ticks.
		handler.postDelayed (this, 50L);
	}

	/**
	 * Cached on first use in run(), and the lookup is retried on later ticks while it stays null.
	 */
	private WifiManager wifiManager = null;
	}
