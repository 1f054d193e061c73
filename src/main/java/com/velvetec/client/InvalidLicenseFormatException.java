/*
 * Thrown for a null or blank licence, or for a start with no licence set.
 */
package com.velvetec.client;

public class InvalidLicenseFormatException extends VelveTecClientException {
    public InvalidLicenseFormatException() {
        super(Error.INVALID_LICENSE_FORMAT);
    }
}
