package io.elbetix.gateway.api.buffer;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the gateway's body buffer: the bytes of a body or of one chunk of it.
 */
public final class Buffer {

    private final byte[] bytes;

    private Buffer(byte[] bytes) {
        this.bytes = bytes;
    }

    public static Buffer buffer(String text) {
        return new Buffer(text.getBytes(StandardCharsets.UTF_8));
    }

    public String toString(Charset charset) {
        return new String(bytes, charset);
    }

    @Override
    public String toString() {
        return toString(StandardCharsets.UTF_8);
    }

    public int length() {
        return bytes.length;
    }
}
