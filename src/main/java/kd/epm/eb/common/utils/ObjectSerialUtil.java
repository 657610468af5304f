/*
 * Turns an object into Base64 text by Java serialisation, and turns such text back into an object.
 * Each direction wraps I/O errors, and on reading also unknown classes, in a KDBizException that
 * carries only the message.
 */
package kd.epm.eb.common.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Base64;

import kd.bos.exception.KDBizException;

/**
 * Java serialisation of objects to and from Base64 text.
 */
public final class ObjectSerialUtil {

    private ObjectSerialUtil() {
    }

    public static String toByteSerialized(Object value) {
        try (ByteArrayOutputStream bytes = new ByteArrayOutputStream(); ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(value);
            // Flushing before toByteArray puts the data still buffered in the object stream into
            // the bytes that get encoded.
            out.flush();
            return Base64.getEncoder().encodeToString(bytes.toByteArray());
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    public static Object deSerializedBytes(String text) {
        // Null or empty text gives null instead of an error.
        if (text == null || text.isEmpty()) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(text)))) {
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new KDBizException(e.getMessage());
        }
    }
}
