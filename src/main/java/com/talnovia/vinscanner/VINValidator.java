package com.talnovia.vinscanner;

/**
 * Checks a 17-character VIN: digits and letters other than I, O and Q, with the check digit in
 * position 9.
 */
public class VINValidator {

    private static final int[] WEIGHTS = {8, 7, 6, 5, 4, 3, 2, 10, 0, 9, 8, 7, 6, 5, 4, 3, 2};

    public static boolean validate(String vin) {
        if (vin == null || vin.length() != 17) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            int value = transliterate(vin.charAt(i));
            if (value < 0) {
                return false;
            }
            sum += value * WEIGHTS[i];
        }
        int check = sum % 11;
        return vin.charAt(8) == (check == 10 ? 'X' : (char) ('0' + check));
    }

    /**
     * The value of a VIN character, or -1 for one that a VIN may not hold.
     */
    private static int transliterate(char c) {
        if (c >= '0' && c <= '9') {
            return c - '0';
        }
        int index = "ABCDEFGH.JKLMN.P.R.STUVWXYZ".indexOf(c);
        if (c == '.' || index < 0) {
            return -1;
        }
        return index % 9 + 1;
    }
}
