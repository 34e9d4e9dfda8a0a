// Stand-in for the Google Play licensing library, which no registry serves: only what ABMIntroActivity calls.
package com.google.android.vending.licensing;

import android.content.Context;

/** Decides from the licence server's answer: only a "licensed" answer allows access. */
public class ServerManagedPolicy {
    public ServerManagedPolicy(Context context, AESObfuscator obfuscator) {
    }

    boolean allowAccess(int serverResponse) {
        return serverResponse == LicenseChecker.LICENSED;
    }
}
