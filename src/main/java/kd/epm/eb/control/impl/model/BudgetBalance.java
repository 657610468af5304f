/*
 * Holds the budget-control state of one business row: its dimension members, its business objects,
 * and its budget and actual amounts keyed by period, along with the control setting and scheme
 * that govern them. Most state sits as named properties on the BgDynamicObject base through
 * set/get, and the maps behind them are created on first access. Callers fill the budget, actual
 * and extension maps first; the getters then sum them, keeping only periods that fall in the
 * accumulation period derived from the BgControlSetting. Period helpers call getBizModel() without
 * a null check, so the business model must be set before them. Several keys and period sets are
 * cached after their first computation.
 */
package kd.epm.eb.control.impl.model;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.enums.BgControlPeriodTypeEnum;
import kd.epm.eb.common.enums.BgControlSettingTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.BgData;
import kd.epm.eb.common.model.BgDynamicObject;
import kd.epm.eb.common.model.BgPeriodUserDefinedUtils;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.BizOrgUnit;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.resource.ControlException;
import kd.epm.eb.common.utils.BgDataUtils;
import kd.epm.eb.common.utils.CalendarHelper;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.period.BgPeriodHelper;
import kd.epm.eb.control.face.IBudgetBalance;
import kd.epm.eb.control.face.IControlParam;
import kd.epm.eb.control.utils.BgControlLogUtils;
import kd.epm.eb.control.utils.BgControlUtils;
import kd.epm.eb.control.utils.BgPeriodUtils;

/**
 * 业务单据中的 一行数据对应的、预算维度和业务维度组合的、预算余额信息
 *
 */
public class BudgetBalance extends BgDynamicObject implements IBudgetBalance {

    private static final long serialVersionUID = -7900705239583308059L;
    private static final Log log = LogFactory.getLog(BudgetBalance.class);

    /**
     * 是否查询预算结果
     */
    private boolean isQueryBudget = true;


    /**
     * 是否查询预算结果
     * @return
     */
    @Override
    public boolean isQueryBudget() {
        // Starts as true and stays so until setQueryBudget changes it.
        return isQueryBudget;
    }

    /**
     * 设置是否查询预算结果
     * @param isQueryBudget
     */
    @Override
    public void setQueryBudget(boolean isQueryBudget) {
        this.isQueryBudget = isQueryBudget;
    }

    /**
     * Stored under the "id" property, which getBizId reads back and toMap prints as "id".
     */
    @Override
    public void setBizId(String bizId) {
        set("id", bizId);
    }

    @Override
    public String getBizId() {
        return getString("id");
    }

    /**
     * Transient, so it is not serialized with the row; it stays null until setStats, and
     * isInAddupPeriod passes it to BgControlLogUtils.info.
     */
    protected transient LogStats stats = null;

    public void setStats(LogStats stats) {
        this.stats = stats;
    }

    @Override
    public LogStats getStats() {
        return stats;
    }

    /**
     * Kept under the "refid" property, separate from the row's own id.
     */
    @Override
    public void setRefBizId(String refBizId) {
        set("refid", refBizId);
    }

    @Override
    public String getRefBizId() {
        return getString("refid");
    }

    @Override
    public void setBizNumber(String bizNumber) {
        set("number", bizNumber);
    }

    @Override
    public String getBizNumber() {
        return getString("number");
    }

    /**
     * The model is stored as a plain property; the period, key and full-period methods read it
     * back through getBizModel.
     */
    @Override
    public void setBizModel(BizModel bizModel) {
        set("bizmodel", bizModel);
    }

    @Override
    public BizModel getBizModel() {
        return (BizModel) get("bizmodel");
    }

    /**
     * Returns false when either model is null; otherwise it compares their keys with equals, so
     * two distinct BizModel instances with the same key count as matching.
     */
    @Override
    public boolean checkBizModel(BizModel bizModel) {
        BizModel thisBizModel = getBizModel();
        if (bizModel == null) {
            return false;
        }
        if (thisBizModel == null) {
            return false;
        }
        return thisBizModel.getKey().equals(bizModel.getKey());
    }

    /**
     * 业务时间，记录这条业务数据最核心的使用时间
     *
     * @param bizTime
     */
    @Override
    public void setBizTime(Date bizTime) {
        set("bizTime", bizTime);
    }

    /**
     * 业务时间，记录这条业务数据最核心的使用时间
     *
     * @return
     */
    @Override
    public Date getBizTime() {
        // Cast back from the "bizTime" property; it is null until setBizTime stores a value.
        return (Date) get("bizTime");
    }

    /**
     * 所有的维度成员都在这个属性里面
     *
     * @param propertyName 预算成员属性名称，实际成员属性名称
     * @param member       成员
     */
    protected void setMember(String propertyName, Member member) {
        // Silently ignores an empty property name, a null member, or a member without a dimension
        // or dimension number, so such a member is never stored.
        if (StringUtils.isEmpty(propertyName) || member == null || member.getDimension() == null || StringUtils.isEmpty(member.getDimension().getNumber())) {
            return;
        }
        // One map per property, keyed by dimension number. It is created on first use and stored
        // back so later calls share it; a second member for the same dimension replaces the first.
        Map<String, Member> members = (Map<String, Member>) this.get(propertyName);
        if (members == null) {
            members = new HashMap<>();
            this.set(propertyName, members);
        }
        members.put(member.getDimension().getNumber(), member);
    }

    /**
     * 所有的维度成员都在这个属性里面
     *
     * @param propertyName      预算成员属性名称，实际成员属性名称
     * @param dimensionNumber   维度编码
     * @return                  Member
     */
    protected Member getMember(String propertyName, String dimensionNumber) {
        // Returns null for empty arguments and also when nothing was ever stored under this
        // property.
        if (StringUtils.isEmpty(propertyName) || StringUtils.isEmpty(dimensionNumber)) {
            return null;
        }
        Map<String, Member> members = (Map<String, Member>) this.get(propertyName);
        if (members != null) {
            return members.get(dimensionNumber);
        }
        return null;
    }

    /**
     * 所有的维度对象都在这个属性里面
     *
     * @param propertyName      预算对象属性名称，实际对象属性名称
     * @param dimensionNumber   维度编码
     * @param object            业务对象（一般是主数据对象）
     */
    protected void setObject(String propertyName, String dimensionNumber, DynamicObject object) {
        // Same pattern as the member store, but the caller supplies the dimension number; a null
        // object or an empty key is ignored.
        if (StringUtils.isEmpty(propertyName) || StringUtils.isEmpty(dimensionNumber) || object == null) {
            return;
        }
        // Created lazily and put back into the property, so every later setObject for this
        // property writes into the same map.
        Map<String, DynamicObject> objects = (Map<String, DynamicObject>) this.get(propertyName);
        if (objects == null) {
            objects = new HashMap<>();
            this.set(propertyName, objects);
        }
        objects.put(dimensionNumber, object);
    }

    /**
     * 所有的维度对象都在这个属性里面
     *
     * @param propertyName      预算业务对象属性名称，实际业务对象属性名称
     * @param dimensionNumber   维度编码
     */
    protected DynamicObject getObject(String propertyName, String dimensionNumber) {
        // Returns null when either argument is empty or no object map exists for the property yet.
        if (StringUtils.isEmpty(propertyName) || StringUtils.isEmpty(dimensionNumber)) {
            return null;
        }
        Map<String, DynamicObject> members = (Map<String, DynamicObject>) this.get(propertyName);
        if (members != null) {
            return members.get(dimensionNumber);
        }
        return null;
    }

    /**
     * 设置维度成员，包括单据体明细和汇总记录上的维度
     *
     * @param isBudget
     * @param member
     */
    @Override
    public void setMember(boolean isBudget, Member member) {
        // Routes to the budget or the actual member map, so one dimension can hold a different
        // member on each side.
        setMember(getMemberType(isBudget), member);
    }

    /**
     * 获取维度成员，包括单据体明细和汇总记录上的维度
     *
     * @param isBudget
     * @param dimensionNumber
     */
    @Override
    public Member getMember(boolean isBudget, String dimensionNumber) {
        // Reads from the same budget or actual map that setMember(boolean, Member) chose for the
        // flag.
        return getMember(getMemberType(isBudget), dimensionNumber);
    }

    /**
     * 请求上下文的场景
     */
    private static final String BUDGET_REQMEMBER = "BUDGET_REQMEMBER";

    /**
     * 设置维度成员，包括单据体明细和汇总记录上的维度(本方法设置的是请求上下文的member)
     *
     * @param member
     */
    @Override
    public final void setReqMember(Member member) {
        // Request-context members live in a map of their own, separate from the budget and actual
        // maps; toMap shows them next to the budget members of the same dimension.
        setMember(BUDGET_REQMEMBER, member);
    }

    /**
     * 获取维度成员，包括单据体明细和汇总记录上的维度(本方法获取的是请求上下文的member)
     *
     * @param dimensionNumber 维度编码
     */
    @Override
    public final Member getReqMember(String dimensionNumber) {
        return getMember(BUDGET_REQMEMBER, dimensionNumber);
    }

    /**
     * Property name for the per-dimension mapping tables; getMappingDatas creates the map on
     * demand.
     */
    private static final String MAPPING_DATA = "MappingData";

