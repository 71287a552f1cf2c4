/*
 * Accepts a VIN only if its ninth character equals the weighted sum of all seventeen character
 * values modulo 11.
 */
package com.bramerix.mobileinspect.app.mi.util;

/**
 * Checks a VIN: seventeen characters without I, O or Q, whose ninth is the check digit of the
 * others.
 */
public class VinUtil {

    private static final String VALUES = "0123456789ABCDEFGH.JKLMN.P.R.STUVWXYZ";
    private static final int[] WEIGHTS = {8, 7, 6, 5, 4, 3, 2, 10, 0, 9, 8, 7, 6, 5, 4, 3, 2};

    public static Boolean validVin(String vin) {
        if (vin == null || vin.length() != 17) {
            return false;
        }
        vin = vin.toUpperCase();
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            int index = VALUES.indexOf(vin.charAt(i));
            // I, O and Q are absent from VALUES and give -1; an input '.' would find a
            // placeholder, so it fails too.
            if (index < 0 || VALUES.charAt(index) == '.') {
                return false;
            }
            // Digits count as themselves and letters wrap every nine, so A and J give 1 and S
            // gives 2; the ninth weight is 0, which leaves the check digit out of the sum.
            sum += (index < 10 ? index : (index - 10) % 9 + 1) * WEIGHTS[i];
        }
        int check = sum % 11;
        // Remainder 10 is written X; 1FTFW1ET9DFC10312 sums to 295, and 295 % 11 = 9, its ninth
        // character.
        return vin.charAt(8) == (check == 10 ? 'X' : (char) ('0' + check));
    }
}
