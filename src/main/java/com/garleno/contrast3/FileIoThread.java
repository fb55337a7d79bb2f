/*
 * Runs background file work that native code queues in shared memory: writing, rendering PDF
 * pages, listing directories and loading files, all through the Storage Access Framework under a
 * persistent app folder URI. run loops forever, tries the kinds of work in a fixed priority order,
 * and sleeps 10 ms only when none was pending. Each try method asks native code for the index of
 * the next pending job, fetches that job's parameters through native getters, does the work with
 * the ContentResolver, and reports a status code through the matching done callback. Paths are
 * resolved segment by segment by openPersistentFile, which leaves its error code in
 * openPersistentFileError for the caller to forward. Files chosen in a picker arrive from other
 * threads through a one-slot static handoff, and one static PdfRenderer, tagged with an increasing
 * id, is shared between loading and page rendering.
 */
package com.garleno.contrast3;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * State shared across threads is static and guarded by class-level synchronized methods or the two
 * mutex objects; scratch data for the current job lives in instance fields.
 */
class FileIoThread extends Thread
{
    /**
     * Zero means success for every kind of job: loads, listings, writes and page renders.
     */
    private static final int SUCCESS = 0;

    /**
     * Page-render statuses sent through pageToRenderIsDoneProcessing. Their values overlap the
     * load and write codes below (-1, -2), so a code's meaning depends on which callback carries
     * it.
     */
    private static final int PDF_RENDERER_UNLOADED  = -1;
    private static final int PDF_UNABLE_TO_OPEN_PAGE  = -2;
    private static final int PDF_INSUFFICIENT_MEMORY  = -3;
    private static final int PDF_COULDNT_CREATE_BITMAP  = -4;
    private static final int PDF_COULDNT_CREATE_CANVAS  = -5;
    private static final int PDF_UNKNOWN_ERROR  = -6;

    /**
     * Reported by loading, listing and writing whenever MainApplication.persistentAppFolderUri is
     * null.
     */
    private static final int CANT_ACCESS_APP_FOLDER = -1;
    private static final int COULDNT_OPEN_FILE_UNKNOWN_ERROR  = -2;

    /**
     * Load-side codes, also set by openPersistentFile when a lookup fails without creation, and by
     * the picker entry points further down.
     */
    private static final int FILE_NOT_FOUND  = -10;
    private static final int SUBDIRECTORY_NOT_FOUND  = -11;
    private static final int COULDNT_GET_FILE_SIZE  = -12;
    private static final int FILE_TOO_LARGE  = -13;
    private static final int CONTENT_RESOLVER_OPEN_INPUT_STREAM_FAILED  = -14;
    private static final int INPUT_STREAM_READ_FAILED  = -15;
    private static final int PICKED_FILES_LOADING_THREAD_DISTRIBUTION_QUEUE_FULL  = -16;
    private static final int FILE_PICKER_CANCELLED  = -17;
    private static final int FILE_PICKER_FAILED_TO_GET_RESULT  = -18;

    /**
     * Write-side codes, also used when folder or file creation fails in openPersistentFile and
     * when native listing memory cannot be allocated.
     */
    private static final int MEMORY_ALLOCATION_FAILED  = -20;
    private static final int COULDNT_CREATE_SUBDIRECTORY  = -21;
    private static final int COULDNT_CREATE_FILE  = -22;
    private static final int CONTENT_RESOLVER_OPEN_OUTPUT_STREAM_FAILED  = -23;
    private static final int OUTPUT_STREAM_WRITE_FAILED  = -24;
    private static final int DELETE_FAILED  = -25;
    private static final int RENAME_FAILED  = -26;

    /**
     * Cursors are read by column index, so the order here is relied on: getChild reads 0 as the
     * document id, 1 as the MIME type and 2 as the display name.
     */
    private static final String QUERY_ID_MIME_NAME[] = {
            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            DocumentsContract.Document.COLUMN_MIME_TYPE,
            DocumentsContract.Document.COLUMN_DISPLAY_NAME
    };
    /**
     * Used by createChild to read back the name the provider actually gave a new document.
     */
    private static final String QUERY_NAME[] = {
            DocumentsContract.Document.COLUMN_DISPLAY_NAME
    };
    /**
     * Index 0 is the MIME type, 1 the name, 2 the size and 3 the last-modified time;
     * tryToLoadAFile and tryToListADirectory both read these fixed positions.
     */
    private static final String QUERY_MIME_NAME_SIZE_MODIFIED[] = {
            DocumentsContract.Document.COLUMN_MIME_TYPE,
            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
            DocumentsContract.Document.COLUMN_SIZE,
            DocumentsContract.Document.COLUMN_LAST_MODIFIED
    };

    /**
     * Reused 16 KB chunk buffer for loads. A 40000-byte file takes three reads, of 16384, 16384
     * and 7232 bytes, each handed to native code as soon as it is read.
     */
    private byte[] fileReadBuffer = new byte[16384];
    /**
     * Filled by getNextPickedFileToLoad at the start of each tryToLoadAFile; true means the job
     * comes from the picker slot and not the native load queue.
     */
    private boolean loadPickedFile;
    private Uri pickedFile;
    private int pickedFileIndex;
    /**
     * Out-value of openPersistentFile: SUCCESS, or the error code that explains a null return.
     * Callers read it right after the call and forward it unchanged.
     */
    private int openPersistentFileError;

