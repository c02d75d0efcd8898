package org.calriro.core;

import java.util.ArrayList;
import java.util.List;

/**
 * Serialised terminal-decision controller for a generation that owns at most one child process.
 * Every public method runs under one controller monitor so the terminal decision claim, the
 * later success-publication revalidation, the explicit-stop request, and the teardown
 * invalidation cannot race. Pure Java, no Android framework: process death is observed through
 * {@link ProcessGateway.Handle} and the post-stop escalation and force-release fallback are
 * driven off the wall clock with constructor-injected thresholds.
 */
public final class GenerationController {
    public enum Phase { IDLE, PREPARING, SPAWNING, RUNNING, DRAINING, TERMINATED }
    public enum BeginResult { STARTED, GATE_CLOSED }
    public enum SpawnResult { STARTED, DENIED_STOPPED, REGISTER_DESTROYED, SPAWN_FAILED }

    public enum Outcome {
        SUCCESS,
        CANCELLED_WITH_CONTENT,
        CANCELLED_EMPTY,
        FAILED,
        FORCED_STOP,
        TEARDOWN_DROPPED
    }

    /** The evidence that classified a terminal decision. */
    public enum EvidenceClass {
        CHECKPOINT_STOP_PRE_START,
        CHECKPOINT_STOP_LOCKED_SPAWN,
        CHECKPOINT_STOP_POST_START,
        STREAM_CLOSE_AFTER_STOP,
        EXIT_NONZERO_AFTER_STOP,
        CLEAN_EXIT_BEFORE_PUBLICATION,
        POST_PREPARE_FAILURE,
        READER_IO_FAIL,
        EXIT_NONZERO_FAIL,
        PREPARE_FAIL,
        OTHER_FAIL
    }

    /** A decision-relevant event recorded for the current generation. */
    public static final class EventRecord {
        public final long seq;
        public final String type;
        public final String detail;

        EventRecord(long seq, String type, String detail) {
            this.seq = seq;
            this.type = type;
            this.detail = detail;
        }

        @Override
        public String toString() {
            return seq + " " + type + (detail != null && detail.length() != 0 ? " " + detail : "");
        }
    }

    /** The result of a terminal-decision claim; {@code won} is false when the claim lost. */
    public static final class TerminalDecision {
        public final boolean won;
        public final Outcome outcome;
        public final EvidenceClass evidence;
        public final boolean terminatedByUs;
        public final Integer exitStatus;
        public final boolean ambiguous;
        public final String exceptionClass;
        public final String exceptionMessage;
        public final String engineLogTail;

        TerminalDecision(boolean won, Outcome outcome, EvidenceClass evidence,
                         boolean terminatedByUs, Integer exitStatus, boolean ambiguous,
                         String exceptionClass, String exceptionMessage, String engineLogTail) {
            this.won = won;
            this.outcome = outcome;
            this.evidence = evidence;
            this.terminatedByUs = terminatedByUs;
            this.exitStatus = exitStatus;
            this.ambiguous = ambiguous;
            this.exceptionClass = exceptionClass;
            this.exceptionMessage = exceptionMessage;
            this.engineLogTail = engineLogTail;
        }
    }

    /**
     * Result of the success-publication revalidation: a stop request that already became
     * authoritative outranks success.
     */
    public static final class PublicationDecision {
        public enum Kind { SUCCESS, STOPPED, DROPPED }

        public final Kind kind;
        public final String content;
        public final boolean terminatedByUs;

        PublicationDecision(Kind kind, String content, boolean terminatedByUs) {
            this.kind = kind;
            this.content = content;
            this.terminatedByUs = terminatedByUs;
        }
    }

    /** Optional UI-notification hook fired on the ladder thread after force-release. */
    public interface UiNotification {
        void onForcedStop(long generationId);
    }

    /** Creates a registered child process while this controller owns the stop checkpoint. */
    public interface Spawner {
        ProcessGateway.Handle create() throws Exception;
    }

    private final long escalateMillis;
    private final long forceReleaseMillis;
    private final long pollMillis;
    private final UiNotification uiNotification;
    private final Object lock = new Object();

    private Phase phase = Phase.IDLE;
    private long currentGenerationId;
    private boolean stopRequested;
    private boolean terminatedByUs;
    private boolean lastKnownPartialNonEmpty;
    private boolean ladderForceReleased;
    private boolean ladderEscalated;
    private Outcome lastOutcome;
    private final List<EventRecord> events = new ArrayList<>();
    private long seqCounter;

