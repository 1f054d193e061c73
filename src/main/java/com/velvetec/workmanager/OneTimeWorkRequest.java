/*
 * Builds one-time work requests for a worker class. Each build() makes a new request with its own
 * random id, so two builds from one builder are different requests.
 */
package com.velvetec.workmanager;

/** Work that runs once. */
public final class OneTimeWorkRequest extends WorkRequest {
    private OneTimeWorkRequest(Class<? extends Worker> workerClass) {
        super(workerClass);
    }

    public static final class Builder {
        private final Class<? extends Worker> workerClass;

        public Builder(Class<? extends Worker> workerClass) {
            this.workerClass = workerClass;
        }

        public OneTimeWorkRequest build() {
            return new OneTimeWorkRequest(workerClass);
        }
    }
}
