/*
 * Holds the parameters and results of one budget-control check and works out the available balance
 * (可用数) and whether a requested amount goes over it. Most values live in the inherited property
 * map through set/get, while cached member keys, the target scheme, the write-off flag and the
 * first-period flag are plain fields. The public calc entry point either runs one pass with no
 * period or first gathers the later periods that hold data into getHasActualPeriods and then runs
 * the per-period calc once for each. Across those passes it keeps the smallest balance seen, and
 * any pass can raise the over-budget, warning and adjust-check flags. Member keys and group keys
 * built here are compared against the merge, group and occupied-key maps passed into calc.
 */
package kd.epm.eb.control.impl.model;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.BgData;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.utils.BgDimensionServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.control.eums.ControlTypeEnum;
import kd.epm.eb.control.face.IControlParam;
import kd.epm.eb.control.utils.BalanceCheckUtils;
import kd.epm.eb.control.utils.BgControlLogUtils;
import kd.epm.eb.control.utils.BgControlUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 控制参数
 */
public class ControlParam extends BudgetBalance implements IControlParam {

    private static final Log log = LogFactory.getLog(ControlParam.class);

    private static final long serialVersionUID = 6188191896411022470L;

    /**
     * 重载会清空缓存
     */
    @Override
    protected void setMember(String propertyName, Member member) {
        // Each of the three member-key caches is built from the current members, so any member
        // change must drop them or later lookups would return keys for the old combination.
        super.setMember(propertyName, member);
        budgetKeyTrue = null;
        budgetKeyFalse = null;
        actualKey = null;
    }

    /** 扩展属性使用时的key-value对应属性 */
    public void setProps(Map<String, String> props) {
        this.set("props", props);
    }

    /** 扩展属性值 */
    public Map<String, String> getProps() {
        return (Map<String, String>)this.get("props");
    }

    /** 扩展属性key-value值 */
    public void setPropValueMap(Map<String, Object> propValueMap) {
        this.set("propValueMap", propValueMap);
    }

    /** 扩展属性key-value值 */
    public Map<String, Object> getPropValueMap() {
        return (Map<String, Object>)this.get("propValueMap");
    }

    /** 申请字段 */
    public void setApplyField(String applyField) {
        this.set("applyField", applyField);
    }

    /** 申请字段 */
    public String getApplyField() {
        return this.getString("applyField");
    }

    /** 控制类型 */
    public void setControlType(ControlTypeEnum controlType) {
        // Only the enum's number is kept in the property map, and getControlType maps it back
        // through valueOfNumber.
        this.set("controlType", controlType.getNumber());
    }

    /** 控制类型 */
    public ControlTypeEnum getControlType() {
        return ControlTypeEnum.valueOfNumber(this.getString("controlType"));
    }

    /** 针对input的字段传入修正值 */
    public void setAmend(BigDecimal amend) {
        this.set("amend", amend);
    }

    /** 修正值 */
    public BigDecimal getAmend() {
        return this.getBigDecimal("amend");
    }

    @Override
    public BigDecimal getOccValue() {
        // The occupied value reported through IControlParam is the same as the amount held by the
        // parent balance.
        return getAmount();
    }

    public void setBgMemberJson(String bgMemberJson) {
        this.set("bgMemberJson", bgMemberJson);
    }

    public String getBgMemberJson() {
        String json = this.getString("bgMemberJson");
        // An unset value comes back as an empty string rather than null, so callers can use the
        // result without a null check.
        return json == null ? "" : json;
    }

    /**
     * Kept as a plain field rather than in the property map, so it is not read or written through
     * set/get like most other values here.
     */
    private Long targetSchemeId = null;

    @Override
    public void setTargetSchemeId(Long targetSchemeId) {
        this.targetSchemeId = targetSchemeId;
    }

    @Override
    public Long getTargetSchemeId() {
        return this.targetSchemeId;
    }

