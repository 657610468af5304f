package kd.epm.eb.common.model;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.BgDataUtils;

/**
 * One budget value with its member per dimension.
 */
public class BgData implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    private Long modelId;
    private Long datasetId;
    /**
     * Insertion ordered; setMember replaces the member of a dimension already present.
     */
    private Map<String, String> memberMap = new LinkedHashMap<>();
    private BigDecimal value;
    private boolean ignore;

    public BgData() {
    }

    public BgData(Long modelId) {
        this.modelId = modelId;
    }

    public Long getModelId() {
        return modelId;
    }

    public Long getDatasetId() {
        return datasetId;
    }

    public void setDatasetId(Long datasetId) {
        this.datasetId = datasetId;
    }

    public void setMember(String dimNumber, String memberNumber) {
        memberMap.put(dimNumber, memberNumber);
    }

    public String getMemberNumber(String dimNumber) {
        return memberMap.get(dimNumber);
    }

    public Map<String, String> getMemberMap() {
        return memberMap;
    }

    public BigDecimal getValue() {
        return value;
    }

    public void setValue(BigDecimal value) {
        this.value = value;
    }

    public boolean isIgnore() {
        return ignore;
    }

    public void setIgnore(boolean ignore) {
        this.ignore = ignore;
    }

    /** The period of the value: the budget period in EB models, else year and period joined by ".". */
    public String getPeriodKey(boolean isEb) {
        if (isEb) {
            return getMemberNumber(SysDimensionEnum.BudgetPeriod.getNumber());
        }
        // Example: year Y1 and period P3 give "Y1.P3". A missing member shows as "null".
        return getMemberNumber(SysDimensionEnum.Year.getNumber()) + "." + getMemberNumber(SysDimensionEnum.Period.getNumber());
    }

    /** The members of the dimensions joined by "!". */
    public String getDataKey(List<Dimension> dimensions) {
        return getDataKey(dimensions, false);
    }

    /**
     * The key "modelId!Dim_member!Dim_member!...!", the same as the budget-control member key;
     * without the dimensions of BgDataUtils.getIgnDimNumbers() (change type, version, periods) when asked.
     */
    public String getDataKey(List<Dimension> dimensions, boolean withoutPeriod) {
        Set<String> ignDimNumbers = BgDataUtils.getIgnDimNumbers();
        StringBuilder sb = new StringBuilder();
        // Example: model 5 with dimensions Entity and Account, members E1 and A1, gives
        // "5!Entity_E1!Account_A1!". The order follows the dimensions list, not memberMap. A
        // dimension with no member adds "Dim_null!".
        sb.append(modelId).append('!');
        for (Dimension dim : dimensions) {
            String number = dim.getNumber();
            // Dimensions are skipped only when withoutPeriod is set.
            if (withoutPeriod && ignDimNumbers.contains(number)) {
                continue;
            }
            sb.append(number).append('_').append(getMemberNumber(number)).append('!');
        }
        return sb.toString();
    }

    @Override
    public BgData clone() {
        try {
            BgData copy = (BgData) super.clone();
            // super.clone() is shallow, so the member map is copied and setMember on the copy
            // leaves the original alone. value is an immutable BigDecimal and is shared.
            copy.memberMap = new LinkedHashMap<>(memberMap);
            return copy;
        } catch (CloneNotSupportedException e) {
            // Cannot happen, since the class is Cloneable.
            throw new IllegalStateException(e);
        }
    }
}
