/*
 * Validates and masks mobile number strings.
 */
package com.renvovia.mhpsebseva;

import java.util.regex.Pattern;

public class MobileNumberUtils {
    public boolean isValidMobile(String phone) {
        // Pattern.matches requires the whole string to match: ten digits starting with 6 to 9. So
        // "9876543210" passes and "+919876543210" fails.
        if(Pattern.matches("[6-9][0-9]{9}", phone)) {
            return(true);
        } else {
            return(false);
        }
    }

    public String maskMobileNumber(String m) throws ValidationException {
        String strTrim = m.trim();
        if (strTrim.length() <= 3) {
            throw new ValidationException("string must be greater than 3 characters");
        } else {
            StringBuilder str = new StringBuilder(strTrim);
            // Keeps the first and the last two characters of the trimmed string: "9876543210"
            // becomes "9XXXXXXX10", and "1234" becomes "1X34".
            for (int i=1;i<=strTrim.length()-3;i++) {
                str.setCharAt(i, 'X');
            }
            strTrim = str.toString();
        }
        return(strTrim);
    }
}
