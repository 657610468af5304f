/*
 * Mutable holder for one control-dimension setting, filled in by the query service, which sets the
 * scalar fields once and then adds to the two sets in place through their getters.
 */
package kd.epm.eb.business.control.domain;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * 一个业务模型的管控维度设置（eb_bgmcontroldimension 的一行）：设置 id、体系、业务模型及其编码、管控维度的 id 与编码。
 */
public class BgmdControlParam {

    private Long id;

    private Long modelId;

    private Long bizModelId;

    private String bizModelNumber;

    /**
     * Insertion-ordered set: duplicate ids from repeated rows are dropped, and the order in which
     * dimensions were first seen is kept.
     */
    private Set<Long> dimensionIds = new LinkedHashSet<>(8);

    /**
     * Filled only with numbers that could be resolved, so it can hold fewer elements than
     * dimensionIds.
     */
    private Set<String> dimensionNumbers = new LinkedHashSet<>(8);

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    public void setBizModelId(Long bizModelId) {
        this.bizModelId = bizModelId;
    }

    public String getBizModelNumber() {
        return bizModelNumber;
    }

    public void setBizModelNumber(String bizModelNumber) {
        this.bizModelNumber = bizModelNumber;
    }

    /**
     * Returns the live set, not a copy; callers add to it directly.
     */
    public Set<Long> getDimensionIds() {
        return dimensionIds;
    }

    /**
     * Replaces the set reference; a null here makes later adds through the getter fail.
     */
    public void setDimensionIds(Set<Long> dimensionIds) {
        this.dimensionIds = dimensionIds;
    }

    public Set<String> getDimensionNumbers() {
        return dimensionNumbers;
    }

    public void setDimensionNumbers(Set<String> dimensionNumbers) {
        this.dimensionNumbers = dimensionNumbers;
    }
}
