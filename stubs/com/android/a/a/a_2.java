/*
 * Stand-in for com.android.a.a.a_2, the shrunk name of the AES obfuscator from Google's Play
 * licensing library (LVL), which is not on Maven Central. Only the constructor and the two calls
 * that c_2 makes. This stand-in does no encryption: values pass through as they are, and it
 * decodes nothing.
 */
package com.android.a.a;

public class a_2 {

    /**
     * Takes the same arguments as the app's obfuscator (salt, application id, device id, algorithm
     * name); without real encryption none of them is used.
     */
    public a_2(byte[] salt, String applicationId, String deviceId, String algorithm) {
    }

    /**
     * Obfuscates a value stored under key; here the value is kept as it is.
     */
    public String a(String value, String key) {
        return value;
    }

    /**
     * Reverses a(value, key); here the stored value is returned as it is.
     */
    public String b(String value, String key) {
        return value;
    }
}
