/*
 * Abstract body type: a() gives an optional MediaType, a(sink) writes the content to a
 * BufferedSink, and b() returns -1 unless a subclass overrides it. The static factories wrap a
 * byte array, or a range of one, in an anonymous subclass that reports the range length from b()
 * and writes that range to the sink.
 */
package okhttp3;

import javax.annotation.Nullable;

import okhttp3.internal.Util;

public abstract class aa
{
    @Nullable
    public abstract MediaType a();
    
    public abstract void a(okio.BufferedSink sink) throws java.io.IOException;
    
    public long b() {
        return -1L;
    }
    
    public static aa a(@Nullable final MediaType contentType, final byte[] content) {
        // Covers the whole array, offset 0 and count content.length.
        return a(contentType, content, 0, content.length);
    }
    
    public static aa a(@Nullable final MediaType contentType, final byte[] content, final int offset, final int byteCount) {
        if (content == null) {
            throw new NullPointerException("content == null");
        }
        // Bounds are checked once here; for a 10-byte array, offset 4 with count 6 passes and
        // writes bytes 4 to 9, while count 7 fails.
        Util.checkOffsetAndCount(content.length, offset, byteCount);
        return new aa() {
            @Override
            @Nullable
            public MediaType a() {
                return contentType;
            }
            
            @Override
            public long b() {
                // Reports the range length, not the full array length.
                return byteCount;
            }
            
            @Override
            public void a(final okio.BufferedSink sink) throws java.io.IOException {
                // The anonymous class keeps a reference to the caller's array, so changes made to
                // it before writing are what gets written.
                sink.write(content, offset, byteCount);
            }
        };
    }
}
