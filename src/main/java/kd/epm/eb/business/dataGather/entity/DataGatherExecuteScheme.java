/*
 * Serializable bean for one data-gather execute scheme; it has no logic. It bundles the target
 * model, the date window and period, the optional parameters of a manual run, and the list of
 * collect schemes run under it.
 */
package kd.epm.eb.business.dataGather.entity;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * An execute scheme of data gathering: the model it writes to, its date window and period, and its collect schemes.
 */
public class DataGatherExecuteScheme implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Boxed id, null until set; the sum step filters middle-table rows on this value.
     */
    private Long iD;
    private String number;
    private String name;
    /**
     * The model is kept both by id and by number; nothing here keeps the two in step.
     */
    private Long modelID;
    private String modelNumber;
    /**
     * Mutable Date objects; the getters return the stored reference, so changing a returned date
     * changes the scheme.
     */
    private Date startDate;
    private Date endDate;
    /**
     * Boxed Integer, so null means unset; unboxing it without a check throws.
     */
    private Integer fetchPeriod;
    /**
     * Holds the parameters of a run started by hand; the class sets no default.
     */
    private DataGatherHandCallParam handCallParam;
    /**
     * Null until set, not an empty list, so callers must check before iterating.
     */
    private List<DataGatherCollectScheme> collectSchemeInfos;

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

    public Long getModelID() {
        return modelID;
    }

    public void setModelID(Long modelID) {
        this.modelID = modelID;
    }

    public String getModelNumber() {
        return modelNumber;
    }

    public void setModelNumber(String modelNumber) {
        this.modelNumber = modelNumber;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public Integer getFetchPeriod() {
        return fetchPeriod;
    }

    public void setFetchPeriod(Integer fetchPeriod) {
        this.fetchPeriod = fetchPeriod;
    }

    public DataGatherHandCallParam getHandCallParam() {
        return handCallParam;
    }

    public void setHandCallParam(DataGatherHandCallParam handCallParam) {
        this.handCallParam = handCallParam;
    }

    public List<DataGatherCollectScheme> getCollectSchemeInfos() {
        return collectSchemeInfos;
    }

    public void setCollectSchemeInfos(List<DataGatherCollectScheme> collectSchemeInfos) {
        this.collectSchemeInfos = collectSchemeInfos;
    }
}
