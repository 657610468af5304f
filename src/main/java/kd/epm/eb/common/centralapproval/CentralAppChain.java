/*
 * Bean for a chain of string elements: a map from each element key to the set of keys it relates
 * to, plus the set of keys that head the chain. Both are stored and returned by reference, so the
 * caller and this object share them.
 */
package kd.epm.eb.common.centralapproval;

import java.util.Map;
import java.util.Set;

public class CentralAppChain {
    private Map<String,Set<String>> elementRelation;
    private Set<String> headElements;

    public Map<String,Set<String>> getElementRelation() {
        return elementRelation;
    }

    public void setElementRelation(Map<String,Set<String>> elementRelation) {
        this.elementRelation = elementRelation;
    }

    public Set<String> getHeadElements() {
        return headElements;
    }

    public void setHeadElements(Set<String> headElements) {
        this.headElements = headElements;
    }

}
