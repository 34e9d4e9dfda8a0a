// Stand-in for the Google Play licensing library, which no registry serves: only what ABMIntroActivity calls.
package com.google.android.vending.licensing;

/** Would bind the policy's stored answers to salt, application and device; the stand-in policy stores none. */
public class AESObfuscator {
    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
    }
}
