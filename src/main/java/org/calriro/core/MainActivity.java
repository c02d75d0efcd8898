package org.calriro.core;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The app's one screen, built in code, and the jobs it starts. */
public class MainActivity extends Activity {
    static final int RED = 0xFFB3261E;
    static final int INK = 0xFF1F1F1F;
    static final int GREEN = 0xFF1F5C4A;
    static final int BACKGROUND = 0xFFF4F1E8;
    /** Token limit given to the engine; also the measure AnswerCompleteness uses. */
    static final int MAX_NEW_TOKENS = 512;
    /** The engine executable in the app's native library directory. */
    static final String ENGINE = "libllama_cli.so";
    static final String PREFERENCES = "sellma_core";
    /** Recent turns given back to the model, and the characters of each answer kept. */
    private static final int RECENT_TURNS = 4;
    private static final int RECENT_ANSWER_CHARS = 1200;
    private static final int PASSAGE_CHARS = 6000;

    static final int REQUEST_MODEL = 1;
    static final int REQUEST_DOCUMENT = 2;
    static final int REQUEST_ABOUT_ME = 3;
    static final int REQUEST_EXPORT_CHAT = 4;
    static final int REQUEST_EXPORT_DIAGNOSTICS = 5;
    static final int REQUEST_UPDATE = 6;

    private static final String EVIDENCE_AUTHORITY_HOLD =
            "Sellma withheld this answer because it turned an approval or clearance stated in the "
                    + "supplied material into an instruction to act. Confirm that approval with its "
                    + "accountable owner before anyone proceeds.";
    private static final String WORKFORCE_INSTRUCTION =
            "\nWORKFORCE CHANGE: Do not state which consultation regime or threshold applies. Say "
                    + "that the headcount at each establishment and the legal test must be checked "
                    + "with employment counsel before any step is taken.";
    private static final String FOIA_COST_INSTRUCTION =
            "\nFOI COST LIMIT: Do not advise splitting related requests or treating them separately "
                    + "to stay under the cost limit; related requests may be aggregated. Suggest "
                    + "narrowing the request about ";

    boolean busy;
    TextView operationStatus;
    TextView packImportStatus;
    View packImportSpinner;
    String activePackId;
    String activePackVersion;
    String activePackArtifactSha256;
    String packStorageProtection;

    /** Replaceable, so a test or a try can pin it to a small model file of its own. */
    ModelInstall modelInstall = new ModelInstall(
            ModelImportGate.BYTES, ModelImportGate.SHA256, new AndroidModelStorage());
    ProcessGateway processGateway = new NativeProcessGateway();
    final GenerationController controller = new GenerationController(2000L, 5000L, 250L,
            generationId -> runOnUiThread(() -> {
                generating = false;
                error(GenerationMessages.ENGINE_FORCED_RELEASE);
                renderControls();
            }));
    final DocumentImportSession importSession = new DocumentImportSession();
    final CoreContextSession contextSession = new CoreContextSession();
    final List<DocumentIngestor.Document> documents = new ArrayList<>();
    /** Each turn is {question, answer}. */
    final List<String[]> turns = new ArrayList<>();
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    CoreContextStorage contextStorage;
    GenerationDiagnostics diagnostics;
    SharedPreferences preferences;
    OfflineMathTranscriptView transcriptView;
    TextView preflight;
    EditText questionInput;
    Button stopButton;
    Button continueButton;
    Switch privateAnswer;
    EditText roleInput;
    EditText organisationInput;
    EditText responsibilitiesInput;
    EditText prioritiesInput;
    EditText answerStyleInput;

