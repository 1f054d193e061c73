/*
 * Stand-in for the SafetyNet API of Google Play services, which no registry here serves. It does
 * no device check: it answers an unsigned JWS-shaped string carrying the nonce and the package name.
 */
package com.google.android.gms.safetynet;

import com.google.android.gms.tasks.Task;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public final class SafetyNetClient {
    private final String packageName;

    SafetyNetClient(String packageName) {
        this.packageName = packageName;
    }

    public Task<SafetyNetApi.AttestationResponse> attest(byte[] nonce, String apiKey) {
        if (apiKey == null || apiKey.trim().isEmpty()) {
            return new Task<>(null, new IllegalArgumentException("No API key"));
        }
        String payload = "{\"nonce\":\"" + Base64.getEncoder().encodeToString(nonce)
                + "\",\"apkPackageName\":\"" + packageName
                + "\",\"timestampMs\":" + System.currentTimeMillis() + "}";
        String jws = encode("{\"alg\":\"none\"}") + "." + encode(payload) + ".";
        return new Task<>(new SafetyNetApi.AttestationResponse(jws), null);
    }

    private static String encode(String json) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(json.getBytes(StandardCharsets.UTF_8));
    }
}
