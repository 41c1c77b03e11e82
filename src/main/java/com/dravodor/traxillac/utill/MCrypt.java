/*
 * Turns a parameter string into AES ciphertext with a fixed key and IV, then into lowercase hex
 * for posting.
 */
package com.dravodor.traxillac.utill;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the parameters posted to the web services: AES/CBC with PKCS#5 padding, sent as hex.
 */
public class MCrypt {
    private static final String SECRET_KEY = "d5e9t6f3x9g4u1p7";
    private static final String IV = "i6v3t8r5a9x2l4c0";
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    public byte[] encrypt(String text) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(SECRET_KEY.getBytes("UTF-8"), "AES"),
                new IvParameterSpec(IV.getBytes("UTF-8")));
        // PKCS#5 pads to whole 16-byte blocks. "DRV001" (6 bytes) gives 16 bytes, and an empty
        // string still gives one full block of padding.
        return cipher.doFinal(text.getBytes("UTF-8"));
    }

    public static String bytesToHex(byte[] data) {
        char[] out = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            // The shift sign-extends negative bytes, so the mask keeps only the high nibble; byte
            // -1 (0xFF) becomes "ff".
            out[2 * i] = HEX[(data[i] >> 4) & 0xF];
            out[2 * i + 1] = HEX[data[i] & 0xF];
        }
        return new String(out);
    }
}