    /**
     * 可用数缺失值计算-控制或联动
     *
     * @param mergeAmends 合并修正值
     * @param groupAmends 主体修正值
     * @param members 报表成员对应成员缓存
     * @param oboDims 实际使用动态对应维度
     * @param hasOccMembers 已经占用的维度值
     */
    public void calc(Map<String, BigDecimal> mergeAmends,
        Map<String, BigDecimal> groupAmends, Map<Long, Set<String>> members,
        List<Long> oboDims, Set<String> hasOccMembers) {

        // 首次计算
        isFirstPeriod = true;
        // With the summed (isAddup) mode, calc runs once per period found in getHasActualPeriods,
        // and isFirstPeriod is true only for the first of those runs. That is how the per-period
        // calc knows to overwrite results instead of keeping the minimum. If no period is found in
        // that mode, the per-period calc does not run at all.
        Set<String> hasActualPeriods;
        String budOccPeriod = null;
        try {
            // Outside the summed mode, a single pass runs with a null period. The per-period calc
            // then takes budget, occupation and actual for the whole control point and skips the
            // period-based key matching.
            if (!isAddup()) {
                calc(mergeAmends, groupAmends, null, members, oboDims, hasOccMembers);
            }
            else {
                // 计算存在实际和修正的期间
                calcHasPeriods(
                    BalanceCheckUtils.calcHasPeriodAmends(this, mergeAmends));
                // 其他主体传递期间
                calcHasPeriods(BalanceCheckUtils.calcHasPeriodAmendsGroup(this, groupAmends));
                // 预算、占用期间
                calcHasPeriods();
                // The three calcHasPeriods calls above fill this set in place, so it must be read
                // only after all of them have run.
                hasActualPeriods = this.getHasActualPeriods();
                for (String period : hasActualPeriods) {
                    calc(mergeAmends, groupAmends, period, members, oboDims, hasOccMembers);
                    isFirstPeriod = false;
                }
            }
        }
        finally {
            // The finally block resets the flag even when a pass throws, so a later call on the
            // same object cannot start as if it were already past its first period.
            isFirstPeriod = false;
        }

        // 占用
        if (this.getBizModel().isEBByModel()) {
            // In the model-based (isEBByModel) layout the period key is year number and period
            // number joined by an underscore. The other layout uses the period number alone. This
            // matches how period keys are compared elsewhere in this class.
            budOccPeriod = getYear(true).getNumber() + "_" + getPeriod(true).getNumber();
        }
        else {
            budOccPeriod = getPeriod(true).getNumber();
        }

        BgControlLogUtils.info(stats, true, " calc end getBalance() = " + this.getBalance()
            + " getMemberKeyByBudget() = " + this.getMemberKeyByBudget() + " budOccPeriod = "
            + budOccPeriod);

        // In the single-pass mode the adjustment occupation of the control point's own period is
        // taken off the final balance. For example, a balance of 50 with an adjustment occupation
        // of 20 becomes 30, and a null balance becomes -20.
        if (this.getQueryBalanceAndBudOccFlag() && !isAddup()) {
            BigDecimal adjustCheckBudgetOccupation = this.getAdjustCheckBudgetOccupation(budOccPeriod);
            if (adjustCheckBudgetOccupation == null) {
                adjustCheckBudgetOccupation = BigDecimal.ZERO;
            }
            this.setBalance(
                this.getBalance() != null ? this.getBalance().add(adjustCheckBudgetOccupation.negate())
                    : adjustCheckBudgetOccupation.negate());
            BgControlLogUtils.info(stats, true, " QueryBalanceAndBudOcc end getBalance() = "
                + this.getBalance() + " adjustCheckBudgetOccupation = "
                + adjustCheckBudgetOccupation + this.getMemberKeyByBudget() + " budOccPeriod = "
                + budOccPeriod);
        }

    }

    /** 计算有预算、有占用、有实际期间 */
    @Override
    public void calcHasPeriods() {
        // 占用
        calcHasPeriods(getBudgetOccupationValues());
        // 实际
        Map<String, Map<String, BigDecimal>> actualValues = getActualValues();
        // Actual values are grouped in an outer map, and only the inner period-to-value maps give
        // period keys, so each inner map is scanned on its own.
        for (Map<String, BigDecimal> subActualValue : actualValues.values()) {
            calcHasPeriods(subActualValue);
        }
        // 自定义占用
        calcHasPeriodsExt(getExtBgOcData());
        // 自定义实际
        calcHasPeriodsExt(getExtAcData());
        // 额外的占用--如日记账
        calcHasPeriodsBgData(getExtBgData());
        // 预算
        calcHasPeriodsBg(getBudgetValues());
    }

    /**
     * Marks later periods whose budget is negative. Periods are compared as strings against the
     * current full period number, so for example with a current key of "P03", a value of -10 under
     * "P05" is added, while -10 under "P02" or 10 under "P05" is not.
     */
    private void calcHasPeriodsBg(Map<String, BigDecimal> budgetValues) {

        if (budgetValues == null || budgetValues.isEmpty()) {
            return;
        }

        // The Bg and BgData scans pass true here, while the other scans pass false, so the cut-off
        // key differs between them.
        String periodmember = this.getFullPeriodNumberByAdd(true);
        String period = null;
        BigDecimal value = null;
        Map.Entry<String, BigDecimal> entry;
        for (Iterator<Map.Entry<String, BigDecimal>> it =
            budgetValues.entrySet().iterator(); it.hasNext();) {
            entry = it.next();
            period = entry.getKey();
            value = entry.getValue();

            // 负数才需要关注期间
            if (value.compareTo(BigDecimal.ZERO) >= 0) {
                continue;
            }

            if (periodmember.compareTo(period) >= 0) {
                continue;
            }

            this.getHasActualPeriods().add(period);
        }

    }

    private void calcHasPeriodsBgData(Map<String, BgData> extBgData) {
        
        if (extBgData == null || extBgData.isEmpty()) {
            return;
        }

        // Same rule as calcHasPeriodsBg, but for BgData entries. Entries flagged as ignored are
        // skipped, and the period key comes from the entry itself in the layout of the current
        // model.
        String periodmember = this.getFullPeriodNumberByAdd(true);
        String period = null;
        BigDecimal value = null;
        for (BgData data : extBgData.values()) {
            // 不处理忽略的数据
            if (data.isIgnore()) {
                continue;
            }
            period = data.getPeriodKey(this.getBizModel().isEBByModel());
            value = data.getValue();

            // 负数才需要关注期间
            if (value.compareTo(BigDecimal.ZERO) >= 0) {
                continue;
            }

            if (periodmember.compareTo(period) >= 0) {
                continue;
            }

            this.getHasActualPeriods().add(period);
        }
    }

