/*
 * Base of the client's checked exceptions; getCode returns the Error, and the exception's message
 * is that Error's message.
 */
package com.velvetec.client;

/** A client failure carrying its Error. */
public class VelveTecClientException extends Exception {
    private final Error code;

    public VelveTecClientException(Error code) {
        super(code.getMessage());
        this.code = code;
    }

    public Error getCode() {
        return code;
    }
}
