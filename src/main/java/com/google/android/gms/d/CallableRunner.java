/*
 * Wraps a Callable as a Runnable that an Executor can run, and passes its outcome into a
 * TaskCompletionSource whose task the caller already holds.
 */
package com.google.android.gms.d;

import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.concurrent.Callable;

/**
 * Runs the callable on the executor's thread and completes the task source with its result, or
 * with the exception it threw.
 */
final class CallableRunner<TResult> implements Runnable {
  private final TaskCompletionSource<TResult> taskCompletionSource;
  private final Callable<TResult> callable;

  CallableRunner(TaskCompletionSource<TResult> taskCompletionSource, Callable<TResult> callable) {
    this.taskCompletionSource = taskCompletionSource;
    this.callable = callable;
  }

  @Override
  public void run() {
    try {
      // Whatever call returns, including null, becomes the task's result. An Exception it throws
      // becomes the task's failure instead.
      taskCompletionSource.setResult(callable.call());
    } catch (Exception e) {
      taskCompletionSource.setException(e);
    }
  }
}