    /**
     * Held around the look-up-then-create sequence in createChild, so two threads cannot both miss
     * the same child and both create it. Folders and files use separate locks.
     */
    private static Object createFolderMutex = new Object();
    private static Object createFileMutex = new Object();

    @Override
    public void run()
    {
        while(true)
        {
            // The || chain short-circuits, so once one kind of work has been done, the later kinds
            // are skipped until the next pass. Writes always go first, then PDF pages, listings
            // and loads.
            boolean fileIoWorkDone = tryToWriteAFile();
            boolean pdfRenderingWorkDone = fileIoWorkDone || tryToRenderAPdfPage();
            boolean listingWorkDone = pdfRenderingWorkDone || tryToListADirectory();
            boolean loadingWorkDone = listingWorkDone || tryToLoadAFile();
            if(!loadingWorkDone)
            {
                try
                {
                    // Interruption is swallowed; the loop has no exit.
                    Thread.sleep(10);
                }
                catch(Exception e)
                {

                }
            }
        }
    }



    /*
    JNI FUNCTIONS
     */

    private static synchronized native int getIndexOfNextFileToLoad(long nativeMemoryPointer);
    /**
     * These getters read the parameters of a job whose index came from one of the synchronized
     * getIndexOfNext calls; those calls return a negative index when nothing is pending.
     */
    private static native String getPathOfFileToWrite(long nativeMemoryPointer, int indexOfFileToWrite);
    private static native String getMimeOfFileToWrite(long nativeMemoryPointer, int indexOfFileToWrite);
    private static native byte[] getBytesToWrite(long nativeMemoryPointer, int indexOfFileToWrite);
    private static native int getPdfRendererId(long nativeMemoryPointer, int indexOfPageToRender);
    private static native int getPdfPageNumber(long nativeMemoryPointer, int indexOfPageToRender);
    private static native int getPdfBufferCapacity(long nativeMemoryPointer, int indexOfPageToRender);
    private static native String getPathOfFileToLoad(long nativeMemoryPointer, int indexOfFileToLoad);
    private static native int getFileWriteMode(long nativeMemoryPointer, int indexOfFileToWrite);
    /**
     * pdfRenderId is 0 unless a PDF renderer was opened for the file; errorMessage is null unless
     * opening that renderer failed.
     */
    private static native void fileToLoadIsDoneProcessing(long nativeMemoryPointer, int indexOfFileLoaded, int status, int pdfRenderId, String errorMessage);
    /**
     * Receives the file's real length as the candidate; if the value returned is smaller than that
     * length, the load fails with FILE_TOO_LARGE.
     */
    private static native long getMaxLengthOfFileToLoad(long nativeMemoryPointer, int indexOfFileToLoad, long candidateMaxLength);
    private static native void learnedLastModifiedTimeOfFile(long nativeMemoryPointer, int indexOfFileToLoad, long lastModifiedTime);
    private static native void learnedNameOfFile(long nativeMemoryPointer, int indexOfFileLoaded, String name);

    /**
     * Called once for each bitmap row, with y running from 0 to bitmapHeight - 1; row holds that
     * row's ARGB pixels.
     */
    private static native void renderedPdfPageRow(long nativeMemoryPointer, int indexOfPageToRender, int row[], int y, int bitmapWidth, int bitmapHeight);
    private static native void pageToRenderIsDoneProcessing(long nativeMemoryPointer, int indexOfPageRendered, int status);

    private static native void loadedSomeFileBytes(long nativeMemoryPointer, int indexOfFileLoaded, byte[] readBuffer, int numBytesRead);
    private static synchronized native int getIndexOfNextPdfPageToRender(long nativeMemoryPointer);
    /**
     * tryToWriteAFile passes -1 to start a job, then passes the last index it handled to fetch
     * further byte runs, which it writes to the same open stream.
     */
    private static synchronized native int getIndexOfNextFileToWrite(long nativeMemoryPointer, int previousFileWriteIndex);
    private static native void fileToWriteIsDoneProcessing(long nativeMemoryPointer, int indexOfFileWritten, int status);

    private static native String getPathOfDirectoryToList(long nativeMemoryPointer, int directoryIndex, String appFolderPath);
    private static synchronized native int getIndexOfNextDirectoryToList(long nativeMemoryPointer);
    /**
     * A return of 0 is treated as failure and becomes MEMORY_ALLOCATION_FAILED.
     */
    private static native long allocateMemoryForListing(long nativeMemoryPointer, int directoryIndex, int numEntries);
    /**
     * isFile is 1 for files and 0 for directories; directories are always sent with zero size and
     * time.
     */
    private static native void learnedContentInfo(long nativeMemoryPointer, int directoryIndex, long listingMemoryPointer, int isFile, String name, long lastModified, long size);
    private static native void doneWithListing(long nativeMemoryPointer, int directoryIndex, long listingMemoryPointer, int status);

    /**
     * Only one renderer is open at a time. Each successful open increments the generator, so page
     * jobs that carry an older id stop matching, and 0 marks that no renderer is open.
     */
    private static int pdfRendererIdGenerator;
    private static int staticPdfRendererId;
    private static PdfRenderer staticPdfRenderer;
    private static ParcelFileDescriptor staticPdfFileDescriptor;

