/*
 * Stand-in for the system's external-storage documents provider (authority
 * com.android.externalstorage.documents), which is part of Android and absent under Robolectric.
 * It serves document ids of the form "primary:<path under external storage>" from real files, for
 * the calls the app makes through DocumentsContract and ContentResolver: a document's row and a
 * folder's children, create, rename and delete, and opening a file. A plain ContentProvider, since
 * Robolectric's ContentResolver can't reach a DocumentsProvider's queries.
 */
package documents;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

public class ExternalStorageProvider extends ContentProvider {
    public static final String AUTHORITY = "com.android.externalstorage.documents";
    private static final String ROOT_ID = "primary";

    /** Registers the provider for its authority, as the system has it. */
    public static ExternalStorageProvider register() {
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        return Robolectric.buildContentProvider(ExternalStorageProvider.class).create(info).get();
    }

    /** The app's tree Uri for a folder, as the system folder picker gives it. */
    public static Uri treeUri(File folder) {
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, documentId(folder));
    }

    /**
     * The root of external storage. Under Robolectric the public folders lie under external-files,
     * not under getExternalStorageDirectory().
     */
    private static File root() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getParentFile();
    }

    private static String documentId(File file) {
        return ROOT_ID + ":" + root().toPath().relativize(file.toPath());
    }

    private static File file(String documentId) throws FileNotFoundException {
        if (!documentId.startsWith(ROOT_ID + ":"))
            throw new FileNotFoundException("No root for " + documentId);
        return new File(root(), documentId.substring(ROOT_ID.length() + 1));
    }

    private static File file(Uri documentUri) throws FileNotFoundException {
        return file(DocumentsContract.getDocumentId(documentUri));
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        try {
            File file = file(uri);
            MatrixCursor cursor = new MatrixCursor(projection);
            List<String> segments = uri.getPathSegments();
            if ("children".equals(segments.get(segments.size() - 1))) {
                File[] children = file.listFiles();
                if (children != null)
                    for (File child : children)
                        addRow(cursor, child, projection);
            } else if (file.exists()) {
                addRow(cursor, file, projection);
            }
            return cursor;
        } catch (FileNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static void addRow(MatrixCursor cursor, File file, String[] projection) {
        MatrixCursor.RowBuilder row = cursor.newRow();
        for (String column : projection) {
            switch (column) {
                case Document.COLUMN_DOCUMENT_ID:
                    row.add(documentId(file));
                    break;
                case Document.COLUMN_MIME_TYPE:
                    // Every file gets application/octet-stream in this stub, whereas the system
                    // provider derives a file's MIME type from its name's extension.
                    row.add(file.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream");
                    break;
                case Document.COLUMN_DISPLAY_NAME:
                    row.add(file.getName());
                    break;
                case Document.COLUMN_SIZE:
                    row.add(file.length());
                    break;
                case Document.COLUMN_LAST_MODIFIED:
                    row.add(file.lastModified());
                    break;
                // Columns not handled here, such as Document.COLUMN_FLAGS, come back null, while
                // the system provider fills in flags for what each document supports.
                default:
                    row.add(null);
            }
        }
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        try {
            Uri documentUri = extras.getParcelable(DocumentsContract.EXTRA_URI, Uri.class);
            File file = file(documentUri);
            File result;
            switch (method) {
                case "android:createDocument":
                    result = new File(file, extras.getString(Document.COLUMN_DISPLAY_NAME));
                    boolean created = Document.MIME_TYPE_DIR.equals(extras.getString(Document.COLUMN_MIME_TYPE))
                            ? result.mkdir() : result.createNewFile();
                    // A name that is already taken makes this stub throw, whereas the system
                    // provider makes a unique name instead.
                    if (!created)
                        throw new IOException("Couldn't create " + result);
                    break;
                case "android:renameDocument":
                    result = new File(file.getParentFile(), extras.getString(Document.COLUMN_DISPLAY_NAME));
                    if (result.exists() || !file.renameTo(result))
                        throw new IOException("Couldn't rename " + file);
                    break;
                case "android:deleteDocument":
                    // Deleting a folder that still holds files fails in this stub, while the
                    // system provider deletes the folder's contents too.
                    if (!file.delete())
                        throw new IOException("Couldn't delete " + file);
                    return null;
                default:
                    throw new UnsupportedOperationException(method);
            }
            Bundle out = new Bundle();
            out.putParcelable(DocumentsContract.EXTRA_URI, DocumentsContract.buildDocumentUriUsingTree(documentUri, documentId(result)));
            return out;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        // This stub gives null for every Uri, while a DocumentsProvider answers with the
        // document's MIME type.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
