/*
 * A serializable query description built before asking the consolidation system for data. filters
 * holds, for each dimension, the member numbers and the range they are taken with. fixDim is a
 * String-to-String map of fixed members, showDims names the dimensions wanted, and
 * ignorePermission is a flag sent along with them. Every field starts null or false, so callers
 * set each one they need.
 */
package kd.epm.eb.business.dataintegration.entity;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * The query sent to the consolidation system: member filters, fixed dimension members and the dimensions to show.
 */
public class BcmDataQParam implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Primitive, so it is false when never set.
     */
    private boolean ignorePermission;
    /**
     * The list and map fields start null rather than empty, so a reader must check them before
     * iterating.
     */
    private List<MemberRange> filters;
    private Map<String, String> fixDim;
    private List<String> showDims;

    /**
     * Members of one dimension in the query: the dimension, the range they are taken with (null for
     * the members themselves) and the member numbers.
     */
    public static class MemberRange implements Serializable {

        private static final long serialVersionUID = 1L;

        /**
         * With the no-argument constructor all three fields stay null until their setters are
         * called.
         */
        private String dim;
        private String range;
        private List<String> val;

        public MemberRange() {
        }

        /**
         * Stores the given list reference as is, so later changes to that list also show in this
         * filter.
         */
        public MemberRange(String dim, String range, List<String> val) {
            this.dim = dim;
            this.range = range;
            this.val = val;
        }

        public String getDim() {
            return dim;
        }

        public void setDim(String dim) {
            this.dim = dim;
        }

        public String getRange() {
            return range;
        }

        public void setRange(String range) {
            this.range = range;
        }

        public List<String> getVal() {
            return val;
        }

        public void setVal(List<String> val) {
            this.val = val;
        }
    }

    public boolean isIgnorePermission() {
        return ignorePermission;
    }

    public void setIgnorePermission(boolean ignorePermission) {
        this.ignorePermission = ignorePermission;
    }

    public List<MemberRange> getFilters() {
        return filters;
    }

    public void setFilters(List<MemberRange> filters) {
        this.filters = filters;
    }

    public Map<String, String> getFixDim() {
        return fixDim;
    }

    public void setFixDim(Map<String, String> fixDim) {
        this.fixDim = fixDim;
    }

    public List<String> getShowDims() {
        return showDims;
    }

    public void setShowDims(List<String> showDims) {
        this.showDims = showDims;
    }
}
