package kd.epm.eb.common.dao.variable;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The (period) variables of models (eb_periodvariable: model, number, name, dimension), read per model
 * once and kept in the process.
 */
public final class VariableCacheService {

    private static final VariableCacheService INSTANCE = new VariableCacheService();

    /**
     * Nothing in this class removes entries, so later changes in the store are not seen by this
     * process.
     */
    private final Map<Long, Variables> cache = new ConcurrentHashMap<>();

    private VariableCacheService() {
    }

    public static VariableCacheService getInstance() {
        return INSTANCE;
    }

    /** The model's variables (read from the store the first time). */
    public Variables listVariableFromLocalCache(Long modelId) {
        // Loads each model at most once even under concurrent calls. A null modelId throws, since
        // ConcurrentHashMap rejects null keys.
        return cache.computeIfAbsent(modelId, this::load);
    }

    private Variables load(Long modelId) {
        Variables vars = new Variables();
        for (DynamicObject row : QueryServiceHelper.query("eb_periodvariable", "id,number,name,dimension.number",
                new QFilter[]{new QFilter("model", "=", modelId)}, "id")) {
            VariableDto dto = new VariableDto();
            dto.setId(row.getLong("id"));
            dto.setNumber(row.getString("number"));
            dto.setName(row.getString("name"));
            // Keyed by number, so when numbers repeat, the row with the highest id wins.
            vars.variableDtoMap.put(dto.getNumber(), dto);
        }
        return vars;
    }

    /**
     * The variables of a model by number.
     */
    public static class Variables {

        private final Map<String, VariableDto> variableDtoMap = new LinkedHashMap<>();

        public Map<String, VariableDto> getVariableDtoMap() {
            return variableDtoMap;
        }
    }
}