    /**
     * Unlike the budget scans, any non-ignored entry counts whatever its sign, as long as its
     * period comes after the current one and appears in getAcPeriod.
     */
    private void calcHasPeriodsExt(Map<String, BgData> extData) {
        
        if (extData == null || extData.isEmpty()) {
            return;
        }

        String periodmember = this.getFullPeriodNumberByAdd(false);

        for (BgData data : extData.values()) {
            // 不处理忽略的数据
            if (data.isIgnore()) {
                continue;
            }
            String period = data.getPeriodKey(this.getBizModel().isEBByModel());

            if ((periodmember.compareTo(period) < 0)
                && (isContainPeriod(this.getBizModel().isEBByModel(), period))) {
                this.getHasActualPeriods().add(period);
            }
        }

    }

    /** 获取存在数据的期间 */
    private void calcHasPeriods(Map<String, BigDecimal> periodValues) {
        // Nothing is added when either the map or the cut-off key is null. Otherwise each key that
        // sorts after the cut-off and is one of the periods in getAcPeriod is added to the shared
        // set.
        String periodmember = this.getFullPeriodNumberByAdd(false);
        if ((periodValues != null) && (periodmember != null)) {
            for (String period : periodValues.keySet()) {
                if ((periodmember.compareTo(period) < 0)
                    && (isContainPeriod(this.getBizModel().isEBByModel(), period))) {
                    this.getHasActualPeriods().add(period);
                }
            }

        }
    }
    /**
     * Each getAcPeriod entry is a list whose first two items are read. In the model-based layout
     * they are joined as in "A" and "B" giving "A_B", and otherwise only the second item is
     * compared, so the period key must use the same layout.
     */
    private Boolean isContainPeriod(Boolean isEb, String period) {

        if (isEb) {
            return getAcPeriod().stream()
                .anyMatch(k -> period.equals(String.join("_", k.get(0), k.get(1))));
        }
        else {
            return getAcPeriod().stream().anyMatch(k -> period.equals(k.get(1)));
        }

    }

    /**
     * True only while calc is processing its first pass. The per-period calc reads it to reset
     * flags and to write the balance without a minimum check.
     */
    private boolean isFirstPeriod = false;

    public boolean isFirstPeriod() {
        return isFirstPeriod;
    }

