package kd.epm.eb.business.adjust.budgetform;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.adjust.budgetform.AssignSchemaTaskDto;
import kd.epm.eb.common.adjust.budgetform.SchemaTaskReq;

/**
 * 预算表单服务：按编制方案（schema）或编制任务（task）给出分配的任务、组织、模板与流程。
 * 实现见 SchemaBudgetFormService、TaskBudgetFormService，由 BudgetFormHelper.getBudgetFormService 选择。
 */
public interface BudgetFormService {

    /**
     * 分配的方案任务
     */
    List<AssignSchemaTaskDto> getAssignSchemaTask(SchemaTaskReq schemaTaskReq);

    /**
     * 分配的组织 id
     */
    Set<Long> getAssignOrgIds(Long sourceId, Long modelId, Long bizModelId, Long orgViewId, Long templateId);

    /**
     * 分配的模板 id
     */
    Set<Long> getAssignTemplateIds(Long sourceId, Long modelId);

    /**
     * 分配的流程 id
     */
    Set<Long> getAssignProcessIds(Map<String, Long> idMap, Long entityId, Long templateId);
}
