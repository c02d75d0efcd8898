/*
 * Checks model import, recovery and removal through the real screen. A made-up file of the right
 * name is refused by size and a retired model name is refused outright, each leaving no staging
 * file. A pinned model recovers to ready and Remove model undoes it. An interrupted replacement is
 * restored from its backup.
 */
package org.calriro.core;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ModelTest extends JobTest {
    @Test
    public void madeUpModelIsRefusedBySizeAndLeavesNoStaging() throws Exception {
        MainActivity activity = start();
        AppStart.press(activity, "Import model");
        // 4096 zero bytes under the expected filename, so the refusal has to come from the size
        // check rather than from the name.
        choose(activity, write(ModelImportGate.FILENAME, new byte[4096]));
        assertEquals(ModelImportGate.sizeRejectionMessage(4096), status(activity));
        assertFalse(ModelInstall.stagingFor(activity.modelFile()).exists());
        assertFalse(activity.modelInstall.isReady());
        // The failure counter rises to one while the import counter stays at zero, since nothing
        // was imported.
        assertEquals(1L, stored(activity,
                PilotDiagnostics.preferenceKey(PilotDiagnostics.FailureCode.MODEL_IMPORT_FAILED)));
        assertEquals(0L, stored(activity,
                PilotDiagnostics.preferenceKey(PilotDiagnostics.Counter.MODEL_IMPORTS)));
    }

    @Test
    public void retiredModelNameIsRefusedBeforeCopying() throws Exception {
        MainActivity activity = start();
        AppStart.press(activity, "Import model");
        // Sixteen bytes are enough, since the name alone is refused before any copy into staging.
        choose(activity, write("gemma-4-E4B-it-Q4_K_M.gguf", new byte[16]));
        assertEquals(ModelImportGate.restoreInstruction(), status(activity));
        assertFalse(ModelInstall.stagingFor(activity.modelFile()).exists());
    }

    @Test
    public void pinnedModelRecoversAndRemoveMakesItNotReady() throws Exception {
        MainActivity activity = start();
        pinModel(activity);
        assertTrue(activity.preflight.getText().toString().contains("Model: ready"));

        AppStart.press(activity, "Remove model");
        AppStart.settle(activity);
        assertFalse(activity.modelInstall.isReady());
        assertFalse(activity.modelFile().exists());
        assertEquals("Model removed.", status(activity));
        assertTrue(activity.preflight.getText().toString().contains("Model: not ready"));
    }

    @Test
    public void recoverRestoresTheBackupOfAnInterruptedReplacement() throws Exception {
        MainActivity activity = start();
        pinModel(activity);
        File model = activity.modelFile();
        // Moving the model to its backup name leaves only the backup, as after a replacement cut
        // short; recovery must move it back and leave no backup behind.
        assertTrue(model.renameTo(ModelInstall.backupFor(model)));
        activity.recoverModel();
        waitUntil(activity, () -> model.exists() && activity.modelInstall.isReady());
        assertTrue(activity.modelInstall.isReady());
        assertFalse(ModelInstall.backupFor(model).exists());
    }
}
