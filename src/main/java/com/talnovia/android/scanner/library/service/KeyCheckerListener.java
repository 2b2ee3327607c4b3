/*
 * Callback that receives a key provider together with its new license status.
 */
package com.talnovia.android.scanner.library.service;

public interface KeyCheckerListener {
    public void statusChanged(KeyBytesProvider checker, KeyBytesProvider.LicenseStatus newStatus);
}
