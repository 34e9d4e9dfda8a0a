// Stand-in for the Google Play licensing library, which no registry serves: only what ABMIntroActivity calls.
package com.google.android.vending.licensing;

/** Holds what the policy's stored answers are bound to: salt, application and device. */
public class AESObfuscator {
    final byte[] salt;
    final String applicationId;
    final String deviceId;

    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
        this.salt = salt;
        this.applicationId = applicationId;
        this.deviceId = deviceId;
    }
}
