package com.velvetec.client;

public interface VelveTecClientGeolocationCancellationListener {
    /** True with the cancellation XML when a geolocation was cancelled; false and null otherwise. */
    void onGeolocationCancellationFinished(boolean mustShowResult, String resultXML);
}
