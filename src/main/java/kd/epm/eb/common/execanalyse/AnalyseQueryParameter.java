package kd.epm.eb.common.execanalyse;

import java.util.HashSet;
import java.util.HashMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.permission.pojo.PermDimGroup;

/**
 * State of one execution analysis query, shared by the steps that fill and read it. analyseData,
 * colKeyList and tmpData start as empty lists. Every other reference stays null until it is set or
 * an add method creates it. Setters store the given object itself and do not copy it.
 */
public class AnalyseQueryParameter {
    private String adjpstAuditTrail;
    private String adjustAuditTrail;
    private Set<String> amountPeriods;
    private AnalyseColTypeGroup analyseColTypeGroup;
    private List<Object[]> analyseData = new ArrayList<>();
    private List<Map<String, String>> balanceMemberList;
    private Long bizModelId;
    private String colDimKey;
    private List<String> colKeyList = new ArrayList<>();
    private Map<String, String> colKeys;
    private List<SchemeColSetting> colSettings;
    private List<String> controlDimensions;
    /**
     * The counters and maxQueryData default to 0. This class never compares curQueryDataCount with
     * maxQueryData, so keeping within the limit is up to the caller.
     */
    private int curQueryDataCount;
    /**
     * Raised only by increaseRangeCount or set directly.
     */
    private int curRangeCount;
    private Long datasetId;
    private Map<String, String> dimMembers;
    /**
     * Filled through addDimPerms: dimension number to the ids of the members the user may read.
     */
    private Map<String, Set<Long>> dimPermMap;
    /**
     * The array is returned as stored, so writes through the getter change this parameter.
     */
    private String[] dimensionList;
    private Set<String> exceptAccounts;
    private Map<Long,List<Long>> formulaRelDataMap;
    private Set<String> hasCheckedPermDims;
    private Map<String, String> maxMonthMap;
    private int maxQueryData;
    private Map<String, Integer> metricDisplay;
    private IModelCacheHelper modelCacheHelper;
    private Long modelId;
    /**
     * Shared as the same array, with no copy on set or get.
     */
    private String[] nextPageStartRowMembers;
    private Map<String, List<AnalysePreColType>> notHasPermColTypes;
    private List<String> pageDimKeys;
    private int pageIndex;
    private List<PermDimGroup> permDimGroups;
    private Map<String, List<String>> queryParam;
    /**
     * Filled through addRefColTypes, which keeps each preset column once.
     */
    private Set<AnalysePreColType> refColTypes;
    /**
     * Filled through addReferAmountPeriods, which keeps insertion order without repeats. This is
     * separate from amountPeriods.
     */
    private List<String> refPeriods;
    private List<String> rowDimControlKeys;
    private List<String> rowDimKeys;
    private List<SplitDimRange> splitDimRanges;
    private List<Object[]> tmpData = new ArrayList<>();
    /**
     * These flags default to false when never set.
     */
    private boolean checkDimPerm;
    private boolean needSplit;
    private boolean showEmpty;

    public String getAdjpstAuditTrail() {
        return adjpstAuditTrail;
    }

    public void setAdjpstAuditTrail(String adjpstAuditTrail) {
        this.adjpstAuditTrail = adjpstAuditTrail;
    }

    public String getAdjustAuditTrail() {
        return adjustAuditTrail;
    }

    public void setAdjustAuditTrail(String adjustAuditTrail) {
        this.adjustAuditTrail = adjustAuditTrail;
    }

    public Set<String> getAmountPeriods() {
        return amountPeriods;
    }

    public void setAmountPeriods(Set<String> amountPeriods) {
        this.amountPeriods = amountPeriods;
    }

    public AnalyseColTypeGroup getAnalyseColTypeGroup() {
        return analyseColTypeGroup;
    }

    public void setAnalyseColTypeGroup(AnalyseColTypeGroup analyseColTypeGroup) {
        this.analyseColTypeGroup = analyseColTypeGroup;
    }

    public List<Object[]> getAnalyseData() {
        return analyseData;
    }

    public void setAnalyseData(List<Object[]> analyseData) {
        this.analyseData = analyseData;
    }

    public List<Map<String, String>> getBalanceMemberList() {
        return balanceMemberList;
    }

