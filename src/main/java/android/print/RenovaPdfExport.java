/*
 * Renders a WebView into an A4 PDF at a given path by calling its print document adapter directly:
 * layout first, then write. It stores a text outcome per path for callers to poll later. A static
 * concurrent map keyed by path holds each Job: export registers and starts it, status reads its
 * result, and dispose removes and cancels it. Job.finish records the outcome and releases the file
 * descriptor and adapter.
 */
package android.print;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.webkit.WebView;

import java.io.File;
import java.util.concurrent.ConcurrentHashMap;

public final class RenovaPdfExport {
    private static final ConcurrentHashMap<String, Job> jobs = new ConcurrentHashMap<>();

    public static void export(WebView view, final String path) {
        final Job job = new Job();
        // The job is registered before any adapter call so status can see it while layout runs; a
        // second export to the same path replaces the earlier entry, which status and dispose can
        // then no longer reach.
        jobs.put(path, job);
        try {
            job.adapter = view.createPrintDocumentAdapter("Cotizacion Renova");
            final PrintAttributes attributes = new PrintAttributes.Builder()
                    .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                    .setResolution(new PrintAttributes.Resolution("pdf", "PDF", 300, 300))
                    .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                    .build();
            job.adapter.onStart();
            // The file is opened only inside onLayoutFinished, so a failed or cancelled layout
            // never creates it; the layout info itself is not used.
            job.adapter.onLayout(null, attributes, job.cancellation, new PrintDocumentAdapter.LayoutResultCallback() {
                @Override
                public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                    try {
                        // MODE_TRUNCATE empties an existing file at path, so bytes from a longer
                        // earlier export cannot trail the new PDF.
                        job.file = ParcelFileDescriptor.open(new File(path),
                                ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE
                                        | ParcelFileDescriptor.MODE_TRUNCATE);
                        job.adapter.onWrite(
                                new PageRange[]{PageRange.ALL_PAGES},
                                job.file,
                                job.cancellation,
                                new PrintDocumentAdapter.WriteResultCallback() {
                                    @Override
                                    public void onWriteFinished(PageRange[] pages) {
                                        job.finish("OK");
                                    }

                                    @Override
                                    public void onWriteFailed(CharSequence error) {
                                        job.finish("ERROR: " + error);
                                    }

                                    @Override
                                    public void onWriteCancelled() {
                                        job.finish("Cancelado");
                                    }
                                }
                        );
                    } catch (Exception error) {
                        job.finish(error.toString());
                    }
                }

                @Override
                public void onLayoutFailed(CharSequence error) {
                    job.finish("ERROR: " + error);
                }

                @Override
                public void onLayoutCancelled() {
                    job.finish("Cancelado");
                }
            }, new Bundle());
        } catch (Exception error) {
            job.finish(error.toString());
        }
    }

    /**
     * Returns an empty string while the job runs, its outcome text once finished, or the fixed
     * text when no job is registered for path, which includes after dispose.
     */
    public static String status(String path) {
        Job job = jobs.get(path);
        if (job == null) {
            return "Trabajo inexistente";
        }
        return job.result;
    }

    public static void dispose(String path) {
        Job job = jobs.remove(path);
        if (job != null) {
            // Cancelling first lets a layout or write still in progress see the signal; finish
            // then records the cancelled text unless an outcome was already set.
            job.cancellation.cancel();
            job.finish("Cancelado");
        }
    }

    private static final class Job {
        /**
         * An empty string marks an unfinished job; volatile so status on another thread sees the
         * value finish writes.
         */
        volatile String result = "";
        PrintDocumentAdapter adapter;
        ParcelFileDescriptor file;
        CancellationSignal cancellation = new CancellationSignal();

        void finish(String value) {
            // Once an outcome is set, later callbacks or dispose return here and leave the file
            // and adapter alone.
            if (!result.isEmpty()) {
                return;
            }
            try {
                if (file != null) {
                    file.close();
                }
            } catch (Exception ignored) {
            }
            try {
                if (adapter != null) {
                    adapter.onFinish();
                }
            } catch (Exception ignored) {
            }
            // Set last, so status reports completion only after the file is closed and onFinish
            // has run.
            result = value;
        }
    }
}
