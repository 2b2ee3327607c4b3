package com.talnovia.concurrency;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * One-shot latch: the first countDown opens it for good, so every later await returns at once.
 */
public class TimeoutLatch {

    private CountDownLatch latch = new CountDownLatch(1);

    private Runnable timer = null;

    public void await(long timeout, TimeUnit unit) throws InterruptedException, TimeoutException {

        final Thread caller = Thread.currentThread();

        if (this.timer == null) {
            // Interrupts the waiting thread once the timeout has elapsed
            this.timer = new Thread () {
                public void run () {
                    try {
                        unit.sleep (timeout);
                        caller.interrupt ();
                    } catch (InterruptedException e) {
                        // do-nothing, this is OK
                        ;
                    }
                }
            };
        }

        final Thread thread = new Thread(timer);
        thread.start();

        // A timeout surfaces here as InterruptedException, raised when the timer thread interrupts
        // the caller.
        latch.await();

        // After an early countDown the timer is stopped, so it cannot interrupt the caller later.
        if (thread.isAlive()) {
            thread.interrupt();
        }
    }

    public void countDown() {
        latch.countDown();
    }

}
