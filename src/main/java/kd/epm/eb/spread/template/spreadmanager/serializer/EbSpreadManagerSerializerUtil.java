/*
 * Converts a spread manager to and from a Base64 string by standard Java serialization of the
 * whole object graph, so everything reachable from it must be Serializable; read undoes write.
 */
package kd.epm.eb.spread.template.spreadmanager.serializer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UncheckedIOException;
import java.util.Base64;

import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;

/**
 * Keeps a laid-out report as text (serialized, Base64) between requests.
 */
public final class EbSpreadManagerSerializerUtil {

    private EbSpreadManagerSerializerUtil() {
    }

    public static String write(IEbSpreadManager manager) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Closing the stream in try-with-resources flushes its buffered bytes before toByteArray
        // reads them. A non-serializable field fails here as an IOException, rethrown unchecked.
        try (ObjectOutputStream oos = new ObjectOutputStream(out)) {
            oos.writeObject(manager);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    /**
     * The report kept by {@link #write(IEbSpreadManager)}; null for no text.
     */
    public static IEbSpreadManager read(String serial) {
        // Empty text counts as nothing kept.
        if (serial == null || serial.isEmpty()) {
            return null;
        }
        // Malformed Base64 fails in the decoder with IllegalArgumentException, a class missing on
        // read becomes IllegalStateException, and an object of another type fails the cast.
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(serial)))) {
            return (IEbSpreadManager) in.readObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