    /**
     * 当前控制参数计算结果
     * 
     * @param mergeAmends 主动合并
     * @param groupAmends 被动合并
     * @param period 期间值
     * @param oboMemberNumberMap
     * @param oboDims
     * @param hasOccMemberKeys
     */
    public void calc(Map<String, BigDecimal> mergeAmends,
        Map<String, BigDecimal> groupAmends, String period,
        Map<Long, Set<String>> oboMemberNumberMap, List<Long> oboDims,
        Set<String> hasOccMemberKeys) {

        // 预算
        BigDecimal budget = getBudget(period);
        // 占用
        BigDecimal budgetOccupation = getBudgetOccupation(period);
        // 实际
        BigDecimal actual = getActual(period);

        // 0，空处理
        if (budget == null && this.isDefaultZero()) {
            budget = BigDecimal.ZERO;
        }
        if (budgetOccupation == null && this.isDefaultZero()) {
            budgetOccupation = BigDecimal.ZERO;
        }
        if (actual == null && this.isDefaultZero()) {
            actual = BigDecimal.ZERO;
        }
        // A missing amend becomes zero here, so the per-period calc can take getAmend as a
        // non-null amend below.
        if (this.getAmend() == null) {
            this.setAmend(BigDecimal.ZERO);
        }

        // 检查集(修正值-由于调节检查占用已经被加上所以要重新签除)有修改时，需要重新计算
        if (this.getAdjustCheckAmend() == null) {
            this.setAdjustCheckAmend(BigDecimal.ZERO);
        }

        // 预算调节金额计算前先需要扣减之前已经加上的调节占用金额
        if (this.getQueryBalanceAndBudOccFlag() && period != null) {
            BigDecimal adjustCheckBudgetOccupation = this.getAdjustCheckBudgetOccupation(period);
            if (adjustCheckBudgetOccupation == null) {
                adjustCheckBudgetOccupation = BigDecimal.ZERO;
            }
            // In the summed per-period pass, adjustment occupation already added for this period
            // is taken out again so it is not counted twice. A period without occupation data has
            // nothing to take out, so it is left as it is.
            if (budgetOccupation != null) {
                budgetOccupation = budgetOccupation.subtract(adjustCheckBudgetOccupation);
            }
        }

        // The requested amount is chosen in steps, and each later match replaces the earlier one.
        // First comes the adjust-check amend or the plain amend, then a merge amend on the full
        // budget key, then a merge amend on the key with this pass's period put in, and last a
        // group amend. The hasOcc flag becomes true if any matched key is in hasOccMemberKeys.
        BigDecimal _amend;
        // 调节检查
        if (this.getAdjustCheckFlag()) {
            _amend = this.getAdjustCheckAmend();
        }
        // BR003规则修正值处理
        else {
            _amend = this.getAmend();
        }
        
        // 判断单个修正值
        String dataKey = getMemberKeyByBudget();
        boolean hasOcc = hasOccMemberKeys != null && hasOccMemberKeys.contains(dataKey);
        if (mergeAmends != null && mergeAmends.containsKey(dataKey)) {
            _amend = mergeAmends.get(dataKey);
        }
        String periodDimNumber = null;
        if (getBizModel().isEBByModel()) {
            periodDimNumber = SysDimensionEnum.Period.getNumber() + "_";
        }
        else {
            periodDimNumber = SysDimensionEnum.BudgetPeriod.getNumber() + "_";
        }
        
        // The budget key carries the control point's own period, so it is rewritten to this pass's
        // period to look up merge amends made for that period. Only the first match is replaced,
        // and the replacement runs as a regular expression.
        if (!this.getAdjustCheckFlag() && (this.getPeriod(true) != null)) {
            String _dataKey = dataKey.replaceFirst(
                periodDimNumber + this.getPeriod(true).getNumber(), periodDimNumber + period);
            if (mergeAmends != null && mergeAmends.containsKey(_dataKey)) {
                _amend = mergeAmends.get(_dataKey);
                hasOcc = hasOcc || (hasOccMemberKeys != null && hasOccMemberKeys.contains(_dataKey));
            }
        }

        // 被动控制传递：判断合并修正值
        String groupNoKey;
        // Group amends apply only when the setting has a group id. The key with this pass's period
        // is tried first, and if it is missing and a period is set, the key without a period is
        // tried as well.
        if (groupAmends != null && getSetting() != null
            && IDUtils.isNotNull(getSetting().getGroupId())) {
            groupNoKey = getGroupKey(this, oboMemberNumberMap, oboDims, period);
            if ((!groupAmends.containsKey(groupNoKey))
                && StringUtils.isNotEmpty(period)) {
                groupNoKey =
                    getGroupKey(this, oboMemberNumberMap, oboDims, null);
            }
            if (groupAmends.containsKey(groupNoKey)) {
                _amend = groupAmends.get(groupNoKey);
                hasOcc = hasOcc
                    || (hasOccMemberKeys != null && hasOccMemberKeys.contains(groupNoKey));
            }
        }

        // 对调节检查的修正值取反
        if (this.getAdjustCheckFlag()) {
            // In adjust checks the amend is negated before any comparison, so a cut of 30 in the
            // adjustment is tested as a request of -30.
            _amend = _amend.negate();
        }

        // 可用数
        BigDecimal balance = null;
        BigDecimal limitBalance = null;
        if ((budget != null) || (actual != null) || (budgetOccupation != null)) {
            if (budget == null) {
                budget = BigDecimal.ZERO;
            }
            if (actual == null) {
                actual = BigDecimal.ZERO;
            }
            if (budgetOccupation == null) {
                budgetOccupation = BigDecimal.ZERO;
            }

            // Subtracting the negated occupation adds it, so balance = budget - actual +
            // occupation. With budget 100, actual 30 and occupation -20, the balance is 50.
            // limitBalance scales occupation by the setting's coefficient first, so with a
            // coefficient of 0.5 it is 100 - 30 - 10 = 60.
            balance = budget.subtract(actual).subtract(budgetOccupation.negate());
            limitBalance = budget.subtract(actual)
                .subtract(
                    budgetOccupation.multiply(getSetting().getCoefficient()).negate());
        }

        // 可用数默认0
        if ((isDefaultZero()) && (balance == null)) {
            balance = BigDecimal.ZERO;
        }
        
        // 可用数精度校验
        if (this.getBalanceCheckPrecision() != null && balance != null) {
            BgControlLogUtils.info(stats, true, " before balanceCheckPrecision balance = " + balance);
            // Rounding is half-up to the configured scale. For example, 12.345 at precision 2
            // becomes 12.35, so comparisons with the amend use the rounded value.
            balance = balance.setScale(this.getBalanceCheckPrecision(), RoundingMode.HALF_UP);
            limitBalance = limitBalance.setScale(this.getBalanceCheckPrecision(), RoundingMode.HALF_UP);
            BgControlLogUtils.info(stats, true, " after balanceCheckPrecision balance = " + balance);
        }

        // 刷新最小可用数
        BigDecimal oldbalance = getBalance();
        if (oldbalance == null) {
            oldbalance = BigDecimal.ZERO;
        }
        if (isFirstPeriod || oldbalance
            .compareTo((balance == null) ? BigDecimal.ZERO : balance) > 0) {
            setBalance(balance);
            setLimitBalance(limitBalance);
            // 可用数缺失
            if (balance == null) {
                balance = BigDecimal.ZERO;
            }
            // The overrun (amend minus balance) is stored only when it exceeds the stored one,
            // which starts at zero, so a negative overrun is never recorded. For example, an amend
            // of 80 against a balance of 50 records 30.
            BigDecimal curBeyondBalance = _amend.subtract(balance);
            if (curBeyondBalance.compareTo(this.getBeyondBalanceValue()) > 0) {
                setBeyondBalanceValue(curBeyondBalance);
            }
        }

        // 可用数默认0
        if (balance == null) {
            balance = BigDecimal.ZERO;
        }

        // 刷新是否超预算，只要有一个期间超预算，就标记为超预算
        if (isFirstPeriod) {
            setBeyondBudget(true);
        }
        // A request counts as over budget when it exceeds the balance and either is positive or,
        // with isCheckNegative, the key already has occupation. A negative or zero amend with no
        // occupation is never flagged.
        if ((isCheckNegative(hasOcc) || (_amend.compareTo(BigDecimal.ZERO) > 0))
            && (_amend.compareTo(balance) > 0)) {
            String periodNumber = getPeriod(true).getNumber();
            BgControlLogUtils.info(stats, true,
                " setBeyondBudget _amend = " + _amend + " getBalance() = " + getBalance()
                    + " balance = " + balance + " period = " + period + " periodNumber = "
                    + periodNumber);
            setBeyondBudget(true);
            BigDecimal curBeyondBalance = _amend.subtract(balance);
            if (curBeyondBalance.compareTo(this.getBeyondBalanceValue()) > 0) {
                setBeyondBalanceValue(curBeyondBalance);
            }
        }
        else {
            if (isFirstPeriod) {
                setBeyondBudget(false);
            }
        }

        // 刷新是否超预警，只要有一个期间超预警，就标记为超预警
        if (isFirstPeriod) {
            setBeyondWarning(false);
        }
        // The warning compares the amend with the stored balance, which is the minimum kept so
        // far, not with this pass's balance. It needs a setting with isBeyond enabled.
        if ((getSetting() != null) && getSetting().isBeyond()
            && (_amend.compareTo(getBalance() == null ? BigDecimal.ZERO : getBalance()) > 0)) {
            setBeyondWarning(true);
        }

        // 预算调节的检查==============================================================================
        if (this.getAdjustCheckFlag()) {
            // With no default setting the adjust check never reports an overrun. An adjustment
            // amount of zero or more also returns right away, before the adjust-check balance is
            // worked out.
            if (this.getAdjustCheckNoDefaultSetting()) {
                this.setAdjustCheckBeyond(false);
            }
            else {
                // 调整值不小于0，则不超出，直接返回
                if (this.getAdjustCheckAmount().compareTo(BigDecimal.ZERO) >= 0) {
                    this.setAdjustCheckBeyond(false);
                    return;
                }
                // 调整后预算没有超过上一个点的预算，则按照没有超过调整处理
                BigDecimal allBudget = this.getBudget() == null ? BigDecimal.ZERO : this.getBudget();

                // The adjusted total budget is stored on the single pass, or in summed mode only
                // on the pass whose period matches the control point's own period, so other
                // periods cannot overwrite it.
                if (period != null) {
                    String controlParPeriodNumber;
                    if (this.getBizModel().isEBByModel()) {
                        controlParPeriodNumber =
                            this.getYear(true).getNumber() + "_" + this.getPeriod(true).getNumber();
                    }
                    else {
                        controlParPeriodNumber = this.getPeriod(true).getNumber();
                    }
                    if (period.equals(controlParPeriodNumber)) {
                        this.setAdjustCheckBudget(allBudget.subtract(_amend));
                    }
                }
                // 总的检查预算
                else {
                    this.setAdjustCheckBudget(allBudget.subtract(_amend));
                }
                BgControlLogUtils.info(stats, true,
                    " setAdjustCheckBudget _amend = " + _amend + " getBudget() = " + allBudget
                        + " getBudget(period) = " + getBudget(period) + " getAdjustCheckBudget() = "
                        + this.getAdjustCheckBudget() + " period = " + period);

                BigDecimal adjustCheckBalance;
                BigDecimal adjustCheckBudgetOccupation = this.getAdjustCheckBudgetOccupation(period);
                if (adjustCheckBudgetOccupation == null) {
                    adjustCheckBudgetOccupation = BigDecimal.ZERO;
                }
                BigDecimal adjustCheckBudget = budget.subtract(_amend);

                // adjustCheckBalance = (budget - amend) - actual + occupation -
                // adjustCheckOccupation. For example, budget 100, negated amend 40, actual 30,
                // occupation -20 and adjust occupation 5 give 60 - 30 - 20 - 5 = 5.
                adjustCheckBalance = adjustCheckBudget.subtract(actual)
                    .subtract(budgetOccupation.negate())
                    .add(adjustCheckBudgetOccupation.negate());
                BgControlLogUtils.info(stats, true,
                    " adjustCheckBalanceCalc _amend = " + _amend + " budget = " + budget
                        + " adjustCheckBudget = " + adjustCheckBudget + " actual = " + actual
                        + " budgetOccupation = " + budgetOccupation.negate()
                        + " adjustCheckBudgetOccupation = "
                        + adjustCheckBudgetOccupation.negate()
                        + " adjustCheckBalance = " + adjustCheckBalance
                        + " period = " + period
                        + " dataKey " + dataKey);
                // 调节检查可用数精度校验
                if (this.getBalanceCheckPrecision() != null) {
                    BgControlLogUtils.info(stats, true,
                        " before balanceCheckPrecision adjustCheckBalance = " + adjustCheckBalance);
                    adjustCheckBalance = adjustCheckBalance.setScale(this.getBalanceCheckPrecision(), RoundingMode.HALF_UP);
                    BgControlLogUtils.info(stats, true,
                        " after balanceCheckPrecision adjustCheckBalance = " + adjustCheckBalance);
                }
                
                // As with the main balance, the first pass writes the value and later passes keep
                // the lowest, so the stored adjust-check balance is the minimum over all periods.
                if (isFirstPeriod || (this.getAdjustCheckBalance().compareTo(adjustCheckBalance) > 0)) {
                    this.setAdjustCheckBalance(adjustCheckBalance);
                }
                if (isFirstPeriod) {
                    this.setAdjustCheckBeyond(true);
                }
                // A non-negative balance clears the overrun flag only on the first pass. A
                // negative balance in any pass sets it, so once set, later periods do not clear
                // it.
                if (adjustCheckBalance.compareTo(BigDecimal.ZERO) >= 0) {
                    if (isFirstPeriod) {
                        this.setAdjustCheckBeyond(false);
                    }
                }
                else {
                    BgControlLogUtils.info(stats, true, " setAdjustCheckBeyond _amend = " + _amend
                        + " getAdjustCheckBalance() = " + this.getAdjustCheckBalance()
                        + " adjustCheckBalance = " + adjustCheckBalance + " period = " + period);
                    this.setAdjustCheckBeyond(true);
                }
            }
        }
        // ===========================================================================================

    }