    /**
     * Moves the single pending pick into t's fields and empties the slot, so
     * setNextPickedFileToLoad can accept another. This shares the class lock with that setter, so
     * each pick is taken by exactly one thread.
     */
    private static synchronized void getNextPickedFileToLoad(FileIoThread t)
    {
        if(nextPickedFileToLoad != null)
        {
            //we are going to load nextPickedFileToLoad
            t.loadPickedFile = true;
            t.pickedFile = nextPickedFileToLoad;
            t.pickedFileIndex = nextPickedFileToLoadIndex;

            nextPickedFileToLoad = null;
            nextPickedFileToLoadIndex = -1;
        }
        else
        {
            //we are not going to load nextPickedFileToLoad
            t.loadPickedFile = false;
            t.pickedFile = null;
            t.pickedFileIndex = -1;
        }
    }

    /**
     * A job carrying a stale id gets null here, which tryToRenderAPdfPage reports as
     * PDF_RENDERER_UNLOADED.
     */
    private static synchronized PdfRenderer getPdfRendererWithId(int pdfRendererId)
    {
        if(staticPdfRendererId == pdfRendererId)
            return staticPdfRenderer;
        return null;
    }

    /**
     * Returns the new renderer id as an Integer on success, or a String error message on failure;
     * tryToLoadAFile tells the two apart with instanceof. The first open returns 1, the next 2,
     * and so on.
     */
    private static synchronized Object openPdfForRendering(Uri pdfUri)
    {
        // Only one PDF stays open, so the previous renderer and descriptor are closed first, and
        // errors while closing are ignored.
        if(staticPdfRenderer != null)
        {
            try
            {
                staticPdfRenderer.close();
            }
            catch(Exception e)
            {

            }
            // Cleared right away, so if the open below fails, no closed renderer is left in the
            // static field.
            staticPdfRenderer = null;
        }
        if(staticPdfFileDescriptor != null)
        {
            try
            {
                staticPdfFileDescriptor.close();
            }
            catch(Exception e)
            {

            }
            staticPdfFileDescriptor = null;
        }

        String errorMessage;
        try
        {
            staticPdfFileDescriptor = MainApplication.contentResolver.openFileDescriptor(pdfUri, "r");
            if(staticPdfFileDescriptor != null)
            {
                staticPdfRenderer = new PdfRenderer(staticPdfFileDescriptor);
                ++pdfRendererIdGenerator;
                staticPdfRendererId = pdfRendererIdGenerator;
                return staticPdfRendererId;
            }
            else
            {
                errorMessage = "ParcelFileDescriptor is null";
            }
        }
        catch(Exception e)
        {
            errorMessage = e.toString();
        }

        // Issued ids start at 1, because the generator is incremented before use; setting 0 here
        // makes every existing page job fail its lookup.
        staticPdfRendererId = 0;
        return errorMessage;
    }

