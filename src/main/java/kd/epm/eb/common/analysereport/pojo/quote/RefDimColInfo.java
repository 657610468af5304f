/*
 * Collects the dimension strings referenced by function variables and by parameter variables in
 * two insertion-ordered sets. Each string is kept once, in the order it was first added.
 */
package kd.epm.eb.common.analysereport.pojo.quote;

import java.util.LinkedHashSet;
import java.util.Set;
public class RefDimColInfo {
    private Set<String> refFunctionDims = new LinkedHashSet<>();
    private Set<String> refParamDims = new LinkedHashSet<>();

    public Set<String> getRefFunctionDims() {
        return refFunctionDims;
    }

    public void setRefFunctionDims(Set<String> refFunctionDims) {
        this.refFunctionDims = refFunctionDims;
    }

    public Set<String> getRefParamDims() {
        return refParamDims;
    }

    public void setRefParamDims(Set<String> refParamDims) {
        this.refParamDims = refParamDims;
    }

}
