// Stand-in for Play services Tasks: makes finished tasks, succeeded or failed.
package com.google.android.gms.tasks;

public final class Tasks {

    private Tasks() {
    }

    /** The result itself is not kept: no caller reads it. */
    public static <TResult> Task<TResult> forResult(TResult result) {
        return new Task<>(null);
    }

    public static <TResult> Task<TResult> forException(Exception e) {
        return new Task<>(e);
    }
}