    private ProcessGateway.Handle activeProcess;
    /**
     * The handle the stop or teardown destroyed. Reader and exit events compare against it to tell
     * stop-caused ends from failures.
     */
    private ProcessGateway.Handle stoppedProcess;
    private TerminalDecision lastDecision;
    private Thread ladderThread;
    private ProcessGateway.Handle ladderHandle;

    public GenerationController(long escalateMillis, long forceReleaseMillis, long pollMillis,
                                UiNotification uiNotification) {
        this.escalateMillis = escalateMillis;
        this.forceReleaseMillis = forceReleaseMillis;
        this.pollMillis = pollMillis;
        this.uiNotification = uiNotification;
    }

    /**
     * Starts a new generation when the gate is open, resetting the per-generation stop state,
     * ladder flags and event log.
     */
    public BeginResult beginGeneration(long generationId) {
        synchronized (lock) {
            if (!gateOpenLocked()) {
                record("GATE_CLOSED", "gid=" + generationId);
                return BeginResult.GATE_CLOSED;
            }
            // DRAINING is accepted because a zero exit may leave a generation there without any
            // decision. The gate check above still refuses a new start while a registered child is
            // alive.
            if (phase != Phase.IDLE && phase != Phase.TERMINATED && phase != Phase.DRAINING) {
                throw new IllegalStateException("beginGeneration in phase " + phase);
            }
            phase = Phase.PREPARING;
            currentGenerationId = generationId;
            stopRequested = false;
            stoppedProcess = null;
            terminatedByUs = false;
            lastKnownPartialNonEmpty = false;
            events.clear();
            seqCounter = 0L;
            ladderForceReleased = false;
            ladderEscalated = false;
            record("GEN_START", "gid=" + generationId);
            return BeginResult.STARTED;
        }
    }

    /**
     * Locked spawn section for the generation owner. The caller passes the creator of the concrete
     * child so creation, deny/register handling, phase publication, handle registration, and stop
     * all serialise on the controller monitor.
     */
    public SpawnResult runSpawnSection(Spawner spawner) {
        synchronized (lock) {
            requirePhase(Phase.PREPARING, "requestSpawn");
            // A stop requested before spawning ends the generation as CANCELLED_EMPTY without
            // creating a child, so terminatedByUs is false.
            if (stopRequested) {
                record("SPAWN_DENIED", null);
                terminalLocked(Outcome.CANCELLED_EMPTY,
                        EvidenceClass.CHECKPOINT_STOP_LOCKED_SPAWN, false, null, false, null, null, null);
                return SpawnResult.DENIED_STOPPED;
            }

            record("SPAWN_OK", null);
            // The phase moves to SPAWNING before create, while still holding the monitor.
            phase = Phase.SPAWNING;
            ProcessGateway.Handle created;
            try {
                created = spawner.create();
            } catch (Exception spawnFailure) {
                record("SPAWN_ERROR", exceptionSignature(spawnFailure));
                terminalLocked(Outcome.FAILED, EvidenceClass.PREPARE_FAIL, false, null, false,
                        exceptionSignature(spawnFailure), messageOf(spawnFailure), null);
                return SpawnResult.SPAWN_FAILED;
            }

            // Stop is re-checked after create. If a stop was recorded before registration, the new
            // child is destroyed instead of registered, and the decision marks it as terminated by
            // us.
            if (stopRequested) {
                destroyQuietly(created, true);
                record("REGISTER_DESTROYED", null);
                terminalLocked(Outcome.CANCELLED_EMPTY,
                        EvidenceClass.CHECKPOINT_STOP_LOCKED_SPAWN, true, null, false, null, null, null);
                return SpawnResult.REGISTER_DESTROYED;
            }

            // The handle is registered only after the stop re-check. Until then the gate reads
            // open because activeProcess is null.
            activeProcess = created;
            phase = Phase.RUNNING;
            record("REGISTER", null);
            return SpawnResult.STARTED;
        }
    }

    /** The currently registered process handle, or null once the gate has been released. */
    public ProcessGateway.Handle lastRegisteredHandle() {
        synchronized (lock) { return activeProcess; }
    }