    /** 是否分摊超出预算 */
    public void setBeyondBudget(boolean isBeyondBudget) {
        this.set("isBeyondBudget", isBeyondBudget);
    }

    /** 是否分摊超出预算 */
    public boolean isBeyondBudget() {
        return this.getBoolean("isBeyondBudget");
    }

    /** 设置分摊计算当前控制点是否为自由态可调节控制点 */
    public void setFreeType(boolean isFreeType) {
        this.set("isFreeType", isFreeType);
    }

    /** 分摊计算当前控制点是否为自由态可调节控制点 */
    public boolean isFreeType() {
        // An unset value reads as false instead of failing on unboxing a null Boolean.
        Boolean isFreeType = getBoolean("isFreeType");
        return (isFreeType != null && isFreeType);
    }

    /** 分摊计算当前控制点是否超过预警 */
    public void setBeyondWarning(boolean isBeyondWarning) {
        this.set("isBeyondWarning", isBeyondWarning);
    }

    /** 分摊计算当前控制点是否超过预警 */
    public boolean isBeyondWarning() {
        return this.getBoolean("isBeyondWarning");
    }

    // 临时使用控制参数
    private boolean isWriteOffs = false;

    /**
     * Write-off is a plain field and not in the property map. When true, isOccupation also reports
     * true.
     */
    public void setWriteOffs(boolean isWriteOffs) {
        this.isWriteOffs = isWriteOffs;
    }

