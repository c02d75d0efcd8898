/*
 * Runs offline text recognition on page bitmaps with a Tesseract engine, using a model file
 * shipped in the app's assets. Construction copies the model into private no-backup storage and
 * checks its SHA-256, initialises the engine and attaches a stop hook to the shared
 * ImportCancellation. Each recognise call arms a 50 ms monitor that aborts on the per-page
 * deadline and stops the engine on cancellation, then returns the text and a confidence scaled to
 * 0..1. Stop, clear and recycle run under nativeLock, so a stop from the monitor never reaches a
 * recycled engine; close must follow use.
 */
package org.calriro.core;

import android.content.Context;
import android.graphics.Bitmap;

import com.googlecode.tesseract.android.TessBaseAPI;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/** Handle over the bundled, offline Tesseract engine. */
final class OfflineOcr implements AutoCloseable {
    /**
     * Expected digest of the model, compared with the lowercase hex produced by hash().
     */
    static final String MODEL_SHA256 =
            "7d4322bd2a7749724879683fc3912cb542f19906c83bcc1a52132556427170b2";
    /**
     * Shared across instances, so two constructors never write the same pending file at once.
     */
    private static final Object MODEL_LOCK = new Object();
    /**
     * Default per-page deadline and also the largest one recognise accepts.
     */
    private static final long PAGE_DEADLINE_MILLIS = 45000L;

    static final class Result {
        final String text;
        final float confidence;
        Result(String text, float confidence) {
            this.text = text;
            this.confidence = confidence;
        }
    }

    private final ImportCancellation cancellation;
    private final ScheduledExecutorService timer =
            Executors.newSingleThreadScheduledExecutor();
    private final Object nativeLock = new Object();
    /**
     * Runs on the monitor thread or through the cancellation hook; the null check under nativeLock
     * makes it a no-op after close.
     */
    private final Runnable stop = new Runnable() {
        @Override
        public void run() {
            synchronized (nativeLock) {
                if (api != null) api.stop();
            }
        }
    };
    private TessBaseAPI api;

    OfflineOcr(Context context, ImportCancellation cancellation) throws Exception {
        this.cancellation = cancellation;
        try {
            cancellation.check();
            File modelParent = prepareModel(context, cancellation);
            api = new TessBaseAPI();
            // Engine mode 1: LSTM only
            if (!api.init(modelParent.getAbsolutePath() + "/", "eng", 1)) {
                throw new Exception("Bundled offline OCR could not initialise.");
            }
            // Page segmentation mode 3: fully automatic, no orientation detection
            api.setPageSegMode(3);
            // Diagnostic output is sent to /dev/null; if the variable cannot be set, construction
            // fails.
            if (!api.setVariable("debug_file", "/dev/null")) {
                throw new Exception("Cannot bound OCR diagnostics.");
            }
            // Attached only after the engine exists, so a cancellation can stop a page in
            // progress.
            cancellation.attach(stop);
            cancellation.check();
        } catch (Exception error) {
            // Releases whatever was set up before the failure: the timer, the engine and the hook.
            close();
            throw error;
        }
    }

    Result recognise(Bitmap page) throws Exception {
        return recognise(page, PAGE_DEADLINE_MILLIS);
    }

