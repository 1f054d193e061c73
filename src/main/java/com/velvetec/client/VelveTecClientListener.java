package com.velvetec.client;

/** Receives the result of each geolocation, on the main thread. */
public interface VelveTecClientListener {
    void onGeolocationAvailable(String geolocationXML);
    void onGeolocationFailed(Error error, String msg);
}
