/* Stand-in for the SafetyNet API of Google Play services, which no registry here serves. */
package com.google.android.gms.safetynet;

public interface SafetyNetApi {
    final class AttestationResponse {
        private final String jwsResult;

        AttestationResponse(String jwsResult) {
            this.jwsResult = jwsResult;
        }

        public String getJwsResult() {
            return jwsResult;
        }
    }
}
