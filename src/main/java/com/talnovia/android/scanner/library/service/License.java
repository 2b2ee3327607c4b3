/*
 * Plain holder for a license's id, identifier and key, delivered by the license key request
 * callback.
 */
package com.talnovia.android.scanner.library.service;

public class License {
    public String Id;

    public String Identifier;

    public String Key;

    public License(String id, String identifier, String key) {
        this.Id = id;
        this.Identifier = identifier;
        this.Key = key;
    }
}
