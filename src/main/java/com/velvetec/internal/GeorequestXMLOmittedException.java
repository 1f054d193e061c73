package com.velvetec.internal;

import com.velvetec.workmanager.OneTimeWorkRequest;
import com.velvetec.workmanager.WorkContinuation;
import com.velvetec.workmanager.datatypes.WorkInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The work manager: keeps each request's state and runs the enqueued chains on its task executor. */
public final class GeorequestXMLOmittedException {
    private final TaskExecutor taskExecutor = new TaskExecutor();
    private final Map<String, WorkInfo.State> states = new ConcurrentHashMap<>();

    public TaskExecutor getCode() {
        return taskExecutor;
    }

    // Live value of the WorkInfo of each id that has a state
    public IncompatibleTargetSDKVersionException.CancelReason<List<WorkInfo>> getCode(List<String> ids) {
        return new IncompatibleTargetSDKVersionException.CancelReason<>(() -> {
            List<WorkInfo> workInfos = new ArrayList<>();
            for (String id : ids) {
                WorkInfo.State state = states.get(id);
                if (state != null) {
                    workInfos.add(new WorkInfo(id, state));
                }
            }
            return workInfos;
        });
    }

    public WorkContinuation beginWith(List<OneTimeWorkRequest> workRequests) {
        return new IVelveTecClient$LocationServiceType(this, workRequests);
    }

    WorkInfo.State getState(String id) {
        return states.get(id);
    }

    void setState(String id, WorkInfo.State state) {
        states.put(id, state);
    }

    /** Runs runnables one after another on one background thread. */
    public static final class TaskExecutor {
        private final ExecutorService executor = Executors.newSingleThreadExecutor();

        public void CancelReason(Runnable runnable) {
            executor.execute(runnable);
        }
    }
}
