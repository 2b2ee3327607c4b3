package com.talnovia.android.scanner.library;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.talnovia.android.scanner.library.service.KeyBytesProvider;

/**
 * Handles the messages of the decoder thread. A MSG_PREVIEW_FRAME message makes it call the native "decode"
 * library to look for a scan result in the frame; a MSG_SCAN_STOP message quits the thread's looper.
 */
final class FrameHandler extends Handler {
    private static final String TAG = FrameHandler.class.getName();

    static {
        // Loads the native library that provides decode, qrDecode and dmtxDecode before any
        // handler is created.
        System.loadLibrary("decode");
    }

    private final BarcodeScanner scanner;
    private final KeyBytesProvider keyChecker;
    private final int format;
    private int frameCounter;

    /**
     * Allocates and initializes a new handler.
     *
     * @param scanner    is the {@link BarcodeScanner} that has the frame grabs and is the callback
     * @param keyChecker is the license checker
     * @param format     is the barcode format to scan for
     */
    FrameHandler(BarcodeScanner scanner, KeyBytesProvider keyChecker, int format) {
        this.scanner = scanner;
        this.keyChecker = keyChecker;
        this.format = format;
        frameCounter = 0;
    }

    @Override
    public void handleMessage(Message message) {
        switch (message.what) {
            case Utility.MSG_PREVIEW_FRAME:
                // At 0 or 180 degrees the frame is decoded as it comes; at 90 or 270 it is rotated
                // and width and height are swapped.
                if (scanner.getOrientation() % 180 == 0) {
                    decodeFrame((byte[]) message.obj, message.arg1, message.arg2);
                } else {
                    decodeFrame(rotate((byte[]) message.obj, message.arg1, message.arg2), message.arg2, message.arg1);
                }
                break;

            case Utility.MSG_SCAN_STOP:
                // Ends this thread's loop, so DecoderThread can finish and stopDecoding's join can
                // return.
                Looper.myLooper().quit();
                break;
        }
    }

    /**
     * Rotates the camera frame.
     *
     * @param data   is the byte array for the frame
     * @param width  is the frame width
     * @param height is the frame height
     * @return the rotated byte array
     */
    private byte[] rotate(byte[] data, int width, int height) {
        // Only the first width*height bytes, the luminance plane, are moved; the remaining chroma
        // bytes stay zero.
        byte[] rotated = new byte[data.length];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Transposes the frame: pixel (x, y) moves to row x, column y of a frame that is
                // height wide.
                rotated[x * height + y] = data[x + y * width];
            }
        }
        return rotated;
    }

    /**
     * Decodes a barcode from the frame and sends the result to the scanner's handler.
     *
     * @param data   is the frame
     * @param width  is the width of the frame
     * @param height is the height of the frame
     */
    private void decodeFrame(byte[] data, int width, int height) {
        // Keeps a value of 0 to 2 and is not read anywhere else in this class.
        frameCounter = ++frameCounter % 3;
        String result = null;

        ScanHandler handler = scanner.getResultHandler();
        if (handler == null) {
            return;
        }

        // No native decoding happens until the license key bytes exist; until then every frame
        // reports MSG_SCAN_FAIL.
        if (keyChecker.getKeyPart1() != null && keyChecker.getKeyPart2() != null) {
            result = decode(data, keyChecker.getKeyPart1(), keyChecker.getKeyPart2(), width, height, format);
            if (result == null) {
                // The QR and Data Matrix fallbacks run only when decode found nothing, and Data
                // Matrix is tried only when QR is also requested.
                if ((format & Utility.FORMAT_QR) == Utility.FORMAT_QR) {
                    result = qrDecode(data, width, height);
                    if (result == null && (format & Utility.FORMAT_DMTX) == Utility.FORMAT_DMTX) {
                        result = dmtxDecode(data, width, height);
                    }
                }
            } else if (!ResultValidator.getInstance().isValid(result)) {
                // reset so that it continues scanning instead of succeeding
                result = null;
            }
        }

        // One reply is sent for every frame, success or fail, so the result handler can ask for
        // the next frame.
        Message message = (result != null ? Message.obtain(handler, Utility.MSG_SCAN_SUCCESS, result) : Message.obtain(handler, Utility.MSG_SCAN_FAIL, null));
        message.sendToTarget();
    }

    /**
     * Decodes the frame natively for the requested formats.
     *
     * @param data         is the raw camera frame buffer
     * @param key1         is the first half of the license checker's key bytes
     * @param key2         is the second half of the key bytes
     * @param width        is the frame width
     * @param height       is the frame height
     * @param bitToCompare is the bitmap int supplied from the matching FORMAT_ constant
     * @return the string value or null for nothing decoded
     */
    private native String decode(byte[] data, byte[] key1, byte[] key2, int width, int height, int bitToCompare);

    private native String qrDecode(byte[] data, int width, int height);

    private native String dmtxDecode(byte[] data, int width, int height);
}
