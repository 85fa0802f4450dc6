/*
 * Stand-in for the download-progress wrapper of a shrunk library that no registry serves
 * (stubs/, see README). HttpClient.download calls it statically.
 */
package com.miraria.trackcargps.stub.progress;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;

public final class DownloadProgress {

    private DownloadProgress() {
    }

    /**
     * Wraps body so that reading its source reports progress to listener. The end is reported when
     * the source is closed after it was read to its end, so that the caller has written out all of
     * it by then.
     */
    public static ResponseBody wrap(final ResponseBody body, final DownloadProgressListener listener) {
        final long total = body.contentLength();
        final long startNanos = System.nanoTime();
        final BufferedSource source = Okio.buffer(new ForwardingSource(body.source()) {
            private long downloaded;
            private boolean exhausted;
            private boolean finished;

            @Override
            public long read(Buffer sink, long byteCount) throws IOException {
                long read = super.read(sink, byteCount);
                if (read == -1) {
                    exhausted = true;
                    return read;
                }
                downloaded += read;
                float fraction = total > 0 ? (float) downloaded / total : 0f;
                float seconds = Math.max(System.nanoTime() - startNanos, 1L) / 1e9f;
                listener.onProgress(total, downloaded, fraction, downloaded / seconds);
                return read;
            }

            @Override
            public void close() throws IOException {
                super.close();
                if (exhausted && !finished) {
                    finished = true;
                    listener.onFinished();
                }
            }
        });
        return new ResponseBody() {
            @Override
            public MediaType contentType() {
                return body.contentType();
            }

            @Override
            public long contentLength() {
                return total;
            }

            @Override
            public BufferedSource source() {
                return source;
            }
        };
    }
}