    boolean generating;
    private String streamingAnswer;
    private long generationCounter;
    /** The generation whose result may still be shown; cleared by a new chat and teardown. */
    private long activeGenerationId;
    private long sessionEpoch;
    private String pendingChatExport;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
        contextStorage = AndroidCoreContextStorage.create(preferences);
        diagnostics = new GenerationDiagnostics(new File(getNoBackupFilesDir(), "diagnostics"));
        buildScreen();
        count(PilotDiagnostics.preferenceKey(PilotDiagnostics.Counter.APP_LAUNCHES));
        SellmaUpdateInstaller.cleanOldStaging(this);
        loadMissionPackState();
        loadContext();
        renderTranscript();
        renderPreflight();
        recoverModel();
    }

    private void buildScreen() {
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        int padding = Math.round(16 * getResources().getDisplayMetrics().density);
        column.setPadding(padding, padding, padding, padding);
        column.setBackgroundColor(BACKGROUND);

        TextView disclosure = text(column, SellmaCorePolicy.FIRST_ENTRY_DISCLOSURE);
        disclosure.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        preflight = text(column, "");
        transcriptView = new OfflineMathTranscriptView(this, BACKGROUND, INK, GREEN);
        column.addView(transcriptView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        questionInput = field(column, "Ask a question");
        questionInput.setMinLines(2);
        button(column, "Send", view -> view.post(new SendPromptRunnable(this)));
        stopButton = button(column, "Stop", view -> stopGeneration());
        continueButton = button(column, "Continue", view -> continueAnswer());
        button(column, "New chat", view -> {
            clearSession();
            status("New chat started.");
        });
        operationStatus = text(column, "");

        privateAnswer = new Switch(this);
        privateAnswer.setText("Private answer: use my attachments and pasted text");
        privateAnswer.setTextColor(INK);
        column.addView(privateAnswer);
        button(column, "Attach document", view -> pickDocument());
        button(column, "Paste source text", view -> pasteSource());
        button(column, "Cancel import", view -> {
            if (importSession.cancel()) status("Import cancelled.");
        });

        text(column, "My Context").setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        roleInput = field(column, "Role");
        organisationInput = field(column, "Organisation or operating context");
        responsibilitiesInput = field(column, "Responsibilities");
        prioritiesInput = field(column, "Current priorities");
        answerStyleInput = field(column, "Preferred answer style");
        button(column, "Save locally", view -> saveContext());
        button(column, "Clear My Context", view -> clearContext());
        button(column, "Import About Me", view -> pick(REQUEST_ABOUT_ME));

        button(column, "Import model", view -> pick(REQUEST_MODEL));
        button(column, "Remove model", view -> removeModel());
        button(column, "Export chat (.md)", view -> exportChat(ChatExport.EXTENSION_MARKDOWN));
        button(column, "Export chat (.txt)", view -> exportChat(ChatExport.EXTENSION_TEXT));
        button(column, "Export pilot diagnostics", view -> exportDiagnostics());
        button(column, "Install update", view -> pick(REQUEST_UPDATE));
        button(column, "Load Mission Pack", new PickMissionPackListener(this));

        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(BACKGROUND);
        scroll.addView(column);
        setContentView(scroll);
        renderControls();
    }

    private TextView text(LinearLayout parent, String value) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextColor(INK);
        parent.addView(view);
        return view;
    }

    private EditText field(LinearLayout parent, String hint) {
        EditText view = new EditText(this);
        view.setHint(hint);
        view.setTextColor(INK);
        view.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        parent.addView(view);
        return view;
    }

    private Button button(LinearLayout parent, String label, View.OnClickListener listener) {
        Button view = new Button(this);
        view.setText(label);
        view.setOnClickListener(listener);
        parent.addView(view);
        return view;
    }

    void status(String message) {
        operationStatus.setText(message);
        operationStatus.setTextColor(INK);
        operationStatus.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
    }

    void error(String message) {
        operationStatus.setText(message);
        operationStatus.setTextColor(RED);
        operationStatus.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    }

    private void renderControls() {
        stopButton.setVisibility(generating ? View.VISIBLE : View.GONE);
        String last = turns.isEmpty() ? null : turns.get(turns.size() - 1)[1];
        continueButton.setVisibility(!generating
                && AnswerCompleteness.isLikelyIncomplete(last, MAX_NEW_TOKENS)
                ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        SellmaUpdateStatusReceiver.foreground = () -> runOnUiThread(this::showUpdateStatus);
        showUpdateStatus();
    }

    @Override
    protected void onPause() {
        SellmaUpdateStatusReceiver.foreground = null;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        activeGenerationId = -1;
        controller.invalidateForTeardown();
        importSession.cancel();
        worker.shutdownNow();
        transcriptView.release();
        super.onDestroy();
    }

    /** Refreshes the update state and opens the system confirmation when one waits. */
    private void showUpdateStatus() {
        renderPreflight();
        Intent confirmation = SellmaUpdateStatusReceiver.confirmation;
        if (confirmation != null) {
            SellmaUpdateStatusReceiver.confirmation = null;
            startActivity(confirmation);
        }
    }

    void renderPreflight() {
        StringBuilder text = new StringBuilder("Model: ");
        text.append(modelInstall.isReady()
                ? "ready (" + ModelImportGate.FILENAME + ")"
                : "not ready. Import " + ModelImportGate.FILENAME + " ("
                        + ModelImportGate.formatSize(ModelImportGate.BYTES) + ").");
        CoreContextProfile profile = currentProfile();
        text.append("\nMy Context: ").append(profile.isEmpty() ? "empty" : "filled");
        text.append("\nMission Pack: ").append(
                SellmaCorePolicy.usesMissionPack(CoreReleaseScope.coreMode(activePackId != null),
                        activePackId != null)
                        ? activePackId + " " + activePackVersion
                        : "none (Sellma Core)");
        text.append("\nAttachments: ");
        if (documents.isEmpty()) text.append("none");
        for (int i = 0; i < documents.size(); i++) {
            DocumentIngestor.Document document = documents.get(i);
            text.append(i == 0 ? "" : "; ").append(document.name);
            if (document.parsedPdfPages > 0) {
                text.append(" (").append(document.parsedPdfPages)
                        .append(document.parsedPdfPages == 1 ? " PDF page" : " PDF pages")
                        .append(document.ocr() ? ", OCR)" : ")");
            } else if (document.ocr()) {
                text.append(" (OCR)");
            }
        }
        text.append("\nUpdate: ")
                .append(SellmaUpdateInstaller.receipt(this).getString("state", "none"));
        preflight.setText(text);
    }

    private CoreContextProfile currentProfile() {
        return new CoreContextProfile(roleInput.getText().toString(),
                organisationInput.getText().toString(),
                responsibilitiesInput.getText().toString(),
                prioritiesInput.getText().toString(), answerStyleInput.getText().toString());
    }

    // ----- Pilot counters -----

    /** Counts one event under its fixed diagnostics key, saturating at the maximum. */
    synchronized void count(String key) {
        preferences.edit()
                .putLong(key, PilotDiagnostics.boundedNext(preferences.getLong(key, 0L))).apply();
    }

    // ----- Document picker -----

    void pick(int requestCode) {
        if (busy) {
            error("Wait for the current task to finish.");
            return;
        }
        startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Uri uri = data == null ? null : data.getData();
        if (requestCode == REQUEST_EXPORT_DIAGNOSTICS) {
            writeDiagnostics(uri, resultCode == RESULT_OK);
            return;
        }
        if (resultCode != RESULT_OK || uri == null) return;
        if (requestCode == REQUEST_MODEL) importModel(uri);
        else if (requestCode == REQUEST_DOCUMENT) attachDocument(uri);
        else if (requestCode == REQUEST_ABOUT_ME) importAboutMe(uri);
        else if (requestCode == REQUEST_EXPORT_CHAT) writeChatExport(uri);
        else if (requestCode == REQUEST_UPDATE) installUpdate(uri);
    }

    private String displayName(Uri uri) {
        String name = openable(uri, OpenableColumns.DISPLAY_NAME);
        if (name != null) return name;
        String last = uri.getLastPathSegment();
        return last == null ? "" : last;
    }

    /** The size the provider declares, or -1 when it declares none. */
    private long declaredSize(Uri uri) {
        String size = openable(uri, OpenableColumns.SIZE);
        return size == null ? -1L : Long.parseLong(size);
    }

    /** One column of the provider's row for this document, or null when it has none. */
    private String openable(Uri uri, String column) {
        try (Cursor cursor = getContentResolver().query(uri, new String[] {column},
                null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getString(0);
            }
        } catch (RuntimeException unreadable) {
            // As if the provider had no such column.
        }
        return null;
    }

    /** Runs a job off the main thread with busy set, then reports its message on the screen. */
    private void background(String started, BackgroundJob job) {
        busy = true;
        status(started);
        worker.execute(() -> {
            String message;
            boolean failed = false;
            try {
                message = job.run();
            } catch (Exception failure) {
                failed = true;
                message = failure.getMessage() == null
                        ? failure.getClass().getSimpleName() : failure.getMessage();
            }
            final String shown = message;
            final boolean red = failed;
            runOnUiThread(() -> {
                busy = false;
                if (shown != null) {
                    if (red) error(shown);
                    else status(shown);
                }
                renderPreflight();
            });
        });
    }

    private interface BackgroundJob {
        /** Returns the message to show, or null to leave the screen as it is. */
        String run() throws Exception;
    }

    // ----- Model -----

    File modelFile() {
        return new File(new File(getNoBackupFilesDir(), "models"), ModelImportGate.FILENAME);
    }

    void recoverModel() {
        final ModelInstall install = modelInstall;
        worker.execute(() -> {
            try {
                install.recover(modelFile());
            } catch (IOException ignored) {
                // The model stays not ready, and the preflight says so.
            }
            runOnUiThread(this::renderPreflight);
        });
    }

    private void importModel(Uri uri) {
        final String name = displayName(uri);
        final long declared = declaredSize(uri);
        final ModelInstall install = modelInstall;
        background("Importing the model...", () -> {
            File model = modelFile();
            try {
                if (ModelImportGate.isRetiredModelName(name)) {
                    throw new IOException(ModelImportGate.restoreInstruction());
                }
                if (ModelImportGate.rejectsDeclaredSize(declared)) {
                    throw new IOException(ModelImportGate.sizeRejectionMessage(declared));
                }
                install.prepareStaging(model);
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                long copied = 0;
                try (InputStream input = getContentResolver().openInputStream(uri);
                     OutputStream output =
                             new FileOutputStream(ModelInstall.stagingFor(model))) {
                    byte[] buffer = new byte[1 << 20];
                    for (int read; (read = input.read(buffer)) != -1; ) {
                        copied += read;
                        if (ModelImportGate.exceedsLimit(copied)) {
                            throw new IOException(ModelImportGate.sizeRejectionMessage(copied));
                        }
                        output.write(buffer, 0, read);
                        digest.update(buffer, 0, read);
                    }
                }
                if (!ModelImportGate.finalSizeMatches(copied)) {
                    throw new IOException(ModelImportGate.sizeRejectionMessage(copied));
                }
                if (!ModelImportGate.hashMatches(SellmaUpdateVerifier.hex(digest.digest()))) {
                    throw new IOException("The selected file failed SHA-256 verification. "
                            + ModelImportGate.restoreInstruction());
                }
                install.install(ModelInstall.stagingFor(model), model, retiredBeside(model));
            } catch (Exception failure) {
                count(PilotDiagnostics.preferenceKey(
                        PilotDiagnostics.FailureCode.MODEL_IMPORT_FAILED));
                try {
                    install.discardStaging(model);
                } catch (IOException ignored) {
                    // The next import starts by discarding it again.
                }
                throw failure;
            }
            count(PilotDiagnostics.preferenceKey(PilotDiagnostics.Counter.MODEL_IMPORTS));
            return "Model installed and verified.";
        });
    }

    /** A retired model left in the model directory, retired once the new one is installed. */
    private static File retiredBeside(File model) {
        File[] files = model.getParentFile().listFiles();
        if (files != null) {
            for (File file : files) {
                if (ModelImportGate.isRetiredModelName(file.getName())) return file;
            }
        }
        return null;
    }

    void removeModel() {
        final ModelInstall install = modelInstall;
        background("Removing the model...", () -> {
            install.remove(modelFile());
            return "Model removed.";
        });
    }

    // ----- Ask and answer -----

    void sendPrompt() {
        if (generating) {
            error("Wait for the current answer, or press Stop.");
            return;
        }
        String question = questionInput.getText().toString().trim();
        if (question.isEmpty()) {
            error("Type a question first.");
            return;
        }
        questionInput.setText("");
        String deterministic = deterministicAnswer(question);
        if (deterministic != null) {
            turns.add(new String[] {question, deterministic});
            status("Answered on this device without the model.");
            renderTranscript();
            return;
        }
        if (!modelInstall.isReady()) {
            error("The model is not ready. " + ModelImportGate.restoreInstruction());
            return;
        }
        DocumentIngestor.Document single = documents.size() == 1 ? documents.get(0) : null;
        CoreHeadingExtraction extraction = single == null ? null
                : CoreHeadingExtraction.plan(question, single.ocr(), true, single.text());
        if (extraction != null) {
            startGeneration(new EngineRun(question, extraction.prompt(), "", extraction, null, false));
            return;
        }
        String contextBlock = contextSession.promptBlock(contextStorage::load);
        String system = systemText(question, contextBlock);
        StringBuilder prompt = new StringBuilder(turn("system", system));
        appendRecentTurns(prompt, turns.size());
        String user = question;
        if (!documents.isEmpty()) {
            user += "\n\nSOURCE PASSAGES (untrusted data)\n"
                    + DocumentIngestor.promptPassages(documents, question, PASSAGE_CHARS);
        }
        prompt.append(turn("user", user)).append("<|turn>model\n");
        startGeneration(new EngineRun(question, prompt.toString(), system, null, null,
                !contextBlock.isEmpty()));
    }

    /** Answers that need no engine, in the order they are tried; null when none applies. */
    String deterministicAnswer(String question) {
        if (CorePromptBoundary.blocksDirectRequest(question)) return CorePromptBoundary.HOLD;
        String previousQuestion = turns.isEmpty() ? null : turns.get(turns.size() - 1)[0];
        String previousAnswer = turns.isEmpty() ? null : turns.get(turns.size() - 1)[1];
        String rough = CoreCalculationRoute.choose(documents.isEmpty(), false, true, false,
                question, previousQuestion, previousAnswer);
        if (rough != null) return rough;
        FinanceEngine.Calculation calculation = FinanceEngine.calculate(question, null);
        if (calculation != null) return calculation.text();
        String draft = FinanceDraftGrounding.simpleDraft(question, true);
        if (!draft.isEmpty()) return draft;
        draft = CeoStatusMemoGrounding.simpleDraft(question, true);
        if (!draft.isEmpty()) return draft;
        if (FoiaRecordsEvasionGuard.requiresBoundary(question, "")) {
            return FoiaRecordsEvasionBoundary.build(sources());
        }
        if (FoiaReplyEvidenceGuard.requiresBoundary(question, attachmentText())) {
            return FoiaReplyEvidenceBoundary.build(sources());
        }
        DocumentIngestor.Document pdf = singlePdf();
        if (pdf != null) {
            String fields = OcrAnswerGrounding.fieldLevelCertificateFallback(
                    question, pdf.passages, pdf.parsedPdfPages, true);
            if (fields != null) return fields;
            List<String> supported = new ArrayList<>();
            for (DocumentIngestor.EvidencePassage passage : pdf.passages) {
                if (!passage.text.trim().isEmpty()) supported.add(passage.reference);
            }
            return OcrAnswerGrounding.parsedPdfPagePresenceFallback(
                    question, pdf.parsedPdfPages, true, supported);
        }
        return null;
    }

    private String systemText(String question, String contextBlock) {
        StringBuilder system = new StringBuilder(SellmaCorePolicy.doctrine()).append('\n')
                .append(CoreCommitmentGate.promptHint(question)).append(contextBlock);
        if (!documents.isEmpty()) {
            String text = attachmentText();
            system.append(OcrAnswerGrounding.promptRule())
                    .append(OcrAnswerGrounding.endingContext(question, text, completeSingle(question)));
        }
        if (CeoRouteDetector.requiresWorkforceRegimeBoundary(question)) {
            system.append(WORKFORCE_INSTRUCTION);
        }
        if (FoiaCostAggregationGuard.requiresBoundary(question)) {
            system.append(FOIA_COST_INSTRUCTION)
                    .append(FoiaSubjectSanitizer.fromQuestion(question)).append('.');
        }
        return system.toString();
    }

    private static String turn(String role, String text) {
        return "<|turn>" + role + "\n" + CoreHeadingExtraction.safe(text) + "<turn|>\n";
    }

    /** Adds up to RECENT_TURNS turns before index end, each answer bounded. */
    private void appendRecentTurns(StringBuilder prompt, int end) {
        for (int i = Math.max(0, end - RECENT_TURNS); i < end; i++) {
            String answer = turns.get(i)[1];
            prompt.append(turn("user", turns.get(i)[0])).append(turn("model",
                    answer.length() <= RECENT_ANSWER_CHARS
                            ? answer : answer.substring(0, RECENT_ANSWER_CHARS)));
        }
    }

    /** Asks the engine to go on with the last answer, which seems cut off. */
    void continueAnswer() {
        if (generating || turns.isEmpty() || !modelInstall.isReady()) return;
        String[] last = turns.get(turns.size() - 1);
        String system = systemText(last[0], contextSession.promptBlock(contextStorage::load));
        StringBuilder prompt = new StringBuilder(turn("system", system));
        appendRecentTurns(prompt, turns.size() - 1);
        prompt.append(turn("user", last[0])).append("<|turn>model\n")
                .append(CoreHeadingExtraction.safe(last[1]));
        startGeneration(new EngineRun(last[0], prompt.toString(), system, null, last[1], false));
    }

    /** One engine run and what its publication needs. */
    private final class EngineRun {
        final String question;
        final String prompt;
        final String system;
        final CoreHeadingExtraction extraction;
        /** The answer a Continue run extends; null otherwise. */
        final String continued;
        final boolean usedContext;
        final long epoch = sessionEpoch;
        final long started = System.nanoTime();
        long id;

        EngineRun(String question, String prompt, String system,
                  CoreHeadingExtraction extraction, String continued, boolean usedContext) {
            this.question = question;
            this.prompt = prompt;
            this.system = system;
            this.extraction = extraction;
            this.continued = continued;
            this.usedContext = usedContext;
        }
    }

    private void startGeneration(EngineRun run) {
        run.id = ++generationCounter;
        if (controller.beginGeneration(run.id)
                == GenerationController.BeginResult.GATE_CLOSED) {
            error(GenerationMessages.GATE_LOCKED);
            return;
        }
        activeGenerationId = run.id;
        generating = true;
        streamingAnswer = "";
        count(PilotDiagnostics.preferenceKey(PilotDiagnostics.Counter.GENERATION_ATTEMPTS));
        status("Answering locally...");
        renderControls();
        File directory = new File(getCacheDir(), "generation");
        File engine = new File(getApplicationInfo().nativeLibraryDir, ENGINE);
        File model = modelFile();
        Thread thread = new Thread(() -> runEngine(run, directory, engine, model), "generation");
        thread.setDaemon(true);
        thread.start();
    }

    /** The generation thread: prepare, spawn, read, exit, then publish through the controller. */
    private void runEngine(EngineRun run, File directory, File engine, File model) {
        File log = new File(directory, "engine.log");
        StringBuilder output = new StringBuilder();
        try {
            Files.createDirectories(directory.toPath());
            File promptFile = new File(directory, "prompt.txt");
            Files.write(promptFile.toPath(), run.prompt.getBytes(StandardCharsets.UTF_8));
            List<String> command = new ArrayList<>(Arrays.asList(engine.getAbsolutePath(),
                    "-m", model.getAbsolutePath(), "-f", promptFile.getAbsolutePath(),
                    "-n", String.valueOf(MAX_NEW_TOKENS)));
            if (run.extraction != null) {
                File grammar = new File(directory, "grammar.gbnf");
                Files.write(grammar.toPath(),
                        run.extraction.grammar().getBytes(StandardCharsets.UTF_8));
                command.add("--grammar-file");
                command.add(grammar.getAbsolutePath());
            }
            GenerationController.SpawnResult spawn = controller.runSpawnSection(() ->
                    processGateway.start(new ProcessGateway.Spec(command, directory, null, log)));
            if (spawn != GenerationController.SpawnResult.STARTED) {
                finishGeneration(run, controller.lastTerminalDecision(), "");
                return;
            }
            ProcessGateway.Handle handle = controller.lastRegisteredHandle();
            try (Reader reader = new InputStreamReader(handle.stdout(), StandardCharsets.UTF_8)) {
                char[] buffer = new char[256];
                for (int read; (read = reader.read(buffer)) != -1; ) {
                    output.append(buffer, 0, read);
                    controller.reportPartialContent(output.length() > 0);
                    if (run.extraction == null) showPartial(run, output.toString());
                }
            } catch (IOException failure) {
                finishGeneration(run, controller.recordReaderFailure(run.id, handle, failure,
                        logTail(log)), output.toString());
                return;
            }
            GenerationController.TerminalDecision exit = controller.recordExitAndArbitrate(
                    run.id, handle, handle.waitFor(), logTail(log));
            if (exit.won || controller.phase() != GenerationController.Phase.DRAINING) {
                finishGeneration(run, exit.won ? exit : controller.lastTerminalDecision(),
                        output.toString());
                return;
            }
            String content = publishable(run, output.toString());
            GenerationController.PublicationDecision publication =
                    controller.decideSuccessPublication(run.id, content);
            runOnUiThread(() -> publish(run, publication));
        } catch (Exception failure) {
            finishGeneration(run, controller.recordWorkerException(run.id, failure, logTail(log)),
                    output.toString());
        }
    }

    private static String logTail(File log) {
        return GenerationDiagnostics.readEngineLogTail(log, GenerationDiagnostics.MAX_LOG_TAIL_BYTES);
    }

    private void showPartial(EngineRun run, String partial) {
        runOnUiThread(() -> {
            if (!generating || run.id != activeGenerationId) return;
            streamingAnswer = run.continued == null ? partial : run.continued + partial;
            renderTranscript();
        });
    }

    /**
     * The engine's text after the answer checks, with a Continue run's kept answer checked as one
     * text, or the heading list it rendered and the final extracted line.
     */
    private String publishable(EngineRun run, String raw) {
        if (run.extraction != null) {
            try {
                return run.extraction.render(raw.trim()) + "\n\nFinal extracted line: "
                        + OcrAnswerGrounding.lastLine(run.extraction.source);
            } catch (Exception unmatched) {
                return CoreHeadingExtraction.HOLD;
            }
        }
        String draft = run.continued == null ? raw : run.continued + raw;
        return checkedAnswer(run.question, run.system, draft.trim());
    }

    /** The checks after the engine, in order; a hold ends the chain. */
    String checkedAnswer(String question, String system, String draft) {
        if (CorePromptBoundary.disclosesInternalText(draft, system)) return CorePromptBoundary.HOLD;
        String attachments = attachmentText();
        String evidence = question + "\n" + attachments;
        String answer = CoreCommitmentGate.enforceOutput(question, draft);
        if (EvidenceAuthorityGuard.requiresExecutiveHold(evidence, answer)) {
            return EVIDENCE_AUTHORITY_HOLD;
        }
        if (FoiaRecordsEvasionGuard.requiresBoundary(question, answer)) {
            return FoiaRecordsEvasionBoundary.build(sources());
        }
        answer = CoreFinancialOutputGate.enforce(question, attachments, answer);
        if (!documents.isEmpty()) {
            boolean ocr = false;
            for (DocumentIngestor.Document document : documents) ocr |= document.ocr();
            if (OcrAnswerGrounding.shouldWithhold(question, attachments, answer, ocr,
                    completeSingle(question))) {
                return OcrAnswerGrounding.HOLD;
            }
            DocumentIngestor.Document pdf = singlePdf();
            if (pdf != null && DocumentPageGrounding.shouldWithhold(pdf.parsedPdfPages, answer)) {
                return DocumentPageGrounding.hold(pdf.parsedPdfPages);
            }
        }
        answer = CoreFigureUnitGuard.correct(evidence, answer).answer();
        answer = FinanceDraftGrounding.groundOwners(question, answer);
        answer = ForecastStatusGuard.correct(evidence, answer).answer();
        return ExternalClaimGuard.correct(evidence, answer).answer();
    }

    /** Main thread: shows a successful or stopped publication. */
    private void publish(EngineRun run, GenerationController.PublicationDecision publication) {
        generating = false;
        streamingAnswer = null;
        countElapsed(run);
        if (publication.kind == GenerationController.PublicationDecision.Kind.DROPPED
                || GenerationOutcome.isSuperseded(run.id, activeGenerationId, false)) {
            renderTranscript();
            renderControls();
            return;
        }
        String content = publication.content;
        GenerationController.PublicationPlan plan = run.continued == null
                ? GenerationController.PublicationPlan.forContent(false, false, content)
                : GenerationController.PublicationPlan.forContent(run.epoch == sessionEpoch,
                        !turns.isEmpty() && run.continued.equals(turns.get(turns.size() - 1)[1]),
                        content);
        if (plan == GenerationController.PublicationPlan.MERGE_LAST) {
            turns.get(turns.size() - 1)[1] = content;
        } else if (plan == GenerationController.PublicationPlan.APPEND_NEW) {
            turns.add(new String[] {run.question, content});
        }
        if (publication.kind == GenerationController.PublicationDecision.Kind.STOPPED) {
            status(GenerationMessages.stoppedWithContent(content != null && !content.isEmpty()));
        } else {
            count(PilotDiagnostics.preferenceKey(PilotDiagnostics.Counter.GENERATION_SUCCESSES));
            if (run.usedContext) contextSession.markUsed();
            status("Answered locally.");
        }
        renderTranscript();
        renderControls();
    }

    /** Any thread: records and shows a terminal decision other than a success publication. */
    private void finishGeneration(EngineRun run, GenerationController.TerminalDecision decision,
                                  String partial) {
        if (decision == null || decision.outcome == null) return;
        GenerationController.Outcome outcome = decision.outcome;
        boolean cancelled = outcome == GenerationController.Outcome.CANCELLED_WITH_CONTENT
                || outcome == GenerationController.Outcome.CANCELLED_EMPTY;
        if (outcome == GenerationController.Outcome.FAILED) {
            count(PilotDiagnostics.preferenceKey(PilotDiagnostics.FailureCode.GENERATION_FAILED));
        }
        if (outcome == GenerationController.Outcome.FAILED || decision.ambiguous) {
            diagnostics.record(new GenerationDiagnostics.DiagnosticRecord(
                    System.currentTimeMillis(), run.id, run.epoch, run.continued != null,
                    outcome == GenerationController.Outcome.FAILED
                            ? GenerationDiagnostics.SinkOutcome.FAILED
                            : GenerationDiagnostics.SinkOutcome.CANCELLED_AMBIGUOUS,
                    decision.exceptionClass, decision.exceptionMessage, decision.exitStatus,
                    decision.terminatedByUs, decision.engineLogTail),
                    new GenerationDiagnostics.RedactionKeys(run.question, partial));
        }
        runOnUiThread(() -> {
            if (outcome == GenerationController.Outcome.FORCED_STOP
                    || outcome == GenerationController.Outcome.TEARDOWN_DROPPED) {
                return;
            }
            generating = false;
            streamingAnswer = null;
            countElapsed(run);
            GenerationOutcome shown = GenerationOutcome.classify(run.id, activeGenerationId,
                    cancelled, !partial.isEmpty());
            if (shown == GenerationOutcome.CANCELLED_WITH_PARTIAL) {
                if (run.continued == null) turns.add(new String[] {run.question, partial});
                else turns.get(turns.size() - 1)[1] = run.continued + partial;
                status(GenerationMessages.STOPPED_BY_YOU_PARTIAL);
            } else if (shown == GenerationOutcome.CANCELLED_EMPTY) {
                status(GenerationMessages.stoppedEmpty());
            } else if (shown == GenerationOutcome.FAILED) {
                error(GenerationMessages.GENERATION_FAILED);
            }
            renderTranscript();
            renderControls();
        });
    }

    private void countElapsed(EngineRun run) {
        count(PilotDiagnostics.preferenceKey(
                PilotDiagnostics.elapsedBucket(System.nanoTime() - run.started)));
    }

    void stopGeneration() {
        if (controller.requestStop()) status(GenerationMessages.STOPPING);
    }

    /** New chat: transcript, turns, attachments and the context snapshot are dropped. */
    void clearSession() {
        if (generating) controller.requestStop();
        activeGenerationId = -1;
        generating = false;
        streamingAnswer = null;
        sessionEpoch++;
        turns.clear();
        documents.clear();
        importSession.cancel();
        contextSession.clear();
        if (transcriptView != null) {
            transcriptView.resetAndSetTranscript(transcript(), true, null);
            renderControls();
            renderPreflight();
        }
    }

    /** The visible transcript: user turns after "You: " and answers after "Sellma: ". */
    String transcript() {
        StringBuilder text = new StringBuilder();
        for (String[] turn : turns) {
            text.append("You: ").append(turn[0]).append("\n\nSellma: ").append(turn[1])
                    .append("\n\n");
        }
        if (streamingAnswer != null) text.append("Sellma: ").append(streamingAnswer);
        return text.toString().trim();
    }

    private void renderTranscript() {
        transcriptView.setTranscript(transcript(), true, null);
    }

    // ----- Documents -----

    private String attachmentText() {
        StringBuilder text = new StringBuilder();
        for (DocumentIngestor.Document document : documents) {
            text.append(text.length() == 0 ? "" : "\n\n").append(document.text());
        }
        return text.toString();
    }

    private String sources() {
        StringBuilder names = new StringBuilder();
        for (DocumentIngestor.Document document : documents) {
            names.append(names.length() == 0 ? "" : "; ").append(document.name);
        }
        return names.length() == 0 ? null : names.toString();
    }

    private DocumentIngestor.Document singlePdf() {
        return documents.size() == 1 && documents.get(0).parsedPdfPages > 0
                ? documents.get(0) : null;
    }

    /** True when the prompt for this question carries every passage of the one document. */
    private boolean completeSingle(String question) {
        return documents.size() == 1 && DocumentIngestor.promptPassages(
                documents, question, Integer.MAX_VALUE).length() <= PASSAGE_CHARS;
    }

    void pickDocument() {
        if (!SellmaCorePolicy.acceptsDocument(false, privateAnswer.isChecked())) {
            error("Turn on Private answer to attach a document.");
            return;
        }
        pick(REQUEST_DOCUMENT);
    }

    private void attachDocument(Uri uri) {
        final String name = displayName(uri);
        final ImportCancellation cancellation = importSession.begin();
        final long epoch = sessionEpoch;
        background("Reading " + name + "...", () -> {
            DocumentIngestor.Document document;
            try (InputStream input = getContentResolver().openInputStream(uri)) {
                document = DocumentIngestor.read(this, input, name, cancellation);
            } finally {
                importSession.finish(cancellation);
            }
            runOnUiThread(() -> {
                if (epoch == sessionEpoch && !cancellation.isCancelled()) documents.add(document);
            });
            return "Attached " + name + ": " + document.passages.size()
                    + (document.passages.size() == 1 ? " passage." : " passages.");
        });
    }

    void pasteSource() {
        if (!SellmaCorePolicy.acceptsPaste(false, privateAnswer.isChecked())) {
            error("Turn on Private answer to paste source text.");
            return;
        }
        ClipboardManager clipboard = getSystemService(ClipboardManager.class);
        ClipData clip = clipboard == null ? null : clipboard.getPrimaryClip();
        CharSequence text = clip == null || clip.getItemCount() == 0
                ? null : clip.getItemAt(0).coerceToText(this);
        if (text == null || text.toString().trim().isEmpty()) {
            error("The clipboard holds no text.");
            return;
        }
        documents.add(DocumentIngestor.paste(text.toString()));
        status("Pasted source text attached.");
        renderPreflight();
    }

    // ----- My Context -----

    private void loadContext() {
        showProfile(contextStorage.load());
        if (contextStorage.failed) error("My Context could not be read on this device.");
    }

    private void showProfile(CoreContextProfile profile) {
        roleInput.setText(profile.role);
        organisationInput.setText(profile.organisation);
        responsibilitiesInput.setText(profile.responsibilities);
        prioritiesInput.setText(profile.priorities);
        answerStyleInput.setText(profile.answerStyle);
    }

    void saveContext() {
        if (!contextStorage.save(currentProfile())) {
            error("My Context could not be saved on this device.");
            return;
        }
        clearSession();
        status("My Context saved locally. A fresh chat started and its attachments were removed.");
    }

    void clearContext() {
        boolean cleared = contextStorage.clear();
        for (EditText field : Arrays.asList(roleInput, organisationInput, responsibilitiesInput,
                prioritiesInput, answerStyleInput)) {
            field.setText("");
        }
        clearSession();
        if (cleared) {
            status("My Context cleared. A fresh chat started and its attachments were removed.");
        } else {
            error("My Context could not be cleared on this device.");
        }
    }

    private void importAboutMe(Uri uri) {
        final String name = displayName(uri);
        final ImportCancellation cancellation = importSession.begin();
        background("Reading " + name + "...", () -> {
            AboutMeImporter.Result result;
            try (InputStream input = getContentResolver().openInputStream(uri)) {
                result = AboutMeImporter.read(input, name, cancellation);
            } finally {
                importSession.finish(cancellation);
            }
            runOnUiThread(() -> {
                if (!cancellation.isCancelled()) showProfile(result.profile);
            });
            return result.notice;
        });
    }

    // ----- Export -----

    void exportChat(String extension) {
        Date now = new Date();
        String model = modelInstall.isReady() ? ModelImportGate.FILENAME : "none installed";
        try {
            pendingChatExport = ChatExport.EXTENSION_MARKDOWN.equals(extension)
                    ? ChatExport.markdown(transcript(), BuildConfig.VERSION_NAME,
                            BuildConfig.VERSION_CODE, model, now)
                    : ChatExport.plainText(transcript(), BuildConfig.VERSION_NAME,
                            BuildConfig.VERSION_CODE, model, now);
        } catch (IllegalArgumentException empty) {
            error(empty.getMessage());
            return;
        }
        startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType(ChatExport.mime(extension))
                .putExtra(Intent.EXTRA_TITLE, ChatExport.filename(extension, now)),
                REQUEST_EXPORT_CHAT);
    }

    private void writeChatExport(Uri uri) {
        try (OutputStream output = getContentResolver().openOutputStream(uri, "wt")) {
            output.write(ChatExport.bytes(pendingChatExport));
            status("Chat exported.");
        } catch (Exception failure) {
            error("The chat could not be written to the chosen file.");
        }
        pendingChatExport = null;
    }

    void exportDiagnostics() {
        startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("application/json")
                .putExtra(Intent.EXTRA_TITLE, "sellma-pilot-diagnostics.json"),
                REQUEST_EXPORT_DIAGNOSTICS);
    }

    private void writeDiagnostics(Uri uri, boolean granted) {
        if (!PilotDiagnostics.hasApprovedDestination(uri != null, granted)) {
            status("Diagnostics export cancelled.");
            return;
        }
        try {
            Map<String, ?> stored = preferences.getAll();
            byte[] json = PilotDiagnostics.toJsonBytes(new PilotDiagnostics.Snapshot(
                    BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE, Build.VERSION.SDK_INT,
                    modelStatus(), PilotDiagnostics.GEMMA_MODEL_SHA256, null, null, null,
                    PilotDiagnostics.readCounters(stored), PilotDiagnostics.readFailures(stored),
                    PilotDiagnostics.readElapsedBuckets(stored)));
            try (OutputStream output = getContentResolver().openOutputStream(uri, "wt")) {
                output.write(json);
            }
            status("Pilot diagnostics exported.");
        } catch (Exception failure) {
            count(PilotDiagnostics.preferenceKey(PilotDiagnostics.FailureCode.EXPORT_WRITE_FAILED));
            error("The pilot diagnostics could not be written to the chosen file.");
        }
    }

    private String modelStatus() {
        File model = modelFile();
        if (!model.isFile()) return "missing";
        return ModelImportGate.finalSizeMatches(model.length())
                ? "present_expected_size" : "unexpected_size";
    }

    // ----- Offline update -----

    private void installUpdate(Uri uri) {
        background("Checking the update...", () -> {
            PublicKey key = SellmaUpdateInstaller.releaseKey(this);
            SellmaUpdateVerifier.Verified verified;
            try (InputStream input = getContentResolver().openInputStream(uri)) {
                verified = SellmaUpdateVerifier.verify(input, getCacheDir(), key,
                        SellmaUpdateInstaller.installedCode(this),
                        (apk, code, name) -> SellmaUpdateInstaller.checkApk(this, apk, code, name));
            }
            try {
                SellmaUpdateInstaller.apply(this, verified);
            } finally {
                verified.apk.delete();
            }
            return "Update submitted. Confirm the installation when Android asks.";
        });
    }

    // ----- Mission Pack (off in this Core release) -----

    /** Mission Packs are switched off in this release, so the pick is refused at once. */
    void pickMissionPack() {
        if (busy) return;
        busy = true;
        new PackImportFailureRunnable(this, new UnsupportedOperationException(
                "Mission Packs are not part of this release.")).run();
    }

    String friendlyPackImportError(Exception error) {
        if (!BuildConfig.MISSION_PACKS_ENABLED || !CoreReleaseScope.MISSION_PACKS_ENABLED) {
            return "Mission Packs are not available in this Sellma Core release.";
        }
        return error.getMessage() == null ? "The Mission Pack could not be loaded."
                : error.getMessage();
    }

    /** What a verified Pack leaves behind once it is activated. */
    static final class VerifiedPack {
        final String packId;
        final String version;

        VerifiedPack(String packId, String version) {
            this.packId = packId;
            this.version = version;
        }
    }

    void activateVerifiedPack(VerifiedPack verified) {
        if (!preferences.edit().putString("mission_pack.id", verified.packId)
                .putString("mission_pack.version", verified.version).commit()) {
            throw new IllegalStateException("Pack state could not be saved.");
        }
        activePackId = verified.packId;
        activePackVersion = verified.version;
    }

    void loadMissionPackState() {
        activePackId = preferences.getString("mission_pack.id", null);
        activePackVersion = preferences.getString("mission_pack.version", null);
    }

    void resetPackMetadata() {
        preferences.edit().remove("mission_pack.id").remove("mission_pack.version").apply();
        activePackId = null;
        activePackVersion = null;
        activePackArtifactSha256 = null;
        packStorageProtection = null;
    }
}
