/*
 * Runs geolocations and hands each result to the listeners on the main thread as XML. A request
 * checks that the client is idle and licensed, stamps a fresh request id, marks a geolocation in
 * progress and enqueues a GeolocationWorker. That worker runs geolocate on the work manager's
 * thread: it checks permission and location services, takes the newest last-known location, can
 * add a SafetyNet attestation, and posts the XML or an Error through deliver. deliver drops any
 * result whose id is no longer current, so a cancel or a newer request silences older work.
 * Updating mode starts another geolocation on each location update while none runs, and a separate
 * IP service reports the default network's address.
 */
package com.velvetec.client;

import android.Manifest;
import android.app.AppOpsManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.util.Xml;

import com.google.android.gms.safetynet.SafetyNet;
import com.google.android.gms.tasks.Tasks;
import com.velvetec.internal.GeorequestXMLOmittedException;
import com.velvetec.workmanager.OneTimeWorkRequest;
import com.velvetec.workmanager.Worker;

import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;
import java.io.StringWriter;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The geolocation client, one per process. Each geolocation runs as a one-time work request on the
 * embedded work manager; its result reaches the listeners on the main thread, and only while it is
 * still the current request.
 */
public class VelveTecClient implements IVelveTecClient {
    /**
     * GeolocationWorker reaches the client only through this field. Work is enqueued only by
     * instance methods, so the field is set before any worker runs.
     */
    private static VelveTecClient instance;

    private final Context context;
    /**
     * Cancellation clears every pending post on this handler at once, delayed starts and results
     * alike.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final GeorequestXMLOmittedException workManager = new GeorequestXMLOmittedException();
    private final LocationManager locationManager;
    private final ConnectivityManager connectivityManager;
    /**
     * Insertion-ordered, so fields appear in the XML in the order they were put. Any iteration
     * must hold the map's lock, as geolocationXml does.
     */
    private final Map<String, String> customFields = Collections.synchronizedMap(new LinkedHashMap<>());

    /**
     * Volatile: these are set on the caller's thread, read by geolocate on the work thread, and
     * read by deliver on the main thread.
     */
    private volatile VelveTecClientListener eventListener;
    private volatile VelveTecClientDeviceConfigListener deviceConfigListener;
    private volatile VelveTecClientStopUpdatingListener stopUpdatingListener;
    private volatile String userId;
    private volatile String userPhoneNumber;
    private volatile String geolocationReason;
    private volatile String userSessionID;
    private volatile String license;
    private volatile String safetyNetApiKey;
    /**
     * Each new request replaces this id, so work that carries an older id no longer counts as
     * current.
     */
    private volatile String requestUUID;
    private volatile boolean geolocationInProgress;
    private volatile boolean updating;
    /**
     * Runs on the main looper. A location that arrives while a geolocation runs is dropped, not
     * queued.
     */
    private final LocationListener updatesListener = location -> {
        if (updating && !geolocationInProgress) {
            startGeolocation();
        }
    };

    private VelveTecClientIpChangeListener ipChangeListener;
    private ConnectivityManager.NetworkCallback myIpCallback;
    private String lastReportedIp;
    /**
     * Last address the app acknowledged; a check that finds this address reports nothing.
     */
    private String acknowledgedIp;
    /**
     * Stays 0 until a check finds an address, and is passed along with each failure.
     */
    private long lastIpSuccessMillis;

    private VelveTecClient(Context context) {
        this.context = context;
        this.locationManager = context.getSystemService(LocationManager.class);
        this.connectivityManager = context.getSystemService(ConnectivityManager.class);
    }

    public static synchronized VelveTecClient getInstance(Context context) {
        if (instance == null) {
            instance = new VelveTecClient(context.getApplicationContext());
        }
        return instance;
    }

    public void setEventListener(VelveTecClientListener eventListener) {
        this.eventListener = eventListener;
    }

