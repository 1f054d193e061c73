/* Stand-in for the Tasks API of Google Play services: a task that is already complete. */
package com.google.android.gms.tasks;

public final class Task<T> {
    final T result;
    final Exception exception;

    public Task(T result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }
}
