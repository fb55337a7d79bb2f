/*
 * Writes small PDFs with PDFBox into the app's persistent folder, queues load and page-render
 * requests as the engine would, and checks the status, rows and messages that come back on each
 * request. Every test first starts the activity, makes the folder and grants it to the app, so a
 * test only has to write a file and queue requests. loadPdf turns a written PDF into a renderer
 * id, and the render tests pass that id back in renderPage.
 */
package com.garleno.contrast3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import documents.ExternalStorageProvider;
import libmain.Engine;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class PdfTest extends AppTest {
    private File folder;

    @Before
    public void startWithTheAppFolder() {
        ExternalStorageProvider.register();
        MainActivity activity = start();
        folder = new File(MainApplication.getPersistentAppFolderPath());
        // The result is ignored: the folder may already exist, and then mkdirs returns false.
        folder.mkdirs();
        grantAppFolder(activity, folder);
    }

    /** A one-page PDF of 200 by 100 points whose left half is red. */
    private void writePdf(String name) throws IOException {
        try (PDDocument document = new PDDocument()) {
            PDPage page = new PDPage(new PDRectangle(200, 100));
            document.addPage(page);
            try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                // Components are 0 to 1, so this fill comes back in rendered rows as opaque red,
                // 0xFFFF0000.
                content.setNonStrokingColor(1f, 0f, 0f);
                // Covers x from 0 to 100 of the page's 200 points and its full height, so the left
                // half is red and the right half keeps the white background.
                content.addRect(0, 0, 100, 100);
                content.fill();
            }
            document.save(new File(folder, name));
        }
    }

    private static int loadPdf(String name) {
        // A length limit far above the size of these small files, so it never cuts a load short.
        Engine.Request load = answered(Engine.loadFile(name, 100000));
        assertEquals(0, (int) load.status);
        assertNull(load.errorMessage);
        // A positive id means a renderer was opened; the broken-file test shows 0 when none was.
        assertTrue(load.rendererId > 0);
        return load.rendererId;
    }

    @Test
    public void aPageOfALoadedPdfArrivesRowByRowInThePixelBudget() throws IOException {
        writePdf("doc.pdf");
        int rendererId = loadPdf("doc.pdf");
        // 200 by 100 points reduce to 2 by 1; a budget of 250 pixels allows 11 times that.
        Engine.Request render = answered(Engine.renderPage(rendererId, 0, 250));
        assertEquals(0, (int) render.status);
        // With a 2 by 1 base, 11 times gives 22 by 11, which is 242 pixels and within 250; 12
        // times would be 24 by 12, which is 288 and over it.
        assertEquals(11, render.rows.length);
        for (int[] row : render.rows) {
            assertEquals(22, row.length);
            // Of 22 columns, 0 to 10 cover the red left half and 11 to 21 the white right half, so
            // column 3 is red and column 18 is white.
            assertEquals(0xFFFF0000, row[3]);
            assertEquals(0xFFFFFFFF, row[18]);
        }
    }

    @Test
    public void pageRequestsReportWhatStopsThem() throws IOException {
        writePdf("first.pdf");
        writePdf("second.pdf");
        int first = loadPdf("first.pdf");
        int second = loadPdf("second.pdf");
        assertEquals(-1, (int) answered(Engine.renderPage(first, 0, 250)).status);
        // Each of these closes its page, so the renderer opens the next one.
        assertEquals(-3, (int) answered(Engine.renderPage(second, 0, 1)).status);
        // Pages count from 0, so page 1 of a one-page PDF fails with -6.
        assertEquals(-6, (int) answered(Engine.renderPage(second, 1, 250)).status);
        // A budget of 2 pixels holds exactly 2 by 1, so the same renderer succeeds.
        assertEquals(0, (int) answered(Engine.renderPage(second, 0, 2)).status);
    }

    @Test
    public void aPdfThatCannotBeOpenedStillLoadsWithAnErrorMessage() throws IOException {
        Files.write(new File(folder, "broken.pdf").toPath(), "not a pdf".getBytes());
        Engine.Request load = answered(Engine.loadFile("broken.pdf", 100000));
        assertEquals(0, (int) load.status);
        // The load itself reports success with status 0, but renderer id 0 means no PDF was
        // opened.
        assertEquals(0, load.rendererId);
        assertNotNull(load.errorMessage);
        // Although it isn't a PDF, the file's bytes still arrive whole with the request.
        assertEquals("not a pdf", load.loadedBytes.toString());
    }
}
