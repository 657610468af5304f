package kd.epm.eb.business.ebupgrades.context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The state of one upgrade run: the models to upgrade and what is known of each.
 */
public class UpgradesContext {

    private final List<Long> toUpModelIds = new ArrayList<>(8);
    private final Map<Long, ModelContext> modelInfos = new HashMap<>(8);

    public void addModelInfo(Long modelId, ModelContext modelInfo) {
        // The list keeps first-added order without duplicates. Adding a model again replaces its
        // context but keeps its place.
        if (!toUpModelIds.contains(modelId)) {
            toUpModelIds.add(modelId);
        }
        modelInfos.put(modelId, modelInfo);
    }

    public List<Long> getToUpModelIds() {
        return toUpModelIds;
    }

    /**
     * Null for a model that was never added.
     */
    public ModelContext getModelInfo(Long modelId) {
        return modelInfos.get(modelId);
    }
}
