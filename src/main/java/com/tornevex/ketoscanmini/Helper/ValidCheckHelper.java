package com.tornevex.ketoscanmini.Helper;

import android.util.Patterns;

import java.util.regex.Pattern;

/**
 * Format checks for sign-up and password change. Callers check the minimum length of 6 before
 * checkPassword.
 */
public class ValidCheckHelper {

    // at least one letter and one digit
    private static final Pattern PASSWORD = Pattern.compile("^(?=.*[A-Za-z])(?=.*[0-9]).{6,}$");

    public static boolean checkEmail(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static boolean checkPassword(String password) {
        return password != null && PASSWORD.matcher(password).matches();
    }
}
