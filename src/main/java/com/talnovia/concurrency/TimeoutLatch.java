package com.talnovia.concurrency;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * One-shot latch: the first countDown opens it for good, so every later await returns at once.
 */
public class TimeoutLatch {

    private CountDownLatch latch = new CountDownLatch(1);

    public void await(long timeout, TimeUnit unit) throws InterruptedException, TimeoutException {

        final Thread caller = Thread.currentThread();

        // Interrupts this call's waiting thread once this call's timeout has elapsed
        final Thread timer = new Thread () {
            public void run () {
                try {
                    unit.sleep (timeout);
                    caller.interrupt ();
                } catch (InterruptedException e) {
                    // do-nothing, this is OK
                }
            }
        };

        timer.start();

        try {
            // A timeout surfaces here as InterruptedException, raised when the timer thread
            // interrupts the caller.
            latch.await();
        } finally {
            // However the wait ends, the timer is stopped, so it cannot interrupt the caller later.
            if (timer.isAlive()) {
                timer.interrupt();
            }
        }
    }

    public void countDown() {
        latch.countDown();
    }

}
