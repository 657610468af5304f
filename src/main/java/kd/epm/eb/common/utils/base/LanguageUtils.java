package kd.epm.eb.common.utils.base;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;

/**
 * Multi-language values.
 */
public final class LanguageUtils {

    private LanguageUtils() {
    }

    /** The value of a resource in every language, as a multi-language string. */
    public static LocaleString getLocaleValue(String text, String resId, String module) {
        // The arguments go in ResManager's order: text, resource id, module.
        return ResManager.getLocaleString(text, resId, module);
    }
}
