/*
 * Static checks on form input. Phone and email checks defer to StringValidate, while the SMS code
 * and password checks apply local length rules.
 */
package com.obroria.common;

import android.text.TextUtils;

import prirorex.library.utils.StringValidate;

public class Validator {

    public static boolean validatePhone(String value) {
        return StringValidate.validatePhone(value);
    }

    public static boolean validateSmsCode(String value) {
        // Only length is checked, so any six characters pass, digits or not.
        return TextUtils.isEmpty(value) == false && value.length() == 6;
    }

    public static boolean validateEmail(String value) {
        return StringValidate.validateEmailAddress(value);
    }

    public static boolean validatePassword(String value) {
        if (TextUtils.isEmpty(value)) {
            return false;
        } else if (value.length() < 4 || value.length() > 16) {
            return false;
        }
        return true;
    }
}
