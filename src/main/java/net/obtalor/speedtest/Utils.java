/*
 * Helpers for null-or-whitespace string checks and half-up decimal rounding.
 */
package net.obtalor.speedtest;

import java.math.BigDecimal;
import java.math.RoundingMode;

class Utils {
    public static boolean isBlank(String str) {
        if (str == null || str.trim().length() == 0) {
            return true;
        }
        return false;
    }

    public static boolean isNotBlank(String str) {
        return !isBlank(str);
    }

    public static double round(double value, int decimalPlace) {
        if (decimalPlace < 0) {
            return value;
        }
        // valueOf uses the double's shortest string, so round(2.345, 2) gives 2.35. A negative
        // decimalPlace returns the value unchanged.
        BigDecimal bd = BigDecimal.valueOf(value);
        bd = bd.setScale(decimalPlace, RoundingMode.HALF_UP);
        return bd.doubleValue();
    }
}
