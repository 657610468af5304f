/*
 * Compresses text to gzip bytes carried as Base64, and reverses the process. Both methods use
 * UTF-8, so a round trip returns the same string. A null input returns null, and an IOException
 * from the streams is rethrown unchecked as IllegalStateException.
 */
package kd.epm.eb.common.spread.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Gzip compression of texts, carried as Base64.
 */
public class GZIPUtils {

    private GZIPUtils() {
    }

    /** The UTF-8 text gzip-compressed, as Base64. */
    public static String zipAndBase64(String text) {
        if (text == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Try-with-resources closes the gzip stream before toByteArray is read. Closing writes the
        // gzip trailer, without which the output could not be decompressed.
        try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
            gzip.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    /** The text back from {@link #zipAndBase64}. */
    public static String unZipAndBase64(String base64) {
        if (base64 == null) {
            return null;
        }
        // Malformed Base64 makes the decoder throw IllegalArgumentException, which is not wrapped.
        byte[] data = Base64.getDecoder().decode(base64);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(data))) {
            byte[] buf = new byte[4096];
            int n;
            // read returns -1 at the end of the stream, and the loop stops on any count that is
            // not above zero.
            while ((n = gzip.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
