/*
 * Lists the client's result codes: each Error pairs an int code with a message and a retry flag,
 * and VelveTecClientException uses that message as its own. NONE ends updating without a failure,
 * and every other constant names a failure.
 */
package com.velvetec.client;

/**
 * The client's result codes. NONE is success; every failure has its own code, message and retry
 * flag.
 */
public enum Error {
    NONE(0, "No error", false),
    UNEXPECTED(1, "Unexpected error", false),
    INVALID_LICENSE_FORMAT(2, "The licence is missing or has an invalid format", false),
    /**
     * The retry flag is set for states that can pass: a busy client, no location, a failed
     * attestation or no network.
     */
    GEOLOCATION_IN_PROGRESS(3, "A geolocation is already in progress", true),
    IS_UPDATING_LOCATION(4, "The client is updating the location", true),
    LOCATION_PERMISSION_NOT_GRANTED(5, "No location permission is granted", false),
    LOCATION_SERVICES_DISABLED(6, "Location services are disabled", false),
    LOCATION_NOT_AVAILABLE(7, "No location is available", true),
    ATTESTATION_FAILED(8, "The SafetyNet attestation failed", true),
    NO_NETWORK(9, "No active network or address", true);

    private final int code;
    private final String message;
    private final boolean needRetry;

    Error(int code, String message, boolean needRetry) {
        this.code = code;
        this.message = message;
        this.needRetry = needRetry;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public boolean isNeedRetry() {
        return needRetry;
    }
}
