/*
 * Application subclass that holds process-wide static state: onCreate stores the application as
 * the shared Context and creates the LocationManager singleton early, and a subscription context
 * is kept for other code to set and read.
 */
package com.talnovia.vinscanner;

import android.app.Application;
import android.content.Context;

public class ApplicationDelegate extends Application {

    private static Context context;
    private static ISubscriptionContext subscriptionContext;

    /**
     * Returns null until onCreate has run.
     */
    public static Context getContext() {
        return context;
    }

    public static ISubscriptionContext getSubscriptionContext() {
        return subscriptionContext;
    }

    public static void setSubscriptionContext(final ISubscriptionContext value) {
        subscriptionContext = value;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        LocationManager.getInstance();
    }

    public static ApplicationInfo makeApplicationInfo() {
        return new ApplicationInfo();
    }

    public static class ApplicationInfo {

        public String releaseDate = "2016-03-31";
        public String version;
        public int build;

    }

}
