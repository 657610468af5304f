package kd.epm.eb.common.member.f7;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The member picker settings of a model (entity {@value #ENTITY}: model, dimension): the dimensions whose
 * picker shows leaf members.
 */
public class MemberParamsUtils {

    public static final String ENTITY = "eb_f7paramsetting";

    private MemberParamsUtils() {
    }

    /** The picker settings of a model. */
    public static class F7Params implements Serializable {
        private static final long serialVersionUID = 1L;
        private final Set<Long> selectedDims = new LinkedHashSet<>(8);

        public Set<Long> getSelectedDims() {
            return selectedDims;
        }
    }

    /** The settings of the model; null when the model has none. */
    public static F7Params getF7ParamsByCache(Long modelId) {
        // Each call queries the setting rows. The result is null for a null model or when no row
        // exists, so callers never get an empty set. Repeated dimensions collapse into one, and
        // the order follows the query.
        if (modelId == null) {
            return null;
        }
        F7Params params = new F7Params();
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, "dimension", new QFilter[]{new QFilter("model", "=", modelId)})) {
            params.getSelectedDims().add(row.getLong("dimension"));
        }
        if (params.getSelectedDims().isEmpty()) {
            return null;
        }
        return params;
    }
}
