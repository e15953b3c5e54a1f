/*
 * Stand-in for the system WebView's print renderer, which Robolectric lacks: a Robolectric shadow
 * of android.webkit.WebView, registered in robolectric.properties, whose print adapter writes a
 * plain one-page PDF of the text of the page last loaded by loadDataWithBaseURL. It renders no
 * HTML and does nothing else of a WebView's.
 */
package webview;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.webkit.WebView;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.io.FileOutputStream;
import java.io.IOException;

@Implements(WebView.class)
public class ShadowPrintingWebView extends ShadowWebView {
    @Implementation
    protected PrintDocumentAdapter createPrintDocumentAdapter(final String name) {
        LoadDataWithBaseURL page = getLastLoadDataWithBaseURL();
        final String text = page == null ? "" : page.data.replaceAll("<[^>]*>", " ");
        return new PrintDocumentAdapter() {
            private PrintAttributes attributes;

            @Override
            public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
                    CancellationSignal cancellation, LayoutResultCallback callback, Bundle extras) {
                attributes = newAttributes;
                callback.onLayoutFinished(new PrintDocumentInfo.Builder(name).setPageCount(1).build(), true);
            }

            // The requested page ranges are ignored: the stub always writes its single page and
            // reports all pages written, whereas the system WebView's adapter writes the ranges it
            // is asked for.
            @Override
            public void onWrite(PageRange[] pages, final ParcelFileDescriptor destination,
                    final CancellationSignal cancellation, final WriteResultCallback callback) {
                // The real renderer writes asynchronously, so the outcome comes in a later message.
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (cancellation.isCanceled()) {
                        callback.onWriteCancelled();
                        return;
                    }
                    try {
                        write(destination);
                        callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
                    } catch (IOException error) {
                        callback.onWriteFailed(error.toString());
                    }
                });
            }

            private void write(ParcelFileDescriptor destination) throws IOException {
                PrintAttributes.MediaSize size = attributes.getMediaSize();
                PDRectangle box = new PDRectangle(Math.round(size.getWidthMils() * 72f / 1000),
                        Math.round(size.getHeightMils() * 72f / 1000));
                try (PDDocument document = new PDDocument()) {
                    PDPage page = new PDPage(box);
                    document.addPage(page);
                    try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                        content.beginText();
                        content.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 11);
                        content.setLeading(14);
                        content.newLineAtOffset(40, box.getHeight() - 50);
                        for (String line : text.split("\n")) {
                            if (!line.isBlank()) {
                                content.showText(line.strip());
                                content.newLine();
                            }
                        }
                        content.endText();
                    }
                    // The caller owns the descriptor, so the stream is flushed but not closed.
                    FileOutputStream out = new FileOutputStream(destination.getFileDescriptor());
                    document.save(out);
                    out.flush();
                }
            }
        };
    }
}
