package com.tordetec.appsponsorsdk.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stream helpers.
 */
public class IOUtils {
    /**
     * Reads the stream to its end, closes it and returns its content as UTF-8 text.
     */
    public static String toString(InputStream in) throws IOException {
        try {
            return new String(toByteArray(in), "UTF-8");
        } finally {
            // Closed even when reading fails.
            in.close();
        }
    }

    /**
     * Reads the stream to its end.
     */
    public static byte[] toByteArray(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reads 8 KiB at a time.
        byte[] buffer = new byte[8192];
        // read blocks until it has at least one byte or returns -1 at the end, so the loop stops
        // only at the end.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