    /** 是否占用抵消 */
    @Override
    public boolean isWriteOffs() {
        return this.isWriteOffs;
    }

    /**
     * 根据维度成员key,获取预占和预算key,ignChangeType 用于判断获取预算key时是否忽略ChangeType，默认是。
     */
    private String budgetKeyTrue = null, budgetKeyFalse = null;

    @Override
    public String getMemberKeyByBudget(boolean ignChangeType) {

        if (ignChangeType) {
            if (null == budgetKeyTrue) {
                budgetKeyTrue = BgControlUtils.getMemberKey(this, true, ignChangeType, false,
                    this.getBizModel().getDimensions());
            }
            return budgetKeyTrue;
        }
        else {
            if (null == budgetKeyFalse) {
                budgetKeyFalse = BgControlUtils.getMemberKey(this, true, ignChangeType, false,
                    this.getBizModel().getDimensions());
            }
            return budgetKeyFalse;
        }
    }

    /**
     * 根据维度成员key,获取预占和预算key,默认包括ChangeType
     */
    public String getMemberKeyByBudget() {
        if (null == budgetKeyFalse) {
            budgetKeyFalse = BgControlUtils.getMemberKey(this, true, false, false,
                this.getBizModel().getDimensions());
        }
        return budgetKeyFalse;
    }

    /**
     * 根据维度成员key,获取上级成员组合的预算key（不含自身）
     */
    private Set<String> parentMemberkeyByBudget = null;

    @Override
    public Set<String> getParentMemberkeyByBudget(Map<Long, Set<String>> members) {
        if (parentMemberkeyByBudget == null) {
            parentMemberkeyByBudget = BgControlUtils.getParentMemberKey(this, true, false, false,
                this.getBizModel().getDimensions(), members);
            parentMemberkeyByBudget.remove(this.getMemberKeyByBudget());
        }
        return parentMemberkeyByBudget;
    }

