/*
 * Stand-in for the SafetyNet API of Google Play services, which no registry here serves.
 * Only the members that com.velvetec.client calls. See README.md.
 */
package com.google.android.gms.safetynet;

import android.content.Context;

public final class SafetyNet {
    private SafetyNet() {
    }

    public static SafetyNetClient getClient(Context context) {
        return new SafetyNetClient(context.getPackageName());
    }
}