    /**
     * A picked file takes precedence over the native load queue. Picked URIs are used as given,
     * while queued paths are resolved under the app folder. After an index is obtained, each exit
     * path makes exactly one fileToLoadIsDoneProcessing call and returns true; only an empty queue
     * returns false.
     */
    private boolean tryToLoadAFile()
    {
        getNextPickedFileToLoad(this);
        Uri fileUri;

        int fileToLoadIndex;
        if(loadPickedFile)
        {
            fileToLoadIndex = pickedFileIndex;
            fileUri = pickedFile;
            // Clears the field so this thread holds no reference to the picked URI after this job.
            pickedFile = null;
        }
        else
        {
            fileToLoadIndex = getIndexOfNextFileToLoad(MainApplication.nativeMemoryPointer);
            if(fileToLoadIndex < 0) return false;
            if(MainApplication.persistentAppFolderUri == null)
            {
                fileToLoadIsDoneProcessing(MainApplication.nativeMemoryPointer, fileToLoadIndex, CANT_ACCESS_APP_FOLDER, 0, null);
                return true;
            }
            // createIfMissing is false, so a missing folder gives SUBDIRECTORY_NOT_FOUND and a
            // missing file gives FILE_NOT_FOUND, both through openPersistentFileError.
            fileUri = openPersistentFile(getPathOfFileToLoad(MainApplication.nativeMemoryPointer, fileToLoadIndex),
                    null, false, MainApplication.persistentAppFolderUri);
        }

        if(fileUri == null)
        {
            fileToLoadIsDoneProcessing(MainApplication.nativeMemoryPointer, fileToLoadIndex, openPersistentFileError, 0, null);
            return true;
        }

        String fileName = null;
        long lastModified = 0;
        // Long.MIN_VALUE is a marker: if the size column is missing, null or the query fails,
        // length stays negative and the load ends with COULDNT_GET_FILE_SIZE.
        long length = Long.MIN_VALUE;
        {
            Cursor cursor = null;
            try
            {
                // Null columns and a failed query both leave the defaults set above.
                cursor = MainApplication.contentResolver.query(fileUri, QUERY_MIME_NAME_SIZE_MODIFIED, null, null, null);
                if (cursor.moveToFirst())
                {
                    if(!cursor.isNull(1))
                        fileName = cursor.getString(1);
                    if(!cursor.isNull(2))
                        length = cursor.getLong(2);
                    if(!cursor.isNull(3))
                        lastModified = cursor.getLong(3);
                }
            }
            catch(Exception e)
            {
            }
            try
            {
                // Close is wrapped separately because cursor is still null when the query itself
                // threw.
                cursor.close();
            }
            catch(Exception e)
            {
            }
        }

        boolean isPdf = false;
        if(fileName != null)
        {
            // The name is reported before the size and read checks, so native code learns it even
            // when the load fails later.
            learnedNameOfFile(MainApplication.nativeMemoryPointer, fileToLoadIndex, fileName);

            // PDF detection looks only at the extension, ignoring case, so "Scan.PDF" counts as a
            // PDF.
            String fileNameLC = fileName.toLowerCase(Locale.ROOT);
            if(fileNameLC != null)
            {
                if(fileNameLC.endsWith(".pdf"))
                    isPdf = true;
            }
        }

        if(length < 0)
        {
            fileToLoadIsDoneProcessing(MainApplication.nativeMemoryPointer, fileToLoadIndex, COULDNT_GET_FILE_SIZE, 0, null);
            return true;
        }

        // For a 5 MB file where native code returns a 4 MB limit, the load stops here before any
        // byte is read.
        if(length > getMaxLengthOfFileToLoad(MainApplication.nativeMemoryPointer, fileToLoadIndex, length))
        {
            fileToLoadIsDoneProcessing(MainApplication.nativeMemoryPointer, fileToLoadIndex, FILE_TOO_LARGE, 0, null);
            return true;
        }

        // lastModified is 0 when the provider gave no value.
        learnedLastModifiedTimeOfFile(MainApplication.nativeMemoryPointer, fileToLoadIndex, lastModified);

        InputStream inputStream = null;
        try
        {
            inputStream = MainApplication.contentResolver.openInputStream(fileUri);
        }
        catch(Exception e)
        {
        }
        if(inputStream == null)
        {
            fileToLoadIsDoneProcessing(MainApplication.nativeMemoryPointer, fileToLoadIndex, CONTENT_RESOLVER_OPEN_INPUT_STREAM_FAILED, 0, null);
            return true;
        }

        int totalNumBytesRead = 0;
        try
        {
            // Each read is capped at the bytes still expected, so the reported size bounds what
            // native code receives. A read returning 0 or -1 ends the loop early.
            while(totalNumBytesRead < length)
            {
                int numBytesRead = inputStream.read(fileReadBuffer, 0, (int)Math.min(fileReadBuffer.length, length - totalNumBytesRead));
                if(numBytesRead <= 0) break; //end of file
                loadedSomeFileBytes(MainApplication.nativeMemoryPointer, fileToLoadIndex, fileReadBuffer, numBytesRead);
                totalNumBytesRead += numBytesRead;
            }

            // An exception while reading leaves totalNumBytesRead short, which the check below
            // reports; the catch only makes sure the stream is closed.
            inputStream.close();
        }
        catch(Exception e)
        {
            try
            {
                inputStream.close();
            }
            catch(Exception e2)
            {

            }
        }

        // Both early end-of-stream and a read exception end up here as INPUT_STREAM_READ_FAILED.
        if(totalNumBytesRead < length)
        {
            fileToLoadIsDoneProcessing(MainApplication.nativeMemoryPointer, fileToLoadIndex, INPUT_STREAM_READ_FAILED, 0, null);
            return true;
        }

        int pdfRenderId = 0;
        String pdfRenderErrorMessage = null;

        // A failed PDF open does not fail the load: the status is still SUCCESS, with renderer id
        // 0 and the error message passed along.
        if(isPdf)
        {
            Object openPdfResult = openPdfForRendering(fileUri);
            if(openPdfResult instanceof String)
                pdfRenderErrorMessage = (String)openPdfResult;
            else if(openPdfResult instanceof Integer)
                pdfRenderId = ((Integer)openPdfResult).intValue();
        }

        fileToLoadIsDoneProcessing(MainApplication.nativeMemoryPointer, fileToLoadIndex, SUCCESS, pdfRenderId, pdfRenderErrorMessage);
        return true;
    }

