/*
 * Wraps one OkHttpClient with 30-second connect and read timeouts to send form POSTs, GETs with
 * query parameters, and file downloads. Every request starts from buildHeaders, which reads the
 * session cookie and hmail key from AppPreferences when the request is built, so a login that
 * stores new values affects only requests built after it. The async methods enqueue the call and
 * report through ResponseCallback or DownloadCallback on OkHttp's worker thread; postSync blocks
 * the caller instead. Each request carries a tag so cancelByTag can find it.
 */
package com.miraria.trackcargps.service.api;

import android.content.Context;
import android.os.Build;
import android.support.annotation.RequiresApi;

import com.miraria.trackcargps.R;
import com.miraria.trackcargps.common.AppLog;
import com.miraria.trackcargps.common.AppPreferences;
import com.miraria.trackcargps.stub.progress.DownloadProgress;
import com.miraria.trackcargps.stub.progress.DownloadProgressListener;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

public class HttpClient {
    /**
     * One client means one dispatcher for all calls, which is the dispatcher cancelByTag searches.
     */
    private OkHttpClient client;

    public interface ResponseCallback {
        void onSuccess(String response);

        void onError(String errorMessage);
    }

    public interface DownloadCallback {
        /**
         * percent runs from 0 to 100, and done is true only on the final call made when the
         * wrapped body reports it has finished.
         */
        void onProgress(int percent, String message, boolean done);

        void onError(String errorMessage);
    }

    public HttpClient() {
        client = new OkHttpClient.Builder()
                .connectTimeout(30L, TimeUnit.SECONDS)
                .readTimeout(30L, TimeUnit.SECONDS)
                .build();
    }

    /**
     * A fresh builder is returned each time with the current stored session values, so two
     * requests never share header state.
     */
    private Request.Builder buildHeaders() {
        String hmailKey = AppPreferences.getHmailKey();
        String cookie = AppPreferences.getCookie();
        Request.Builder builder = new Request.Builder();
        // header() replaces any earlier value of the same name, so each name here appears once.
        builder.header("Content-Type", "application/x-www-form-urlencoded")
                .header("APP_TYPE", "groupware")
                .header("DEVICE", "phone")
                .header("User-Agent", "Android 7.0 APP_ACME_2.0.0.2")
                .header("User_Agent", "Android 7.0 APP_ACME_2.0.0.2")
                .header("DEVICE_TYPE", "android")
                .header("X-REQUESTED-WITH", "XMLHttpRequest")
                .header("Cookie", "hmail_key=" + hmailKey + "; MIRARIA_GW=" + cookie);

        return builder;
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    public void postAsync(final Context context, String url, List<NameValuePair> nameValuePairs, final ResponseCallback callback, String tag) {
        FormBody.Builder b = new FormBody.Builder();
        for (NameValuePair pair : nameValuePairs) {
            b.add(pair.getName(), pair.getValue());
        }

        FormBody params = b.build();

        final Request request = buildHeaders()
                .url(url)
                .tag(tag)
                .post(params).build();

        AppLog.logWarning("REQUEST", url);

        client.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                AppLog.logDebug("RESPONSE", e.getMessage());
                callback.onError(context.getString(R.string.common_network_interrupted));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException  {
                // A missing body gives an error prefixed with the status code, so a 500 reply
                // yields "500Could not connecting with server".
                if (response.body() == null) {
                    callback.onError(response.code() + "Could not connecting with server");
                    return;
                }
                // string() reads the whole body and closes it, so the text is kept in msg and the
                // body is not read again.
                String msg = response.body().string();
                // the body may carry session cookies, so only the status is logged
                AppLog.logWarning("RESPONSE", String.valueOf(response.code()));

                if (response.code() == 200 || response.code() == 201)
                    callback.onSuccess(msg);
                else
                    callback.onError(msg);
            }
        });
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    public void postSync(final Context context, String url, List<NameValuePair> nameValuePairs, final ResponseCallback callback, String tag) {
        FormBody.Builder b = new FormBody.Builder();
        for (NameValuePair pair : nameValuePairs) {
            b.add(pair.getName(), pair.getValue());
        }

        FormBody params = b.build();

        final Request request = buildHeaders()
                .url(url)
                .tag(tag)
                .post(params).build();

        AppLog.logWarning("REQUEST", url);

        try {

            Response response = client.newCall(request).execute();

            if (response.body() == null) {
                callback.onError(response.code() + "Could not connecting with server");
                return;
            }
            String msg = response.body().string();
            AppLog.logWarning("RESPONSE", msg);

            if (response.code() == 200 || response.code() == 201)
                callback.onSuccess(msg);
            else
                callback.onError(msg);

        } catch (IOException e) {
            AppLog.logDebug("RESPONSE", e.getMessage());
            // Every IOException, including a timeout, maps to this fixed text rather than the
            // localized message the async methods use.
            callback.onError("Unknow error");
        }
    }

