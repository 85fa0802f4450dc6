package com.miraria.trackcargps.service.api;

import java.util.Locale;

public class UrlBuilder {
    public static  String buildUrl(String authToken, String api) {
        return String.format(Locale.ENGLISH, "%s%s%s", "https://", authToken, api);
    }
}