    /**
     * Resolves the directory under the app folder, creating missing folders, then queries its
     * children. Native code allocates a listing sized to the child count, and each child is
     * reported into it. Every dequeued listing ends with exactly one doneWithListing call, which
     * gets the listing pointer (0 if none was allocated) and a status.
     */
    private boolean tryToListADirectory()
    {
        int directoryIndex = getIndexOfNextDirectoryToList(MainApplication.nativeMemoryPointer);
        if(directoryIndex < 0) return false;

        int status;
        long listingMemoryPointer = 0;

        if(MainApplication.persistentAppFolderUri == null)
        {
            status = CANT_ACCESS_APP_FOLDER;
        }
        else
        {
            // Native code builds the relative path and is also given the app folder's path string.
            // Passing the MIME_TYPE_DIR constant makes the last segment be looked up, and if need
            // be created, as a folder.
            Uri directoryUri = openPersistentFile(getPathOfDirectoryToList(MainApplication.nativeMemoryPointer,
                    directoryIndex, MainApplication.getPersistentAppFolderPath()),
                    DocumentsContract.Document.MIME_TYPE_DIR, true, MainApplication.persistentAppFolderUri);

            if(directoryUri == null)
            {
                status = openPersistentFileError;
            }
            else
            {
                Cursor cursor = null;
                try
                {
                    // Children are listed through the tree URI using the directory's own document
                    // id, the same way getChild lists them.
                    Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(directoryUri,
                            DocumentsContract.getDocumentId(directoryUri));
                    cursor = MainApplication.contentResolver.query(childrenUri, QUERY_MIME_NAME_SIZE_MODIFIED, null, null, null);

                    try
                    {
                        // cursor.getCount sizes the native listing before iteration; entries are
                        // then reported in cursor order.
                        listingMemoryPointer = allocateMemoryForListing(MainApplication.nativeMemoryPointer,
                                directoryIndex, cursor.getCount());
                        if(listingMemoryPointer != 0)
                        {
                            while(cursor.moveToNext())
                            {
                                String mimeType = cursor.getString(0);
                                String name = cursor.getString(1);
                                // Directories are told apart from files only by the directory MIME
                                // type; size and time columns are not read for them.
                                if(DocumentsContract.Document.MIME_TYPE_DIR.equals(mimeType))
                                {
                                    //directory
                                    learnedContentInfo(MainApplication.nativeMemoryPointer,
                                            directoryIndex, listingMemoryPointer, 0, name, 0, 0);
                                }
                                else
                                {
                                    //file
                                    long length = cursor.getLong(2);
                                    // Columns 2 and 3 are the size and last-modified time,
                                    // following QUERY_MIME_NAME_SIZE_MODIFIED.
                                    long lastModified = cursor.getLong(3);
                                    learnedContentInfo(MainApplication.nativeMemoryPointer,
                                            directoryIndex, listingMemoryPointer, 1, name, lastModified, length);
                                }
                            }

                            try
                            {
                                cursor.close();
                            }
                            catch(Exception e)
                            {

                            }

                            status = SUCCESS;
                        }
                        else
                        {
                            try
                            {
                                cursor.close();
                            }
                            catch(Exception e)
                            {

                            }

                            status = MEMORY_ALLOCATION_FAILED;
                        }
                    }
                    catch(Exception e)
                    {
                        try
                        {
                            cursor.close();
                        }
                        catch(Exception e2)
                        {

                        }
                        // Covers failures after the cursor was obtained, such as during iteration.
                        // listingMemoryPointer may already be non-zero here and is still passed to
                        // doneWithListing.
                        status = COULDNT_OPEN_FILE_UNKNOWN_ERROR;
                    }
                }
                catch(Exception e)
                {
                    // Covers failures before any cursor exists, such as building the children URI
                    // or running the query.
                    status = COULDNT_OPEN_FILE_UNKNOWN_ERROR;
                }
            }
        }

        doneWithListing(MainApplication.nativeMemoryPointer, directoryIndex, listingMemoryPointer, status);
        return true;
    }

    /**
     * Looks up the renderer named by the job; if it was replaced, the job fails with
     * PDF_RENDERER_UNLOADED. Otherwise the page is scaled to the largest whole multiple of its
     * reduced aspect ratio that fits the native buffer, drawn over white and sent to native code
     * one row at a time. Every dequeued page ends with one pageToRenderIsDoneProcessing call.
     */
    private boolean tryToRenderAPdfPage()
    {
        int pdfPageIndex = getIndexOfNextPdfPageToRender(MainApplication.nativeMemoryPointer);
        if(pdfPageIndex < 0) return false;

        int status;
        PdfRenderer renderer = getPdfRendererWithId(getPdfRendererId(MainApplication.nativeMemoryPointer, pdfPageIndex));
        if(renderer != null)
        {
            PdfRenderer.Page page = null;
            try
            {
                page = renderer.openPage(getPdfPageNumber(MainApplication.nativeMemoryPointer, pdfPageIndex));
                if(page == null)
                {
                    pageToRenderIsDoneProcessing(MainApplication.nativeMemoryPointer, pdfPageIndex, PDF_UNABLE_TO_OPEN_PAGE);
                    return true;
                }

                // PdfRenderer reports page size in points.
                int pdfPageWidth = page.getWidth();
                int pdfPageHeight = page.getHeight();
                //reduce the page's aspect ratio by the greatest common divisor
                int div = pdfPageWidth;
                int mod = pdfPageHeight;
                while(mod != 0)
                {
                    int temp = div % mod;
                    div = mod;
                    mod = temp;
                }

                pdfPageWidth /= div;
                pdfPageHeight /= div;
                int pdfBufferCapacityPixels = getPdfBufferCapacity(MainApplication.nativeMemoryPointer, pdfPageIndex);
                // scaleUp becomes the largest s with w*h*s*s within capacity. For 17x22 (374
                // pixels) and a capacity of 1,000,000, s is 51 (374*2601 = 972,774, while 52 gives
                // 1,011,296), so the bitmap is 867x1122 and keeps the page's exact aspect ratio.
                int scaleUp = 0;
                while(pdfPageWidth*pdfPageHeight*(scaleUp + 1)*(scaleUp + 1) <= pdfBufferCapacityPixels) ++scaleUp;

                int bitmapWidth = pdfPageWidth*scaleUp;
                int bitmapHeight = pdfPageHeight*scaleUp;
                // A capacity below one unit of the reduced ratio (374 pixels in the example above)
                // leaves scaleUp at 0.
                if((bitmapWidth == 0) || (bitmapHeight == 0))
                {
                    page.close();
                    pageToRenderIsDoneProcessing(MainApplication.nativeMemoryPointer, pdfPageIndex, PDF_INSUFFICIENT_MEMORY);
                    return true;
                }

                Bitmap bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
                if(bitmap == null)
                {
                    page.close();
                    pageToRenderIsDoneProcessing(MainApplication.nativeMemoryPointer, pdfPageIndex, PDF_COULDNT_CREATE_BITMAP);
                    return true;
                }

                Canvas canvas = new Canvas(bitmap);
                // page.render draws only the page content into the bitmap, so this fill gives
                // transparent areas of the page an opaque white background.
                canvas.drawColor(0xFFFFFFFF); //fill with opaque white
                canvas.drawBitmap(bitmap, 0, 0, null);
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                // The page is closed before rows are copied; PdfRenderer allows only one open page
                // at a time.
                page.close();

                // One array is reused for every row, so each renderedPdfPageRow call receives only
                // the pixels of row y.
                int row[] = new int[bitmapWidth];
                for(int y = 0; y < bitmapHeight; ++y)
                {
                    bitmap.getPixels(row, 0, bitmapWidth, 0, y, bitmapWidth, 1);
                    renderedPdfPageRow(MainApplication.nativeMemoryPointer, pdfPageIndex, row, y, bitmapWidth, bitmapHeight);
                }

                status = SUCCESS;
            }
            catch(Exception e)
            {
                // The page may be unopened or already closed, which makes this close throw.
                try
                {
                    page.close();
                }
                catch(Exception e2)
                {

                }
                status = PDF_UNKNOWN_ERROR;
            }
        }
        else
        {
            status = PDF_RENDERER_UNLOADED;
        }

        // Early-return paths above report their own status and skip this call.
        pageToRenderIsDoneProcessing(MainApplication.nativeMemoryPointer, pdfPageIndex, status);

        return true;
    }

