/*
 * Checks the embedded work manager through its continuations: chained and combined work runs
 * parents first, a failing worker fails its dependants without running them, and a chain that
 * repeats a request is refused. run() enqueues, waits for the manager's single background thread,
 * then reads each request's state from the continuation's live value.
 */
package com.velvetec.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velvetec.workmanager.OneTimeWorkRequest;
import com.velvetec.workmanager.WorkContinuation;
import com.velvetec.workmanager.Worker;
import com.velvetec.workmanager.datatypes.WorkInfo;
import com.velvetec.workmanager.datatypes.WorkInfo.State;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class WorkContinuationTest {
    /**
     * Static and synchronized, because the manager builds the workers itself by reflection and
     * they add to this list on its thread.
     */
    static final List<String> ran = Collections.synchronizedList(new ArrayList<>());

    // Records its run under its class name
    public static class First extends Worker {
        @Override
        public boolean doWork() {
            // List.add returns true here, so the request succeeds. getClass() gives the runtime
            // class, so a Second records "Second".
            return ran.add(getClass().getSimpleName());
        }
    }

    public static class Second extends First {
    }

    public static class Failing extends Worker {
        @Override
        public boolean doWork() {
            ran.add("Failing");
            throw new IllegalStateException("fails");
        }
    }

    private final GeorequestXMLOmittedException workManager = new GeorequestXMLOmittedException();

    private static List<OneTimeWorkRequest> requests(Class<? extends Worker> worker) {
        return Collections.singletonList(new OneTimeWorkRequest.Builder(worker).build());
    }

    private List<State> run(WorkContinuation continuation) throws InterruptedException {
        ran.clear();
        continuation.enqueue();
        CountDownLatch done = new CountDownLatch(1);
        // The latch task is queued on the same one-thread executor behind any task enqueue put
        // there, so the latch opens only after that work has run.
        workManager.getCode().CancelReason(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        List<State> states = new ArrayList<>();
        for (WorkInfo workInfo : continuation.getWorkInfosLiveData().getValue()) {
            states.add(workInfo.getState());
        }
        return states;
    }

    @Test
    public void chainsAndCombinesRunParentsFirst() throws Exception {
        WorkContinuation chain = workManager.beginWith(requests(First.class)).then(requests(Second.class));
        assertEquals(Arrays.asList(State.SUCCEEDED, State.SUCCEEDED), run(chain));
        assertEquals(Arrays.asList("First", "Second"), ran);

        WorkContinuation left = workManager.beginWith(requests(Second.class));
        WorkContinuation right = workManager.beginWith(requests(First.class));
        // left serves as a branch here. Parents run in list order, so Second runs before First,
        // and three states return though only two workers record a run.
        WorkContinuation combined = left.getCode(Arrays.asList(left, right));
        assertEquals(Arrays.asList(State.SUCCEEDED, State.SUCCEEDED, State.SUCCEEDED), run(combined));
        assertEquals(Arrays.asList("Second", "First"), ran);
    }

    @Test
    public void failureFailsDependantsWithoutRunningThem() throws Exception {
        WorkContinuation chain = workManager.beginWith(requests(Failing.class)).then(requests(First.class));
        // Failing's exception is caught and recorded as FAILED. First follows it, so First is
        // marked FAILED without doWork running, and only Failing is logged.
        assertEquals(Arrays.asList(State.FAILED, State.FAILED), run(chain));
        assertEquals(Collections.singletonList("Failing"), ran);
    }

    @Test
    public void chainRepeatingARequestIsRefused() throws Exception {
        List<OneTimeWorkRequest> repeated = requests(First.class);
        WorkContinuation chain = workManager.beginWith(repeated).then(requests(Second.class)).then(repeated);
        // The repetition is seen before anything runs; enqueueing the chain then sets no state and
        // runs no worker.
        assertTrue(((IVelveTecClient$LocationServiceType) chain).getMessage());
        assertTrue(run(chain).isEmpty());
        assertTrue(ran.isEmpty());
    }
}