    /** A reader failure for the owned process. Stale/already-terminal callbacks lose without a decision. */
    public TerminalDecision recordReaderFailure(long generationId, ProcessGateway.Handle source,
                                                Exception failure, String engineLogTail) {
        synchronized (lock) {
            if (staleWorkerLocked(generationId, "READER_FAIL")) return lost();
            record("READER_FAIL", exceptionSignature(failure));
            // Cancellation needs the stop to have targeted this very handle. A stop requested
            // while no live process was registered leaves stoppedProcess null, so a later reader
            // failure is still classified as FAILED with READER_IO_FAIL.
            boolean stoppedSource = stopRequested && stoppedProcess == source;
            EvidenceClass evidence = stoppedSource
                    ? EvidenceClass.STREAM_CLOSE_AFTER_STOP : EvidenceClass.READER_IO_FAIL;
            // The gate is refreshed first, so a dead child's handle is released before the
            // decision is taken.
            refreshGateLocked();
            if (stoppedSource) {
                // Stop-caused failures are marked ambiguous and omit the exception message,
                // keeping only its class name.
                return terminalLocked(partialContentLocked()
                                ? Outcome.CANCELLED_WITH_CONTENT : Outcome.CANCELLED_EMPTY,
                        evidence, terminatedByUs, null, true,
                        exceptionSignature(failure), null, engineLogTail);
            }
            return terminalLocked(Outcome.FAILED, evidence, false, null, false,
                    exceptionSignature(failure), messageOf(failure), engineLogTail);
        }
    }

    /**
     * The bound process exited. A zero exit moves to DRAINING without a decision; success or stop
     * is decided later at publication.
     */
    public TerminalDecision recordExitAndArbitrate(long generationId, ProcessGateway.Handle source,
                                                   int exitStatus, String engineLogTail) {
        synchronized (lock) {
            if (staleWorkerLocked(generationId, "EXIT")) return lost();
            refreshGateLocked();
            record("EXIT", "status=" + exitStatus);
            // A zero exit is not a decision: it returns a lost claim and leaves the phase in
            // DRAINING, so the caller must follow with decideSuccessPublication. A stop requested
            // before a clean exit is classified there as CLEAN_EXIT_BEFORE_PUBLICATION.
            if (exitStatus == 0) {
                phase = Phase.DRAINING;
                return lost();
            }
            if (stopRequested && stoppedProcess == source) {
                return terminalLocked(partialContentLocked()
                                ? Outcome.CANCELLED_WITH_CONTENT : Outcome.CANCELLED_EMPTY,
                        EvidenceClass.EXIT_NONZERO_AFTER_STOP, terminatedByUs, exitStatus, true,
                        null, null, engineLogTail);
            }
            return terminalLocked(Outcome.FAILED, EvidenceClass.EXIT_NONZERO_FAIL,
                    false, exitStatus, false, null, null, engineLogTail);
        }
    }

    /**
     * The reader returned normally but final validation/conversion failed. Without a stop request
     * this is a failure; after a stop it is classified as cancelled.
     */
    public TerminalDecision recordPostPrepareFailure(long generationId, Exception failure,
                                                     String engineLogTail) {
        synchronized (lock) {
            if (staleWorkerLocked(generationId, "POST_PREPARE_FAIL")) return lost();
            record("POST_PREPARE_FAIL", exceptionSignature(failure));
            if (stopRequested) {
                return terminalLocked(partialContentLocked()
                                ? Outcome.CANCELLED_WITH_CONTENT : Outcome.CANCELLED_EMPTY,
                        EvidenceClass.POST_PREPARE_FAILURE, terminatedByUs, null, true,
                        exceptionSignature(failure), null, engineLogTail);
            }
            return terminalLocked(Outcome.FAILED,
                    EvidenceClass.POST_PREPARE_FAILURE, false, null, false,
                    exceptionSignature(failure), messageOf(failure), engineLogTail);
        }
    }

