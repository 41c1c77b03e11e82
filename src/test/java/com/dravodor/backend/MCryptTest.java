/*
 * Encrypts sample strings with MCrypt, checks that the hex is made of whole 32-character blocks,
 * and decrypts each through the backend's Crypto.decrypt to confirm the round trip.
 */
package com.dravodor.backend;

import com.dravodor.traxillac.utill.MCrypt;

import org.junit.Test;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The app's parameter encryption, read back as the backend stand-in reads it. */
public class MCryptTest {

    @Test
    public void theStandInReadsWhatMCryptSends() throws Exception {
        MCrypt mcrypt = new MCrypt();
        // The samples cover an empty string, one character, non-ASCII multi-byte text and text
        // longer than one block.
        for (String text : new String[]{"DRV001", "", "0", "Kochi – ₹ 42", "longer than one sixteen-byte block"}) {
            String hex = MCrypt.bytesToHex(mcrypt.encrypt(text));
            assertTrue(hex, hex.matches("([0-9a-f]{32})+"));
            assertEquals(text, Crypto.decrypt(Collections.singletonMap("p", hex)).get("p"));
        }
    }
}
