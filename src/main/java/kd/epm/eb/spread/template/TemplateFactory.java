package kd.epm.eb.spread.template;

import kd.epm.eb.spread.template.afix.FixTemplateModel;

/**
 * Creates empty template models.
 */
public final class TemplateFactory {

    private TemplateFactory() {
    }

    /**
     * An empty dynamic template.
     */
    public static ITemplateModel buildTemplateModel() {
        // A new instance on each call, with empty lists and maps and null base information.
        return new TemplateModel();
    }

    /**
     * An empty fixed template.
     */
    public static FixTemplateModel buildFixTemplateModel() {
        return new FixTemplateModel();
    }
}
