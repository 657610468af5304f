// Stand-in for the host platform's type kd.bos.login.actions.SerializationUtils.
package kd.bos.login.actions;

/** JSON and Base64 serialization, as the data-entity serialization does it. */
public class SerializationUtils {

    public static String toJsonString(Object value) {
        return kd.bos.dataentity.serialization.SerializationUtils.toJsonString(value);
    }

    public static <T> T fromJsonString(String json, Class<T> type) {
        return kd.bos.dataentity.serialization.SerializationUtils.fromJsonString(json, type);
    }

    public static String serializeToBase64(Object value) {
        return kd.bos.dataentity.serialization.SerializationUtils.serializeToBase64(value);
    }

    public static <T> T deSerializeFromBase64(String base64) {
        return kd.bos.dataentity.serialization.SerializationUtils.deSerializeFromBase64(base64);
    }
}
