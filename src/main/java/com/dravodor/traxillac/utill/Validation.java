package com.dravodor.traxillac.utill;

import android.util.Patterns;

/**
 * The rules the forms check their fields against.
 */
public class Validation {

    /** A name: 3 to 30 letters, digits, spaces, dots, dashes or underscores, starting with a letter. */
    public static boolean validateUname(String name) {
        return name.matches("[A-Za-z][A-Za-z0-9 ._-]{2,29}");
    }

    /** A password: 6 to 20 characters, no spaces. */
    public static boolean isValidPassword(String password) {
        return password.matches("\\S{6,20}");
    }

    public static boolean isValidMail(String mail) {
        return Patterns.EMAIL_ADDRESS.matcher(mail).matches();
    }

    /** A mobile or SIM number: 10 digits. */
    public static boolean isValidMobile(String mobile) {
        return mobile.matches("\\d{10}");
    }

    /** A registration number such as KL07AB1234 or KL 07 AB 1234. */
    public static boolean isValidRegNO(String regNo) {
        return regNo.toUpperCase().matches("[A-Z]{2} ?\\d{1,2} ?[A-Z]{0,3} ?\\d{4}");
    }

    /** A device IMEI: 15 digits. */
    public static boolean isValidImei(String imei) {
        return imei.matches("\\d{15}");
    }
}
