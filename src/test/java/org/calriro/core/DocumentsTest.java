/*
 * Tests attaching source documents to a chat. Generated PDFs and PNG renders of PDF pages are
 * picked through choose(), read directly or by OCR, split into passages and listed in the
 * preflight text. They are then used in answers and in the prompt. Attaching and pasting need the
 * Private answer switch on, so most tests start from withPrivateAnswer(). Page-presence questions
 * are answered without the engine, and checkedAnswer holds drafts that cite pages or scan text the
 * attachment does not support.
 */
package org.calriro.core;

import android.content.ClipData;
import android.content.ClipboardManager;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DocumentsTest extends JobTest {
    /**
     * Format string for the page-presence question; %d is the PDF page asked about, filled with
     * Locale.ROOT so the digits are plain ASCII.
     */
    private static final String PRESENCE = "Does this attachment include PDF page %d? Answer yes "
            + "or no based only on the parsed PDF page count, not the printed page label. State "
            + "the parsed total page count and cite the supplied page.";

    /** A PDF with one page of printed text per line given. */
    private static PDDocument pdf(String... pages) throws Exception {
        // The caller owns the returned document and must close it; the tests do so with
        // try-with-resources.
        PDDocument document = new PDDocument();
        for (String line : pages) {
            PDPage page = new PDPage();
            document.addPage(page);
            try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                content.beginText();
                // A Standard 14 Helvetica font needs no embedded font file.
                content.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 28);
                content.newLineAtOffset(60, 650);
                content.showText(line);
                content.endText();
            }
        }
        return document;
    }

    private MainActivity withPrivateAnswer() throws Exception {
        // Turns on Private answer first, because attaching and pasting both require it.
        MainActivity activity = start();
        activity.privateAnswer.setChecked(true);
        return activity;
    }

    @Test
    public void twoPagePdfAttachesWithOcrTextAndAnswersPagePresence() throws Exception {
        MainActivity activity = withPrivateAnswer();
        // Saved to a real file so the picker result can point at it.
        File file = new File(folder.getRoot(), "safety-report.pdf");
        try (PDDocument document = pdf("Quarterly safety report", "Second page findings")) {
            document.save(file);
        }
        AppStart.press(activity, "Attach document");
        choose(activity, file);

        assertEquals(1, activity.documents.size());
        DocumentIngestor.Document attached = activity.documents.get(0);
        // Two parsed PDF pages with OCR text give two passages, and the preflight lists the file
        // with its page count and OCR tag.
        assertEquals(2, attached.parsedPdfPages);
        assertTrue(attached.ocr());
        String text = attached.text().toLowerCase(Locale.ROOT);
        assertTrue(text, text.contains("quarterly safety report"));
        assertTrue(text, text.contains("second page findings"));
        assertEquals(2, attached.passages.size());
        assertTrue(activity.preflight.getText().toString()
                .contains("safety-report.pdf (2 PDF pages, OCR)"));

        // Page 2 of 2 gets Yes and page 3 gets No, each stating the parsed total. No model is
        // pinned, so the attempt count at the end stays 0.
        ask(activity, String.format(Locale.ROOT, PRESENCE, 2));
        assertTrue(activity.transcript(), activity.transcript().contains(
                "Sellma: Answer: Yes. The app parsed 2 PDF pages; PDF page 2 is supplied."));
        ask(activity, String.format(Locale.ROOT, PRESENCE, 3));
        assertTrue(activity.transcript().contains("Answer: No. The app parsed 2 PDF pages"));

        String system = SellmaCorePolicy.doctrine();
        // A draft citing page 3 of a 2-page document is replaced by the page hold for that count.
        // A quote absent from the scan is replaced by the OCR hold.
        assertEquals(DocumentPageGrounding.hold(2), activity.checkedAnswer(
                "What does the report cover?", system, "Page 3 is supplied and lists the findings."));
        assertEquals(OcrAnswerGrounding.HOLD, activity.checkedAnswer(
                "Using only the scan, quote the title", system, "It reads \"Annual safety review\"."));
        assertEquals(0L, stored(activity, PilotDiagnostics.preferenceKey(
                PilotDiagnostics.Counter.GENERATION_ATTEMPTS)));
    }

    @Test
    public void imageAndTextAttachAndTheAnswerUsesTheirPassages() throws Exception {
        MainActivity activity = withPrivateAnswer();
        // Rendering the page at 150 DPI to PNG leaves an image with no text layer, so its text can
        // only come from OCR, and parsedPdfPages stays 0 for it.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try (PDDocument document = pdf("Invoice 4471 overdue")) {
            ImageIO.write(new PDFRenderer(document).renderImageWithDPI(0, 150), "png", png);
        }
        AppStart.press(activity, "Attach document");
        choose(activity, write("scan.png", png.toByteArray()));
        AppStart.press(activity, "Attach document");
        choose(activity, write("notes.txt",
                "Supplier review notes\n\nThe courier contract renews in May.".getBytes(
                        StandardCharsets.UTF_8)));

        assertEquals(2, activity.documents.size());
        assertTrue(activity.documents.get(0).ocr());
        assertEquals(0, activity.documents.get(0).parsedPdfPages);
        assertTrue(activity.documents.get(0).text(),
                activity.documents.get(0).text().contains("Invoice 4471 overdue"));
        // The plain-text file is read directly and carries no OCR flag.
        assertFalse(activity.documents.get(1).ocr());
        assertTrue(activity.documents.get(1).text().contains("The courier contract renews in May."));

        // The model is pinned after attaching. Its prompt carries the OCR rule, the passage text
        // and a header naming the source file.
        pinModel(activity);
        ask(activity, "When does the courier contract renew?");
        String prompt = prompt(activity);
        assertTrue(prompt.contains(OcrAnswerGrounding.promptRule().trim()));
        assertTrue(prompt.contains("The courier contract renews in May."));
        assertTrue(prompt.contains("[DOCUMENT: notes.txt"));

        // New chat also drops every attachment.
        AppStart.press(activity, "New chat");
        assertTrue(activity.documents.isEmpty());
    }

    @Test
    public void requestedHeadingsAreExtractedByTheEngineAndCheckedAgainstTheScan()
            throws Exception {
        MainActivity activity = withPrivateAnswer();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try (PDDocument document = new PDDocument()) {
            PDPage page = new PDPage();
            document.addPage(page);
            try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                content.beginText();
                content.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 24);
                // A 40-point leading and a newLine after each string put the five lines on
                // separate rows; the fifth line ends mid-word.
                content.setLeading(40);
                content.newLineAtOffset(60, 650);
                for (String line : new String[] {"Harbour board agenda", "Dredging contract",
                        "Berth 4 repairs", "Pilot boat lease", "Any other busin"}) {
                    content.showText(line);
                    content.newLine();
                }
                content.endText();
            }
            ImageIO.write(new PDFRenderer(document).renderImageWithDPI(0, 150), "png", png);
        }
        AppStart.press(activity, "Attach document");
        choose(activity, write("log.png", png.toByteArray()));
        pinModel(activity);
        // The expected reply lists the four headings in order, then reports the final line exactly
        // as it appears, unfinished.
        ask(activity, "Using only the visible text, list the four entry headings verbatim and "
                + "say whether the last entry is cut off.");
        assertTrue(activity.transcript(), activity.transcript().endsWith(
                "Sellma: Extracted entry headings:\n1. Harbour board agenda\n"
                        + "2. Dredging contract\n3. Berth 4 repairs\n4. Pilot boat lease\n\n"
                        + "Final extracted line: Any other busin"));
    }

    @Test
    public void privateAnswerSwitchOffRefusesAttachingAndPasting() throws Exception {
        MainActivity activity = start();
        // With the switch off, pressing Attach only sets a status and starts no picker activity.
        AppStart.press(activity, "Attach document");
        assertEquals("Turn on Private answer to attach a document.", status(activity));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        // Clipboard text is placed first so Paste has content. The paste is refused until the
        // switch is on; after that it becomes one document holding exactly that text.
        activity.getSystemService(ClipboardManager.class)
                .setPrimaryClip(ClipData.newPlainText("source", "Board minutes of March"));
        AppStart.press(activity, "Paste source text");
        assertEquals("Turn on Private answer to paste source text.", status(activity));
        activity.privateAnswer.setChecked(true);
        AppStart.press(activity, "Paste source text");
        assertEquals(1, activity.documents.size());
        assertEquals("Board minutes of March", activity.documents.get(0).text());
    }

    @Test
    public void cancelEndsAnImport() throws Exception {
        MainActivity activity = withPrivateAnswer();
        File file = new File(folder.getRoot(), "long.pdf");
        // A six-page PDF is saved and then delivered straight to the picker result.
        try (PDDocument document = pdf("One", "Two", "Three", "Four", "Five", "Six")) {
            document.save(file);
        }
        AppStart.press(activity, "Attach document");
        org.robolectric.shadows.ShadowActivity.IntentForResult started =
                shadowOf(activity).getNextStartedActivityForResult();
        // The file is delivered and Cancel import is pressed before the activity is settled. The
        // import must then end with the cancelled status and no document attached.
        shadowOf(activity).receiveResult(started.intent, android.app.Activity.RESULT_OK,
                new android.content.Intent().setData(android.net.Uri.fromFile(file)));
        AppStart.press(activity, "Cancel import");
        AppStart.settle(activity);
        assertEquals("Document import cancelled.", status(activity));
        assertTrue(activity.documents.isEmpty());
    }
}
