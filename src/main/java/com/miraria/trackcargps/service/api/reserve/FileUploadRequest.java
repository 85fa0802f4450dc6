package com.miraria.trackcargps.service.api.reserve;

import android.content.Context;

import com.miraria.trackcargps.service.api.HttpClient;

import java.io.File;

/**
 * Transfers a file between the app and the server; GraphStore fetches the street graph through it.
 */
public class FileUploadRequest extends ApiRequest {

    public FileUploadRequest(HttpClient httpClient) {
        super(httpClient);
    }

    public void downloadFile(Context context, String url, File file, HttpClient.DownloadCallback callback, String tag) {
        httpClient.download(context, url, file, callback, tag);
    }
}
