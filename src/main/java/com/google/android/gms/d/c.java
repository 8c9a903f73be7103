package com.google.android.gms.d;

import com.google.android.gms.common.internal.ab;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

public final class c {
    public static <TResult> a_2<TResult> a(Exception exception) {
        f<TResult> taskCompletionSource = new f<>();
        taskCompletionSource.a(exception);
        return taskCompletionSource;
    }

    public static <TResult> a_2<TResult> a(TResult result) {
        f<TResult> taskCompletionSource = new f<>();
        taskCompletionSource.a(result);
        return taskCompletionSource;
    }

    public static <TResult> a_2<TResult> a(Executor executor, Callable<TResult> callable) {
        ab.a(executor, "Executor must not be null");
        ab.a(callable, "Callback must not be null");
        f<TResult> taskCompletionSource = new f<>();
        executor.execute(new g(taskCompletionSource, callable));
        return taskCompletionSource;
    }
}
