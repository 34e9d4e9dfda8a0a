// Stand-in for the Google Play licensing library, which no registry serves: only what ABMIntroActivity calls.
// No licence server can be reached here: the server stand-in always answers NOT_LICENSED.
package com.google.android.vending.licensing;

import android.content.Context;

/** Asks the licence server and hands its policy's decision to the callback. */
public class LicenseChecker {
    static final int LICENSED = 0x0;
    static final int NOT_LICENSED = 0x1;

    private final ServerManagedPolicy policy;

    public LicenseChecker(Context context, ServerManagedPolicy policy, String encodedPublicKey) {
        this.policy = policy;
    }

    public synchronized void checkAccess(LicenseCheckerCallback callback) {
        int response = askLicenseServer();
        if (policy.allowAccess(response)) {
            callback.allow(response);
        } else {
            callback.dontAllow(response);
        }
    }

    /** The licence server stand-in: it refuses every application. */
    private int askLicenseServer() {
        return NOT_LICENSED;
    }

    public synchronized void onDestroy() {
    }
}
