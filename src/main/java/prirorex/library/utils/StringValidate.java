/*
 * Format checks for phone and email input; each returns false for null or empty text before any
 * pattern is tried.
 */
package prirorex.library.utils;

import android.text.TextUtils;
import android.util.Patterns;

public class StringValidate {

    /**
     * A mainland mobile number: 11 digits starting with 1.
     */
    public static boolean validatePhone(String value) {
        // matches needs the whole string to fit, so a 1 and exactly ten more digits pass, and 12
        // digits fail.
        return !TextUtils.isEmpty(value) && value.matches("1\\d{10}");
    }

    public static boolean validateEmailAddress(String value) {
        return !TextUtils.isEmpty(value) && Patterns.EMAIL_ADDRESS.matcher(value).matches();
    }
}
