/*
 * Gets license key parts and caches them for the decoder. checkLicense reads the stored key from
 * SharedPreferences, marks the cache stale if its saved date is before the cutoff, and passes the
 * key to native verifySDK. Status is Valid only once both key parts are set through setBytes1 and
 * setBytes2. If the status is Invalid or the cache is stale, two chained async requests run: the
 * HAL root, then a key looked up by a hash of the package name. A received key is saved with
 * today's date, verified again and reported to the listener.
 */
package com.talnovia.android.scanner.library.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.JsonObject;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class LicenseKeyChecker implements KeyBytesProvider {

    private enum Stage
    {
        HAL,
        Key
    }

    static {
        // Loads the native library behind verifySDK when the class initializes; if it is missing,
        // class loading fails.
        System.loadLibrary("decode");
    }

    /**
     * Day-precision pattern used for the cached date stored in preferences.
     */
    public static final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    private LicenseKeyService keyService;

    private byte[] keyPart1;
    private byte[] keyPart2;
    /**
     * Only bit 0 is read, by isFlagSet.
     */
    private byte flags;

    private boolean cacheStale;
    private Context context;

    private KeyCheckerListener listener;

    private Stage stage;

    public LicenseKeyChecker(Context context, KeyCheckerListener listener) {
        this.context = context;
        this.listener = listener;

        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint("https://keys.example")
                .build();

        keyService = restAdapter.create(LicenseKeyService.class);
    }

    public void checkLicense() {
        LicenseStatus status = loadStatus();

        // Refreshes when the local status is Invalid or the cache is stale. If starting the
        // request throws, the locally loaded status is reported instead.
        if (status == LicenseStatus.Invalid || cacheStale) {
            try {
                requestHal();
            } catch (Exception e) {
                e.printStackTrace();
                listener.statusChanged(this, status);
            }
        } else {
            listener.statusChanged(this, status);
        }
    }

    private LicenseStatus loadStatus() {
        String key = context.getSharedPreferences("com.talnovia.sdk.settings", Context.MODE_PRIVATE)
                .getString("com.talnovia.sdk.key", null);

        // Runs before verification so cacheStale is set before checkLicense reads it.
        checkCacheDate();

        if (key != null) {
            verifySDK(key);
        }

        return currentStatus();
    }

    private void checkCacheDate() {
        try {
            String todayString = LicenseKeyChecker.dateFormat.format(new Date());
            // A missing cache date defaults to today, so it never counts as stale.
            String currentString =
                context.getSharedPreferences("com.talnovia.sdk.settings", Context.MODE_PRIVATE)
                    .getString("com.talnovia.sdk.cache-date", todayString);

            Date saved = LicenseKeyChecker.dateFormat.parse(currentString);
            Calendar cutoff = getCacheCutoff();
            // Stale means strictly before the cutoff: a date three days back is stale, while
            // exactly two days back equals the cutoff and is not.
            if (saved.before(cutoff.getTime())) {
                cacheStale = true;
            }
        } catch (ParseException e) {
            //shouldn't really get an error here
        }
    }

    /**
     * Midnight today minus two days.
     */
    private Calendar getCacheCutoff() {
        Calendar cutoff = Calendar.getInstance();
        Date today = truncateToDay(new Date());
        cutoff.setTime(today);
        cutoff.add(Calendar.DAY_OF_MONTH,-2);
        return cutoff;
    }

    /**
     * Drops the time of day by formatting to the day pattern and parsing back; returns null if
     * parsing fails.
     */
    private Date truncateToDay(Date date) {
        String dateDay = dateFormat.format(date);
        Date dateDayDate = null;
        try {
            dateDayDate = dateFormat.parse(dateDay);
        } catch (ParseException e) {
        }
        return dateDayDate;
    }


    /**
     * Checks only that both parts are non-null, not their contents.
     */
    private LicenseStatus currentStatus() {
        if (keyPart1 != null && keyPart2 != null) {
            return LicenseStatus.Valid;
        } else {
            return LicenseStatus.Invalid;
        }
    }

    private void requestHal() throws NoSuchAlgorithmException {
        stage = Stage.HAL;
        // Asynchronous: results arrive later in the callback, and success chains to the license
        // key request.
        keyService.getHAL(new Callback<JsonObject>() {
            @Override
            public void success(JsonObject jsonObject, Response response) {
                handleHal(jsonObject,response);
            }

            public void handleHal(JsonObject hal, Response response) {
                stage = Stage.Key;
                JsonObject links = hal.getAsJsonObject("_links");
                JsonObject keyLink = links.getAsJsonObject("LicenseKey");
                String href = keyLink.get("href").getAsString();
                try {
                    requestLicenseKey();
                } catch (Exception e) {
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                // This failure is only logged; the listener is not notified on this path.
                Log.i("retrofit", retrofitError.getMessage());
            }
        });
    }

    private void requestLicenseKey() throws NoSuchAlgorithmException {
        stage = Stage.Key;
        // The id is the hex SHA-256 of the package name followed by a fixed suffix, so it is the
        // same for a given app.
        String hash = computeKeyHash();
        final LicenseKeyChecker checker = this;
        keyService.getLicenseKey(hash, new Callback<License>(){
            @Override
            public void success(License key, Response response) {
                handleLicense(key, response);
            }

            public void handleLicense(License license, Response response) {
                onKeyReceived(license.Key);
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                Log.i("retrofit", retrofitError.getMessage());
                // On failure, the status from getCachedStatus is reported.
                listener.statusChanged(checker, getCachedStatus());
            }
        });
    }

    private String computeKeyHash() throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        md.update((getPackageName() + "Ri;wec&boX=hy.").getBytes());
        byte[] digest = md.digest();
        return toHex(digest);
    }

    /**
     * Two lowercase hex digits per byte, so a 32-byte SHA-256 digest gives 64 characters; a
     * negative byte such as -1 formats as ff.
     */
    private String toHex(byte[] digest) {
        String result = "";
        for (int i = 0; i < digest.length; i++) {
            byte b = digest[i];
            result += String.format("%02x", b);
        }
        return result;
    }

    @Override
    public byte[] getKeyPart1() {
        return this.keyPart1;
    }

    @Override
    public byte[] getKeyPart2() {
        return this.keyPart2;
    }


    public String getPackageName() {
        return context.getApplicationContext().getPackageName();
    }

    public void setBytes1(byte[] bytes) {
        this.keyPart1 = bytes;
    }

    public void setBytes2(byte[] bytes) {
        this.keyPart2 = bytes;
    }

    public void setFlags(byte flags) {
        this.flags = flags;
    }

    /**
     * Tests the lowest bit: flags 0x03 gives true, 0x02 gives false.
     */
    public boolean isFlagSet() {
        return (this.flags & 0x01) == 0x01;
    }

    private void onKeyReceived(String key) {
        // An empty or null key is reported as Invalid and is not saved.
        if (key == null || key.length() == 0) {
             listener.statusChanged(this, LicenseStatus.Invalid);
        } else {
            saveKey(key);
            resetAndVerify(key);
            listener.statusChanged(this, currentStatus());
        }
    }

    private void resetAndVerify(String key) {
        // Parts are cleared first so the status reflects only the new key.
        clearKeyParts();
        verifySDK(key);
    }

    private void clearKeyParts() {
        keyPart1 = null;
        keyPart2 = null;
    }

    private native void verifySDK(String key);

    private void saveKey(String key) {
        SharedPreferences.Editor editor = context.getSharedPreferences("com.talnovia.sdk.settings", Context.MODE_PRIVATE).edit();
        editor.putString("com.talnovia.sdk.key", key);
        editor.putString("com.talnovia.sdk.cache-date", LicenseKeyChecker.dateFormat.format(new Date()));
        // commit writes synchronously, storing the key with today's date so the cache counts as
        // fresh.
        editor.commit();
    }

    private LicenseStatus getCachedStatus() {
        // When stale, reports the parts set from the stored key during loadStatus; otherwise
        // reports Invalid.
        if (cacheStale) {
            return currentStatus();
        } else {
            return LicenseStatus.Invalid;
        }
    }
}
