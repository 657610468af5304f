/*
 * Serves budget schemes for the BudgetFormService contract. It lists the scheme assignments of a
 * model as AssignSchemaTaskDto rows tagged SCHEMA. For one scheme, passed as sourceId, it reads
 * the templates and the template-organization pairs stored in t_eb_templateorg and returns their
 * ids. It also returns the report-process ids for one entity and template. Organization and
 * template sets are first collected in full; when the current user is not a model manager they are
 * cut down to what that user may read. The methods keep no shared state, and each queries the
 * platform afresh.
 */
package kd.epm.eb.business.adjust.budgetform;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.adjust.AdjustHelper;
import kd.epm.eb.business.templateperm.TemplatePermServiceHelper;
import kd.epm.eb.common.adjust.budgetform.AssignSchemaTaskDto;
import kd.epm.eb.common.adjust.budgetform.SchemaTaskEnum;
import kd.epm.eb.common.adjust.budgetform.SchemaTaskReq;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.templateperm.TemplateTypeEnum;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.UserUtils;

/**
 * 方案实现
 */
public class SchemaBudgetFormService implements BudgetFormService {

    private static SchemaBudgetFormService schemaBudgetFormService = null;

    /**
     * Private, so code outside this class gets an instance only through getInstance.
     */
    private SchemaBudgetFormService() {
    }

    public static SchemaBudgetFormService getInstance() {
        if (null == schemaBudgetFormService) {
            return new SchemaBudgetFormService();
        }
        return schemaBudgetFormService;
    }

    @Override
    public List<AssignSchemaTaskDto> getAssignSchemaTask(SchemaTaskReq schemaTaskReq) {
        // Builds one filter over eb_schemeassign and makes one DTO per assignment row. A scheme
        // assigned for two years therefore yields two DTOs with the same scheme id but different
        // period ids.
        QFilter qFilter = new QFilter("model", "=", schemaTaskReq.getModelId());
        // With no business model id, neither the bizrange nor the org-view condition is added, so
        // assignments of every business model of the model come back.
        if (IDUtils.isNotNull(schemaTaskReq.getBizModelId())) {
            qFilter.and("bizrange", "=", schemaTaskReq.getBizModelId());
            // The scheme's org view must equal the default org view derived from this model and
            // business model pair.
            qFilter.and("scheme.orgview.id", "=",
                    AdjustHelper.getDefaultOrgViewId(schemaTaskReq.getModelId(),
                            schemaTaskReq.getBizModelId()));
        }
        // A null or empty period list adds no year condition, so every year is included.
        if (CollectionUtils.isNotEmpty(schemaTaskReq.getPeriodIds())) {
            qFilter.and("year", "in", schemaTaskReq.getPeriodIds());
        }
        // Keeps only schemes whose status is "1" or "0"; that status string is copied unchanged
        // into the DTO.
        qFilter.and("scheme.status", "in", Arrays.asList(new String[]{ "1", "0" }));
        DynamicObjectCollection assignSchemaColl = QueryServiceHelper.query("eb_schemeassign",
                "scheme.id,scheme.number,scheme.name,scheme.status,scheme.orgview.id,year.id,assigntime,bizrange.id,version.id,datatype.id,name",
                qFilter.toArray());
        List<AssignSchemaTaskDto> schemaTaskDtoList = new ArrayList<>(assignSchemaColl.size());

        for (DynamicObject assignSchema : assignSchemaColl) {
            AssignSchemaTaskDto schemaTaskDto = new AssignSchemaTaskDto();
            schemaTaskDto.setId(assignSchema.getLong("scheme.id"));
            schemaTaskDto.setOrgViewId(assignSchema.getLong("scheme.orgview.id"));
            schemaTaskDto.setNumber(assignSchema.getString("scheme.number"));
            schemaTaskDto.setName(assignSchema.getString("scheme.name"));
            // The assignment's own name goes to assignName, while name holds the scheme's name.
            schemaTaskDto.setAssignName(assignSchema.getString("name"));
            schemaTaskDto.setStatus(assignSchema.getString("scheme.status"));
            schemaTaskDto.setPeriodId(assignSchema.getLong("year.id"));
            schemaTaskDto.setAssignTime(assignSchema.getDate("assigntime"));
            schemaTaskDto.setType(SchemaTaskEnum.SCHEMA.getCode());
            schemaTaskDto.setBizModelId(assignSchema.getLong("bizrange.id"));
            schemaTaskDto.setDataTypeId(assignSchema.getLong("datatype.id"));
            schemaTaskDto.setVersionId(assignSchema.getLong("version.id"));
            schemaTaskDtoList.add(schemaTaskDto);
        }
        return schemaTaskDtoList;
    }

