/*
 * Drives the bridge end to end on a Robolectric activity, printing results instead of asserting
 * them. It grants both location permissions, enables the network provider and simulates a GPS fix.
 * It then installs a dynamic-proxy listener that prints every callback, calls init, setLicense,
 * the user and custom-field setters and requestGeolocation, and prints the code, message and retry
 * flag each call returns. The final loop keeps the test alive until the geolocation finishes,
 * idling the main looper so that results posted there reach the listener.
 */
package com.velvetec.unity;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;

import java.lang.reflect.Proxy;
import java.util.Arrays;

/** The example: does Unity's part, with Robolectric as the device. */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    @Test
    public void run() throws InterruptedException {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The device's part: location permissions granted and a GPS fix
        shadowOf(activity.getApplication()).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        ShadowLocationManager locations = shadowOf(activity.getSystemService(LocationManager.class));
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.8584);
        fix.setLongitude(2.2945);
        fix.setTime(System.currentTimeMillis());
        locations.simulateLocation(fix);

        // Unity's part: a listener that prints every callback (in the game, a C# proxy)
        UnityVelveTecClient client = new UnityVelveTecClient(activity);
        client.setUnityVelveTecClientListener((UnityVelveTecClientListener) Proxy.newProxyInstance(
                UnityVelveTecClientListener.class.getClassLoader(), new Class<?>[]{UnityVelveTecClientListener.class},
                (proxy, method, args) -> {
                    System.out.println(method.getName() + " " + Arrays.toString(args));
                    // Any callback that returns boolean gets TRUE; returning null there would fail
                    // with NullPointerException when the proxy result is unboxed.
                    return method.getReturnType() == boolean.class ? Boolean.TRUE : null;
                }));
        print("init", client.init());
        print("setLicense", client.setLicense("GAME-LICENSE"));
        client.setUserId("player-1");
        client.putCustomField("level", "3");
        print("requestGeolocation", client.requestGeolocation());

        // Bounded at 200 rounds of 50 ms, about 10 seconds, and stops as soon as the geolocation
        // is no longer in progress.
        for (int i = 0; i < 200 && client.isGeolocationInProgress(); i++) {
            Thread.sleep(50);
            // Posted callbacks stay queued on the main looper until this runs them.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void print(String call, UnityVelveTecClientError error) {
        System.out.println(call + ": code " + error.getErrorCode() + ", message " + error.getMessage() + ", retry " + error.isNeedRetry());
    }
}
