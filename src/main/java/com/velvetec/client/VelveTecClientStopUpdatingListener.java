package com.velvetec.client;

public interface VelveTecClientStopUpdatingListener {
    /** Updating has ended: Error.NONE when stopped, else the failure that ended it. */
    void onStopUpdating(Error error, String msg);
}
