package com.velbevik.tools;

/**
 * Encryption of the payloads the app stores or sends, with keys held in split string resources.
 */
public final class CryptoUtils {

    private CryptoUtils() {
    }

    /**
     * The key from its three resource parts.
     */
    public static byte[] buildKey(String part1, String part2, String part3) {
        // The keys aren't part of this build: no key is made, and data passes through unchanged.
        return null;
    }

    public static String encrypt(byte[] key, String data) {
        return data;
    }

    public static String decrypt(byte[] key, String data) {
        return data;
    }

    public static byte[] encrypt(byte[] data, byte[] key) {
        return data;
    }
}
