/*
 * Checks the Tasks factories against the gms Task interface. forResult and forException must give
 * tasks that are already complete. call must hand its work to the given executor, completing only
 * once that runs, and report a thrown exception as that same instance. Null arguments must fail at
 * once with the exact NullPointerException messages the test pins.
 */
package com.google.android.gms.d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.android.gms.tasks.Task;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class TasksTest {

    @Test
    public void givesACompletedTask() {
        Task<String> task = Tasks.forResult("done");
        assertTrue(task.isComplete());
        assertTrue(task.isSuccessful());
        assertEquals("done", task.getResult());
    }

    @Test
    public void givesAFailedTask() {
        IOException failure = new IOException("lost");
        Task<String> task = Tasks.forException(failure);
        assertTrue(task.isComplete());
        assertFalse(task.isSuccessful());
        assertSame(failure, task.getException());
    }

    @Test
    public void runsTheCallableOnTheExecutor() {
        List<Runnable> queued = new ArrayList<>();
        // queued::add serves as an executor that only stores the Runnable, so the task stays
        // incomplete until the test runs it by hand.
        Task<Integer> task = Tasks.call(queued::add, () -> 6 * 7);
        assertFalse(task.isComplete());
        queued.get(0).run();
        assertEquals(Integer.valueOf(42), task.getResult());

        IllegalStateException thrown = new IllegalStateException("broken");
        // Runnable::run executes the work on the calling thread, so the failure is already
        // recorded when call returns.
        Task<Integer> failing = Tasks.call(Runnable::run, () -> {
            throw thrown;
        });
        assertSame(thrown, failing.getException());
    }

    @Test
    public void refusesANullExecutorOrCallable() {
        // Each null is checked in its own try so that both messages are pinned, and fail() catches
        // a call that returns normally.
        try {
            Tasks.call(null, () -> 1);
            fail();
        } catch (NullPointerException e) {
            assertEquals("Executor must not be null", e.getMessage());
        }
        try {
            Tasks.call(Runnable::run, null);
            fail();
        } catch (NullPointerException e) {
            assertEquals("Callback must not be null", e.getMessage());
        }
    }
}
