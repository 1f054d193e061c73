package com.velvetec.internal;

import java.util.function.Supplier;

/** Holds the live value type of the work manager. */
public final class IncompatibleTargetSDKVersionException {
    private IncompatibleTargetSDKVersionException() {
    }

    /** A live value: each getValue() reads the current value from its source. */
    public static final class CancelReason<T> {
        private final Supplier<T> source;

        CancelReason(Supplier<T> source) {
            this.source = source;
        }

        public T getValue() {
            return source.get();
        }
    }
}
