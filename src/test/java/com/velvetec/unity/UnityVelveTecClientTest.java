/*
 * Tests the Unity bridge over a real VelveTecClient inside Robolectric, with the device faked
 * through shadows for permissions, Bluetooth, location, app ops and connectivity. setUp clears the
 * client singleton, builds a fresh bridge, and records every listener callback as a string in
 * events. It then requires init and setLicense to succeed. Geolocation results come from a work
 * thread, so a test calls runWork after a request and only then reads events, usually through
 * onlyEvent. Boolean callbacks answer with servicesAnswer, which a test may swap for a lambda with
 * side effects.
 */
package com.velvetec.unity;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.BLUETOOTH_CONNECT;
import static android.Manifest.permission.BLUETOOTH_SCAN;
import static android.location.LocationManager.GPS_PROVIDER;
import static android.location.LocationManager.NETWORK_PROVIDER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;

import com.velvetec.client.Error;
import com.velvetec.client.VelveTecClient;
import com.velvetec.internal.GeorequestXMLOmittedException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class UnityVelveTecClientTest {
    private final List<String> events = new ArrayList<>();
    /**
     * Defaults to false, so a disabled-services question fails the geolocation unless a test
     * replaces this supplier.
     */
    private BooleanSupplier servicesAnswer = () -> false;
    private Activity activity;
    private ShadowLocationManager locations;
    private UnityVelveTecClient bridge;

    @Before
    public void setUp() {
        // Clearing the singleton means getInstance builds a new client, so no licence, listener or
        // updating state leaks from one test into the next.
        ReflectionHelpers.setStaticField(VelveTecClient.class, "instance", null);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Every permission and Bluetooth start out granted and on, so a plain geolocation emits no
        // Bluetooth notices; tests then deny or disable one thing at a time.
        shadowOf(activity.getApplication()).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, BLUETOOTH_SCAN, BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        locations = shadowOf(activity.getSystemService(LocationManager.class));
        locations.setProviderEnabled(NETWORK_PROVIDER, true);
        bridge = new UnityVelveTecClient(activity);
        // Records each callback as its name and arguments; answers onLocationServicesDisabled with servicesAnswer
        bridge.setUnityVelveTecClientListener((UnityVelveTecClientListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{UnityVelveTecClientListener.class}, (proxy, method, args) -> {
                    events.add(method.getName() + " " + Arrays.toString(args));
                    return method.getReturnType() == boolean.class ? servicesAnswer.getAsBoolean() : null;
                }));
        // init must come before setLicense; errorsAreFlattened shows that a client without a
        // licence rejects startUpdating.
        assertEquals(Error.NONE.getCode(), bridge.init().getErrorCode());
        assertEquals(Error.NONE.getCode(), bridge.setLicense("LICENSE-1234").getErrorCode());
    }

    /**
     * Longitude is always 2.5, so the assertions identify a fix by its latitude and provider; the
     * time decides which of two fixes is the later.
     */
    private void fix(String provider, double latitude, long time) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(2.5);
        location.setTime(time);
        locations.simulateLocation(location);
    }

    // Waits, with a bound, for the work manager's thread, then runs what it posted to the main thread
    private void runWork() throws InterruptedException {
        // The private field workManager is read by reflection, and its type name is used as it
        // stands.
        GeorequestXMLOmittedException workManager = ReflectionHelpers.getField(VelveTecClient.getInstance(activity), "workManager");
        CountDownLatch done = new CountDownLatch(1);
        workManager.getCode().CancelReason(done::countDown);
        // If the latch does not open within 10 seconds, the assertion fails the test instead of
        // letting it hang.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        // Idling only after the wait matters: the callbacks the work posted reach events only when
        // the main looper runs them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Matches the listener's record of an error callback, for example event("onStopUpdating",
     * NONE) gives "onStopUpdating [0, Updating stopped, false]".
     */
    private static String event(String callback, Error error) {
        return callback + " [" + error.getCode() + ", " + error.getMessage() + ", " + error.isNeedRetry() + "]";
    }

    private String onlyEvent() {
        // The failure message shows the whole list, and removing the entry leaves events empty for
        // the next check.
        assertEquals(events.toString(), 1, events.size());
        return events.remove(0);
    }

    @Test
    public void initRegistersTheBridgeAsListener() {
        VelveTecClient client = VelveTecClient.getInstance(activity);
        // init must register the bridge as all three of these listeners on the client singleton.
        for (String listener : new String[]{"eventListener", "deviceConfigListener", "stopUpdatingListener"}) {
            assertEquals(bridge, ReflectionHelpers.getField(client, listener));
        }
    }

    @Test
    public void geolocationCarriesIdentityCustomFieldsAndLocation() throws Exception {
        fix(GPS_PROVIDER, 1.5, 1000);
        // The network fix has the earlier time (500 against 1000), and the XML is expected to
        // report the GPS fix with latitude 1.5.
        fix(NETWORK_PROVIDER, 9.5, 500);
        bridge.setUserId("user-1");
        bridge.setUserPhoneNumber("+100");
        bridge.setGeolocationReason("login");
        bridge.setUserSessionID("session-1");
        bridge.putCustomField("level", "7");
        bridge.putCustomField("gone", "x");
        // A removed field must read back as null and must not reach the XML, as the check on
        // "gone" below shows.
        bridge.removeCustomField("gone");
        assertEquals("7", bridge.getCustomField("level"));
        assertNull(bridge.getCustomField("gone"));

        assertEquals(Error.NONE.getCode(), bridge.requestGeolocation().getErrorCode());
        assertTrue(bridge.isGeolocationInProgress());
        // Read while the request is in progress; the resulting XML must carry the same value in
        // its requestId attribute.
        String requestId = bridge.getRequestUUID();
        runWork();

        // The single event is the success callback whose argument is the request XML, so the
        // checks below search that one string.
        String xml = onlyEvent();
        assertFalse(bridge.isGeolocationInProgress());
        for (String part : new String[]{"requestId=\"" + requestId, "<userId>user-1<", "<phoneNumber>+100<", "<reason>login<",
                "<sessionId>session-1<", "name=\"level\">7<", "provider=\"gps\"", "latitude=\"1.5\"", "longitude=\"2.5\""}) {
            assertTrue(part, xml.contains(part));
        }
        // Without a SafetyNet API key the XML carries no attestation.
        assertFalse(xml.contains("gone") || xml.contains("attestation"));

        assertEquals("user-1 +100 login", bridge.getUserId() + " " + bridge.getUserPhoneNumber() + " " + bridge.getGeolocationReason());
        bridge.invalidateUserSession();
        // invalidateUserSession clears the current session id, which was set above.
        assertNull(bridge.getCurrentUserSessionID());
    }

    @Test
    public void licenceIsRefusedWhenBlankOrWhileBusy() throws Exception {
        // A licence of only spaces is rejected as a bad format, just like an empty one.
        assertEquals(Error.INVALID_LICENSE_FORMAT.getCode(), bridge.setLicense(" ").getErrorCode());
        fix(GPS_PROVIDER, 1.5, 1000);
        bridge.startUpdating();
        // startUpdating begins a geolocation at once, so until the work finishes, both a new
        // licence and a new request get GEOLOCATION_IN_PROGRESS.
        assertEquals(Error.GEOLOCATION_IN_PROGRESS.getCode(), bridge.setLicense("LICENSE-1234").getErrorCode());
        assertEquals(Error.GEOLOCATION_IN_PROGRESS.getCode(), bridge.requestGeolocation().getErrorCode());
        runWork();
        // Once that geolocation is done, updating is still on, so the refusal changes to
        // IS_UPDATING_LOCATION.
        assertEquals(Error.IS_UPDATING_LOCATION.getCode(), bridge.setLicense("LICENSE-1234").getErrorCode());
    }

    @Test
    public void errorsAreFlattened() {
        // A bridge that was never initialised answers UNEXPECTED instead of reaching the client.
        assertEquals(Error.UNEXPECTED.getCode(), new UnityVelveTecClient(activity).requestGeolocation().getErrorCode());

        // Dropping the singleton after init leaves a new client with no licence; bridge.init
        // registers the bridge with it again.
        ReflectionHelpers.setStaticField(VelveTecClient.class, "instance", null);
        bridge.init();
        UnityVelveTecClientError noLicence = bridge.startUpdating();
        assertEquals(Error.INVALID_LICENSE_FORMAT.getCode(), noLicence.getErrorCode());
        assertEquals(Error.INVALID_LICENSE_FORMAT.getMessage(), noLicence.getMessage());
        // The error's code, message and retry flag are copied into the Unity error, and a refused
        // start leaves updating off.
        assertFalse(noLicence.isNeedRetry() || bridge.isUpdating());
    }

    @Test
    public void geolocationFailures() throws Exception {
        // No fix was simulated in this test, so the geolocation fails with LOCATION_NOT_AVAILABLE.
        bridge.requestGeolocation();
        runWork();
        assertEquals(event("onGeolocationFailed", Error.LOCATION_NOT_AVAILABLE), onlyEvent());

        shadowOf(activity.getApplication()).denyPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        bridge.requestGeolocation();
        runWork();
        assertEquals(event("onGeolocationFailed", Error.LOCATION_PERMISSION_NOT_GRANTED), onlyEvent());

        // Updating with location permissions denied ends through onStopUpdating, not
        // onGeolocationFailed, and turns updating off.
        bridge.startUpdating();
        runWork();
        assertEquals(event("onStopUpdating", Error.LOCATION_PERMISSION_NOT_GRANTED), onlyEvent());
        assertFalse(bridge.isUpdating());
    }

    @Test
    public void delayedGeolocationWaitsForItsDelay() throws Exception {
        fix(GPS_PROVIDER, 1.5, 1000);
        bridge.requestGeolocation(5);
        // Four seconds into the five-second delay, runWork must find nothing delivered and the
        // request still in progress; one more second completes it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        runWork();
        assertTrue(events.isEmpty() && bridge.isGeolocationInProgress());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        runWork();
        assertTrue(onlyEvent().startsWith("onGeolocationAvailable"));
    }

    @Test
    public void updatingGeolocatesOnEachFixUntilStopped() throws Exception {
        fix(GPS_PROVIDER, 1.5, 1000);
        assertEquals(Error.NONE.getCode(), bridge.startUpdating().getErrorCode());
        assertTrue(bridge.isUpdating());
        // The first geolocation of an update session runs right away on the fix that already
        // exists.
        runWork();
        assertTrue(onlyEvent().contains("latitude=\"1.5\""));

        fix(GPS_PROVIDER, 3.5, 2000);
        // Idling delivers the new fix to the client's location listener, and only then is the next
        // geolocation queued for runWork.
        shadowOf(Looper.getMainLooper()).idle();
        runWork();
        assertTrue(onlyEvent().contains("latitude=\"3.5\""));

        bridge.stopUpdating();
        // stopUpdating reports at once with code 0 and no retry, so no runWork is needed.
        assertEquals("onStopUpdating [0, Updating stopped, false]", onlyEvent());
        assertFalse(bridge.isUpdating());
    }

    @Test
    public void cancelledGeolocationDeliversNothing() throws Exception {
        bridge.cancelCurrentGeolocation("TIMEOUT", "nothing");
        // With nothing in progress, cancelling reports false and no XML.
        assertEquals("onGeolocationCancellationFinished [false, null]", onlyEvent());

        // Cancelled while it works: from the question that the geolocation asks on its thread
        fix(NETWORK_PROVIDER, 9.5, 500);
        // With GPS off, the geolocation asks onLocationServicesDisabled on its work thread, and
        // this supplier cancels the request from inside that call before letting it continue.
        locations.setProviderEnabled(GPS_PROVIDER, false);
        servicesAnswer = () -> {
            bridge.cancelCurrentGeolocation("no-such-code", "too slow");
            return true;
        };
        bridge.requestGeolocation();
        String requestId = bridge.getRequestUUID();
        runWork();
        assertEquals("onLocationServicesDisabled [true, false]", events.remove(0));
        String cancelled = onlyEvent();
        // The reason code "no-such-code" comes out as reason OTHER, and the message and request id
        // are carried into the cancellation XML.
        assertTrue(cancelled, cancelled.startsWith("onGeolocationCancellationFinished [true") && cancelled.contains(requestId)
                && cancelled.contains("<reason>OTHER<") && cancelled.contains("<message>too slow<"));
        assertFalse(bridge.isGeolocationInProgress());
    }

    @Test
    public void disabledLocationServicesAskTheListener() throws Exception {
        fix(NETWORK_PROVIDER, 9.5, 500);
        locations.setProviderEnabled(GPS_PROVIDER, false);
        bridge.requestGeolocation();
        runWork();
        // With the default answer false, the services question is followed by a failure with
        // LOCATION_SERVICES_DISABLED.
        assertEquals(Arrays.asList("onLocationServicesDisabled [true, false]", event("onGeolocationFailed", Error.LOCATION_SERVICES_DISABLED)), events);

        events.clear();
        // Answering true lets the geolocation go on, and it succeeds with the network fix.
        servicesAnswer = () -> true;
        bridge.requestGeolocation();
        runWork();
        assertEquals("onLocationServicesDisabled [true, false]", events.remove(0));
        assertTrue(onlyEvent().contains("provider=\"network\""));
    }

    @Test
    public void bluetoothNoticesOnlyInform() throws Exception {
        fix(GPS_PROVIDER, 1.5, 1000);
        // A disabled adapter only triggers a notice callback before the geolocation succeeds as
        // usual.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        bridge.requestGeolocation();
        runWork();
        assertTrue(events.remove(0).startsWith("onBluetoothDisable"));
        assertTrue(onlyEvent().startsWith("onGeolocationAvailable"));

        // Denying only BLUETOOTH_SCAN is enough to trigger the permission notice.
        shadowOf(activity.getApplication()).denyPermissions(BLUETOOTH_SCAN);
        bridge.requestGeolocation();
        runWork();
        assertTrue(events.remove(0).startsWith("onBluetoothPermissionNotGranted"));
        assertTrue(onlyEvent().startsWith("onGeolocationAvailable"));
    }

    @Test
    public void safetyNetAttestsWithTheRequestIdAsNonce() throws Exception {
        fix(GPS_PROVIDER, 1.5, 1000);
        bridge.setSafetyNetApiKey("api-key");
        bridge.requestGeolocation();
        // The expected nonce is the Base64 of the request UUID's UTF-8 bytes, computed before
        // runWork.
        String nonce = Base64.getEncoder().encodeToString(bridge.getRequestUUID().getBytes(StandardCharsets.UTF_8));
        runWork();
        String xml = onlyEvent();
        // 13 is the length of "<attestation>", so the substring is the JWS between the tags.
        String jws = xml.substring(xml.indexOf("<attestation>") + 13, xml.indexOf("</attestation>"));
        // A JWS has three dot-separated parts; part 1 is the URL-safe Base64 payload that holds
        // the nonce.
        String payload = new String(Base64.getUrlDecoder().decode(jws.split("\\.")[1]), StandardCharsets.UTF_8);
        assertTrue(payload, payload.contains(nonce));

        // An empty key makes the attestation fail, and the whole geolocation fails with
        // ATTESTATION_FAILED.
        bridge.setSafetyNetApiKey("");
        bridge.requestGeolocation();
        runWork();
        assertEquals(event("onGeolocationFailed", Error.ATTESTATION_FAILED), onlyEvent());
    }

    @Test
    public void appUsagePermissionAndSettings() {
        ShadowAppOpsManager appOps = shadowOf(activity.getSystemService(AppOpsManager.class));
        // hasAppUsagePermission follows the GET_USAGE_STATS app-op mode for this uid and package:
        // IGNORED reads as false and ALLOWED as true.
        appOps.setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_IGNORED);
        assertFalse(bridge.hasAppUsagePermission());
        appOps.setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ALLOWED);
        assertTrue(bridge.hasAppUsagePermission());

        bridge.showAppUsageSettings();
        Intent started = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, started.getAction());
        // Settings are opened with FLAG_ACTIVITY_NEW_TASK set.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    private String requested() {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Gives the request code followed by the permissions in the order they were requested, for
        // example "8" and then the coarse and fine location permissions.
        return request.requestCode + " " + String.join(" ", request.requestedPermissions);
    }

    @Test
    public void permissionHelpersAndVersions() {
        String location = ACCESS_COARSE_LOCATION + " " + ACCESS_FINE_LOCATION;
        String bluetooth = BLUETOOTH_SCAN + " " + BLUETOOTH_CONNECT;
        UnityVelveTecClient.requestNecessaryPermissions(activity, 7);
        // The full request lists the location pair first and the Bluetooth pair after it, under
        // one request code.
        assertEquals("7 " + location + " " + bluetooth, requested());
        UnityVelveTecClient.requestLocationPermissions(activity, 8);
        assertEquals("8 " + location, requested());
        UnityVelveTecClient.requestBluetoothPermissions(activity, 9);
        assertEquals("9 " + bluetooth, requested());

        assertTrue(UnityVelveTecClient.isForegroundLocationPermissionsGranted(activity) && UnityVelveTecClient.isBluetoothPermissionsGranted(activity));
        shadowOf(activity.getApplication()).denyPermissions(ACCESS_FINE_LOCATION, BLUETOOTH_CONNECT);
        // Denying one permission of each pair is enough to make both checks false.
        assertFalse(UnityVelveTecClient.isForegroundLocationPermissionsGranted(activity) || UnityVelveTecClient.isBluetoothPermissionsGranted(activity));
        assertTrue(UnityVelveTecClient.hasAndroid6() && UnityVelveTecClient.hasAndroid10() && UnityVelveTecClient.hasAndroid12());
    }

    private LinkProperties addresses(String... addresses) {
        LinkProperties properties = new LinkProperties();
        for (String address : addresses) {
            properties.addLinkAddress(new LinkAddress(address));
        }
        return properties;
    }

    @Test
    public void myIpReportsTheActiveNetworksAddress() {
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        ShadowConnectivityManager shadow = shadowOf(connectivity);
        // With an IPv6 link-local address and an IPv4 address both present, the IPv4 address is
        // the one expected in the report.
        shadow.setLinkProperties(connectivity.getActiveNetwork(), addresses("fe80::1/64", "192.0.2.20/24"));
        bridge.startMyIpService();
        assertTrue(bridge.isMyIpServiceRunning());
        // Starting the service reports the current address at once, with no looper idling needed.
        assertEquals("onMyIpSuccess [192.0.2.20]", onlyEvent());

        bridge.ackMyIpSuccess();
        ConnectivityManager.NetworkCallback callback = shadow.getNetworkCallbacks().iterator().next();
        callback.onLinkPropertiesChanged(connectivity.getActiveNetwork(), null);
        // After the ack, a change callback with unchanged addresses reports nothing; only the new
        // address below produces another success.
        assertTrue(events.isEmpty());
        shadow.setLinkProperties(connectivity.getActiveNetwork(), addresses("192.0.2.21/24"));
        callback.onLinkPropertiesChanged(connectivity.getActiveNetwork(), null);
        assertEquals("onMyIpSuccess [192.0.2.21]", onlyEvent());

        shadow.setActiveNetworkInfo(null);
        callback.onLost(null);
        String failure = onlyEvent();
        // With no active network, the failure carries the NO_NETWORK code, and its last argument
        // must not be 0.
        assertTrue(failure, failure.startsWith("onMyIpFailure [" + Error.NO_NETWORK.getCode() + ",") && !failure.endsWith(", 0]"));

        bridge.stopMyIpService();
        assertFalse(bridge.isMyIpServiceRunning());
        // Stopping the service also unregisters its network callback.
        assertTrue(shadow.getNetworkCallbacks().isEmpty());
    }
}
