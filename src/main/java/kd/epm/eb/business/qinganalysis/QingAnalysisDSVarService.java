/*
 * Keeps the eb_qinganalysisdsvar rows of one data source in step with the report variables its
 * members use. save gathers the variable members of the given dimensions and loads the current
 * rows through queryVarConf. It deletes rows no longer used and inserts unassigned rows for new
 * ones; rows still in use keep their assigned value. The entity name and field list are shared
 * with QingAnalysisDSVarModelService, which reads the assigned values per model.
 */
package kd.epm.eb.business.qinganalysis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.qinganalysis.entity.QingAnalysisDSVar;
import kd.epm.eb.business.qinganalysis.model.DimMemberDto;
import kd.epm.eb.business.qinganalysis.model.DimensionDto;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarCommonUtil;

/**
 * The report variables each light-analysis data source uses (eb_qinganalysisdsvar): one row per
 * dimension and variable, holding the value assigned to it.
 */
public class QingAnalysisDSVarService {

    /**
     * Package-visible so the model-wide reader queries the same entity and columns.
     */
    static final String ENTITY = "eb_qinganalysisdsvar";
    static final String FIELDS = "id,model,qingds,dimnumber,varnumber,variablejson";

    private static final QingAnalysisDSVarService INSTANCE = new QingAnalysisDSVarService();

    public static QingAnalysisDSVarService getInstance() {
        return INSTANCE;
    }

    private QingAnalysisDSVarService() {
    }

    /**
     * Records the variables among the data source's members: new ones are added unassigned, ones
     * still used keep their value, ones no longer used are removed.
     */
    public void save(long modelId, long qingDsId, List<DimensionDto> dims) {
        // Keys are "dimension!variable"; the linked set drops a pair seen twice and keeps
        // first-seen order for the inserts.
        Set<String> used = new LinkedHashSet<>(16);
        for (DimensionDto dim : dims) {
            if (dim == null || dim.getMembers() == null) {
                continue;
            }
            for (DimMemberDto member : dim.getMembers()) {
                // Only members that checkIsVar accepts for their own dimension count; null members
                // and dimensions without a member list are skipped.
                if (member != null && TemplateVarCommonUtil.checkIsVar(member.getNumber(), dim.getDimNumber())) {
                    used.add(dim.getDimNumber() + "!" + member.getNumber());
                }
            }
        }
        Map<String, QingAnalysisDSVar> existing = new HashMap<>(16);
        for (QingAnalysisDSVar var : queryVarConf(modelId, qingDsId)) {
            existing.put(var.getDimNumber() + "!" + var.getVarNumber(), var);
        }
        List<Long> toDelete = new ArrayList<>(4);
        // Any stored key missing from the used set is removed, so an empty dims list deletes every
        // row of the data source.
        existing.forEach((key, var) -> {
            if (!used.contains(key)) {
                toDelete.add(var.getId());
            }
        });
        if (!toDelete.isEmpty()) {
            DeleteServiceHelper.delete(ENTITY, new QFilter("id", "in", toDelete).toArray());
        }
        List<DynamicObject> toSave = new ArrayList<>(used.size());
        for (String key : used) {
            // Existing rows are left untouched, which keeps their variablejson.
            if (existing.containsKey(key)) {
                continue;
            }
            // The key is split at its first '!', e.g. "Entity!var1" gives dimension Entity and
            // variable var1.
            int split = key.indexOf('!');
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            row.set("model", modelId);
            row.set("qingds", qingDsId);
            row.set("dimnumber", key.substring(0, split));
            row.set("varnumber", key.substring(split + 1));
            // New rows start with empty JSON, which QingAnalysisDSVarModelService treats as
            // unassigned.
            row.set("variablejson", "");
            toSave.add(row);
        }
        if (!toSave.isEmpty()) {
            SaveServiceHelper.save(toSave.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Removes every variable row of the data source, assigned or not.
     */
    public void delete(long modelId, Long qingDsId) {
        DeleteServiceHelper.delete(ENTITY, new QFilter("model", "=", modelId).and(new QFilter("qingds", "=", qingDsId)).toArray());
    }

    public List<QingAnalysisDSVar> queryVarConf(long modelId, long qingDsId) {
        List<QingAnalysisDSVar> result = new ArrayList<>(8);
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, FIELDS,
                new QFilter("model", "=", modelId).and(new QFilter("qingds", "=", qingDsId)).toArray())) {
            result.add(toVar(row));
        }
        return result;
    }

    /**
     * Reads each column named in FIELDS into the entity object; package-visible for reuse by other
     * services of this package.
     */
    static QingAnalysisDSVar toVar(DynamicObject row) {
        QingAnalysisDSVar var = new QingAnalysisDSVar();
        var.setId(row.getLong("id"));
        var.setModelId(row.getLong("model"));
        var.setQingDsId(row.getLong("qingds"));
        var.setDimNumber(row.getString("dimnumber"));
        var.setVarNumber(row.getString("varnumber"));
        var.setVariableJson(row.getString("variablejson"));
        return var;
    }
}
