/*
 * Checks GenerationController's stop arbitration across two numbered generations, driving it with
 * fake child processes instead of a real engine. Each test begins a generation, spawns a Child
 * through runSpawnSection, then records an exit, a reader failure or a stop. It then asserts the
 * outcome or publication decision that results, so a state left over from one generation can be
 * seen to leak, or not, into the next.
 */
package org.calriro.core;

import org.junit.Test;

import java.io.IOException;
import java.io.InputStream;

import static org.junit.Assert.assertEquals;

public class GenerationControllerTest {
    /** A child process that lives until it is destroyed. */
    private static final class Child implements ProcessGateway.Handle {
        /**
         * Volatile so a clear made on the test thread is seen by any thread that reads it; the
         * tests clear it by hand to stand for the child exiting on its own.
         */
        volatile boolean alive = true;
        @Override public InputStream stdout() { return InputStream.nullInputStream(); }
        /**
         * Returns at once instead of blocking, with 0 while alive and 143 after destroy, so a wait
         * by the controller can never hang a test.
         */
        @Override public int waitFor() { return alive ? 0 : 143; }
        @Override public boolean isAlive() { return alive; }
        @Override public void destroy() { alive = false; }
        @Override public void destroyForcibly() { alive = false; }
    }

    @Test
    public void partialTextOfAnEarlierGenerationDoesNotMakeAStopKeepContent() {
        GenerationController controller = new GenerationController(2000L, 5000L, 20L, null);
        Child first = new Child();
        controller.beginGeneration(1);
        controller.runSpawnSection(() -> first);
        // Partial content is reported only in generation 1; the second half checks that the flag
        // does not carry into generation 2.
        controller.reportPartialContent(true);
        first.alive = false;
        controller.recordExitAndArbitrate(1, first, 0, "");
        assertEquals(GenerationController.PublicationDecision.Kind.SUCCESS,
                controller.decideSuccessPublication(1, "answer").kind);

        Child second = new Child();
        controller.beginGeneration(2);
        controller.runSpawnSection(() -> second);
        // No partial content was reported for generation 2, so this stop followed by a reader
        // failure must give CANCELLED_EMPTY and not a content-keeping outcome.
        controller.requestStop();
        assertEquals(GenerationController.Outcome.CANCELLED_EMPTY, controller.recordReaderFailure(
                2, second, new IOException("closed"), "").outcome);
    }

    @Test
    public void aStopBeforeSpawningStartsNoChildAndAStopBeforePublicationOutranksSuccess() {
        GenerationController controller = new GenerationController(2000L, 5000L, 20L, null);
        controller.beginGeneration(1);
        controller.requestStop();
        // The spawn lambda throws, so the test fails if the controller calls it once a stop has
        // been requested.
        assertEquals(GenerationController.SpawnResult.DENIED_STOPPED,
                controller.runSpawnSection(() -> {
                    throw new AssertionError("no child may start");
                }));
        assertEquals(GenerationController.Outcome.CANCELLED_EMPTY, controller.outcome());

        Child child = new Child();
        controller.beginGeneration(2);
        controller.runSpawnSection(() -> child);
        child.alive = false;
        controller.recordExitAndArbitrate(2, child, 0, "");
        // The stop comes after the exit was recorded but before publication is decided, and it
        // still outranks the success, giving CANCELLED_WITH_CONTENT.
        controller.requestStop();
        assertEquals(GenerationController.PublicationDecision.Kind.STOPPED,
                controller.decideSuccessPublication(2, "text").kind);
        assertEquals(GenerationController.Outcome.CANCELLED_WITH_CONTENT, controller.outcome());
    }
}
