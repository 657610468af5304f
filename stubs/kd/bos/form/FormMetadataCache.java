// Stand-in for the host platform's type kd.bos.form.FormMetadataCache.
package kd.bos.form;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The form settings registered with the platform. A form that was never registered edits the
 * entity of the same number, as most forms do.
 */
public class FormMetadataCache {

    private static final Map<String, FormConfig> CONFIGS = new ConcurrentHashMap<>();

    public static void putFormConfig(FormConfig config) {
        CONFIGS.put(config.getFormId(), config);
    }

    public static FormConfig getFormConfig(String formId) {
        if (formId == null) {
            return null;
        }
        FormConfig config = CONFIGS.get(formId);
        return config != null ? config : new FormConfig(formId, formId);
    }
}
