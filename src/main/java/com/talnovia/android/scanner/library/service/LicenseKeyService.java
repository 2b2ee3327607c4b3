/*
 * Retrofit interface for the key server. getHAL fetches the root resource as HAL JSON, and
 * getLicenseKey fetches a key by id; both deliver results asynchronously through callbacks.
 */
package com.talnovia.android.scanner.library.service;

import com.google.gson.JsonObject;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Headers;
import retrofit.http.Path;

public interface LicenseKeyService {
    @GET("/")
    @Headers({
            "Accept: application/hal+json"
    })
    void getHAL(Callback<JsonObject> cb);

    @GET("/LicenseKey/{id}")
    @Headers({
            "Accept: text/plain"
    })
    void getLicenseKey(@Path("id") String id, Callback<License> cb);

}