    /** Generic catch-all for any worker exception thrown from phases not owned by a more specific path. */
    public TerminalDecision recordWorkerException(long generationId, Exception failure, String engineLogTail) {
        synchronized (lock) {
            if (staleWorkerLocked(generationId, "WORKER_FAIL")) return lost();
            // Routing depends on phase. PREPARING goes to prepare failure and DRAINING to
            // post-prepare failure, which re-enters the monitor and repeats the stale check.
            if (phase == Phase.PREPARING) return recordPrepareFailureLocked(failure);
            if (phase == Phase.DRAINING) {
                return recordPostPrepareFailure(generationId, failure, engineLogTail);
            }
            record("OTHER_FAIL", exceptionSignature(failure));
            return terminalLocked(Outcome.FAILED, EvidenceClass.OTHER_FAIL, false,
                    null, false, exceptionSignature(failure), messageOf(failure), engineLogTail);
        }
    }

    private TerminalDecision recordPrepareFailureLocked(Exception failure) {
        record("PREPARE_FAIL", exceptionSignature(failure));
        // No child has run yet, so a stop here is always CANCELLED_EMPTY and never checks partial
        // content.
        if (stopRequested) {
            return terminalLocked(Outcome.CANCELLED_EMPTY,
                    EvidenceClass.CHECKPOINT_STOP_PRE_START, false, null, false,
                    exceptionSignature(failure), null, null);
        }
        return terminalLocked(Outcome.FAILED, EvidenceClass.PREPARE_FAIL, false, null, false,
                exceptionSignature(failure), messageOf(failure), null);
    }

    /**
     * Revalidates immediately before success publication. It runs under the controller monitor,
     * sees a stop that was requested meanwhile, and makes that stop authoritative.
     */
    public PublicationDecision decideSuccessPublication(long generationId, String content) {
        synchronized (lock) {
            // Stale or already-decided publications are dropped without recording an event.
            if (phase == Phase.TERMINATED || generationId != currentGenerationId) {
                return new PublicationDecision(PublicationDecision.Kind.DROPPED, null, false);
            }
            // A stop outranks success, and the published content decides between with-content and
            // empty. The exit status is recorded as 0.
            if (stopRequested) {
                terminalLocked(content != null && content.length() != 0
                                ? Outcome.CANCELLED_WITH_CONTENT : Outcome.CANCELLED_EMPTY,
                        EvidenceClass.CLEAN_EXIT_BEFORE_PUBLICATION, false, 0, false, null, null, null);
                return new PublicationDecision(PublicationDecision.Kind.STOPPED, content, false);
            }
            terminalLocked(Outcome.SUCCESS, null, false, 0, false, null, null, null);
            return new PublicationDecision(PublicationDecision.Kind.SUCCESS, content, false);
        }
    }

    /**
     * The explicit-stop request. Sets the stop latch and destroys a live process inside one
     * critical section, then schedules the termination ladder.
     */
    public boolean requestStop() {
        synchronized (lock) {
            if (phase == Phase.IDLE || phase == Phase.TERMINATED) return false;
            // A repeated stop returns true without recording again or rescheduling.
            if (stopRequested) return true;
            stopRequested = true;
            record("STOP", null);
            // Without a live process only the latch is set. The spawn checkpoint or a later
            // classification consumes it, and stoppedProcess stays null.
            if (activeProcess != null && activeProcess.isAlive()) {
                stoppedProcess = activeProcess;
                terminatedByUs = true;
                // This is the graceful destroy first. The ladder escalates to a forcible destroy
                // after escalateMillis.
                destroyQuietly(stoppedProcess, false);
                scheduleLadderLocked();
            }
            return true;
        }
    }

    /**
     * Tear-down invalidation: claims TEARDOWN_DROPPED if no decision exists yet, destroys a live
     * process, schedules the termination ladder and releases the gate if the process is gone.
     */
    public void invalidateForTeardown() {
        synchronized (lock) {
            // An existing decision is kept. Teardown only claims TEARDOWN_DROPPED when none
            // exists, and does not set terminatedByUs.
            if (phase != Phase.TERMINATED) {
                terminalLocked(Outcome.TEARDOWN_DROPPED, null, false, null, false, null, null, null);
            }
            if (activeProcess != null && activeProcess.isAlive()) {
                stoppedProcess = activeProcess;
                destroyQuietly(stoppedProcess, true);
                scheduleLadderLocked();
            }
            // The child may still be alive here. In that case the ladder releases the gate when it
            // observes death.
            refreshGateLocked();
        }
    }

    /** Re-checks process liveness and releases the gate once the process has died. */
    public void gateReleaseOnDeath() {
        synchronized (lock) { refreshGateLocked(); }
    }

