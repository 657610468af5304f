/*
 * Runs a budget balance check for one business bill and builds the budget control records it
 * implies. calc() gathers the ids of the bill, its budget sources, its source bills and its
 * upstream bill, and loads their existing control records. It then hands occupation and execution
 * items to occupationRequest, which deducts earlier occupation period by period and sets each
 * item's amend to what is left. The amends and the generated records are summed by budget data key
 * and by group key, each IControlParam evaluates itself against those totals, and the pass or
 * beyond outcome goes into the parameter's result. setParameter and setControlParams must be
 * called first, and generated records accumulate in bgControlRecords.
 */
package kd.epm.eb.control.impl.calc;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.BooleanProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.BillFieldTypeEmum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.resource.ControlException;
import kd.epm.eb.common.utils.ChangeTypeServiceHelper;
import kd.epm.eb.common.utils.EntityUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.control.eums.ControlResultEnum;
import kd.epm.eb.control.eums.ControlTypeEnum;
import kd.epm.eb.control.face.IControlAmount;
import kd.epm.eb.control.face.IControlParam;
import kd.epm.eb.control.face.IControlParameter;
import kd.epm.eb.control.impl.model.AbstractBgControlRecord;
import kd.epm.eb.control.impl.model.BgControlRecord;
import kd.epm.eb.control.impl.model.BgControlSetting;
import kd.epm.eb.control.impl.model.ControlOccRecord;
import kd.epm.eb.control.impl.model.ControlOccValue;
import kd.epm.eb.control.impl.model.ResultCause;
import kd.epm.eb.control.utils.BalanceCheckUtils;
import kd.epm.eb.control.utils.BgControlLogUtils;
import kd.epm.eb.control.utils.BgControlRecordUtils;
import kd.epm.eb.control.utils.BgControlUtils;
import kd.epm.eb.control.utils.BgRegisterUtils;

/**
 * Instances carry per-call state (createTime, the changeTypes cache and the output record list),
 * and the constructor and getInterface only store the LogStats used for diagnostic output.
 */
public class BalanceCheck {
    private static Log log = LogFactory.getLog(BalanceCheck.class);

    /**
     * When false, calc skips occupationRequest entirely, so no occupation or execution records are
     * generated and the items keep the amends they were given. The flag is also passed on to
     * BalanceCheckUtils.handleBalanceCheckControlParam.
     */
    private boolean isNeedOccupation = true;
    
    public void setNeedOccupation(boolean isNeedOccupation) {
    	this.isNeedOccupation = isNeedOccupation;
    }

    /**
     * Diagnostic collector given at construction. calc and occupationRequest append bill ids,
     * record counts and new records to it, and occupationRequest copies its own local LogStats
     * into it at the end.
     */
    private LogStats stats = null;

    protected LogStats getStats() {
        return stats;
    }

    /**
     * Carries the bill id, bill object, data manager, control manager and the result that calc
     * fills. calc returns false when it is null, and the other methods use it without further null
     * checks.
     */
    private IControlParameter parameter = null;

    /**
     * Returns this, so the parameter and the control items can be set in one chain before calc or
     * check.
     */
    public BalanceCheck setParameter(IControlParameter parameter) {
        this.parameter = parameter;
        return this;
    }

    public IControlParameter getParameter() {
        return parameter;
    }

    /**
     * The control items of this check. calc walks it many times and takes its first element in
     * iteration order for the version, change type and data type members and for the standard
     * warning status.
     */
    private Collection<IControlParam> controlParams = null;

    public BalanceCheck setControlParams(Collection<IControlParam> controlParams) {
        this.controlParams = controlParams;
        return this;
    }

    public Collection<IControlParam> getControlParams() {
        return controlParams;
    }

    /**
     * Output of the check: occupation, request, occupationRequest and diffCalControlRecod append
     * every record to be saved, including history records marked deleted with negated amounts.
     * Nothing in this class clears the list, so a second calc on the same instance adds to the
     * records of the first call.
     */
    private Collection<BgControlRecord> bgControlRecords = new ArrayList<>();

    public Collection<BgControlRecord> getBgControlRecords() {
        return bgControlRecords;
    }

    public BalanceCheck(LogStats stats) {
        this.stats = stats;
    }

    public static BalanceCheck getInterface(LogStats stats) {
        return new BalanceCheck(stats);
    }

    /**
     * Cache map handed to every ChangeTypeServiceHelper.getOccupation and getExecuted lookup, so
     * all records built by one instance share the same change type lookups.
     */
    private Map<Long, Map<String, Map<String, Object>>> changeTypes = new HashMap<>();
    /**
     * Creation time stamped on every record built by createBgControlRecord. calc replaces it once
     * per call so all records of one call share it. occupation and request do nothing when it is
     * null, and occupationRequest creates one if it is missing.
     */
    private Date createTime = new Date();