    /**
     * Fetches the job's path, MIME type, mode and bytes, then resolves the path, creating missing
     * folders and the file. Empty bytes with mode 0 delete the file, mode 2 renames it, and any
     * other case writes with mode 1 appending and other modes truncating. Each follow-on byte run
     * gets its own done call, and the first job's status is reported last.
     */
    private boolean tryToWriteAFile()
    {
        int indexOfFileToWrite = getIndexOfNextFileToWrite(MainApplication.nativeMemoryPointer, -1);
        if(indexOfFileToWrite < 0) return false;

        int status = SUCCESS;
        String pathOfFileToWrite = getPathOfFileToWrite(MainApplication.nativeMemoryPointer, indexOfFileToWrite);
        String mimeOfFileToWrite = getMimeOfFileToWrite(MainApplication.nativeMemoryPointer, indexOfFileToWrite);
        int fileWriteMode = getFileWriteMode(MainApplication.nativeMemoryPointer, indexOfFileToWrite);
        byte bytesToWrite[] = getBytesToWrite(MainApplication.nativeMemoryPointer, indexOfFileToWrite);

        // A null path, MIME type or byte array from native code is reported as
        // MEMORY_ALLOCATION_FAILED.
        if(pathOfFileToWrite == null)
        {
            status = MEMORY_ALLOCATION_FAILED;
        }
        else if(mimeOfFileToWrite == null)
        {
            status = MEMORY_ALLOCATION_FAILED;
        }
        else if(bytesToWrite == null)
        {
            status = MEMORY_ALLOCATION_FAILED;
        }
        else if(MainApplication.persistentAppFolderUri == null)
        {
            status = CANT_ACCESS_APP_FOLDER;
        }
        else
        {
            // createIfMissing is true for every mode, so a delete or rename of a missing file
            // first creates it.
            Uri fileUri = openPersistentFile(pathOfFileToWrite, mimeOfFileToWrite, true, MainApplication.persistentAppFolderUri);
            if(fileUri == null)
            {
                status = openPersistentFileError;
            }
            else
            {
                // Deletion is chosen only by empty bytes in mode 0; empty bytes in mode 1 open the
                // stream and write nothing.
                if((bytesToWrite.length == 0) && (fileWriteMode == 0))
                {
                    boolean deleteSuccessful = false;
                    try
                    {
                        deleteSuccessful = DocumentsContract.deleteDocument(MainApplication.contentResolver, fileUri);
                    }
                    catch(Exception e)
                    {

                    }

                    if(!deleteSuccessful)
                        status = DELETE_FAILED;
                }
                else if(fileWriteMode == 2)
                {
                    //rename: the bytes hold the new name
                    Uri renamedUri = null;
                    try
                    {
                        // The bytes are decoded as UTF-8 to give the new display name. A null
                        // result or an exception becomes RENAME_FAILED.
                        String newFileName = new String(bytesToWrite, StandardCharsets.UTF_8);
                        renamedUri = DocumentsContract.renameDocument(MainApplication.contentResolver, fileUri, newFileName);
                    }
                    catch(Exception e)
                    {

                    }

                    if(renamedUri == null)
                        status = RENAME_FAILED;
                }
                else
                {
                    OutputStream outputStream = null;
                    ContentResolver contentResolver = MainApplication.contentResolver;
                    try
                    {
                        String mode;
                        // These are ContentResolver open modes: "wa" opens for writing and
                        // appends, "wt" opens for writing and truncates first.
                        if(fileWriteMode == 1)
                            mode = "wa"; //append
                        else
                            mode = "wt"; //truncate

                        outputStream = contentResolver.openOutputStream(fileUri, mode);
                    }
                    catch(Exception e)
                    {
                    }

                    if(outputStream == null)
                    {
                        status = CONTENT_RESOLVER_OPEN_OUTPUT_STREAM_FAILED;
                    }
                    else
                    {
                        try
                        {
                            outputStream.write(bytesToWrite);
                        }
                        catch(Exception e)
                        {
                            try
                            {
                                outputStream.close();
                            }
                            catch(Exception e2)
                            {
                            }
                            // After a failed first write the stream is closed and the status is
                            // reported here, and the method returns without fetching follow-on
                            // byte runs.
                            fileToWriteIsDoneProcessing(MainApplication.nativeMemoryPointer, indexOfFileToWrite, OUTPUT_STREAM_WRITE_FAILED);
                            return true;
                        }

                        // Byte runs that native code queues for the same stream are written in
                        // turn. A failed run is reported with its own status and does not stop the
                        // loop, which ends when the next index is negative.
                        int previousIndex = indexOfFileToWrite;
                        int index = getIndexOfNextFileToWrite(MainApplication.nativeMemoryPointer, previousIndex);
                        while(index >= 0)
                        {
                            int appendStatus;
                            byte appendedBytes[] = getBytesToWrite(MainApplication.nativeMemoryPointer, index);
                            if(appendedBytes == null)
                            {
                                appendStatus = MEMORY_ALLOCATION_FAILED;
                            }
                            else
                            {
                                try
                                {
                                    outputStream.write(appendedBytes);
                                    appendStatus = SUCCESS;
                                }
                                catch(Exception e)
                                {
                                    appendStatus = OUTPUT_STREAM_WRITE_FAILED;
                                }
                            }

                            fileToWriteIsDoneProcessing(MainApplication.nativeMemoryPointer, index, appendStatus);

                            previousIndex = index;
                            index = getIndexOfNextFileToWrite(MainApplication.nativeMemoryPointer, previousIndex);
                        }

                        try
                        {
                            outputStream.close();
                        }
                        catch(Exception e)
                        {
                        }
                    }
                }
            }
        }

        // Reported after every follow-on run, so native code hears about the first job last.
        fileToWriteIsDoneProcessing(MainApplication.nativeMemoryPointer, indexOfFileToWrite, status);
        return true;
    }