    public boolean isGateOpen() { synchronized (lock) { return gateOpenLocked(); } }
    public Phase phase() { synchronized (lock) { return phase; } }
    /**
     * Null until a terminal decision exists.
     */
    public Outcome outcome() { synchronized (lock) { return phase == Phase.TERMINATED ? lastOutcome : null; } }
    public boolean isStopRequested() { synchronized (lock) { return stopRequested; } }
    public boolean isTerminatedByUs() { synchronized (lock) { return terminatedByUs; } }
    /**
     * A copy, so callers never iterate the list while it is being changed under the lock.
     */
    public List<EventRecord> events() { synchronized (lock) { return new ArrayList<>(events); } }

    private void record(String type, String detail) {
        events.add(new EventRecord(++seqCounter, type, detail));
    }

    private boolean gateOpenLocked() {
        // A TERMINATED generation still keeps the gate closed while its registered child is alive.
        // The gate opens only when no handle is held or the held one has died.
        return activeProcess == null || !activeProcess.isAlive();
    }

    private void refreshGateLocked() {
        if (activeProcess != null && !activeProcess.isAlive()) {
            activeProcess = null;
            record("GATE_OPEN", null);
        }
    }

    private boolean staleWorkerLocked(long generationId, String callback) {
        // A callback is stale when its generation id differs or no generation is in progress. It
        // is logged as LATE_ plus the callback name.
        if (generationId == currentGenerationId && phase != Phase.TERMINATED && phase != Phase.IDLE) {
            return false;
        }
        record("LATE_" + callback, "gid=" + generationId);
        return true;
    }

    /**
     * Set through reportPartialContent and read only in cancelled branches to split with-content
     * from empty.
     */
    private boolean partialContentLocked() { return lastKnownPartialNonEmpty; }

    /**
     * Reports whether the engine has so far produced any completion text. Read only inside the
     * cancelled-branch discriminator so {@code CANCELLED_WITH_CONTENT} and
     * {@code CANCELLED_EMPTY} split correctly.
     */
    public void reportPartialContent(boolean nonEmpty) {
        synchronized (lock) { this.lastKnownPartialNonEmpty = nonEmpty; }
    }

    private TerminalDecision terminalLocked(Outcome outcome, EvidenceClass evidence, boolean byUs,
                                            Integer exitStatus, boolean ambiguous, String exceptionClass,
                                            String exceptionMessage, String engineLogTail) {
        // The first claim wins and fixes the outcome. Every later claim records LATE_TERMINAL,
        // leaves lastOutcome and lastDecision untouched and returns won=false.
        if (phase == Phase.TERMINATED) {
            record("LATE_TERMINAL", String.valueOf(outcome));
            return lost();
        }
        phase = Phase.TERMINATED;
        lastOutcome = outcome;
        record("TERMINAL", String.valueOf(outcome));
        lastDecision = new TerminalDecision(true, outcome, evidence, byUs, exitStatus, ambiguous,
                exceptionClass, exceptionMessage, engineLogTail);
        return lastDecision;
    }

    /** The most recent winning terminal decision. */
    public TerminalDecision lastTerminalDecision() {
        synchronized (lock) { return lastDecision; }
    }

    private TerminalDecision lost() {
        return new TerminalDecision(false, null, null, false, null, false, null, null, null);
    }

    private void requirePhase(Phase expected, String operation) {
        if (phase != expected) {
            throw new IllegalStateException(operation + " in phase " + phase);
        }
    }

    private void destroyQuietly(ProcessGateway.Handle handle, boolean tearDown) {
        try {
            handle.destroy();
        } catch (SecurityException caught) {
            record(tearDown ? "TEARDOWN_SECURITY" : "DESTROY_SECURITY", exceptionSignature(caught));
        }
    }

    private void tryDestroyForciblyLocked(ProcessGateway.Handle handle) {
        try {
            handle.destroyForcibly();
        } catch (SecurityException caught) {
            record("DESTROY_FORCIBLY_SECURITY", exceptionSignature(caught));
        }
    }

