package kd.epm.eb.business.ebupgrades.context;

import java.util.HashMap;
import java.util.Map;

import kd.epm.eb.business.ebupgrades.constants.DelRefKeyEnum;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.model.BizModel;

/**
 * What the upgrade knows of one model: its cache, default dataset and business model, the old rows
 * kept by entity, and the maps from removed old members to their replacements.
 */
public class ModelContext {

    private final Model modelCache;
    private final Dataset defaultDataset;
    private final BizModel defaultBusModel;
    private final Map<String, OldDataContext> oldDataContexts = new HashMap<>(8);
    private final Map<DelRefKeyEnum, Map<String, Object>> delDataMaps = new HashMap<>(4);

    public ModelContext(Model modelCache, Dataset defaultDataset, BizModel defaultBusModel) {
        this.modelCache = modelCache;
        this.defaultDataset = defaultDataset;
        this.defaultBusModel = defaultBusModel;
    }

    public Model getModelCache() {
        return modelCache;
    }

    public Dataset getDefaultDataset() {
        return defaultDataset;
    }

    public BizModel getDefaultBusModel() {
        return defaultBusModel;
    }

    /**
     * Keeps the old rows under their entity (table) name; a later context of the same entity
     * replaces the earlier one.
     */
    public void putOldDataContext(OldDataContext context) {
        // Keyed by the entity name, so setTable must be called before the context is put here.
        oldDataContexts.put(context.getTable(), context);
    }

    public OldDataContext getOldDataContext(String table) {
        return oldDataContexts.get(table);
    }

    public void addDelDataMap(DelRefKeyEnum key, Map<String, Object> map) {
        // Maps added under the same key are merged, and a later entry replaces an earlier one with
        // the same old key.
        delDataMaps.computeIfAbsent(key, k -> new HashMap<>(16)).putAll(map);
    }

    /**
     * The new member that replaces an old one, by the old member's id or number key.
     */
    public Object getRefDelDataObject(DelRefKeyEnum key, Object oldKey) {
        Map<String, Object> map = delDataMaps.get(key);
        // Looks up by String.valueOf(oldKey), so Long 12 and "12" find the same entry. Maps must
        // therefore be keyed by the string form.
        return map == null || oldKey == null ? null : map.get(String.valueOf(oldKey));
    }
}
