/*
 * Part of the stand-in for libmain (see Engine): answers FileIoThread's native methods from the
 * engine's request queues and records each answer with its request.
 */
package libmain;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.garleno.contrast3.FileIoThread")
public class ShadowFileIoThread {

    @Implementation
    protected static int getIndexOfNextFileToLoad(long nativeMemoryPointer) {
        return Engine.next(Engine.filesToLoad);
    }

    @Implementation
    protected static String getPathOfFileToWrite(long nativeMemoryPointer, int indexOfFileToWrite) {
        return Engine.request(indexOfFileToWrite).path;
    }

    @Implementation
    protected static String getMimeOfFileToWrite(long nativeMemoryPointer, int indexOfFileToWrite) {
        return Engine.request(indexOfFileToWrite).mime;
    }

    @Implementation
    protected static byte[] getBytesToWrite(long nativeMemoryPointer, int indexOfFileToWrite) {
        return Engine.request(indexOfFileToWrite).bytes;
    }

    @Implementation
    protected static int getPdfRendererId(long nativeMemoryPointer, int indexOfPageToRender) {
        return Engine.request(indexOfPageToRender).rendererId;
    }

    @Implementation
    protected static int getPdfPageNumber(long nativeMemoryPointer, int indexOfPageToRender) {
        return Engine.request(indexOfPageToRender).pageNumber;
    }

    @Implementation
    protected static int getPdfBufferCapacity(long nativeMemoryPointer, int indexOfPageToRender) {
        return Engine.request(indexOfPageToRender).pixelBudget;
    }

    @Implementation
    protected static String getPathOfFileToLoad(long nativeMemoryPointer, int indexOfFileToLoad) {
        return Engine.request(indexOfFileToLoad).path;
    }

    @Implementation
    protected static int getFileWriteMode(long nativeMemoryPointer, int indexOfFileToWrite) {
        return Engine.request(indexOfFileToWrite).mode;
    }

    @Implementation
    protected static void fileToLoadIsDoneProcessing(long nativeMemoryPointer, int indexOfFileLoaded, int status, int pdfRenderId, String errorMessage) {
        Engine.Request request = Engine.request(indexOfFileLoaded);
        request.rendererId = pdfRenderId;
        request.errorMessage = errorMessage;
        request.status = status;
    }

    @Implementation
    protected static long getMaxLengthOfFileToLoad(long nativeMemoryPointer, int indexOfFileToLoad, long candidateMaxLength) {
        return Engine.request(indexOfFileToLoad).maxLength;
    }

    @Implementation
    protected static void learnedLastModifiedTimeOfFile(long nativeMemoryPointer, int indexOfFileToLoad, long lastModifiedTime) {
        Engine.request(indexOfFileToLoad).lastModified = lastModifiedTime;
    }

    @Implementation
    protected static void learnedNameOfFile(long nativeMemoryPointer, int indexOfFileLoaded, String name) {
        Engine.request(indexOfFileLoaded).name = name;
    }

    @Implementation
    protected static void renderedPdfPageRow(long nativeMemoryPointer, int indexOfPageToRender, int[] row, int y, int bitmapWidth, int bitmapHeight) {
        Engine.renderedRow(indexOfPageToRender, row, y, bitmapHeight);
    }

    @Implementation
    protected static void pageToRenderIsDoneProcessing(long nativeMemoryPointer, int indexOfPageRendered, int status) {
        Engine.request(indexOfPageRendered).status = status;
    }

    @Implementation
    protected static void loadedSomeFileBytes(long nativeMemoryPointer, int indexOfFileLoaded, byte[] readBuffer, int numBytesRead) {
        Engine.request(indexOfFileLoaded).loadedBytes.write(readBuffer, 0, numBytesRead);
    }

    @Implementation
    protected static int getIndexOfNextPdfPageToRender(long nativeMemoryPointer) {
        return Engine.next(Engine.pagesToRender);
    }

    @Implementation
    protected static int getIndexOfNextFileToWrite(long nativeMemoryPointer, int previousFileWriteIndex) {
        return Engine.nextFileToWrite(previousFileWriteIndex);
    }

    @Implementation
    protected static void fileToWriteIsDoneProcessing(long nativeMemoryPointer, int indexOfFileWritten, int status) {
        Engine.request(indexOfFileWritten).status = status;
    }

    @Implementation
    protected static String getPathOfDirectoryToList(long nativeMemoryPointer, int directoryIndex, String appFolderPath) {
        return Engine.request(directoryIndex).path;
    }

    @Implementation
    protected static int getIndexOfNextDirectoryToList(long nativeMemoryPointer) {
        return Engine.next(Engine.foldersToList);
    }

    @Implementation
    protected static long allocateMemoryForListing(long nativeMemoryPointer, int directoryIndex, int numEntries) {
        // Any non-zero value serves: the entries are kept with the request.
        return nativeMemoryPointer + directoryIndex + 1;
    }

    @Implementation
    protected static void learnedContentInfo(long nativeMemoryPointer, int directoryIndex, long listingMemoryPointer, int isFile,
            String name, long lastModified, long size) {
        Engine.request(directoryIndex).entries.add((isFile != 0 ? "file " : "folder ") + name + " " + lastModified + " " + size);
    }

    @Implementation
    protected static void doneWithListing(long nativeMemoryPointer, int directoryIndex, long listingMemoryPointer, int status) {
        Engine.request(directoryIndex).status = status;
    }
}
