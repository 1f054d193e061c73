package com.velvetec.workmanager;

/** Does the work of a request. Made with no arguments, on the work manager's thread. */
public abstract class Worker {
    /** @return true when the work succeeded, false when it failed */
    public abstract boolean doWork();
}
