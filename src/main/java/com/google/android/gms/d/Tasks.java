/*
 * Builds Task objects. forResult and forException return tasks that are already complete, while
 * call hands a CallableRunner to the executor and returns a task that completes once the runner
 * has run.
 */
package com.google.android.gms.d;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

public final class Tasks {
    public static <TResult> Task<TResult> forException(Exception exception) {
        TaskCompletionSource<TResult> taskCompletionSource = new TaskCompletionSource<>();
        // The source is completed before its task is handed out, so every listener sees a finished
        // task.
        taskCompletionSource.setException(exception);
        return taskCompletionSource.getTask();
    }

    public static <TResult> Task<TResult> forResult(TResult result) {
        TaskCompletionSource<TResult> taskCompletionSource = new TaskCompletionSource<>();
        taskCompletionSource.setResult(result);
        return taskCompletionSource.getTask();
    }

    /**
     * Null arguments are rejected before any source is created. The task is returned as soon as
     * the work is queued; with an executor that runs work inline, it may already be complete on
     * return.
     */
    public static <TResult> Task<TResult> call(Executor executor, Callable<TResult> callable) {
        Preconditions.checkNotNull(executor, "Executor must not be null");
        Preconditions.checkNotNull(callable, "Callback must not be null");
        TaskCompletionSource<TResult> taskCompletionSource = new TaskCompletionSource<>();
        executor.execute(new CallableRunner(taskCompletionSource, callable));
        return taskCompletionSource.getTask();
    }
}
