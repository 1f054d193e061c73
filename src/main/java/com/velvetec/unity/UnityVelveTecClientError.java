/*
 * A read-only result of a bridge call holding a numeric code, a message and a retry flag, set once
 * in the constructor through private setters.
 */
package com.velvetec.unity;

@SuppressWarnings("unused")
public class UnityVelveTecClientError {
    private int errorCode;
    private String message;
    private boolean needRetry;

    /**
     * Success is signalled by Error.NONE's code, not by a null result.
     */
    public UnityVelveTecClientError(int errorCode, String message, boolean needRetry) {
        setErrorCode(errorCode);
        setMessage(message);
        setNeedRetry(needRetry);
    }

    public int getErrorCode() {
        return errorCode;
    }

    private void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getMessage() {
        return message;
    }

    private void setMessage(String message) {
        this.message = message;
    }

    public boolean isNeedRetry() {
        return needRetry;
    }

    private void setNeedRetry(boolean needRetry) {
        this.needRetry = needRetry;
    }
}
