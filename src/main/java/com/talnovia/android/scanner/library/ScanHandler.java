package com.talnovia.android.scanner.library;

import android.os.Handler;
import android.os.Message;

/**
 * Runs scanner actions for message codes: 1 delivers a decode result (a String in obj), 2 and 5
 * request a frame, and 4 updates the torch. Other codes are dropped.
 */
final class ScanHandler extends Handler {
    private final BarcodeScanner scanner;

    ScanHandler(BarcodeScanner scanner) {
        this.scanner = scanner;
    }

    @Override
    public void handleMessage(Message message) {
        switch(message.what) {
            case 2:
                scanner.requestPreviewFrame();
                break;
            case 4:
                scanner.updateTorch();
                break;
            case 5:
                scanner.requestPreviewFrame();
                break;
            case 1:
                scanner.onDecodeResult((String)message.obj);
                break;
        }
    }
}