    /**
     * 余额检查实现
     *
     * @return 是否通过
     */
    public boolean calc() {
        // Without a parameter or any control items there is nothing to check, so the bill neither
        // passes nor produces records, and no result is written.
        if (this.getParameter() == null || this.getControlParams() == null || this.getControlParams().isEmpty()) {
            return false;
        }
        // 计算需要查询的单据ID（核销需要区分单位核销或按方案核销）
        Map<Long, Set<String>> unitWriteOffIds = new HashMap<>(10);
        // Write-off items are split by how they are written off. nounitWriteSchemIds maps business
        // model key to target scheme id to referenced bill ids, and unitWriteOffIds maps model key
        // to referenced bill ids. occupationRequest later skips deducting occupation from any bill
        // listed here for the matching model. Example: a write-off against bill 5 with target
        // scheme 9 on model M gives {M:{9:{5}}}.
        Map<Long, Map<Long, Set<String>>> nounitWriteSchemIds = new HashMap<>();
        for (IControlParam controlParam : this.getControlParams()) {
            if (controlParam.isWriteOffs()) {
                if (IDUtils.isNotNull(controlParam.getTargetSchemeId())) {
                    nounitWriteSchemIds.computeIfAbsent(controlParam.getBizModel().getKey(), f -> new HashMap<>(10))
                            .computeIfAbsent(controlParam.getTargetSchemeId(), g -> new HashSet<>(10))
                            .add(controlParam.getRefBizId());
                } else { // 单位核销
                    unitWriteOffIds.computeIfAbsent(controlParam.getBizModel().getKey(), f -> new HashSet<>(10))
                            .add(controlParam.getRefBizId());
                }
            }
        }
        // 计算所有占用或执行占用单
        Set<String> bizIds = Sets.newLinkedHashSet();
        // The set keeps insertion order and drops duplicates. The bill itself comes first, then
        // budget source units, entity source ids, row source ids and the upstream id, and that
        // order is the order in which occupationRequest walks the bills when deducting.
        bizIds.add(this.getParameter().getBizId());
        if (this.getParameter().getDataManager().getSourceBizUnit() != null) {
            for (HashSet<Long> sIds : this.getParameter().getDataManager().getSourceBizUnit().values()) {
                for (Long sId : sIds) {
                    bizIds.add(String.valueOf(sId));
                }
            }
        }

        // 做关联预算单时的占用/执行占用
        Map<String, Set<String>> sources = EntityUtils.getSourceIds(this.getParameter().getBizObj());
        for (Set<String> ids : sources.values()) {
            for (String id : ids) {
                if (StringUtils.isNotEmpty(id)) {
                    bizIds.add(id);
                }
            }
        }

        // Each map is one row of the bill. A non-empty sourceid names a source bill directly;
        // otherwise a sourceamount list carries source bills with their amounts, and only entries
        // with a non-null id are taken.
        List<Map<String, Object>> objMaps = this.getParameter().getBizObjMaps();
        if (objMaps != null) {
            List<Map<String, Object>> _sourceAmounts = null;
            for (Map<String, Object> entry : objMaps) {
                String _sourceId = (String) entry.get("sourceid");// 列表
                if (StringUtils.isNotEmpty(_sourceId)) {
                    bizIds.add(_sourceId);
                } else {
                    _sourceAmounts = (List<Map<String, Object>>) entry.get("sourceamount");// 卡片编辑
                    if (_sourceAmounts != null && !_sourceAmounts.isEmpty()) {
                        for (Map<String, Object> subMap : _sourceAmounts) {
                            if (subMap.get("id") != null) {
                                bizIds.add(String.valueOf(subMap.get("id")));
                            }
                        }
                    }
                }
            }
        }
        if (StringUtils.isNotEmpty(this.getParameter().getDataManager().getUpstreamId())) {
            bizIds.add(this.getParameter().getDataManager().getUpstreamId());
        }
        this.getStats().addInfo("bizIds = " + JSON.toJSONString(bizIds));
        // 查询预算占用/执行占用之前余额情况
        List<BgControlRecord> records = BgControlRecordUtils.query(bizIds,
                this.getParameter().getDataManager().getModel(), true);
        // The loaded records are the history of all collected bills in the current model:
        // occupationRequest deducts earlier occupation from them, and the review path computes
        // differences against them.
        if (records != null && !records.isEmpty()) {
            this.getStats().addInfo("recordsSize = " + records.size());
        }
        // When the control manager returns budget, the bill's own earlier records are dropped so
        // that only the sources' records remain; otherwise every loaded record is kept. A null
        // query result becomes an empty list, which sends occupationRequest down its no-history
        // path.
        List<BgControlRecord> writeOffRecords = records == null ? new ArrayList<>(1) :
                records.stream().filter(k -> !this.getParameter().getControlManager().isReturnBudget() || !k.getBizId().equals(this.getParameter().getBizId())).collect(Collectors.toList());
        // 一次调用每笔操作时间都一样
        createTime = new Date();
        // 需要做预算占用/执行占用的记录
        List<IControlParam> occupations = new ArrayList<>();
        List<IControlParam> executes = new ArrayList<>();
        // 需要对核销做的操作
        List<IControlParam> writeOffs = new ArrayList<>();
        // 核销单前置
        for (IControlParam controlParam : this.getControlParams()) {
            // Write-off items are collected first and kept apart from classification by control
            // type, because they are appended both to the occupation list and to the execution
            // list below.
            if (controlParam.isWriteOffs()) {
                writeOffs.add(controlParam);
            }
        }
        // The remaining items are sorted by control type. NOTCONTROL items join neither list and
        // so produce no records, but they still take part in the balance sums further down.
        for (IControlParam controlParam : this.getControlParams()) {
            if (controlParam.isWriteOffs()) {
                continue;
            }
            if (controlParam.getControlType() == ControlTypeEnum.OCCUPATION) {
                occupations.add(controlParam);
            } else if (controlParam.getControlType() == ControlTypeEnum.EXECUTE) {
                executes.add(controlParam);
            } else if (controlParam.getControlType() == ControlTypeEnum.NOTCONTROL) { // 不控制不做占用
            }
        }
        // 本次参与实际控制的单据（本单、预算源头单、上游单据等）
        LinkedHashSet<String> controlBizIds = calcControlBizIds();
        // Merges the freshly computed control ids with bizIds. The LinkedHashSet keeps first-seen
        // order and ignores ids already present.
        controlBizIds.addAll(bizIds);
        this.getStats().addInfo("controlBizIds = " + JSONUtils.toString(controlBizIds));
        // Collects the offset records created when execution releases the bill's own earlier
        // occupation. calc adds their amounts into mergeAmends so the released occupation counts
        // in the balance.
        List<BgControlRecord> currRecords = new ArrayList<>();
        // 做预算占用
        if(isNeedOccupation){
            // Occupation runs before execution. When both lists are non-empty, the write-off items
            // are appended to each and so pass through occupationRequest twice, once in each mode.
            if (!occupations.isEmpty()) {
                occupations.addAll(writeOffs); // 预算占用合并核销
                this.occupationRequest(occupations, controlBizIds, writeOffRecords, false, currRecords, unitWriteOffIds, nounitWriteSchemIds);
            }

            // 做执行占用
            if (!executes.isEmpty()) {
                executes.addAll(writeOffs); // 执行占用合并核销
                this.occupationRequest(executes, controlBizIds, writeOffRecords, true, currRecords, unitWriteOffIds, nounitWriteSchemIds);
            }
        }
        
        // TreeMaps keyed by budget data key in natural string order. They hold the summed amend
        // per key, one for the normal balance check and one for the adjust-check balance check.
        Map<String, BigDecimal> mergeAmends = new TreeMap<>(String::compareTo);
        Map<String, BigDecimal> mergeAdjustCheckAmends = new TreeMap<>(String::compareTo);
        // 计算相同预算结构+用途的预算合计处理
        Map<String, BigDecimal> groupAmends = Maps.newHashMapWithExpectedSize(this.getControlParams().size());
        // The group maps are keyed by group key (setting dimensions and members). They are filled
        // only for items whose setting has a group number above zero, or for items that have
        // parent group settings.
        Map<String, BigDecimal> groupAdjustCheckAmends = Maps.newHashMapWithExpectedSize(this.getControlParams().size());
        // 预算结构+用途+年度，map各存一份
        Map<String, List<IControlParam>> controlParamMap = Maps.newHashMapWithExpectedSize(this.getControlParams().size());
        Map<String, List<BgControlRecord>> recordMap = Maps.newHashMapWithExpectedSize(this.getControlParams().size());
        Map<String, List<IControlParam>> groupParamMap = Maps.newHashMapWithExpectedSize(this.getControlParams().size());

        // Data keys or group keys under which at least one item has its occupation flag set, which
        // occupationRequest sets when it deducts earlier occupation. The set is passed to every
        // summation helper and to each item's calc.
        Set<String> hasOccMemberKeys = new HashSet<>(16);
        String groupNoKey = null;
        // 取第一个控制参数的变化类型、版本、数据类型成员，替换本次新增记录的对应成员
        Member vMember = null;
        Member cMember = null;
        Member dMember = null;
        // Always true here because calc returns early on an empty item list. The first item
        // decides which version, change type and data type every current offset record is moved
        // to.
        if (!this.getControlParams().isEmpty()) {
            IControlParam controlParam = this.getControlParams().iterator().next();
            cMember = controlParam.getChangeType(true);
            vMember = controlParam.getVersion(true);
            dMember = controlParam.getMember(true, SysDimensionEnum.DataType.getNumber());
        }
        // Each current record is cloned before its members are replaced, so the record already in
        // bgControlRecords keeps its own members while the clone's amount is summed under the
        // first item's members. Example: an offset of -40 whose key matches an item with amend 100
        // yields a merged 60 once the items are added.
        if(vMember != null && cMember != null && dMember != null){
            for (BgControlRecord record : currRecords) {
                record = record.getClone();
                record.setMember(vMember);
                record.setMember(cMember);
                record.setMember(dMember);
                // 业务对象key+科目等+币别不考虑年度明细的值合并
                String dataKey = record.getMemberKey(false);
                BigDecimal amend = mergeAmends.computeIfAbsent(dataKey, f -> BigDecimal.ZERO);
                amend = amend.add(record.getAmount());
                mergeAmends.put(dataKey, amend);
                if (!recordMap.containsKey(dataKey)) {
                    recordMap.put(dataKey, new ArrayList<>(10));
                }
                recordMap.get(dataKey).add(record);
            }
        }

        // Every item, including write-off and not-controlled ones, adds its amend to the total of
        // its budget data key; two items on one key with amends 100 and -30 leave 70. The item
        // list kept per key feeds the period and parent roll-ups below.
        for (IControlParam controlParam : this.getControlParams()) {
            // 业务对象key+科目等+币别不考虑年度明细的值合并
            String dataKey = controlParam.getMemberKeyByBudget();
            BigDecimal amend = mergeAmends.computeIfAbsent(dataKey, f -> BigDecimal.ZERO);
            amend = amend.add(controlParam.getAmend());
            mergeAmends.put(dataKey, amend);
            if(controlParam.isOccupation()){
                hasOccMemberKeys.add(dataKey);
            }

            if(controlParam.getAdjustCheckFlag()){
                BigDecimal adjustCheckAmend = mergeAdjustCheckAmends.computeIfAbsent(dataKey, f -> BigDecimal.ZERO);
                adjustCheckAmend = adjustCheckAmend.add(controlParam.getAdjustCheckAmend());
                mergeAdjustCheckAmends.put(dataKey, adjustCheckAmend);
            }

            // 业务对象key+科目+年度+币别 累加 动态控制用
            List<IControlParam> paramList = controlParamMap.computeIfAbsent(dataKey, f -> Lists.newArrayList());
            paramList.add(controlParam);

            // A group number above zero means the setting also checks a group total. The group key
            // is built from the item's members using the setting's member substitutions, and the
            // item's amend is added to groupAmends before the adjust-check handling.
            int groupNo = controlParam.getSetting().getGroupNo();
            groupNoKey = null;
            if (groupNo > 0) {
                // 计算自定义是父级的替换(如果配置了sa这里会变)
                Map<Long, Set<String>> oboMemberNumberMap = controlParam.getSetting().getOboMemberNumberMap();
                List<Long> oboDims = controlParam.getSetting().getOboDimIds();

                // 计算维度与维度成员组成的key
                groupNoKey = controlParam.getGroupKey(controlParam, oboMemberNumberMap, oboDims, null);

                amend = groupAmends.computeIfAbsent(groupNoKey, f -> BigDecimal.ZERO);
                amend = amend.add(controlParam.getAmend());
                groupAmends.put(groupNoKey, amend);
                if (controlParam.getAdjustCheckFlag()) {
                    if(controlParam.getAdjustCheckTotalFlag()) {
                        if(!controlParam.getGroupKeyHasUserDimFlag()) {
                            // For a total-style adjust check on a group key without user
                            // dimensions, this continue leaves the current item altogether. The
                            // item is then not listed in groupParamMap, not marked under the group
                            // key, and its parent group settings are not visited.
                            continue;
                        }
                    }
                    BigDecimal adjustCheckAmend = groupAdjustCheckAmends.computeIfAbsent(groupNoKey, f -> BigDecimal.ZERO);
                    adjustCheckAmend = adjustCheckAmend.add(controlParam.getAdjustCheckAmend());
                    groupAdjustCheckAmends.put(groupNoKey, adjustCheckAmend);
                }

                paramList = groupParamMap.computeIfAbsent(groupNoKey, f -> Lists.newArrayList());

                if(controlParam.isOccupation()){
                    hasOccMemberKeys.add(groupNoKey);
                }

                paramList.add(controlParam);
            }

            // 分组也要考虑自定义关系
            for (BgControlSetting setting : controlParam.getActParentGroupSetting()) {
                // 计算自定义是父级的替换(如果配置了sa这里会变)
                Map<Long, Set<String>> oboMemberNumberMap = setting.getOboMemberNumberMap();
                List<Long> oboDims = setting.getOboDimIds();

                // 计算维度与维度成员组成的key
                String _groupNoKey = controlParam.getGroupKey(setting, controlParam, oboMemberNumberMap, oboDims, null);

                // A parent group setting that produces the same key as the item's own group was
                // already counted above, so it is skipped to avoid adding the same amend twice.
                if (StringUtils.equals(groupNoKey, _groupNoKey)) {
                    continue;
                }

                amend = groupAmends.computeIfAbsent(_groupNoKey, f -> BigDecimal.ZERO);
                amend = amend.add(controlParam.getAmend());
                groupAmends.put(_groupNoKey, amend);

                if (controlParam.getAdjustCheckFlag()) {
                    if(controlParam.getAdjustCheckTotalFlag()) {
                        if(!controlParam.getGroupKeyHasUserDimFlag()) {
                            // Here the continue only moves on to the next parent group setting of
                            // the same item.
                            continue;
                        }
                    }
                    BigDecimal adjustCheckAmend = groupAdjustCheckAmends.computeIfAbsent(_groupNoKey, f -> BigDecimal.ZERO);
                    adjustCheckAmend = adjustCheckAmend.add(controlParam.getAdjustCheckAmend());
                    groupAdjustCheckAmends.put(_groupNoKey, adjustCheckAmend);
                }

                paramList = groupParamMap.computeIfAbsent(_groupNoKey, f -> Lists.newArrayList());

                if(controlParam.isOccupation()){
                    hasOccMemberKeys.add(_groupNoKey);
                }

                paramList.add(controlParam);
            }
        }

        // For cumulative items, every period with actual values gets a group key entry in
        // groupAmends, set to zero if absent. This ensures those keys exist before
        // calcSumPeriodGroupAmount runs, even when no item of this call posted to that period.
        for (IControlParam controlParam : this.getControlParams()) {
            for (BgControlSetting setting : controlParam.getActParentGroupSetting()) {
                // 计算自定义是父级的替换(如果配置了sa这里会变)
                Map<Long, Set<String>> oboMemberNumberMap = setting.getOboMemberNumberMap();
                List<Long> oboDims = setting.getOboDimIds();
                if (controlParam.isAddup()) {
                    controlParam.calcHasPeriods();
                    for (String actualPeriod : controlParam.getHasActualPeriods()) {
                        String groupKey = controlParam.getGroupKey(controlParam, oboMemberNumberMap, oboDims, actualPeriod);
                        if (!groupAmends.containsKey(groupKey)) {
                            groupAmends.put(groupKey, BigDecimal.ZERO);
                        }
                    }
                }
            }
        }

        // 回写父节点信息
        Map<String, Boolean> isEbModelMap = new HashMap<>();
        // isEbModelMap and members are shared by both calcParentAmount calls. The first call
        // starts with no parent totals, and the second is given the first call's result, so the
        // current records' amounts are added onto the items' parent totals.
        Map<Long, Set<String>> members = new HashMap<>();
        // The double cast through a raw Map lets both the item lists and the record lists be
        // passed as lists of IControlAmount.
        Map<String, BigDecimal> parentAmends = BalanceCheckUtils.calcParentAmount(getStats(), mergeAmends, (Map<String, List<IControlAmount>>) (Map) controlParamMap, isEbModelMap, null, members, hasOccMemberKeys);
        parentAmends = BalanceCheckUtils.calcParentAmount(getStats(), mergeAmends, (Map<String, List<IControlAmount>>) (Map) recordMap, isEbModelMap, parentAmends, members, hasOccMemberKeys);
        BalanceCheckUtils.calcSumPeriodAmount(getStats(), mergeAmends, parentAmends, controlParamMap, isEbModelMap, hasOccMemberKeys);
        BalanceCheckUtils.calcSumPeriodGroupAmount(getStats(), groupAmends, groupParamMap, hasOccMemberKeys);

        // 余额检查合并金额，用于余额检查校验
        if(getParameter().isHasAdjustCheck()) {
            // 相同预算数据key的控制参数统一使用合计的余额检查金额
            handleControlParamMapBySameBgDataKey(controlParamMap, mergeAdjustCheckAmends);

            // Only when the parameter has adjust checks: every item of a data key first receives
            // that key's total adjust-check amend, and then period totals and group totals of the
            // adjust-check amounts are built.
            BalanceCheckUtils.calcSumAdjustCheckPeriodAmount(getStats(), mergeAdjustCheckAmends, controlParamMap);
            BalanceCheckUtils.calcSumAdjustCheckPeriodPeriodGroupAmount(getStats(), groupAdjustCheckAmends, groupParamMap);
        }
        // Runs after all totals are built and before each item evaluates itself, and receives the
        // occupation flag of this check.
        BalanceCheckUtils.handleBalanceCheckControlParam(this.getControlParams(),isNeedOccupation);

        // Items with the adjust-check flag evaluate against the adjust-check totals and the rest
        // against the normal totals, each using its own setting's member substitutions and
        // dimensions.
        for (IControlParam controlParam : this.getControlParams()) {
            controlParam.getSetting().getId();
            if(controlParam.getAdjustCheckFlag()) {// 余额检查方案，用于余额检查校验
                controlParam.calc(mergeAdjustCheckAmends, groupAdjustCheckAmends, controlParam.getSetting().getOboMemberNumberMap(), controlParam.getSetting().getOboDimIds(), hasOccMemberKeys);
            }else {
                controlParam.calc(mergeAmends, groupAmends, controlParam.getSetting().getOboMemberNumberMap(), controlParam.getSetting().getOboDimIds(), hasOccMemberKeys);
            }
            // An over-budget item is cleared when the manager does not calculate balances, when
            // the item is not controlled, or when it is a write-off. Such items therefore never
            // block the bill and never appear as causes.
            if (controlParam.isBeyondBudget()) {
                if (!this.getParameter().getControlManager().isCalcBalance()// 选择非计算余额
                        || controlParam.getControlType().getIndex() == ControlTypeEnum.NOTCONTROL.getIndex()// 不控制
                        || controlParam.isWriteOffs()// 核销
                ) {
                    controlParam.setBeyondBudget(false);
                }
            }
        }

        // The bill fails if any remaining over-budget item either falls under a manager that
        // validates balance or has a setting that forbids exceeding. Example: one item over budget
        // whose setting allows excess, with validBalance off, keeps isPass true, and the branches
        // below then record PASS.
        Boolean isPass = !this.getControlParams().stream().anyMatch(param -> param.isBeyondBudget() && (this.getParameter().getControlManager().isValidBalance() || (param.getSetting() != null && !param.getSetting().isBeyond())));
        // Setting-based failures take precedence: when any item's setting forbids exceeding, only
        // those items become causes. Only when there are none does a balance-validating manager
        // list every over-budget item. Otherwise the result is PASS with code success.
        if (this.getControlParams().stream().anyMatch(param -> param.getSetting() != null && !param.getSetting().isBeyond() && param.isBeyondBudget())) {
            List<IControlParam> collect = this.getControlParams().stream()
                    .filter(param -> param.getSetting() != null && !param.getSetting().isBeyond() && param.isBeyondBudget()).collect(Collectors.toList());
            this.getParameter().getResult().setResult(ControlResultEnum.BEYOND);
            for (IControlParam iControlParam : collect) {
                this.getParameter().getResult().addCause(ResultCause.createFromControlParam(iControlParam, iControlParam.getSetting().isBeyond()));
            }
        } else if (this.getControlParams().stream().anyMatch(param -> this.getParameter().getControlManager().isValidBalance() && param.isBeyondBudget())) {
            this.getParameter().getResult().setResult(ControlResultEnum.BEYOND);
            List<IControlParam> collect = this.getControlParams().stream().filter(param -> this.getParameter().getControlManager().isValidBalance() && param.isBeyondBudget()).collect(Collectors.toList());
            for (IControlParam iControlParam : collect) {
                this.getParameter().getResult().addCause(ResultCause.createFromControlParam(iControlParam, iControlParam.getSetting().isBeyond()));
            }
        } else {
            this.getParameter().getResult().setCode("success");
            this.getParameter().getResult().setResult(ControlResultEnum.PASS);
        }
        // Standard budget control reports a warning flag. It is 1 when any item is in
        // beyond-warning state, using the first such item's bill id, and 0 otherwise, using the
        // first item's bill id. An empty bill id skips the update.
        if (this.getParameter().getControlManager().isStandard()) {
            // 标准预算管理，设置单据是否超预算的标志字段
            // 存在超预算预警的参数，设置为超预算
            if (this.getControlParams().stream().anyMatch(param -> param.isBeyondWarning())) {
                IControlParam controlParam = this.getControlParams().stream().filter(param -> param.isBeyondWarning()).findFirst().get();
                String billId = controlParam.getBizId();
                String formId = this.getParameter().getEntityNumber();
                if (StringUtils.isNotEmpty(billId)) {
                    // 设置为超预算
                    this.setBillWarningStatus(Long.parseLong(billId), formId, this.getParameter().getBizObj(), "1");
                }
            } else {
                // 其余情况，设置超预算状态为未超预算
                IControlParam controlParam = this.getControlParams().iterator().next();
                if (StringUtils.isNotEmpty(controlParam.getBizId())) {
                    this.setBillWarningStatus(IDUtils.toLong(controlParam.getBizId()), this.getParameter().getEntityNumber(), this.getParameter().getBizObj(), "0");
                }
            }
        }
        // 返回是否通过
        return isPass;
    }
    
