/*
 * Shared helpers for the Robolectric job tests. They start MainActivity through AppStart, answer
 * the document picker with a file from a temporary folder, and pin a small model. They also type
 * and send questions, and read the status line, stored counters and the last prompt file. A test
 * usually starts the app, presses a button and answers the picker with choose. It then settles or
 * waits, both of which keep idling the main looper so that posted results reach the screen before
 * it asserts.
 */
package org.calriro.core;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the job tests share: the app's own start, the document picker and a small pinned model. */
abstract class JobTest {
    /**
     * A fresh folder for each test, deleted afterwards, so files written by write never carry over
     * between tests.
     */
    @Rule public final TemporaryFolder folder = new TemporaryFolder();

    static MainActivity start() throws Exception {
        MainActivity activity = AppStart.launch().get();
        AppStart.settle(activity);
        return activity;
    }

    File write(String name, byte[] content) throws Exception {
        File file = new File(folder.getRoot(), name);
        Files.write(file.toPath(), content);
        return file;
    }

    /** Answers the picker that the last press opened with this file. */
    static Intent choose(MainActivity activity, File file) throws Exception {
        // Takes the next recorded startActivityForResult; if the press opened no picker this is
        // null and the assertion fails.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull("no picker was opened", started);
        // Replies RESULT_OK with the file's file: URI as the data, as a picker would, to the very
        // intent the app started.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(file)));
        AppStart.settle(activity);
        return started.intent;
    }

    static void waitUntil(MainActivity activity, BooleanSupplier condition) throws Exception {
        // Sixty-second cap; each pass sleeps 20 ms and then idles the main looper, so posted
        // callbacks get a chance to make the condition true.
        long deadline = System.currentTimeMillis() + 60_000L;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
            shadowOf(activity.getMainLooper()).idle();
        }
    }

    /** Puts a small model in place and a ModelInstall pinned to it, then recovers it as start does. */
    static void pinModel(MainActivity activity) throws Exception {
        byte[] model = "small test model".getBytes("UTF-8");
        File file = activity.modelFile();
        Files.createDirectories(file.getParentFile().toPath());
        Files.write(file.toPath(), model);
        // The pin is this content's length and its SHA-256 as hex, and the same bytes were just
        // written to the app's own model path.
        activity.modelInstall = new ModelInstall(model.length, SellmaUpdateVerifier.hex(
                MessageDigest.getInstance("SHA-256").digest(model)), new AndroidModelStorage());
        activity.recoverModel();
        // Readiness is awaited through the preflight text rather than asserted straight after
        // recoverModel returns.
        waitUntil(activity, () -> activity.preflight.getText().toString().contains("Model: ready"));
    }

    static void ask(MainActivity activity, String question) throws Exception {
        activity.questionInput.setText(question);
        AppStart.press(activity, "Send");
        AppStart.settle(activity);
    }

    static String status(MainActivity activity) {
        return activity.operationStatus.getText().toString();
    }

    static long stored(MainActivity activity, String key) {
        return activity.preferences.getLong(key, 0L);
    }

    static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** The prompt file of the last engine run. */
    static String prompt(MainActivity activity) throws Exception {
        return read(new File(activity.getCacheDir(), "generation/prompt.txt"));
    }
}
