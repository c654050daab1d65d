/*
 * Stream helpers: read a whole stream as UTF-8 text, and close anything Closeable without
 * throwing.
 */
package me.ele.util;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

public final class IOUtils {

    private IOUtils() {
    }

    /**
     * Reads the stream to its end as UTF-8 and closes it.
     */
    public static String readString(InputStream in) throws IOException {
        try {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buffer = new byte[4096];
            int n;
            // Reads until -1, so it returns only once the stream ends; an empty stream gives "".
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            // Closes the input even when reading throws, and a failing close cannot hide the
            // read's exception.
            closeQuietly(in);
        }
    }

    public static void closeQuietly(Closeable closeable) {
        // null is accepted, so a caller can close a stream that was never opened, as Mount does in
        // its finally and catch.
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }
}