    /**
     * Replaces each item's adjust-check amend with the total of its data key, so items sharing a
     * key all check the combined amount. Example: two items on one key with 30 and 50 both end up
     * with 80. Items whose key has no total keep their own amend.
     */
    private void handleControlParamMapBySameBgDataKey(Map<String, List<IControlParam>> controlParamMap, Map<String, BigDecimal> totalAdjustAmendMap) {
        for(Map.Entry<String, List<IControlParam>> entry: controlParamMap.entrySet()) {
            String key = entry.getKey();
            List<IControlParam> controlParams = entry.getValue();
            for(IControlParam controlParam: controlParams) {
                if(totalAdjustAmendMap.containsKey(key)) {
                    controlParam.setAdjustCheckAmend(totalAdjustAmendMap.get(key));
                }
            }
        }
    }

    /**
     * 获取本次参与最终余额检查的所有单据
     * <p>
     * 顺序为：本单、预算源头单、业务实体上的源头单据、卡片编辑上的源头单据、关联上游单据
     *
     * @return 单据ID列表
     */
    private LinkedHashSet<String> calcControlBizIds() {
        // Builds the same id sequence as the start of calc: the bill itself, budget source units,
        // entity source ids, row sourceid or sourceamount ids, and then the upstream id.
        // Duplicates are dropped, and empty entity and row source ids are skipped.
        LinkedHashSet<String> bizIds = Sets.newLinkedHashSet();
        bizIds.add(this.getParameter().getBizId());
        // 预算源头
        if (this.getParameter().getDataManager().getSourceBizUnit() != null) {
            for (HashSet<Long> sIds : this.getParameter().getDataManager().getSourceBizUnit().values()) {
                for (Long sId : sIds) {
                    bizIds.add(String.valueOf(sId));
                }
            }
        }
        // 业务实体上的源头单据
        Map<String, Set<String>> sources = EntityUtils.getSourceIds(this.getParameter().getBizObj());
        for (Set<String> ids : sources.values()) {
            for (String id : ids) {
                if (StringUtils.isNotEmpty(id)) {
                    bizIds.add(id);
                }
            }
        }
        // 卡片编辑上的源头单据 sourceid
        List<Map<String, Object>> objMaps = this.getParameter().getBizObjMaps();
        if (objMaps != null) {
            List<Map<String, Object>> _sourceAmounts = null;
            for (Map<String, Object> entry : objMaps) {
                String _sourceId = (String) entry.get("sourceid");// 列表
                if (StringUtils.isNotEmpty(_sourceId)) {
                    bizIds.add(_sourceId);
                } else {
                    _sourceAmounts = (List<Map<String, Object>>) entry.get("sourceamount");// 卡片编辑
                    if (_sourceAmounts != null && !_sourceAmounts.isEmpty()) {
                        for (Map<String, Object> subMap : _sourceAmounts) {
                            if (subMap.get("id") != null) {
                                bizIds.add(String.valueOf(subMap.get("id")));
                            }
                        }
                    }
                }
            }
        }
        // 关联上游单据
        if (StringUtils.isNotEmpty(this.getParameter().getDataManager().getUpstreamId())) {
            bizIds.add(this.getParameter().getDataManager().getUpstreamId());
        }

        return bizIds;
    }

