/*
 * Callbacks a Unity-side object implements to receive client events from UnityVelveTecClient, with
 * each Error already reduced to an int code, message and retry flag.
 */
package com.velvetec.unity;

@SuppressWarnings("unused")
public interface UnityVelveTecClientListener {
    void onGeolocationAvailable(String geolocationXML);
    void onGeolocationFailed(int errorCode, String message, boolean needRetry);
    /**
     * The returned value is handed back to VelveTecClient unchanged.
     */
    boolean onLocationServicesDisabled(boolean isGPSDisabled, boolean isNetworkDisabled);
    void onStopUpdating(int errorCode, String message, boolean needRetry);
    void onBluetoothDisable(String msg);
    void onBluetoothPermissionNotGranted(String msg);
    void onMyIpSuccess(String myIp);
    /**
     * The arguments are passed through from the client's IP callback without change.
     */
    void onMyIpFailure(int error, String message, long updateSinceMillis);
    void onGeolocationCancellationFinished(boolean mustShowResult, String resultXML);
}
