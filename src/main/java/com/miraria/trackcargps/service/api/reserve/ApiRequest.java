package com.miraria.trackcargps.service.api.reserve;

import com.miraria.trackcargps.service.api.HttpClient;

/**
 * Base of the reservation requests that ApiManager registers; they share its HttpClient.
 */
public abstract class ApiRequest {
    protected HttpClient httpClient;

    public ApiRequest(HttpClient httpClient) {
        this.httpClient = httpClient;
    }
}