    @Override
    public Set<Long> getAssignOrgIds(Long sourceId, Long modelId, Long bizModelId, Long orgViewId, Long templateId){
        // The model cache resolves organization members and their ranges in the given org view.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        Set<Long> orgIds = new HashSet<>(16);

        SqlBuilder sqlBuilder = new SqlBuilder();
        // Reads every organization row stored for this scheme and template, with the range saved
        // for it.
        sqlBuilder.append("select forgid, forgrange from t_eb_templateorg where fschemeid = ? ", sourceId);
        sqlBuilder.append("and ftemplateid = ?", templateId);
        // Grouping removes duplicate (org, range) pairs. The same org stored with two different
        // ranges still gives two rows, and both expansions are merged into the set.
        sqlBuilder.append(" group by forgid, forgrange");
        // 获取需要的数据
        try (DataSet dataSet = DB.queryDataSet("getEntityPermInScheme", DBRoute.of("epm"), sqlBuilder);) {
            while (dataSet != null && dataSet.hasNext()) {
                Row next = dataSet.next();
                Long orgId = next.getLong("forgid");
                Integer range = next.getInteger("forgrange");
                // 仅选中
                if (RangeEnum.ONLY.getIndex() == range) {
                    orgIds.add(orgId);
                } else {
                    // Any other range first looks the org up by id, because the range lookup below
                    // takes a member number. An org absent from this org view is dropped.
                    Member member = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), orgViewId, orgId);
                    if (member == null) {
                        continue;
                    }
                    // The stored range is passed through unchanged, so the cache decides which
                    // related members are returned.
                    List<Member> memberList = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), orgViewId, member.getNumber(), range);
                    for (Member orgMember : memberList) {
                        // 不合并组织
                        if (orgMember.getNumber().endsWith("offsetentry")) {
                            continue;
                        }
                        orgIds.add(orgMember.getId());
                    }
                }
            }
        }
        // A model manager gets the full expanded set without any permission filter.
        boolean modelManager = ModelServiceHelper.isModelManager(modelId);
        if (!modelManager) {
            // 有当前成员及子级的读权限
            Set<Long> hasPermOrgIdSet = DimMembPermHelper.getPermMembIds(SysDimensionEnum.Entity.getNumber(), modelId, bizModelId, orgViewId, DimMembPermType.READ, true);
            // Keeps only orgs the user may read. A null or empty permission set skips the
            // intersection and leaves orgIds as collected.
            if (CollectionUtils.isNotEmpty(hasPermOrgIdSet)) {
                orgIds.retainAll(hasPermOrgIdSet);
            }
        }
        return orgIds;
    }

    @Override
    public Set<Long> getAssignTemplateIds(Long sourceId, Long modelId){
        // Returns the distinct template ids linked to the scheme in t_eb_templateorg, across all
        // of its organizations.
        Set<Long> templateIds = new HashSet<>(16);
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select ftemplateid from t_eb_templateorg where fschemeid = ? ", sourceId);
        sqlBuilder.append(" group by ftemplateid");
        // 获取需要的数据
        try (DataSet dataSet = DB.queryDataSet("getTemplatePermInScheme", DBRoute.of("epm"), sqlBuilder);) {
            while (dataSet != null && dataSet.hasNext()) {
                Row next = dataSet.next();
                Long templateId = next.getLong("ftemplateid");
                templateIds.add(templateId);
            }
        }
        boolean modelManager = ModelServiceHelper.isModelManager(modelId);
        if (!modelManager) {
            // Permission is checked against the scheme's own view, read from sourceId.
            Long schemeViewId = TemplatePermServiceHelper.getSchemeViewId(sourceId);
            Set<Long> hasPermTemplateIdSet =TemplatePermServiceHelper.getUserHasPermTemplateIds(modelId, TemplateTypeEnum.BUDGET, null, null, schemeViewId, UserUtils.getUserId());
            // Only a null result skips filtering. An empty set removes every template, whereas the
            // org method treats empty as no filter.
            if (hasPermTemplateIdSet != null) {
                templateIds.retainAll(hasPermTemplateIdSet);
            }
        }
        return templateIds;
    }

    @Override
    public Set<Long> getAssignProcessIds(Map<String, Long> idMap, Long entityId, Long templateId) {
        // idMap must carry modelId, periodId, versionId and datatypeId. A missing key yields null,
        // which is passed straight into its filter.
        Long modelId = idMap.get("modelId");
        Long periodId = idMap.get("periodId");
        Long versionId = idMap.get("versionId");
        Long datatypeId = idMap.get("datatypeId");

        QFBuilder qfBuilder = new QFBuilder(new QFilter("model", "=", modelId));
        qfBuilder.add(new QFilter("period", "=", periodId));
        qfBuilder.add(new QFilter("datatype", "=", datatypeId));
        qfBuilder.add(new QFilter("version", "=", versionId));
        qfBuilder.add(new QFilter("template", "=", templateId));
        qfBuilder.add(new QFilter("entity", "=", entityId));
        // Loads eb_reportprocess records matching all six values and keeps only their ids. The
        // HashSet does not keep the template-number order of the load.
        DynamicObject[] reportProcessArr = BusinessDataServiceHelper.load("eb_reportprocess", "id",
                qfBuilder.toArrays(), "template.number asc");
        Set<Long> processIds = new HashSet<>(reportProcessArr.length);
        for (DynamicObject reportProcess : reportProcessArr) {
            processIds.add(reportProcess.getLong("id"));
        }
        return processIds;
    }
}
