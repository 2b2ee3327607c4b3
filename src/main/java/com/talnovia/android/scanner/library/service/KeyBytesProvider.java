/*
 * Supplies two key byte arrays and defines the license status values.
 */
package com.talnovia.android.scanner.library.service;

public interface KeyBytesProvider {

    public enum LicenseStatus {
        Unknown, Invalid, Valid
    }

    public byte[] getKeyPart1();

    public byte[] getKeyPart2();
}
