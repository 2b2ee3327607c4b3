/*
 * Starts a subscription purchase when the page's purchase call asks.
 */
package com.talnovia.vinscanner;

public interface ISubscriptionContext {
    void purchaseSubscription();
}
