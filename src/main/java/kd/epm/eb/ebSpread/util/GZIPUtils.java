/*
 * Turns UTF-8 text into GZIP bytes and back. zipAndBase64 and unZipAndBase64 build on compress and
 * uncompress so the compressed form can travel as a string. Null passes through as null, and I/O
 * failures are rethrown as UncheckedIOException.
 */
package kd.epm.eb.ebSpread.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * GZIP compression of texts (UTF-8), plain or as Base64 text.
 */
public class GZIPUtils {

    protected GZIPUtils() {
    }

    public static byte[] compress(String text) {
        if (text == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The try block closes the gzip stream, which writes the GZIP trailer, so out is read only
        // after the block ends; reading it inside would give truncated data.
        try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
            gzip.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    public static byte[] uncompress(byte[] data) {
        // Null and empty input come back unchanged, because GZIPInputStream cannot read a header
        // from an empty array and would fail.
        if (data == null || data.length == 0) {
            return data;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(data))) {
            byte[] buffer = new byte[4096];
            int n;
            // Copies in 4 KB chunks until read signals the end of the stream with -1.
            while ((n = gzip.read(buffer)) >= 0) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    /**
     * The text compressed and written as Base64.
     */
    public static String zipAndBase64(String text) {
        if (text == null) {
            return null;
        }
        return Base64.getEncoder().encodeToString(compress(text));
    }

    /**
     * The text back from {@link #zipAndBase64(String)}.
     */
    public static String unZipAndBase64(String base64) {
        if (base64 == null) {
            return null;
        }
        // Text that is not valid Base64 makes decode throw IllegalArgumentException, and bytes
        // that are not GZIP end as UncheckedIOException.
        return new String(uncompress(Base64.getDecoder().decode(base64)), StandardCharsets.UTF_8);
    }
}
