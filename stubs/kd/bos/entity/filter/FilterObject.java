// Stand-in for the host platform's type kd.bos.entity.filter.FilterObject.
package kd.bos.entity.filter;

/** A built filter of an entity. */
public class FilterObject {

    private final String entityNumber;
    private final FilterResult filterResult;

    public FilterObject(String entityNumber, FilterResult filterResult) {
        this.entityNumber = entityNumber;
        this.filterResult = filterResult;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public FilterResult getFilterResult() {
        return filterResult;
    }
}
