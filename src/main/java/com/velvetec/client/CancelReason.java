package com.velvetec.client;

/** Why an app cancels a geolocation. Each reason has a string code. */
public enum CancelReason {
    USER_CANCELLED("USER_CANCELLED"),
    TIMEOUT("TIMEOUT"),
    APP_IN_BACKGROUND("APP_IN_BACKGROUND"),
    OTHER("OTHER");

    private final String code;

    CancelReason(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * @return the reason with this code; OTHER for an unknown or null code.
     */
    public static CancelReason fromCode(String code) {
        for (CancelReason reason : values()) {
            if (reason.code.equals(code)) {
                return reason;
            }
        }
        return OTHER;
    }
}
