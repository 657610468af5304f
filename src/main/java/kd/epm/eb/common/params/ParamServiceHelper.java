package kd.epm.eb.common.params;

import kd.bos.util.ConfigurationUtil;

/**
 * Server-wide settings.
 */
public class ParamServiceHelper {

    private ParamServiceHelper() {
    }

    /** The server setting of that key, else the given default. */
    public static String queryParam(String key, String defaultValue) {
        // When the key has no setting, the default comes back as given, null included.
        return ConfigurationUtil.getString(key, defaultValue);
    }
}
