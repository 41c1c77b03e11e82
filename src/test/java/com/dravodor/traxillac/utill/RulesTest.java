/*
 * Checks, under Robolectric, the date formatting of DateTimeUtils and the input rules of
 * Validation against fixed inputs and expected results.
 */
package com.dravodor.traxillac.utill;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules the forms and screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void formattedDatesFollowTheirPatterns() {
        TimeZone zone = TimeZone.getDefault();
        // The output patterns carry no zone, so results depend on the default zone. UTC fixes
        // them, and the finally block restores the previous zone for later tests.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            assertEquals("16 Dec 2026", DateTimeUtils.getFormattedDate("2026-12-16", "yyyy-MM-dd", "dd MMM yyyy"));
            // The two-digit year 26 is read as 2026.
            assertEquals("2026-12-05", DateTimeUtils.getFormattedDate("Dec-05-26", "MMM-dd-yy", "yyyy-MM-dd"));
            // 09:30 at +0530 is 04:00 UTC, shown in 12-hour form as 04:00 AM.
            assertEquals("Dec 16, 2026 04:00 AM", DateTimeUtils.getFormattedDate("2026-12-16 09:30:00+0530",
                    "yyyy-MM-dd HH:mm:ssz", "MMM dd, yyyy hh:mm a"));
            // 20:20 at GMT+05:30 is 14:50 UTC, shown as 02:50 PM.
            assertEquals("Dec 16, 2026 02:50 PM", DateTimeUtils.getFormattedDate("Wed Dec 16 2026 20:20:00 GMT+05:30",
                    "EEE MMM dd yyyy HH:mm:ss z", "MMM dd, yyyy hh:mm a"));
            // Text that does not parse comes back unchanged instead of failing.
            assertEquals("yesterday", DateTimeUtils.getFormattedDate("yesterday", "yyyy-MM-dd", "dd MMM yyyy"));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void regNoNeedsStateDistrictSeriesAndFourDigits() {
        // Lower case, spaces and a one-digit district pass, and the series letters may be left
        // out. Three final digits fail, as do a one-letter state and four series letters.
        assertTrue(Validation.isValidRegNO("KL07AB1234"));
        assertTrue(Validation.isValidRegNO("kl 7 ab 1234"));
        assertTrue(Validation.isValidRegNO("KL071234"));
        assertFalse(Validation.isValidRegNO("KL07AB123"));
        assertFalse(Validation.isValidRegNO("K07AB1234"));
        assertFalse(Validation.isValidRegNO("KL07ABCD1234"));
        assertFalse(Validation.isValidRegNO(""));
    }

    @Test
    public void mobileImeiAndPasswordLengths() {
        // Mobile numbers need exactly ten digits, and a letter l in place of a one fails. An IMEI
        // needs exactly fifteen digits. A five-character password fails, seven characters pass,
        // and a space fails.
        assertTrue(Validation.isValidMobile("9847012345"));
        assertFalse(Validation.isValidMobile("984701234"));
        assertFalse(Validation.isValidMobile("98470123456"));
        assertFalse(Validation.isValidMobile("98470l2345"));
        assertTrue(Validation.isValidImei("358899051234561"));
        assertFalse(Validation.isValidImei("35889905123456"));
        assertFalse(Validation.isValidImei("3588990512345612"));
        assertTrue(Validation.isValidPassword("s3cret!"));
        assertFalse(Validation.isValidPassword("short"));
        assertFalse(Validation.isValidPassword("has space"));
    }

    @Test
    public void namesAndMails() {
        // Spaces, dots, underscores and digits are allowed after the first character, but a
        // leading digit, two characters or an empty name fail.
        assertTrue(Validation.validateUname("Ravi Kumar"));
        assertTrue(Validation.validateUname("anil.menon_2"));
        assertFalse(Validation.validateUname("Al"));
        assertFalse(Validation.validateUname("2fast"));
        assertFalse(Validation.validateUname(""));
        // An address needs a domain after the @, and a bare number fails.
        assertTrue(Validation.isValidMail("priya.nair@fleet.example"));
        assertFalse(Validation.isValidMail("priya.nair@"));
        assertFalse(Validation.isValidMail("9847012345"));
    }
}
