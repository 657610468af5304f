/*
 * Static entry point that turns stored template text into a FixTemplateModel by handing it to
 * TemplateModelJSONUtil.parseFixTemplateModel; the private constructor prevents instances.
 */
package kd.epm.eb.spread.template.afix.serializer;

import kd.epm.eb.spread.template.TemplateModelJSONUtil;
import kd.epm.eb.spread.template.afix.FixTemplateModel;

/**
 * Reads fixed templates from their stored text.
 */
public final class FixtemplateSerializerUtil {

    private FixtemplateSerializerUtil() {
    }

    public static FixTemplateModel read(String data) {
        return TemplateModelJSONUtil.parseFixTemplateModel(data);
    }
}
