/*
 * Integration scheme variant for general-ledger data; its getScheme answers
 * IntegrationSchemeType.GL whatever the field values are. Its fields hold the ledger query
 * settings: how data is fetched, calculation model and view, calculation organization members,
 * account table, account book type, period type, a currency id kept as text, and the includeCEPL
 * flag. The organization member list is null until it is set or addCalculateOrgMembers creates it.
 * All other fields are plain get/set pairs with no checks.
 */
package kd.epm.eb.business.dataintegration.entity;

import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.business.bailorg.entity.SimpleObject;
import kd.epm.eb.common.dataintegration.DataIntegrationGetDataType;
import kd.epm.eb.common.dataintegration.IntegrationSchemeType;

public class GLDataIntegration extends AbstractDataIntegration {

    //获取方式
    private DataIntegrationGetDataType getDataType;
    //算盘模型
    private Long calculateModel;
    //算盘视图
    private Long calculateView;
    //算盘组织
    private List<SimpleObject> calculateOrgMembers;
    //账簿表
    private Long accountTable;
    //账簿类型
    private Long accountBookType;
    //期间类型
    private Long calculatePeriodType;
    //币种
    private String currencyIdStr;
    private boolean includeCEPL;

    /**
     * Returns a constant, so the scheme type of this class cannot be changed through state.
     */
    @Override
    public IntegrationSchemeType getScheme() {
        return IntegrationSchemeType.GL;
    }

    public DataIntegrationGetDataType getGetDataType() {
        return getDataType;
    }

    public void setGetDataType(DataIntegrationGetDataType getDataType) {
        this.getDataType = getDataType;
    }

    public Long getCalculateModel() {
        return calculateModel;
    }

    public void setCalculateModel(Long calculateModel) {
        this.calculateModel = calculateModel;
    }

    public Long getCalculateView() {
        return calculateView;
    }

    public void setCalculateView(Long calculateView) {
        this.calculateView = calculateView;
    }

    /**
     * Returns null until a list is set or a member is added. Otherwise it returns the stored list
     * itself, so changes to it affect this object.
     */
    public List<SimpleObject> getCalculateOrgMembers() {
        return calculateOrgMembers;
    }

    /**
     * Stores the caller's list reference without copying it, so later calls to
     * addCalculateOrgMembers append into that same list.
     */
    public void setCalculateOrgMembers(List<SimpleObject> calculateOrgMembers) {
        this.calculateOrgMembers = calculateOrgMembers;
    }

    /**
     * Makes a list with initial capacity 10 the first time it is needed, then appends. Duplicates
     * and null entries are kept as given, in call order.
     */
    public void addCalculateOrgMembers(SimpleObject calOrgMember) {
        if (this.calculateOrgMembers == null) {
            this.calculateOrgMembers = new ArrayList<>(10);
        }
        this.calculateOrgMembers.add(calOrgMember);
    }

    public Long getAccountTable() {
        return accountTable;
    }

    public void setAccountTable(Long accountTable) {
        this.accountTable = accountTable;
    }

    public Long getAccountBookType() {
        return accountBookType;
    }

    public void setAccountBookType(Long accountBookType) {
        this.accountBookType = accountBookType;
    }

    public Long getCalculatePeriodType() {
        return calculatePeriodType;
    }

    public void setCalculatePeriodType(Long calculatePeriodType) {
        this.calculatePeriodType = calculatePeriodType;
    }

    /**
     * The currency id is held as a String, not a Long like the other ids here.
     */
    public String getCurrencyIdStr() {
        return currencyIdStr;
    }

    public void setCurrencyIdStr(String currencyIdStr) {
        this.currencyIdStr = currencyIdStr;
    }

    public boolean isIncludeCEPL() {
        return includeCEPL;
    }

    public void setIncludeCEPL(boolean includeCEPL) {
        this.includeCEPL = includeCEPL;
    }}