    /**
     * 根据控制参数拼接成员标识key(将ChangeType维度的执行成员替换为占用成员)
     */
    private String actualKey = null;

    @Override
    public String getMemberKeyByActual() {
        if (null == actualKey) {
            String exeKey = new StringBuilder().append(SysDimensionEnum.ChangeType.getNumber())
                .append("_").append("Execute").toString();
            String occKey = new StringBuilder().append(SysDimensionEnum.ChangeType.getNumber())
                .append("_").append("Occupation").toString();
            this.actualKey =
                BgControlUtils.getMemberKey(this, false, false, true, getBizModel().getDimensions());
            this.actualKey = this.actualKey.replaceAll(exeKey, occKey);
        }
        return this.actualKey;
    }

    /**
     * 获取主体组公共维度组合标记
     */
    @Override
    public String getGroupKey(IControlParam controlParam,
        Map<Long, Set<String>> oboMemberNumberMap, List<Long> oboDims,
        String period) {
        // Uses this object's own setting, so a caller passing a different controlParam gets a key
        // built with this setting.
        return (getGroupKey(getSetting(), controlParam, oboMemberNumberMap, oboDims, period));
    }

    // 记录使用到对应动态维度
    private boolean groupKeyHasUserDimFlag = false;

    @Override
    public void setGroupKeyHasUserDimFlag(boolean groupKeyHasUserDimFlag) {
        // Set to true by getGroupKey whenever a user-defined dimension member is added to a key.
        // Nothing in this class sets it back to false.
        this.groupKeyHasUserDimFlag = groupKeyHasUserDimFlag;
    }

    @Override
    public boolean getGroupKeyHasUserDimFlag() {
        return groupKeyHasUserDimFlag;
    }

    /**
     * 主体修正值，使用对应关系替换维度成员
     */
    @Override
    public String getGroupKey(BgControlSetting setting, IControlParam controlParam,
        Map<Long, Set<String>> oboMemberNumberMap, List<Long> oboDims, String period) {

        // The key is a list of short dimension number and member number pairs joined by '@',
        // ending with the setting's group number. Entity and period always come first, then Metric
        // and Currency if the model has them, then the mapped user-defined dimensions.
        BizModel model = this.getBizModel();
        StringBuilder ctrlGroupKey = new StringBuilder();
        ctrlGroupKey.append(SysDimensionEnum.Entity.getShortNumber()).append('_');
        ctrlGroupKey
            .append(this.getMember(true, SysDimensionEnum.Entity.getNumber()).getNumber())
            .append('@');
        if (model.isEBByModel()) {
            ctrlGroupKey.append(SysDimensionEnum.Year.getShortNumber()).append('_');
            // In the model-based layout the period argument is split by position. The first six
            // characters are the year and everything from index 7 is the period, so "FY2024_M03"
            // gives "FY2024" and "M03". A null or empty period uses the control point's own year
            // and period members.
            ctrlGroupKey
                .append((StringUtils.isNotEmpty(period))
                    ? period.substring(0, 6)
                    : this.getMember(true, SysDimensionEnum.Year.getNumber()).getNumber())
                .append('@');
            ctrlGroupKey.append(SysDimensionEnum.Period.getShortNumber()).append('_');
            ctrlGroupKey
                .append((StringUtils.isNotEmpty(period))
                    ? period.substring(7)
                    : this.getMember(true, SysDimensionEnum.Period.getNumber()).getNumber());
        }
        else {
            ctrlGroupKey.append(SysDimensionEnum.BudgetPeriod.getShortNumber()).append('_');
            ctrlGroupKey
                .append((StringUtils.isNotEmpty(period))
                    ? period
                    : this.getMember(true, SysDimensionEnum.BudgetPeriod.getNumber())
                        .getNumber());
        }

        for (Dimension dimension : model.getDimensions()) {
            if (SysDimensionEnum.Metric.getNumber().equals(dimension.getNumber())) {
                ctrlGroupKey.append('@');
                ctrlGroupKey.append(SysDimensionEnum.Metric.getShortNumber()).append('_');
                ctrlGroupKey
                    .append(this.getMember(true, SysDimensionEnum.Metric.getNumber()).getNumber());
            }
            if (SysDimensionEnum.Currency.getNumber().equals(dimension.getNumber())) {
                ctrlGroupKey.append('@').append(SysDimensionEnum.Currency.getShortNumber()).append('_');
                ctrlGroupKey
                    .append(this.getMember(true, SysDimensionEnum.Currency.getNumber()).getNumber());
            }
        }

        // 最小可用数只存储基础维，不存储用户自定义维度的成员，但是仍是先找到用户维度。
        // 组合标志为有用户自定义维度的组合标志
        for (Dimension dimension : model.getDimensions()) {

            // Only user-defined dimensions can add a segment, and only when the setting maps a
            // non-empty member number and the dimension id is in oboDims. Other dimensions leave
            // the key unchanged.
            if (!BgDimensionServiceHelper.hasUserDefinedDimension(dimension)) {
                continue;
            }

            String memberNum = "";
            memberNum = setting.getMemberNumber(model, this.getControlScheme(), dimension,
                controlParam, oboMemberNumberMap);
            if (StringUtils.isNotEmpty(memberNum) && CollectionUtils.isNotEmpty(oboDims)
                && oboDims.contains(dimension.getId()))
            {
                // 这标志很关键，在IControlMerge合并时会用到，
                // 如果此处被屏蔽掉，则合并时，不管有没有对应维度，都会当做没有动态维度。
                groupKeyHasUserDimFlag = true;
                ctrlGroupKey.append('@');
                ctrlGroupKey.append(dimension.getShortNumber()).append('_');
                ctrlGroupKey.append(memberNum);
            }
        }
        ctrlGroupKey.append('@');
        ctrlGroupKey.append(setting.getGroupNo());

        return (ctrlGroupKey.toString());

    }

