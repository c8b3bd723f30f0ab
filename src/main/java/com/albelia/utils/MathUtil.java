package com.albelia.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class MathUtil {

    /**
     * Rounds half up to the given number of decimal places, e.g. 4.00 / 3 to 1.33.
     */
    public static float round(float value, int decimals) {
        return new BigDecimal(Float.toString(value)).setScale(decimals, RoundingMode.HALF_UP).floatValue();
    }

    /**
     * Removes float noise from an amount by rounding it to cents, e.g. 0.15 * 40.00 to 6.00.
     */
    public static float fixRoundingNumbers(float value) {
        return round(value, 2);
    }
}