    /**
     * 设置某一个维度对应的Map映射数据
     *
     * @param dimensionNumber 用户自定义维度
     * @param mappingData     Map映射数据
     */
    @Override
    public void setMappingData(String dimensionNumber, Map<String, String> mappingData) {
        // An empty dimension number is ignored. A null mappingData is still put under its key, and
        // that alone makes hasMappingData return true.
        if (StringUtils.isEmpty(dimensionNumber)) {
            return;
        }
        getMappingDatas().put(dimensionNumber, mappingData);
    }

    /**
     * 获取map维度对应的映射数据
     *
     * @param dimensionNumber 用户自定义维度
     * @return
     */
    @Override
    public Map<String, String> getMappingData(String dimensionNumber) {
        // Returns null for a dimension with no mapping. The call also creates the empty container
        // if none exists yet.
        return getMappingDatas().get(dimensionNumber);
    }

    /**
     * 判断是否存在映射维度的数据
     *
     * @return
     */
    @Override
    public boolean hasMappingData() {
        // True as soon as any dimension key has been put, even with a null table.
        return !getMappingDatas().isEmpty();
    }

    /**
     * Lazily creates the outer map with initial capacity 10 and stores it, so the set, get and has
     * methods all work on one shared instance.
     */
    private Map<String, Map<String, String>> getMappingDatas() {
        Map<String, Map<String, String>> mappingDatas = (Map<String, Map<String, String>>) this.get(MAPPING_DATA);
        if (mappingDatas == null) {
            mappingDatas = new HashMap<>(10);
            this.set(MAPPING_DATA, mappingDatas);
        }
        return mappingDatas;
    }

    /**
     * Property names for the per-dimension field identifiers and for the set of dimensions
     * recorded as having no member.
     */
    private static final String PROP_KEY = "propSource";
    private static final String NONE_KEY = "NONE_MEMBER_KEY";

    /**
    *  记录用户字段标识
    */
    @Override
    public void setProp(String dimensionNumber, String propValue) {
        // Both values must be non-empty, so an empty identifier can never be recorded; a later
        // value for the same dimension overwrites the earlier one.
        if (StringUtils.isEmpty(dimensionNumber) || StringUtils.isEmpty(propValue)) {
            return;
        }
        Map<String, String> props = (Map<String, String>) this.get(PROP_KEY);
        if (props == null) {
            props = new HashMap<>();
            this.set(PROP_KEY, props);
        }
        props.put(dimensionNumber, propValue);
    }

    @Override
    public String getProp(String dimensionNumber) {
        // Returns null when the dimension is empty or no identifier was ever recorded.
        if (StringUtils.isEmpty(dimensionNumber)) {
            return null;
        }
        Map<String, String> props = (Map<String, String>) this.get(PROP_KEY);
        if (props != null) {
            return props.get(dimensionNumber);
        }
        return null;
    }

    /**
     * 记录空成员
     */
    @Override
    public void setHasNoneMember(String dimensionNumber) {
        // The dimension numbers go into a set, so recording the same dimension twice has no
        // further effect.
        if (StringUtils.isEmpty(dimensionNumber)) {
            return;
        }
        Set<String> nones = (Set<String>) this.get(NONE_KEY);
        if (nones == null) {
            nones = new HashSet<>();
            this.set(NONE_KEY, nones);
        }
        nones.add(dimensionNumber);
    }

    @Override
    public boolean hasNoneMember(String dimensionNumber) {
        // False for an empty dimension number and whenever nothing has been recorded.
        if (StringUtils.isEmpty(dimensionNumber)) {
            return false;
        }
        Set<String> nones = (Set<String>) this.get(NONE_KEY);
        if (nones != null) {
            return nones.contains(dimensionNumber);
        }
        return false;
    }

    /**
     * 预算、实际成员的属性名称
     */
    private static final String BUDGET_MEMBER = "BUDGET_MEMBER";
    private static final String ACTUAL_MEMBER = "ACTUAL_MEMBER";

    /**
     * 获取预算、实际数值的key
     */
    private String getMemberType(boolean isBudget) {
        // Property name of the budget-side or actual-side member map; all the flag-taking member
        // getters go through it.
        return isBudget ? BUDGET_MEMBER : ACTUAL_MEMBER;
    }

    /**
     * 获取预算、实际对象的key
     */
    private String getObjectType(boolean isBudget) {
        // Property name of the budget-side or actual-side object map, used by the org-unit and
        // account object accessors.
        return isBudget ? BUDGET_OBJECT : ACTUAL_OBJECT;
    }

    /**
     * 实体属性
     */
    private static final String BUDGET_OBJECT = "BUDGET_OBJECT";
    private static final String ACTUAL_OBJECT = "ACTUAL_OBJECT";

    /**
     * Stores the wrapped object under the Entity dimension number. orgUnit.getObject() is called
     * directly, so orgUnit must not be null.
     */
    @Override
    public void setOrgUnitObj(boolean isBudget, BizOrgUnit orgUnit) {
        setObject(getObjectType(isBudget), SysDimensionEnum.Entity.getNumber(), orgUnit.getObject());
    }

    @Override
    public BizOrgUnit getOrgUnitObj(boolean isBudget) {
        // Builds a new BizOrgUnit wrapper on every call, even when nothing is stored, so the
        // wrapper itself is never null but the object inside may be.
        return new BizOrgUnit(SysDimensionEnum.Entity.getNumber(), getObject(getObjectType(isBudget), SysDimensionEnum.Entity.getNumber()));
    }

    @Override
    public void setReqOrgUnitObj(BizOrgUnit reqOrgUnit) {
        // The request org unit goes to its own "reqOrgUnitObj" property rather than to the budget
        // or actual object maps.
        this.set("reqOrgUnitObj", reqOrgUnit.getObject());
    }

    @Override
    public BizOrgUnit getReqOrgUnitObj() {
        // Like getOrgUnitObj, this always returns a fresh wrapper around the Entity dimension
        // number and whatever object is stored.
        return new BizOrgUnit(SysDimensionEnum.Entity.getNumber(), this.getDynamicObject("reqOrgUnitObj"));
    }

    @Override
    public void setOrgUnit(boolean isBudget, Member orgUnit) {
        // Stored under the member's own dimension number. getOrgUnit reads the Entity number, so
        // only a member whose dimension is Entity is found there.
        setMember(getMemberType(isBudget), orgUnit);
    }

    @Override
    public Member getOrgUnit(boolean isBudget) {
        return getMember(getMemberType(isBudget), SysDimensionEnum.Entity.getNumber());
    }

    /**
     * Uses the "reqOrgUnit" property, which is separate from the request member map that
     * setReqMember fills.
     */
    public void setReqOrgUnit(Member reqOrgUnit) {
        this.set("reqOrgUnit", reqOrgUnit);
    }

    public Member getReqOrgUnit() {
        return (Member) this.get("reqOrgUnit");
    }

    @Override
    public void setAccountObj(boolean isBudget, DynamicObject account) {
        // Stores the account object under the Account dimension number in the budget or actual
        // object map.
        setObject(getObjectType(isBudget), SysDimensionEnum.Account.getNumber(), account);
    }

    @Override
    public DynamicObject getAccountObj(boolean isBudget) {
        // Returns null when no account object was stored for this side.
        return getObject(getObjectType(isBudget), SysDimensionEnum.Account.getNumber());
    }

    @Override
    public void setReqAccountObj(DynamicObject reqAccount) {
        // Kept under "reqAccountObj", outside the per-side object maps.
        this.set("reqAccountObj", reqAccount);
    }

    @Override
    public DynamicObject getReqAccountObj() {
        return this.getDynamicObject("reqAccountObj");
    }

    @Override
    public void setAccount(boolean isBudget, Member account) {
        // Keyed by the member's own dimension, so getAccount finds it only if that dimension is
        // Account.
        setMember(getMemberType(isBudget), account);
    }

    @Override
    public Member getAccount(boolean isBudget) {
        // Reads the Account dimension from the chosen side's member map.
        return getMember(getMemberType(isBudget), SysDimensionEnum.Account.getNumber());
    }

    /**
     * 获取预算的所有期间
     *
     * @return
     */
    @Override
    public List<List<String>> getBgPeriod() {
        // Computed once by BgPeriodUtils.getBgPeriod and cached under "bgPeriod". Members changed
        // after the first call are not reflected unless that property is cleared.
        List<List<String>> bgPeriod = (List<List<String>>) this.get("bgPeriod");
        if (bgPeriod == null) {
            bgPeriod = BgPeriodUtils.getBgPeriod(getBizModel().isEBByModel(), this);
            this.set("bgPeriod", bgPeriod);
        }
        return bgPeriod;
    }

    /**
     * 获取财务的所有期间
     *
     * @return
     */
    @Override
    public List<List<String>> getAcPeriod() {
        // Same caching as getBgPeriod, but for the financial periods under "acPeriod".
        List<List<String>> acPeriod = (List<List<String>>) this.get("acPeriod");
        if (acPeriod == null) {
            acPeriod = BgPeriodUtils.getAcPeriod(getBizModel().isEBByModel(), this);
            this.set("acPeriod", acPeriod);
        }
        return acPeriod;
    }