    /**
     * Finds the warning field registered for the form in eb_bgcontrolbizreg. When the bill has
     * that property and it is a boolean field, the value is put into the result's warning map
     * under the field name; the bill itself is not written here. fid is used only in the log line,
     * and a missing registration or a null bill does nothing.
     */
    private void setBillWarningStatus(Long fid, String formId, DynamicObject bizBill, String value) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("type", "=", BillFieldTypeEmum.WARNING.getNumber()));
        filters.add(new QFilter("fieldtable", "=", formId));
        DynamicObject regDy = QueryServiceHelper.queryOne("eb_bgcontrolbizreg", "number", filters.toArray(new QFilter[0]));
        if (regDy != null && bizBill != null) {
            // 预警字段名
            String fieldName = regDy.getString("number");
            this.getStats().addInfo("setBillWarningStatusFieldName : " + String.format("fieldName = %s,fid = %s,formid = %s", fieldName, fid, formId));
            Boolean isContainKey = bizBill.getDataEntityType().getProperties().containsKey(fieldName);
            if (isContainKey) {
                DynamicProperty fieldType = bizBill.getDynamicObjectType().getProperty(fieldName);
                if (fieldType instanceof BooleanProp) {
                    // 设置值
                    this.getParameter().getResult().getWarningResult().put(fieldName, value);
                } else {
                    this.getStats().addInfo(ResManager.loadResFormat("setBillWarningStatusFieldValue : 非布尔类型:%1", "BalanceCheck_0", "epm-eb-business", new Object[]{fieldName}));
                }
            } else {
                this.getStats().addInfo(ResManager.loadResFormat("setBillWarningStatusFieldValue : 不存在属性:%1", "BalanceCheck_1", "epm-eb-business", new Object[]{fieldName}));
            }
        }
    }
    
    /**
     * Recomputes only query-budget items, with no totals and empty member substitution maps, and
     * logs each item's state when the item asks for logging. It writes no result and creates no
     * records.
     */
    public void check() {
    	for (IControlParam controlParam : getControlParams()) {
            if (!controlParam.isQueryBudget()) {
                continue;
            }
            // 重新执行一次计算
            controlParam.calc(null, null, new HashMap<>(16), new ArrayList<>(16), null);
            BgControlLogUtils.infoThread(getStats(), controlParam.isNeedLog(), () -> "queryBalance ControlParam.toMap:" + JSONUtils.toString(controlParam.toMap()));
        }
    }
    
    /**
     * 占用，不做执行占用
     *
     * @param occupations
     */
    protected void occupation(Collection<IControlParam> occupations) {
        // Plain occupation, used when there is no history to deduct from. Each item with a
        // non-zero amount becomes one record: write-offs are marked by setWriteoffInfo, and the
        // others get the occupation change type and the initial occupation type.
        if (occupations == null || createTime == null) {
            return;
        }

        BgControlRecord record = null;
        // The totals per budget key across all non-write-off items decide below whether a negative
        // occupation is allowed.
        Map<String, BigDecimal> sumApplyValues = getSumApplyValue(occupations);
        for (IControlParam occupation : occupations) {
            String ctrlKey = occupation.getMemberKey(false, occupation.getBizModel().getDimensions());
            BigDecimal applyValue = sumApplyValues.get(ctrlKey);
            // 核销金额为0时不写入记录
            if (occupation.isWriteOffs() && (occupation.getAmount() == null || occupation.getAmount().compareTo(BigDecimal.ZERO) == 0)) {
                continue;
            } else {
                // 仅校验和核销单不走负占用
                if (!occupation.isOnlyCheck() && !occupation.isWriteOffs()
                        && !this.getParameter().getControlManager().isNegativeOcc()) {
                    // Items that are not check-only and not write-offs are skipped when their
                    // key's total is negative and the manager forbids negative occupation.
                    // Example: amounts 100 and -150 on one key total -50, so neither item writes a
                    // record.
                    if (applyValue.compareTo(BigDecimal.ZERO) < 0)
                        continue;
                }
                record = createBgControlRecord(occupation);
                if (record != null) {
                    if (occupation.isWriteOffs()) {
                        setWriteoffInfo(record, occupation);
                    } else {
                        // 填变化类型成员
                        record.setMember(ChangeTypeServiceHelper.loadChangeType(ChangeTypeServiceHelper.getOccupation(record.getBizModel(), changeTypes)));
                        // 发起占用，写入发起的业务点
                        record.setOccType(BgControlRecord.OccupationType.INITOCC.getNumber());
                    }
                    this.getBgControlRecords().add(record);
                }
            }
        }
    }

    /**
     * 核销信息
     *
     * @param record
     * @param occupation
     */
    protected void setWriteoffInfo(BgControlRecord record, IControlParam occupation) {
        // 预占用单分录
        record.setRefEntryId(occupation.getEntryId());
        // 核销
        record.setOccType(BgControlRecord.OccupationType.WOOCC.getNumber());
        // Write-off records take the change type that matches the item's control type, occupation
        // or executed, and they reference the item's own entry id.
        if (occupation.getControlType() == ControlTypeEnum.OCCUPATION) {
            record.setMember(ChangeTypeServiceHelper.loadChangeType(ChangeTypeServiceHelper.getOccupation(occupation.getBizModel(), changeTypes)));
        } else {
            record.setMember(ChangeTypeServiceHelper.loadChangeType(ChangeTypeServiceHelper.getExecuted(occupation.getBizModel(), changeTypes)));
        }
    }

    /**
     * 按照占用预算数据key获取多次占用合计
     *
     * @param controlParams
     * @return
     */
    protected Map<String, BigDecimal> getSumApplyValue(Collection<IControlParam> controlParams) {
        // Write-offs are left out. Each key's value is the sum of its items' amounts; for example,
        // 40 and 60 on one key give 100.
        Map<String, BigDecimal> applyValues = Maps.newHashMapWithExpectedSize(controlParams.size());
        for (IControlParam controlParam : controlParams){
            if (controlParam.isWriteOffs())
                continue;
            String actualKey = controlParam.getMemberKey(false,
                    controlParam.getBizModel().getDimensions());
            BigDecimal sumValue = applyValues.computeIfAbsent(actualKey, f -> BigDecimal.ZERO);
            sumValue = sumValue.add(controlParam.getAmount());
            applyValues.put(actualKey, sumValue);
        }
        return applyValues;
    }

    /**
     * 判断是否审核场景占用
     * @param bizId
     * @param records
     * @return
     */
    private Boolean isReviewOcc(String bizId, Collection<BgControlRecord> records){
        // True only when the manager is in occupation mode and the loaded history already holds a
        // record of this bill with change type Occupation. Callers treat this as the review case
        // for occupation.
        return this.getParameter().getControlManager().isOccupation() && records.stream()
                .anyMatch(k -> k.getBizId().equals(bizId) && k.getMember(SysDimensionEnum.ChangeType.getNumber()).getNumber().equals("Occupation"));
    }

    /**
     * 判断是否审核场景执行占用
     * @param bizId
     * @param records
     * @return
     */
    private Boolean isReviewExec (String bizId, Collection<BgControlRecord> records){
        // Execution counterpart of isReviewOcc: requires execution mode and an existing record of
        // this bill with change type Execute.
        return this.getParameter().getControlManager().isExecute() && records.stream()
                .anyMatch(k -> k.getBizId().equals(bizId) && k.getMember(SysDimensionEnum.ChangeType.getNumber()).getNumber().equals("Execute"));
    }

    /**
     * Delegates to BgControlRecord.createFromControlParam with the form number, the model's
     * dimensions, the shared createTime and the current operation. A null item gives null, and the
     * callers skip null results.
     */
    protected BgControlRecord createBgControlRecord(IControlParam controlParam) {
        if (controlParam == null) {
            return null;
        }
        return BgControlRecord.createFromControlParam(controlParam, this.getParameter().getEntityNumber(),
                controlParam.getBizModel().getDimensions(),
                createTime, this.getParameter().getOperation());
    }

    /**
     * 执行占用，不做占用
     *
     * @param executes
     */
    protected void request(Collection<IControlParam> executes) {
        // Plain execution, used when there is no history. Non-zero write-offs are marked by
        // setWriteoffInfo; other items get the executed change type and the EXECUTE occupation
        // type. Zero-amount write-offs produce nothing.
        if (executes == null || createTime == null) {
            return;
        }
        for (IControlParam execute : executes) {
            BgControlRecord record = createBgControlRecord(execute);
            if (record != null) {
                // 变更类型
                Map<String, Object> changeType = ChangeTypeServiceHelper.getExecuted(execute.getBizModel(), changeTypes);
                if (execute.isWriteOffs()) { // 核销
                    if (execute.getAmount() == null || execute.getAmount().compareTo(BigDecimal.ZERO) == 0) {
                        continue;
                    }
                    setWriteoffInfo(record, execute);
                } else {
                    record.setMember(ChangeTypeServiceHelper.loadChangeType(changeType));
                    // 发起占用
                    record.setOccType(BgControlRecord.OccupationType.EXECUTE.getNumber());
                }
                this.getBgControlRecords().add(record);
            }
        }
    }

    /**
     * 计算占用/执行占用记录，并扣减已有的占用
     *
     * @param controlParams
     */
    protected void occupationRequest(Collection<IControlParam> controlParams, Collection<String> bizIds,
                                     Collection<BgControlRecord> records, boolean isRequest,
                                     List<BgControlRecord> currRecords, Map<Long, Set<String>> unitWriteOffIds, Map<Long, Map<Long, Set<String>>> nounitWriteSchemIds) {
        // Core deduction. For each item in period order, it builds the item's new occupation or
        // execution record, then walks the control bill ids and consumes earlier occupation of
        // those bills period by period, writing one negative write-off record per consumed part.
        // The item's amend becomes the amount not covered. isRequest selects execution mode.
        // Afterwards, new records are either reconciled against history (review) or netted against
        // earlier write-offs, and in execution mode the bill's own remaining occupation is
        // released.
        if (controlParams == null || controlParams.isEmpty()) {
            return;
        }
        if (createTime == null) {
            createTime = new java.util.Date();
        }
        // Local log for deduction details, appended to the main stats at the very end.
        LogStats mystats = new LogStats("budget-control-log : ");
        Boolean isReviewOcc = this.isReviewOcc(parameter.getBizId(), records);
        Boolean isReviewExec = this.isReviewExec(parameter.getBizId(), records);
        // Without history there is nothing to deduct or reconcile, so the plain methods run and
        // currRecords stays empty.
        if (records == null || records.isEmpty()) {
            if (isRequest) {
                request(controlParams);
            } else {
                occupation(controlParams);
            }
            return;
        }
        this.getStats().addInfo("start-occupationRequest-records-size = " + records.size());
        BgControlLogUtils.infoThread(this.getStats(), true,
                () -> "start-occupationRequest-records = " + JSON.toJSONString(records));
        // 已存在负占用的单据
        Set<String> hasNegativeOcc = new HashSet<>(16);
        // Collects bill-and-model keys that already hold negative occupation; such bills are not
        // deducted from later.
        BgControlUtils.buildHasNegativeOcc(records, hasNegativeOcc);
        Map<String, String[]> defaultSetting = new java.util.HashMap<>(16);
        // 是否已经存在属于本次业务占用记录
        boolean hasCurr = hasCurrOccupation(records);
        Map<String, BgControlRecord> addNewOccupationRecordMap = Maps.newHashMapWithExpectedSize(controlParams.size());
        // 做扣减的时候先根据预算期间排序
        List<IControlParam> sortParams = controlParams.stream()
                .sorted(Comparator.comparing(x -> x.getMember(false,
                        x.getBizModel().isEBByModel() ? SysDimensionEnum.Period.getNumber() : SysDimensionEnum.BudgetPeriod.getNumber()) != null
                        ? x.getMember(false,
                        x.getBizModel().isEBByModel() ? SysDimensionEnum.Period.getNumber() : SysDimensionEnum.BudgetPeriod.getNumber()).getNumber()
                        : "")).collect(Collectors.toList());
        // The sorted list takes items in ascending period number, compared as strings, using
        // Period when the model is isEBByModel and BudgetPeriod otherwise. Items without a period
        // sort first under the empty string. Deduction is first come, first served, so earlier
        // periods consume source occupation first.
        BigDecimal requestValue = null;
        BigDecimal thisRequestValue = null;
        ControlOccValue occValue = null;
        BigDecimal deductValue = null;
        BigDecimal value = null;
        String memberKey = null;
        List<ControlOccRecord> controlOccRecords = new ArrayList<>(controlParams.size());

        // Maps model id plus "!" plus period number to the period member found on the history
        // records, so that deduction records can be stamped with their occupation period.
        Map<String, Member> periodMemberMap = getPeriodMemberMap(records);
        // 历史记录的占用：单据ID => 预算数据key => 期间 => 可扣减的占用值
        Map<String, Map<String, Map<String, ControlOccValue>>> periodMap = null;
        // 控制的参数
        Map<String, BigDecimal> sumApplyValues = Maps.newHashMapWithExpectedSize(controlParams.size());
        // Pre-pass over non-write-off items that have a model. Each item gets its budget member
        // json, and unless it is check-only, its amount is added to the total of its budget key.
        // Example: two rows of 70 and 30 on one key give 100, which later caps how much the rows
        // of that key may deduct together.
        for (IControlParam controlParam : controlParams){
            if (controlParam.isWriteOffs() || controlParam.getBizModel() == null) // 排除核销分录&排除非本次参与控制的预算模型
                continue;
            controlParam.setBgMemberJson(BgControlRecord.getBudgetMemberJson(controlParam, controlParam.getBizModel().getDimensions()));
            if (controlParam.isOnlyCheck()) { // 计算占用排除校验场景
                continue;
            }
            // 单据预算占用（执行占用）预占用总金额
            memberKey = controlParam.getMemberKey(false, controlParam.getBizModel().getDimensions());
            value = sumApplyValues.computeIfAbsent(memberKey, f -> BigDecimal.ZERO);
            value = value.add(controlParam.getAmount());
            sumApplyValues.put(memberKey, value);
        }

        // 审核场景下本单占用已关闭时不允许再次占用
        if ((isReviewOcc || isReviewExec) && records.stream().anyMatch(k -> parameter.getBizId().equals(k.getBizId())
                && BgControlRecord.OccupationType.CLSOCC.getNumber().equals(k.getOccType())
                && (!this.getParameter().getControlManager().getDeductByEntry() || controlParams.stream().anyMatch(l -> k.getRefEntryId().equals(l.getEntryId()))))) {
            // Reviewing a bill whose own occupation has been closed throws. When deduction is by
            // entry, only a closed record whose reference entry matches one of this call's items
            // counts.
            ControlException.errorReviewOccClosed();
        }
        BgControlLogUtils.infoThread(this.getStats(), true,
                () -> "controlParams>>" + JSONUtils.toString(sumApplyValues));
        // Explicit source amounts for the current item, mapping source bill id to a map keyed by
        // the bill id (bill deduction) or by entry id (entry deduction); it is cleared for every
        // item. isWriteOffByEntry is declared outside the loop, so its last value carries over to
        // later items and to the period map updates.
        Map<String, Map<String, BigDecimal>> sourceamounts = new HashMap<>(10);
        Boolean isWriteOffByEntry = Boolean.FALSE;
        List<BgControlRecord> addNewRecords = new ArrayList<>(sortParams.size());

        for (int i = 0; i < sortParams.size(); i++) {
            IControlParam controlParam = sortParams.get(i);
            int paramIndex = i;
            // Items without a model are skipped. In occupation mode, write-offs are also skipped
            // here and written after the loop; in execution mode they go through the same record
            // building.
            if (controlParam.getBizModel() == null || (!isRequest && controlParam.isWriteOffs()))
                continue;
            memberKey = controlParam.getMemberKey(false, false, controlParam.getBizModel().getDimensions());
            value = sumApplyValues.get(memberKey);
            BgControlLogUtils.info(this.getStats(), true, paramIndex+".memberKey>>"+memberKey+",membervalue=" + value);
            boolean isNocc = false;
            // Handles a negative key total on an occupation item that is not check-only. If
            // negative occupation is forbidden, the item is skipped entirely; if it is allowed,
            // the record is written but nothing is deducted.
            if (value != null && value.compareTo(BigDecimal.ZERO) < 0 // 同一个科目+组织合计为负
                    && !isRequest && !controlParam.isOnlyCheck()) { // 排除校验场景
                // 不允许负占用
                if (!this.getParameter().getControlManager().isNegativeOcc()) {
                    continue;
                } else {
                    isNocc = true;  // 允许负占用，但不扣减历史占用
                }
            }

            // 校验、执行占用、非0金额或审核占用时生成记录（单据金额可能从非0改为0）
            if (controlParam.isOnlyCheck() || isRequest || (controlParam.getAmount().compareTo(BigDecimal.ZERO) != 0)
                    || (isReviewOcc && controlParam.getAmount().compareTo(BigDecimal.ZERO) == 0)) {
                // In plain occupation, a zero amount outside review writes no record here but
                // still goes on to the deduction step.
                BgControlRecord record = this.createBgControlRecord(controlParam);
                if (record == null) {
                    continue;
                }

                if (!controlParam.isWriteOffs()) {
                    // 操作
                    if (isRequest) {
                        record.setMember(ChangeTypeServiceHelper.loadChangeType(
                                ChangeTypeServiceHelper.getExecuted(controlParam.getBizModel(), changeTypes)));
                        // Under review the record is tagged as review execution, otherwise as
                        // plain execution; the occupation branch below does the same with review
                        // occupation and initial occupation.
                        record.setOccType(isReviewExec ? BgControlRecord.OccupationType.REVEXEC.getNumber() : BgControlRecord.OccupationType.EXECUTE.getNumber());
                    } else {
                        // 填变化类型成员
                        record.setMember(ChangeTypeServiceHelper.loadChangeType(
                                ChangeTypeServiceHelper.getOccupation(controlParam.getBizModel(), changeTypes)));
                        record.setOccType(isReviewOcc ? BgControlRecord.OccupationType.REVOCC.getNumber() : BgControlRecord.OccupationType.INITOCC.getNumber());
                    }
                } else {
                    if (controlParam.getControlType() == ControlTypeEnum.OCCUPATION) {
                        record.setMember(ChangeTypeServiceHelper
                                .loadChangeType(ChangeTypeServiceHelper.getOccupation(controlParam.getBizModel(), changeTypes)));
                    } else {
                        record.setMember(ChangeTypeServiceHelper
                                .loadChangeType(ChangeTypeServiceHelper.getExecuted(controlParam.getBizModel(), changeTypes)));
                    }
                    // 核销
                    record.setOccType(BgControlRecord.OccupationType.WOOCC.getNumber());
                    record.setRefEntryId(controlParam.getEntryId());
                    // 将核销类型填入
                    String changeType = this.getParameter().getControlManager().isOccupation() ? "Occupation" : "Execute";
                    record.setWriteOffType("writeoffscheme" + changeType);
                }
                addNewRecords.add(record);
            }

            // 负占用不查历史占用记录
            if (isNocc || controlParam.isWriteOffs() || controlParam.isOnlyCheck()) { //不更新负占+核销+不更新校验
                // Negative occupation, write-offs and check-only items never consume earlier
                // occupation, so their amend is left as it was given.
                continue;
            }

            try {
                // Explicit source amounts are read only outside standard control, when the row has
                // a sourceamount list and no sourceid. Otherwise sourceamounts stays empty and
                // deduction follows the plain bill id order.
                sourceamounts.clear();
                // 字段源头占用/执行金额
                if (!this.getParameter().getControlManager().isStandard()
                        && controlParam.getPropValueMap().get("sourceamount") instanceof List
                        && StringUtils.isEmpty((String) controlParam.getPropValueMap().get("sourceid"))) {
                    List<Map<String, Object>> _sourceAmounts = (List<Map<String, Object>>) controlParam.getPropValueMap()
                            .get("sourceamount");
                    String bizId = null;
                    BigDecimal amount = null;
                    Set<String> rBizIds = new HashSet<>(16);//单据ID
                    Set<String> rentryBizIds = new HashSet<>(16);//单据ID#单据分录ID
                    for (Map<String, Object> subMap : _sourceAmounts) {
                        if (!subMap.containsKey("amount")) {
                            amount = null;
                        } else {
                            // A missing amount stays null, which later means this source may be
                            // deducted up to whatever the item still requests.
                            amount = new BigDecimal(String.valueOf(subMap.get("amount")));
                        }
                        bizId = String.valueOf(subMap.get("id"));
                        String entityNumber = !subMap.containsKey("bostype") ? null : subMap.get("bostype").toString();
                        //加载默认配置
                        BgRegisterUtils.loadDefaultSetting(defaultSetting, entityNumber);
                        Map<String, BigDecimal> amounts = sourceamounts.getOrDefault(bizId, new HashMap<>());

                        if (defaultSetting.containsKey(entityNumber)) { //判断是否为需要做控制的单据类型
                            String[] props = defaultSetting.get(entityNumber);
                            // Entry deduction applies only if the source form's registered
                            // settings ask for it and every non-write-off history record of that
                            // source bill carries an entry id. A single record without one falls
                            // back to bill deduction, and unregistered forms always use bill
                            // deduction.
                            isWriteOffByEntry = BgRegisterUtils.isDeductByEntry(props);
                            if (isWriteOffByEntry) {// 以单分录优先，判断是否都有存在有单分录ID的历史占用记录
                                String sbizId = bizId;
                                isWriteOffByEntry = records.stream()
                                        .filter(k -> k.getBizId().equals(sbizId) && StringUtils.isEmpty(k.getRefBizId()))
                                        .allMatch(k -> StringUtils.isNotEmpty(k.getEntryId()));
                            }
                        } else {
                            isWriteOffByEntry = Boolean.FALSE;
                        }
                        // 源头可以多行，配置单分录扣减，由entryId确定
                        // 配置单据扣减，amounts key存单据ID；配置单分录扣减，amounts key存单据分录ID
                        if ((subMap.get("entryId") != null) && isWriteOffByEntry) {
                            String entryId = subMap.get("entryId").toString();
                            if (StringUtils.isEmpty(entryId)) {
                                ControlException.entryIdMustInput();
                            }
                            // The same source bill, or the same bill and entry pair, listed twice
                            // is rejected.
                            if (rentryBizIds.contains(bizId + "#" + entryId)) {
                                ControlException.errorSourceAmountParam();
                            }
                            rentryBizIds.add(bizId + "#" + entryId);
                            amounts.put(entryId, amount);
                            sourceamounts.put(bizId, amounts);
                        } else { //单据扣减
                            if (rBizIds.contains(bizId)) {
                                ControlException.errorSourceAmountParam();
                            }
                            rBizIds.add(bizId);
                            amounts.put(bizId, amount);
                            sourceamounts.put(bizId, amounts);
                        }

                        // Under entry deduction, each source row must name its entry.
                        if (isWriteOffByEntry && subMap.get("entryId") == null) {
                            ControlException.entryIdMustInput();
                        }
                    }
                }
            }  catch (KDBizException ex){
                // Business exceptions from the checks above pass through unchanged. Any other
                // failure clears the parsed amounts, is logged, and is rethrown as a control
                // error.
                throw ex;
            }

            catch (Throwable e) {
                sourceamounts.clear();
                log.info("FIELD_SOURCE_AMOUNTS_ERROR", e);
                ControlException.erorrOther(e);
            }
            // The period map of deductible occupation is built once, from all history plus this
            // call's write-offs turned into records, so those write-offs already reduce what the
            // sources offer. Later items reuse the same map, passing no records, and only update
            // it.
            if (periodMap == null) {
                List<BgControlRecord> allrecords = new ArrayList<>();
                if(records != null) {
                    allrecords.addAll(records);
                }
                // 本次的核销也参与占用期间的计算
                for (IControlParam param : controlParams) {
                    if (param.isWriteOffs()) {
                        BgControlRecord r = this.createBgControlRecord(param);
                        if (r != null) {
                            setWriteoffInfo(r, param);
                            allrecords.add(r);
                        }
                    }
                }

                periodMap = BgControlUtils.getRecordPeriod(allrecords, addNewOccupationRecordMap, false, bizIds, this.getParameter().getBizId(), periodMap,
                        isReviewOcc, isReviewExec, isWriteOffByEntry);
            } else {
                periodMap = BgControlUtils.getRecordPeriod(null, addNewOccupationRecordMap, false, bizIds, this.getParameter().getBizId(), periodMap,
                        isReviewOcc, isReviewExec, isWriteOffByEntry);
            }

            // Cleared after each update so its entries are not passed again with the next item.
            addNewOccupationRecordMap.clear();

            // 计算占用/发起占用的占用期间范围，同控制方案控制范围
            List<String> ctrlPeriodRange = calcPeriodRange(controlParam);
            // 剩余待扣减的申请金额
            requestValue = controlParam.getAmount();
            try {
                Map<String, Map<String, Map<String, ControlOccValue>>> _periodMap = periodMap;
                BgControlLogUtils.infoThread(this.getStats(), controlParam.isNeedLog(), () -> paramIndex + ". ctrlPeriodRange=" + JSONUtils.toString(ctrlPeriodRange) + " bizIds="
                        + JSONUtils.toString(bizIds)
                        + " occupationRequest=" + JSONUtils.toString(_periodMap));
            } catch (Throwable e) {
                // 日志输出失败不影响控制
            }

            //  扣减各单据的剩余占用
            for (String bizId : bizIds) {
                // Under occupation review, the bill's own earlier occupation is not deducted; the
                // difference calculation reconciles it instead.
                if (isReviewOcc && this.getParameter().getBizId().equals(bizId)) { // 审核占用时不扣减本单自身占用
                    continue;
                }
                // Stops walking bills once something has been deducted and nothing remains. An
                // untouched request, including a zero or negative amount, keeps the loop going,
                // but the period loop then deducts nothing.
                if (requestValue != null
                        && requestValue.compareTo(controlParam.getAmount()) != 0
                        && (BigDecimal.ZERO.compareTo(requestValue) >= 0)) {
                    break;
                }
                // 已执行的其他单据或本单存在负占用时不扣减
                if (!bizId.equals(this.getParameter().getBizId()) && records.stream()
                        .anyMatch(k -> bizId.equals(k.getBizId()) && "Execute".equals(k.getMemberNumber(SysDimensionEnum.ChangeType.getNumber()))
                                || (!bizId.equals(this.getParameter().getBizId()) && this.getParameter().getDataManager() != null && this.getParameter().getDataManager().getNegativeOcc() != null && this.getParameter().getDataManager().getNegativeOcc().contains(BgControlUtils.getNegativeOccKey(this.getParameter().getBizId(), controlParam.getBizModel().getKey())))
                        )) {
                    // Another bill is skipped when it already has an Execute record, or when the
                    // current bill and model are in the data manager's negative occupation set.
                    continue;
                }
                // Bills that already carry negative occupation for this model give nothing.
                if (hasNegativeOcc.contains(BgControlUtils.getNegativeOccKey(bizId, controlParam.getBizModel().getKey()))) {
                    if (controlParam.isNeedLog()) {
                        log.info("hasNegativeOcc:" + BgControlUtils.getNegativeOccKey(bizId, controlParam.getBizModel().getKey()));
                    }
                    continue;
                }
                Boolean hasSourceAmount = false;
                Map<String, BigDecimal> writeOffMap = new HashMap<>();
                // With explicit source amounts, only the listed sources and the bill itself are
                // deducted from.
                if (!bizId.equals(this.getParameter().getBizId()) && !sourceamounts.isEmpty() && !sourceamounts.containsKey(bizId)) {
                    continue;
                }
                // Entry deduction keys each source amount by bill id plus "#" plus entry id, and
                // bill deduction keys it by the bill id. The bill itself uses the whole remaining
                // request.
                if (!bizId.equals(this.getParameter().getBizId()) && sourceamounts.get(bizId) != null) {
                    if (isWriteOffByEntry) {
                        Map<String, BigDecimal> decimalMap = sourceamounts.get(bizId);
                        for (Map.Entry<String, BigDecimal> ery : decimalMap.entrySet()) {
                            writeOffMap.put(bizId + "#" + ery.getKey(), ery.getValue());
                        }
                    } else {//单据扣减

                        thisRequestValue = sourceamounts.get(bizId).get(bizId);
                        writeOffMap.put(bizId, thisRequestValue);
                    }
                    hasSourceAmount = true;
                } else {//本单
                    thisRequestValue = requestValue;
                    writeOffMap.put(bizId, thisRequestValue);
                }
                if (periodMap == null) {
                    continue;
                }
                if (nounitWriteSchemIds != null && !nounitWriteSchemIds.isEmpty()) {
                    log.info(JSON.toJSONString(nounitWriteSchemIds));
                }
                if (unitWriteOffIds != null && !unitWriteOffIds.isEmpty()) {
                    log.info(JSON.toJSONString(unitWriteOffIds));
                }
                // Bills being written off in this call are not deducted here. Items whose control
                // scheme lists write-off bills look up the scheme map by the scheme's detail id;
                // all other items use the unit map. Both lookups are under the item's model key.
                if ((!controlParam.isWriteOffs() && controlParam.getControlScheme() != null &&
                        controlParam.getControlScheme().getWriteOff() != null && !controlParam.getControlScheme().getWriteOff().getBills().isEmpty()) ?
                        (nounitWriteSchemIds != null && nounitWriteSchemIds.get(controlParam.getBizModel().getKey()) != null
                                && nounitWriteSchemIds.get(controlParam.getBizModel().getKey()).get(controlParam.getControlScheme().getDetailId()) != null
                                && nounitWriteSchemIds.get(controlParam.getBizModel().getKey()).get(controlParam.getControlScheme().getDetailId()).contains(bizId)) :
                        (unitWriteOffIds != null && unitWriteOffIds.get(controlParam.getBizModel().getKey()) != null
                                && unitWriteOffIds.get(controlParam.getBizModel().getKey()).contains(bizId))
                ) {
                    continue;
                }

                for (Map.Entry<String, BigDecimal> entry : writeOffMap.entrySet()) {
                    String currBizId = entry.getKey();
                    // No deductible occupation is recorded under this bill or bill-and-entry key.
                    if (periodMap.get(currBizId) == null) { //不需要查询核销记录
                        continue;
                    }
                    // An explicit source amount caps what this source gives; a null amount falls
                    // back to the whole remaining request.
                    if (hasSourceAmount) {
                        thisRequestValue = entry.getValue();
                        if (thisRequestValue == null) {
                            thisRequestValue = requestValue;
                        }
                    } else {
                        thisRequestValue = requestValue;
                    }
                    for (String period : ctrlPeriodRange) {
                        // Once this source's share is used up, the remaining periods are skipped.
                        if (BigDecimal.ZERO.compareTo(thisRequestValue) >= 0) {
                            break;
                        }
                        // Without explicit amounts, the deduction is also capped by the key total
                        // captured for this item, and the stored total is lowered. Example: a
                        // total of 100 with a request of 60 stores 40; a request of 150 is cut to
                        // 100 and stores 0.
                        if (!hasSourceAmount && value != null) {
                            // 扣减金额不超过同key合计申请的剩余值
                            if (thisRequestValue.compareTo(value) >= 0) {
                                thisRequestValue = value;
                                sumApplyValues.put(memberKey, BigDecimal.ZERO);
                            } else {
                                sumApplyValues.put(memberKey, value.subtract(thisRequestValue));
                            }
                        }
                        // Deductible balance for this bill, budget key and period, or null when
                        // there is none.
                        occValue = calcOccValue(controlParam, currBizId, period, periodMap);
                        if (occValue != null && BigDecimal.ZERO.compareTo(occValue.getOccValue()) < 0) {
                            // Takes as much as the period holds, up to the request. Example: 80
                            // available against 100 requested deducts 80 and leaves 20 for the
                            // next period or bill.
                            deductValue = occValue.getOccValue().min(thisRequestValue);
                            mystats.addInfo("has occupation period = " + period + " bizid = " + bizId + " value = " + deductValue);
                            controlOccRecords.clear();
                            // Splits the deduction across the underlying occupation amounts. Each
                            // part becomes one negative record that carries the budget json of the
                            // occupation it reduces, so the source's balance drops by exactly that
                            // part.
                            occValue.occupation(controlOccRecords, deductValue, controlParam);
                            for (ControlOccRecord occRecord : controlOccRecords) {
                                BgControlRecord record = this.createBgControlRecord(controlParam);
                                if (occRecord.getAmount() != null) {
                                    record.setBgMemberJson(occRecord.getAmount().getBgMemberJson()); // 使用被扣减占用的预算json
                                }
                                record.setAmount(occRecord.getOccValue().negate());
                                // 填变化类型成员
                                record.setMember(ChangeTypeServiceHelper
                                        .loadChangeType(ChangeTypeServiceHelper.getOccupation(controlParam.getBizModel(), changeTypes)));
                                // Entry-deduction records reference the source bill and its entry
                                // taken from the compound key. Otherwise the reference is the
                                // walked bill, plus the record's own entry when the walked bill is
                                // the item's own bill.
                                if (isWriteOffByEntry && currBizId.contains("#")) {//按单分录扣减
                                    String[] ids = currBizId.split("#");
                                    record.setRefBizId(ids[0]);//单据id
                                    record.setRefEntryId(ids[1]);//预占用单分录ID
                                } else {
                                    // 如果扣减的是本次的的占用金额，明细里的预占用单分录为本次的分录
                                    if (bizId.equals(controlParam.getBizId())) {
                                        if (StringUtils.isNotEmpty(record.getEntryId())) {
                                            record.setRefEntryId(record.getEntryId());
                                        }
                                        record.setRefBizId(bizId);
                                    } else {
                                        record.setRefBizId(bizId); // 设置为占用的预占用或执行占用
                                    }
                                }
                                record.setOccType(BgControlRecord.OccupationType.WOOCC.getNumber());
                                // 核销类型
                                record.setWriteOffType(this.getParameter().getControlManager().isOccupation() ? "Occupation" : "Execute");
                                if (occRecord.getAmount() != null) {
                                    if (occRecord.getAmount().getReqOrgUnitOcc() != null) {
                                        record.setReqOrgUnit(occRecord.getAmount().getReqOrgUnitOcc());
                                    }
                                    if (occRecord.getAmount().getReqAccountOcc() != null) {
                                        record.setReqAccount(occRecord.getAmount().getReqAccountOcc());
                                    }
                                }
                                // 占用年度
                                String periodKey = record.getBizModel().getId() + "!" + period;
                                if (periodMemberMap.containsKey(periodKey)) {
                                    record.setOccPeriod(periodMemberMap.get(periodKey));
                                } else {
                                    mystats.addInfo("no found period = " + periodKey);
                                }
                                addNewRecords.add(record);
                                // Registers the new record on the occupation value it consumed,
                                // and then flags the item, which places its keys into
                                // hasOccMemberKeys in calc.
                                occValue.addRecord(occRecord, record);
                                // 标识可参与多期间占用的控制项
                                controlParam.setOccupation(true);
                            }
                            requestValue = requestValue.subtract(deductValue);
                            thisRequestValue = thisRequestValue.subtract(deductValue);
                        }
                    }
                }
            }
            // The amend is the uncovered remainder. Example: an amount of 100 with 80 deducted
            // from a source gives amend 20, so only 20 counts as new usage in the balance.
            controlParam.setAmend(requestValue);
        }
        // 占用时写入非0的核销记录
        if (!isRequest) {
            // In occupation mode, the write-offs skipped inside the loop are written now when
            // non-zero, with the change type chosen by their control type.
            for (IControlParam controlParam : controlParams) {
                if (controlParam.isWriteOffs() && controlParam.getAmount().compareTo(BigDecimal.ZERO) != 0) {
                    BgControlRecord record = this.createBgControlRecord(controlParam);
                    if (record != null) {
                        // 核销
                        record.setOccType(BgControlRecord.OccupationType.WOOCC.getNumber());
                        // 填变化类型成员
                        record.setMember(ChangeTypeServiceHelper.loadChangeType(
                                ChangeTypeServiceHelper.getOccupation(controlParam.getBizModel(), changeTypes)));
                        record.setRefEntryId(controlParam.getEntryId());
                        if (controlParam.getControlType() == ControlTypeEnum.OCCUPATION) {
                            record.setMember(ChangeTypeServiceHelper
                                    .loadChangeType(ChangeTypeServiceHelper.getOccupation(controlParam.getBizModel(), changeTypes)));
                        } else {
                            record.setMember(ChangeTypeServiceHelper
                                    .loadChangeType(ChangeTypeServiceHelper.getExecuted(controlParam.getBizModel(), changeTypes)));
                        }
                        addNewRecords.add(record);
                    }
                }
            }
        }
        if (controlParams != null && !controlParams.isEmpty()) {
            BgControlLogUtils.infoThread(this.getStats(), controlParams.iterator().next().isNeedLog(),
                    () -> "new-records = " + JSON.toJSONString(addNewRecords));
        }
        // 审核场景新增的记录写入差异金额
        if (isReviewOcc || isReviewExec) {
            // Review reconciles the new records against history and saves only the differences.
            // Otherwise, earlier write-offs of this bill are netted out and all new records are
            // kept.
            log.info("addnewRecords:" + JSONUtils.toString(addNewRecords));
            diffCalControlRecod(records, addNewRecords, this.getParameter().getControlManager().getDeductByEntry(), !isRequest);
        } else {
            // 扣除已有的核销记录金额
            secondWriteOffs(controlParams, records, addNewRecords);

            this.getBgControlRecords().addAll(addNewRecords);
        }

        // Execution on a bill that already occupied releases its own occupation. The bill's own
        // occupation records, its self write-offs under execution review, and this call's new self
        // write-offs are grouped by member key plus period, and any non-zero group total is
        // cancelled by one negating record. Example: occupation 100 with self write-offs of -60
        // leaves 40, so a record of -40 is added.
        if (isRequest && hasCurr) {
            Map<String, List<BgControlRecord>> occRecordMap = new java.util.HashMap<>(records.size());
            for (BgControlRecord _record : records) {
                if (_record.isDel()) {
                    continue;
                }
                // 本单占用
                if (this.getParameter().getBizId().equals(_record.getBizId()) && StringUtils.isEmpty(_record.getRefBizId()) && "Occupation".equals(_record.getMemberNumber(SysDimensionEnum.ChangeType.getNumber()))) {
                    String periodNumber = getPeriodNumberByBgControlRecord(_record);
                    String occMemberKey = _record.getMemberKey(true) + periodNumber;
                    List<BgControlRecord> occRecords = occRecordMap.computeIfAbsent(occMemberKey, f -> Lists.newArrayList());
                    occRecords.add(_record);
                }
                // 执行审核
                if (isReviewExec && this.getParameter().getBizId().equals(_record.getBizId()) && StringUtils.equals(_record.getBizId(), _record.getRefBizId()) && "Occupation".equals(_record.getMemberNumber(SysDimensionEnum.ChangeType.getNumber()))) {
                    String periodNumber = getPeriodNumberByBgControlRecord(_record);
                    String occMemberKey = _record.getMemberKey(true) + periodNumber;
                    List<BgControlRecord> occRecords = occRecordMap.computeIfAbsent(occMemberKey, f -> Lists.newArrayList());
                    occRecords.add(_record);
                }
            }

            // 本次新增的本单自身核销占用记录
            for (BgControlRecord record : this.getBgControlRecords()) {
                if (this.getParameter().getBizId().equals(record.getBizId()) && StringUtils.equals(record.getBizId(), record.getRefBizId())
                        && "Occupation".equals(record.getMemberNumber(SysDimensionEnum.ChangeType.getNumber())) && !record.isDel()) {
                    String periodNumber = getPeriodNumberByBgControlRecord(record);
                    String occMemberKey = record.getMemberKey(true) + periodNumber;
                    List<BgControlRecord> occRecords = occRecordMap.computeIfAbsent(occMemberKey, f -> Lists.newArrayList());
                    occRecords.add(record);
                }
            }

            // 按分组汇总占用金额
            Map<String, BigDecimal> occRecordValueMap = new java.util.HashMap<>(occRecordMap.size());
            for (Map.Entry<String, List<BgControlRecord>> entry : occRecordMap.entrySet()) {
                // 按分组
                String key = entry.getKey();
                List<BgControlRecord> recordValue = entry.getValue();
                // 累加金额
                BigDecimal occSumValue = occRecordValueMap.computeIfAbsent(key, f -> BigDecimal.ZERO);
                for (BgControlRecord record : recordValue) {
                    occSumValue = occSumValue.add(record.getAmount());
                }
                occRecordValueMap.put(key, occSumValue);
            }

            for (Map.Entry<String, BigDecimal> entry : occRecordValueMap.entrySet()) {
                // 按分组
                String key = entry.getKey();
                // 分组金额
                BigDecimal occSum = entry.getValue();
                // 分组金额不为0时，写入冲减记录
                if (occSum.compareTo(BigDecimal.ZERO) != 0 && occRecordMap.get(key) != null) {
                    // 取第一个就行，旨在占用成员
                    BgControlRecord record = occRecordMap.get(key).get(0);
                    // The offset record copies the first record's members, gets a fresh id and the
                    // current trace id, and references the bill itself as an execution write-off.
                    BgControlRecord tmpRecord = BgControlRecord.createFromControlParam(record, createTime, this.getParameter().getOperation());
                    tmpRecord.setId(DBServiceHelper.genGlobalLongId());
                    tmpRecord.setRefBizId(this.getParameter().getBizId());
                    if (StringUtils.isNotEmpty(tmpRecord.getEntryId())) {
                        tmpRecord.setRefEntryId(tmpRecord.getEntryId());
                    }
                    tmpRecord.setAmount(occSum.negate());
                    tmpRecord.setRequestId(RequestContext.get().getTraceId());
                    tmpRecord.setOccType(BgControlRecord.OccupationType.WOOCC.getNumber());
                    tmpRecord.setWriteOffType("Execute");
                    // 占用期间
                    if (record.getBizModel().isEBByModel()) {
                        tmpRecord.setOccPeriod(record.getMember(SysDimensionEnum.Period.getNumber()));
                    } else {
                        tmpRecord.setOccPeriod(record.getMember(SysDimensionEnum.BudgetPeriod.getNumber()));
                    }

                    // currRecords lets calc fold this release into the balance totals.
                    if (currRecords != null) {
                        currRecords.add(tmpRecord);
                    }
                    this.getBgControlRecords().add(tmpRecord);
                }
            }
        }
        BgControlLogUtils.info(getStats(), true,mystats.toString());
    }

    /**
     * The record's occupation period, when set, overrides the period read from its dimension
     * member.
     */
    private String getPeriodNumberByBgControlRecord(BgControlRecord _record){
        String periodNumber;
        if (_record.getBizModel().isEBByModel()) {
            periodNumber = _record.getMemberNumber(SysDimensionEnum.Period.getNumber());
        } else {
            periodNumber = _record.getMemberNumber(SysDimensionEnum.BudgetPeriod.getNumber());
        }
        // 占用期间
        if (_record.getOccPeriod() != null) {
            periodNumber = _record.getOccPeriodNumber();
        }
        return periodNumber;
    }

    /**
     * Records with the same model and period number overwrite earlier entries, so the last record
     * seen supplies the member.
     */
    private Map<String, Member> getPeriodMemberMap(Collection<BgControlRecord> records) {
        Map<String, Member> periodMemberMap = new HashMap<>(records.size());
        if (records != null) {
            for (BgControlRecord record : records) {
                String periodNumberKey;
                if (record.getBizModel().isEBByModel()) {
                    periodNumberKey = SysDimensionEnum.Period.getNumber();
                } else {
                    periodNumberKey = SysDimensionEnum.BudgetPeriod.getNumber();
                }
                Member member = record.getMember(periodNumberKey);
                if (member != null) {
                    periodMemberMap.put(record.getBizModel().getId() + "!" + member.getNumber(), member);
                }
            }
        }
        return periodMemberMap;
    }

    /**
     * Looks up deductible occupation by bill key, member key and period. The Execute change type
     * in the key is replaced by Occupation so that an execution item finds the occupation it
     * consumes. A missing level or a null period gives null.
     */
    private ControlOccValue calcOccValue(IControlParam param, String bizId, String period,
                                         Map<String, Map<String, Map<String, ControlOccValue>>> periodMap) {
        if (param == null || periodMap == null || periodMap.get(bizId) == null || period == null) {
            return null;
        }
        Map<String, Map<String, ControlOccValue>> memberValueMap = periodMap.get(bizId);
        String memberKey = param.getMemberKey(false, true, param.getBizModel().getDimensions());
        // 需要将执行占用的变化类型改为占用
        String exeKey = new StringBuilder().append(SysDimensionEnum.ChangeType.getNumber()).append("_").append("Execute").toString();
        String occKey = new StringBuilder().append(SysDimensionEnum.ChangeType.getNumber()).append("_").append("Occupation").toString();
        memberKey = memberKey.replaceAll(exeKey, occKey);

        if (memberKey != null && memberValueMap.get(memberKey) != null) {
            Map<String, ControlOccValue> periodValues = memberValueMap.get(memberKey);
            if (periodValues.get(period) != null) {
                return periodValues.get(period);
            }
        }
        return null;
    }

    /**
     * 控制方案对应记录范围的期间，当前期间排在首位
     * @param controlParam
     * @return
     */
    private List<String> calcPeriodRange(IControlParam controlParam) {
        // Takes the second element of each control period pair as a period number, and duplicates
        // collapse in the set. Example: a range of P01, P02 and P03 with current period P02 gives
        // P02, P01, P03. Without a current period the list starts with null, which calcOccValue
        // skips.
        Set<String> periodRange = new HashSet<>();
        if (controlParam == null) {
            return new ArrayList<>();
        }
        if (controlParam.getBgPeriod() != null) {
            for (List<String> periods : controlParam.getBgPeriod()) {
                periodRange.add(periods.get(1));
            }
        }
        String currperiod = controlParam.getPeriod(false) != null ? controlParam.getPeriod(false).getNumber() : null;
        if (currperiod != null) {
            periodRange.remove(currperiod);
        }
        List<String> sortPeriodRange = new ArrayList<>(periodRange);
        Collections.sort(sortPeriodRange);
        sortPeriodRange.add(0, currperiod);
        return sortPeriodRange;
    }

    /**
     * 是否已存在本单的预占用记录
     *
     * @param records
     * @return
     */
    protected boolean hasCurrOccupation(Collection<BgControlRecord> records) {
        // True when any loaded record of this bill has change type Occupation, with or without a
        // reference bill.
        if (records == null || records.isEmpty()) {
            return false;
        }
        for (BgControlRecord record : records) {
            if (this.getParameter().getBizId().equals(record.getBizId()) &&
                    "Occupation".equals(record.getMemberNumber(SysDimensionEnum.ChangeType.getNumber()))) {
                return true;
            }
        }
        return false;
    }

    protected void occupationRequestByEntry(Collection<IControlParam> executes, Collection<String> bizIds,
                                            Collection<BgControlRecord> records) {

    }

    /**
     * 计算与历史记录的差额（写入差额至预算占用/执行占用记录上）
     *
     * @param records
     * @param addNewRecords
     * @param isOcc
     */
    protected void diffCalControlRecod(Collection<BgControlRecord> records, List<BgControlRecord> addNewRecords,
                                       Boolean deductByEntry, Boolean isOcc) {
        // Review case: turns new records into differences against the bill's history so that only
        // changes are saved, deletes history that no longer appears, and sets each item's amend to
        // its difference.
        List<BgControlRecord> dValueRecords = new ArrayList<>(16);

        // Entry-level comparison needs entry ids everywhere. Any own history record without an
        // entry id (empty or 0), any new occupation without one, or any new write-off without a
        // reference entry switches to comparison by budget key.
        if (records.stream()
                .anyMatch(k -> this.parameter.getBizId().equals(k.getBizId()) &&
                        (StringUtils.isEmpty(k.getEntryId()) || "0".equals(k.getEntryId())))
                ||
                addNewRecords.stream().anyMatch(k -> StringUtils.isEmpty(k.getRefBizId()) && (StringUtils.isEmpty(k.getEntryId()) || "0".equals(k.getEntryId()))
                        || (StringUtils.isNotEmpty(k.getRefBizId()) && StringUtils.isEmpty(k.getRefEntryId())))
        ) {
            deductByEntry = false;
        }

        // Entry branch: own occupations and self write-offs are grouped by model, bill and entry,
        // and each new occupation is compared with its group.
        if (deductByEntry) {// 按分录计算差额
            // 获取本单的所有自身执行占用核销记录
            Map<String, List<BgControlRecord>> selfWriteOffs =
                    records.stream()
                            .filter(k -> StringUtils.isNotEmpty(k.getRefBizId()) && this.parameter.getBizId().equals(k.getRefBizId()) && k.isOccExe(isOcc))
                            .collect(Collectors.groupingBy(k -> k.getBizModel().getKey() + "#" + k.getRefBizId() + "#" + k.getRefEntryId()));
            // 历史占用分组
            Map<String, List<BgControlRecord>> occgroupingByEntryId =
                    records.stream()
                            .filter(k -> this.parameter.getBizId().equals(k.getBizId()) && StringUtils.isEmpty(k.getRefBizId()) && k.isOccExe(isOcc))
                            .collect(Collectors.groupingBy(k -> k.getBizModel().getKey() + "#" + k.getBizId() + "#" + k.getEntryId()));
            Set<BgControlRecord> addOccRecords = addNewRecords.stream()
                    .filter(k -> this.parameter.getBizId().equals(k.getBizId()) && StringUtils.isEmpty(k.getRefBizId()) && k.isOccExe(isOcc))
                    .collect(Collectors.toSet());

            // 获取历史占用金额差额
            for (BgControlRecord newRecord : addOccRecords) {
                // History of the same entry with the same member key sums to the earlier amount,
                // while history of that entry under another key is marked deleted and negated.
                // Example: history 100 and new 130 give a difference record of 30.
                if (occgroupingByEntryId.containsKey(newRecord.getBizModel().getKey() + "#" + newRecord.getBizId() + "#" + newRecord.getEntryId())) {
                    List<BgControlRecord> addrecords = occgroupingByEntryId.get(newRecord.getBizModel().getKey() + "#" + newRecord.getBizId() + "#" + newRecord.getEntryId());
                    BigDecimal hisAmount = BigDecimal.ZERO;
                    List<BgControlRecord> delEntrys = new ArrayList<>(16);

                    for (BgControlRecord oldrecord : addrecords) {
                        if (oldrecord.getMemberKey().equals(newRecord.getMemberKey())) {// 分录ID+预算数据都匹配则取历史占用金额
                            hisAmount = hisAmount.add(oldrecord.getAmount());
                        } else {// 不同预算数据等于已删除记录
                            oldrecord.setIsDel(true);
                            oldrecord.setAmount(oldrecord.getAmount().negate());
                            delEntrys.add(oldrecord);
                        }
                    }
                    // Once the entry has been written off by the bill itself, it may not move to
                    // another budget key, and the new amount plus the write-offs must not fall
                    // below zero. Example: a new amount of 50 with write-offs of -80 throws.
                    if (selfWriteOffs.containsKey(newRecord.getBizModel().getKey() + "#" + newRecord.getBizId() + "#" + newRecord.getEntryId())) {// 存在自身核销
                        // 本单已经核销了，不能修改分录
                        if (!delEntrys.isEmpty()) {
                            ControlException.errorDelEntryCheck();
                        }
                        // 核销金额大于预占用金额不支持
                        BigDecimal writeOffAmounts = selfWriteOffs.get(newRecord.getBizModel().getKey() + "#" + newRecord.getBizId() + "#" + newRecord.getEntryId()).stream()
                                .map(BgControlRecord::getAmount)
                                .reduce(BigDecimal.ZERO, BigDecimal::add);
                        if (writeOffAmounts != null && newRecord.getAmount().add(writeOffAmounts).compareTo(BigDecimal.ZERO) < 0) {
                            ControlException.errorAmountCheck(isOcc);
                        }

                    }
                    if (newRecord.getAmount().compareTo(hisAmount) != 0) {
                        newRecord.setAmount(newRecord.getAmount().subtract(hisAmount));
                        newRecord.setOccType(isOcc ? BgControlRecord.OccupationType.REVOCC.getNumber() : BgControlRecord.OccupationType.REVEXEC.getNumber());
                        dValueRecords.add(newRecord);
                    }
                    if (!delEntrys.isEmpty()) {
                        dValueRecords.addAll(delEntrys);
                    }
                } else {
                    // A new entry with no history is saved whole.
                    dValueRecords.add(newRecord);
                }
            }

            // 核销金额
            Set<BgControlRecord> addWriteOffRecords = addNewRecords.stream()
                    .filter(k -> this.parameter.getBizId().equals(k.getBizId()) && StringUtils.isNotEmpty(k.getRefBizId()))
                    .collect(Collectors.toSet());
            // 历史核销分组map（源头单+分录+核销类型）
            Map<String, List<BgControlRecord>> writeOffgroupingByEntryId =
                    records.stream()
                            .filter(k -> this.parameter.getBizId().equals(k.getBizId()) && StringUtils.isNotEmpty(k.getRefBizId()))
                            .collect(Collectors.groupingBy(k -> k.getBizModel().getKey() + "#" + k.getRefBizId() + "#" + k.getRefEntryId() + "#" + k.getWriteOffTypeOrDefault()));

            // 获取历史核销金额差额
            for (BgControlRecord newRecord : addWriteOffRecords) {
                // Write-offs are compared per model, source bill, source entry and write-off type,
                // in the same way as occupations.
                if (writeOffgroupingByEntryId.containsKey(newRecord.getBizModel().getKey() + "#" + newRecord.getRefBizId() + "#" + newRecord.getRefEntryId() + "#" + newRecord.getWriteOffTypeOrDefault())) {
                    BigDecimal hisWriteOffAmount = BigDecimal.ZERO;
                    List<BgControlRecord> delEntrys = new ArrayList<>(16);
                    List<BgControlRecord> hisWriteOffs = writeOffgroupingByEntryId.getOrDefault(newRecord.getBizModel().getKey() + "#" + newRecord.getRefBizId() + "#" + newRecord.getRefEntryId() + "#" + newRecord.getWriteOffTypeOrDefault(), new ArrayList<>());

                    for (BgControlRecord hisWriteOff : hisWriteOffs) {// 取记录所有核销金额
                        if (hisWriteOff.getMemberKey().equals(newRecord.getMemberKey())) {
                            hisWriteOffAmount = hisWriteOffAmount.add(hisWriteOff.getAmount());
                        } else {// 不同的都删除
                            hisWriteOff.setIsDel(true);
                            hisWriteOff.setAmount(hisWriteOff.getAmount().negate());
                            delEntrys.add(hisWriteOff);
                        }
                    }
                    if (newRecord.getAmount().compareTo(hisWriteOffAmount) != 0) {
                        newRecord.setAmount(newRecord.getAmount().subtract(hisWriteOffAmount));
                        newRecord.setOccType(isOcc ? BgControlRecord.OccupationType.REVOCC.getNumber() : BgControlRecord.OccupationType.REVEXEC.getNumber());
                        dValueRecords.add(newRecord);
                    }
                    if (!delEntrys.isEmpty()) {// 删除历史
                        dValueRecords.addAll(delEntrys);
                    }
                } else {
                    dValueRecords.add(newRecord);
                }
            }

            // 标准控制或允许删除分录时，删除新记录中不存在的历史记录
            if (this.parameter.getControlManager().isStandard() || this.getParameter().getControlManager().isDelentry()) {
                // 历史占用
                for (Map.Entry<String, List<BgControlRecord>> recordEntry : occgroupingByEntryId.entrySet()) {
                    // Under standard control or allowed entry deletion, history groups absent from
                    // the new records are deleted. An occupation entry that its own bill has
                    // already written off throws instead.
                    if (addOccRecords.stream().noneMatch(k -> recordEntry.getKey().equals(k.getBizModel().getKey() + "#" + k.getBizId() + "#" + k.getEntryId()))) {
                        recordEntry.getValue().forEach(k -> {
                            if (records.stream().anyMatch(n -> StringUtils.isNotEmpty(n.getRefBizId()) && this.parameter.getBizId().equals(n.getRefBizId()) && n.getEntryId().equals(k.getEntryId()))) {
                                ControlException.errordeleteWriteoffs();
                            }
                            k.setIsDel(true);
                            k.setAmount(k.getAmount().negate());
                        });
                        dValueRecords.addAll(recordEntry.getValue());
                    }
                }
                // 历史核销
                for (Map.Entry<String, List<BgControlRecord>> recordEntry : writeOffgroupingByEntryId.entrySet()) {
                    if (addWriteOffRecords.stream().noneMatch(k -> recordEntry.getKey().equals(k.getBizModel().getKey() + "#" + k.getRefBizId() + "#" + k.getRefEntryId() + "#" + k.getWriteOffTypeOrDefault()))) {
                        recordEntry.getValue().forEach(k -> {
                            k.setIsDel(true);
                            k.setAmount(k.getAmount().negate());
                        });
                        dValueRecords.addAll(recordEntry.getValue());
                    }
                }
            }

            // 更新控制参数的差额
            if (!dValueRecords.isEmpty()) {
                HashSet<String> hasMerged = new HashSet<>(16);//相同的bizid(源头单或单据)要扣减多个预算
                // Each item takes the sum of the difference records of its model and entry.
                // Occupation items use records without a reference or with an occupation period;
                // write-off items use records of their source bill without one. Items with no
                // match keep their current amend in this branch.
                for (IControlParam controlParam : this.controlParams) {
                    if (!controlParam.isWriteOffs()) {
                        Set<BgControlRecord> amendRecords = dValueRecords.stream()
                                .filter(k -> k.getBizModel().getKey().equals(controlParam.getBizModel().getKey()) &&
                                        k.getEntryId().equals(controlParam.getEntryId()) &&
                                        (StringUtils.isEmpty(k.getRefBizId()) || (StringUtils.isNotEmpty(k.getRefBizId()) && k.getOccPeriodId() != null && k.getOccPeriodId() != 0)))
                                .collect(Collectors.toSet());
                        if (amendRecords != null && !amendRecords.isEmpty()) {
                            BigDecimal mergeAmend = amendRecords.stream()
                                    .map(BgControlRecord::getAmount)
                                    .reduce(BigDecimal.ZERO, BigDecimal::add);
                            controlParam.setAmend(mergeAmend);
                        }
                    } else {// 核销
                        Set<BgControlRecord> amendRecords = dValueRecords.stream()
                                .filter(k -> k.getBizModel().getKey().equals(controlParam.getBizModel().getKey()) &&
                                        k.getEntryId().equals(controlParam.getEntryId()) &&
                                        StringUtils.isNotEmpty(k.getRefBizId()) &&
                                        k.getRefBizId().equals(controlParam.getRefBizId()) &&// 源头单
                                        (k.getOccPeriodId() == null || k.getOccPeriodId() == 0))// 无占用期间
                                .collect(Collectors.toSet());
                        if (amendRecords != null && !amendRecords.isEmpty()) {
                            BigDecimal mergeAmend = amendRecords.stream()
                                    .map(BgControlRecord::getAmount)
                                    .reduce(BigDecimal.ZERO, BigDecimal::add);
                            controlParam.setAmend(mergeAmend);
                            hasMerged.add(controlParam.getRefBizId() + "#" + controlParam.getAcMemberKey());//核销时用
                        }
                    }
                }
                this.getBgControlRecords().addAll(dValueRecords);
            } else {
                // With no differences, nothing is saved and every item's amend becomes zero, so
                // the unchanged bill adds nothing to the balance.
                controlParams.forEach(k -> k.setAmend(BigDecimal.ZERO));
            }

        } else {// 按照预算数据计算占用差额
            // 获取本单的所有历史执行占用记录
            Map<String, List<BgControlRecord>> historyOccRecords =
                    records.stream()
                            .filter(k -> this.parameter.getBizId().equals(k.getBizId()) && StringUtils.isEmpty(k.getRefBizId()) && k.isOccExe(isOcc))
                            .collect(Collectors.groupingBy(k -> k.getMemberKey()));
            // 获取本单的所有自身执行占用核销记录
            Map<String, List<BgControlRecord>> selfWriteOffs =
                    records.stream()
                            .filter(k -> StringUtils.isNotEmpty(k.getRefBizId()) && this.parameter.getBizId().equals(k.getRefBizId()))
                            .collect(Collectors.groupingBy(k -> BgControlUtils.getWriteOffKey(k)));

            // 获取历史占用金额差额
            for (Map.Entry<String, List<BgControlRecord>> currRecord : historyOccRecords.entrySet()) {
                // Key branch: own occupation history is grouped by member key and self write-offs
                // by their write-off key. New own occupations under the same key are summed and
                // compared with the history sum. Example: history 100 and new 70 give one cloned
                // record of -30.
                List<BgControlRecord> collect = addNewRecords.stream()
                        .filter(k -> k.getMemberKey().equals(currRecord.getKey()) && StringUtils.isEmpty(k.getRefBizId()))
                        .collect(Collectors.toList());
                // 历史记录已存在
                if (!collect.isEmpty()) {
                    // 合计历史金额与新金额，按差额写入
                    BigDecimal historyAmount = currRecord.getValue().stream()
                            .map(BgControlRecord::getAmount)
                            .reduce(BigDecimal.ZERO, BigDecimal::add);
                    BigDecimal newAmount = collect.stream()
                            .map(BgControlRecord::getAmount)
                            .reduce(BigDecimal.ZERO, BigDecimal::add);
                    // Same rule as the entry branch: the new amount plus the bill's own write-offs
                    // under this key must not go below zero.
                    if (selfWriteOffs.containsKey(currRecord.getKey())) {// 存在自身核销
                        BigDecimal writeOffAmounts = selfWriteOffs.get(currRecord.getKey()).stream()
                                .map(BgControlRecord::getAmount)
                                .reduce(BigDecimal.ZERO, BigDecimal::add);
                        // 核销金额大于预占用金额不支持
                        if (writeOffAmounts != null && newAmount.add(writeOffAmounts).compareTo(BigDecimal.ZERO) < 0) {
                            ControlException.errorAmountCheck(isOcc);
                        }

                    }
                    if (newAmount.compareTo(historyAmount) != 0) {
                        BgControlRecord addNewRecord = collect.get(0).getClone();
                        addNewRecord.setOnlyCheck(false);
                        addNewRecord.setAmount(newAmount.subtract(historyAmount));
                        addNewRecord.setOccType(isOcc ? BgControlRecord.OccupationType.REVOCC.getNumber() : BgControlRecord.OccupationType.REVEXEC.getNumber());
                        dValueRecords.add(addNewRecord);
                    }
                } // 标准控制或允许删除分录时，删除历史记录
                else if (this.parameter.getControlManager().isStandard() || this.getParameter().getControlManager().isDelentry()) {
                    // Under standard control or allowed entry deletion, history keys missing from
                    // the new records are deleted. A key already written off by its own bill
                    // throws.
                    currRecord.getValue().forEach(k -> {
                        if (records.stream().anyMatch(n -> StringUtils.isNotEmpty(n.getRefBizId()) && k.getBizId().equals(n.getRefBizId()) && BgControlUtils.getWriteOffKey(n).equals(k.getMemberKey()))) {
                            ControlException.errordeleteWriteoffs();
                        }
                        k.setIsDel(true);
                        k.setAmount(k.getAmount().negate());
                    });
                    dValueRecords.addAll(currRecord.getValue());
                }
            }

            // 历史核销记录
            Map<String, List<BgControlRecord>> historyWriteOffRecords = records.stream()
                    .filter(k -> this.parameter.getBizId().equals(k.getBizId()) && StringUtils.isNotEmpty(k.getRefBizId()))
                    .collect(Collectors.groupingBy(k -> k.getRefBizId() + "#" + k.getWriteOffTypeOrDefault() + "#" + k.getMemberKey()));

            // 获取历史核销金额差额
            for (Map.Entry<String, List<BgControlRecord>> currRecord : historyWriteOffRecords.entrySet()) {
                // 新记录中与历史核销key相同的记录
                List<BgControlRecord> collect = addNewRecords.stream()
                        .filter(k -> StringUtils.isNotEmpty(k.getRefBizId()) &&
                                (k.getRefBizId() + "#" + k.getWriteOffTypeOrDefault() + "#" + k.getMemberKey()).equals(currRecord.getKey()))
                        .collect(Collectors.toList());
                // 历史记录已存在
                if (!collect.isEmpty()) {
                    // History write-offs are grouped by source bill, write-off type and member key
                    // and compared with new records of the same key.
                    BigDecimal historyAmount = currRecord.getValue().stream()
                            .map(BgControlRecord::getAmount)
                            .reduce(BigDecimal.ZERO, BigDecimal::add);
                    BigDecimal newAmount = collect.stream()
                            .map(BgControlRecord::getAmount)
                            .reduce(BigDecimal.ZERO, BigDecimal::add);

                    // Example: an earlier write-off of 50 and a new one of 65 give a WOOCC record
                    // of 15.
                    if (newAmount.compareTo(historyAmount) != 0) {
                        BgControlRecord addNewRecord = collect.get(0).getClone();
                        addNewRecord.setAmount(newAmount.subtract(historyAmount));
                        addNewRecord.setOccType(BgControlRecord.OccupationType.WOOCC.getNumber());
                        dValueRecords.add(addNewRecord);
                    }
                } // 标准控制或允许删除分录时，删除历史核销
                else if (this.parameter.getControlManager().isStandard() || this.getParameter().getControlManager().isDelentry()) {
                    // Deleted history write-offs go straight into bgControlRecords, not into the
                    // difference list, so they reach the amends only through the deleted-record
                    // scan below.
                    currRecord.getValue().forEach(k -> {
                        boolean isDel = false;
                        // 核销类型与本次控制方式一致时删除
                        if (this.parameter.getControlManager().isOccupation() ?
                                k.getWriteOffTypeOrDefault().equals("Occupation") : k.getWriteOffTypeOrDefault().equals("Execute")) {
                            isDel = true;
                        }
                        // Scheme and non-scheme write-offs of the same source bill replace each
                        // other: an old one of either kind is deleted when a new record of the
                        // other kind exists for that bill and source.
                        if (k.getWriteOffType().startsWith("writeoffscheme")) {
                            // 方案核销，存在同源头单的非方案核销新增记录时删除
                            if (addNewRecords.stream().anyMatch(j -> j.getBizModel().getKey().equals(k.getBizModel().getKey())
                                    && j.getBizId().equals(k.getBizId()) && k.getRefBizId().equals(j.getRefBizId())
                                    && !j.getWriteOffType().startsWith("writeoffscheme"))) {
                                isDel = true;
                            }
                        } else {
                            // 非方案核销，存在同源头单的方案核销新增记录时删除
                            if (addNewRecords.stream().anyMatch(j -> j.getBizModel().getKey().equals(k.getBizModel().getKey())
                                    && j.getBizId().equals(k.getBizId()) && k.getRefBizId().equals(j.getRefBizId())
                                    && j.getWriteOffType().startsWith("writeoffscheme"))) {
                                isDel = true;
                            }
                        }

                        // 方案执行核销的源头单已不在本次核销控制项中时删除
                        if ("writeoffschemeExecute".equals(k.getWriteOffType())
                                && "Execute".equals(k.getMemberNumber(SysDimensionEnum.ChangeType.getNumber()))
                                && this.parameter.getControlManager().isExecute()
                                && controlParams.stream().noneMatch(l -> k.getBizModel().getKey().equals(l.getBizModel().getKey()) && l.isWriteOffs() && k.getRefBizId().equals(l.getRefBizId()))) {
                            // A scheme execution write-off whose source bill no longer appears
                            // among this call's write-off items is deleted during execution.
                            isDel = true;
                        }

                        if (isDel) {
                            k.setIsDel(true);
                            k.setAmount(k.getAmount().negate());
                            this.getBgControlRecords().add(k);
                        }
                    });
                }
            }

            // New records whose key has no history are saved in full when non-zero.
            for (BgControlRecord newrecord : addNewRecords) {
                // 只处理历史[不存在]的占用或执行占用金额
                if ((StringUtils.isEmpty(newrecord.getRefBizId()) && !historyOccRecords.containsKey(newrecord.getMemberKey()))
                        || (StringUtils.isNotEmpty(newrecord.getRefBizId())
                        && !historyWriteOffRecords.containsKey(newrecord.getRefBizId() + "#" + newrecord.getWriteOffTypeOrDefault() + "#" + newrecord.getMemberKey()))
                ) {
                    if (newrecord.getAmount().compareTo(BigDecimal.ZERO) != 0) {
                        dValueRecords.add(newrecord);
                    }
                }
            }

            // 更新控制参数的差额
            if (!dValueRecords.isEmpty()) {
                // hasMerged gives the first item of a key the whole difference and later items of
                // that key zero, so a shared total is counted once. Example: two rows on one key
                // with a difference of 40 get 40 and 0.
                HashSet<String> hasMerged = new HashSet<>(16);//相同的bizid(源头单或单据)要扣减多个预算
                for (IControlParam controlParam : this.controlParams) {
                    String ignChangeTypeKey = BgControlUtils.getMemberKey(controlParam, false, true, false,
                            controlParam.getBizModel().getDimensions());// 忽略变化类型的key
                    if (!controlParam.isWriteOffs()) {
                        Set<BgControlRecord> amendRecords = dValueRecords.stream()
                                .filter(
                                        k -> ignChangeTypeKey != null &&
                                                ignChangeTypeKey.equals(BgControlUtils.getMemberKey(k, true, false, k.getBizModel().getDimensions())) &&
                                                (StringUtils.isEmpty(k.getRefBizId()) || (StringUtils.isNotEmpty(k.getRefBizId()) && k.getOccPeriodId() != null && k.getOccPeriodId() != 0)))
                                .collect(Collectors.toSet());
                        // 已删除的带占用期间的核销记录也计入差额，避免重复扣减
                        Set<BgControlRecord> delRecords = this.getBgControlRecords().stream()
                                .filter(k -> k.isDel() && ignChangeTypeKey.equals(BgControlUtils.getMemberKey(k, true, false, k.getBizModel().getDimensions())))
                                .filter(k -> StringUtils.isNotEmpty(k.getRefBizId()) && k.getOccPeriodId() != null && k.getOccPeriodId() != 0)
                                .collect(Collectors.toSet());
                        // These deleted records are read from bgControlRecords, because the
                        // history write-off deletion above placed them there rather than in the
                        // difference list.
                        if (delRecords != null && !delRecords.isEmpty()) {
                            amendRecords.addAll(delRecords);
                        }
                        if (amendRecords != null && !amendRecords.isEmpty()) {
                            if (!hasMerged.contains(ignChangeTypeKey)) { // 没有处理过该预算数据，才处理
                                BigDecimal mergeAmend = amendRecords.stream()
                                        .map(BgControlRecord::getAmount)
                                        .reduce(BigDecimal.ZERO, BigDecimal::add);
                                controlParam.setAmend(mergeAmend);
                                hasMerged.add(ignChangeTypeKey);
                            } else {
                                controlParam.setAmend(BigDecimal.ZERO);
                            }
                        } else {
                            controlParam.setAmend(BigDecimal.ZERO);
                        }
                    } else {// 核销
                        // A write-off item sums the difference records of its source bill and key
                        // that have no occupation period, once per source bill and key
                        // combination.
                        Set<BgControlRecord> amendRecords = dValueRecords.stream()
                                .filter( // 通过源头单（核销的目标单）
                                        k -> StringUtils.isNotEmpty(k.getRefBizId()) &&
                                                k.getRefBizId().equals(controlParam.getRefBizId()) &&
                                                ignChangeTypeKey != null &&
                                                ignChangeTypeKey.equals(BgControlUtils.getMemberKey(k, true, false, k.getBizModel().getDimensions())) &&
                                                (k.getOccPeriodId() == null || k.getOccPeriodId() == 0))// 无占用期间
                                .collect(Collectors.toSet());
                        if (amendRecords != null && !amendRecords.isEmpty()) {
                            if (!hasMerged.contains(controlParam.getRefBizId() + "#" + controlParam.getAcMemberKey())) { // 没有处理过该核销数据，才处理
                                BigDecimal mergeAmend = amendRecords.stream()
                                        .map(BgControlRecord::getAmount)
                                        .reduce(BigDecimal.ZERO, BigDecimal::add);
                                controlParam.setAmend(mergeAmend);
                                hasMerged.add(controlParam.getRefBizId() + "#" + controlParam.getAcMemberKey());//核销时用
                            } else {
                                controlParam.setAmend(BigDecimal.ZERO);
                            }
                        } else {
                            controlParam.setAmend(BigDecimal.ZERO);
                        }
                    }
                }
                this.getBgControlRecords().addAll(dValueRecords);
            } else {
                controlParams.forEach(k -> k.setAmend(BigDecimal.ZERO));
            }
        }
    }

    /**
     * 核销时，扣除本单已有的相同【源头单+分录+预算数据】核销记录金额
     *
     * @param cps 本次参与余额检查的控制参数
     * @param records
     * @param addNewRecords
     */
    private void secondWriteOffs(Collection<IControlParam> cps, Collection<BgControlRecord> records, List<BgControlRecord> addNewRecords) {
        // For each write-off item, sums the bill's earlier write-off records with the same source
        // bill, budget key ignoring change type, and entry, then lowers the first matching new
        // record by that sum.
        for (IControlParam controlParam : cps) {
            if (controlParam.isWriteOffs()) {
                String ignChangeTypeKey = BgControlUtils.getMemberKey(controlParam, false, true, false,
                        controlParam.getBizModel().getDimensions());// 忽略变化类型的key
                // Example: an earlier write-off of 30 and a new one of 50 leave a new record of 20
                // with amend 20; an earlier 50 and a new 50 remove the new record.
                Set<BgControlRecord> collect = records.stream()
                        .filter(k -> k.getBizId().equals(this.getParameter().getBizId()) &&
                                StringUtils.isNotEmpty(k.getRefBizId()) &&
                                k.getRefBizId().equals(controlParam.getRefBizId()) &&
                                ignChangeTypeKey.equals(BgControlUtils.getMemberKey(k, true, false, k.getBizModel().getDimensions())) &&
                                k.getEntryId() != null &&
                                k.getEntryId().equals(controlParam.getEntryId()))
                        .collect(Collectors.toSet());
                if (collect != null && !collect.isEmpty()) {
                    // 累加金额
                    BigDecimal amount = collect.stream().map(AbstractBgControlRecord::getAmount)
                            .reduce(BigDecimal.ZERO, BigDecimal::add);
                    Iterator<BgControlRecord> iterator = addNewRecords.iterator();
                    while (iterator.hasNext()) {
                        BgControlRecord rd = iterator.next();
                        if (StringUtils.isNotEmpty(rd.getRefBizId()) &&
                                rd.getRefBizId().equals(controlParam.getRefBizId()) &&
                                ignChangeTypeKey.equals(BgControlUtils.getMemberKey(rd, true, false, rd.getBizModel().getDimensions())) &&
                                rd.getEntryId() != null &&
                                rd.getEntryId().equals(controlParam.getEntryId())) {
                            controlParam.setAmend(rd.getAmount().subtract(amount));
                            if (rd.getAmount().compareTo(amount) == 0) {// 相等，抵消为0
                                iterator.remove();
                            } else {
                                rd.setAmount(rd.getAmount().subtract(amount));
                            }
                            // Only the first matching new record is offset for each write-off
                            // parameter. The amend is the new amount minus the history amount,
                            // taken before the record is offset.
                            break;
                        }
                    }
                }
            }
        }
    }
}