    //Static members interacted with by non-FileIOThread threads
    private static Uri nextPickedFileToLoad;
    private static int nextPickedFileToLoadIndex = -1;
    /**
     * The handoff holds one pick. While it is occupied, a new pick is rejected at once through
     * fileToLoadIsDoneProcessing, not queued.
     */
    public static synchronized void setNextPickedFileToLoad(Uri uriToLoad, int indexOfFileToLoad)
    {
        if(nextPickedFileToLoad == null)
        {
            nextPickedFileToLoad = uriToLoad;
            nextPickedFileToLoadIndex = indexOfFileToLoad;
        }
        else
        {
            fileToLoadIsDoneProcessing(MainApplication.nativeMemoryPointer, indexOfFileToLoad, PICKED_FILES_LOADING_THREAD_DISTRIBUTION_QUEUE_FULL, 0, null);
        }
    }
    /**
     * The picker outcomes go straight to native code for the job index; the picker slot is not
     * touched.
     */
    public static synchronized void filePickerCancelled(int indexOfNextFileToLoad)
    {
        fileToLoadIsDoneProcessing(MainApplication.nativeMemoryPointer, indexOfNextFileToLoad, FILE_PICKER_CANCELLED, 0, null);
    }
    public static synchronized void filePickerFailedToGetResult(int indexOfNextFileToLoad)
    {
        fileToLoadIsDoneProcessing(MainApplication.nativeMemoryPointer, indexOfNextFileToLoad, FILE_PICKER_FAILED_TO_GET_RESULT, 0, null);
    }

    //Utility functions, mostly regarding persistent storage access using Storage Access Framework (SAF)

    private static Uri createChild(Uri parentUri, String childName, String mimeType, Object mutex)
    {
        // Under the mutex, an existing child with the same name and type is returned; otherwise
        // one is created and its name is read back. If the provider stored it under a different
        // name, the new document is deleted and the method falls back to an exact-name lookup.
        boolean isDir = DocumentsContract.Document.MIME_TYPE_DIR == mimeType;
        synchronized(mutex)
        {
            //reuse the child if it already exists
            Uri uri = getChild(parentUri, childName, isDir);
            if(uri != null) return uri;
            try
            {
                uri = DocumentsContract.createDocument(MainApplication.contentResolver, parentUri, mimeType, childName);
            }
            catch(Exception e)
            {

            }
            // Creation errors and a null result both return null, which openPersistentFile turns
            // into a COULDNT_CREATE error.
            if(uri == null) return null;

            String name = null;
            {
                Cursor cursor = null;
                try
                {
                    cursor = MainApplication.contentResolver.query(uri, QUERY_NAME, null, null, null);
                    if (cursor.moveToFirst())
                    {
                        if(!cursor.isNull(0))
                        {
                            name = cursor.getString(0);
                        }
                    }
                }
                catch(Exception e)
                {
                }
                try
                {
                    cursor.close();
                }
                catch(Exception e)
                {
                }
            }

            //the provider gave the new document a different name, so drop it and look the child up again
            if(!childName.equals(name))
            {
                try
                {
                    DocumentsContract.deleteDocument(MainApplication.contentResolver, uri);
                    // After the delete, the result is whatever exact-name child getChild finds, or
                    // null if there is none.
                    uri = getChild(parentUri, childName, isDir);
                }
                catch(Exception e)
                {
                    //documents providers are allowed to reject delete requests, in which case
                    //an exception would be thrown.
                    uri = null;
                }
            }

            return uri;
        }
    }

