package com.talnerio.cordovatts;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Cache keys of spoken text: the same text and voice key always give the same key.
 */
public class KeyGenerator {

    /**
     * SHA-256 in hex of the text and the voice key, joined by a separator that neither holds, so
     * ("ab", "c") and ("a", "bc") differ.
     */
    public static String generateKey(String text, String voiceKey) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest((text + "\u0000" + voiceKey).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
