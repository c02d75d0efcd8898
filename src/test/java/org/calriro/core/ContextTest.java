/*
 * Tests the My Context profile. Fields typed into the form persist only after Save locally and
 * survive an activity restart, and Clear empties them. The saved profile goes into the prompt in
 * full once, then in a compact form. Overlong fields are cut before saving. About Me templates in
 * Markdown or Word fill the form without saving, while a PDF is refused. A restart is modelled by
 * calling start() again and reading the new activity's inputs.
 */
package org.calriro.core;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ContextTest extends JobTest {
    /**
     * Status text shown after each accepted About Me import; it also says the imported values are
     * unsaved until the user chooses Save locally.
     */
    private static final String NOTICE = "Review the imported fields. Only recognised template "
            + "fields are included. Nothing is saved until you choose Save locally. Saving or "
            + "clearing starts a fresh chat and removes its attachments.";

    @Test
    public void savedContextLoadsAfterRestartAndClearEmptiesIt() throws Exception {
        // Launches through a controller so the first activity can be paused, stopped and
        // destroyed, which shows the values come back from storage and not from the live instance.
        ActivityController<MainActivity> first = AppStart.launch();
        MainActivity activity = first.get();
        activity.roleInput.setText("Finance director");
        activity.prioritiesInput.setText("Close the quarter");
        AppStart.press(activity, "Save locally");
        assertEquals("My Context saved locally. A fresh chat started and its attachments were "
                + "removed.", status(activity));
        first.pause().stop().destroy();

        MainActivity again = start();
        assertEquals("Finance director", again.roleInput.getText().toString());
        assertEquals("Close the quarter", again.prioritiesInput.getText().toString());
        // Once saved values are loaded, the preflight summary reports the profile as filled.
        assertTrue(again.preflight.getText().toString().contains("My Context: filled"));

        // Clear empties both the on-screen field and the stored value, as a further start() shows.
        AppStart.press(again, "Clear My Context");
        assertEquals("", again.roleInput.getText().toString());
        assertEquals("", start().roleInput.getText().toString());
    }

    @Test
    public void thePromptCarriesTheProfileUntilItIsUsed() throws Exception {
        MainActivity activity = start();
        pinModel(activity);
        activity.roleInput.setText("Finance director");
        activity.organisationInput.setText("Regional housing trust");
        // Saving comes before the first question, so that question's prompt includes the profile
        // block.
        AppStart.press(activity, "Save locally");
        ask(activity, "What should I prepare for Monday?");
        String prompt = prompt(activity);
        assertTrue(prompt.contains("USER-DEFINED SELLMA CONTEXT"));
        assertTrue(prompt.contains("Role: Finance director"));
        // The organisation line is followed directly by the instruction on how to use the context.
        assertTrue(prompt.contains("Organisation or operating context: Regional housing trust\nUse it"));

        // On the second question only the compact profile is sent: the role stays and the
        // organisation drops out.
        ask(activity, "And for Tuesday?");
        prompt = prompt(activity);
        assertTrue(prompt.contains("Role: Finance director"));
        assertFalse("after its first use only the compact profile is sent",
                prompt.contains("Regional housing trust"));
    }

    @Test
    public void aFieldCutAtItsLimitIsSavedAndReadBack() throws Exception {
        MainActivity activity = start();
        // 599 letters, a space and 100 more: the read-back is exactly the first 599 letters, so
        // the space and the extra word are not kept.
        String role = "a".repeat(599);
        activity.roleInput.setText(role + " " + "b".repeat(100));
        AppStart.press(activity, "Save locally");
        assertEquals(role, start().roleInput.getText().toString());

        String paired = "c".repeat(599);
        // An emoji written as a two-char surrogate pair follows 599 letters. The read-back holds
        // the letters alone, so neither half of the pair is stored.
        activity.roleInput.setText(paired + "\uD83D\uDE00");
        AppStart.press(activity, "Save locally");
        assertEquals(paired, start().roleInput.getText().toString());
    }

    @Test
    public void aboutMeMarkdownAndWordFillTheFieldsAndPdfIsRefused() throws Exception {
        MainActivity activity = start();
        AppStart.press(activity, "Import About Me");
        // Markdown headings map to fields whether written as "Label: value" or as a label with the
        // value on the next line. Reply language and answer style are merged into one answer-style
        // value.
        choose(activity, write("about-me.md", ("# About Me\n## Role: Head of operations\n"
                + "## Preferred reply language: English\n## Preferred answer style\nBrief\n")
                .getBytes(StandardCharsets.UTF_8)));
        assertEquals(NOTICE, status(activity));
        assertEquals("Head of operations", activity.roleInput.getText().toString());
        assertEquals("Reply language: English. Brief", activity.answerStyleInput.getText().toString());

        AppStart.press(activity, "Import About Me");
        // A Word import replaces the whole form: fields absent from the file, such as role, are
        // emptied.
        choose(activity, write("about-me.docx", docx("Organisation", "Coastal ferries",
                "Main responsibilities", "Fleet safety")));
        assertEquals(NOTICE, status(activity));
        assertEquals("Coastal ferries", activity.organisationInput.getText().toString());
        assertEquals("Fleet safety", activity.responsibilitiesInput.getText().toString());
        assertEquals("", activity.roleInput.getText().toString());

        AppStart.press(activity, "Import About Me");
        // A .pdf file is refused in red and leaves the values from the Word import in place.
        choose(activity, write("about-me.pdf", new byte[] {'%', 'P', 'D', 'F'}));
        assertEquals("Choose an About Me .txt, .md or .docx template.", status(activity));
        assertEquals(MainActivity.RED, activity.operationStatus.getCurrentTextColor());
        assertEquals("Coastal ferries", activity.organisationInput.getText().toString());
        // A fresh start shows empty fields, so no import wrote anything to storage.
        assertTrue("importing saves nothing",
                start().organisationInput.getText().toString().isEmpty());
    }

    /** A Word file whose body has one paragraph "label: value" per pair. */
    private static byte[] docx(String... labelsAndValues) throws Exception {
        // Builds a minimal Word package: a zip holding only word/document.xml in the
        // WordprocessingML namespace. Labels and values are inserted without XML escaping, so they
        // must not contain "<" or "&". The argument count must be even, or the loop reads past the
        // end of the array.
        StringBuilder body = new StringBuilder("<w:document xmlns:w=\"http://schemas.openxmlformats"
                + ".org/wordprocessingml/2006/main\"><w:body>");
        for (int i = 0; i < labelsAndValues.length; i += 2) {
            body.append("<w:p><w:r><w:t>").append(labelsAndValues[i]).append(": ")
                    .append(labelsAndValues[i + 1]).append("</w:t></w:r></w:p>");
        }
        body.append("</w:body></w:document>");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Try-with-resources closes the zip so its central directory is written before the bytes
        // are returned.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("word/document.xml"));
            zip.write(body.toString().getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }
}