    /**
     * 获取年
     *
     * @param isBudget 是否预算
     * @return
     */
    @Override
    public Member getYear(boolean isBudget) {
        // Same lookup as getMember(isBudget, Year number).
        return getMember(getMemberType(isBudget), SysDimensionEnum.Year.getNumber());
    }

    /**
     * 获取全期间编码，按模型区分时为 年_期间（例如2022_3），年为空时返回null
     *
     * @param isBudget 是否预算
     * @return
     */
    @Override
    public String getFullPeriodNumber(boolean isBudget) {
        // With no period member the result is null. For a model that is not split by model, the
        // bare period number is returned. For a model that is, a missing year also yields null
        // even when the period exists.
        Member period = getPeriod(isBudget);
        if (period == null) {
            return null;
        }
        if (getBizModel().isEBByModel()) {
            Member year = getMember(isBudget, SysDimensionEnum.Year.getNumber());
            if (year != null) {
                return year.getNumber() + "_" + period.getNumber();
            }
            return null;
        }
        return period.getNumber();
    }

    /**
     * 获取用于校验，累计策略的全期间
     *
     * @return
     */
    @Override
    public String getFullPeriodNumberByCalc() {
        // Null whenever the setting is not an accumulation type, and also when no setting is set,
        // because isAddup then returns false.
        return isAddup() ? getFullPeriodNumber(true) : null;
    }

    /**
     * 获取用于累加的全期间（非年度期间换算到月），例如2022_3
     *
     * @param isBudget 是否预算
     * @return
     */
    @Override
    public String getFullPeriodNumberByAdd(boolean isBudget) {
        // The cache key includes the flag, e.g. "fullPeriodNumberByAddtrue", so budget and actual
        // results are kept apart; setFullPeriodNumberByAdd writes both flagged keys, so a set
        // period is returned here.
        String key = "fullPeriodNumberByAdd" + isBudget;
        // An empty cached value counts as not cached, so a null or empty result is worked out
        // again on every call.
        String fullPeriodNumberByAdd = getString(key);
        if (StringUtils.isEmpty(fullPeriodNumberByAdd)) {
            // Starting value. It is kept when there is no period member, when parsing fails, or
            // when the parsed type is 4.
            fullPeriodNumberByAdd = getFullPeriodNumber(isBudget);
            if (getBizModel() == null) {
                return getFullPeriodNumber(true);
            }
            // The period utilities are needed only in the non-model branch, to test for
            // user-defined periods.
            BgPeriodUserDefinedUtils utils = getBizModel().getPeriodUtils();
            BgPeriodHelper.PeriodType periodType = null;
            Member period = getPeriod(isBudget);
            if (period != null) {
                if (getBizModel().isEBByModel()) {
                    // Period numbers are parsed differently depending on whether the model is
                    // split by model; every parsed type other than 4 is turned into a month-level
                    // period below.
                    periodType = BgPeriodHelper.parseEb(period.getNumber());
                } else {
                    periodType = BgPeriodHelper.parse(period.getNumber());
                }
                if (periodType != null && periodType.getType() != 4) {
                    // The period number is converted to a date, and CalendarHelper then supplies
                    // that date's year and month.
                    Date bizDate = BgPeriodHelper.periodNumberToDate(period.getNumber(), getBizModel().isEBByModel());
                    CalendarHelper calendar = new CalendarHelper(bizDate);
                    if (getBizModel().isEBByModel()) {
                        Member year = getMember(isBudget, SysDimensionEnum.Year.getNumber());
                        if (year != null) {
                            // Builds year number + "_" + the month form from BgPeriodUtils.
                            // Without a year member the earlier value is kept, and in this mode
                            // that value is already null.
                            fullPeriodNumberByAdd = year.getNumber() + "_" + BgPeriodUtils.getPeriodMonth(calendar.getCurrentlyMonth());
                        }
                    } else {
                        if (utils.isPeriodUserDefine()) {
                            // With user-defined periods, the month-type period containing the end
                            // time of this period becomes the accumulation period.
                            fullPeriodNumberByAdd = utils.getPeriodNumber(BgControlPeriodTypeEnum.MONTH.getIndex(), utils.parseEndBizTime(period.getNumber()));
                        } else {
                            // Otherwise the month period is derived from the calendar year and
                            // month of the period's date.
                            fullPeriodNumberByAdd = BgPeriodUtils.getBgPeriodMonth(calendar.getCurrentlyYear(), calendar.getCurrentlyMonth());
                        }
                    }
                }
            }
            // Written under the flag-specific key, so the budget and actual results never
            // overwrite each other.
            this.set(key, fullPeriodNumberByAdd);
        }
        return fullPeriodNumberByAdd;
    }

    /**
     * 设置用于累计的期间
     * @param fullPeriodNumberByAdd
     */
    @Override
    public void setFullPeriodNumberByAdd(String fullPeriodNumberByAdd){
        // Also writes both flagged keys, so getFullPeriodNumberByAdd returns this value for either
        // flag without recomputing. getHasActualPeriods, which reads the actual side, picks it up
        // too, if called after this.
        this.set("fullPeriodNumberByAdd", fullPeriodNumberByAdd);
        this.set("fullPeriodNumberByAdd" + true, fullPeriodNumberByAdd);
        this.set("fullPeriodNumberByAdd" + false, fullPeriodNumberByAdd);
    }

    /**
     * 获取期间
     * 按模型区分时取期间维度成员，否则取预算期间维度成员
     *
     * @param isBudget 是否预算
     * @return
     */
    @Override
    public Member getPeriod(boolean isBudget) {
        // Models split by model use the Period dimension; all others use BudgetPeriod. Both sides
        // follow the same rule.
        Member period = null;
        String type = getMemberType(isBudget);
        if (getBizModel().isEBByModel()) {
            period = getMember(type, SysDimensionEnum.Period.getNumber());
        } else {
            period = getMember(type, SysDimensionEnum.BudgetPeriod.getNumber());
        }
        return period;
    }

    /**
     * 获取币种
     *
     * @param isBudget 是否预算
     * @return
     */
    @Override
    public Member getCurrency(boolean isBudget) {
        return getMember(getMemberType(isBudget), SysDimensionEnum.Currency.getNumber());
    }

    /**
     * 获取变更类型
     *
     * @param isBudget 是否预算
     * @return
     */
    @Override
    public Member getChangeType(boolean isBudget) {
        return getMember(getMemberType(isBudget), SysDimensionEnum.ChangeType.getNumber());
    }

    /**
     * 获取业务场景
     *
     * @param isBudget 是否预算
     * @return
     */
    @Override
    public Member getScenario(boolean isBudget) {
        return getMember(getMemberType(isBudget), SysDimensionEnum.Scenario.getNumber());
    }

    /**
     * 获取版本
     *
     * @param isBudget 是否预算
     * @return
     */
    @Override
    public Member getVersion(boolean isBudget) {
        return getMember(getMemberType(isBudget), SysDimensionEnum.Version.getNumber());
    }

    /**
     * 获取审批轨迹
     *
     * @param isBudget 是否预算
     * @return
     */
    @Override
    public Member getAuditTrail(boolean isBudget) {
        return getMember(getMemberType(isBudget), SysDimensionEnum.AuditTrail.getNumber());
    }

    /**
     * 获取度量
     *
     * @param isBudget 是否预算
     * @return
     */
    @Override
    public Member getMetric(boolean isBudget) {
        return getMember(getMemberType(isBudget), SysDimensionEnum.Metric.getNumber());
    }

    /**
     * 获得实际的预算数(不含扩展预算数，累计类型时按累计期间累加)
     *
     * @return
     */
    @Override
    public BigDecimal getRealBudget() {
        // For accumulation settings the budget-side accumulation period drives the filtering. A
        // null period, or a non-accumulation setting, means no filtering, so every stored period
        // is summed.
        if (isAddup()) {
            String period = getFullPeriodNumberByAdd(true);
            if (period != null) {
                return getRealBudget(period);
            } else {
                return getRealBudget(null);
            }
        }
        return getRealBudget(null);
    }

    /**
     * 获得实际的预算数 - 指定期间
     * 根据累计期间来累加
     *
     * @return 根据累计期间，确定预算数
     */
    public BigDecimal getRealBudget(String period) {
        // Sums the budget values whose period lies in the accumulation set. The sum starts at zero
        // when isDefaultZero is true, otherwise at the first match. Example: {A:100, B:50} with
        // only A in the set gives 100; with default zero off and no match it gives null; an empty
        // map always gives null.
        BigDecimal budget = null;
        Map<String, BigDecimal> budgets = getBudgetValues();
        if (!budgets.isEmpty()) {
            if (isDefaultZero()) {
                budget = BigDecimal.ZERO;
            }
            for (Map.Entry<String, BigDecimal> entry : budgets.entrySet()) {
                if (isInAddupPeriod(entry.getKey(), period)) {
                    if (budget == null) {
                        budget = entry.getValue();
                    } else {
                        budget = budget.add(entry.getValue());
                    }
                }
            }
        }
        return budget;
    }

    /**
     * 原始数据判断是否在累计期间中
     */
    public boolean isInAddupPeriod(BgData bgData, String period) {
        // A null record never counts. Its period key is built using the row's own isEbByModel
        // flag, not the business model's.
        if (bgData == null) {
            return false;
        }
        String bgDataPeriod = bgData.getPeriodKey(isEbByModel());
        return isInAddupPeriod(bgDataPeriod, period);
    }

