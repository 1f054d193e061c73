/*
 * A snapshot of one work request's id and state: the work manager makes a new one on each
 * live-value read, and its fields never change.
 */
package com.velvetec.workmanager.datatypes;

/** The state of one work request. */
public final class WorkInfo {
    public enum State {
        ENQUEUED,
        SUCCEEDED,
        FAILED
    }

    private final String id;
    private final State state;

    public WorkInfo(String id, State state) {
        this.id = id;
        this.state = state;
    }

    public String getId() {
        return id;
    }

    public State getState() {
        return state;
    }
}
