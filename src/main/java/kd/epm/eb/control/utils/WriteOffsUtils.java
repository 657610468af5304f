/*
 * Turns a bill's budget execution or occupation into negative write-off control parameters that
 * offset what earlier source bills still hold in the control records. The public builderParams
 * sorts the incoming parameters into per-scheme dynamic groups and one unified group keyed by
 * model key, then calls the inner builderParams for each group. For each configured source bill,
 * the inner method reads the remaining balances per model, source bill, member key and entry from
 * the control record tables (getControlBizIds). It then gets the source rows, either from a query
 * or from the caller's write-off maps, builds parameters through BgControlParamUtils, and caps
 * each negative amount at the balance left. The two accumulator maps are passed through every
 * inner call of one outer call, so offsets already made by an earlier group lower what a later
 * group may offset. verifyWriteOffs decides beforehand whether any of this applies.
 */
package kd.epm.eb.control.utils;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.resource.ControlException;
import kd.epm.eb.common.utils.BgDimensionServiceHelper;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.control.ConditionUtils;
import kd.epm.eb.control.eums.ControlTypeEnum;
import kd.epm.eb.control.face.IControlParam;
import kd.epm.eb.control.face.IControlParameter;
import kd.epm.eb.control.face.IWriteOff;
import kd.epm.eb.control.impl.model.BgControlData;
import kd.epm.eb.control.impl.model.BgControlScheme;
import kd.epm.eb.control.impl.model.WriteOff;
import kd.epm.eb.control.impl.model.WriteOffLog;

/**
 * 冲销核销
 */
public class WriteOffsUtils {

    /**
     * 核销字段，不考虑核销分录
     */
    public final static String WRITEOFF_FIELDS = "id, number, name, writeoffinfo.id, writeoffinfo.writeoffbill, writeoffinfo.writeoffbill.number, writeoffinfo.writeofftype, writeoffinfo.writeoffsourcebill, writeoffinfo.writeoffsourcebill.number, writeoffinfo.writeoffentry, writeoffinfo.writeoffentry.number, writeoffinfo.writeoffvalue, writeoffinfo.writeoffvalue.number, writeoffinfo.writeoffsourcebillentry, writeoffinfo.writeoffsourcebillentry.number";

    private static final Log log = LogFactory.getLog(WriteOffsUtils.class);

    /**
     * Returns a new instance on every call; the class has no instance fields, so any instance
     * behaves the same.
     */
    public static WriteOffsUtils get() {
        return new WriteOffsUtils();
    }

    /**
     * Default entry key for balances and offsets that are not split per entry; getControlBizIds
     * and the write-off loop both start from it, so unsplit record sums and unsplit offsets meet
     * on the same key.
     */
    private static final String noEntryID = "";

    /**
     * 是否是核销
     */
    public static boolean verifyWriteOffs(IControlParameter parameter) {
        // A write-off only ever applies to an execute or occupation submission; a null parameter
        // yields false.
        boolean isWriteOff = parameter != null
                && (parameter.getControlManager().isExecute() || parameter.getControlManager().isOccupation());
        // In custom (non-standard) mode the source rows come only from the write-off maps, so an
        // empty or null map turns the write-off off; standard mode skips this check because it
        // reads the bill object instead.
        if (isWriteOff && !parameter.getControlManager().isStandard()
                && (parameter.getWriteoffMaps() == null || parameter.getWriteoffMaps().isEmpty())) {
            isWriteOff = false;
        }
        return isWriteOff;
    }

    /**
     * 核销金额，作为负值参数，再次提交进行扣减， 正向提交插入正值。 负向提交插入负值 解决完全核销的问题
     */
    public Collection<IControlParam> builderParams(
            IControlParameter parameter,
            BgControlData controlData,
            Collection<IControlParam> executes
    ) {

        // Result list; it comes back empty when any required input is missing, and in standard
        // mode that includes the bill object, because source ids are read from it.
        Collection<IControlParam> writeoffparams = new LinkedList<>();
        if (parameter == null || (parameter.getControlManager().isStandard() && parameter.getBizObj() == null)
                || controlData == null || executes == null || executes.isEmpty()) {
            return writeoffparams;
        }

        // 动态获取
        Map<String, BgControlScheme> dynamicSchemas = new LinkedHashMap<>();
        // 先根据挂点的唯一性进行处理。
        // 非动态获取，及处理绑定了处理模型之外的。
        Set<Long> uniteModelKey = new HashSet<>();
        // 合同核销处理
        Map<String, BigDecimal> writeoffAmount = new HashMap<>(16);
        Map<String, Map<String, BigDecimal>> entrywriteoffAmount = new HashMap<>(16);
        Collection<IControlParam> dynamicExecutes = new LinkedList<>();
        Collection<IControlParam> uniteExecutes = new LinkedList<>();
        // Each usable parameter lands in exactly one group. In custom mode every parameter goes to
        // the unified group. In standard mode a parameter goes there as well when its scheme has
        // no dynamic value, no source groups or no write-off settings. Only parameters with all
        // three go to the dynamic group. Null, scheme-less and check-only parameters are dropped.
        for (IControlParam controlParam : executes) {
            if (controlParam == null // 空数据
                    || controlParam.getControlScheme() == null // 无控制方案
                    || controlParam.isOnlyCheck()) { // 如果当前数据是校验型
                continue;
            } else if (!parameter.getControlManager().isStandard()) {
                uniteModelKey.add(controlParam.getControlScheme().getBizModelKey());
                uniteExecutes.add(controlParam);
                continue;
            } else if (!controlParam.getControlScheme().isDynamicvalue() // 未启用动态获取
                    || controlParam.getControlScheme().getSourceGroups() == null // 无源头单据
                    || controlParam.getControlScheme().getSourceGroups().isEmpty()) {
                uniteModelKey.add(controlParam.getControlScheme().getBizModelKey());
                uniteExecutes.add(controlParam);
                continue;
            }
            // 以第1条数据作为参考，其他数据也维护
            if (controlParam.getControlScheme().getWriteOff() == null
                    && parameter.getDataManager() != null
                    && parameter.getDataManager().getWriteOff() != null
                    && parameter.getDataManager().getWriteOff().getBills() != null) {
                // The data manager's write-off settings are set on the scheme object itself, so
                // later parameters sharing that scheme already find them and skip this step.
                controlParam.getControlScheme().setWriteOff(parameter.getDataManager().getWriteOff());
            }

            // 无核销数据
            if (controlParam.getControlScheme().getWriteOff() == null // 无核销设定
                    || controlParam.getControlScheme().getWriteOff().getBills() == null) { // 无核销设定
                uniteModelKey.add(controlParam.getControlScheme().getBizModelKey());
                uniteExecutes.add(controlParam);
                continue;
            }
            // 方案的主键
            dynamicSchemas.put(String.valueOf(controlParam.getControlScheme().getDetailId()), controlParam.getControlScheme());
            dynamicExecutes.add(controlParam);
        }

        // Each dynamic scheme gets its own inner call over the whole dynamic list, with that
        // scheme and no model-key set; the inner call then limits itself to the scheme's model and
        // source groups.
        for (BgControlScheme controlScheme : dynamicSchemas.values()) {
            Collection<IControlParam> _controlParams = this.builderParams(parameter, controlData, dynamicExecutes, writeoffAmount,
                    entrywriteoffAmount, controlScheme, null);
            if (_controlParams != null) {
                writeoffparams.addAll(_controlParams);
            }
        }
        // The unified call runs after the dynamic ones with a null scheme and the collected model
        // keys, so its caps already include the offsets the dynamic calls added to the shared
        // maps.
        if (!uniteModelKey.isEmpty()) {
            Collection<IControlParam> _controlParams = this.builderParams(parameter, controlData, uniteExecutes, writeoffAmount,
                    entrywriteoffAmount, null, uniteModelKey);
            if (_controlParams != null) {
                writeoffparams.addAll(_controlParams);
            }
        }

        return writeoffparams;
    }

