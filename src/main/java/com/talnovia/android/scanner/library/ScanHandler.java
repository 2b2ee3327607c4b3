package com.talnovia.android.scanner.library;

import android.os.Handler;
import android.os.Message;

/**
 * Runs scanner actions for message codes: MSG_SCAN_SUCCESS delivers a decode result (a String in
 * obj), MSG_SCAN_FAIL and MSG_REQUEST_PREVIEW request a frame, and MSG_AUTO_FOCUS updates the
 * torch. Other codes are dropped.
 */
final class ScanHandler extends Handler {
    private final BarcodeScanner scanner;

    ScanHandler(BarcodeScanner scanner) {
        this.scanner = scanner;
    }

    @Override
    public void handleMessage(Message message) {
        switch(message.what) {
            case Utility.MSG_SCAN_FAIL:
                scanner.requestPreviewFrame();
                break;
            case Utility.MSG_AUTO_FOCUS:
                scanner.updateTorch();
                break;
            case Utility.MSG_REQUEST_PREVIEW:
                scanner.requestPreviewFrame();
                break;
            case Utility.MSG_SCAN_SUCCESS:
                scanner.onDecodeResult((String)message.obj);
                break;
        }
    }
}
