package com.velvetec.workmanager;

/** Joins the branches of a combined continuation; it has no work of its own. */
public final class CombineContinuationsWorker extends Worker {
    @Override
    public boolean doWork() {
        return true;
    }
}