    /** 修正后的调整金额 */
    public void setAdjustCheckAmend(BigDecimal adjustCheckAmend) {
        this.set("adjustCheckAmend", adjustCheckAmend);
    }

    /** 修正值 */
    public BigDecimal getAdjustCheckAmend() {
        // An unset value reads as zero, so callers always get a number.
        return (this.getBigDecimal("adjustCheckAmend") == null ? BigDecimal.ZERO
            : this.getBigDecimal("adjustCheckAmend"));
    }

    /** 记录预算调节检查超出最大值---方便可以获取超出预算值,用于修复调节值 */
    public void setBeyondBalanceValue(BigDecimal beyondBalanceValue) {
        this.set("beyondBalanceValue", beyondBalanceValue);
    }

    /** 记录预算调节检查超出最大值---方便可以获取超出预算值,用于修复调节值 */
    public BigDecimal getBeyondBalanceValue() {
        // Starts at zero when unset. calc raises it only to a larger positive overrun, so it ends
        // as the largest overrun seen across periods.
        return (this.getBigDecimal("beyondBalanceValue") == null ? BigDecimal.ZERO
            : this.getBigDecimal("beyondBalanceValue"));
    }

    /** 可用数检查精度 */
    public void setBalanceCheckPrecision(Integer balanceCheckPrecision) {
        this.set("balanceCheckPrecision", balanceCheckPrecision);
    }

    /** 可用数检查精度 */
    public Integer getBalanceCheckPrecision() {
        // Null means no rounding. calc then compares balances at their full scale.
        return (Integer)this.get("balanceCheckPrecision");
    }

    /** 是否允许占用后超预算 */
    public void setBalanceCheckOccupation(boolean isBalanceCheckOccupation) {
        this.set("isBalanceCheckOccupation", isBalanceCheckOccupation);
    }

    /** 是否允许占用后超预算 */
    public boolean isBalanceCheckOccupation() {
        // Only a stored Boolean.TRUE counts, so a missing value reads as false.
        return Boolean.TRUE.equals(this.get("isBalanceCheckOccupation"));
    }

    /** 日记账、外部数据是否占用预算 */
    public void setOccupation(boolean isOccupation) {
        this.set("isOccupation", isOccupation);
    }

    /** 日记账、外部数据是否占用预算 */
    public boolean isOccupation() {
        // Write-off mode forces true whatever value is stored.
        return this.isWriteOffs() || Boolean.TRUE.equals(this.getBoolean("isOccupation"));
    }

    public boolean isCheckNegative(boolean hasOcc) {
        // Lets a negative or zero amend count as over budget, but only when checking after
        // occupation is enabled and the key already has occupation.
        return this.isBalanceCheckOccupation() && hasOcc;
    }

    @Override
    public String getReqKey() {
        // A missing request member gives 0 in its place, so a request with only an entity of id
        // 1001 gives the key "1001!0".
        Long reqOrgId = 0L;
        Long reqAccId = 0L;
        Member member = this.getReqMember(SysDimensionEnum.Entity.getNumber());
        if (member != null) {
            reqOrgId = member.getId();
        }
        member = this.getReqMember(SysDimensionEnum.Account.getNumber());
        if (member != null) {
            reqAccId = member.getId();
        }
        return reqOrgId + "!" + reqAccId;

    }

    @Override
    public Member getReqAccountOcc() {
        return getReqMember(SysDimensionEnum.Account.getNumber());
    }

    @Override
    public Member getReqOrgUnitOcc() {
        return getReqMember(SysDimensionEnum.Entity.getNumber());
    }

    /**
     * Marked transient, so it is left out when the object is serialized, unlike the values kept in
     * the property map.
     */
    private transient String settingOrg = null;
    public void setSettingOrg(String orgNumber) {
        this.settingOrg = orgNumber;
    }

    public String getSettingOrg() {
        return settingOrg;
    }

    private String entityNumbr;
    public void setEntityNumber(String entityNumber) {
        // Stored in the property map under "entityNumber", and getEntityNumber reads it back from
        // there.
        this.set("entityNumber", entityNumber);
    }

    public String getEntityNumber() {
        return (String)this.get("entityNumber");
    }

}
