/*
 * Stand-in for the download-progress listener of a shrunk library that no registry serves
 * (stubs/, see README). HttpClient.download implements it.
 */
package com.miraria.trackcargps.stub.progress;

public interface DownloadProgressListener {
    /**
     * Called while the body is read: total size (-1 when unknown), bytes read so far, the fraction
     * read from 0 to 1, and the read speed in bytes per second.
     */
    void onProgress(long total, long downloaded, float fraction, float bytesPerSecond);

    /**
     * Called once, when the body is exhausted.
     */
    void onFinished();
}
