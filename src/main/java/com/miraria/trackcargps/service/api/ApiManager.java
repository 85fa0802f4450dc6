/*
 * Central point for server calls. A single lazily created instance holds the server domain, one
 * HttpClient and a registry of request objects keyed by their class. login and fetchTrackingConfig
 * build HTTPS URLs from the stored domain and send them through the shared client under fixed
 * tags. They parse the JSON reply with Gson, save results to AppPreferences and report to the
 * caller's callback on OkHttp's worker thread. Other request types are fetched with getService,
 * and tagged calls can be cancelled through the same client.
 */
package com.miraria.trackcargps.service.api;

import android.content.Context;

import com.google.gson.Gson;
import com.miraria.trackcargps.common.AppPreferences;
import com.miraria.trackcargps.common.AppUtils;
import com.miraria.trackcargps.service.api.reserve.ApiRequest;
import com.miraria.trackcargps.service.api.reserve.BookingListRequest;
import com.miraria.trackcargps.service.api.reserve.FileUploadRequest;
import com.miraria.trackcargps.service.api.reserve.TrackingRequest;
import com.miraria.trackcargps.service.api.jsonobject.LoginResponse;
import com.miraria.trackcargps.service.api.jsonobject.TrackingConfigResponse;
import com.miraria.trackcargps.service.tracking.storage.ConfigCountry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ApiManager {
    private static final String TAG_LOGIN = "TAG_LOGIN";
    private static final String TAG_CONFIG_COUNTRY = "TAG_CONFIG_COUNTRY";

    private String domain = null;
    private HttpClient httpClient = null;
    private HashMap<Class, ApiRequest> services = null;
    private static ApiManager instance = null;

    /**
     * The instance is built on the first call only, and the domain is read from preferences at
     * that moment; later changes must go through setDomain to reach the in-memory copy.
     */
    public static ApiManager getInstance(Context context) {
        if (instance == null) {
            instance = new ApiManager();
            instance.domain = AppPreferences.getUrl();
        }

        return instance;
    }

    public interface LoginCallback {
        void onSuccess();


        void onError(String errorMessage);
    }

    public interface TrackingConfigCallback {

        void onCountries(List<ConfigCountry> countries);

        void onError(String errorMessage);
    }





    /**
     * The domain is persisted first so it survives a restart, and the field is updated so the next
     * URL built by login or fetchTrackingConfig uses it.
     */
    public void setDomain(String domain) {
        AppPreferences.setUrl(domain);
        this.domain = domain;
    }

    public String getDomain() {
        return this.domain;
    }

    /**
     * Private so getInstance is the only way in; services are registered here so getService works
     * as soon as the instance exists.
     */
    private ApiManager() {
        httpClient = new HttpClient();
        services = new HashMap<>();

        initServices();
    }

    /**
     * Username and password are each RSA-encrypted and Base64-encoded before posting, while device
     * id and model go in plain text.
     */
    public void login(final Context context, final String username, final String password, final LoginCallback callback) {
        String url = UrlBuilder.buildUrl(getDomain(), "/ngw/sign/auth");
        String deviceId = AppUtils.getDeviceUuid(context);
        String deviceModel = AppUtils.getDeviceName();

        List<NameValuePair> params = new ArrayList<>();
        params.add(new NameValuePair("gw_id", RsaEncryptor.getInstance().encryptToBase64(username)));
        params.add(new NameValuePair("gw_pass", RsaEncryptor.getInstance().encryptToBase64(password)));
        params.add(new NameValuePair("device_id", deviceId));
        params.add(new NameValuePair("model", deviceModel));

        httpClient.postAsync(context, url, params, new HttpClient.ResponseCallback() {
            @Override
            public void onSuccess(String response) {
                // Any parsing problem, including Gson returning null for an empty body, lands in
                // the catch and is reported with the exception message.
                try {
                    Gson gson = new Gson();
                    LoginResponse loginResponse = gson.fromJson(response, LoginResponse.class);
                    if (loginResponse.isSuccess()) {
                        // The stored id joins u_no and u_cn with an underscore, so 12 and 3 are
                        // stored as "12_3".
                        AppPreferences.setCnided(loginResponse.getU_no()+"_"+loginResponse.getU_cn());
                        AppPreferences.setCredentials(username, password);
                        // These two values are what HttpClient.buildHeaders puts into the Cookie
                        // header of every later request.
                        AppPreferences.setCookieAndHmailKey(loginResponse.getCookie(), loginResponse.getHmail_key());
                        // Called only after all preferences are written, so a request the caller
                        // starts from here already carries the new session.
                        callback.onSuccess();
                    } else {
                        callback.onError(loginResponse.getMsg());
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onError(e.getMessage());
                }
            }

            @Override
            public void onError(String errorMessage) {
                callback.onError(errorMessage);
            }
        }, TAG_LOGIN);
    }

    /**
     * GETs the tracking config with no query parameters; on success it stores the map library
     * setting before handing the country list to the callback.
     */
    public void fetchTrackingConfig(final Context context, final TrackingConfigCallback callback) {
        String url = UrlBuilder.buildUrl(getDomain(), "/ngw/resource/reserve/tracking_config");
        httpClient.getAsync(context, url, null, new HttpClient.ResponseCallback() {
            @Override
            public void onSuccess(String response) {
                try {
                    Gson gson = new Gson();
                    TrackingConfigResponse configResponse = gson.fromJson(response, TrackingConfigResponse.class);
                    if (configResponse.isSuccess()) {
                        AppPreferences.setMapLib(configResponse.getRows().getMap_lib());

                        callback.onCountries(configResponse.getRows().getCountry());
                    } else {
                        // A reply flagged unsuccessful is reported with an empty message, unlike
                        // login, which passes the server's msg.
                        callback.onError("");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onError(e.getMessage());
                }
            }

            @Override
            public void onError(String errorMessage) {
                callback.onError(errorMessage);
            }
        }, TAG_CONFIG_COUNTRY);
    }





    /**
     * Each request object shares the one httpClient, so cancelByTag reaches calls made through any
     * of them.
     */
    private void initServices() {
        registerService(new TrackingRequest(httpClient));
        registerService(new BookingListRequest(httpClient));
        registerService(new FileUploadRequest(httpClient));
    }

    /**
     * The key is the concrete class, so a second registration of the same class replaces the
     * first.
     */
    private void registerService(ApiRequest request) {
        services.put(request.getClass(), request);
    }

    /**
     * The unchecked cast holds because each entry is keyed by its own class; an unregistered
     * class, or a supertype of a registered one, yields null.
     */
    public final <T extends ApiRequest> T getService(Class<T> cls) {
        return (T) services.get(cls);
    }

    public void cancelByTag(Object tag) {
        httpClient.cancelByTag(tag);
    }

    public void cancelLogin() {
        httpClient.cancelByTag(TAG_LOGIN);
    }

    public void cancelConfigRequest() {
        httpClient.cancelByTag(TAG_CONFIG_COUNTRY);
    }
}
