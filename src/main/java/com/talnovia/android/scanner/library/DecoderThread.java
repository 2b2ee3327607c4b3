/*
 * Runs a Looper on its own thread and creates a FrameHandler there, so messages posted to that
 * handler are processed on this thread. getHandler waits on a one-count latch until run has
 * created the handler.
 */
package com.talnovia.android.scanner.library;

import android.os.Handler;
import android.os.Looper;

import com.talnovia.android.scanner.library.service.KeyBytesProvider;

import java.util.concurrent.CountDownLatch;

final class DecoderThread extends Thread {
    private final BarcodeScanner scanner;
    private final CountDownLatch readyLatch;
    private final KeyBytesProvider keyChecker;
    private int frameFormat;

    private Handler handler;

    DecoderThread(BarcodeScanner scanner, KeyBytesProvider keyChecker, int format) {
        this.scanner = scanner;
        this.keyChecker = keyChecker;
        frameFormat = format;
        readyLatch = new CountDownLatch(1);
    }

    Handler getHandler() {
        try {
            // An interrupt ends the wait early, and the handler may then still be null.
            readyLatch.await();
        } catch (InterruptedException e) {
            //ignore
        }
        return handler;
    }

    @Override
    public void run() {
        Looper.prepare();
        handler = new FrameHandler(scanner, keyChecker, frameFormat);
        // Counted down only after the handler is assigned, so a return from await sees it.
        readyLatch.countDown();
        Looper.loop();
    }
}
