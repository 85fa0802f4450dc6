/*
 * Stand-in for the download-progress wrapper of a shrunk library that no registry serves
 * (stubs/, see README). HttpClient.download calls it statically.
 */
package a.a.a.a;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;

public final class b_2 {

    private b_2() {
    }

    /**
     * Wraps body so that reading its source reports progress to listener.
     */
    public static ResponseBody a(final ResponseBody body, final f listener) {
        final long total = body.contentLength();
        final long startNanos = System.nanoTime();
        final BufferedSource source = Okio.buffer(new ForwardingSource(body.source()) {
            private long downloaded;
            private boolean finished;

            @Override
            public long read(Buffer sink, long byteCount) throws IOException {
                long read = super.read(sink, byteCount);
                if (read == -1) {
                    if (!finished) {
                        finished = true;
                        listener.a();
                    }
                    return read;
                }
                downloaded += read;
                float fraction = total > 0 ? (float) downloaded / total : 0f;
                float seconds = Math.max(System.nanoTime() - startNanos, 1L) / 1e9f;
                listener.a(total, downloaded, fraction, downloaded / seconds);
                return read;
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
