/*
 * Wraps the VelveTecClient instance that init() obtains and forwards Unity calls to it; most
 * forward unchanged. init, setLicense, requestGeolocation and startUpdating return a
 * UnityVelveTecClientError built from Error.NONE or from the caught exception. Client callbacks
 * come back through the listener methods this class implements and are passed to the stored
 * UnityVelveTecClientListener. init registers three of those listeners, and startMyIpService and
 * cancelCurrentGeolocation pass this for IP and cancellation results. Static helpers check and
 * request runtime permissions according to the device API level.
 */
package com.velvetec.unity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.velvetec.client.CancelReason;
import com.velvetec.client.Error;
import com.velvetec.client.VelveTecClient;
import com.velvetec.client.VelveTecClientBluetoothListener;
import com.velvetec.client.VelveTecClientDeviceConfigListener;
import com.velvetec.client.VelveTecClientException;
import com.velvetec.client.VelveTecClientGeolocationCancellationListener;
import com.velvetec.client.VelveTecClientIpChangeListener;
import com.velvetec.client.VelveTecClientListener;
import com.velvetec.client.VelveTecClientStopUpdatingListener;
import com.velvetec.client.GeolocationInProgressException;
import com.velvetec.client.IVelveTecClient;
import com.velvetec.client.InvalidLicenseFormatException;
import com.velvetec.client.IsUpdatingLocationException;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Bridges VelveTecClient to Unity. Calls return a UnityVelveTecClientError instead of throwing.
 * Client callbacks are forwarded to a UnityVelveTecClientListener with each Error flattened to an
 * int code and a retry flag.
 */