    /**
     * 期间值是否在累计期间中
     * @param bgDataPeriod 数据所在期间
     * @param period 预算 校验:用于累加的期间,不累加：当前使用的期间
     */
    public boolean isInAddupPeriod(String bgDataPeriod, String period) {
        // 如果指定了期间（校验类型选择需要累计时），则根据指定预算或校验期间获取对应累计期间，判断是否在指定的累计期间中
        if (!StringUtils.isEmpty(period) && isAddup()) {
            // Filters only when a period is given and the setting accumulates; in every other case
            // each period counts.
            Set<String> _addUpPeriods = getAddUpPeriod(period);
            BgControlLogUtils.info(stats, isNeedLog(),"budget-control-log :  period = " + period + " bgDataPeriod = " + bgDataPeriod
                            + " _addUpPeriods = " + JSONUtils.toString(_addUpPeriods));
            // When no accumulation periods could be resolved the set is null, and then no period
            // counts.
            return _addUpPeriods != null && _addUpPeriods.contains(bgDataPeriod);
        }
        return true;
    }

    /**
     * Cache of accumulation period sets keyed by the requested period; null results are cached
     * too. It is never cleared, so a setting changed later does not alter the sets already worked
     * out.
     */
    private Map<String, Set<String>> addupPeriods = new HashMap<String, Set<String>>();
    /**
     * Callers outside isInAddupPeriod must have a setting set, since the period lookup passes
     * getSetting() along with no isAddup guard.
     */
    public Set<String> getAddUpPeriod(String period) {
        Set<String> p;
        if (addupPeriods.containsKey(period)) {
            return addupPeriods.get(period);
        }
        // The period number becomes a date, and BgPeriodUtils.getPeriod expands it with the
        // setting into rows whose first two elements are year and period.
        Date date = BgPeriodHelper.periodNumberToDate(period, isEbByModel());
        List<List<String>> bgPeriods = BgPeriodUtils.getPeriod(isEbByModel(), this.getSetting(), date, false);
        if (bgPeriods != null) {
            p = new HashSet<>();
            for (List<String> periods : bgPeriods) {
                if (isEbByModel()) {
                    // Split by model: the key is "Y_P", built from the row's year Y and period P.
                    // Otherwise only P is used, which matches how the budget maps are keyed in
                    // each mode.
                    p.add(periods.get(0) + "_" + periods.get(1));
                } else {
                    p.add(periods.get(1));
                }
            }
            addupPeriods.put(period, p);
            return p;
        }
        addupPeriods.put(period, null);
        return null;
    }

    /**
     * 根据累计方案，获取预算数
     *
     * @return
     */
    @Override
    public BigDecimal getBudget() {
        // Chooses the period the same way getRealBudget() does and hands it to getBudget(String).
        if (isAddup()) {
            String period = getFullPeriodNumberByAdd(true);
            if (period != null) {
                return getBudget(period);
            } else {
                return getBudget(null);
            }
        }
        return getBudget(null);
    }

    /**
     * 根据累计方案，获取指定期间的预算数（含扩展预算数，乘以系数），期间为空时不按累计期间过滤
     * @param period 预算期间
     * @return
     */
    @Override
    public BigDecimal getBudget(String period) {
        // Adds the real budget and the extension budget, keeping only extension records that are
        // in the period and not ignored, then multiplies by the setting's coefficient. Example:
        // real 100, extension 20, coefficient 0.9 gives 108. The result is null when both parts
        // are null.
        BigDecimal budget = getRealBudget(period);
        if (!getExtBgData().isEmpty()) {
            // Under default zero, a non-empty extension map yields at least zero, even when every
            // record is ignored or out of period.
            BigDecimal extBudget = isDefaultZero() ? BigDecimal.ZERO : null;
            for (BgData data : getExtBgData().values()) {
                if (!data.isIgnore() && isInAddupPeriod(data, period)) {
                    if (extBudget == null) {
                        extBudget = data.getValue();
                    } else {
                        extBudget = extBudget.add(data.getValue());
                    }
                }
            }
            if (extBudget != null) {
                // A null real budget is replaced by the extension sum rather than added to it.
                budget = budget != null ? budget.add(extBudget) : extBudget;
            }
        }
        if (budget != null) {
            // The coefficient is applied only to a non-null total, and getSetting() must be set
            // whenever there is one.
            budget = budget.multiply(getSetting().getCoefficient());
        }
        return budget;
    }

    /**
     * 获得预算中占用 数据
     * @return BigDecimal
     */
    @Override
    public BigDecimal getBudgetOccupation() {
        // Calls the period version with null, so every stored period counts.
        return getBudgetOccupation(null);
    }

    /**
     * 获得预算中占用 数据 - 指定期间
     * @param period 预算期间
     * @return BigDecimal
     */
    @Override
    public BigDecimal getBudgetOccupation(String period) {
        // Unlike the other sums, this always starts from zero when the map has entries, whatever
        // isDefaultZero says. Example: {A:30, B:10} with only A in the period gives 30.
        BigDecimal budget = null;
        Map<String, BigDecimal> occupationValues = getBudgetOccupationValues();
        if (!occupationValues.isEmpty()) {
            budget = BigDecimal.ZERO;
            for (Map.Entry<String, BigDecimal> entry : occupationValues.entrySet()) {
                if (isInAddupPeriod(entry.getKey(), period)) {
                    budget = budget.add(entry.getValue());
                }
            }
        }
        // The extension sum also starts at zero, so any non-empty extension map makes the result
        // non-null.
        if (!getExtBgOcData().isEmpty()) {
            BigDecimal extBudget = BigDecimal.ZERO;
            for (BgData data : getExtBgOcData().values()) {
                if (!data.isIgnore() && isInAddupPeriod(data, period)) {
                    extBudget = extBudget.add(data.getValue());
                }
            }
            budget = budget != null ? budget.add(extBudget) : extBudget;
        }
        return budget;
    }

    /**
     * 获得实际数（占用 + 执行 + 预留变更）
     * @return
     */
    @Override
    public BigDecimal getActual() {
        // Calls the period version with null, so no accumulation filtering is done.
        return getActual(null);
    }

    /**
     * 获得实际数 - 指定期间（占用 + 执行 + 预留变更）
     * @param period
     * @return
     */
    public BigDecimal getActual(String period) {
        // Occupation plus execution plus reserved changes, skipping each part that is null.
        // Example: occupation 40, execution null, changes -5 gives 35. The result is null only
        // when all three parts are null.
        BigDecimal actual = null;
        BigDecimal occupation = getOccupation(period);
        BigDecimal execute = getExecute(period);
        BigDecimal actualChanges = getActualChanges(period);
        if (occupation != null) {
            actual = BigDecimal.ZERO;
            actual = actual.add(occupation);
        }
        if (execute != null) {
            actual = actual == null ? BigDecimal.ZERO : actual;
            actual = actual.add(execute);
        }
        if (actualChanges != null) {
            actual = actual == null ? BigDecimal.ZERO : actual;
            actual = actual.add(actualChanges);
        }
        return actual;
    }

    /**
     * 获得实际数中 占用数据
     * @return BigDecimal
     */
    @Override
    public BigDecimal getOccupation () {
        return getOccupation(null);
    }

    /**
     * 获得实际数中 占用数据 - 指定期间
     * @param period BgBudgetPeriod 预算期间
     * @return BigDecimal
     */
    @Override
    public BigDecimal getOccupation (String period) {
        // Reads the "Occupation" entry of the actual values, whose inner map goes from period to
        // amount; the default-zero start works as in getRealBudget.
        BigDecimal occupation = null;
        Map<String, BigDecimal> occupations = getActualValues().get("Occupation");
        if (occupations != null && !occupations.isEmpty()) {
            if (isDefaultZero()) {
                occupation = BigDecimal.ZERO;
            }
            for (Map.Entry<String, BigDecimal> entry : occupations.entrySet()) {
                if (isInAddupPeriod(entry.getKey(), period)) {
                    if (occupation == null) {
                        occupation = entry.getValue();
                    } else {
                        occupation = occupation.add(entry.getValue());
                    }
                }
            }
        }
        if (!getExtAcData().isEmpty()) {
            BigDecimal extOccupation = isDefaultZero() ? BigDecimal.ZERO : null;
            for (BgData data : getExtAcData().values()) {
                if (!data.isIgnore() && isInAddupPeriod(data, period)) {
                    // Extension actual records are split by their ChangeType member number. Only
                    // "Occupation" records count here; "Execute" and "ActualChanges" records are
                    // summed by their own methods, and records with any other number by none.
                    String memberNum = data.getMemberNumber(SysDimensionEnum.ChangeType.getNumber());
                    if ("Occupation".equals(memberNum)) {
                        if (extOccupation == null) {
                            extOccupation = data.getValue();
                        } else {
                            extOccupation = extOccupation.add(data.getValue());
                        }
                    }
                }
            }
            if (extOccupation != null) {
                // The extension part is added to the stored part, or stands in for it when the
                // stored part is null.
                occupation = occupation != null ? occupation.add(extOccupation) : extOccupation;
            }
        }
        return occupation;
    }

    /**
     * 获得实际数中 预留变更 数据
     * @return BigDecimal
     */
    @Override
    public BigDecimal getActualChanges () {
        return getActualChanges(null);
    }

