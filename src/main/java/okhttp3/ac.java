/*
 * Abstract readable body: a() gives an optional MediaType, b() a length, and c() the
 * BufferedSource holding the bytes. d() reads the whole source into a String, with the charset
 * chosen by Util.bomAwareCharset from the content type's charset or UTF-8, and then closes the
 * source; close() closes it as well. The factories wrap either a byte array, copied into a new
 * okio Buffer, or an existing source together with a given length.
 */
package okhttp3;

import java.io.Closeable;
import java.io.IOException;
import java.nio.charset.Charset;

import javax.annotation.Nullable;

import okhttp3.internal.Util;

public abstract class ac implements Closeable
{
    @Nullable
    public abstract MediaType a();
    
    public abstract long b();
    
    public abstract okio.BufferedSource c();
    
    public final String d() throws IOException {
        final okio.BufferedSource source = this.c();
        try {
            // The source is always passed to Util.closeQuietly in the finally block, even if reading throws.
            return source.readString(Util.bomAwareCharset(source, this.e()));
        }
        finally {
            Util.closeQuietly(source);
        }
    }
    
    // Charset of the content type, or the default one when there is none
    private Charset e() {
        final MediaType contentType = this.a();
        // For example, a content type declaring charset ISO-8859-1 gives ISO-8859-1, while a
        // missing content type or one with no charset gives UTF-8.
        return contentType != null ? contentType.charset(Util.UTF_8) : Util.UTF_8;
    }
    
    @Override
    public void close() {
        Util.closeQuietly(this.c());
    }
    
    public static ac a(@Nullable final MediaType contentType, final byte[] content) {
        // The bytes are written into a fresh Buffer and the length is taken from the array, so b()
        // reports content.length.
        okio.Buffer buffer = new okio.Buffer().write(content);
        return a(contentType, content.length, buffer);
    }
    
    /**
     * Only the source is checked for null; contentLength is returned by b() as given, without
     * checking it against the source.
     */
    public static ac a(@Nullable final MediaType contentType, final long contentLength, final okio.BufferedSource source) {
        if (source == null) {
            throw new NullPointerException("source == null");
        }
        return new ac() {
            @Override
            @Nullable
            public MediaType a() {
                return contentType;
            }
            
            @Override
            public long b() {
                return contentLength;
            }
            
            @Override
            public okio.BufferedSource c() {
                // The same source instance is returned on every call, so d() and close() both act
                // on this one source.
                return source;
            }
        };
    }
}
