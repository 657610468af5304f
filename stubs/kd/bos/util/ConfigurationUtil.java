// Stand-in for the host platform's type kd.bos.util.ConfigurationUtil: reads settings from system properties.
package kd.bos.util;

public final class ConfigurationUtil {
    private ConfigurationUtil() {
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        String v = System.getProperty(key);
        return v == null || v.trim().isEmpty() ? defaultValue : Boolean.parseBoolean(v.trim());
    }

    public static String getString(String key, String defaultValue) {
        String v = System.getProperty(key);
        return v == null ? defaultValue : v;
    }

    public static int getInteger(String key, int defaultValue) {
        String v = System.getProperty(key);
        if (v == null || v.trim().isEmpty()) {
            return defaultValue;
        }
        return Integer.parseInt(v.trim());
    }
}