@SuppressWarnings("unused")
public class UnityVelveTecClient
        implements VelveTecClientListener, VelveTecClientDeviceConfigListener, VelveTecClientStopUpdatingListener,
        VelveTecClientBluetoothListener, VelveTecClientIpChangeListener,
        VelveTecClientGeolocationCancellationListener {

    /**
     * Stays null until init() succeeds; if getInstance or a listener registration throws, it may
     * be left null or only partly set up.
     */
    private VelveTecClient velveTecClient;
    private Context context;
    /**
     * Read without a null check by every callback, so it must be set before the client can deliver
     * events, or that callback throws NullPointerException.
     */
    private UnityVelveTecClientListener unityVelveTecClientListener;

    /**
     * Only stores the context; the client is not fetched until init().
     */
    public UnityVelveTecClient(Context context) {
        this.context = context;
    }

    /**
     * Must run before any other instance method. Until then velveTecClient is null, and every
     * call through it throws NullPointerException. Registers this object as the event, device
     * config and stop-updating listener.
     */
    public UnityVelveTecClientError init() {
        try {
            velveTecClient = VelveTecClient.getInstance(context);
            velveTecClient.setEventListener(this);
            velveTecClient.setDeviceConfigEventListener(this);
            velveTecClient.setStopUpdatingListener(this);
            // Success still returns an object, carrying Error.NONE's code, message and retry flag,
            // so Unity code always checks the code instead of handling a null.
            return new UnityVelveTecClientError(Error.NONE.getCode(), Error.NONE.getMessage(), Error.NONE.isNeedRetry());
        } catch (Exception e) {
            // A VelveTecClientException carries its own Error, whose code and retry flag are
            // passed through; any other exception is reported as UNEXPECTED with that exception's
            // message.
            if (e instanceof VelveTecClientException) {
                VelveTecClientException clientException = (VelveTecClientException) e;
                return new UnityVelveTecClientError(clientException.getCode().getCode(), clientException.getMessage(), clientException.getCode().isNeedRetry());
            }
            return new UnityVelveTecClientError(Error.UNEXPECTED.getCode(), e.getMessage(), Error.UNEXPECTED.isNeedRetry());
        }
    }

    public UnityVelveTecClientListener getUnityVelveTecClientListener() {
        return unityVelveTecClientListener;
    }

    public void setUnityVelveTecClientListener(UnityVelveTecClientListener unityVelveTecClientListener) {
        this.unityVelveTecClientListener = unityVelveTecClientListener;
    }

    // region Basic methods
    public void setUserId(String userId) {
        velveTecClient.setUserId(userId);
    }

    public String getUserId() {
        return velveTecClient.getUserId();
    }

    public void setUserPhoneNumber(String phoneNumber) {
        velveTecClient.setUserPhoneNumber(phoneNumber);
    }

    public String getUserPhoneNumber() {
        return velveTecClient.getUserPhoneNumber();
    }

    public void setGeolocationReason(String reason) {
        velveTecClient.setGeolocationReason(reason);
    }

    public String getGeolocationReason() {
        return velveTecClient.getGeolocationReason();
    }

    public void setUserSessionID(String userSessionID) {
        velveTecClient.setUserSessionID(userSessionID);
    }

    public String getCurrentUserSessionID() {
        return velveTecClient.getCurrentUserSessionID();
    }

    public void invalidateUserSession() {
        velveTecClient.invalidateUserSession();
    }

    /**
     * Only these three exception types are caught and converted; any other exception thrown by
     * setLicense reaches the caller, unlike init and requestGeolocation.
     */
    public UnityVelveTecClientError setLicense(String license) {
        try {
            velveTecClient.setLicense(license);
            return new UnityVelveTecClientError(Error.NONE.getCode(), Error.NONE.getMessage(), Error.NONE.isNeedRetry());
        } catch (InvalidLicenseFormatException e) {
            return new UnityVelveTecClientError(e.getCode().getCode(), e.getMessage(), e.getCode().isNeedRetry());
        } catch (GeolocationInProgressException e) {
            e.printStackTrace();
            return new UnityVelveTecClientError(e.getCode().getCode(), e.getMessage(), e.getCode().isNeedRetry());
        } catch (IsUpdatingLocationException e) {
            e.printStackTrace();
            return new UnityVelveTecClientError(e.getCode().getCode(), e.getMessage(), e.getCode().isNeedRetry());
        }
    }

    /**
     * Specify the API key needed to use the Google Safety Net API used inside of the GC client.
     *
     * @param apiKey The Google Safety Net API key
     */
    public void setSafetyNetApiKey(String apiKey) {
        velveTecClient.setSafetyNetApiKey(apiKey);
    }

    // endregion

    // region Geolocations
    public UnityVelveTecClientError requestGeolocation() {
        // Same conversion as init(): a client exception keeps its own code, and anything else
        // becomes UNEXPECTED.
        try {
            velveTecClient.requestGeolocation();
            return new UnityVelveTecClientError(Error.NONE.getCode(), Error.NONE.getMessage(), Error.NONE.isNeedRetry());
        } catch (Exception e) {
            if (e instanceof VelveTecClientException) {
                VelveTecClientException clientException = (VelveTecClientException) e;
                return new UnityVelveTecClientError(clientException.getCode().getCode(), clientException.getMessage(), clientException.getCode().isNeedRetry());
            }
            return new UnityVelveTecClientError(Error.UNEXPECTED.getCode(), e.getMessage(), Error.UNEXPECTED.isNeedRetry());
        }
    }

    public UnityVelveTecClientError requestGeolocation(int delayInSeconds) {
        try {
            // The delay is forwarded as given, with no range check here.
            velveTecClient.requestGeolocation(delayInSeconds);
            return new UnityVelveTecClientError(Error.NONE.getCode(), Error.NONE.getMessage(), Error.NONE.isNeedRetry());
        } catch (Exception e) {
            if (e instanceof VelveTecClientException) {
                VelveTecClientException clientException = (VelveTecClientException) e;
                return new UnityVelveTecClientError(clientException.getCode().getCode(), clientException.getMessage(), clientException.getCode().isNeedRetry());
            }
            return new UnityVelveTecClientError(Error.UNEXPECTED.getCode(), e.getMessage(), Error.UNEXPECTED.isNeedRetry());
        }
    }

    public UnityVelveTecClientError startUpdating() {
        try {
            velveTecClient.startUpdating();
            return new UnityVelveTecClientError(Error.NONE.getCode(), Error.NONE.getMessage(), Error.NONE.isNeedRetry());
        } catch (Exception e) {
            if (e instanceof VelveTecClientException) {
                VelveTecClientException clientException = (VelveTecClientException) e;
                return new UnityVelveTecClientError(clientException.getCode().getCode(), clientException.getMessage(), clientException.getCode().isNeedRetry());
            }
            return new UnityVelveTecClientError(Error.UNEXPECTED.getCode(), e.getMessage(), Error.UNEXPECTED.isNeedRetry());
        }
    }

    public void stopUpdating() {
        // Not wrapped in try, and returns nothing; any exception from the client reaches the
        // caller directly.
        velveTecClient.stopUpdating();
    }

    public boolean isUpdating() {
        return velveTecClient.isUpdating();
    }

    public String getRequestUUID() {
        return velveTecClient.getRequestUUID();
    }
    // endregion

    // region Custom fields
    public void putCustomField(String key, String value) {
        // Each call fetches the map from getCustomFields() and applies put, remove or get to it.
        velveTecClient.getCustomFields().put(key, value);
    }

    public void removeCustomField(String key) {
        velveTecClient.getCustomFields().remove(key);
    }

    public String getCustomField(String key) {
        return velveTecClient.getCustomFields().get(key);
    }
    // endregion

    // region App usage permission
    public boolean hasAppUsagePermission() {
        return velveTecClient.hasAppUsagePermission();
    }

    public void showAppUsageSettings() {
        velveTecClient.showAppUsageSettings();
    }
    // endregion

    public boolean isGeolocationInProgress() {
        return velveTecClient.isGeolocationInProgress();
    }

    @Override
    public void onGeolocationAvailable(String s) {
        // Callbacks run on whatever thread the client uses and are forwarded without switching
        // threads.
        getUnityVelveTecClientListener().onGeolocationAvailable(s);
    }

    @Override
    public void onGeolocationFailed(Error error, String msg) {
        // The Error is flattened to its int code and retry flag, so the Unity listener never
        // receives the Error object itself.
        getUnityVelveTecClientListener().onGeolocationFailed(error.getCode(), msg, error.isNeedRetry());
    }

    @Override
    public void onStopUpdating(Error error, String msg) {
        getUnityVelveTecClientListener().onStopUpdating(error.getCode(), msg, error.isNeedRetry());
    }

    @Override
    public void onBluetoothDisable(String msg) {
        getUnityVelveTecClientListener().onBluetoothDisable(msg);
    }

    @Override
    public void onBluetoothPermissionNotGranted(String msg) {
        getUnityVelveTecClientListener().onBluetoothPermissionNotGranted(msg);
    }

    public static void requestLocationPermissions(Activity currentActivity, int requestCode) {
        // Activity.requestPermissions and checkSelfPermission exist from API 23 (M); on older
        // devices location permissions are granted at install, so nothing is requested and no
        // result arrives.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> permissions = new ArrayList<>();
            permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
            // Android delivers the user's answer to the activity's onRequestPermissionsResult with
            // this requestCode.
            currentActivity.requestPermissions(permissions.toArray(new String[0]), requestCode);
        }
    }

    public static boolean isForegroundLocationPermissionsGranted(Activity currentActivity) {
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
             // Both coarse and fine location are required; coarse alone returns false.
             return currentActivity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                 currentActivity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
         } else {
             // Below API 23 the manifest grant is treated as enough.
             return true;
         }
    }

    /**
     * M is API 23, Q is API 29 and S is API 31.
     */
    public static boolean hasAndroid6() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean hasAndroid10() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    public static boolean hasAndroid12() { return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S; }

    @Override
    public void onMyIpSuccess(String myIp) {
        getUnityVelveTecClientListener().onMyIpSuccess(myIp);
    }

    @Override
    public void onMyIpFailure(int error, String message, long updateSinceMillis) {
        // The error stays an int here because the client already supplies it as an int, unlike the
        // Error-based callbacks.
        getUnityVelveTecClientListener().onMyIpFailure(error, message, updateSinceMillis);
    }

    public void startMyIpService() {
        // Passes this as the IP listener, so results return through onMyIpSuccess and
        // onMyIpFailure.
        velveTecClient.startMyIpService(this);
    }

    public void stopMyIpService() {
        velveTecClient.stopMyIpService();
    }

    public void ackMyIpSuccess() {
        velveTecClient.ackMyIpSuccess();
    }

    public boolean isMyIpServiceRunning() {
        return velveTecClient.isMyIpServiceRunning();
    }

    public static void requestBluetoothPermissions(Activity currentActivity, int requestCode) {
        // BLUETOOTH_SCAN and BLUETOOTH_CONNECT are runtime permissions from API 31 (S); below that
        // nothing is requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            List<String> permissions = new ArrayList<>();
            permissions.add(Manifest.permission.BLUETOOTH_SCAN);
            permissions.add(Manifest.permission.BLUETOOTH_CONNECT);
            currentActivity.requestPermissions(permissions.toArray(new String[0]), requestCode);
        }
    }

    public static boolean isBluetoothPermissionsGranted(Activity currentActivity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return currentActivity.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED &&
                currentActivity.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
        } else {
            // Below API 31 these permissions do not exist at runtime, so the check reports
            // granted.
            return true;
        }
    }

    @Override
    public void onGeolocationCancellationFinished(boolean mustShowResult, String resultXML) {
        getUnityVelveTecClientListener().onGeolocationCancellationFinished(mustShowResult, resultXML);
    }

    public void cancelCurrentGeolocation(String geolocationCancellationReasonCode, String message) {
        // The string reason code is converted with CancelReason.fromCode, and this object receives
        // the outcome through onGeolocationCancellationFinished.
        velveTecClient.cancelCurrentGeolocation(CancelReason.fromCode(geolocationCancellationReasonCode), message, this);
    }

    @Override
    public boolean onLocationServicesDisabled(Set<IVelveTecClient.LocationServiceType> locationServiceTypes) {
        // The set is reduced to two flags, and any other service type in it is not passed on. The
        // listener's return value goes back to VelveTecClient unchanged.
        boolean isGPSDisabled = locationServiceTypes.contains(IVelveTecClient.LocationServiceType.GPS_LOCATION);
        boolean isNetworkDisabled = locationServiceTypes.contains(IVelveTecClient.LocationServiceType.WIFI_AND_MOBILE_NETWORK_LOCATION);
        return getUnityVelveTecClientListener().onLocationServicesDisabled(isGPSDisabled, isNetworkDisabled);
    }

    /**
     * Puts location and, on API 31 and above, Bluetooth permissions into one request with one
     * requestCode; below API 23 the list stays empty and nothing is requested.
     */
    public static void requestNecessaryPermissions(Activity currentActivity, int requestCode) {
        List<String> permissions = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                permissions.add(Manifest.permission.BLUETOOTH_SCAN);
                permissions.add(Manifest.permission.BLUETOOTH_CONNECT);
            }
            currentActivity.requestPermissions(permissions.toArray(new String[0]), requestCode);
        }
    }

    private String getEnvironmentPrivate() {
        return "AndroidUnity";
    }
}