    /**
     * 核销金额，作为负值参数，再次提交进行扣减， 正向提交插入正值。 负向提交插入负值 解决完全核销的问题
     */
    public Collection<IControlParam> builderParams(
            IControlParameter parameter,
            BgControlData controlData,
            Collection<IControlParam> executes,
            Map<String, BigDecimal> writeoffAmount,//<id!memberkey,核销金额>
            Map<String, Map<String, BigDecimal>> entrywriteoffAmount,//<id!memberkey,<entryid,核销金额>>
            BgControlScheme controlScheme,
            Set<Long> uniteModelKey
    ) {
        // Trace text for this call, gathered throughout and written once near the end.
        LogStats writeLog = new LogStats("control-write-log : ");
        List<IControlParam> controlParams = new LinkedList<>();
        if (parameter == null || parameter.getDataManager() == null
                || (parameter.getControlManager().isStandard() && parameter.getBizObj() == null)
                || controlData == null || executes == null || executes.isEmpty()) {
            return controlParams;
        }
        // 单据对象
        DynamicObject bizObj = parameter.getBizObj();
        List<IControlParam> _controlParams = new LinkedList<>();
        List<Map<String, Object>> propsMap = new LinkedList<>();
        // One builder is reused for every scheme; its filters are cleared and replaced each time
        // before a query.
        OQLBuilder oqlBuilder = new OQLBuilder();
        StringBuilder memberKey = new StringBuilder();
        // Model keys that already produced parameters within the current scheme group, so each
        // model contributes at most once per group.
        Set<Long> hasSchemeKeys = new HashSet<Long>(10);
        // 临时模型
        BizModel bizModel = null;
        Map<String, Collection<BizModel>> bizModelMap = new HashMap<>(10);
        // Snapshot of model key to bill id to scheme keys for the incoming parameters, compared
        // near the end with the same snapshot of the write-off parameters.
        Map<Long, Map<Long, Set<String>>> exeNumbers = getUseControlShemeNumbers(executes);
        List<WriteOffLog> logs = new ArrayList<>(10);
        // The multi-control flag is overwritten for each source entity inside the loop, so the
        // original value is kept here and put back at the end.
        boolean isMulti = controlData.isMultiControl();
        IWriteOff writeoff = parameter.getDataManager().getWriteOff();
        // 使用该控制模型的预算模型
        Set<Long> bizModelKey = new HashSet<>(1);
        Map<String, Boolean> isWriteoffEntryMap = new HashMap<>(2);
        boolean isDeductByEntry = false;
        Map<String, String[]> defaultSetMap = new HashMap<>(2);
        // Chooses the write-off settings and the models in scope: custom mode builds them from the
        // write-off maps and uses all unified model keys, a dynamic call uses its scheme's
        // settings and model, and the unified standard call uses the passed model keys.
        if (!parameter.getControlManager().isStandard()) {
            writeoff = WriteOff.of(parameter.getWriteoffMaps());
            if (parameter.getWriteoffMaps() != null && !parameter.getWriteoffMaps().isEmpty()) {
                // 自定义方式
                long entryId = 0;
                // 单据不一定都遵循，又混合
                // 校验是否混合，值是否重复，
                // 确定是否有原单分录ID
                Set<String> entryids = new HashSet<>(10);
                for (Entry<String, List<Map<String, Object>>> entries : parameter.getWriteoffMaps().entrySet()) {
                    boolean isWriteoffEntry = true;
                    BgRegisterUtils.loadDefaultSetting(defaultSetMap, entries.getKey());
                    // Reassigned for each entity from its default settings; the source bill loop
                    // below recomputes it from the registration settings anyway.
                    isDeductByEntry = BgRegisterUtils.isDeductByEntry(defaultSetMap.get(entries.getKey()));
                    for (Map<String, Object> entry : entries.getValue()) {
                        String writeentryid = StringUtils.toNoEmptyString(entry.get("writeoffentry.id"));
                        if (StringUtils.isEmpty(writeentryid)) {
                            // One entry without an id marks its whole entity as not written off
                            // per entry.
                            isWriteoffEntry = false;
                            if (isDeductByEntry) {
                                //按分录计算可控敞口时 没有传entryId报错
                                ControlException.entryIdMustInput();
                            }
                            // 没有，自动写入一个，避免混算
                            entry.put("writeoffentry.id", String.valueOf(entryId ++));
                            continue;
                        }
                        // A supplied id that repeats is passed to the exception helper; the entry
                        // is otherwise left as it is.
                        if (entryids.contains(writeentryid)) {
                            // 重复
                            ControlException.entryIdWriteOff();
                            continue;
                        }
                        entryids.add(writeentryid);
                    }
                    // True only when every entry of this entity supplied its own id.
                    isWriteoffEntryMap.put(entries.getKey(), isWriteoffEntry);
                }
            }
            bizModelKey.addAll(uniteModelKey);
        } else if (controlScheme != null) {
            writeoff = controlScheme.getWriteOff();
            bizModelKey.add(controlScheme.getBizModelKey());
        } else if (uniteModelKey != null) {
            bizModelKey.addAll(uniteModelKey);
        }
        writeLog.add("isWriteoffEntry = " + JSONUtils.toString(isWriteoffEntryMap));
        Set<String> sourceBillIds;
        Map<Long, Map<String, Map<String, Map<String, BigDecimal>>>> sourceKeys;
        Map<String, Map<String, BigDecimal>> memberKeys;
        Map<String, Collection<BgControlScheme>> schemas;
        List<Map<String, Object>> _filterProps;
        DynamicObjectCollection writeOffEntry;
        StringBuilder entryId;
        // Nothing is built unless there is a source bill mapping; the cleanup and logging after
        // the loop still run.
        if (writeoff != null && writeoff.getBills() != null) {
            // 获取当前单据的可控分配
            queryRefBizIds(parameter, controlData);
            // Each mapping value is an array of settings for one source bill: index 0 entity
            // number, 1 source id field, 2 entry id field, 3 write-off type, 4 value field, 5
            // field that refers back to the current bill's entry.
            for (String[] writeInfo : writeoff.getBills().values()) {
                bizModelMap.clear();
                // 源单据编码
                String sourceEntityNumber = writeInfo[0];
                // 源单单据分录字段
                String sourceIdProp = writeInfo[1];

                // 源单据分录字段，不考虑分录编码
                String entryIdProp = writeInfo[2];

                // 数值
                String valueProp = writeInfo[4];

                // 占用
                boolean hasOccupation = "occupationwriteoff".equals(writeInfo[3]);

                // 默认按分录
                boolean isWriteoffEntry = true;
                // Per-entity result of the custom-mode entry check; entities not in the map stay
                // per entry by default.
                if (isWriteoffEntryMap.containsKey(sourceEntityNumber)) {
                    isWriteoffEntry = isWriteoffEntryMap.get(sourceEntityNumber);
                }
                // 申领单的申领分录引用字段，参数维护
                String _targetApplyProp = writeInfo[5];
                // Normalises to an id path, for example "applyentry" becomes "applyentry.id",
                // while a value already ending in ".id" is kept.
                if (!_targetApplyProp.endsWith(".id")) {
                    _targetApplyProp += ".id";
                }

                // The registration settings of the source entity decide per-entry deduction and
                // multi-control; if the lookup throws, the values from before stay in effect.
                try {
                    String[] props = BgRegisterUtils.queryRegisterBizUnit(sourceEntityNumber);
                    isDeductByEntry = BgRegisterUtils.isDeductByEntry(props);
                    controlData.setMultiControl(BgRegisterUtils.isMultiControl(props));
                } catch (Throwable e) {
                }

                // Per-entry write-off needs per-entry deduction; without it every entry's balance
                // is read under the default key.
                if (!isDeductByEntry) {
                    isWriteoffEntry = false;
                }

                // 数值是否是分录数据
                int index = valueProp.lastIndexOf('.');
                if (index == -1) {
                    writeLog.add("error-prop:" + valueProp);
                    continue;
                }
                String entryProp = valueProp.substring(0, index);

                // 源单据分录没有编码
                if (StringUtils.isEmpty(sourceIdProp)) {
                    writeLog.addInfo("error-entry-prop:" + sourceIdProp);
                    continue;
                }

                // Source bill ids are gathered in one of three ways: from the "id" key of each
                // write-off map in custom mode, from a header field when the field has no dot, or
                // from each row of the entry collection when the field starts with the entry
                // prefix.
                sourceBillIds = new HashSet<>(16);
                String _sourceIdProp = sourceIdProp;
                if (!parameter.getControlManager().isStandard()) {
                    if (parameter.getWriteoffMaps() != null && parameter.getWriteoffMaps().get(sourceEntityNumber) != null) {
                        for (Map<String, Object> entry : parameter.getWriteoffMaps().get(sourceEntityNumber)) {
                            sourceBillIds.add(StringUtils.toNoEmptyString(entry.get("id")));
                        }
                    }
                } else if (sourceIdProp.indexOf('.') < 0) {
                    if (bizObj.get(_sourceIdProp) != null
                            && StringUtils.isNotEmpty(bizObj.getString(_sourceIdProp))) {
                        sourceBillIds.add(bizObj.getString(_sourceIdProp));
                    }
                } else if (sourceIdProp.startsWith(entryProp)) {
                    // 分录字段
                    _sourceIdProp = transEntryProp(entryProp, sourceIdProp);
                    if (_sourceIdProp == null) {
                        writeLog.addInfo("empty-_sourceIdProp:" + _sourceIdProp);
                        continue;
                    }
                    if (bizObj.get(entryProp) != null && bizObj.get(entryProp) instanceof DynamicObjectCollection) {
                        writeOffEntry = bizObj.getDynamicObjectCollection(entryProp);
                        if (writeOffEntry != null && !writeOffEntry.isEmpty()) {
                            for (DynamicObject entry : writeOffEntry) {
                                if (StringUtils.isNotEmpty(entry.getString(_sourceIdProp))) {
                                    sourceBillIds.add(entry.getString(_sourceIdProp));
                                }
                            }
                        }
                    }
                }

                // Without source ids there are no records to offset, so this source bill is
                // skipped.
                if (sourceBillIds.isEmpty()) {
                    writeLog.addInfo("empty-sourceid:" + sourceIdProp);
                    continue;
                }
                // Field paths relative to the entry, for example "expenseentry.id" becomes "id";
                // null means the field is not within that entry.
                String _entryIdProp = transEntryProp(entryProp, entryIdProp);
                // 数值
                String _valueProp = transEntryProp(entryProp, valueProp);
                // 没有在分录获取到字段
                // "er_tripreimbursebill" 差旅报销单没有entryid
                if (StringUtils.isEmpty(_entryIdProp) && parameter.getControlManager().isStandard() && !"er_tripreimbursebill".equals(parameter.getEntityNumber())) {
                    writeLog.addInfo("error-entry-prop:" + entryIdProp);
                    continue;
                }
                if (StringUtils.isEmpty(_valueProp)) {
                    writeLog.addInfo("error-entry-prop:" + valueProp);
                    continue;
                }

                // 有勾选可控
                Object entryObj = null;
                if (!parameter.getControlManager().isStandard()) {
                    entryObj = parameter.getWriteoffMaps().get(sourceEntityNumber);
                } else {
                    entryObj = bizObj.get(entryProp);
                }
                // Only a list of entries is written off; a header-only value leaves this source
                // bill without parameters.
                if (entryObj instanceof List) {
                    // 分录核销
                    List _entries = (List) entryObj;
                    if (_entries.isEmpty()) {
                        continue;
                    }
                    //有核销记录只保留最后一条 仅自定义形态
                    if (!parameter.getControlManager().isStandard() && isWriteoffEntry) {
                        List backup = _entries;
                        _entries = new ArrayList<>(backup);
                        Map<String, Object> entryMap = new HashMap<>(_entries.size());
                        for (Object entry : _entries) {
                            WriteOffsObj obj = new WriteOffsObj(entry);
                            String entryid = obj.getString("writeoffentry.id");
                            entryMap.put(entryid, entry);
                        }
                        Iterator<Object> it = _entries.iterator();
                        while (it.hasNext()) {
                            Object entry = it.next();
                            WriteOffsObj obj = new WriteOffsObj(entry);
                            String entryid = obj.getString("writeoffentry.id");
                            if (entryMap.get(entryid) != null && entryMap.get(entryid) != entry) {
                                it.remove();
                                log.info("writeoff-remove-entryid: " + entryid);
                            }
                        }
                    }
                    // Custom mode counts both occupation and execution records; standard mode
                    // depends on the write-off type.
                    boolean isAllCt = !parameter.getControlManager().isStandard();
                    // 源单，多个对应多金额
                    Set<String> hasExecuteBizIds = new HashSet<>(10);
                    //会有正负值之和小于0，这种数据不能核销有值的数据
                    Set<String> hasNegativeOcc = new HashSet<>();
                    // Returns model key → source bill id → member key → entry id → balance, and
                    // fills hasExecuteBizIds with bills that have execution records.
                    sourceKeys = getControlBizIds(sourceBillIds, controlData, hasOccupation, isAllCt, sourceEntityNumber, parameter.getBizId(),
                            hasExecuteBizIds, isWriteoffEntry);
                    if (sourceKeys != null) {
                        // For source bills without execution, a model is marked as soon as one
                        // member key's entry balances add up below zero, for example 30 and -50
                        // give -20. Marked bill and model pairs get no offsets later.
                        for (Entry<Long, Map<String, Map<String, Map<String, BigDecimal>>>> me : sourceKeys.entrySet()) {
                            for (Entry<String, Map<String, Map<String, BigDecimal>>> be : me.getValue().entrySet()) {
                                if (hasExecuteBizIds.contains(be.getKey())) {
                                    continue;//有执行单，残差单数据不作以下判定
                                }
                                for (Entry<String, Map<String, BigDecimal>> mme : be.getValue().entrySet()) {
                                    BigDecimal value = BigDecimal.ZERO;
                                    for (BigDecimal f : mme.getValue().values()) {
                                        if (f != null) {
                                            value = value.add(f);
                                        }
                                    }
                                    if (value.compareTo(BigDecimal.ZERO) < 0) {
                                        hasNegativeOcc.add(BgControlUtils.getNegativeOccKey(be.getKey(), me.getKey()));
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    if (sourceKeys == null || sourceKeys.isEmpty()) {
                        writeLog.addInfo("writeOff-sourceKeys: is empty");
                        continue;
                    }
                    writeLog.addInfo("writeOff-sourceKeys:" + JSONUtils.toString(sourceKeys));
                    // Schemes registered for the source entity; if there are none, the exception
                    // helper is called and what earlier source bills built so far is returned.
                    schemas = BgControlSchemeUtils.query(controlData, sourceEntityNumber, false);
                    if (schemas == null || schemas.isEmpty()) {
                        ControlException.notDimensionMappingByLoanBills(sourceEntityNumber,
                                controlData.getBizModels().values(), controlData.getBizOrgUnit());
                        return controlParams;
                    }

                    // Parameters for this source bill only; they are moved to the result after
                    // capping.
                    _controlParams.clear();
                    for (Entry<String, Collection<BgControlScheme>> _schemas : schemas.entrySet()) {
                        hasSchemeKeys.clear();
                        for (BgControlScheme schema : _schemas.getValue()) {
                            // A scheme is used only if its model is in scope, that model has not
                            // produced parameters yet in this group, and the scheme is not
                            // check-only.
                            if (!bizModelKey.contains(schema.getBizModelKey()) // 未绑定模型
                                    || hasSchemeKeys.contains(schema.getBizModelKey()) // 已生成过参数
                                    || schema.isOnlyCheck() // 只控方案
                            ) {
                                continue;
                            }
                            bizModel = controlData.getBizModels().get(schema.getBizModelKey());
                            if (bizModel == null) {
                                BgControlLogUtils.info(controlData.getStats(), true, "budget-control-log : nofound-scheme=" + schema.getBizModelKey());
                                continue;
                            }
                            //由于负向单 抵消时删除了负向数据，这块循环会抵消为负的数据  循环遍历可控模型将核销后为0值的数据更新为0
                            if (//无负向敞口 被污染
                                    (parameter.getDataManager() != null
                                            && parameter.getDataManager().getNegativeOcc() != null
                                            && parameter.getDataManager().getNegativeOcc().contains(BgControlUtils.getNegativeOccKey(parameter.getBizId(), schema.getBizModelKey())))
                                            // 自定义的原单和merge的原单不是同张注册型单据
                                            || (controlScheme != null && (controlScheme.getSourceGroups() != null && !controlScheme.getSourceGroups().contains(schema.getGroupId())))
                                    // 不存在符合条件的，没必要继续查询了
                                            || sourceKeys == null || (sourceKeys.get(bizModel.getKey()) == null || sourceKeys.get(bizModel.getKey()).isEmpty())
                                    // 不是执行或占用的
                                            || (!parameter.getControlManager().isOccupation() && !parameter.getControlManager().isExecute()) //不是执行或占用提交临时方案时核销为负
                            ) {
                                continue;
                            }
                            writeLog.addInfo("writeOff-bizIds:" + JSONUtils.toString(sourceKeys));
                            Set<Long> sourceEntryIds = null;
                            // 获取分录ID
                            if (parameter.getControlManager().isStandard()) {
                                sourceEntryIds = getControlBizEntryIds(_sourceIdProp, _entryIdProp, (DynamicObjectCollection) _entries, sourceKeys.get(bizModel.getKey()).keySet());
                            }
                            BgControlRecordUtils.getCommFields(bizModel);
                            propsMap.clear();
                            oqlBuilder.builder(parameter, sourceEntityNumber, controlData, schema, false);
                            // Keeps the fields the builder chose but replaces its filters, so only
                            // the source bills with records are read.
                            oqlBuilder.getBuilder().clear();
                            // 值使用的实际的分录数值
                            oqlBuilder.getBuilder().add(new QFilter("id", "in", IDUtils.toLongs(sourceKeys.get(bizModel.getKey()).keySet())));
                            if (sourceEntryIds != null && _targetApplyProp != null) {
                                oqlBuilder.getBuilder().add(new QFilter(_targetApplyProp, "in", sourceEntryIds));
                            }
                            if (parameter.getControlManager().isStandard()) {
                                // The refer-back field is queried as well, because its value forms
                                // the entry half of the cpMap key.
                                try (DataSet ds = QueryServiceHelper.queryDataSet("queryBizBill", sourceEntityNumber, oqlBuilder.getFields() + "," + _targetApplyProp,
                                        oqlBuilder.getBuilder().toArrays(), null)) {
                                    propsMap.addAll(CommonServiceHelper.transDataSet(ds));
                                }
                            } else {
                                propsMap.addAll(_entries);
                            }

                            BgControlLogUtils.infoThread(controlData.getStats(), true, () -> JSONUtils.toString(propsMap));

                            // 全部扣减无法保证数据的正确性
                            if (StringUtils.isNotEmpty(schema.getCondition())) {
                                writeLog.addInfo(schema.getCondition());
                                _filterProps = Lists.newArrayListWithCapacity(propsMap.size());
                                final ConditionUtils utils = ConditionUtils.get();
                                ConditionUtils.QFilterEvaluator evaluator = new ConditionUtils.QFilterEvaluator();
                                for (Map<String, Object> variable : propsMap) {

                                    evaluator.setValues(variable);
                                    if (utils.run(schema.getFilter(), evaluator)) {
                                        _filterProps.add(variable);
                                    }
                                }
                                if (schema.isOnlycontrolsuit()) {
                                    propsMap.clear();
                                    // 已过滤的数据作为结果
                                    propsMap.addAll(_filterProps);
                                } else if (_filterProps.isEmpty()) {
                                    propsMap.clear();
                                }
                            }
                            if (propsMap.isEmpty()) {
                                continue;
                            }
                            // Marked only once rows remain, so a model whose rows were all
                            // filtered out can still be tried by another scheme in the same group.
                            hasSchemeKeys.add(schema.getBizModelKey());
                            if (schema.hasMapping(bizModel)) {
                                schema.loadMapping(bizModel);
                            }
                            Collection<IControlParam> _params = this.builderParams(parameter, schema, controlData, oqlBuilder.getProps(), propsMap);
                            if (_params != null) {
                                _controlParams.addAll(_params);
                            }
                        }
                        // Models that produced nothing for this group are recorded under the group
                        // key.
                        for (BizModel _bizModel : controlData.getBizModels().values()) {
                            if (!hasSchemeKeys.contains(_bizModel.getKey())) {
                                bizModelMap.computeIfAbsent(_schemas.getKey(), f -> new ArrayList<>(10)).add(_bizModel);
                            }
                        }
                    }

                    // Groups the new parameters by "sourceBillId#entryKey" and then by model key.
                    // In standard mode the entry key is the refer-back value, or nothing when
                    // there is no entry id field (key "101#"); in custom mode it is
                    // writeoffentry.id. The loop below builds the same keys from the source rows.
                    Map<String, Map<Long, List<IControlParam>>> cpMap = Maps.newHashMapWithExpectedSize(_controlParams.size());
                    for (IControlParam _controlParam : _controlParams) {
                        if (_controlParam == null || _controlParam.getBizModel() == null || _controlParam.getControlScheme() == null) {
                            continue;
                        }
                        entryId = new StringBuilder(String.valueOf(_controlParam.getPropValueMap().get("id"))).append("#");
                        if (parameter.getControlManager().isStandard()) {
                            // 有分录编码，获取申领字段的值（当前单据的分录ID）
                            if (StringUtils.isNotEmpty(_entryIdProp)) {
                                entryId.append(_controlParam.getPropValueMap().get(_targetApplyProp));
                            }
                            // 没有分录ID，暂不作处理
                        } else {
                            entryId.append(_controlParam.getPropValueMap().get("writeoffentry.id"));
                        }
                        cpMap.computeIfAbsent(entryId.toString(), f -> new HashMap<>(10))
                                .computeIfAbsent(_controlParam.getControlScheme().getBizModelKey(), f -> new ArrayList<>(10))
                                .add(_controlParam);
                    }
                    // Changes only in per-entry mode and is carried across rows; otherwise every
                    // offset uses the default entry key.
                    String writeentryId = noEntryID;
                    for (Object obj : _entries) {
                        WriteOffsObj _entry = new WriteOffsObj(obj);
                        String sourceId = _entry.getString(_sourceIdProp);
                        // 样例：1552558264016205824#1781514152892048385
                        entryId = new StringBuilder(sourceId).append("#");
                        if (parameter.getControlManager().isStandard()) {
                            // 有分录编码
                            if (StringUtils.isNotEmpty(_entryIdProp)) {
                                entryId.append(_entry.getLong(_entryIdProp));
                            }
                            // 没有分录ID，暂不作处理
                        } else if (!parameter.getControlManager().isStandard()) {
                            entryId.append(_entry.getString("writeoffentry.id"));
                        }
                        // Standard mode reads the value field and custom mode reads
                        // writeoffentry.amount; a missing or negative value counts as zero, so it
                        // can never turn into a positive offset.
                        BigDecimal value = _entry.getBigDecimal(_valueProp);
                        if (!parameter.getControlManager().isStandard()) {
                            value = _entry.getBigDecimal("writeoffentry.amount");
                        }
                        if (value == null || value.compareTo(BigDecimal.ZERO) < 0) {
                            value = BigDecimal.ZERO;
                        }
                        Map<Long, List<IControlParam>> subMap = cpMap.get(entryId.toString());
                        if (subMap == null || subMap.isEmpty()) {
                            continue;
                        }
                        for (Entry<Long, List<IControlParam>> subEntry : subMap.entrySet()) {
                            //已有负值之和小于0的数据的不再累加核销负值
                            if (hasNegativeOcc.contains(BgControlUtils.getNegativeOccKey(sourceId, subEntry.getKey()))) {
                                writeLog.addInfo("writeOff-has-negative: " + BgControlUtils.getNegativeOccKey(sourceId, subEntry.getKey()));
                                continue;
                            }
                            // Amount still to hand out for this row and model; only the even-split
                            // branch uses it up across that model's parameters.
                            BigDecimal leftOcc = value;
                            if (sourceKeys.get(subEntry.getKey()) != null && sourceKeys.get(subEntry.getKey()).containsKey(sourceId)) {
                                Iterator<IControlParam> it = subEntry.getValue().iterator();
                                while(it.hasNext()){
                                    IControlParam controlParam = it.next();
                                    if (controlParam == null || controlParam.getBizModel() == null) {
                                        continue;
                                    }
                                    memberKeys = sourceKeys.computeIfAbsent(subEntry.getKey(), f -> new HashMap<>(10)).get(sourceId);
                                    memberKey.setLength(0);
                                    Map<String, String> _fields = BgControlRecordUtils.getCommFields(controlParam.getBizModel());
                                    getMemberkey(controlData, memberKey, _fields, controlParam);
                                    // Re-targets the parameter: the reference becomes the source
                                    // bill it was built from and the bill becomes the current one.
                                    controlParam.setRefBizId(controlParam.getBizId());
                                    controlParam.setBizId(parameter.getBizId());
                                    controlParam.setBizNumber(parameter.getBizNo());
                                    // In custom mode a source bill with execution records is
                                    // offset as execution and otherwise as occupation; standard
                                    // mode follows the mapping's write-off type.
                                    if (isAllCt) {
                                        // 如果没有执行单
                                        controlParam.setControlType(!hasExecuteBizIds.contains(controlParam.getRefBizId()) ? ControlTypeEnum.OCCUPATION : ControlTypeEnum.EXECUTE);
                                    } else {
                                        controlParam.setControlType(hasOccupation ? ControlTypeEnum.OCCUPATION : ControlTypeEnum.EXECUTE);
                                    }
                                    // 核销，保证原单为0
                                    controlParam.setAmend(controlParam.getAmount());
                                    controlParam.setWriteOffs(true);
                                    controlParam.setAmount(value == null ? BigDecimal.ZERO : value.negate()); // 负值，冲抵
                                    writeLog.addInfo("writeOff-memberKey: " + memberKey);
                                    if (StringUtils.isNotEmpty(_entryIdProp) && _entry.getLong(_entryIdProp) != null) {
                                        controlParam.setEntryId(String.valueOf(_entry.getLong(_entryIdProp)));
                                    }
                                    if(isWriteoffEntry){
                                        //更新分录ID 按分录则用执行表里的分录id
                                        if(parameter.getControlManager().isStandard()){
                                            writeentryId = _entry.getString(_entryIdProp);// 分录id
                                        } else if(!parameter.getControlManager().isStandard()){
                                            writeentryId = _entry.getString("writeoffentry.id");// 分录id
                                        }
                                    }
                                    // Accumulator key "sourceId!memberKey", where memberKey looks
                                    // like "dimA@m1!dimB@m2!", matching the key format used by
                                    // getControlBizIds.
                                    String sourceIdKey = new StringBuilder(sourceId).append("!").append(memberKey).toString();
                                    BigDecimal writeoffedamount = writeoffAmount.computeIfAbsent(sourceIdKey, f -> BigDecimal.ZERO);
                                    //抵消entryId的
                                    BigDecimal entrywriteoffedamount = entrywriteoffAmount.computeIfAbsent(sourceIdKey, f -> Maps.newHashMap())
                                            .computeIfAbsent(writeentryId, f -> BigDecimal.ZERO);
                                    // 提交后剩余可控
                                    BigDecimal canWriteoffValue = memberKeys.get(memberKey.toString()) == null ? null : memberKeys.get(memberKey.toString()).get(writeentryId);
                                    BigDecimal allcanWriteoffValue = BigDecimal.ZERO;
                                    if(memberKeys.get(memberKey.toString())!=null){
                                        for (BigDecimal v : memberKeys.get(memberKey.toString()).values()) {
                                            if(v != null){
                                                allcanWriteoffValue = allcanWriteoffValue.add(v);
                                            }
                                        }
                                    }
                                    //查询之后已经发生的，因为查询之后的外部也在核销
                                    if(canWriteoffValue != null){
                                        //或者可核销额度再增加一下内部已经发生的核销（用来去减），canWriteoffValue是正的
                                        canWriteoffValue = canWriteoffValue.add(entrywriteoffedamount);
                                        allcanWriteoffValue = allcanWriteoffValue.add(writeoffedamount);

                                        if(allcanWriteoffValue.compareTo(BigDecimal.ZERO) < 0){
                                            allcanWriteoffValue = BigDecimal.ZERO;
                                        }
                                        //内外部求最小值
                                        // canWriteoffValue不能超过当前分录可控值
                                        BigDecimal cwov = canWriteoffValue.compareTo(allcanWriteoffValue) > 0 ? allcanWriteoffValue : canWriteoffValue;
                                        if(cwov.compareTo(BigDecimal.ZERO) < 0){
                                            //核销触底
                                            cwov = BigDecimal.ZERO;
                                        }

                                        //***注意这里有个坑，如果按照分录核销，会有分录数据多于执行数据的情况
                                        //如明细中100明细A 100明细B 100明细B
                                        //执行单只有A,B
                                        //take = 50
                                        //剩余占用： A= 50 B= -50
                                        //这种情况控制对象肯定不平
                                        //只有超出时的控制如果是按分录的问题
                                        //情况一：原单已经核销，部分数据已经被核销完成，此时需要为0，要不然还会重复扣减，造成扣量结果。
                                        //情况二：原单未核销，当期按分录传递，生成了部分控制数据，此时不应该对其他为生成的分录进行核销。

                                        if (StringUtils.isEmpty(_entryIdProp) && (!parameter.getControlManager().isStandard() || "er_tripreimbursebill".equals(parameter.getEntityNumber()))) {//这里主要是针对差旅报销的特殊处理，将分录核销等价成均摊核销
                                            //不能超核销,由于存在多次核销的问题,只能一直到核销完为止,所以需要在考虑前面核销的数据 这里合减或者合计
                                            //这里的核销逻辑和经过按分录数据处理的逻辑有所不同，因为这里有很多的费用分录过来只有少量分录生成了占用

                                            //调整：只有分录数据也不是一直都能保证数据的完全核销，原单存在部分核销的情况：原20已核销10，未完全核销
                                            if(leftOcc.compareTo(BigDecimal.ZERO) > 0){
                                                //需要使用占用进行核销操作
                                                if(cwov.compareTo(leftOcc) < 0){
                                                    //当前值不能全部核销所有占用
                                                    controlParam.setAmount(cwov.negate());
                                                    leftOcc = leftOcc.subtract(cwov);
                                                }else{
                                                    //当前值可以核销所有占用
                                                    controlParam.setAmount(leftOcc.negate());
                                                    leftOcc = BigDecimal.ZERO;
                                                }
                                            }else{
                                                //未找到核销的占用,移除核销
                                                controlParam.setAmount(BigDecimal.ZERO);
                                                _controlParams.remove(controlParam);
                                            }

                                        } else if (cwov.compareTo(controlParam.getAmount().negate()) < 0) {
                                            controlParam.setAmount(cwov.negate());
                                        }
                                    }else{
                                        // With no balance for this member and entry nothing can be
                                        // offset, so the parameter is zeroed and dropped.
                                        controlParam.setAmount(BigDecimal.ZERO);
                                        _controlParams.remove(controlParam);
                                    }
                                    controlParam.setAmend(controlParam.getAmount());
                                    if(isWriteoffEntry){
                                        controlParam.setEntryId(writeentryId);
                                    }
                                    // Adds the final, negative or zero, amount to both
                                    // accumulators, so the next parameter and every later inner
                                    // call see a smaller balance.
                                    writeoffAmount.put(sourceIdKey, writeoffedamount.add(controlParam.getAmount())); // 累计额
                                    entrywriteoffAmount.get(sourceIdKey).put(writeentryId, entrywriteoffedamount.add(controlParam.getAmount())); // 累计额
                                }
                            }
                        }
                    }
                    // 没有成员与之对应，废弃
                    if (!_controlParams.isEmpty()) {
                        controlParams.addAll(_controlParams);
                        //日志写入处理 统一写在 BgControlLogAddUtils.addWriteOffLogs 里
                        WriteOffLog log = new WriteOffLog();
                        log.setEntryIdProp(entryIdProp);
                        log.setTargetApplyProp(_targetApplyProp);
                        log.setSourceEntityNumber(sourceEntityNumber);
                        log.setOccupation(hasOccupation);
                        log.setSourceIdProp(sourceIdProp);
                        log.setValueProp(valueProp);
                        log.getControlParams().addAll(_controlParams);
                        logs.add(log);
                    }
                    //根据最新的参数判断控制对象是否有混合模型
                    Map<Long, Map<Long, Set<String>>> writeNumbers = getUseControlShemeNumbers(controlParams);
                    log.info("budget-control-log : exeNumbers = " + JSONUtils.toString(exeNumbers));
                    log.info("budget-control-log : writeNumbers = " + JSONUtils.toString(writeNumbers));
                    for (Entry<Long, Map<Long, Set<String>>> e : exeNumbers.entrySet()) {
                        if ((e.getValue() != null && !e.getValue().isEmpty()) && writeNumbers.get(e.getKey()) != null) {
                            Set<String> exes = e.getValue().values().iterator().next();
                            for (Set<String> writes : writeNumbers.get(e.getKey()).values()) {
                                if (exes.size() < writes.size()) {
                                    ControlException.errorWriteOffMulti(controlData.getBizModels().get(e.getKey()));
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
        controlData.setMultiControl(isMulti);

        // Only parameters flagged as write-offs are returned.
        List<IControlParam> removes = Lists.newArrayListWithExpectedSize(controlParams.size());
        for (IControlParam _controlParam : controlParams) {
            if (!_controlParam.isWriteOffs()) {
                removes.add(_controlParam);
            }
        }
        if (!removes.isEmpty()) {
            controlParams.removeAll(removes);
        }
        // In a dynamic call every parameter is tagged with that scheme's detail id.
        if (controlScheme != null) {
            for (IControlParam _controlParam : controlParams) {
                if (_controlParam.isWriteOffs()) {
                    _controlParam.setTargetSchemeId(controlScheme.getDetailId());
                }
            }
        }
        BgControlLogUtils.infoThread(controlData.getStats(), true, () -> writeLog.toString());
        // A missing write-off setting is logged with id 0.
        BgControlLogAddUtils.addWriteOffLogs(controlData.getStats(),
                writeoff == null ? Long.valueOf(0L) : writeoff.getId(),
                logs);
        return controlParams;
    }

    /**
     * key = modelKey, value = <billId, schemeKeys>
     */
    private Map<Long, Map<Long, Set<String>>> getUseControlShemeNumbers(Collection<IControlParam> controlParams) {
        // Null, model-less, scheme-less and check-only parameters are left out; an empty map
        // results when nothing qualifies.
        Map<Long, Map<Long, Set<String>>> numbers = new HashMap<>(10);
        if (controlParams == null) {
            return numbers;
        }
        for (IControlParam controlparam : controlParams) {
            if (controlparam == null
                || controlparam.getBizModel() == null
                || controlparam.getControlScheme() == null
                || controlparam.isOnlyCheck()) {
                continue;
            }
            numbers.computeIfAbsent(controlparam.getBizModel().getKey(), f -> new HashMap<>(10))
                   .computeIfAbsent(controlparam.getControlScheme().getBillId(), f -> new HashSet<>(10))
                   .add(controlparam.getControlScheme().getSchemeKey());
        }
        return numbers;
    }

    /**
     * Collects each distinct record table of the models once, then gathers the bill ids that the
     * current bill's records refer to, in first-seen order.
     */
    protected Set<String> queryRefBizIds(IControlParameter parameter, BgControlData controlData) {
        if (parameter == null) {
            return Collections.emptySet();
        }
        Set<String> refBizIds = Sets.newLinkedHashSet();
        Set<String> ctrlTables = new HashSet<>(controlData.getBizModels().size());
        for (BizModel bizModel : controlData.getBizModels().values()) {
            ctrlTables.add(bizModel.getBgControlRecordTable());
        }
        for (String ctrlTable : ctrlTables) {
            queryRefBizIds(parameter, refBizIds, ctrlTable);
        }
        return refBizIds;
    }

    private void queryRefBizIds(IControlParameter parameter, Set<String> refBizIds, String ctrlTable) {
        // The bill id is a bound parameter; the table name is taken from the model's settings.
        String sql = "select frefbizid from " + ctrlTable + " where fbizid = ? and frefbizid is not null";
        try (DataSet ds = DB.queryDataSet("queryRefBizIds", BgBaseConstant.epm, sql, new Object[] { parameter.getBizId() })) {
            if (ds != null) {
                for (Row row : ds) {
                    if (StringUtils.isNotEmpty(row.getString("frefbizid"))) {
                        refBizIds.add(row.getString("frefbizid"));
                    }
                }
            }
        }
    }

    /**
     * Strips the entry prefix: for entry "entry", "entry.amount" gives "amount", while "head.id"
     * gives null. A field that contains the entry name without the "entry." prefix comes back
     * unchanged.
     */
    protected String transEntryProp(String entryProp, String entryDirectProp) {
        if (entryProp == null || entryDirectProp == null) {
            return null;
        }
        int index = entryDirectProp.indexOf(entryProp);
        if (index == -1) {
            return null;
        }
        // 去掉分录前缀：xxx.
        return entryDirectProp.replaceFirst(entryProp + '.', "");
    }

    /**
     * Builds parameters with a local log buffer set on the scheme, then restores the scheme's log
     * in finally, even when building throws, and adds the buffered text to the control log.
     */
    protected Collection<IControlParam> builderParams(
            IControlParameter parameter,
            BgControlScheme scheme,
            BgControlData controlData,
            Map<String, String> props,
            List<Map<String, Object>> propsMap
    ) {
        LogStats schemeStats = new LogStats("budget-control-log : ");
        schemeStats.addInfo("begin-writeoff-builderParams");
        if (scheme != null) {
            scheme.setStats(schemeStats);
        }
        try {
            return BgControlParamUtils.get().setParameter(parameter).setScheme(scheme).builderParams(controlData, props, propsMap);
        } finally {
            if (scheme != null) {
                scheme.setStats(controlData.getStats());
                // 处理数据
                BgControlLogUtils.infoThread(controlData.getStats(), true, () -> schemeStats.toString());
            }
        }
    }

    /**
     * Runs the per-model lookup for every model and keeps only models with balances; an empty id
     * set or no models gives an empty map.
     */
    protected Map<Long, Map<String, Map<String, Map<String, BigDecimal>>>> getControlBizIds(
            Set<String> bizIds,
            BgControlData controlData,
            boolean hasOccupation,
            boolean isAllCt,
            String sourceEntityNumber,
            String currBillId,
            Set<String> hasExecuteBizIds,
            boolean isWriteoffEntry
    ) {
        if (bizIds.isEmpty() || controlData == null || controlData.getBizModels() == null || controlData.getBizModels().isEmpty()) {
            return Collections.emptyMap();
        }
        Map<Long, Map<String, Map<String, Map<String, BigDecimal>>>> result = new HashMap<>(controlData.getBizModels().size());
        Map<String, Map<String, Map<String, BigDecimal>>> subMap;
        for (BizModel bizModel : controlData.getBizModels().values()) {
            subMap = getControlBizIds(bizIds, controlData, bizModel, hasOccupation, isAllCt, sourceEntityNumber, currBillId, hasExecuteBizIds, isWriteoffEntry);
            if (subMap != null && !subMap.isEmpty()) {
                result.put(bizModel.getKey(), subMap);
            }
        }
        return result;
    }

    /**
     * Finds the model's "Execute" change type member, then reads every record whose bill id or
     * reference id is a source id. In standard occupation-free mode only execution rows are read;
     * if the member is missing, an empty map is returned.
     */
    protected Map<String, Map<String, Map<String, BigDecimal>>> getControlBizIds(
            Set<String> bizIds,
            BgControlData controlData,
            BizModel bizModel,
            boolean hasOccupation,
            boolean isAllCt,
            String sourceEntityNumber,
            String currBillId,
            Set<String> hasExecuteBizIds,
            boolean isWriteoffEntry
    ) {
        // 执行节点
        QFBuilder builder = new QFBuilder();
        builder.add(new QFilter("model", "=", bizModel.getId()));
        builder.add(new QFilter("number", "=", "Execute"));
        DynamicObject execute = BusinessDataServiceHelper.loadSingleFromCache(SysDimensionEnum.ChangeType.getMemberTreemodel(),
                "id, number", builder.toArrays());
        if (execute == null) {
            log.warn("budget-control-log : write-offs error. execute is null.");
            return Collections.emptyMap();
        }
        Long executeId = execute.getLong("id");
        if (hasExecuteBizIds == null) {
            hasExecuteBizIds = new HashSet<>(10);
            log.info("budget-control-log : write-offs error. hasExecuteBizIds is null.");
        }
        SqlBuilder sql = new SqlBuilder();
        sql.append(BgControlRecordUtils.getSql(bizModel).toString());
        sql.append(" where (");
        sql.appendIn("fbizid", bizIds.toArray());
        sql.appendIn(" or frefbizid ", bizIds.toArray());
        sql.append(")", (Object[]) null);
        if (!hasOccupation && !isAllCt) {
            // 不需要占用单的
            sql.append(" and fctid = ?", executeId);
        }
        // Source bill id → member key → entry id → summed amount, in first-seen order.
        final Map<String, Map<String, Map<String, BigDecimal>>> sourceIdKeys = Maps.newLinkedHashMap();
        Set<String> isEntityBizIds = new HashSet<>(10);
        // 把所有的值都查询出来，目前的量级也满足条件了
        try (DataSet ds = DB.queryDataSet("queryControlRecord", BgBaseConstant.epm, sql)) {
            if (ds == null) {
                return sourceIdKeys;
            }
            StringBuilder key = new StringBuilder();
            Map<String, String> _fields = BgControlRecordUtils.getCommFields(bizModel);
            Map<String, Map<String, BigDecimal>> memberKeys = null;
            Map<String, BigDecimal> valueMap = null;
            BigDecimal value = null;
            String entryId = noEntryID;

            // 1. 查询出属于本业务组下的当期所有记录
            // 2. 剔除掉冲销单据下的其他的生成数据。
            // 3. 冲销之后，可控会回写， 0值的记录。也要剔除
            Set<String> removeIds = new HashSet<>();
            IModelCacheHelper modelCacheHelper = bizModel.getModelCache();
            // Flags the control data when any record of the current bill refers to one of the
            // source ids; currBillId must not be null here.
            List<Map<String, Object>> records = CommonServiceHelper.transDataSet(ds.copy());
            Boolean isReviewOcc = false;
            for (String sourceId : bizIds) {
                if (records.stream().anyMatch(k -> currBillId.equals(k.get("fbizid")) && k.get("frefbizid") != null && !"".equals(k.get("frefbizid")) &&
                        sourceId.equals(k.get("frefbizid").toString()))) {
                    isReviewOcc = true;
                }
            }
            controlData.setIsReviewOcc(isReviewOcc);
            // First pass over a copy: every bill id with an execution row, taken from all returned
            // rows, is added to hasExecuteBizIds before the balances are summed.
            try (DataSet _ds = ds.copy()) {
                for (Row row : _ds) {
                    String _bizId = row.getString("fbizid");
                    if (executeId.compareTo(row.getLong("fctid")) == 0) {// 执行
                        hasExecuteBizIds.add(_bizId);
                    }
                }
            }
            // Second pass: rows of other models are ignored, and a row with a reference id is
            // booked under the referenced source bill rather than its own bill.
            for (Row row : ds) {
                String _bizId = row.getString("fbizid");
                String _refBizId = row.getString("frefbizid");// 非空
                if (!bizModel.getId().equals(row.getLong("fmodelid"))) {
                    continue;
                }
                String _entityNumber = row.getString("fentitynumber");
                if (sourceEntityNumber != null && sourceEntityNumber.equals(_entityNumber)) {
                    isEntityBizIds.add(_bizId);
                }
                if (StringUtils.isNotEmpty(_refBizId)) {
                    _bizId = _refBizId;
                }
                // 勾选可控，且不为了当前单据
                if (isAllCt && hasExecuteBizIds.contains(_bizId) && executeId.compareTo(row.getLong("fctid")) != 0) {// 勾选可控，只算执行(不考虑被核销过了)
                    continue;
                }
                memberKeys = sourceIdKeys.computeIfAbsent(_bizId, f -> Maps.newLinkedHashMap());
                getMemberkey(controlData, bizModel, key, _fields, modelCacheHelper, row);
                valueMap = memberKeys.computeIfAbsent(key.toString(), f -> Maps.newLinkedHashMap());
                // Per-entry keys use the referenced entry for referencing rows and the row's own
                // entry otherwise; the variable is declared outside the loop and keeps its value
                // between rows.
                if(isWriteoffEntry) {
                    //通过分录的占用值 不够抵消可控余量
                    //修复按分录的可控占用核销后 在提交生成抵消可控时  不够抵消可控余量的问题
                    if (StringUtils.isNotEmpty(row.getString("frefbizid"))) {
                        entryId = row.getString("frefentryid");
                    } else {
                        entryId = row.getString("fentryid");
                    }
                }
                value = valueMap.computeIfAbsent(entryId, f -> BigDecimal.ZERO);
                // Adds the amount unless the row is the current bill's own referencing record.
                // Source 100 with another bill's -30 gives 70; a -40 posted earlier by the current
                // bill is not counted, so a resubmission starts from the source balance.
                if (row.getBigDecimal("famount") != null && (StringUtils.isEmpty(row.getString("frefbizid"))
                        || !currBillId.equals(row.getString("fbizid")))) {
                    value = value.add(row.getBigDecimal("famount"));
                    valueMap.put(entryId, value);
                }
                // In standard occupation mode a bill with execution rows is dropped entirely, so
                // its occupation is not offset again.
                if (!isAllCt && hasOccupation && executeId.compareTo(row.getLong("fctid")) == 0) {// 不勾选可控，需要把本单的执行剔除
                    removeIds.add(_bizId);
                }
            }
            if (!removeIds.isEmpty()) {
                for (String removeId : removeIds) {
                    sourceIdKeys.remove(removeId);
                }
            }
        }
        // Keeps only bills that own at least one row from the source entity; bills present only
        // through references are removed.
        if (sourceEntityNumber != null) {
            Iterator<Entry<String, Map<String, Map<String, BigDecimal>>>> it = sourceIdKeys.entrySet().iterator();
            // 只保留源单实体下的数据
            while (it.hasNext()) {
                if (!isEntityBizIds.contains(it.next().getKey())) {
                    it.remove();
                }
            }
        }
        return sourceIdKeys;
    }

    /**
     * Builds the member key "dimShort@memberNumber!" for each dimension except change type, in the
     * model's dimension order, so it matches the key built from record rows; a missing model or
     * member goes to the exception helper.
     */
    private void getMemberkey(BgControlData controlData, StringBuilder key, Map<String, String> _fields,
            IControlParam controlParam) {
        key.setLength(0);
        BizModel bizModel = controlData.getBizModels().get(controlParam.getBizModel().getKey());
        if (bizModel == null) {
            BgControlLogUtils.info(controlData.getStats(), true,
                    "nofound-scheme=" + controlParam.getBizModel().getKey());
            ControlException.errorBizModel();
            return;
        }
        // 确定成员关系
        // 获取key
        for (Dimension dimension : bizModel.getDimensions()) {
            // 变更类型
            if (dimension.getNumber().equals(SysDimensionEnum.ChangeType.getNumber())) {
                continue;
            }
            Member _member = controlParam.getMember(false, dimension.getNumber());
            if (_member == null) {
                ControlException.notExistMember(ControlException.notExistByMember1(dimension, bizModel, dimension.getId()));
                return;
            }
            key.append(dimension.getShortNumber()).append('@').append(_member.getNumber()).append('!');
        }
    }

    /**
     * Row version of the member key: the member id comes from the user-defined or the common field
     * map, the period is replaced by foccperiodid when that is non-zero, and dimensions missing
     * from the model cache are skipped.
     */
    private void getMemberkey(BgControlData controlData, BizModel bizModel, StringBuilder key,// <维度,值>
            Map<String, String> _fields, IModelCacheHelper modelCacheHelper, Row row) {
        key.setLength(0);
        // 确定成员关系
        // 获取key
        for (Dimension dimension : bizModel.getDimensions()) {
            // 变更类型
            if (dimension.getNumber().equals(SysDimensionEnum.ChangeType.getNumber())) {
                continue;
            }
            String _field;
            if (BgDimensionServiceHelper.hasUserDefinedDimension(dimension)) {
                _field = BgControlUtils.getUserDefinedIdField(dimension);
            } else {
                _field = _fields.get(dimension.getNumber());
            }
            Long _memberId = row.getLong(_field);
            // 调帐日期处理
            if (SysDimensionEnum.Period.getNumber().equals(dimension.getNumber())
                    || SysDimensionEnum.BudgetPeriod.getNumber().equals(dimension.getNumber())) {
                Long occperiodid = row.getLong("foccperiodid");
                if (occperiodid != null && occperiodid != 0) {
                    _memberId = occperiodid;
                }
            }

            kd.epm.eb.common.cache.impl.Dimension dimension1 = modelCacheHelper.getDimension(dimension.getId());
            if (dimension1 == null) {
                continue;
            }
            kd.epm.eb.common.cache.impl.Member _member = dimension1.getStructOfMember(_memberId);
            if (_member == null) {
                // 构建成员不存在的错误信息
                ControlException.notExistMember(ControlException.notExistByMember1(dimension, bizModel, _memberId));
                return;
            }
            key.append(dimension.getShortNumber()).append('@').append(_member.getNumber()).append('!');
        }
    }

    /**
     * 获取源头分录
     */
    protected Set<Long> getControlBizEntryIds(
            String sourceIdProp,
            String sourceEntryIdProp,
            DynamicObjectCollection entries,
            Set<String> sourceIds
    ) {
        // Null means "no entry filter": entries missing, or no entry id field, as for header-level
        // sources.
        if (sourceIdProp == null || entries == null || sourceIds == null) {
            return null;
        } else if (sourceEntryIdProp == null) {
        	//单据头、动态单据头不查询子分录
            return null;
        }
        Set<Long> entryIds = new HashSet<>();
        int in = entries.size();
        DynamicObject entry;
        String sourceId;
        Long entryId;
        // Keeps non-zero entry ids of entries whose source id is among those with records; entries
        // 1, 2 and 3 with source ids A, B, A and records for A give {1, 3}.
        for (int i = 0; i < in; i++) {
            entry = entries.get(i);
            sourceId = entry.getString(sourceIdProp);
            if (!StringUtils.isNotEmpty(sourceId) || !sourceIds.contains(sourceId)) {
                continue;
            }
            entryId = entry.getLong(sourceEntryIdProp);
            if (entryId == null || entryId == 0l) {
                continue;
            }
            entryIds.add(entryId);
        }
        return entryIds;
    }
}
