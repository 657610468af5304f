/*
 * Describes the template a rule run starts from as a serializable bean, in one of two forms chosen
 * by constructor. The budget form holds a single templateId, and the apply form holds a collection
 * of apply template ids. templateType records which form was built, as BUDGET or APPLY, and the id
 * field of the other form stays null. The no-argument constructor leaves the type null for a
 * caller to fill in through the setters.
 */
package kd.epm.eb.olap.impl.bizrule.entity;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * The template a rule run starts from: budget template or apply templates, and the members it covers.
 */
public class RuleTemplateInfo implements java.io.Serializable {

    private Long modelId;
    private Long templateId;
    private String templateType;
    /**
     * Stored by reference, so later changes to the caller's collection show through here.
     */
    private Collection<Long> applyTemplateIds;
    private Long currentEntityId;
    /**
     * Dimension to member set; every constructor leaves it empty rather than null.
     */
    private Map<String, Set<String>> templateScope = new HashMap<>(8);

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public String getTemplateType() {
        return templateType;
    }

    public void setTemplateType(String templateType) {
        this.templateType = templateType;
    }

    public Collection<Long> getApplyTemplateIds() {
        return applyTemplateIds;
    }

    public void setApplyTemplateIds(Collection<Long> applyTemplateIds) {
        this.applyTemplateIds = applyTemplateIds;
    }

    public Long getCurrentEntityId() {
        return currentEntityId;
    }

    public void setCurrentEntityId(Long currentEntityId) {
        this.currentEntityId = currentEntityId;
    }

    public Map<String, Set<String>> getTemplateScope() {
        return templateScope;
    }

    public void setTemplateScope(Map<String, Set<String>> templateScope) {
        this.templateScope = templateScope;
    }

    /**
     * After either id constructor, templateType holds one of these two values.
     */
    public static final String BUDGET = "budget";

    public static final String APPLY = "apply";

    public RuleTemplateInfo() {
    }

    /**
     * A budget template.
     */
    public RuleTemplateInfo(Long modelId, Long templateId) {
        this.modelId = modelId;
        this.templateId = templateId;
        this.templateType = BUDGET;
    }

    /**
     * Apply templates.
     */
    public RuleTemplateInfo(Long modelId, Collection<Long> applyTemplateIds) {
        // The single templateId stays null in this form, and the budget constructor leaves
        // applyTemplateIds null in the same way.
        this.modelId = modelId;
        this.applyTemplateIds = applyTemplateIds;
        this.templateType = APPLY;
    }

}
