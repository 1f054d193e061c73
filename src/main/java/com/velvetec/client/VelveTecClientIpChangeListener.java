/*
 * Receives each reported address, or a failure with the last success time.
 */
package com.velvetec.client;

public interface VelveTecClientIpChangeListener {
    void onMyIpSuccess(String myIp);
    void onMyIpFailure(int error, String message, long updateSinceMillis);
}
