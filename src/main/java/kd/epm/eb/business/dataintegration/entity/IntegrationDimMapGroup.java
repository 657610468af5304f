/*
 * Holds one mapping group of a scheme: its title, its level, the conditions a source row is tested
 * on, and the dimension mappings it applies. Mappings are either set as a whole or added one at a
 * time through addMemberMap. getMemberMapsMap then indexes them by target dimension for lookups.
 */
package kd.epm.eb.business.dataintegration.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A group of dimension mappings of a scheme, tried in order of level, and the conditions a source row must meet to use it.
 */
public class IntegrationDimMapGroup implements Serializable {

    private static final long serialVersionUID = 1L;

    private String title;
    private int level;
    private List<GLMapCondition> condition;
    private List<DataIntegrationDimMap> memberMaps;

    /**
     * Creates the list on the first add. A group filled only through setters can therefore still
     * have null mappings.
     */
    public void addMemberMap(DataIntegrationDimMap memberMap) {
        if (memberMaps == null) {
            memberMaps = new ArrayList<>(16);
        }
        memberMaps.add(memberMap);
    }

    /**
     * The group's mappings by target dimension number.
     */
    public Map<String, DataIntegrationDimMap> getMemberMapsMap() {
        // The LinkedHashMap keeps mappings in the order they were added. When two mappings share a
        // target dimension, the later replaces the earlier: mappings A then B, both targeting
        // "Account", leave only B.
        Map<String, DataIntegrationDimMap> result = new LinkedHashMap<>(16);
        if (memberMaps != null) {
            for (DataIntegrationDimMap map : memberMaps) {
                result.put(map.getDimtarget(), map);
            }
        }
        return result;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public List<GLMapCondition> getCondition() {
        return condition;
    }

    public void setCondition(List<GLMapCondition> condition) {
        this.condition = condition;
    }

    /**
     * Null when no mapping was ever set or added.
     */
    public List<DataIntegrationDimMap> getMemberMaps() {
        return memberMaps;
    }

    public void setMemberMaps(List<DataIntegrationDimMap> memberMaps) {
        this.memberMaps = memberMaps;
    }
}