    /**
     * 获得实际数中 预留变更 数据
     * @param period 预算期间
     * @return BigDecimal
     */
    @Override
    public BigDecimal getActualChanges (String period) {
        // Reads the "ActualChanges" entry of the actual values; summing and default-zero handling
        // follow getOccupation.
        BigDecimal actualChanges = null;
        Map<String, BigDecimal> executes = getActualValues().get("ActualChanges");
        if (executes != null && !executes.isEmpty()) {
            if (isDefaultZero()) {
                actualChanges = BigDecimal.ZERO;
            }
            for (Map.Entry<String, BigDecimal> entry : executes.entrySet()) {
                if (isInAddupPeriod(entry.getKey(), period)) {
                    if (actualChanges == null) {
                        actualChanges = entry.getValue();
                    } else {
                        actualChanges = actualChanges.add(entry.getValue());
                    }
                }
            }
        }
        if (!getExtAcData().isEmpty()) {
            BigDecimal extActualChanges = isDefaultZero() ? BigDecimal.ZERO : null;
            for (BgData data : getExtAcData().values()) {
                if (!data.isIgnore() && isInAddupPeriod(data, period)) {
                    String memberNum = data.getMemberNumber(SysDimensionEnum.ChangeType.getNumber());
                    // Only extension records whose ChangeType member number is "ActualChanges" are
                    // counted.
                    if ("ActualChanges".equals(memberNum)) {
                        if (extActualChanges == null) {
                            extActualChanges = data.getValue();
                        } else {
                            extActualChanges = extActualChanges.add(data.getValue());
                        }
                    }
                }
            }
            if (extActualChanges != null) {
                actualChanges = actualChanges != null ? actualChanges.add(extActualChanges) : extActualChanges;
            }
        }
        return actualChanges;
    }

    /**
     * 获得实际数中 执行数据
     * @return BigDecimal
     */
    @Override
    public BigDecimal getExecute () {
        return getExecute(null);
    }

    /**
     * 获得实际数中 执行数据 - 指定期间
     * @param period 预算周期
     * @return BigDecimal
     */
    @Override
    public BigDecimal getExecute (String period) {
        BigDecimal execute = null;
        // Reads the "Execute" entry of the actual values and sums it with the same period filter.
        Map<String, BigDecimal> executes = getActualValues().get("Execute");
        if (executes != null && !executes.isEmpty()) {
            if (isDefaultZero()) {
                execute = BigDecimal.ZERO;
            }
            for (Map.Entry<String, BigDecimal> entry : executes.entrySet()) {
                if (isInAddupPeriod(entry.getKey(), period)) {
                    if (execute == null) {
                        execute = entry.getValue();
                    } else {
                        execute = execute.add(entry.getValue());
                    }
                }
            }
        }
        if (!getExtAcData().isEmpty()) {
            BigDecimal extExecute = isDefaultZero() ? BigDecimal.ZERO : null;
            for (BgData data : getExtAcData().values()) {
                if (!data.isIgnore() && isInAddupPeriod(data, period)) {
                    String memberNum = data.getMemberNumber(SysDimensionEnum.ChangeType.getNumber());
                    // Only extension records whose ChangeType member number is "Execute" go into
                    // the execution total.
                    if ("Execute".equals(memberNum)) {
                        if (extExecute == null) {
                            extExecute = data.getValue();
                        } else {
                            extExecute = extExecute.add(data.getValue());
                        }
                    }
                }
            }
            if (extExecute != null) {
                execute = execute != null ? execute.add(extExecute) : extExecute;
            }
        }
        return execute;
    }

    /**
     * The row's amount is kept as the "amount" property and printed by toMap.
     */
    @Override
    public void setAmount(BigDecimal amount) {
        set("amount", amount);
    }

    @Override
    public BigDecimal getAmount() {
        return getBigDecimal("amount");
    }

    /**
     * 获取用于执行的数值
     * @return BigDecimal
     */
    @Override
    public BigDecimal getExeAmount() {
        // Read from the "exeamount" property; null until setExeAmount stores a value.
        return getBigDecimal("exeamount");
    }

    @Override
    public void setExeAmount(BigDecimal amount) {
        set("exeamount", amount);
    }

    /**
     * 获取用于占用的数值
     */
    @Override
    public BigDecimal getOccAmount() {
        // Read from the "occamount" property; null until setOccAmount stores a value.
        return getBigDecimal("occamount");
    }

    @Override
    public void setOccAmount(BigDecimal amount) {
        set("occamount", amount);
    }


    /**
     * Plain "balance" property, which toMap prints.
     */
    @Override
    public void setBalance(BigDecimal balance) {
        set("balance", balance);
    }

    @Override
    public BigDecimal getBalance() {
        return getBigDecimal("balance");
    }

    /**
     * 设置控制余额
     *
     * @param balance
     */
    @Override
    public void setLimitBalance(BigDecimal balance) {
        set("limitbalance", balance);
    }

    /**
     * 控制余额
     *
     * @return
     */
    @Override
    public BigDecimal getLimitBalance() {
        // Read from "limitbalance"; null until setLimitBalance stores a value.
        return getBigDecimal("limitbalance");
    }

    @Override
    public void setAdjustCheckBeyond(boolean flag) {
        set("adjustCheckBeyond", flag);
    }

    @Override
    public boolean getAdjustCheckBeyond() {
        // A missing flag reads as false.
        return this.getBoolean("adjustCheckBeyond") == null ? false : this.getBoolean("adjustCheckBeyond");
    }

    /**
     * 获取预算值，是期间，和数值的关系
     *
     * @return
     */
    @Override
    @SuppressWarnings("unchecked")
    public Map<String, BigDecimal> getBudgetValues() {
        // Period key to budget amount. The map is created on demand and returned live, so callers
        // add entries to it directly, and getRealBudget sums them.
        Map<String, BigDecimal> budgets = (Map<String, BigDecimal>) this.get("budgets");
        if (budgets == null) {
            budgets = new HashMap<>();
            this.set("budgets", budgets);
        }
        return budgets;
    }

