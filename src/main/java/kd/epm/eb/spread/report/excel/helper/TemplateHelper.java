package kd.epm.eb.spread.report.excel.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;

/**
 * Template helpers of the Excel export.
 */
public final class TemplateHelper {

    private TemplateHelper() {
    }

    /**
     * The model of a template row (eb_templateentity: data, id, number, name, model, dataset,
     * templatetype, dataunit); null when it holds no data.
     */
    public static ITemplateModel parseTemplateModel(DynamicObject template) {
        String data = template.getString("data");
        ITemplateModel model = TemplateModelJSONUtil.parseITemplateModel(data);
        // Nothing was parsed from the data column, so there is nothing to fill; callers must
        // handle null.
        if (model == null) {
            return null;
        }
        // Base information already held in the stored JSON is kept. Its id, number, name, model,
        // dataset, type and data unit are then overwritten from the row's columns, so the row wins
        // over the JSON.
        BgTemplate base = model.getTemplateBaseInfo() == null ? new BgTemplate() : model.getTemplateBaseInfo();
        base.setId(template.getLong("id"));
        base.setNumber(template.getString("number"));
        base.setName(template.getString("name"));
        base.setModelID(template.getLong("model.id"));
        base.setDatasetID(template.getLong("dataset.id"));
        base.setTemplatetype(template.getInt("templatetype"));
        base.setDataunit(template.getString("dataunit"));
        model.setTemplateBaseInfo(base);
        return model;
    }
}
