/* Stand-in for the Tasks API of Google Play services. */
package com.google.android.gms.tasks;

import java.util.concurrent.ExecutionException;

public final class Tasks {
    private Tasks() {
    }

    public static <T> T await(Task<T> task) throws ExecutionException, InterruptedException {
        if (task.exception != null) {
            throw new ExecutionException(task.exception);
        }
        return task.result;
    }
}
