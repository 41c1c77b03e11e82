// Part of the backend stand-in: the parameters' encryption, as the app's utill/MCrypt does it
// (AES/CBC with PKCS#5 padding, the key and IV that MCrypt holds, hex on the wire).
package com.dravodor.backend;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class Crypto {
    private static final byte[] KEY = "d5r8v0d9r1k2e7y4".getBytes(StandardCharsets.UTF_8);
    private static final byte[] IV = "i6v3t8r5a9x2l4c0".getBytes(StandardCharsets.UTF_8);

    private Crypto() {
    }

    private static Cipher cipher(int mode) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
        return cipher;
    }

    static String encrypt(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : cipher(Cipher.ENCRYPT_MODE).doFinal(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /** Each value decrypted; one that is not MCrypt's hex is left out, as a server could not read it. */
    static Map<String, String> decrypt(Map<String, String> form) {
        Map<String, String> plain = new HashMap<>();
        for (Map.Entry<String, String> entry : form.entrySet()) {
            try {
                String hex = entry.getValue();
                byte[] data = new byte[hex.length() / 2];
                for (int i = 0; i < data.length; i++) {
                    data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
                }
                plain.put(entry.getKey(), new String(cipher(Cipher.DECRYPT_MODE).doFinal(data), StandardCharsets.UTF_8));
            } catch (Exception e) {
                System.err.println("Not encrypted: " + entry.getKey() + "=" + entry.getValue());
            }
        }
        return plain;
    }
}
