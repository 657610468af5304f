package kd.epm.eb.ebBusiness.serviceHelper;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.spread.template.ITemplateModel;

/**
 * The parsed template models of each model, kept in process.
 */
public class TemplateServiceHelper {

    private static final Log log = LogFactory.getLog(TemplateServiceHelper.class);

    /**
     * Model id to template id to parsed model; both levels are concurrent maps.
     */
    private static final Map<Long, Map<Long, ITemplateModel>> CACHE = new ConcurrentHashMap<>(16);

    public static ITemplateModel getTemplateModelCache(long modelId, long templateId) {
        Map<Long, ITemplateModel> models = CACHE.get(modelId);
        return models == null ? null : models.get(templateId);
    }

    public static void putTemplateModelCache(long modelId, long templateId, ITemplateModel templateModel) {
        // The inner map is created once per model, even when puts race.
        CACHE.computeIfAbsent(modelId, k -> new ConcurrentHashMap<>(16)).put(templateId, templateModel);
    }

    /**
     * Dimension or member data with these ids changed: the model's cached template models are
     * dropped, to be parsed again when next used.
     */
    public static void removeTemplateModelCacheByIds(long modelId, Long[] ids) {
        // The ids only go to the log: every template of the model is dropped, whatever changed.
        Map<Long, ITemplateModel> removed = CACHE.remove(modelId);
        log.info("template model cache of model " + modelId + " dropped (" + (removed == null ? 0 : removed.size())
                + " templates) after change of " + (ids == null ? "[]" : Arrays.toString(ids)));
    }
}
