package okhttp3;

import java.io.Closeable;
import java.io.IOException;
import java.nio.charset.Charset;

import javax.annotation.Nullable;

import okhttp3.a.c_2;

public abstract class ac implements Closeable
{
    @Nullable
    public abstract v a();
    
    public abstract long b();
    
    public abstract okio.e c();
    
    public final String d() throws IOException {
        final okio.e source = this.c();
        try {
            // The source is always passed to c_2.a in the finally block, even if reading throws.
            return source.a(c_2.a(source, this.e()));
        }
        finally {
            c_2.a(source);
        }
    }
    
    // Charset of the content type, or the default one when there is none
    private Charset e() {
        final v contentType = this.a();
        return contentType != null ? contentType.a(c_2.e) : c_2.e;
    }
    
    @Override
    public void close() {
        c_2.a(this.c());
    }
    
    public static ac a(@Nullable final v contentType, final byte[] content) {
        // The reported length is the array length. A 3-byte array gives b() == 3.
        okio.c buffer = new okio.c().b(content);
        return a(contentType, content.length, buffer);
    }
    
    public static ac a(@Nullable final v contentType, final long contentLength, final okio.e source) {
        // A null source fails here, when the body is created, not later when it is read.
        // contentLength is never checked against the source.
        if (source == null) {
            throw new NullPointerException("source == null");
        }
        return new ac() {
            @Override
            @Nullable
            public v a() {
                return contentType;
            }
            
            @Override
            public long b() {
                return contentLength;
            }
            
            @Override
            public okio.e c() {
                return source;
            }
        };
    }
}
