/*
 * Carries the inputs of an offset run: model, business model, data type, version, date range, view
 * and orgs. Both filled constructors end by calling initYearPeriod. It loads the model's leaf
 * budget-period members inside the date range and stores their numbers under the key budgetPeriod
 * in yearPeriodMap. The no-argument constructor skips this, so the map stays empty until the
 * fields are set and initYearPeriod is called.
 */
package kd.epm.eb.business.combinoffset;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OffsetExecuteParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long modelID;

    private Long busmodelID;

    private String datatype;

    private String version;

    private Date startDate;

    private Date endDate;

    private Long viewId;

    private List<String> orgs;

    private Map<String,List<String>> yearPeriodMap = new HashMap<>(16);

    public OffsetExecuteParam() {
    }

    /**
     * Leaves busmodelID null until setBusmodelID is called.
     */
    public OffsetExecuteParam(Long modelID, String datatype, String version,
        Date startDate, Date endDate, Long viewId, List<String> orgs) {
        this.modelID = modelID;
        this.datatype = datatype;
        this.version = version;
        this.startDate = startDate;
        this.endDate = endDate;
        this.viewId = viewId;
        this.orgs = orgs;
        // Needs modelID, startDate and endDate already set: a null endDate fails in
        // endDate.getTime(), and an empty period range makes the constructor throw KDBizException.
        this.initYearPeriod();
    }
    public OffsetExecuteParam(Long modelID,Long busmodelID, String datatype, String version,
            Date startDate, Date endDate, Long viewId, List<String> orgs) {
            this.modelID = modelID;
            this.busmodelID = busmodelID;
            this.datatype = datatype;
            this.version = version;
            this.startDate = startDate;
            this.endDate = endDate;
            this.viewId = viewId;
            this.orgs = orgs;
            this.initYearPeriod();
        }


    public Long getModelID() {
        return modelID;
    }

    public void setModelID(Long modelID) {
        this.modelID = modelID;
    }
    

    public Long getBusmodelID() {
        return busmodelID;
    }

    public void setBusmodelID(Long busmodelID) {
        this.busmodelID = busmodelID;
    }

    public String getDatatype() {
        return datatype;
    }

    public void setDatatype(String datatype) {
        this.datatype = datatype;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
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

    public Long getViewId() {
        return viewId;
    }

    public void setViewId(Long viewId) {
        this.viewId = viewId;
    }

    public List<String> getOrgs() {
        return orgs;
    }

    public void setOrgs(List<String> orgs) {
        this.orgs = orgs;
    }

    public Map<String, List<String>> getYearPeriodMap() {
        return yearPeriodMap;
    }

    public void setYearPeriodMap(Map<String, List<String>> yearPeriodMap) {
        this.yearPeriodMap = yearPeriodMap;
    }

    /**
     * Final, so a subclass cannot replace what the constructors call. The query keeps leaf periods
     * with startdate at or after startDate and enddate at or before endDate plus 86,400,000 ms,
     * ordered by longnumber. For example, with endDate at midnight of day D the bound becomes
     * midnight of day D+1, so a period ending later on day D still matches.
     */
    public final void initYearPeriod(){
        List<String> allPeriods = new ArrayList<>();
        QFilter modelqfilter = new QFilter("model", "=", modelID);
        QFilter isLeafFilter = new QFilter("isleaf", "=", "1");
        QFilter startDateFilter = new QFilter("startdate", ">=", startDate);
        // 结束日期向后放宽一天
        QFilter endDateFilter = new QFilter("enddate", "<=", new Date(endDate.getTime()+86400000L));
        DynamicObjectCollection allperiodsCol = QueryServiceHelper.query("epm_bperiodmembertree", "id, number, name, longnumber",
                new QFilter[]{modelqfilter, isLeafFilter, startDateFilter, endDateFilter}, "longnumber");
        if(allperiodsCol!=null){
            allperiodsCol.forEach(p -> allPeriods.add(p.getString("number")));
        }
        // Throws before touching yearPeriodMap, so a failed re-run leaves the earlier period list
        // in place.
        if(allPeriods.isEmpty()){
            throw new KDBizException(ResManager.loadKDString("所选日期范围内没有找到相应的财年期间。", "OffsetExecuteParam_0", "epm-eb-business", new Object[0]));
        }
        // Clearing first means a re-run after changing the dates replaces the list instead of
        // adding to it.
        yearPeriodMap.clear();
        yearPeriodMap.put("budgetPeriod", allPeriods);
    }


}
