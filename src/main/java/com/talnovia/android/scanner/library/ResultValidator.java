package com.talnovia.android.scanner.library;

/**
 * Tells a decoded text from a misread: a result is valid when it is not empty and every character
 * is printable ASCII.
 */
public class ResultValidator {

    private static final ResultValidator instance = new ResultValidator();

    public static ResultValidator getInstance() {
        return instance;
    }

    public boolean isValid(String result) {
        if (result == null || result.isEmpty()) {
            return false;
        }
        for (int i = 0; i < result.length(); i++) {
            char c = result.charAt(i);
            if (c < 0x20 || c > 0x7e) {
                return false;
            }
        }
        return true;
    }
}
