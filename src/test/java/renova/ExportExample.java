/*
 * Reads the HTML file named by the html system property, loads it into a Robolectric WebView and
 * starts a PDF export to the out path. It then idles the main looper until that path's status is
 * no longer empty, prints the status and disposes the job.
 */
package renova;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.print.RenovaPdfExport;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The host's part: loads the HTML file named by -Dhtml into a WebView and exports it to -Dout.
 * Named so that a plain test run leaves it out; the README shows how to run it.
 */
@RunWith(RobolectricTestRunner.class)
public class ExportExample {
    @Test
    public void run() throws Exception {
        String html = Files.readString(Path.of(System.getProperty("html")), StandardCharsets.UTF_8);
        String path = System.getProperty("out");
        WebView view = new WebView(RuntimeEnvironment.getApplication());
        view.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
        RenovaPdfExport.export(view, path);
        // An empty status means the job is still running, and each idle runs the messages the
        // print adapter posted to the main looper.
        while (RenovaPdfExport.status(path).isEmpty()) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println(path + ": " + RenovaPdfExport.status(path));
        RenovaPdfExport.dispose(path);
    }
}
