// Stand-in for the host platform's type kd.bos.entity.flex.FlexBDValueCondition.
package kd.bos.entity.flex;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.filter.FilterCondition;

/** A stored condition on base data: the filter rows and their readable description. */
public class FlexBDValueCondition implements Serializable {
    private static final long serialVersionUID = 1L;

    private FilterCondition filterCondition;
    private LocaleString description;

    public FilterCondition getFilterCondition() {
        return filterCondition;
    }

    public void setFilterCondition(FilterCondition filterCondition) {
        this.filterCondition = filterCondition;
    }

    public LocaleString getDescription() {
        return description;
    }

    public void setDescription(LocaleString description) {
        this.description = description;
    }
}