    Result recognise(Bitmap page, long deadlineMillis) throws Exception {
        cancellation.check();
        // Accepts 1 to 45000 ms; zero, negative or larger values are rejected.
        if (deadlineMillis <= 0 || deadlineMillis > PAGE_DEADLINE_MILLIS) {
            throw new IllegalArgumentException("OCR deadline out of bounds");
        }
        final long deadline = System.nanoTime() +
                TimeUnit.MILLISECONDS.toNanos(deadlineMillis);
        // The first tick runs at once, then every 50 ms, so a 45000 ms deadline allows about 900
        // checks.
        final ScheduledFuture<?> monitor = timer.scheduleAtFixedRate(
                new Runnable() {
                    @Override
                    public void run() {
                        if (System.nanoTime() >= deadline) {
                            cancellation.abort("Offline OCR timed out on one page.");
                        } else if (cancellation.isCancelled()) {
                            stop.run();
                        }
                    }
                }, 0, 50, TimeUnit.MILLISECONDS);
        try {
            api.setImage(page);
            cancellation.check();
            // Runs recognition on the set image; the hOCR output is discarded, and the text and
            // confidence below are read from that same pass.
            api.getHOCRText(0);
            // Rechecked after the native call returns, in case the deadline passed between monitor
            // ticks.
            if (System.nanoTime() >= deadline) {
                cancellation.abort("Offline OCR timed out on one page.");
            }
            cancellation.check();
            String text = api.getUTF8Text();
            // The engine reports 0–100, so a mean of 87 becomes 0.87.
            float confidence = api.meanConfidence() / 100f;
            cancellation.check();
            return new Result(text == null ? "" : text, confidence);
        } finally {
            // cancel(false) does not interrupt a tick in progress; clearing under the lock frees
            // the image and results whether recognition succeeded or threw.
            monitor.cancel(false);
            synchronized (nativeLock) {
                if (api != null) api.clear();
            }
        }
    }

    @Override
    public void close() {
        // The hook is detached and the timer stopped before the engine is recycled, so neither can
        // call into a recycled engine.
        cancellation.detach(stop);
        timer.shutdownNow();
        synchronized (nativeLock) {
            if (api != null) {
                api.recycle();
                api = null;
            }
        }
    }

    private static File prepareModel(Context context, ImportCancellation cancellation)
            throws Exception {
        synchronized (MODEL_LOCK) {
            File root = new File(context.getNoBackupFilesDir(), "ocr-model");
            File data = new File(root, "tessdata");
            if (!data.isDirectory() && !data.mkdirs()) {
                throw new Exception("Cannot prepare private OCR data.");
            }
            File destination = new File(data, "eng.traineddata");
            // A copy already present is reused only if its hash matches; otherwise the asset is
            // copied again.
            if (destination.isFile() &&
                    MODEL_SHA256.equals(hash(destination, cancellation))) {
                return root;
            }
            // Written to a side file and renamed only after verification, so the final name never
            // holds a partial or unverified model.
            File pending = new File(data, "eng.traineddata.pending");
            try {
                try (InputStream asset = context.getAssets().open("tessdata/eng.traineddata");
                     FileOutputStream output = new FileOutputStream(pending)) {
                    byte[] buffer = new byte[16 * 1024];
                    int read;
                    while ((read = asset.read(buffer)) != -1) {
                        cancellation.check();
                        output.write(buffer, 0, read);
                    }
                    // Flushes the copy to storage before it is hashed and renamed.
                    output.getFD().sync();
                }
                if (!MODEL_SHA256.equals(hash(pending, cancellation))) {
                    throw new Exception("Bundled OCR model verification failed.");
                }
                // The invalid file is deleted first, because renameTo may fail when the target
                // already exists.
                if (destination.exists() && !destination.delete()) {
                    throw new Exception("Cannot replace invalid private OCR model.");
                }
                if (!pending.renameTo(destination)) {
                    throw new Exception("Cannot commit verified OCR model.");
                }
                cancellation.check();
            } finally {
                // Removes a partial or unverified copy left behind by the steps above.
                if (pending.exists()) //noinspection ResultOfMethodCallIgnored
                    pending.delete();
            }
            return root;
        }
    }

    /**
     * Returns the lowercase hex SHA-256 and checks cancellation after each 16 KiB chunk.
     */
    private static String hash(File file, ImportCancellation cancellation) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[16 * 1024];
            int read;
            while ((read = input.read(buffer)) != -1) {
                cancellation.check();
                digest.update(buffer, 0, read);
            }
        }
        StringBuilder result = new StringBuilder();
        for (byte value : digest.digest()) {
            // Masking gives unsigned output: byte -1 becomes "ff" rather than a negative value.
            result.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        }
        return result.toString();
    }
}
