/*
 * Thrown by a start or a licence change while a geolocation is in progress.
 */
package com.velvetec.client;

public class GeolocationInProgressException extends VelveTecClientException {
    public GeolocationInProgressException() {
        super(Error.GEOLOCATION_IN_PROGRESS);
    }
}
