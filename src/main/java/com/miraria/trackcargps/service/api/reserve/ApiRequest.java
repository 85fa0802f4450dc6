package com.miraria.trackcargps.service.api.reserve;

import com.google.gson.Gson;
import com.miraria.trackcargps.common.AppPreferences;
import com.miraria.trackcargps.service.api.HttpClient;
import com.miraria.trackcargps.service.api.UrlBuilder;

import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Base of the reservation requests that ApiManager registers; they share its HttpClient.
 */
public abstract class ApiRequest {
    protected HttpClient httpClient;

    public ApiRequest(HttpClient httpClient) {
        this.httpClient = httpClient;
    }

    /**
     * The address of api on the stored server.
     */
    protected String buildUrl(String api) {
        return UrlBuilder.buildUrl(AppPreferences.getUrl(), api);
    }

    /**
     * Parses a reply into type: one whose success flag is set goes to onSuccess, any other reply,
     * parse error or network error goes to onFailure with its message.
     */
    protected <T> HttpClient.ResponseCallback reply(final Class<T> type, final Predicate<T> success,
                                                   final Function<T, String> message,
                                                   final Consumer<T> onSuccess, final Consumer<String> onFailure) {
        return new HttpClient.ResponseCallback() {
            @Override
            public void onSuccess(String response) {
                T reply;
                try {
                    reply = new Gson().fromJson(response, type);
                } catch (Exception e) {
                    onFailure.accept(e.getMessage());
                    return;
                }
                if (success.test(reply)) {
                    onSuccess.accept(reply);
                } else {
                    onFailure.accept(message.apply(reply));
                }
            }

            @Override
            public void onError(String errorMessage) {
                onFailure.accept(errorMessage);
            }
        };
    }
}
