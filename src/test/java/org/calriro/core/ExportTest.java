/*
 * Covers the export paths: chat transcripts in Markdown and plain text, and a pilot diagnostics
 * JSON file. Each is written to a file chosen through a create-document picker via choose(). Each
 * export reports success or failure in the status line. The diagnostics file holds the schema, app
 * version, model status, counters and failure counts gathered during the test.
 */
package org.calriro.core;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ExportTest extends JobTest {
    @Test
    public void bothChatFormatsAreWrittenAndAnEmptyChatIsRefused() throws Exception {
        MainActivity activity = start();
        AppStart.press(activity, "Export chat (.md)");
        // An empty chat is refused with a status message.
        assertEquals("There is no conversation to export.", status(activity));

        pinModel(activity);
        ask(activity, "Name three risks in a supplier contract");
        String transcript = activity.transcript();

        File markdown = new File(folder.getRoot(), "chat.md");
        AppStart.press(activity, "Export chat (.md)");
        // The picker request creates a new Markdown document. Its suggested name is
        // "sellma-chat-", eight digits, a dash, six digits and ".md".
        Intent picker = choose(activity, markdown);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        assertEquals("text/markdown", picker.getType());
        assertTrue(picker.getStringExtra(Intent.EXTRA_TITLE).matches("sellma-chat-\\d{8}-\\d{6}\\.md"));
        String written = read(markdown);
        // The Markdown file opens with a heading and bullet lines for the app version and model
        // file name. It ends with a rule, the transcript and a newline.
        assertTrue(written.startsWith("# Sellma chat export\n\n- App: Sellma 1.0.1 (build 174)\n"
                + "- Model: " + ModelImportGate.FILENAME + "\n"));
        assertTrue(written.endsWith("---\n\n" + transcript + "\n"));

        File text = new File(folder.getRoot(), "chat.txt");
        AppStart.press(activity, "Export chat (.txt)");
        // The text export holds the same content without Markdown marks, and the status reports
        // Chat exported.
        assertEquals("text/plain", choose(activity, text).getType());
        assertTrue(read(text).startsWith("Sellma chat export\nApp: Sellma 1.0.1 (build 174)\n"));
        assertTrue(read(text).endsWith("\n\n" + transcript + "\n"));
        assertEquals("Chat exported.", status(activity));
    }

    @Test
    public void diagnosticsHoldTheSchemaAndTheCountsOfWhatWasDone() throws Exception {
        MainActivity activity = start();
        pinModel(activity);
        ask(activity, "Name three risks in a supplier contract");
        // An 8-byte .gguf import fails, giving model status unexpected_size and one
        // model_import_failed count. model_imports stays 0, and the earlier pinModel is not
        // counted as an import either.
        AppStart.press(activity, "Import model");
        choose(activity, write("other.gguf", new byte[8]));

        File export = new File(folder.getRoot(), "diagnostics.json");
        AppStart.press(activity, "Export pilot diagnostics");
        choose(activity, export);
        assertEquals("Pilot diagnostics exported.", status(activity));
        String json = read(export);
        // The JSON must begin with the schema name and app version, which fixes the order of those
        // fields.
        assertTrue(json, json.startsWith("{\"schema\":\"sellma-pilot-diagnostics-v2\","
                + "\"app_version\":{\"name\":\"1.0.1\",\"code\":174},"));
        assertTrue(json.contains("\"status\":\"unexpected_size\""));
        assertTrue(json.contains("\"active_pack\":null"));
        assertTrue(json.contains("\"counters\":{\"app_launches\":1,\"model_imports\":0,"
                + "\"pack_imports\":0,\"generation_attempts\":1,\"generation_successes\":1}"));
        assertTrue(json.contains("\"failure_code_counts\":{\"model_import_failed\":1,"
                + "\"pack_import_failed\":0,\"generation_failed\":0,\"export_write_failed\":0}"));
        assertTrue(json.contains("\"under_10_seconds\":1"));
    }

    @Test
    public void aFailedOrUnchosenDiagnosticsWriteIsSaid() throws Exception {
        MainActivity activity = start();
        AppStart.press(activity, "Export pilot diagnostics");
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // Cancelling the picker is reported as a cancelled export.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertEquals("Diagnostics export cancelled.", status(activity));

        AppStart.press(activity, "Export pilot diagnostics");
        // A target inside a folder that does not exist makes the write fail. The failure is
        // reported and counted under EXPORT_WRITE_FAILED.
        choose(activity, new File(folder.getRoot(), "missing-folder/diagnostics.json"));
        assertEquals("The pilot diagnostics could not be written to the chosen file.",
                status(activity));
        assertEquals(1L, stored(activity,
                PilotDiagnostics.preferenceKey(PilotDiagnostics.FailureCode.EXPORT_WRITE_FAILED)));
    }
}
