/*
 * Tests the export through a Robolectric WebView whose print adapter comes from the shadow stub.
 * Each test loads a one-line page, starts an export to a path in a temporary folder, and reads the
 * job's status by that path. Output is checked by parsing the PDF with PDFBox for its page size
 * and text.
 */
package renova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.print.RenovaPdfExport;
import android.webkit.WebView;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class RenovaPdfExportTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Starts an export of a fixed page and returns the status read at once, before the main looper
     * has run the posted write.
     */
    private static String export(String path) {
        WebView view = new WebView(RuntimeEnvironment.getApplication());
        view.loadDataWithBaseURL(null, "<p>Total: 143.50</p>", "text/html", "UTF-8", null);
        RenovaPdfExport.export(view, path);
        return RenovaPdfExport.status(path);
    }

    private static void assertPdfOfPage(File file) throws Exception {
        try (PDDocument document = Loader.loadPDF(file)) {
            PDRectangle box = document.getPage(0).getMediaBox();
            // 595 by 842 points is A4 (210 by 297 mm) rounded to whole points. The stub derives
            // the page box from the media size in mils times 72/1000.
            assertEquals(595, Math.round(box.getWidth()));
            assertEquals(842, Math.round(box.getHeight()));
            assertTrue(new PDFTextStripper().getText(document).contains("Total: 143.50"));
        }
    }

    @Test
    public void exportWritesA4PdfOfThePageOnceTheLooperRuns() throws Exception {
        File file = new File(folder.getRoot(), "cotizacion.pdf");
        // Empty means the job has not finished, because the PDF is only written once idle runs the
        // message that onWrite posted.
        assertEquals("", export(file.getPath()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("OK", RenovaPdfExport.status(file.getPath()));
        assertPdfOfPage(file);
    }

    @Test
    public void statusReportsUnknownPathsAndFilesThatCannotBeOpened() {
        assertEquals("Trabajo inexistente", RenovaPdfExport.status(new File(folder.getRoot(), "x.pdf").getPath()));
        String path = new File(folder.getRoot(), "missing/cotizacion.pdf").getPath();
        // A parent folder that does not exist makes opening the file fail. The status then carries
        // the exception text, which starts with its class and the path.
        assertTrue(export(path).startsWith("java.io.FileNotFoundException: " + path));
    }

    @Test
    public void disposeDropsRunningAndFinishedJobs() throws Exception {
        File running = new File(folder.getRoot(), "running.pdf");
        File finished = new File(folder.getRoot(), "finished.pdf");
        export(running.getPath());
        RenovaPdfExport.dispose(running.getPath());
        export(finished.getPath());
        shadowOf(Looper.getMainLooper()).idle();
        RenovaPdfExport.dispose(finished.getPath());

        assertEquals("Trabajo inexistente", RenovaPdfExport.status(running.getPath()));
        // Disposing before the looper ran means nothing was written to that file. Disposing a
        // finished job removes its status but keeps the PDF it wrote.
        assertEquals(0, running.length());
        assertEquals("Trabajo inexistente", RenovaPdfExport.status(finished.getPath()));
        assertPdfOfPage(finished);
    }
}
