package kd.epm.eb.business.dataGather.entity;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * The dimension mappings of a collect scheme, and the mapping of ledger periods to model period numbers.
 */
public class DataGatherMappingDim implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<DataGatherMappingDimEntry> dimMemberMapping;
    /**
     * Keyed by ledger period id and giving the model period number. get returns null for a period
     * that is not mapped.
     */
    private Map<Long, String> periodMapping;

    public List<DataGatherMappingDimEntry> getDimMemberMapping() {
        return dimMemberMapping;
    }

    public void setDimMemberMapping(List<DataGatherMappingDimEntry> dimMemberMapping) {
        this.dimMemberMapping = dimMemberMapping;
    }

    public Map<Long, String> getPeriodMapping() {
        return periodMapping;
    }

    public void setPeriodMapping(Map<Long, String> periodMapping) {
        this.periodMapping = periodMapping;
    }
}
