package com.velvetec.workmanager;

import java.util.UUID;

/** A unit of work: the worker class it runs and an id made when it is built. */
public abstract class WorkRequest {
    private final String id = UUID.randomUUID().toString();
    private final Class<? extends Worker> workerClass;

    protected WorkRequest(Class<? extends Worker> workerClass) {
        this.workerClass = workerClass;
    }

    public String getStringId() {
        return id;
    }

    public Class<? extends Worker> getWorkerClass() {
        return workerClass;
    }
}