    public void setDeviceConfigEventListener(VelveTecClientDeviceConfigListener deviceConfigListener) {
        this.deviceConfigListener = deviceConfigListener;
    }

    public void setStopUpdatingListener(VelveTecClientStopUpdatingListener stopUpdatingListener) {
        this.stopUpdatingListener = stopUpdatingListener;
    }

    // region Identity and session
    public void setUserId(String userId) {
        // Identity values are read when the result XML is built on the work thread, so a change
        // made during a geolocation can show in its result.
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserPhoneNumber(String userPhoneNumber) {
        this.userPhoneNumber = userPhoneNumber;
    }

    public String getUserPhoneNumber() {
        return userPhoneNumber;
    }

    public void setGeolocationReason(String geolocationReason) {
        this.geolocationReason = geolocationReason;
    }

    public String getGeolocationReason() {
        return geolocationReason;
    }

    public void setUserSessionID(String userSessionID) {
        this.userSessionID = userSessionID;
    }

    public String getCurrentUserSessionID() {
        return userSessionID;
    }

    public void invalidateUserSession() {
        userSessionID = null;
    }

    public Map<String, String> getCustomFields() {
        // This is the live map: later results see changes, and entries with null values are
        // skipped.
        return customFields;
    }
    // endregion

    /** Only the licence's form is checked: it must not be null or blank. */
    public void setLicense(String license) throws InvalidLicenseFormatException, GeolocationInProgressException, IsUpdatingLocationException {
        // The busy checks come first, so a blank licence while busy throws the busy exception.
        // When idle, "  " trims to empty and throws InvalidLicenseFormatException.
        checkIdle();
        if (license == null || license.trim().isEmpty()) {
            throw new InvalidLicenseFormatException();
        }
        this.license = license;
    }

    public void setSafetyNetApiKey(String safetyNetApiKey) {
        this.safetyNetApiKey = safetyNetApiKey;
    }

    // region Geolocations
    public void requestGeolocation() throws VelveTecClientException {
        checkCanStart();
        startGeolocation();
    }

    /** The geolocation starts after the delay and is in progress while it waits. */
    public void requestGeolocation(int delayInSeconds) throws VelveTecClientException {
        checkCanStart();
        // The request is stamped before the wait, so a second request during the delay throws, and
        // a cancel can remove the posted start.
        newRequest();
        // Long arithmetic keeps large delays from overflowing int; a delay of 3 becomes 3000 ms.
        mainHandler.postDelayed(this::enqueueGeolocation, delayInSeconds * 1000L);
    }

    public void startUpdating() throws VelveTecClientException {
        checkCanStart();
        // Every location from every enabled provider reaches updatesListener. With no provider
        // enabled, only the first geolocation runs.
        for (String provider : enabledProviders()) {
            locationManager.requestLocationUpdates(provider, 0, 0, updatesListener, Looper.getMainLooper());
        }
        updating = true;
        startGeolocation();
    }

    public void stopUpdating() {
        if (updating) {
            // A running geolocation is not cancelled, and with updating off its failure goes to
            // the event listener.
            endUpdating(Error.NONE, "Updating stopped");
        }
    }

    public boolean isUpdating() {
        return updating;
    }

    public boolean isGeolocationInProgress() {
        return geolocationInProgress;
    }

    public String getRequestUUID() {
        return requestUUID;
    }

    /** Drops the geolocation in progress, waiting or working: it delivers nothing. */
    public void cancelCurrentGeolocation(CancelReason reason, String message, VelveTecClientGeolocationCancellationListener listener) {
        if (!geolocationInProgress) {
            listener.onGeolocationCancellationFinished(false, null);
            return;
        }
        // With the flag cleared, isCurrent is false: work that has not started stops in geolocate,
        // and work already running finishes but delivers nothing.
        geolocationInProgress = false;
        // This also drops a pending delayed start. Updating stays on, so the next location starts
        // a new geolocation.
        mainHandler.removeCallbacksAndMessages(null);
        // The listener is called at once on the caller's thread, and a null message is left out of
        // the XML.
        listener.onGeolocationCancellationFinished(true, toXml("cancellation", requestUUID, xml -> {
            element(xml, "reason", reason.getCode());
            element(xml, "message", message);
        }));
    }

    /**
     * While updating with a run active, this throws GeolocationInProgressException; between runs
     * it throws IsUpdatingLocationException.
     */
    private void checkIdle() throws GeolocationInProgressException, IsUpdatingLocationException {
        if (geolocationInProgress) {
            throw new GeolocationInProgressException();
        }
        if (updating) {
            throw new IsUpdatingLocationException();
        }
    }

    private void checkCanStart() throws VelveTecClientException {
        checkIdle();
        if (license == null) {
            throw new InvalidLicenseFormatException();
        }
    }

    private void newRequest() {
        // A fresh id makes the results of every earlier request fail isCurrent.
        requestUUID = UUID.randomUUID().toString();
        geolocationInProgress = true;
    }

    private void startGeolocation() {
        newRequest();
        enqueueGeolocation();
    }

    private void enqueueGeolocation() {
        workManager.beginWith(Collections.singletonList(new OneTimeWorkRequest.Builder(GeolocationWorker.class).build())).enqueue();
    }

    private boolean isCurrent(String id) {
        // The id check drops the work of a replaced request; the flag check drops work after a
        // cancel or a delivered result.
        return geolocationInProgress && id.equals(requestUUID);
    }

    // Runs on the main thread, and only while the request is still current
    private void deliver(String id, Runnable callback) {
        // Currency is checked when the post runs, so a cancel made in between silences the
        // callback.
        mainHandler.post(() -> {
            if (isCurrent(id)) {
                callback.run();
            }
        });
    }

    private boolean fail(String id, Error error) {
        // While updating, a failure goes to the stop listener: LOCATION_NOT_AVAILABLE, for
        // example, becomes onStopUpdating(LOCATION_NOT_AVAILABLE, "No location is available").
        // Otherwise the event listener gets it.
        deliver(id, () -> {
            geolocationInProgress = false;
            if (updating) {
                endUpdating(error, error.getMessage());
            } else {
                eventListener.onGeolocationFailed(error, error.getMessage());
            }
        });
        return false;
    }

    private void endUpdating(Error error, String message) {
        // The flag is cleared first so a location already queued on the main looper starts
        // nothing. A stop listener must be set before this runs.
        updating = false;
        locationManager.removeUpdates(updatesListener);
        stopUpdatingListener.onStopUpdating(error, message);
    }

    private boolean isGranted(String permission) {
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    private List<String> enabledProviders() {
        List<String> providers = new ArrayList<>();
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (locationManager.isProviderEnabled(provider)) {
                providers.add(provider);
            }
        }
        return providers;
    }

    /** Runs the current geolocation on the work manager's thread. */
    public static final class GeolocationWorker extends Worker {
        @Override
        public boolean doWork() {
            // The class is static nested with a public implicit constructor, so the work manager
            // can build it reflectively. It takes the id that is current when it runs, not the id
            // at enqueue time.
            return instance.geolocate(instance.requestUUID);
        }
    }

    private boolean geolocate(String id) {
        // A cancelled or replaced request ends here with no callback and a FAILED work state.
        if (!isCurrent(id)) {
            return false;
        }
        if (!isGranted(Manifest.permission.ACCESS_FINE_LOCATION) && !isGranted(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            return fail(id, Error.LOCATION_PERMISSION_NOT_GRANTED);
        }
        // Bluetooth notices never stop the geolocation. They are posted first, so they reach the
        // main thread before the result.
        notifyBluetooth(id);

        List<String> providers = enabledProviders();
        Set<LocationServiceType> disabled = EnumSet.noneOf(LocationServiceType.class);
        if (!providers.contains(LocationManager.GPS_PROVIDER)) {
            disabled.add(LocationServiceType.GPS_LOCATION);
        }
        if (!providers.contains(LocationManager.NETWORK_PROVIDER)) {
            disabled.add(LocationServiceType.WIFI_AND_MOBILE_NETWORK_LOCATION);
        }
        // Without a config listener, any disabled service fails the geolocation. A listener that
        // returns true lets it go on: GPS off with network on uses the network location, and both
        // off leads to LOCATION_NOT_AVAILABLE.
        if (!disabled.isEmpty() && (deviceConfigListener == null || !deviceConfigListener.onLocationServicesDisabled(disabled))) {
            return fail(id, Error.LOCATION_SERVICES_DISABLED);
        }

        Location location = null;
        // No new location is requested; the newest last-known location wins, and the strict >
        // keeps GPS, the earlier provider, on equal times.
        for (String provider : providers) {
            Location last = locationManager.getLastKnownLocation(provider);
            if (last != null && (location == null || last.getTime() > location.getTime())) {
                location = last;
            }
        }
        if (location == null) {
            return fail(id, Error.LOCATION_NOT_AVAILABLE);
        }

        String attestation = null;
        if (safetyNetApiKey != null) {
            // The request id's UTF-8 bytes are the nonce. Tasks.await blocks this work thread, and
            // any exception becomes ATTESTATION_FAILED.
            try {
                attestation = Tasks.await(SafetyNet.getClient(context).attest(id.getBytes(StandardCharsets.UTF_8), safetyNetApiKey)).getJwsResult();
            } catch (Exception e) {
                return fail(id, Error.ATTESTATION_FAILED);
            }
        }

        String result = geolocationXml(id, location, attestation);
        deliver(id, () -> {
            geolocationInProgress = false;
            eventListener.onGeolocationAvailable(result);
        });
        // Returns true even if deliver later drops the result; the value only sets the work state.
        return true;
    }

    private void notifyBluetooth(String id) {
        if (!(eventListener instanceof VelveTecClientBluetoothListener)) {
            return;
        }
        VelveTecClientBluetoothListener listener = (VelveTecClientBluetoothListener) eventListener;
        BluetoothManager bluetoothManager = context.getSystemService(BluetoothManager.class);
        BluetoothAdapter adapter = bluetoothManager == null ? null : bluetoothManager.getAdapter();
        // From Android 12 both the scan and connect permissions are needed. A missing one is
        // reported in place of the adapter state.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && !(isGranted(Manifest.permission.BLUETOOTH_SCAN) && isGranted(Manifest.permission.BLUETOOTH_CONNECT))) {
            deliver(id, () -> listener.onBluetoothPermissionNotGranted("Bluetooth scan and connect permissions are not granted"));
        } else if (adapter == null || !adapter.isEnabled()) {
            deliver(id, () -> listener.onBluetoothDisable("Bluetooth is disabled"));
        }
    }

    private String geolocationXml(String id, Location location, String attestation) {
        // Unset identity fields are left out, customFields is written even when empty, and the
        // location time is in milliseconds since the epoch.
        return toXml("geolocation", id, xml -> {
            element(xml, "userId", userId);
            element(xml, "phoneNumber", userPhoneNumber);
            element(xml, "reason", geolocationReason);
            element(xml, "sessionId", userSessionID);
            xml.startTag(null, "customFields");
            synchronized (customFields) {
                for (Map.Entry<String, String> field : customFields.entrySet()) {
                    if (field.getValue() != null) {
                        xml.startTag(null, "field").attribute(null, "name", field.getKey()).text(field.getValue()).endTag(null, "field");
                    }
                }
            }
            xml.endTag(null, "customFields");
            xml.startTag(null, "location")
                    .attribute(null, "provider", location.getProvider())
                    .attribute(null, "latitude", String.valueOf(location.getLatitude()))
                    .attribute(null, "longitude", String.valueOf(location.getLongitude()))
                    .attribute(null, "accuracy", String.valueOf(location.getAccuracy()))
                    .attribute(null, "time", String.valueOf(location.getTime()))
                    .endTag(null, "location");
            element(xml, "attestation", attestation);
        });
    }

    private interface XmlBody {
        void write(XmlSerializer xml) throws IOException;
    }

    private static String toXml(String root, String requestId, XmlBody body) {
        try {
            XmlSerializer xml = Xml.newSerializer();
            StringWriter writer = new StringWriter();
            xml.setOutput(writer);
            // No startDocument call is made, so no XML declaration is written and the output
            // starts at the root tag.
            xml.startTag(null, root).attribute(null, "requestId", requestId);
            body.write(xml);
            xml.endTag(null, root).endDocument();
            return writer.toString();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    // Writes an element only for a value that is set
    private static void element(XmlSerializer xml, String name, String value) throws IOException {
        if (value != null) {
            xml.startTag(null, name).text(value).endTag(null, name);
        }
    }
    // endregion

    // region App usage permission
    public boolean hasAppUsagePermission() {
        AppOpsManager appOps = context.getSystemService(AppOpsManager.class);
        return appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.getPackageName()) == AppOpsManager.MODE_ALLOWED;
    }

    public void showAppUsageSettings() {
        // NEW_TASK is needed because an application context, not an activity, starts the settings
        // screen.
        context.startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
    // endregion

    // region My IP
    // Checks now, and on each change of the default network's link properties (they follow each new network) or its loss
    public synchronized void startMyIpService(VelveTecClientIpChangeListener listener) {
        // The listener is replaced on each call, but the callback is registered only once, so
        // callbacks don't stack.
        ipChangeListener = listener;
        if (myIpCallback == null) {
            myIpCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onLost(Network network) {
                    checkMyIp();
                }

                @Override
                public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
                    checkMyIp();
                }
            };
            connectivityManager.registerDefaultNetworkCallback(myIpCallback);
        }
        // Checks at once; a first call without a network fails with a last-success time of 0.
        checkMyIp();
    }

    public synchronized void stopMyIpService() {
        if (myIpCallback != null) {
            connectivityManager.unregisterNetworkCallback(myIpCallback);
            myIpCallback = null;
        }
    }

    public synchronized boolean isMyIpServiceRunning() {
        return myIpCallback != null;
    }

    public synchronized void ackMyIpSuccess() {
        // For example, after A is reported and acknowledged, a later A stays silent and B is
        // reported. A return to A also stays silent while B is unacknowledged.
        acknowledgedIp = lastReportedIp;
    }

    // Reports the active network's first IPv4 address, else its first address
    private synchronized void checkMyIp() {
        Network network = connectivityManager.getActiveNetwork();
        LinkProperties properties = network == null ? null : connectivityManager.getLinkProperties(network);
        InetAddress address = null;
        if (properties != null) {
            for (LinkAddress linkAddress : properties.getLinkAddresses()) {
                // Keeps the first address and replaces it only with the first IPv4 address when it
                // holds none: [IPv6 a, IPv4 b, IPv4 c] gives b.
                if (address == null || (linkAddress.getAddress() instanceof Inet4Address && !(address instanceof Inet4Address))) {
                    address = linkAddress.getAddress();
                }
            }
        }
        if (address == null) {
            // No active network, no link properties or no address all report NO_NETWORK with the
            // last success time.
            ipChangeListener.onMyIpFailure(Error.NO_NETWORK.getCode(), Error.NO_NETWORK.getMessage(), lastIpSuccessMillis);
            return;
        }
        lastIpSuccessMillis = System.currentTimeMillis();
        String ip = address.getHostAddress();
        // Until the app acknowledges, every check reports, even an address equal to the last
        // report.
        if (!ip.equals(acknowledgedIp)) {
            lastReportedIp = ip;
            ipChangeListener.onMyIpSuccess(ip);
        }
    }
    // endregion
}
