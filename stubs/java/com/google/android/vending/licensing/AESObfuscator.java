// Stand-in for the Google Play licensing library (not served): holds what would key the cache.
package com.google.android.vending.licensing;

public class AESObfuscator {
    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
    }
}