    /**
     * The URL must parse as http or https, otherwise requireNonNull throws before anything is
     * sent. A null params list means no query string, and only status 200 counts as success,
     * unlike postAsync, which also accepts 201.
     */
    public void getAsync(final Context context, String url, List<NameValuePair> params, final ResponseCallback callback, String tag) {
        HttpUrl.Builder b = Objects.requireNonNull(HttpUrl.parse(url)).newBuilder();
        if (params != null) {
            for (NameValuePair pair : params) {
                // addQueryParameter percent-encodes names and values, so callers pass them
                // unencoded.
                b.addQueryParameter(pair.getName(), pair.getValue());
            }
        }
        String requestURL = b.build().toString();

        final Request request = buildHeaders()
                .url(requestURL)
                .get().tag(tag).build();

        AppLog.logWarning("REQUEST", requestURL);

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                AppLog.logDebug("RESPONSE", e.getMessage());
                callback.onError(context.getString(R.string.common_network_interrupted));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException  {
                if (response.body() == null) {
                    callback.onError(response.code() + "Could not connecting with server");
                    return;
                }
                String msg = response.body().string();
                AppLog.logWarning("RESPONSE", msg);

                if (response.code() == 200)
                    callback.onSuccess(msg);
                else
                    callback.onError(msg);
            }
        });
    }

    /**
     * Streams the response body into file and reports progress through DownloadCallback. A status
     * other than 200 is reported as an error before the file is touched.
     */
    public void download(final Context context, String url, final File file, final DownloadCallback callback, String tag) {
        final Request request = buildHeaders()
                .url(url)
                .tag(tag)
                .get().build();

        AppLog.logWarning("REQUEST", url);

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                AppLog.logDebug("RESPONSE", e.getMessage());
                callback.onError(e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                if (response.code() != 200) {
                    String msg = response.body() != null ? response.body().toString(): "Unknow error";
                    callback.onError(msg);
                    return;
                }

                ResponseBody responseBody = response.body();
                try {

                    // wraps the body so that download progress is reported
                    BufferedSource source = DownloadProgress.wrap(responseBody, new DownloadProgressListener() {
                        @Override
                        public void onProgress(long fileSize, long downloaded, float percent, float speed) {
                            // The value is scaled by 100 and the cast truncates it, so 0.425 is
                            // reported as 42.
                            callback.onProgress((int)(percent * 100), "", false);
                        }

                        @Override
                        public void onFinished() {
                            callback.onProgress(100, "", true);
                        }
                    }).source();

                    // Parent directories are created and any existing file is removed, so the
                    // write always starts from an empty file.
                    if (file.getParentFile() != null) {
                        file.getParentFile().mkdirs();
                    }

                    if (file.exists()) {
                        file.delete();
                    }

                    file.createNewFile();

                    final BufferedSink sink = Okio.buffer(Okio.sink(file));
                    // readAll pulls the whole body through the progress wrapper, which is what
                    // drives onProgress and finally onFinished.
                    source.readAll(sink);
                    sink.flush();
                    source.close();

                } catch (Exception e) {
                    e.printStackTrace();
                    // The catch also covers directory and file creation, so local file errors are
                    // reported with the same network message.
                    callback.onError(context.getString(R.string.common_network_interrupted));
                }
            }
        });

    }

    // cancels queued and running calls carrying the given tag
    public void cancelByTag(Object tag) {
        // Queued and running calls are both checked because a matching call may still be waiting
        // or already executing. Tags are compared with equals, so a string tag matches any equal
        // string, and tag itself must not be null.
        for (Call call : client.dispatcher().queuedCalls()) {
            if (tag.equals(call.request().tag()) && !call.isCanceled()) {
                call.cancel();
            }
        }

        for (Call call : client.dispatcher().runningCalls()) {
            if (tag.equals(call.request().tag()) && !call.isCanceled()) {
                call.cancel();
            }
        }
    }
}
