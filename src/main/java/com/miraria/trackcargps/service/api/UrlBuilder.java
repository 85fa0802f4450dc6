/*
 * Joins a domain and an API path into an HTTPS URL.
 */
package com.miraria.trackcargps.service.api;

import java.util.Locale;

public class UrlBuilder {
    public static  String buildUrl(String domain, String api) {
        // Nothing is inserted between domain and path; they are concatenated directly.
        return String.format(Locale.ENGLISH, "%s%s%s", "https://", domain, api);
    }
}