    /**
     * 获取预算数据中占用值，是期间，和数值的关系
     */
    @Override
    @SuppressWarnings("unchecked")
    public Map<String, BigDecimal> getBudgetOccupationValues() {
        // Period key to budget occupation amount, filled by callers and summed by
        // getBudgetOccupation.
        Map<String, BigDecimal> occupation = (Map<String, BigDecimal>) this.get("budgetOccupation");
        if (occupation == null) {
            occupation = new HashMap<>();
            this.set("budgetOccupation", occupation);
        }
        return occupation;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Map<String, Map<String, BigDecimal>> getActualValues() {
        // Outer key is the change type ("Occupation", "Execute" and "ActualChanges" are read
        // here); the inner map goes from period key to amount.
        Map<String, Map<String, BigDecimal>> actuals = (Map<String, Map<String, BigDecimal>>) this.get("actuals");
        if (actuals == null) {
            actuals = new HashMap<>();
            this.set("actuals", actuals);
        }
        return actuals;
    }

    /**
     * 记录预算的设置
     *
     * @param setting
     */
    @Override
    public void setSetting(BgControlSetting setting) {
        // isAddup, isMonthAddUp, getAddUpPeriod and getBudget all read this setting, so setting it
        // changes how the sums filter and scale.
        this.set("setting", setting);
    }

    /**
     * 获取预算设置
     *
     * @return
     */
    @Override
    public BgControlSetting getSetting() {
        // Null until setSetting; isAddup and isMonthAddUp treat that as not accumulating.
        return (BgControlSetting) this.get("setting");
    }

    /**
     * 获取实际数据对应的上级分组设置列表
     *
     * @return BgControlSetting
     */
    @Override
    @SuppressWarnings("unchecked")
    public List<BgControlSetting> getActParentGroupSetting() {
        // Created empty on first access and stored, so callers can add parent group settings to
        // the returned list.
        List<BgControlSetting> actParentSettings = (List<BgControlSetting>) this.get("actParentSettings");
        if (actParentSettings == null) {
            actParentSettings = new ArrayList<BgControlSetting>();
            this.set("actParentSettings", actParentSettings);
        }
        return actParentSettings;
    }

    /**
     * Per-side caches of the control key, not serialized. The first call fixes the key, and later
     * calls get it even if they pass other dimensions.
     */
    private transient String budgetKey = null;
    private transient String actualKey = null;

    /**
     * 获取维度的唯一标识（控制维度）
     *
     * @param hasBudget
     * @param dimensions :范围的维度数，有些维度是不许参与范围的
     * @return
     */
    @Override
    public String getMemberKey(boolean hasBudget, Collection<Dimension> dimensions) {
        // The budget and actual keys are cached separately, each with the dimensions given on its
        // own first call.
        if (hasBudget) {
            if (budgetKey == null) {
                budgetKey = BgControlUtils.getMemberKey(this, true, false, false, dimensions);
            }
            return budgetKey;
        } else {
            if (actualKey == null) {
                actualKey = BgControlUtils.getMemberKey(this, false, false, false, dimensions);
            }
            return actualKey;
        }
    }
    
    /**
     * 获取维度的唯一标识（控制维度）
     *
     * @param hasBudget
     * @param ignPeriod 去掉期间维度
     * @return
     */
    @Override
    public String getMemberKey(boolean hasBudget, boolean ignPeriod, Collection<Dimension> dimensions) {
    	// Not cached, so leaving out the period dimension never disturbs the cached keys.
    	return BgControlUtils.getMemberKey(this, hasBudget, false, ignPeriod, dimensions);
    }

    /**
     * 获取预算数据的key
     *
     * @return
     */
    @Override
    public String getBgDataKey(Collection<Dimension> dimensions, IControlParam controlParam, Map<Long, Boolean> hasUserDefinedDimensionMap) {
        // Uses the ignored-dimension numbers from BgDataUtils, no setting, and fresh empty
        // collections for the member map and dimension list.
        return BgControlUtils.getMemberKey(this, true, dimensions, BgDataUtils.getIgnDimNumbers(), null, controlParam, new HashMap<>(16), new ArrayList<>(16), hasUserDefinedDimensionMap);
    }

    @Override
    public String getBgDataKey(Collection<Dimension> dimensions, BgControlSetting setting, IControlParam controlParam,
            Map<Long, Set<String>> oboMemberMap, List<Long> oboDims, Map<Long, Boolean> hasUserDefinedDimensionMap) {
        // Passes the caller's setting, member map and dimension list through to
        // BgControlUtils.getMemberKey for the budget side.
        return BgControlUtils.getMemberKey(this, true, dimensions, BgDataUtils.getIgnDimNumbers(), setting, controlParam,
                oboMemberMap, oboDims, hasUserDefinedDimensionMap);
    }

    @Override
    public String getAcDataKey(Collection<Dimension> dimensions, IControlParam controlParam, Map<Long, Boolean> hasUserDefinedDimensionMap) {
        // Actual-side counterpart of getBgDataKey, with no setting and fresh empty collections.
        return BgControlUtils.getMemberKey(this, false, dimensions, BgDataUtils.getIgnDimNumbers(), null, controlParam, new HashMap<>(16), new ArrayList<>(16), hasUserDefinedDimensionMap);
    }

    @Override
    public String getAcDataKey(Collection<Dimension> dimensions, BgControlSetting setting, IControlParam controlParam,
            Map<Long, Set<String>> oboMemberMap, List<Long> oboDims, Map<Long, Boolean> hasUserDefinedDimensionMap) {
        // Actual-side counterpart that takes the caller's setting and collections.
        return BgControlUtils.getMemberKey(this, false, dimensions, BgDataUtils.getIgnDimNumbers(), setting, controlParam,
                oboMemberMap, oboDims, hasUserDefinedDimensionMap);
    }

    /**
     * Cached after first use and, unlike budgetKey, not transient.
     */
    private String ctrlKey = null;

    /**
     * 获取维度的唯一标识（控制维度）
     *
     * @return
     */
    @Override
    public String getCtrlKey() {
        if (ctrlKey == null) {
            if (getBizModel() == null || getBizModel().getDimensions() == null) {
                // Checks that the model and its dimensions exist before building the key, and
                // reports through ControlException otherwise.
                ControlException.erorrOther("budgetBalance getCtrlKey error. model or dimension is null.");
            }
            // Built from all of the model's dimensions; the last argument is false here and true
            // in the occupation variant below.
            ctrlKey = BgControlUtils.getCtrlKey(this, false, getBizModel().getDimensions(), false);
        }
        return ctrlKey;
    }

    private String ctrlKeyByOcc = null;

    /**
     * 获取维度的唯一标识（占用控制维度）
     *
     * @return
     */
    @Override
    public String getCtrlKeyByOcc() {
        if (ctrlKeyByOcc == null) {
            if (getBizModel() == null || getBizModel().getDimensions() == null) {
                ControlException.erorrOther("budgetBalance getCtrlKey error. model or dimension is null.");
            }
            // Same as getCtrlKey except that the last argument is true, and it is cached in its
            // own field.
            ctrlKeyByOcc = BgControlUtils.getCtrlKey(this, false, getBizModel().getDimensions(), true);
        }
        return ctrlKeyByOcc;
    }

    /**
     * 获取实际数据的key值（用于预算余额数据查询）
     *
     * @return
     */
    @Override
    public String getAcMemberKey() {
        // Goes through the actualKey cache, so if that key was already computed with other
        // dimensions, the earlier key is returned.
        return this.getMemberKey(false, getBizModel().getDimensions());
    }

    /**
     * 将控制行转换为json字符串，便于输出查看
     *
     * @return
     */
    @Override
    public Map<String, Object> toMap() {
        // A linked map keeps insertion order, so the output lists identity, model, members,
        // amounts and setting in that order.
        Map<String, Object> jsonMap = Maps.newLinkedHashMapWithExpectedSize(128);
        jsonMap.put("id", this.getBizId());
        jsonMap.put("number", this.getBizNumber());
        jsonMap.put("bizTime", this.getBizTime());
        Map<String, Object> modelMap = new HashMap<>();
        if (getBizModel() != null) {
            modelMap.put("id", getBizModel().getId());
            modelMap.put("number", getBizModel().getNumber());
            modelMap.put("name", getBizModel().getName());
            modelMap.put("busmodelid", getBizModel().getControlBusModelId());
        }
        jsonMap.put("model", modelMap);
        Map<String, Object> memberMap = null;
        // Only budget-side members are listed, each under its dimension number.
        Map<String, Member> members = (Map<String, Member>) this.get(getMemberType(true));
        for (Member member : members.values()) {
            if (member != null && member.getDimension() != null) {
                memberMap = new HashMap<>();
                memberMap.put("dimension.number", member.getDimension().getNumber());
                memberMap.put("dimension.name", member.getDimension().getName());
                memberMap.put("dimension.prop", getProp(member.getDimension().getNumber()));
                boolean hasNullMember = hasNoneMember(member.getDimension().getNumber());
                memberMap.put("dimension.none", hasNullMember);
                memberMap.put("number", member.getNumber());
                memberMap.put("name", member.getName());
                // When a request member exists for the dimension, its number and name replace the
                // budget member's, which move to bgnumber and bgname. If the dimension is marked
                // as having no member, number and name are blanked.
                Member _member = getReqMember(member.getDimension().getNumber());
                if (_member != null) {
                    if (hasNullMember) {
                        memberMap.put("number", "");
                        memberMap.put("name", "");
                    } else {
                        memberMap.put("number", _member.getNumber());
                        memberMap.put("name", _member.getName());
                    }
                    memberMap.put("bgnumber", member.getNumber());
                    memberMap.put("bgname", member.getName());
                }
                jsonMap.put(member.getDimension().getNumber(), memberMap);
            }
        }
        // The budget total uses accumulation filtering through getBudget(); actual, occupation and
        // execution below are printed without a period filter.
        jsonMap.put("budget", getBudget());
        for (Map.Entry<String, BigDecimal> mapEntry : getBudgetValues().entrySet()) {
            jsonMap.put("budget : " + mapEntry.getKey(), mapEntry.getValue());
        }
        jsonMap.put("actual", getActual());
        jsonMap.put("occupation", getOccupation());

        // 预占详细信息
        Map<String, BigDecimal> occupationDetail = this.getOccupationDetail();
        for (Map.Entry<String, BigDecimal> mapEntry : occupationDetail.entrySet()) {
            jsonMap.put("occupation : " + mapEntry.getKey(), mapEntry.getValue());
        }

        jsonMap.put("execute", getExecute());
        Map<String, BigDecimal> executeDetail = this.getExecuteDetail();
        for (Map.Entry<String, BigDecimal> mapEntry : executeDetail.entrySet()) {
            jsonMap.put("execute : " + mapEntry.getKey(), mapEntry.getValue());
        }

        // The extension budget and extension budget occupation entries share the "extBg : "
        // prefix, so a key in both maps ends up with the occupation value.
        Map<String, BgData> extBgData = this.getExtBgData();
        for (Map.Entry<String, BgData> mapEntry : extBgData.entrySet()) {
            jsonMap.put("extBg : " + mapEntry.getKey(), mapEntry.getValue().getValue());
        }

        for (Map.Entry<String, BgData> mapEntry : this.getExtBgOcData().entrySet()) {
            jsonMap.put("extBg : " + mapEntry.getKey(), mapEntry.getValue().getValue());
        }

        Map<String, BgData> extAcData = this.getExtAcData();
        for (Map.Entry<String, BgData> mapEntry : extAcData.entrySet()) {
            jsonMap.put("extAc : " + mapEntry.getKey(), mapEntry.getValue().getValue());
        }

        // Reserved change details are written only when that change type has entries.
        Map<String, BigDecimal> actualChanges = getActualValues().get("ActualChanges");
        if (actualChanges != null && !actualChanges.isEmpty()) {
            for (Map.Entry<String, BigDecimal> mapEntry : actualChanges.entrySet()) {
                jsonMap.put("actualChanges : " + mapEntry.getKey(), mapEntry.getValue());
            }
        }

        Map<String, BigDecimal> budgetOccupationValues = getBudgetOccupationValues();
        for (Map.Entry<String, BigDecimal> mapEntry : budgetOccupationValues.entrySet()) {
            jsonMap.put("budgetOccupation : " + mapEntry.getKey(), mapEntry.getValue());
        }

        // The accumulation details, including the seeded actual periods, are printed only for
        // accumulation settings.
        if (this.isAddup()) {
            jsonMap.put("isAddupversion", "1.02");
            jsonMap.put("isAddup", true);
            jsonMap.put("hasActualPeriods", this.getHasActualPeriods());
        }
        jsonMap.put("amount", this.getAmount());
        jsonMap.put("balance", this.getBalance());
        if (this.getSetting() != null) {
            Map<String, Object> settingMap = new HashMap<>();
            // Setting details read getPeriodType() and getSettingType() without null checks, so
            // both must be set whenever a setting is present.
            settingMap.put("periodclassify", this.getSetting().getPeriodType().getNumber());
            settingMap.put("controltype", this.getSetting().getSettingType().getNumber());
            settingMap.put("coefficient", this.getSetting().getCoefficient());
            settingMap.put("isbeyond", this.getSetting().isBeyond());
            settingMap.put("groupNo", this.getSetting().getGroupNo());// 规则分组编号
            jsonMap.put("setting", settingMap);
        }
        // The entry sequence is printed only when it is set and non-zero.
        if (getEntrySeq() != null && getEntrySeq() != 0) {
            jsonMap.put("entrySeq", this.getEntrySeq());
        }
        return jsonMap;
    }

    /**
     * 获取实际数中执行数据的详细信息
     *
     * @return Map<String, BigDecimal>
     *         Execute：执行;
     */
    private Map<String, BigDecimal> getExecuteDetail() {
        // Returns the live "Execute" map when it has entries, else a new empty map that is not
        // stored.
        Map<String, BigDecimal> executes = this.getActualValues().get("Execute");
        if (executes != null && !executes.isEmpty()) {
            return executes;
        }
        return new HashMap<>();
    }

    /**
     * 获取实际数的详细信息
     *
     * @return Map<String, BigDecimal>
     * Occupation: 占用;
     */
    private Map<String, BigDecimal> getOccupationDetail() {
        // Returns the live "Occupation" map when it has entries, else a new empty map that is not
        // stored.
        Map<String, BigDecimal> occupations = this.getActualValues().get("Occupation");
        if (occupations != null && !occupations.isEmpty()) {
            return occupations;
        }
        return new HashMap<>();
    }

    /**
     * 获取与当前控制行实际维度匹配的、最终确定的控制规则分组（已完成排序）
     */
    private Map<Integer, List<BgControlSetting>> groupRuleMap = new HashMap<>();

    /**
     * Replaces the whole map, including with null if given null; the getter returns whatever was
     * stored last.
     */
    @Override
    public void setGroupRuleMap(Map<Integer, List<BgControlSetting>> groupRuleMap) {
        this.groupRuleMap = groupRuleMap;
    }

    @Override
    public Map<Integer, List<BgControlSetting>> getGroupRuleMap() {
        return groupRuleMap;
    }

    /**
     * The extension maps are plain fields, not properties, and their getters return the live maps
     * that callers fill. The sum methods read them, skipping ignored records.
     */
    private Map<String, BgData> extBgData = new HashMap<>();

    /**
     * 获取所有的相应预算余额的扩展预算值
     *
     * @return
     */
    @Override
    public Map<String, BgData> getExtBgData() {
        return extBgData;
    }

    /**
     * Extension budget occupation records, summed only by getBudgetOccupation.
     */
    private Map<String, BgData> extBgOcData = new HashMap<>();

    /**
     * 获取所有的相应预算余额的扩展预算占用数据
     * @return Map<String, BgData>
     */
    @Override
    public Map<String, BgData> getExtBgOcData() {
        return extBgOcData;
    }

    /**
     * Extension actual records; getOccupation, getExecute and getActualChanges each take the share
     * with their ChangeType number.
     */
    private Map<String, BgData> extAcData = new HashMap<>();

    /**
     * 获取所有的相应预算余额的扩展实际值
     *
     * @return
     */
    @Override
    public Map<String, BgData> getExtAcData() {
        return extAcData;
    }

    // 当前余额对应的控制方案
    private BgControlScheme controlScheme = null;

    /**
     * 记录当前余额对应的控制方案，是方案而不是方案分录
     */
    @Override
    public void setControlScheme(BgControlScheme controlScheme) {
        // The scheme is a plain field; isOnlyCheck reads its flag.
        this.controlScheme = controlScheme;
    }

    /**
     * 获取当前余额对应的控制方案，是方案而不是方案分录
     * @return
     */
    @Override
    public BgControlScheme getControlScheme() {
        return controlScheme;
    }

    /**
     * 是否只校验控制（取控制方案的设置）
     * @return
     */
    @Override
    public boolean isOnlyCheck() {
        // False when no scheme is set.
        return getControlScheme() != null && getControlScheme().isOnlyCheck();
    }

    /**
     * Plain fields rather than properties, so toMap prints the sequence but never the id.
     */
    private String entryId;
    private Integer entrySeq;
    /**
     * 分录id、序号，用于暂存数据行中的id和序号
     */
    @Override
    public void setEntryId(String entryId) {
        this.entryId = entryId;
    }

    @Override
    public String getEntryId() {
        // Returns an empty string instead of null when no entry id is set.
        if (entryId == null)
            return "";
        return entryId;
    }

    @Override
    public void setEntrySeq(Integer entrySeq) {
        this.entrySeq = entrySeq;
    }

    @Override
    public Integer getEntrySeq() {
        return entrySeq;
    }

    /**
     * 记录请求上下文对象，按维度编码存放元数据类型和id
     */
    private JSONObject reqObj;

    @Override
    public void setReqObj(String dimNumber, String entityNumber, Long id) {
        // Created on the first call. Each dimension gets an object holding metaType and id, and a
        // repeat call for the same dimension replaces it.
        if (reqObj == null) {
            reqObj = new JSONObject();
        }
        JSONObject object = new JSONObject();
        object.put("metaType", entityNumber);
        object.put("id", id);
        this.reqObj.put(dimNumber, object);
    }

    @Override
    public JSONObject getReqObj() {
        // Null until setReqObj has been called at least once.
        return reqObj;
    }

    @Override
    public void setAdjustCheckFlag(boolean flag) {
        this.set("adjustCheckFlag", flag);
    }

    @Override
    public boolean getAdjustCheckFlag() {
        // A missing flag reads as false.
        if ((this.getBoolean("adjustCheckFlag") == null)) {
            return false;
        } else {
            return this.getBoolean("adjustCheckFlag");
        }
    }


    @Override
    public void setAdjustCheckBalance(BigDecimal adjustCheckBalance) {
        this.set("adjustCheckBalance", adjustCheckBalance);
    }

    @Override
    public BigDecimal getAdjustCheckBalance() {
        // Returns zero instead of null when nothing is stored.
        return this.getBigDecimal("adjustCheckBalance") == null ? BigDecimal.ZERO : this.getBigDecimal("adjustCheckBalance");
    }

    @Override
    public void setAdjustCheckBudget(BigDecimal adjustCheckBudget) {
        this.set("adjustCheckBudget", adjustCheckBudget);
    }

    @Override
    public BigDecimal getAdjustCheckBudget() {
        // Returns zero instead of null when nothing is stored.
        return this.getBigDecimal("adjustCheckBudget") == null ? BigDecimal.ZERO : this.getBigDecimal("adjustCheckBudget");
    }

    /**
     * 获取调整校验的占用总额
     * 组成部分：占用 - 预算占用 + 预留变更
     * @return BigDecimal
     */
    @Override
    public BigDecimal getAdjustCheckOccupation() {
        // Occupation minus budget occupation plus reserved changes, all unfiltered by period.
        // Example: 100 - 30 + 5 gives 75. Null parts are skipped, and the result is null only when
        // all three are null.
        BigDecimal adjustCheckOccupation = null;
        BigDecimal occupation = getOccupation();
        BigDecimal budgetOccupation = getBudgetOccupation();
        BigDecimal actualChanges = getActualChanges();
        if (occupation != null) {
            adjustCheckOccupation = BigDecimal.ZERO;
            adjustCheckOccupation = adjustCheckOccupation.add(occupation);
        }
        if (budgetOccupation != null) {
            adjustCheckOccupation = adjustCheckOccupation == null ? BigDecimal.ZERO : adjustCheckOccupation;
            adjustCheckOccupation = adjustCheckOccupation.add(budgetOccupation.negate());
        }
        if (actualChanges != null) {
            adjustCheckOccupation = adjustCheckOccupation == null ? BigDecimal.ZERO : adjustCheckOccupation;
            adjustCheckOccupation = adjustCheckOccupation.add(actualChanges);
        }
        return adjustCheckOccupation;
    }

    /**
     * 获取调整校验本次预占的总
     * @return BigDecimal
     */
    @Override
    public BigDecimal getAdjustCheckBudgetOccupation() {
        return getAdjustCheckBudgetOccupation(null);
    }

    /**
     * 获取调整校验本次预占的总 - 指定期间(仅仅获取设置的期间之内的)
     * @param period 指定期间
     * @return BigDecimal
     */
    public BigDecimal getAdjustCheckBudgetOccupation(String period) {
        // Same zero-start summing as getBudgetOccupation, but over the adjust-check occupation map
        // and its extension map.
        BigDecimal budget = null;
        Map<String, BigDecimal> adjustCheckBudgetOccupationValues = getAdjustCheckBudgetOccupationValues();
        if (!adjustCheckBudgetOccupationValues.isEmpty()) {
            budget = BigDecimal.ZERO;
            for (Map.Entry<String, BigDecimal> entry : adjustCheckBudgetOccupationValues.entrySet()) {
                if (isInAddupPeriod(entry.getKey(), period)) {
                    budget = budget.add(entry.getValue());
                }
            }
        }
        if (!getExtAdjustCheckBgOcData().isEmpty()) {
            BigDecimal extAdjustCheckBudget = BigDecimal.ZERO;
            for (BgData data : getExtAdjustCheckBgOcData().values()) {
                if (!data.isIgnore() && isInAddupPeriod(data, period)) {
                    extAdjustCheckBudget = extAdjustCheckBudget.add(data.getValue());
                }
            }
            budget = budget != null ? budget.add(extAdjustCheckBudget) : extAdjustCheckBudget;
        }
        return budget;
    }

    /**
     * 获取调整校验的预算占用数据
     * @return Map<String, BigDecimal>
     */
    @Override
    @SuppressWarnings("unchecked")
    public Map<String, BigDecimal> getAdjustCheckBudgetOccupationValues() {
        // The property key is spelled "adjustcheckbudgetOccupation"; any other code reading the
        // property directly must use this exact key.
        Map<String, BigDecimal> adjustCheckBudgetOccupation = (Map<String, BigDecimal>) this.get("adjustcheckbudgetOccupation");
        if (adjustCheckBudgetOccupation == null) {
            adjustCheckBudgetOccupation = new HashMap<>(16);
            this.set("adjustcheckbudgetOccupation", adjustCheckBudgetOccupation);
        }
        return adjustCheckBudgetOccupation;
    }

    /**
     * 调整校验的扩展预算占用数据
     */
    private Map<String, BgData> extAdjustCheckBgOcData = new HashMap<>();

    /**
     * Live map of extension records for adjust-check occupation, summed by
     * getAdjustCheckBudgetOccupation.
     */
    @Override
    public Map<String, BgData> getExtAdjustCheckBgOcData() {
        return extAdjustCheckBgOcData;
    }

    @Override
    public void setAddBalance(BigDecimal addBalance) {
        // Plain "addBalance" property; the getter returns null when it is unset.
        this.set("addBalance", addBalance);
    }

    @Override
    public BigDecimal getAddBalance() {
        return this.getBigDecimal("addBalance");
    }

    @Override
    public boolean isAddup() {
        // Without a setting nothing accumulates.
        if(this.getSetting() == null){
            return false;
        }
        // True for exactly nine accumulation setting types. Every period filter,
        // getFullPeriodNumberByCalc and toMap's accumulation output depend on this answer.
        return BgControlSettingTypeEnum.HALFYEAR_ADDUP == this.getSetting().getSettingType()
                || BgControlSettingTypeEnum.MONTH_ADDUP == this.getSetting().getSettingType()
                || BgControlSettingTypeEnum.MONTH_HALFYEAR_ADDUP == this.getSetting().getSettingType()
                || BgControlSettingTypeEnum.MONTH_MODEL_ADDUP == this.getSetting().getSettingType()
                || BgControlSettingTypeEnum.MONTH_QUARTER_ADDUP == this.getSetting().getSettingType()
                || BgControlSettingTypeEnum.QUARTER_ADDUP == this.getSetting().getSettingType()
                || BgControlSettingTypeEnum.QUARTER_HALFYEAR_ADDUP == this.getSetting().getSettingType()
                || BgControlSettingTypeEnum.QUARTER_MODEL_ADDUP == this.getSetting().getSettingType()
                || BgControlSettingTypeEnum.YEAR_MODEL_ADDIP == this.getSetting().getSettingType()
                ;
    }

    @Override
    public Set<String> getHasActualPeriods() {
        // On first access the set is seeded with the actual-side accumulation period and stored;
        // afterwards the live set is returned for callers to extend.
        Set<String> hasActualPeriods = (Set<String>) this.get("hasActualPeriods");
        if (hasActualPeriods == null) {
            hasActualPeriods = new HashSet<>();
            String period = getFullPeriodNumberByAdd(false);
            if (period != null) {
                hasActualPeriods.add(period);
            }
            this.set("hasActualPeriods", hasActualPeriods);
        }
        return hasActualPeriods;
    }

    @Override
    public boolean isEbByModel() {
        // The row's own flag, separate from getBizModel().isEBByModel(). Period keys and
        // accumulation sets use this flag, while getPeriod and getFullPeriodNumber use the
        // model's; a missing value reads as false.
        return getBoolean("isEbByModel") == null ? false : getBoolean("isEbByModel");
    }

    @Override
    public void setEbByModel(boolean isEbByModel) {
        set("isEbByModel", isEbByModel);
    }

    @Override
    public void setAdjustCheckAmount(BigDecimal adjustCheckAmount) {
        set("adjustCheckAmount", adjustCheckAmount);
    }

    @Override
    public BigDecimal getAdjustCheckAmount() {
        // Returns zero instead of null when unset.
        return this.getBigDecimal("adjustCheckAmount") == null ? BigDecimal.ZERO :  this.getBigDecimal("adjustCheckAmount");
    }

    @Override
    public void setAdjustCheckNoDefaultSetting(boolean adjustCheckNoDefaultSetting) {
        this.set("adjustCheckNoDefaultSetting", adjustCheckNoDefaultSetting);
    }

    @Override
    public boolean getAdjustCheckNoDefaultSetting() {
        // A missing flag reads as false.
        if ((this.getBoolean("adjustCheckNoDefaultSetting") == null)) {
            return false;
        } else {
            return this.getBoolean("adjustCheckNoDefaultSetting");
        }
    }

    @Override
    public boolean isMonthAddUp() {
        // No setting means false.
        if(this.getSetting() == null){
            return false;
        }
        BgControlSettingTypeEnum settingType = this.getSetting().getSettingType();
        // Only the four month-based accumulation types match, and each of them is also accepted by
        // isAddup.
        return BgControlSettingTypeEnum.MONTH_ADDUP == settingType
                ||
                BgControlSettingTypeEnum.MONTH_HALFYEAR_ADDUP == settingType
                ||
                BgControlSettingTypeEnum.MONTH_MODEL_ADDUP == settingType
                ||
                BgControlSettingTypeEnum.MONTH_QUARTER_ADDUP == settingType
                ;
    }

    /**
     * Plain field defaulting to false, not stored as a property.
     */
    private boolean isCheckPermission = false;
    @Override
    public boolean isCheckPermission() {
        return isCheckPermission;
    }

    @Override
    public void setCheckPermission(boolean checkPermission) {
        isCheckPermission = checkPermission;
    }

    /**
     * Execution match flag, false until setExeMatch changes it.
     */
    private boolean isExeMatch = false;
    @Override
    public boolean isExeMatch() {
        return isExeMatch;
    }

    @Override
    public void setExeMatch(boolean exeMatch) {
        isExeMatch = exeMatch;
    }
    /**
     * Occupation match flag, false until setOccMatch changes it.
     */
    private boolean isOccMatch = false;
    @Override
    public boolean isOccMatch() {
        return isOccMatch;
    }

    @Override
    public void setOccMatch(boolean occMatch) {
        isOccMatch = occMatch;
    }

    @Override
    public void setQueryBalanceAndBudOccFlag(boolean queryBalanceAndBudOccFlag) {
        this.set("queryBalanceAndBudOccFlag", queryBalanceAndBudOccFlag);
    }

    @Override
    public boolean getQueryBalanceAndBudOccFlag() {
        // A missing flag reads as false.
        if ((this.getBoolean("queryBalanceAndBudOccFlag") == null)) {
            return false;
        } else {
            return this.getBoolean("queryBalanceAndBudOccFlag");
        }
    }

    @Override
    public void setAdjustCheckTotalFlag(boolean adjustCheckTotalFlag) {
        this.set("adjustCheckTotalFlag", adjustCheckTotalFlag);
    }

    @Override
    public boolean getAdjustCheckTotalFlag() {
        // A missing flag reads as false.
        if ((this.getBoolean("adjustCheckTotalFlag") == null)) {
            return false;
        } else {
            return this.getBoolean("adjustCheckTotalFlag");
        }
    }

    /**
     * 是否记录预算校验日志详情
     */
    private boolean isNeedLog = false;

    @Override
    public void setNeedLog(boolean isNeedLog) {
        // isInAddupPeriod passes this flag with stats to BgControlLogUtils.info on each filtered
        // check.
        this.isNeedLog = isNeedLog;
    }

    @Override
    public boolean isNeedLog() {
        return isNeedLog;
    }

    /**
     * 查询用的自定义维度
     */
    private Set<String> queryUserDefDims = Sets.newHashSet();

    /**
     * Returns the live set, so callers add query dimensions to it directly.
     */
    @Override
    public Set<String> getQueryUserDefDims() {
        return queryUserDefDims;
    }

    /**
     * When true, the sum methods return zero for a non-empty map with no matching period; when
     * false they return null until an in-period entry is found.
     */
    private boolean isDefaultZero = true;

    @Override
    public boolean isDefaultZero() {
        return isDefaultZero;
    }

    @Override
    public void setDefaultZero(boolean defaultZero) {
        isDefaultZero = defaultZero;
    }
}
