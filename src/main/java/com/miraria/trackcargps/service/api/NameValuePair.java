/*
 * Holds one name and value for a form field or query parameter; the no-argument constructor leaves
 * both null.
 */
package com.miraria.trackcargps.service.api;

public class NameValuePair {
    private String name;
    private String value;

    public NameValuePair(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public NameValuePair() {

    }

    public String getName() {
        return this.name;
    }

    public String getValue() {
        return this.value;
    }
}
