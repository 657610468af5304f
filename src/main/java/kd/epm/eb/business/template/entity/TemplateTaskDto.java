/*
 * Serializable holder built in one of two shapes: the three-argument constructor fills the flat
 * member map, and the four-argument one fills the per-group list and the page organisation set.
 * Each constructor leaves the other shape's fields null. The rule id set starts empty and callers
 * fill it through getRuleIds. The task list id is set only through its setter.
 */
package kd.epm.eb.business.template.entity;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.epm.eb.common.rule.relation.pojo.TemplateTaskMemberDto;

/**
 * A template with the members it covers (one flat map, or one map per column group with the organisations of its tasks) and the rules found to write into it.
 */
public class TemplateTaskDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long templateId;
    private String name;
    private Long tasklistId;
    private Map<String, Set<String>> dimScope;
    private List<Map<String, Set<TemplateTaskMemberDto>>> dimScopeList;
    private Set<TemplateTaskMemberDto> entityInPageMemberSet;
    /**
     * Starts as an empty LinkedHashSet, so ids keep the order in which they were first added and
     * repeats are dropped: adding 3, 1, 3 leaves 3, 1. It stays non-null unless setRuleIds is
     * given null.
     */
    private Set<Long> ruleIds = new LinkedHashSet<>(8);

    public TemplateTaskDto() {
    }

    public TemplateTaskDto(Long templateId, String name, Map<String, Set<String>> dimScope) {
        this.templateId = templateId;
        this.name = name;
        this.dimScope = dimScope;
    }

    /**
     * Takes the list and the set by reference, so changes the caller makes later show in this
     * object.
     */
    public TemplateTaskDto(Long templateId, String name, List<Map<String, Set<TemplateTaskMemberDto>>> dimScopeList,
                           Set<TemplateTaskMemberDto> entityInPageMemberSet) {
        this.templateId = templateId;
        this.name = name;
        this.dimScopeList = dimScopeList;
        this.entityInPageMemberSet = entityInPageMemberSet;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getTasklistId() {
        return tasklistId;
    }

    public void setTasklistId(Long tasklistId) {
        this.tasklistId = tasklistId;
    }

    public Map<String, Set<String>> getDimScope() {
        return dimScope;
    }

    public void setDimScope(Map<String, Set<String>> dimScope) {
        this.dimScope = dimScope;
    }

    public List<Map<String, Set<TemplateTaskMemberDto>>> getDimScopeList() {
        return dimScopeList;
    }

    public void setDimScopeList(List<Map<String, Set<TemplateTaskMemberDto>>> dimScopeList) {
        this.dimScopeList = dimScopeList;
    }

    public Set<TemplateTaskMemberDto> getEntityInPageMemberSet() {
        return entityInPageMemberSet;
    }

    public void setEntityInPageMemberSet(Set<TemplateTaskMemberDto> entityInPageMemberSet) {
        this.entityInPageMemberSet = entityInPageMemberSet;
    }

    public Set<Long> getRuleIds() {
        return ruleIds;
    }

    public void setRuleIds(Set<Long> ruleIds) {
        // Replaces the set outright; a plain HashSet passed in would lose the insertion order.
        this.ruleIds = ruleIds;
    }
}
