/*
 * Processes an enqueued continuation depth first on the thread that calls run(). Each parent is
 * processed first; then the continuation's own requests are marked ENQUEUED, run in order, and
 * marked SUCCEEDED or FAILED in the work manager's state map.
 */
package com.velvetec.internal;

import com.velvetec.workmanager.WorkRequest;
import com.velvetec.workmanager.datatypes.WorkInfo;

import java.util.List;

/** Runs an enqueued continuation: its parents first, then its own requests in order. */
public final class onStopUpdating implements Runnable {
    private final IVelveTecClient$LocationServiceType continuation;

    public onStopUpdating(IVelveTecClient$LocationServiceType continuation) {
        this.continuation = continuation;
    }

    @Override
    public void run() {
        // A chain that repeats a request is refused before any state is set, so none of its
        // requests gets a state.
        if (continuation.getMessage()) {
            throw new IllegalStateException("A work request is repeated in its own chain");
        }
        process(continuation);
    }

    private static void process(IVelveTecClient$LocationServiceType continuation) {
        if (continuation.CustomFields()) {
            return;
        }
        List<IVelveTecClient$LocationServiceType> parents = continuation.ClientDeviceConfigListenerNotFoundException();
        if (parents != null) {
            for (IVelveTecClient$LocationServiceType parent : parents) {
                process(parent);
            }
        }
        GeorequestXMLOmittedException workManager = continuation.CancelReason();
        for (WorkRequest workRequest : continuation.valueOf()) {
            workManager.setState(workRequest.getStringId(), WorkInfo.State.ENQUEUED);
        }
        boolean prerequisiteFailed = false;
        for (String id : IVelveTecClient$LocationServiceType.valueOf(continuation)) {
            // One FAILED id among those that valueOf lists for the continuation fails all of its
            // own requests.
            prerequisiteFailed |= workManager.getState(id) == WorkInfo.State.FAILED;
        }
        for (WorkRequest workRequest : continuation.valueOf()) {
            // The && skips doWork after such a failure, so the worker is never built. The flag is
            // fixed before the loop, so a failing sibling doesn't stop the rest.
            boolean succeeded = !prerequisiteFailed && doWork(workRequest);
            workManager.setState(workRequest.getStringId(), succeeded ? WorkInfo.State.SUCCEEDED : WorkInfo.State.FAILED);
        }
        continuation.fromCode();
    }

    private static boolean doWork(WorkRequest workRequest) {
        try {
            // Needs a reachable no-argument constructor; a constructor or doWork that throws
            // counts as a failure, like a false result.
            return workRequest.getWorkerClass().getDeclaredConstructor().newInstance().doWork();
        } catch (Exception e) {
            return false;
        }
    }
}