    /**
     * Returns the first child whose name matches exactly and whose directory-ness matches
     * isDirectory. Any failure yields null.
     */
    private static Uri getChild(Uri parentUri, String childName, boolean isDirectory)
    {
        Uri fileUri = null;
        String fileName;
        String mimeType;
        boolean mimeTypeIsDir;
        Cursor cursor = null;
        try
        {
            // Rows are filtered by directory-ness before the name is compared, and the comparison
            // is exact and case-sensitive, so "Notes" does not match "notes".
            Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(parentUri,
                    DocumentsContract.getDocumentId(parentUri));
            String documentId = null;
            cursor = MainApplication.contentResolver.query(childrenUri, QUERY_ID_MIME_NAME, null, null, null);
            while (cursor.moveToNext())
            {
                documentId = cursor.getString(0);
                mimeType = cursor.getString(1);
                mimeTypeIsDir = DocumentsContract.Document.MIME_TYPE_DIR.equals(mimeType);
                if(mimeTypeIsDir != isDirectory) continue;
                fileName = cursor.getString(2);
                if(!childName.equals(fileName)) continue;
                // Built against the same tree as parentUri, so the result can itself serve as
                // parentUri in later getChild and createChild calls, which is how
                // openPersistentFile walks down a path.
                fileUri = DocumentsContract.buildDocumentUriUsingTree(parentUri, documentId);
                break;
            }
        }
        catch(Exception e)
        {
            fileUri = null;
        }
        try
        {
            cursor.close();
        }
        catch(Exception e)
        {
        }
        return fileUri;
    }

    /**
     * Walks the path from rootUri. Each pass splits off the text before the first '/' or '\' as a
     * folder name, finding or, when allowed, creating that folder, until no separator is left. The
     * remaining text is then looked up, or created, as the final entry. For "docs//notes/a.txt"
     * the folders are "docs" and "notes", the empty segment between the slashes is skipped, and
     * the file is "a.txt".
     */
    private Uri openPersistentFile(String utf8Path, String mimeType, boolean createIfMissing, Uri rootUri)
    {
        try
        {
            Uri fileUri = rootUri;
            String fileNameOrDirectoryName = null;
            int state = 0; //1 = a path separator was found in the remaining path, 0 = no separator left
            int i;

            while(true)
            {
                state = 0;
                // Only the first separator is taken each pass; utf8Path is reduced to the text
                // after it.
                for(i = 0; i < utf8Path.length(); ++i)
                {
                    if((utf8Path.charAt(i) == '/') || (utf8Path.charAt(i) == '\\'))
                    {
                        fileNameOrDirectoryName = utf8Path.substring(0, i);
                        ++i;
                        utf8Path = utf8Path.substring(i, utf8Path.length());
                        state = 1;
                        break;
                    }
                }
                if(state == 0)
                {
                    fileNameOrDirectoryName = null;
                }

                // Empty segments, from a leading or doubled separator, are skipped without a
                // lookup.
                if((fileNameOrDirectoryName != null) && (fileNameOrDirectoryName.length() != 0))
                {
                    Uri temp = getChild(fileUri, fileNameOrDirectoryName, true);
                    if(temp != null) //the subfolder was found
                    {
                        fileUri = temp;
                    }
                    else
                    {
                        if(!createIfMissing)
                        {
                            openPersistentFileError = SUBDIRECTORY_NOT_FOUND;
                            return null;
                        }

                        temp = createChild(fileUri, fileNameOrDirectoryName, DocumentsContract.Document.MIME_TYPE_DIR, createFolderMutex);
                        if(temp != null) //the subfolder was created
                        {
                            fileUri = temp;
                        }
                        else
                        {
                            openPersistentFileError = COULDNT_CREATE_SUBDIRECTORY;
                            return null; //there was an error creating the subfolder
                        }
                    }
                }

                // The loop ends only once no separator is left, leaving fileUri at the deepest
                // folder and utf8Path holding the final name.
                if(fileNameOrDirectoryName == null) break; //end of path
            }

            // Listing passes the MIME_TYPE_DIR constant itself and gets a folder lookup; loads
            // pass null, so they look for a file.
            Uri temp = getChild(fileUri, utf8Path, DocumentsContract.Document.MIME_TYPE_DIR == mimeType);
            if(temp != null)
            {
                openPersistentFileError = SUCCESS;
                return temp; //the file was found
            }

            if(!createIfMissing)
            {
                openPersistentFileError = FILE_NOT_FOUND;
                return null;
            }

            // Uses createFileMutex, so file creation does not wait on folder creation.
            temp = createChild(fileUri, utf8Path, mimeType, createFileMutex);
            if(temp != null)
            {
                openPersistentFileError = SUCCESS;
                return temp; //the file was created
            }
            else
            {
                openPersistentFileError = COULDNT_CREATE_FILE;
                return null; //there was an error creating the file
            }
        }
        catch(Exception e)
        {

        }

        // Reached only through an exception, for example a null utf8Path from native code.
        openPersistentFileError = COULDNT_OPEN_FILE_UNKNOWN_ERROR;
        return null;
    }
}
