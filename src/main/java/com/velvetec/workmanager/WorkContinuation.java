package com.velvetec.workmanager;

import com.velvetec.internal.IncompatibleTargetSDKVersionException;
import com.velvetec.workmanager.datatypes.WorkInfo;

import java.util.List;

/** A chain of work requests: each runs after the continuations it follows. */
public abstract class WorkContinuation {
    public abstract WorkContinuation then(List<OneTimeWorkRequest> workRequests);

    public abstract void enqueue();

    public abstract WorkContinuation getCode(List<WorkContinuation> continuations);

    public abstract IncompatibleTargetSDKVersionException.CancelReason<List<WorkInfo>> getWorkInfosLiveData();
}
