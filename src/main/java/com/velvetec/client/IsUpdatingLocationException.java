/*
 * Thrown by a start or a licence change while updating is on.
 */
package com.velvetec.client;

public class IsUpdatingLocationException extends VelveTecClientException {
    public IsUpdatingLocationException() {
        super(Error.IS_UPDATING_LOCATION);
    }
}