    public void setBalanceMemberList(List<Map<String, String>> balanceMemberList) {
        this.balanceMemberList = balanceMemberList;
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    public void setBizModelId(Long bizModelId) {
        this.bizModelId = bizModelId;
    }

    public String getColDimKey() {
        return colDimKey;
    }

    public void setColDimKey(String colDimKey) {
        this.colDimKey = colDimKey;
    }

    public List<String> getColKeyList() {
        return colKeyList;
    }

    public void setColKeyList(List<String> colKeyList) {
        this.colKeyList = colKeyList;
    }

    public Map<String, String> getColKeys() {
        return colKeys;
    }

    public void setColKeys(Map<String, String> colKeys) {
        this.colKeys = colKeys;
    }

    public List<SchemeColSetting> getColSettings() {
        return colSettings;
    }

    public void setColSettings(List<SchemeColSetting> colSettings) {
        this.colSettings = colSettings;
    }

    public List<String> getControlDimensions() {
        return controlDimensions;
    }

    public void setControlDimensions(List<String> controlDimensions) {
        this.controlDimensions = controlDimensions;
    }

    public int getCurQueryDataCount() {
        return curQueryDataCount;
    }

    public void setCurQueryDataCount(int curQueryDataCount) {
        this.curQueryDataCount = curQueryDataCount;
    }

    public int getCurRangeCount() {
        return curRangeCount;
    }

    public void setCurRangeCount(int curRangeCount) {
        this.curRangeCount = curRangeCount;
    }

    public Long getDatasetId() {
        return datasetId;
    }

    public void setDatasetId(Long datasetId) {
        this.datasetId = datasetId;
    }

    public Map<String, String> getDimMembers() {
        return dimMembers;
    }

    public void setDimMembers(Map<String, String> dimMembers) {
        this.dimMembers = dimMembers;
    }

    public Map<String, Set<Long>> getDimPermMap() {
        return dimPermMap;
    }

    public void setDimPermMap(Map<String, Set<Long>> dimPermMap) {
        this.dimPermMap = dimPermMap;
    }

    public String[] getDimensionList() {
        return dimensionList;
    }

    public void setDimensionList(String[] dimensionList) {
        this.dimensionList = dimensionList;
    }

    public Set<String> getExceptAccounts() {
        return exceptAccounts;
    }

    public void setExceptAccounts(Set<String> exceptAccounts) {
        this.exceptAccounts = exceptAccounts;
    }

    public Map<Long,List<Long>> getFormulaRelDataMap() {
        return formulaRelDataMap;
    }

    public void setFormulaRelDataMap(Map<Long,List<Long>> formulaRelDataMap) {
        this.formulaRelDataMap = formulaRelDataMap;
    }

    public Set<String> getHasCheckedPermDims() {
        return hasCheckedPermDims;
    }

    public void setHasCheckedPermDims(Set<String> hasCheckedPermDims) {
        this.hasCheckedPermDims = hasCheckedPermDims;
    }

    public Map<String, String> getMaxMonthMap() {
        return maxMonthMap;
    }

    public void setMaxMonthMap(Map<String, String> maxMonthMap) {
        this.maxMonthMap = maxMonthMap;
    }

    public int getMaxQueryData() {
        return maxQueryData;
    }

    public void setMaxQueryData(int maxQueryData) {
        this.maxQueryData = maxQueryData;
    }

    public Map<String, Integer> getMetricDisplay() {
        return metricDisplay;
    }

    public void setMetricDisplay(Map<String, Integer> metricDisplay) {
        this.metricDisplay = metricDisplay;
    }

    public IModelCacheHelper getModelCacheHelper() {
        return modelCacheHelper;
    }

    public void setModelCacheHelper(IModelCacheHelper modelCacheHelper) {
        this.modelCacheHelper = modelCacheHelper;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public String[] getNextPageStartRowMembers() {
        return nextPageStartRowMembers;
    }

    public void setNextPageStartRowMembers(String[] nextPageStartRowMembers) {
        this.nextPageStartRowMembers = nextPageStartRowMembers;
    }

    public Map<String, List<AnalysePreColType>> getNotHasPermColTypes() {
        return notHasPermColTypes;
    }

    public void setNotHasPermColTypes(Map<String, List<AnalysePreColType>> notHasPermColTypes) {
        this.notHasPermColTypes = notHasPermColTypes;
    }

    public List<String> getPageDimKeys() {
        return pageDimKeys;
    }

    public void setPageDimKeys(List<String> pageDimKeys) {
        this.pageDimKeys = pageDimKeys;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public List<PermDimGroup> getPermDimGroups() {
        return permDimGroups;
    }

    public void setPermDimGroups(List<PermDimGroup> permDimGroups) {
        this.permDimGroups = permDimGroups;
    }

    public Map<String, List<String>> getQueryParam() {
        return queryParam;
    }

    public void setQueryParam(Map<String, List<String>> queryParam) {
        this.queryParam = queryParam;
    }

    public Set<AnalysePreColType> getRefColTypes() {
        return refColTypes;
    }

    public void setRefColTypes(Set<AnalysePreColType> refColTypes) {
        this.refColTypes = refColTypes;
    }

    public List<String> getRefPeriods() {
        return refPeriods;
    }

    public void setRefPeriods(List<String> refPeriods) {
        this.refPeriods = refPeriods;
    }

    public List<String> getRowDimControlKeys() {
        return rowDimControlKeys;
    }

    public void setRowDimControlKeys(List<String> rowDimControlKeys) {
        this.rowDimControlKeys = rowDimControlKeys;
    }

    public List<String> getRowDimKeys() {
        return rowDimKeys;
    }

    public void setRowDimKeys(List<String> rowDimKeys) {
        this.rowDimKeys = rowDimKeys;
    }

    public List<SplitDimRange> getSplitDimRanges() {
        return splitDimRanges;
    }

    public void setSplitDimRanges(List<SplitDimRange> splitDimRanges) {
        this.splitDimRanges = splitDimRanges;
    }

    public List<Object[]> getTmpData() {
        return tmpData;
    }

    public void setTmpData(List<Object[]> tmpData) {
        this.tmpData = tmpData;
    }

    public boolean isCheckDimPerm() {
        return checkDimPerm;
    }

    public void setCheckDimPerm(boolean checkDimPerm) {
        this.checkDimPerm = checkDimPerm;
    }

    public boolean isNeedSplit() {
        return needSplit;
    }

    public void setNeedSplit(boolean needSplit) {
        this.needSplit = needSplit;
    }

    public boolean isShowEmpty() {
        return showEmpty;
    }

    public void setShowEmpty(boolean showEmpty) {
        this.showEmpty = showEmpty;
    }


    /**
     * No duplicate check, and the map is stored as given. Later changes to it show up in the list.
     */
    public void addBalanceMember(Map<String, String> members) {
        if (balanceMemberList == null) {
            balanceMemberList = new ArrayList<>(16);
        }
        balanceMemberList.add(members);
    }

    /** The members of the dimension the user may read. */
    public void addDimPerms(String dimNumber, Set<Long> memberIds) {
        if (dimPermMap == null) {
            dimPermMap = new HashMap<>(16);
        }
        // A second call for the same dimension replaces the earlier id set instead of merging the
        // two.
        dimPermMap.put(dimNumber, memberIds);
    }

    /** A preset column the user may not read for that column member ("#": for every one). */
    public void addNotHasPermColType(String colMember, AnalysePreColType type) {
        if (notHasPermColTypes == null) {
            notHasPermColTypes = new HashMap<>(16);
        }
        // The list for each column member keeps a type once, in the order it was first added.
        List<AnalysePreColType> types = notHasPermColTypes.computeIfAbsent(colMember, k -> new ArrayList<>(4));
        if (!types.contains(type)) {
            types.add(type);
        }
    }

    public void addRefColTypes(AnalysePreColType type) {
        if (refColTypes == null) {
            refColTypes = new HashSet<>(8);
        }
        // Held in a set, so adding a type twice keeps it once. The set has no defined order.
        refColTypes.add(type);
    }

    public void addReferAmountPeriods(String period) {
        if (refPeriods == null) {
            refPeriods = new ArrayList<>(8);
        }
        // A list with a contains check, so periods keep the order they were first added in. Each
        // add is linear in the list size.
        if (!refPeriods.contains(period)) {
            refPeriods.add(period);
        }
    }

    public void increaseRangeCount() {
        // Plain int increment, which is not atomic. The count is exact only while one thread uses
        // this object.
        curRangeCount++;
    }
}