    private void scheduleLadderLocked() {
        // At most one ladder runs at a time. A stop or teardown while a ladder watches the same
        // handle reuses it; a ladder left on an earlier child is interrupted and replaced.
        if (ladderThread != null && ladderThread.isAlive()) {
            if (ladderHandle == activeProcess) return;
            ladderThread.interrupt();
        }
        // The handle and generation id are captured now, so a later generation does not change
        // what this ladder watches or reports.
        final ProcessGateway.Handle handle = activeProcess;
        final long generationId = currentGenerationId;
        ladderHandle = handle;
        ladderForceReleased = false;
        ladderEscalated = false;
        ladderThread = new Thread(new Runnable() {
            @Override
            public void run() {
                ladderRun(handle, generationId);
            }
        }, "generation-termination-ladder");
        // A daemon ladder does not keep the JVM alive on shutdown.
        ladderThread.setDaemon(true);
        ladderThread.start();
    }

    private void ladderRun(ProcessGateway.Handle handle, long generationId) {
        // Both deadlines count from ladder start and are checked only after each sleep. With
        // escalate 2000, forceRelease 5000 and poll 250, the forcible destroy happens at the 2000
        // ms poll and force-release at the 5000 ms poll. A step can run up to one poll interval
        // after its deadline.
        long startMillis = System.currentTimeMillis();
        long escalate = startMillis + escalateMillis;
        long forceRelease = startMillis + forceReleaseMillis;
        while (true) {
            try {
                Thread.sleep(pollMillis);
            } catch (InterruptedException interrupted) {
                // Interruption ends the ladder silently, without releasing the gate.
                return;
            }
            if (handle == null) return;
            if (!handle.isAlive()) {
                gateReleaseOnDeath();
                return;
            }
            boolean escalateNow;
            boolean forceReleaseNow;
            synchronized (lock) {
                // After a force-release the ladder keeps polling only so the gate is released once
                // the process finally dies.
                if (phase == Phase.TERMINATED && lastOutcome == Outcome.FORCED_STOP) {
                    // Already force-released: keep polling only until the process dies.
                    escalateNow = false;
                    forceReleaseNow = false;
                } else {
                    // The flags make escalation and force-release happen at most once per ladder.
                    escalateNow = !ladderEscalated && System.currentTimeMillis() >= escalate;
                    if (escalateNow) ladderEscalated = true;
                    forceReleaseNow = !ladderForceReleased && System.currentTimeMillis() >= forceRelease;
                    if (forceReleaseNow) ladderForceReleased = true;
                }
            }
            if (escalateNow) {
                // The forcible destroy runs outside the monitor; only the failure record is locked.
                try {
                    // The destroy runs outside the monitor so a slow destroy does not block other
                    // controller calls.
                    handle.destroyForcibly();
                } catch (SecurityException caught) {
                    synchronized (lock) {
                        record("DESTROY_FORCIBLY_SECURITY", exceptionSignature(caught));
                    }
                }
            }
            if (forceReleaseNow) {
                boolean notify = false;
                synchronized (lock) {
                    // Liveness is re-checked under the lock, so a process that died after the last
                    // poll is not reported as a forced stop.
                    // Only a won claim is shown; a decision made earlier keeps its own outcome.
                    if (handle.isAlive()) {
                        notify = terminalLocked(Outcome.FORCED_STOP, null, true, null, false, null,
                                null, null).won && uiNotification != null;
                    }
                }
                // The UI hook runs outside the monitor, on the ladder thread.
                if (notify) {
                    uiNotification.onForcedStop(generationId);
                }
            }
        }
    }

    private static String exceptionSignature(Throwable throwable) {
        // Only the simple class name is kept. Messages are recorded separately, and only on
        // failure outcomes.
        return throwable == null ? null : throwable.getClass().getSimpleName();
    }

    private static String messageOf(Throwable throwable) {
        return throwable == null ? null : throwable.getMessage();
    }

    /**
     * Pure publication-time memory decision: empty content is skipped, content for a matching
     * active conversation whose last text message matches is merged, anything else is appended.
     */
    public enum PublicationPlan {
        APPEND_NEW,
        MERGE_LAST,
        SKIP;

        public static PublicationPlan forContent(
                boolean hasActiveMatchingConversation,
                boolean lastTextMessageMatches,
                String content
        ) {
            // Null and empty content are both skipped. Merging needs both flags, and anything else
            // is appended.
            if (content == null || content.length() == 0) return SKIP;
            if (hasActiveMatchingConversation && lastTextMessageMatches) return MERGE_LAST;
            return APPEND_NEW;
        }
    }
}
