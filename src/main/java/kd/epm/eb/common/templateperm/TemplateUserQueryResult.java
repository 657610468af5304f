package kd.epm.eb.common.templateperm;

import java.util.Set;
public class TemplateUserQueryResult {
    private Set<Long> templates;
    private boolean hasAllPerm;

    public Set<Long> getTemplates() {
        return templates;
    }

    public void setTemplates(Set<Long> templates) {
        this.templates = templates;
    }

    public boolean isHasAllPerm() {
        return hasAllPerm;
    }

    public void setHasAllPerm(boolean hasAllPerm) {
        this.hasAllPerm = hasAllPerm;
    }

}
