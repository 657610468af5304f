/*
 * Serializable bean for one collect scheme inside an execute scheme; it has no logic and every
 * field is null until set. It points to the ledger source and to the dimension mappings used to
 * turn ledger rows into model cells.
 */
package kd.epm.eb.business.dataGather.entity;

import java.io.Serializable;
import java.util.Set;

/**
 * One collect scheme (project) of an execute scheme: its dataset, organisations, ledger source and dimension mappings.
 */
public class DataGatherCollectScheme implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The field is named iD, but its accessors are getID and setID.
     */
    private Long iD;
    private String number;
    private String name;
    private Long datasetId;
    /**
     * Boxed and nullable: a null set means none was given, which differs from an empty set.
     */
    private Set<String> mixOrgs;
    /**
     * Currency held by number, not by id, unlike the ledger currency in the ledger source.
     */
    private String targetCurrencyNumber;
    /**
     * The ledger-side settings this scheme reads from.
     */
    private DataGatherGL glGather;
    /**
     * The field is named dimMpping, and its accessors match that name.
     */
    private DataGatherMappingDim dimMpping;

    public Long getID() {
        return iD;
    }

    public void setID(Long iD) {
        this.iD = iD;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getDatasetId() {
        return datasetId;
    }

    public void setDatasetId(Long datasetId) {
        this.datasetId = datasetId;
    }

    public Set<String> getMixOrgs() {
        return mixOrgs;
    }

    public void setMixOrgs(Set<String> mixOrgs) {
        this.mixOrgs = mixOrgs;
    }

    public String getTargetCurrencyNumber() {
        return targetCurrencyNumber;
    }

    public void setTargetCurrencyNumber(String targetCurrencyNumber) {
        this.targetCurrencyNumber = targetCurrencyNumber;
    }

    public DataGatherGL getGlGather() {
        return glGather;
    }

    public void setGlGather(DataGatherGL glGather) {
        this.glGather = glGather;
    }

    public DataGatherMappingDim getDimMpping() {
        return dimMpping;
    }

    public void setDimMpping(DataGatherMappingDim dimMpping) {
        this.dimMpping = dimMpping;
    }
}
