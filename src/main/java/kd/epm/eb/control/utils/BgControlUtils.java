/*
 * Builds the string keys, table and index names, SQL and user-facing messages that budget control
 * uses to match budget cells with control records. Member keys have the form
 * "modelId!dim_member!...!" and are built from an IBudgetBalance, an IControlAmount or a
 * BgControlRecord, so that a budget cell and a record describing the same cell produce equal
 * strings. checkBgControlRecord creates or upgrades one record table per business model and the
 * shared t_eb_bgcontrolindex table; createCRRecord writes to that shared table and getCRTable
 * reads it. getRecordPeriod groups records by bill, member key and period, and isIncludePeriod and
 * getIncludePeriodValue read values grouped that way back for the periods of a control parameter.
 * getControlMessage expands {keyword} templates per model through
 * replaceControlMessageByControlParam. All methods are static and keep no state of their own
 * between calls.
 */
package kd.epm.eb.control.utils;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.Format;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.format.FormatFactory;
import kd.bos.entity.format.FormatObject;
import kd.bos.entity.format.FormatTypes;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.epm.eb.business.userselect.UserSelectUtils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.constant.BgControlConstant;
import kd.epm.eb.common.ebcommon.common.Tuple;
import kd.epm.eb.common.enums.BgControlSettingTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.resource.ControlException;
import kd.epm.eb.common.utils.BgDimensionServiceHelper;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.CalendarHelper;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.SqlBatchUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.control.face.IBudgetBalance;
import kd.epm.eb.control.face.IControlAmount;
import kd.epm.eb.control.face.IControlParam;
import kd.epm.eb.control.face.IResultCause;
import kd.epm.eb.control.impl.model.BgControlRecord;
import kd.epm.eb.control.impl.model.BgControlScheme;
import kd.epm.eb.control.impl.model.BgControlSetting;
import kd.epm.eb.control.impl.model.BudgetBalance;
import kd.epm.eb.control.impl.model.ControlOccValue;
import kd.epm.eb.model.utils.ModelUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.ArrayUtils;
import org.jetbrains.annotations.NotNull;

/**
 * 控制公共类
 */
public class BgControlUtils {

    private static final Log log = LogFactory.getLog(BgControlUtils.class);

    /**
     * Derives the user-defined column name from the dimension's mapped field by dropping the first
     * "dim" and adding the prefix "userdefined", so a mapping of "dim3" yields "userdefined3". A
     * null dimension or an empty mapping yields null.
     */
    public static String getEBUserDefined(Dimension dimension) {
        if (dimension != null
                && StringUtils.isNotEmpty(dimension.getFieldMapped())) {
            return "userdefined" + dimension.getFieldMapped().replaceFirst("dim", "");
        }
        return null;
    }

    /**
     * Same derivation as the overload above, for the cached dimension type, so both kinds of
     * dimension map to the same column name; "dim12" becomes "userdefined12".
     */
    public static String getEBUserDefined(kd.epm.eb.common.cache.impl.Dimension dimension) {
        if (dimension != null
                && StringUtils.isNotEmpty(dimension.getFieldMapped())) {
            return "userdefined" + dimension.getFieldMapped().replaceFirst("dim", "");
        }
        return null;
    }

    /**
     * 获取预算模型对应数据库的预算字段
     */
    public static String getUserDefined(BizModel model, BgControlScheme controlScheme, Dimension dimension) {
        // Both the model and the scheme must be non-null, otherwise null is returned. EB-by-model
        // models compute the column from the field mapping. Other models look the column up in the
        // scheme's dimension-number map, which needs a non-null dimension and returns null for
        // numbers the scheme does not map.
        if (model != null && controlScheme != null) {
            String userDefined = null;
            if (model.isEBByModel()) {
                userDefined = getEBUserDefined(dimension);
            } else {
                userDefined = controlScheme.getUserDefendDimNumMap().get(dimension.getNumber());
            }
            return userDefined;
        }
        return null;
    }

    /**
     * 获取维度成员组合Key 预算： modelId!entityNumber_entityMember!accountNumber_accountMember!...!
     * 控制： modelId!entityNumber_entityMember!accountNumber_accountMember!...!
     */
    public static String getMemberKey(IBudgetBalance param, boolean hasBudget, boolean ignChangeType, boolean ignPeriod,
                                      Collection<Dimension> dimensions) {
        // Returns null for a null param or for missing or empty dimensions. Otherwise the key
        // starts with the model id and then holds one "number_member!" segment per dimension. For
        // example, model 10 with dimension X on member x1 and dimension Y on member y1 gives
        // "10!X_x1!Y_y1!".
        if (param == null || dimensions == null || dimensions.isEmpty()) {
            return null;
        }

        StringBuilder dataKey = new StringBuilder();

        dataKey.append(param.getBizModel().getId())
                .append("!");
        Member member = null;

        String memberNumber = null;

        // Segments follow the iteration order of the collection, so two keys are equal only when
        // they are built from the same dimension order.
        for (Dimension dimension : dimensions) {
            if ((ignChangeType && SysDimensionEnum.ChangeType.getNumber().equals(dimension.getNumber()))
                    || (ignPeriod && SysDimensionEnum.Period.getNumber().equals(dimension.getNumber()))) {
                continue;
            }
            member = param.getMember(hasBudget, dimension.getNumber());
            if (member != null) {
                memberNumber = member.getNumber();
                // When periods are ignored, the budget period member is reduced to its year
                // through BgPeriodUtils.getYear, so every period of one year falls under the same
                // key.
                if (ignPeriod && SysDimensionEnum.BudgetPeriod.getNumber().equals(dimension.getNumber())) {
                    memberNumber = BgPeriodUtils.getYear(memberNumber);
                }
            } else {
                // A dimension without a member still adds a segment, "X_", so the number of
                // segments does not depend on which members happen to be present.
                memberNumber = "";
            }

            dataKey.append(dimension.getNumber())
                    .append("_")
                    .append(memberNumber)
                    .append("!");
        }

        return dataKey.toString();
    }

    /**
     * 获取维度成员及其上级成员的组合Key集合： modelId!entityNumber_entityMember!accountNumber_accountMember!...!
     */
    public static Set<String> getParentMemberKey(IControlAmount param, boolean hasBudget, boolean ignChangeType, boolean ignPeriod,
                                                 Collection<Dimension> dimensions, Map<Long, Set<String>> hasMembers) {
        // Returns the key of the cell together with the keys of every combination of permitted
        // ancestor members across all dimensions, which is a cartesian product over the
        // dimensions. Bad input gives an empty set rather than null.
        Set<String> parentMemberKeys = new HashSet<>();
        if (param == null || dimensions == null || dimensions.isEmpty()) {
            return parentMemberKeys;
        }

        List<Dimension> _dimensions = null;

        // A List is used as it is because the recursion reads dimensions by index. Any other
        // collection is first copied into a list.
        if (dimensions instanceof List) {
            _dimensions = (List<Dimension>) dimensions;
        } else {
            _dimensions = new ArrayList<>(dimensions);
        }
        // One slot per dimension. Slots of dimensions that are skipped stay null, and the leaf
        // step leaves them out of the key.
        String[] members = new String[dimensions.size()];

        // Recursion starts at dimension 0 and adds each finished key to parentMemberKeys.
        calcParentMemberKey(parentMemberKeys, members, param, hasBudget, ignChangeType, ignPeriod, _dimensions, 0, hasMembers);

        return parentMemberKeys;
    }

    private static void calcParentMemberKey(Set<String> parentMemberKeys, String[] members, IControlAmount param, boolean hasBudget, boolean ignChangeType, boolean ignPeriod,
                                            List<Dimension> dimensions, int dimIndex, Map<Long, Set<String>> hasMembers) {
        // Leaf step: once every dimension has a slot, the non-null slots are joined after the
        // model id. Each level overwrites only its own slot before recursing, so one shared array
        // is enough for a depth-first walk.
        if (dimIndex >= dimensions.size()) {
            StringBuilder dataKey = new StringBuilder();

            dataKey.append(param.getBizModel().getId())
                    .append("!");

            for (String member : members) {
                if (member != null) {
                    dataKey.append(member)
                            .append("!");
                }
            }

            parentMemberKeys.add(dataKey.toString());

            return;
        }
        Dimension dimension = dimensions.get(dimIndex);

        // Ignored change-type and period dimensions pass straight to the next level without
        // writing their slot, so the slot stays null and the leaf step omits it.
        if ((ignChangeType && SysDimensionEnum.ChangeType.getNumber().equals(dimension.getNumber()))) {
            calcParentMemberKey(parentMemberKeys, members, param, hasBudget, ignChangeType, ignPeriod, dimensions, dimIndex + 1, hasMembers);
            return;
        }
        if ((ignPeriod && SysDimensionEnum.Period.getNumber().equals(dimension.getNumber()))) {
            calcParentMemberKey(parentMemberKeys, members, param, hasBudget, ignChangeType, ignPeriod, dimensions, dimIndex + 1, hasMembers);
            return;
        }

        Member member = param.getMember(hasBudget, dimension.getNumber());
        if (member == null) {
            // A missing member produces a single "X_" branch, which matches the empty segment that
            // getMemberKey writes.
            members[dimIndex] = dimension.getNumber() + "_" + "";
            calcParentMemberKey(parentMemberKeys, members, param, hasBudget, ignChangeType, ignPeriod, dimensions, dimIndex + 1, hasMembers);
        } else {
            // Budget periods never branch into ancestors. They contribute only the year when
            // periods are ignored, or the exact member otherwise.
            if (ignPeriod && SysDimensionEnum.BudgetPeriod.getNumber().equals(dimension.getNumber())) {
                members[dimIndex] = dimension.getNumber() + "_" + BgPeriodUtils.getYear(member.getNumber());
                calcParentMemberKey(parentMemberKeys, members, param, hasBudget, ignChangeType, ignPeriod, dimensions, dimIndex + 1, hasMembers);
            } else if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimension.getNumber())) {
                members[dimIndex] = dimension.getNumber() + "_" + member.getNumber();
                calcParentMemberKey(parentMemberKeys, members, param, hasBudget, ignChangeType, ignPeriod, dimensions, dimIndex + 1, hasMembers);
            } else {
                // Default candidates are just the member itself: index 1 of {dimension number,
                // member number}.
                String[] lns = new String[]{dimension.getNumber(), member.getNumber()};
                int start = 1;
                // When a long number is present, its "!"-separated segments become the candidates.
                // Index 0 is included only for user-defined dimensions. For a long number "R!a!b",
                // a system dimension tries a and b, while a user-defined dimension tries R, a and
                // b.
                if (!StringUtils.isEmpty(member.getLongNumber())) {
                    lns = member.getLongNumber().split("!");
                    if (BgDimensionServiceHelper.hasUserDefinedDimension(dimension)) {
                        start = 0;
                    }
                }
                // 只保留hasMembers中存在的上级成员
                for (int l = start; l < lns.length; l++) {
                    // With a non-null hasMembers, a candidate is kept only if the set for this
                    // model contains "dim_segment". If the model has no entry, every candidate of
                    // this dimension is skipped, so no key is produced at all. For example, with
                    // only "X_b" listed, "R!a!b" yields the single branch X_b.
                    if (!(SysDimensionEnum.BudgetPeriod.getNumber().equals(dimension.getNumber()))
                            && hasMembers != null && (hasMembers.get(param.getBizModel().getId()) == null ||
                            !hasMembers.get(param.getBizModel().getId()).contains(dimension.getNumber() + "_" + lns[l]))) {
                        continue;
                    }
                    members[dimIndex] = dimension.getNumber() + "_" + lns[l];
                    calcParentMemberKey(parentMemberKeys, members, param, hasBudget, ignChangeType, ignPeriod, dimensions, dimIndex + 1, hasMembers);
                }
            }
        }
    }

    /**
     * 获取维度成员组合Key 主模型： modelId!entityNumber_entityMember!accountNumber_accountMember!...!
     * 控制： bizModelId!entityNumber_entityMember!accountNumber_accountMember!...!
     */
    public static String getCtrlKey(IBudgetBalance param, boolean hasBudget, Collection<Dimension> dimensions,
                                    boolean isOccupation) {
        // Unlike getMemberKey, every dimension must have a member; a missing one throws
        // KDBizException. The period dimensions are replaced by the control-setting period derived
        // from the business time, so documents dated in the same control period share a key.
        if (param == null || dimensions == null || dimensions.isEmpty()) {
            return null;
        }

        StringBuilder dataKey = new StringBuilder();

        dataKey.append(param.getBizModel().getId())
                .append("!");

        for (Dimension dimension : dimensions) {

            Member member = param.getMember(hasBudget, dimension.getNumber());
            if (member != null) {
                String memberNumber = member.getNumber();
                //控制期间
                if (SysDimensionEnum.Period.getNumber().equals(dimension.getNumber())) {
                    // The Period segment becomes the control period code, for example M followed
                    // by the month for a monthly setting. A null setting or business time makes
                    // the code null, and the text "null" ends up in the key.
                    memberNumber = getCtrlSetPeriodNumber(param.getSetting(), param.getBizTime(), isOccupation);
                } else if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimension.getNumber())) {
                    // The budget period keeps its year and adds the control period code, joined by
                    // "_", so keys from different years do not collide.
                    memberNumber = BgPeriodUtils.getYear(memberNumber) + "_" +
                            getCtrlSetPeriodNumber(param.getSetting(), param.getBizTime(), isOccupation);
                }
                dataKey.append(dimension.getNumber())
                        .append("_")
                        .append(memberNumber)
                        .append("!");
            } else {
                throw new KDBizException("control getMemberKey error, member is null.");
            }

        }

        return dataKey.toString();
    }

    /**
     * Maps a date to a control period code according to the setting type. Month is the default and
     * stays for MONTH and for any type not listed. For the cumulative types, occupations use the
     * period itself while the other side uses the year with the same prefix. For example,
     * QUARTER_ADDUP in the quarter the helper reports as 2 gives "Q2" for an occupation and "Q"
     * plus the year otherwise.
     */
    private static String getCtrlSetPeriodNumber(BgControlSetting setting, Date date, boolean isOccupation) {
        if (setting == null || date == null) {
            return null;
        }
        CalendarHelper helper = new CalendarHelper();
        helper.setTime(date);
        // The month code set here is the result whenever no later branch replaces it.
        String ctrlPeriodNumber = "M" + helper.getCurrentlyMonth();
        if (BgControlSettingTypeEnum.MONTH == setting.getSettingType()) {
            //月-月
        } else if (BgControlSettingTypeEnum.MONTH_ADDUP == setting.getSettingType()) {
            //月-年累计
            if (isOccupation) {
                ctrlPeriodNumber = "M" + helper.getCurrentlyMonth();
            } else {
                ctrlPeriodNumber = "M" + helper.getCurrentlyYear();
            }
        } else if (BgControlSettingTypeEnum.QUARTER == setting.getSettingType()) {
            //季-季
            ctrlPeriodNumber = "Q" + helper.getCurrentlyQuarter();
        } else if (BgControlSettingTypeEnum.QUARTER_ADDUP == setting.getSettingType()) {
            //季-年累计
            if (isOccupation) {
                ctrlPeriodNumber = "Q" + helper.getCurrentlyQuarter();
            } else {
                ctrlPeriodNumber = "Q" + helper.getCurrentlyYear();
            }
        } else if (BgControlSettingTypeEnum.HALFYEAR == setting.getSettingType()) {
            //半年
            ctrlPeriodNumber = "HF" + helper.getCurrentlyHalfYear();
        } else if (BgControlSettingTypeEnum.YEAR == setting.getSettingType()) {
            //年
            ctrlPeriodNumber = "FY" + helper.getCurrentlyYear();
        }
        return ctrlPeriodNumber;
    }

    /**
     * Builds a readable label from dimension names and member names. Unlike the key builders it
     * has no model-id prefix, and it drops the final "!". Two dimensions give
     * "Dim1_name1!Dim2_name2".
     */
    public static String getMemberString(IBudgetBalance param, boolean hasBudget, Collection<Dimension> dimensions) {
        if (param == null || dimensions == null || dimensions.isEmpty()) {
            return null;
        }

        StringBuilder dataKey = new StringBuilder();

        Member member = null;
        String memberName = null;
        for (Dimension dimension : dimensions) {
            member = param.getMember(hasBudget, dimension.getNumber());
            if (member != null) {
                memberName = member.getName();
            } else {
                memberName = "";
            }

            dataKey.append(dimension.getName())
                    .append("_")
                    .append(memberName)
                    .append("!");
        }

        // The builder is never empty here because dimensions is non-empty, so only the trailing
        // separator is removed.
        if (dataKey.length() > 0) {
            dataKey.setLength(dataKey.length() - "!".length());
        }

        return dataKey.toString();
    }

    /**
     * Dimensions without a member are absent from the map instead of mapped to null. Null is
     * returned only for bad input.
     */
    public static Map<String, Member> getMemberMap(IBudgetBalance param, boolean hasBudget, Collection<Dimension> dimensions) {
        if (param == null || dimensions == null || dimensions.isEmpty()) {
            return null;
        }

        Map<String, Member> map = new HashMap<>();
        Member member = null;
        for (Dimension dimension : dimensions) {
            member = param.getMember(hasBudget, dimension.getNumber());
            if (member != null) {
                map.put(dimension.getNumber(), member);
            }
        }

        return map;
    }

    /**
     * Builds the key used to match a control setting against a budget cell. ignDimNumbers removes
     * whole segments, and the setting can override the member of user-defined dimensions and of
     * the account.
     */
    public static String getMemberKey(IBudgetBalance param, boolean hasBudget, Collection<Dimension> dimensions,
                                      Set<String> ignDimNumbers,
                                      BgControlSetting setting,
                                      IControlParam controlParam,
                                      Map<Long, Set<String>> oboMemberNumberMap,
                                      List<Long> oboDims,
                                      Map<Long, Boolean> hasUserDefinedDimensionMap) {
        // hasUserDefinedDimensionMap must hold an entry for the id of every dimension that is not
        // ignored, because a missing Boolean fails when it is unboxed in the check below.
        if (param == null || dimensions == null || dimensions.isEmpty()) {
            return null;
        }

        StringBuilder dataKey = new StringBuilder();

        dataKey.append(param.getBizModel().getId())
                .append("!");
        String memberNumber = null;

        String tmpNumber = null;

        Member member = null;
        for (Dimension dimension : dimensions) {
            // Reset for each dimension so that a value from the previous dimension is never
            // written under this one.
            memberNumber = null;
            if (ignDimNumbers != null && ignDimNumbers.contains(dimension.getNumber())) {
                continue;
            }

            // User-defined dimensions always read the budget-side member, whatever hasBudget says.
            if (hasUserDefinedDimensionMap.get(dimension.getId())) {
                member = param.getMember(true, dimension.getNumber());
                if (member != null) {
                    memberNumber = member.getNumber();
                }
                //如果是预算控制参数，需要记录设置的值
                if (setting != null) {
                    // A member number that the setting resolves, possibly through the obo member
                    // map, takes priority over the parameter's own member.
                    tmpNumber = setting.getMemberNumber(param.getBizModel(), param.getControlScheme(), dimension, controlParam, oboMemberNumberMap);
                    if (tmpNumber != null) {
                        memberNumber = tmpNumber;
                    } else {
                        // If the setting has a group id but no matching member, dimensions listed
                        // in oboDims are left out of the key entirely. The others fall back to the
                        // root member in the view of the control business model, or to the
                        // dimension number when no root or no cache is available. Without a group
                        // id, the parameter's member number stays, or the text "null" if there was
                        // no member.
                        if (IDUtils.isNotEmptyLong(setting.getGroupId())) {
                            if (CollectionUtils.isNotEmpty(oboDims) && oboDims.contains(dimension.getId())) {
                                continue;
                            }
                            //维度上没有设置满足条件的职能时，取该维度的根节点
                            IModelCacheHelper cacheHelper = controlParam.getBizModel().getModelCache();
                            if (cacheHelper != null) {
                                Long viewid = cacheHelper.getViewByBusModelAndDimNumber(controlParam.getBizModel().getControlBusModelId(), dimension.getNumber());
                                kd.epm.eb.common.cache.impl.Member m = cacheHelper.getRootMember(dimension.getNumber(), viewid);
                                if (m == null) {
                                    memberNumber = dimension.getNumber();
                                } else {
                                    memberNumber = m.getNumber();
                                }
                            } else {
                                memberNumber = dimension.getNumber();
                            }
                        }
                    }
                }
            } else if (SysDimensionEnum.Account.getNumber().equals(dimension.getNumber())) {
                // The setting's account takes priority. Without a setting, the budget-side account
                // of the parameter must exist.
                if (setting != null) {
                    memberNumber = setting.getAccountNumber();
                } else {
                    memberNumber = param.getAccount(true).getNumber();
                }
            } else {
                // Entity always comes from the budget side. The remaining dimensions use
                // hasBudget, and all of these calls expect a member to be present.
                if (SysDimensionEnum.Entity.getNumber().equals(dimension.getNumber())) {
                    memberNumber = param.getMember(true, dimension.getNumber()).getNumber();
                } else {
                    if (SysDimensionEnum.DataType.getNumber().equals(dimension.getNumber()) ||
                            SysDimensionEnum.Version.getNumber().equals(dimension.getNumber())) {
                        memberNumber = param.getMember(hasBudget, dimension.getNumber()).getNumber();
                    } else {
                        memberNumber = param.getMember(hasBudget, dimension.getNumber()).getNumber();
                    }
                }
            }

            dataKey.append(dimension.getNumber())
                    .append("_")
                    .append(memberNumber)
                    .append("!");
        }

        return dataKey.toString();
    }

    /**
     * Record-side counterpart of getMemberKey(IBudgetBalance...). It uses the same format and the
     * same ignore rules, so a record key equals the budget key of the same cell. A model id of 0
     * returns null, and every dimension that is not ignored must have a member on the record.
     */
    public static String getMemberKey(BgControlRecord record, boolean ignChangeType, boolean ignPeriod,
                                      Collection<Dimension> dimensions) {
        if (record == null || record.getModelId() == 0 || dimensions == null || dimensions.isEmpty()) {
            return null;
        }

        StringBuilder dataKey = new StringBuilder();

        dataKey.append(record.getModelId())
                .append("!");
        String memberNumber = null;

        for (Dimension dimension : dimensions) {
            if ((ignChangeType && SysDimensionEnum.ChangeType.getNumber().equals(dimension.getNumber()))
                    || (ignPeriod && SysDimensionEnum.Period.getNumber().equals(dimension.getNumber()))) {
                continue;
            }
            memberNumber = record.getMember(dimension).getNumber();
            // The budget period is reduced to its year, just as on the budget side.
            if (ignPeriod && SysDimensionEnum.BudgetPeriod.getNumber().equals(dimension.getNumber())) {
                memberNumber = BgPeriodUtils.getYear(memberNumber);
            }

            dataKey.append(dimension.getNumber())
                    .append("_")
                    .append(memberNumber)
                    .append("!");
        }

        return dataKey.toString();
    }

    /**
     * Key used to pair a record with its write-off counterparts. It covers every dimension of the
     * record's model. When an occupation period is set, the budget period segment uses it, so a
     * write-off meets the occupation in the period where the amount was occupied.
     */
    public static String getWriteOffKey(BgControlRecord record) {
        if (record == null || record.getBizModel() == null) {
            return null;
        }

        StringBuilder dataKey = new StringBuilder();

        dataKey.append(record.getModelId())
                .append("!");
        List<Dimension> dimensions = record.getBizModel().getDimensions();
        String memberNumber = null;
        for (Dimension dimension : dimensions) {
            memberNumber = record.getMember(dimension).getNumber();
            if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimension.getNumber())
                    && record.getOccPeriod() != null) {
                memberNumber = record.getOccPeriodNumber();
            }

            dataKey.append(dimension.getNumber())
                    .append("_")
                    .append(memberNumber)
                    .append("!");
        }

        return dataKey.toString();
    }

    /**
     * Name of the control record table of a business model, built from businessModelId: 42 gives
     * "t_eb_cr42".
     */
    public static String getBgControlRecordTable(Long cubeId, Long businessModelId) {
        return "t_eb_cr" + businessModelId;
    }

    /**
     * Index on fbizid that checkBgControlRecord creates for a new table, named "ix_eb_cr" plus the
     * business model id.
     */
    @Deprecated
    public static String getBgControlRecordIndex(Long cubeId, Long businessModelId) {
        return "ix_eb_cr" + businessModelId;
    }

    /**
     * Index on frefbizid that checkBgControlRecordIndex creates when it is missing, named
     * "ix_eb_crr" plus the business model id.
     */
    public static String getBgControlRecordRefIndex(Long cubeId, Long businessModelId) {
        return "ix_eb_crr" + businessModelId;
    }

    @Deprecated
    public static String getBgControlRecordEntityIndex(Long cubeId, Long businessModelId) {
        return "ix_eb_cre" + businessModelId;
    }

    @Deprecated
    public static String getBgControlRecordOrgAccIndex(Long cubeId, Long businessModelId) {
        return "ix_eb_croa" + businessModelId;
    }

    /**
     * Index names with the same scheme and other prefixes: "ix_eb_cn", "ix_eb_cne" and
     * "ix_eb_cnoa" plus the business model id.
     */
    public static String getBgControlRecordIndexNew(Long businessModelId) {
        return "ix_eb_cn" + businessModelId;
    }

    public static String getBgControlRecordEntityIndexNew(Long businessModelId) {
        return "ix_eb_cne" + businessModelId;
    }

    public static String getBgControlRecordOrgAccIndexNew(Long businessModelId) {
        return "ix_eb_cnoa" + businessModelId;
    }

    /**
     * A null or zero cubeId is answered with true. Otherwise the answer is whether the model's
     * record table holds any rows.
     */
    public static boolean hasBgControlRecord(Long cubeId, Long bussnessModelId) {
        if (cubeId == null || cubeId.longValue() == 0L) {
            return true;
        }
        String controlTable = getBgControlRecordTable(cubeId, bussnessModelId);
        return SqlBatchUtils.hasData(controlTable);
    }

    /**
     * Checks the shared record table for rows of one model. A null id gives false.
     */
    public static boolean hasEbBgControlRecord(Long modelId) {
        if (modelId == null) {
            return false;
        }
        return SqlBatchUtils.hasEbData("t_eb_bgcontrolrecord", modelId);
    }

    /**
     * Ensures the frefbizid index exists, which supports the "where frefbizid = ?" lookup in
     * getBizIds. The check on DB.exitsIndex makes repeated calls harmless. Zero or null ids and a
     * null setting object return without doing anything.
     */
    public static void checkBgControlRecordIndex(Long cubeId, Long bussnessModleId, DynamicObject bgConDimSet) {
        if (cubeId == null || cubeId.longValue() == 0L
                || bussnessModleId == null || bussnessModleId.longValue() == 0L
                || bgConDimSet == null) {
            return;
        }
        String controlTable = getBgControlRecordTable(cubeId, bussnessModleId);

        //创建索引
        String index = getBgControlRecordRefIndex(cubeId, bussnessModleId);
        if (!DB.exitsIndex(BgBaseConstant.epm, controlTable, index)) {
            StringBuilder sql = new StringBuilder();
            sql.append("create index ").append(index)
                    .append(" ON ")
                    .append(controlTable)
                    .append(" (frefbizid)");
            DB.execute(BgBaseConstant.epm, sql.toString());
        }

    }

    //校验空间唯一表是否存在该维度
    public static void checkBgControlRecord(Long cubeId, Long bussnessModleId, DynamicObject bgConDimSet,
                                            List<kd.epm.eb.common.cache.impl.Dimension> userDefinedDimensions) {

        // Brings the model's record table in line with the control dimensions. A table with rows
        // is altered in place, an empty table is dropped and recreated, and a missing table is
        // created. New tables also get the shared index table, when it is missing, and three
        // indexes.
        if (cubeId == null || cubeId.longValue() == 0L
                || bussnessModleId == null || bussnessModleId.longValue() == 0L
                || bgConDimSet == null) {
            return;
        }
        String controlTable = getBgControlRecordTable(cubeId, bussnessModleId);

        StringBuilder sql = null;

        // The cube's model cache is used to resolve the none members that backfill existing rows
        // and to look up the dimensions of the entries.
        IModelCacheHelper cacheHelper = ModelCacheContext.getOrCreate(cubeId);
        if (SqlBatchUtils.hasTable(controlTable)) {
            if (SqlBatchUtils.hasData(controlTable)) {
                //自定义维度
                if (userDefinedDimensions.size() > 0) {
                    //增加自定义维度的字段
                    sql = new StringBuilder();
                    // userDefinedDimensions must be non-null. Each dimension adds one bigint
                    // column with default 0, and all the statements are sent in one execute call,
                    // separated by ";".
                    for (kd.epm.eb.common.cache.impl.Dimension userDefinedDimension : userDefinedDimensions) {
                        sql.append("alter table ")
                                .append(controlTable)
                                .append(" add (")
                                .append(getUserDefinedIdField(userDefinedDimension))
                                .append(" bigint not null default 0)")
                                .append(";");
                    }
                    DB.execute(BgBaseConstant.epm, sql.toString());

                    //更新数据
                    sql = new StringBuilder();
                    // Existing rows get the id of each dimension's "none" member instead of 0, so
                    // old records point at a real member. The member must be in the cache, because
                    // its id is read directly.
                    sql.append("update ")
                            .append(controlTable)
                            .append(" set ");

                    for (kd.epm.eb.common.cache.impl.Dimension userDefinedDimension : userDefinedDimensions) {
                        String noneNumber = userDefinedDimension.getNoneNumber();
                        kd.epm.eb.common.cache.impl.Member member = cacheHelper.getMemberByAnyView(userDefinedDimension.getNumber(), noneNumber);

                        sql.append(getUserDefinedIdField(userDefinedDimension))
                                .append(" = ")
                                .append(member.getId())
                                .append(",");
                    }
                    // Removes the trailing comma left by the last assignment.
                    sql.setLength(sql.length() - 1);
                    sql.append(";");
                    DB.execute(BgBaseConstant.epm, sql.toString());

                }


                //设置是否有内部往来
                boolean hasIcId = false;
                // The internal company column is needed only when the control setting lists that
                // dimension among its entries.
                DynamicObjectCollection entries = bgConDimSet.getDynamicObjectCollection("entryentity");
                if (entries != null && !entries.isEmpty()) {
                    String dimensionNumber = null;

                    for (DynamicObject entry : entries) {
                        dimensionNumber = entry.getString("dimensionnumber");
                        if (SysDimensionEnum.InternalCompany.getNumber().equals(dimensionNumber)) {
                            hasIcId = true;
                            break;
                        }
                    }
                }

                //增加内部往来单位维度的字段
                if (hasIcId) {
                    // The column name comes from BgControlRecordUtils' field map. If the column is
                    // missing, it is added with a default equal to the none-member id of the
                    // internal company dimension in this business model, so existing rows receive
                    // that member.
                    String icField = BgControlRecordUtils.getBgMdRecordFields().get(SysDimensionEnum.InternalCompany.getNumber());

                    //检查字段是否存在
                    if (!SqlBatchUtils.hasColumn(controlTable, icField)) {
                        Long defId = cacheHelper.getMember(SysDimensionEnum.InternalCompany.getNumber(), bussnessModleId, cacheHelper.getDimension(SysDimensionEnum.InternalCompany.getNumber()).getNoneNumber()).getId();
                        DB.execute(BgBaseConstant.epm, "alter table " + controlTable + " add "
                                + icField + " bigint not null default " + defId);
                    }
                }

                // Each extra column is a tuple of name, type and default. Only missing columns are
                // added, each in its own new transaction that is rolled back when it fails, so one
                // failing column leaves the rest and the caller's transaction unaffected.
                for (Tuple<String, String, String> col : BgControlConstant.addCRCols) {
                    //检查字段是否存在
                    if (!SqlBatchUtils.hasColumn(controlTable, col.p1)) {
                        String sql1 = "alter table " + controlTable + " add (" + col.p1 + " " + col.p2 + " default " + col.p3 + " not null)";

                        TXHandle tx = TX.requiresNew("checkExist" + controlTable + col.p1);
                        try {
                            excuteSql(sql1);
                        } catch (Exception e) {
                            tx.markRollback();
                        } finally {
                            tx.close();
                        }

                    }
                }

                // A table that holds data never reaches the create path below.
                return;
            } else {
                // An empty table is rebuilt from scratch with the current column set instead of
                // being altered.
                DB.execute(BgBaseConstant.epm, "drop table " + controlTable);
            }
        }

        /**********************************创建数据库表*********************************************/


        sql = new StringBuilder();
        // The shared table maps an entity number and a bill id to a record table name. It is
        // created once, with its lookup index. createCRRecord fills it and getCRTable reads it.
        if (!SqlBatchUtils.hasTable("t_eb_bgcontrolindex")) {
            sql.append("create table ")
                    .append("t_eb_bgcontrolindex")
                    .append(" (fid bigint default 0 not null,")
                    .append("fentityNumber nvarchar(80) not null default ' ', ")
                    .append("fbizid nvarchar(80) not null default ' ', ")
                    .append("ftable nvarchar(80) not null default ' ',")
                    .append("constraint pk_t_eb_bgcontrolindex primary key (fid)")
                    .append(")");
            DB.execute(BgBaseConstant.epm, sql.toString());

            sql.setLength(0);
            sql.append("create index ")
                    .append("ix_eb_bgcontrolindex")
                    .append(" ON ")
                    .append("t_eb_bgcontrolindex")
                    .append(" (fentitynumber, fbizid, ftable)");
            DB.execute(BgBaseConstant.epm, sql.toString());
        }

        // Fixed columns that every record table has, followed by dimension-dependent columns.
        sql.setLength(0);
        sql.append("create table ").append(controlTable)
                .append(" (")
                .append("fid bigint not null default 0, ")
                .append("fmodelid bigint not null default 0, ")
                .append("fentitynumber nvarchar(80) not null default ' ', ")
                .append("fbizid nvarchar(80) not null default ' ',")
                .append("fbiznumber nvarchar(80) not null default ' ', ")
                .append("foperation  nvarchar(80) not null default ' ',")
                .append("freqorgunitid bigint not null default 0, ")
                .append("forgunitid bigint not null default 0,")
                .append("freqaccountid bigint not null default 0, ")
                .append("faccountid bigint not null default 0,")
                .append("fbgperiodid bigint not null default 0, ")
                .append("fcurrencyid bigint not null default 0, ")
                .append("fversionid bigint not null default 0,")
                .append("fatid bigint not null default 0, ")
                .append("fctid bigint not null default 0, ")
                .append("fdtid bigint not null default 0, ")
                .append("fmetricid bigint default 0 not null, ");

        // Only user-defined dimensions and internal company add columns here. Other entries in the
        // setting add none.
        DynamicObjectCollection entries = bgConDimSet.getDynamicObjectCollection("entryentity");
        if (entries != null && !entries.isEmpty()) {
            String dimensionNumber = null;
            kd.epm.eb.common.cache.impl.Dimension dimension = null;
            for (DynamicObject entry : entries) {
                dimensionNumber = entry.getString("dimensionnumber");
                dimension = cacheHelper.getDimension(dimensionNumber);
                // User-defined dimensions are named through getUserDefinedIdField, for example
                // "fuserdefinedid3".
                if (BgDimensionServiceHelper.hasUserDefinedDimension(dimension)) {
                    sql.append(getUserDefinedIdField(dimension))
                            .append(" bigint not null default 0, ");
                } else if (SysDimensionEnum.InternalCompany.getNumber().equals(dimensionNumber)) {
                    sql.append(BgControlRecordUtils.getBgMdRecordFields().get(dimensionNumber))
                            .append(" bigint not null default 0, ");
                }
            }
        }

        // The same name, type and default as in the upgrade path above, so new tables and upgraded
        // tables end up with the same layout.
        for (Tuple<String, String, String> col : BgControlConstant.addCRCols) {

            sql.append(String.format("%s %s not null default %s,", col.p1, col.p2, col.p3));

        }

        // Closes the column list; amounts are kept as decimal(19,6).
        sql.append("famount decimal(19,6) not null default 0, ")
                .append("fcreatetime datetime, ")
                .append("fcreatorid bigint not null default 0, ")
                .append("fruleid bigint not null default 0, ")
                .append("frefbizid nvarchar(80) not null default ' ')");
        DB.execute(BgBaseConstant.epm, sql.toString());

        // Index on fbizid. The frefbizid index is not created here but by
        // checkBgControlRecordIndex.
        String index = getBgControlRecordIndex(cubeId, bussnessModleId);
        sql.setLength(0);
        sql.append("create index ").append(index)
                .append(" ON ")
                .append(controlTable)
                .append(" (fbizid)");
        DB.execute(BgBaseConstant.epm, sql.toString());

        // Index on entity number and bill number.
        String entityIndex = getBgControlRecordEntityIndex(cubeId, bussnessModleId);
        sql.setLength(0);
        sql.append("create index ").append(entityIndex)
                .append(" ON ")
                .append(controlTable)
                .append(" (fentitynumber, fbiznumber)");
        DB.execute(BgBaseConstant.epm, sql.toString());

        // Index on creation time, organisation, account and budget period.
        String oaIndex = getBgControlRecordOrgAccIndex(cubeId, bussnessModleId);
        sql.setLength(0);
        sql.append("create index ").append(oaIndex)
                .append(" ON ")
                .append(controlTable)
                .append(" (fcreatetime, forgunitid, faccountid, fbgperiodid)");
        DB.execute(BgBaseConstant.epm, sql.toString());
    }

    /**
     * Record-table column for a user-defined dimension: "dim3" becomes "fuserdefinedid3". Returns
     * null when the dimension has no mapped field.
     */
    public static String getUserDefinedIdField(kd.epm.eb.common.cache.impl.Dimension dimension) {
        String userDefined = null;
        if (StringUtils.isNotEmpty(dimension.getFieldMapped())) {
            userDefined = 'f' + dimension.getFieldMapped().replaceFirst("dim", "userdefinedid");
        }
        return userDefined;
    }

    /**
     * Same naming as the overload above, for the model Dimension type.
     */
    public static String getUserDefinedIdField(Dimension dimension) {
        String userDefined = null;
        if (StringUtils.isNotEmpty(dimension.getFieldMapped())) {
            userDefined = 'f' + dimension.getFieldMapped().replaceFirst("dim", "userdefinedid");
        }
        return userDefined;
    }

    /**
     * 查询模型的控制维度
     */
    public static void queryControlDimension(BizModel model) {
        // Wraps a single model into a list and delegates to the collection version.
        List<BizModel> models = new ArrayList<>();
        models.add(model);

        queryControlDimension(models);
    }

    /**
     * 查询控制维度
     */
    public static void queryControlDimension(Collection<BizModel> models) {
        // Fills each model with the control manager id, the control business model id, the view
        // ids and the control dimension ids read from eb_bgmcontroldimension. Null models are
        // skipped, and a null or empty collection returns without a query.
        if (models == null || models.isEmpty()) {
            return;
        }

        Set<Long> modelSet = new HashSet<>(16);
        Map<String, BizModel> modelMap = Maps.newHashMapWithExpectedSize(models.size());

        for (BizModel model : models) {
            if (model == null) {
                continue;
            }
            // The map key decides which setting row matches a model. EB-by-model models, and
            // models with neither a start version nor a control business model, use "id". The
            // others use "id!bussmodelId", taken from the start version first. A model 7 with
            // start-version business model 9 has the key "7!9".
            if (model.isEBByModel()) {
                modelMap.put(model.getId().toString(), model);
            } else {
                if (model.getStartVersion() == null && (model.getControlBusModelId() == null || model.getControlBusModelId().longValue() == 0L)) {
                    modelMap.put(model.getId().toString(), model);
                } else {
                    if (model.getStartVersion() != null) {

                        modelMap.put(model.getId() + "!" + model.getStartVersion().getLong("bussmodel.id"), model);
                    } else {
                        modelMap.put(model.getId() + "!" + model.getControlBusModelId(), model);
                    }
                }
            }
            modelSet.add(model.getId());
        }

        QFBuilder builder = new QFBuilder();
        builder.add(new QFilter("model", "in", modelSet));

        String fields = "id,model.id,businessmodel.id,entryentity.id,entryentity.dimensionid";
        // The query filters only by model id, so rows for other business models of the same model
        // are loaded too and simply find no entry in the key lookup.
        Map<Object, DynamicObject> ctrlDims = BusinessDataServiceHelper.loadFromCache("eb_bgmcontroldimension", fields, builder.toArrays());
        for (DynamicObject ctrlDim : ctrlDims.values()) {
            DynamicObject busModel = ctrlDim.getDynamicObject("businessmodel");
            if (ctrlDim.getDynamicObject("model") == null) {
                continue;
            }
            Long modelId = ctrlDim.getDynamicObject("model").getLong("id");
            BizModel model = null;
            String key = null;

            // A row's key is built the same way, "model!businessmodel" or just the model id, so a
            // row for business model 8 never updates model "7!9".
            key = busModel != null ? modelId + "!" + busModel.getLong("id") : modelId.toString();
            model = modelMap.get(key);

            if (model != null) {
                model.setControlManagerId(ctrlDim.getLong("id"));
                if (busModel != null) {
                    model.setControlBusModelId(busModel.getLong("id"));
                    // Views are read after the control business model id is set, because they are
                    // looked up by that id.
                    model.setView(BusinessModelServiceHelper.getViewIds(model.getControlBusModelId(), false));
                }

                DynamicObjectCollection entries = ctrlDim.getDynamicObjectCollection("entryentity");
                // Rows without entries leave the model's previous control dimensions untouched.
                if (entries != null) {
                    Set<Long> dims = Sets.newHashSetWithExpectedSize(entries.size());
                    for (DynamicObject entry : entries) {
                        dims.add(entry.getLong("dimensionid"));
                    }

                    model.setControlDims(dims);
                }
            }
        }
    }

    /**
     * Cache key of a model: its id for EB-by-model models, otherwise "id@controlBusModelId", such
     * as "7@9", or "7@null" when no control business model is set.
     */
    public static String getSVKey(BizModel model) {
        String key = "";
        if (model.isEBByModel()) {
            key = String.valueOf(model.getId());
        } else {
            StringBuilder str = new StringBuilder();
            str.append(model.getId()).append("@").append(model.getControlBusModelId());
            key = str.toString();
        }
        return key;
    }

    /**
     * Loads the single setting row for a model and business model pair. A null or zero model id
     * returns null without a query.
     */
    public static DynamicObject queryControlDimension(Long modelId, Long bussmodelId) {
        if (modelId == null || modelId.longValue() == 0L) {
            return null;
        }

        QFBuilder builder = new QFBuilder();
        builder.add(new QFilter("model", "=", modelId));
        builder.add(new QFilter("businessmodel", "=", bussmodelId));

        String fields = "id,model.id,businessmodel.id,entryentity.id,entryentity.dimensionid";

        return BusinessDataServiceHelper.loadSingleFromCache("eb_bgmcontroldimension", fields, builder.toArrays());
    }

    /**
     * Collects the dimension ids of the setting row's entries. It returns null only for a null
     * row, and an empty set when the row has no entries.
     */
    public static Set<Long> getControlDimension(DynamicObject ctrlDim) {
        if (ctrlDim == null) {
            return null;
        }

        Set<Long> dims = new HashSet<>();
        DynamicObjectCollection entries = ctrlDim.getDynamicObjectCollection("entryentity");
        if (entries != null) {
            for (DynamicObject entry : entries) {
                dims.add(entry.getLong("dimensionid"));
            }
        }

        return dims;
    }

    /**
     * The row must reference a business model, because its id is read without a check.
     */
    public static Long getControlDimensionBusModelId(DynamicObject ctrlDim) {
        if (ctrlDim == null) {
            return null;
        }

        return ctrlDim.getDynamicObject("businessmodel").getLong("id");
    }

    /**
     * 获取bizId对应的所有空间唯一表名
     */
    public static Set<String> getCRTable(String entityNumber, String bizId) {
        // Lists the record tables registered in the shared index table for a bill. Null arguments
        // give an empty set, and duplicate rows collapse in the set.
        Set<String> crTables = new HashSet<>();
        if (entityNumber == null || bizId == null) {
            return crTables;
        }

        String sql = "select ftable from t_eb_bgcontrolindex where fentityNumber = ? and fbizid = ?";
        DataSet rst = DB.queryDataSet("queryBizIndex", BgBaseConstant.epm, sql, new Object[]{entityNumber, bizId});
        // The DataSet is closed in finally, so it is released even when reading a row throws.
        try {
            for (Row row : rst) {
                crTables.add(row.getString("ftable"));
            }
        } finally {
            if (rst != null) {
                rst.close();
            }
        }

        return crTables;
    }

    /**
     * 获取引用该单据的所有单据id
     */
    public static Set<String> getBizIds(String table, String bizId) {
        // Finds the bills whose records reference bizId through frefbizid, in the order the rows
        // are returned. The table name is inserted into the SQL text and the bill id is bound as a
        // parameter. Null arguments give an immutable empty set.
        if (table == null || bizId == null) {
            return Collections.emptySet();
        }
        String sql = "select fbizid from " + table + " where frefbizid = ?";
        Set<String> bizIds = Sets.newLinkedHashSet();
        DataSet ds = DB.queryDataSet("queryBizIds", BgBaseConstant.epm, sql, new Object[]{bizId});
        try {
            if (ds != null) {
                for (Row row : ds) {
                    bizIds.add(row.getString("fbizid"));
                }
            }
        } finally {
            if (ds != null) {
                ds.close();
            }
        }
        return bizIds;
    }

    /**
     * 添加单据与空间单据的索引
     */
    public static void createCRRecord(String entityNumber, String bizId, String crTables) {
        // Writes one row with a new global id into the shared index table, storing the given
        // string as the table name. There is no duplicate check, so repeated calls add rows, and
        // getCRTable's set removes the duplicates on reading.
        if (entityNumber == null || bizId == null || crTables == null) {
            return;
        }
        String sql = "insert into t_eb_bgcontrolindex(fid,fentityNumber, fbizid, ftable) values (?,?,?,?)";
        DB.execute(BgBaseConstant.epm, sql, new Object[]{DBServiceHelper.genGlobalLongId(), entityNumber, bizId, crTables});
    }

    public static Map<String, Map<String, Map<String, ControlOccValue>>> getRecordPeriod(Collection<BgControlRecord> records,
                                                                                         Map<String, BgControlRecord> addNewOccupationRecordMap,
                                                                                         boolean hasCurrOccupation, Collection<String> bizIds, String currBizId,
                                                                                         Map<String, Map<String, Map<String, ControlOccValue>>> periodMap,
                                                                                         Boolean isReviewOcc, Boolean isReviewExec, Boolean isWriteOffByEntry) {

        // Existing records and newly added occupation records are merged into one list, so both
        // are grouped alike.
        List<BgControlRecord> _records = Lists.newArrayList();
        if (records != null) {
            _records.addAll(records);
        }
        if (addNewOccupationRecordMap != null) {
            _records.addAll(addNewOccupationRecordMap.values());
        }

        // A caller-supplied map is filled and returned, so results can accumulate over several
        // calls. Otherwise a new map is created.
        if (periodMap == null) {
            periodMap = Maps.newHashMapWithExpectedSize(10);
        }
        if (_records.isEmpty()) {
            return periodMap;
        }

        String periodNumber;
        String bizId;
        String ignorekey;
        for (BgControlRecord record : _records) {
            //实际
            if ("Execute".equals(record.getMemberNumber(SysDimensionEnum.ChangeType.getNumber()))) {
                continue;
            }
            // When the bill was already controlled and this is not an occupation review, only the
            // current bill's own records without a reference are kept. currBizId must be non-null,
            // and the Boolean flags must not be null because they are unboxed.
            if (hasCurrOccupation && !isReviewOcc) {
                //已经控制过，重新提交，如果通过，则排除当前单据的预算
                if (!currBizId.equals(record.getBizId()) ||
                        (currBizId.equals(record.getBizId()) && StringUtils.isNotEmpty(record.getRefBizId()))) {
                    continue;
                }
            } else {
                // Otherwise a record is kept if its bill is in bizIds and it has no reference, or
                // if the bill it references is in bizIds. For bizIds {B1}: a record of B1 without
                // a reference is kept, a B2 record referencing B1 is kept, and a B1 record
                // referencing B3 is dropped.
                if ((!bizIds.contains(record.getBizId()) || !StringUtils.isEmpty(record.getRefBizId())) && !bizIds.contains(record.getRefBizId())) {
                    continue;
                }
                //通过则不计算本单据（多层）相关的预执行
                if ((isReviewOcc && currBizId.equals(record.getBizId()) && record.isOcc())) {
                    continue;
                } else if (isReviewExec && currBizId.equals(record.getBizId())
                        && ((
                        (!StringUtils.isNotEmpty(record.getRefBizId()) && record.isExe())
                                || (StringUtils.isNotEmpty(record.getRefBizId()) && record.getWriteOffType().contains("Execute")))
                )) {
                    continue;
                }
            }

            // The period comes from the Period dimension for EB-by-model models and from the
            // budget period otherwise. The occupation period, when set, replaces both.
            if (record.getBizModel().isEBByModel()) {
                periodNumber = record.getMemberNumber(SysDimensionEnum.Period.getNumber());
            } else {
                periodNumber = record.getMemberNumber(SysDimensionEnum.BudgetPeriod.getNumber());
            }

            if (record.getOccPeriod() != null) {
                periodNumber = record.getOccPeriodNumber();
            }


            // A referencing record is grouped under the bill it references. With write-off by
            // entry the key also carries the entry, so a record of B2 that references entry 5 of
            // B1 is filed under "B1#5".
            bizId = isWriteOffByEntry ? record.getBizId() + "#" + record.getEntryId() : record.getBizId();
            if (StringUtils.isNotEmpty(record.getRefBizId())) {
                bizId = isWriteOffByEntry ? record.getRefBizId() + "#" + record.getRefEntryId() : record.getRefBizId();
            }
            Map<String, Map<String, ControlOccValue>> billValues = periodMap.computeIfAbsent(bizId, f -> Maps.newHashMapWithExpectedSize(_records.size()));

            // The second level is the record's own member key, computed with true as its argument.
            ignorekey = record.getMemberKey(true);
            Map<String, ControlOccValue> periodNumbers = billValues.computeIfAbsent(ignorekey, f -> Maps.newHashMapWithExpectedSize(_records.size()));

            // One ControlOccValue per period collects every record that falls on the same bill,
            // member key and period.
            ControlOccValue occRecord = periodNumbers.get(periodNumber);
            if (occRecord == null) {
                occRecord = new ControlOccValue();
                periodNumbers.put(periodNumber, occRecord);
            }

            occRecord.addRecord(record);
        }

        return periodMap;
    }

    /**
     * Returns true as soon as any control period has an entry under the key. Each element of
     * getBgPeriod must have at least two items, because the period number is read from index 1.
     */
    public static boolean isIncludePeriod(IControlParam controlParam, String dataKeyIgnPeriod, Map<String, Map<String, Map<String, BigDecimal>>> periodValueMap) {
        if (controlParam == null || dataKeyIgnPeriod == null || periodValueMap == null) {
            return false;
        }
        Map<String, Map<String, BigDecimal>> periodNumbers = periodValueMap.get(dataKeyIgnPeriod);
        if (periodNumbers == null || periodNumbers.isEmpty()) {
            return false;
        }

        List<List<String>> periods = controlParam.getBgPeriod();
        String periodNum = null;
        for (List<String> period : periods) {
            periodNum = period.get(1);
            if (periodNumbers.containsKey(periodNum)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Sums the values under each inner key across all control periods. For periods P1 {a:10} and
     * P2 {a:5, b:2}, the result is {a:15, b:2}, in first-seen key order. Null arguments give null,
     * and a key without data gives an empty map.
     */
    public static Map<String, BigDecimal> getIncludePeriodValue(IControlParam controlParam, String dataKeyIgnPeriod,
                                                                Map<String, Map<String, Map<String, BigDecimal>>> periodValueMap,
                                                                Map<String, Set<String>> memberKeyMap) {
        if (controlParam == null || dataKeyIgnPeriod == null || periodValueMap == null) {
            return null;
        }

        Set<String> refPeriodNum = null;
        Map<String, BigDecimal> billValues = Maps.newLinkedHashMap();

        Map<String, Map<String, BigDecimal>> periodNumbers = periodValueMap.get(dataKeyIgnPeriod);
        if (periodNumbers == null || periodNumbers.isEmpty()) {
            return billValues;
        }

        // When memberKeyMap is given, the period numbers that contributed are recorded under the
        // same key, and the set is created on first use.
        if (memberKeyMap != null) {
            refPeriodNum = memberKeyMap.computeIfAbsent(dataKeyIgnPeriod, f -> Sets.newLinkedHashSet());
        } else {
            refPeriodNum = null;
        }

        List<List<String>> periods = controlParam.getBgPeriod();
        String periodNum = null;
        Map<String, BigDecimal> _tmpValues;
        for (List<String> period : periods) {
            periodNum = period.get(1);

            _tmpValues = periodNumbers.get(periodNum);
            if (_tmpValues == null || _tmpValues.isEmpty()) {
                continue;
            }

            for (Map.Entry<String, BigDecimal> entry : _tmpValues.entrySet()) {
                // computeIfAbsent only seeds zero; the put below stores the running sum.
                BigDecimal occupation = billValues.computeIfAbsent(entry.getKey(), f -> BigDecimal.ZERO);
                occupation = occupation.add(entry.getValue());

                billValues.put(entry.getKey(), occupation);
            }

            // Only periods that had non-empty values are recorded.
            if (refPeriodNum != null) {
                refPeriodNum.add(periodNum);
            }
        }

        return billValues;
    }

    /**
     * Removes from the given collection every model whose control business model differs from the
     * business model of its start version. Models without a control business model stay. The
     * collection must support removal, and a start version must be present whenever a control
     * business model is set.
     */
    public static void checkBusinessModel(Collection<BizModel> models) {

        if (models == null || models.isEmpty()) {
            return;
        }

        // Iteration runs over this copy rather than over models, so removing from models does not
        // disturb the loop. Models sharing an id keep only the last one in the copy.
        Map<Long, BizModel> modelMap = Maps.newHashMapWithExpectedSize(models.size());

        for (BizModel model : models) {
            modelMap.put(model.getId(), model);
        }

        for (Map.Entry<Long, BizModel> map : modelMap.entrySet()) {
            BizModel value = map.getValue();
            if (value.getControlBusModelId() == null) {
                continue;
            } else {
                // The ids are compared as strings, so 9 matches "9".
                if (!value.getStartVersion().getString("bussmodel.id").equals(value.getControlBusModelId().toString())) {
                    models.remove(map.getValue());
                }
            }
        }
    }

    /**
     * 为每条消息加上序号前缀并拼接
     */
    public static String handleMessageList(String spacer, List<String> messageList) {
        // Puts a running number and the spacer in front of each message and then removes the very
        // last character. With ".", the list ["a\r\n", "b\r\n"] gives "1.a\r\n2.b\r". An empty or
        // null list gives "".
        StringBuilder message = new StringBuilder();
        if (CollectionUtils.isNotEmpty(messageList)) {
            int i = 1;
            for (String causeMessage : messageList) {
                message.append(i++).append(spacer);
                message.append(causeMessage);
            }
            // Only the final character is removed, which is the last character of the last
            // message.
            message.setLength(message.length() - 1);
        }
        return message.toString();
    }

    /**
     * Builds the control failure text. One block is produced per model, in the order in which the
     * causes first appear, and each block is a title line followed by one numbered line per
     * distinct cell. A null cause list gives "".
     */
    public static String getControlMessage(List<IResultCause> causeList, String entityNumber, Boolean showBeyondMessage, String typeNumber) {
        if (causeList == null) {
            return "";
        }

        StringBuilder message = new StringBuilder();
        // The template is chosen by bill type and message type. If no template is found, the
        // localized default title and the built-in default content are used.
        QFilter qFilter = new QFilter("bill.number", "=", entityNumber);
        qFilter.and(new QFilter("messagetype", "=", typeNumber));
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("bgc_controlmessage", "messagetitle,messagecontent", qFilter.toArray());
        LocaleString string = BgControlUtils.getDefaultMessageTitle();
        String messageTitle = string == null ? "" : string.getLocaleValue();
        // defaultMessageFlag stays true when no custom content exists or the custom content equals
        // this default. userdefineddim.all relies on the flag to also remove the comma that
        // follows it.
        String messageContent = "{entity.number} - {entity.name}，{account.number} - {account.name}，{userdefineddim.all}，{period.number} - {period.name}；";
        boolean defaultMessageFlag = true;
        if (dynamicObject != null) {
            messageTitle = dynamicObject.getString("messagetitle");
            messageContent = dynamicObject.getString("messagecontent");
            if (messageContent != null && !messageContent.equals("{entity.number} - {entity.name}，{account.number} - {account.name}，{userdefineddim.all}，{period.number} - {period.name}；")) {
                defaultMessageFlag = false;
            }
        }

        // A template row may hold null fields, and these are treated as empty text.
        if (messageTitle == null) {
            messageTitle = "";
        }
        if (messageContent == null) {
            messageContent = "";
        }

        // Causes without a parameter or without a model are dropped before the causes are grouped
        // by model id.
        Map<Long, List<IResultCause>> causeMap = new LinkedHashMap<>();
        for (IResultCause cause : causeList) {
            if (cause.getControlParam() == null || cause.getControlParam().getBizModel() == null) {
                continue;
            }
            causeMap.computeIfAbsent(cause.getControlParam().getBizModel().getId(), f -> new ArrayList<>(16)).add(cause);
        }
        // Shared by every replacement in this call, so each model's name is loaded at most once.
        Map<String, String> namesMap = new HashMap<>(16);

        for (List<IResultCause> _causeList : causeMap.values()) {
            // Blocks of different models are separated by a line break.
            if (message.length() > 0) {
                message.append("\r\n");
            }

            //按MemberKey去重
            List<IResultCause> distinctCause = _causeList.stream()
                    .collect(Collectors.collectingAndThen(Collectors.toCollection(() -> new TreeSet<>
                            (Comparator.comparing(o -> o.getControlParam().getMemberKeyByBudget()))), ArrayList::new));
            // The distinct causes come from a TreeSet ordered by each cause's budget member key.
            // Only the first cause for a key survives, the list is in key order, and the title is
            // filled from the cause with the smallest key.
            IControlParam controlParam = distinctCause.get(0).getControlParam();
            Map<String, String> userDefendDimNumMap = getControlUserDefinedDimNumMapByControlParam(controlParam);
            // Every {keyword} in the title is replaced in turn. A title without braces stays as it
            // is.
            String[] messageTitleArray = org.apache.commons.lang3.StringUtils.substringsBetween(messageTitle, "{", "}");
            String _messageTitle = messageTitle;
            if (messageTitleArray != null) {
                for (String keyword : messageTitleArray) {
                    _messageTitle = replaceControlMessageByControlParam(_messageTitle, keyword, controlParam, defaultMessageFlag, userDefendDimNumMap, namesMap);
                }
            }

            // 拼装标题
            message.append(_messageTitle).append("\r\n");
            String[] messageContentArray = org.apache.commons.lang3.StringUtils.substringsBetween(messageContent, "{", "}");
            boolean hasBeyondMessage = false;
            // 拼装内容
            List<String> causeMessageList = new ArrayList<>(distinctCause.size());
            // When the content already contains {beyondmessage}, no extra exceeded-amount text is
            // appended below.
            if (messageContentArray != null) {
                hasBeyondMessage = ArrayUtils.contains(messageContentArray, "beyondmessage");
            }

            for (IResultCause resultCause : distinctCause) {
                controlParam = resultCause.getControlParam();
                // The user-defined dimension map is resolved again for each cause, because causes
                // of one model can carry different schemes.
                userDefendDimNumMap = getControlUserDefinedDimNumMapByControlParam(controlParam);

                String replace = messageContent;
                if (messageContentArray != null) {
                    for (String keyword : messageContentArray) {
                        replace = replaceControlMessageByControlParam(replace, keyword, controlParam, defaultMessageFlag, userDefendDimNumMap, namesMap);
                    }
                }

                // 提示超出的金额
                if (!hasBeyondMessage && showBeyondMessage && controlParam.getBeyondBalanceValue().compareTo(BigDecimal.ZERO) > 0) {
                    // 1234.5 is shown as "1,234.50".
                    String value = new DecimalFormat("#,##0.00").format(controlParam.getBeyondBalanceValue());
                    replace += ControlException.beyondBalanceValueMessage(value);
                }

                // Each line ends with "\r\n". handleMessageList then numbers the lines "1.", "2."
                // and so on, and trims the final character.
                causeMessageList.add(replace + "\r\n");
            }

            message.append(BgControlUtils.handleMessageList(".", causeMessageList));
        }
        return message.toString();
    }

    /**
     * 自定义页面格式精度
     */
    public static Format setDecimalFormatPrecision(Format format, int precision) {
        // Formats that are not DecimalFormat come back unchanged.
        if (!(format instanceof DecimalFormat)) {
            return format;
        }
        // A clone is changed so that the caller's format instance keeps its precision.
        DecimalFormat dformat = (DecimalFormat) format.clone();
        //小数点位数
        dformat.setMaximumFractionDigits(precision);
        // Setting the minimum and the maximum to the same value fixes the number of decimals:
        // precision 2 shows 3 as "3.00" and 3.456 as "3.46".
        dformat.setMinimumFractionDigits(precision);
        return dformat;
    }

    /**
     * Uses the current user's number format. It falls back to "#,##0.00" when the user has no
     * format or the factory yields none.
     */
    public static Format getDecimalFormatByInternetSet() {
        FormatObject userFormat = InteServiceHelper.getUserFormat(UserUtils.getUserId());
        if (userFormat == null) {
            return new DecimalFormat("#,##0.00");
        }
        if (FormatFactory.get(FormatTypes.Number) == null || FormatFactory.get(FormatTypes.Number).getFormat(userFormat) == null) {
            return new DecimalFormat("#,##0.00");
        }
        return FormatFactory.get(FormatTypes.Number).getFormat(userFormat);
    }

    /**
     * Maps each user-defined dimension number to its column name, in order. A null parameter or
     * model gives an empty map.
     */
    public static Map<String, String> getControlUserDefinedDimNumMapByControlParam(IControlParam controlParam) {
        Map<String, String> userDefendDimNumMap = new LinkedHashMap<>(16);
        if (controlParam == null || controlParam.getBizModel() == null) {
            return userDefendDimNumMap;
        }

        BgControlScheme controlScheme = controlParam.getControlScheme();

        // When a scheme is present, its own map is returned.
        if (controlScheme != null) {
            userDefendDimNumMap = controlScheme.getUserDefendDimNumMap();
        } else {
            BizModel bizModel = controlParam.getBizModel();
            // Without a scheme, the names follow the position in fieldmapped order rather than the
            // mapped number: dimensions mapped to dim2 and dim5 become userdefined1 and
            // userdefined2.
            List<DynamicObject> controlDims = queryControlUserDefinedDimensionSortFieldMapped(bizModel.getId(), bizModel.getControlBusModelId());
            for (int i = 0; i < controlDims.size(); i++) {
                int index = i + 1;
                userDefendDimNumMap.put(controlDims.get(i).getString("number"), "userdefined" + index);
            }
        }
        return userDefendDimNumMap;
    }

    public static String replaceControlMessageByControlParam(String message, String keyword, IControlParam controlParam, boolean defaultMessageFlag,
                                                             Map<String, String> userDefendDimNumMap, @NotNull Map<String, String> namesMap) {
        // The keyword is placed between escaped braces to form the pattern, so "{budget}" in the
        // text matches the keyword "budget".
        String regex = "\\{" + keyword + "\\}";
        String userDefinedDim;
        String replacement;
        BizModel bizModel = controlParam.getBizModel();
        if (bizModel == null) {
            throw new KDBizException("model is null.");
        }
        boolean ebByModel = bizModel.isEBByModel();
        DecimalFormat decimalFormat = new DecimalFormat("#,##0.00");
        // The cast requires every control parameter to be a BudgetBalance. The member keywords
        // read this map and expect it to be present.
        Map<String, Member> budgetMemberMap = (Map<String, Member>) ((BudgetBalance) controlParam).get("BUDGET_MEMBER");
        StringBuilder sb = new StringBuilder();
        switch (keyword) {
            case "model.number":
                replacement = bizModel.getNumber();
                message = message.replaceAll(regex, replacement);
                break;
            case "model.name":
                replacement = bizModel.getName();
                // The model name is loaded from epm_model once per model id and cached in
                // namesMap. If no row is found, the name held by the model is cached instead.
                if (!namesMap.containsKey(String.valueOf(bizModel.getId()))) {
                    DynamicObject model = BusinessDataServiceHelper.loadSingleFromCache(bizModel.getId(), "epm_model", "id,name");
                    if (model != null) {
                        namesMap.put(String.valueOf(bizModel.getId()), model.getString("name"));
                    } else {
                        namesMap.put(String.valueOf(bizModel.getId()), bizModel.getName());
                    }
                }
                if (namesMap.containsKey(String.valueOf(bizModel.getId()))) {
                    replacement = namesMap.get(String.valueOf(bizModel.getId()));
                }
                message = message.replaceAll(regex, replacement);
                break;
            case "entity.number":
                message = replaceControlMessageByKeywordNumber(message, regex, budgetMemberMap, SysDimensionEnum.Entity.getNumber());
                break;
            case "entity.name":
                message = replaceControlMessageByKeywordName(message, regex, budgetMemberMap, SysDimensionEnum.Entity.getNumber(), namesMap);
                break;
            case "account.number":
                message = replaceControlMessageByKeywordNumber(message, regex, budgetMemberMap, SysDimensionEnum.Account.getNumber());
                break;
            case "account.name":
                message = replaceControlMessageByKeywordName(message, regex, budgetMemberMap, SysDimensionEnum.Account.getNumber(), namesMap);
                break;
            case "version.number":
                message = replaceControlMessageByKeywordNumber(message, regex, budgetMemberMap, SysDimensionEnum.Version.getNumber());
                break;
            case "version.name":
                message = replaceControlMessageByKeywordName(message, regex, budgetMemberMap, SysDimensionEnum.Version.getNumber(), namesMap);
                break;
            case "currency.number":
                message = replaceControlMessageByKeywordNumber(message, regex, budgetMemberMap, SysDimensionEnum.Currency.getNumber());
                break;
            case "currency.name":
                message = replaceControlMessageByKeywordName(message, regex, budgetMemberMap, SysDimensionEnum.Currency.getNumber(), namesMap);
                break;
            case "period.number":
                // EB-by-model periods combine year and period numbers with a "."; the name variant
                // below joins the names with no separator.
                if (ebByModel) {
                    replacement = controlParam.getYear(true).getNumber() + "." + controlParam.getPeriod(true).getNumber();
                    message = message.replaceAll(regex, replacement);
                } else {
                    message = replaceControlMessageByKeywordNumber(message, regex, budgetMemberMap, SysDimensionEnum.BudgetPeriod.getNumber());
                }
                break;
            case "period.name":
                if (ebByModel) {
                    replacement = controlParam.getYear(true).getName() + controlParam.getPeriod(true).getName();
                    message = message.replaceAll(regex, replacement);
                } else {
                    message = replaceControlMessageByKeywordName(message, regex, budgetMemberMap, SysDimensionEnum.BudgetPeriod.getNumber(), namesMap);
                }
                break;
            case "changetype.number":
                message = replaceControlMessageByKeywordNumber(message, regex, budgetMemberMap, SysDimensionEnum.ChangeType.getNumber());
                break;
            case "changetype.name":
                message = replaceControlMessageByKeywordName(message, regex, budgetMemberMap, SysDimensionEnum.ChangeType.getNumber(), namesMap);
                break;
            case "audittrail.number":
                message = replaceControlMessageByKeywordNumber(message, regex, budgetMemberMap, SysDimensionEnum.AuditTrail.getNumber());
                break;
            case "audittrail.name":
                message = replaceControlMessageByKeywordName(message, regex, budgetMemberMap, SysDimensionEnum.AuditTrail.getNumber(), namesMap);
                break;
            case "userdefineddim.all":
                // Lists "number - name" for each user-defined dimension that has a budget member,
                // in map order, separated by "，", and drops the trailing "，".
                sb.setLength(0);
                Map<String, Member> finalBudgetMemberMap1 = budgetMemberMap;
                for (Map.Entry<String, String> entry : userDefendDimNumMap.entrySet()) {
                    if (finalBudgetMemberMap1.get(entry.getKey()) != null) {
                        if (StringUtils.isNotEmpty(finalBudgetMemberMap1.get(entry.getKey()).getNumber()))
                            sb.append(finalBudgetMemberMap1.get(entry.getKey()).getNumber()).append(" - ");
                        else
                            sb.append(regex).append(" - ");

                        if (StringUtils.isNotEmpty(finalBudgetMemberMap1.get(entry.getKey()).getName()))
                            sb.append(finalBudgetMemberMap1.get(entry.getKey()).getName()).append("，");
                        else
                            sb.append(regex).append("，");
                    }
                }
                if (sb.length() > 0) {
                    sb.setLength(sb.length() - 1);
                } else {
                    // When nothing is listed and the default template is in use, the pattern also
                    // consumes the following "，". The default content
                    // "...{userdefineddim.all}，{period.number}..." then becomes
                    // "...，{period.number}..." with no doubled separator.
                    if (defaultMessageFlag) {
                        regex = regex + "，";
                    }
                }
                replacement = sb.toString();
                message = message.replaceAll(regex, replacement);
                break;
            case "userdefineddim.all.number":
                sb.setLength(0);
                Map<String, Member> finalBudgetMemberMap2 = budgetMemberMap;
                for (Map.Entry<String, String> entry : userDefendDimNumMap.entrySet()) {
                    // Same as above but numbers only, joined with "，" with the trailing one
                    // removed.
                    if (finalBudgetMemberMap2.get(entry.getKey()) != null) {
                        if (StringUtils.isNotEmpty(finalBudgetMemberMap2.get(entry.getKey()).getNumber()))
                            sb.append(finalBudgetMemberMap2.get(entry.getKey()).getNumber()).append("，");
                        else
                            sb.append(regex).append("，");
                    }
                }
                if (sb.length() > 0) {
                    sb.setLength(sb.length() - 1);
                }
                replacement = sb.toString();
                message = message.replaceAll(regex, replacement);
                break;
            case "userdefineddim.all.name":
                sb.setLength(0);
                Map<String, Member> finalBudgetMemberMap3 = budgetMemberMap;
                for (Map.Entry<String, String> entry : userDefendDimNumMap.entrySet()) {
                    // Same as above but names only.
                    if (finalBudgetMemberMap3.get(entry.getKey()) != null) {
                        if (StringUtils.isNotEmpty(finalBudgetMemberMap3.get(entry.getKey()).getName()))
                            sb.append(finalBudgetMemberMap3.get(entry.getKey()).getName()).append("，");
                        else
                            sb.append(regex).append("，");
                    }
                }
                if (sb.length() > 0) {
                    sb.setLength(sb.length() - 1);
                }
                replacement = sb.toString();
                message = message.replaceAll(regex, replacement);
                break;
            case "budget":
                // Amounts are formatted "#,##0.00", and a missing amount is shown as 0.00.
                replacement = decimalFormat.format(((BudgetBalance) controlParam).getBudget() != null ? ((BudgetBalance) controlParam).getBudget() : new BigDecimal(0));
                message = message.replaceAll(regex, replacement);
                break;
            case "realbudget":
                replacement = decimalFormat.format(((BudgetBalance) controlParam).getRealBudget() != null ? ((BudgetBalance) controlParam).getRealBudget() : new BigDecimal(0));
                message = message.replaceAll(regex, replacement);
                break;
            case "actual.occupation":
                replacement = decimalFormat.format(((BudgetBalance) controlParam).getOccupation() != null ? ((BudgetBalance) controlParam).getOccupation() : new BigDecimal(0));
                message = message.replaceAll(regex, replacement);
                break;
            case "actual.execute":
                replacement = decimalFormat.format(((BudgetBalance) controlParam).getExecute() != null ? ((BudgetBalance) controlParam).getExecute() : new BigDecimal(0));
                message = message.replaceAll(regex, replacement);
                break;
            case "actual.actualchanges":
                replacement = decimalFormat.format(((BudgetBalance) controlParam).getActualChanges() != null ? ((BudgetBalance) controlParam).getActualChanges() : new BigDecimal(0));
                message = message.replaceAll(regex, replacement);
                break;
            case "actual.budgetoccupation":
                replacement = decimalFormat.format(((BudgetBalance) controlParam).getBudgetOccupation() != null ? ((BudgetBalance) controlParam).getBudgetOccupation() : new BigDecimal(0));
                message = message.replaceAll(regex, replacement);
                break;
            case "balance":
                // The balance and the exceeded amount are read from the interface rather than from
                // the cast.
                replacement = decimalFormat.format(controlParam.getBalance() != null ? controlParam.getBalance() : new BigDecimal(0));
                message = message.replaceAll(regex, replacement);
                break;
            case "beyondmessage":
                replacement = decimalFormat.format(controlParam.getBeyondBalanceValue() != null ? controlParam.getBeyondBalanceValue() : new BigDecimal(0));
                message = message.replaceAll(regex, replacement);
                break;
            // Unknown keywords leave the text unchanged, so their placeholders stay visible.
            default:
                break;
        }
        return message;
    }


    private static String replaceControlMessageByKeywordNumber(String message, String regex, Map<String, Member> budgetMemberMap, String dimNumber) {
        String replacement;
        // If the dimension has no member, or its member has an empty number, the placeholder is
        // left in the text instead of being blanked.
        if (budgetMemberMap.get(dimNumber) != null) {
            replacement = budgetMemberMap.get(dimNumber).getNumber();
            if (StringUtils.isEmpty(replacement)) {
                return message;
            }
            message = message.replaceAll(regex, replacement);
        }
        return message;
    }


    private static String replaceControlMessageByKeywordName(String message, String regex, Map<String, Member> budgetMemberMap, String dimNumber, @NotNull Map<String, String> namesMap) {
        String replacement;
        if (budgetMemberMap.get(dimNumber) != null) {
            replacement = budgetMemberMap.get(dimNumber).getName();
            // Same rule as the number variant: an empty name leaves the placeholder in place.
            if (StringUtils.isEmpty(replacement)) {
                return message;
            }
            message = message.replaceAll(regex, replacement);
        }
        return message;
    }


    public static LocaleString getDefaultMessageTitle() {
        // The localized default title contains {model.number} and {model.name}, which
        // getControlMessage fills in per model.
        return ResManager.getLocaleString(
                "预算体系（{model.number} - {model.name}）以下可用预算余额不足，请检查。",
                "ControlMessageSetPlugin_0", "epm-eb-formplugin");
    }


    public static List<DynamicObject> queryControlUserDefinedDimensionSortFieldMapped(Long modelId, Long businessModelId) {
        // Returns the non-system dimensions that matter for control, sorted by their mapped column
        // number.
        List<DynamicObject> userDefDims = new ArrayList<>(16);
        Set<Long> dimensionIdSet = new HashSet<>(16);
        QFBuilder builder = new QFBuilder();
        builder.add(new QFilter("model", "=", modelId));
        // For a model with business models, a missing business model id gives an empty list, and
        // so does a business model without setting rows.
        if (CommonUtils.hasBusinessModel(modelId)) {
            if (IDUtils.isEmptyLong(businessModelId)) {
                return userDefDims;
            }
            builder.add(new QFilter("businessmodel.id", "=", businessModelId));
            String fields = "id,model.id,businessmodel.id,entryentity.id,entryentity.dimensionid";
            DynamicObjectCollection ctrlDims = QueryServiceHelper.query("eb_bgmcontroldimension", fields, builder.toArrays());
            if (ctrlDims == null || ctrlDims.isEmpty()) {
                return userDefDims;
            }
            for (DynamicObject ctrlDim : ctrlDims) {
                // Each row of the flat query carries one entry's dimension id; empty ids are
                // skipped.
                if (IDUtils.isNotEmptyLong(ctrlDim.getLong("entryentity.dimensionid"))) {
                    dimensionIdSet.add(ctrlDim.getLong("entryentity.dimensionid"));
                }
            }
            // The filter is cleared and rebuilt: non-system dimensions, limited to the collected
            // ids when any were found.
            builder.clear();
            builder.add("issysdimension", "=", false);
            if (!dimensionIdSet.isEmpty()) {
                builder.add(new QFilter("id", "in", dimensionIdSet));
            }
        } else {
            // A model without business models takes all of its non-system dimensions.
            builder.add("issysdimension", "=", false);
        }

        String selectField = "id,number,name,dseq,issysdimension,fieldmapped";
        DynamicObjectCollection doc = QueryServiceHelper.query("epm_dimension", selectField,
                builder.toArray(), "dseq");
        // Sorted numerically on the text after the first three characters of fieldmapped, so
        // "dim10" (10) comes after "dim9" (9), which plain string order would not give. Every
        // fieldmapped must have a numeric tail.
        userDefDims = doc.stream().filter(k -> !k.getBoolean("issysdimension"))
                .sorted(Comparator.comparing(o -> Integer.parseInt(o.getString("fieldmapped").substring(3))))
                .collect(Collectors.toList());


        return userDefDims;
    }

    public static Map<Long, BizModel> buildBizModelMap(Collection<IControlParam> controlParams) {
        // Indexes the models by getKey. Parameters with the same key keep the last model, and null
        // entries are skipped.
        Map<Long, BizModel> bizModelMap = new HashMap<>(10);

        if (controlParams != null) {
            for (IControlParam controlParam : controlParams) {
                if (controlParam == null || controlParam.getBizModel() == null) {
                    continue;
                }
                bizModelMap.put(controlParam.getBizModel().getKey(), controlParam.getBizModel());
            }
        }
        return bizModelMap;
    }

    public static Map<Long, List<IControlParam>> buildParamMap(List<IControlParam> controlParams) {
        // Groups the parameters by model key, keeping their list order within each group.
        Map<Long, List<IControlParam>> bizParamMap = new HashMap<>(10);

        if (controlParams != null) {
            for (IControlParam controlParam : controlParams) {
                if (controlParam == null || controlParam.getBizModel() == null) {
                    continue;
                }
                bizParamMap.computeIfAbsent(controlParam.getBizModel().getKey(), f -> new ArrayList<>(10))
                        .add(controlParam);
            }
        }
        return bizParamMap;
    }

    /**
     * 优先返回上次选择的模型
     * 否则返回权限模型
     */
    public static Long getAddNewPermissionIncludeUserSelectModelId(String entityType, IFormView view) {
        // The model the user selected last is returned if it is among the models granted the fixed
        // permission item. Otherwise the first permitted id in the set's iteration order is
        // returned. If no model is permitted, the last selection is returned as it is.
        Long modelId = UserSelectUtils.getUserSelectModelId(view);
        Set<Long> modelIds = ModelUtil.getModelIdsWithPermItem(entityType,
                ModelUtil.queryApp(view), "47156aff000000ac");

        if (IDUtils.isNotEmptyLong(modelId) && modelIds.contains(modelId)) {
            return modelId;
        }
        if (modelIds.size() > 0) {
            modelId = modelIds.iterator().next();
        }
        return modelId;
    }

    public static String subCellString(String excelCellStr, int maxTextLength) {
        // Truncates to maxTextLength characters: "abcdef" with 4 gives "abcd". Null and empty
        // strings come back unchanged.
        if (StringUtils.isNotEmpty(excelCellStr)) {
            if (excelCellStr.length() > maxTextLength) {
                excelCellStr = excelCellStr.substring(0, maxTextLength);
            }
        }
        return excelCellStr;
    }


    private static void excuteSql(String sql) {
        // Runs on the same epm route as the other statements; it is called inside the per-column
        // transaction of checkBgControlRecord.
        DB.execute(BgBaseConstant.epm, sql);
    }

    public static String getNegativeOccKey(String bizId, Long modelKey) {
        // Key under which buildHasNegativeOcc records a bill: model key 3 and bill "B1" give
        // "3!B1".
        return modelKey + "!" + bizId;
    }

    public static void buildHasNegativeOcc(Collection<BgControlRecord> records, Set<String> hasNegativeOcc) {
        //key1=单据id，key2=模型key，key3=成员key，value=记录金额
        if (records != null) {
            // Amounts are summed per bill, model key and member key, and a bill is flagged once
            // any of its member sums is negative.
            Map<String, Map<Long, Map<String, BigDecimal>>> recordValues = new HashMap<>(16);

            for (BgControlRecord r : records) {
                //跳过金额为空、关联单据及实际记录
                if (r.getAmount() == null || StringUtils.isNotEmpty(r.getRefBizId()) || "Execute".equals(r.getMember(SysDimensionEnum.ChangeType.getNumber()).getNumber())) {
                    // Records without an amount, records that reference another bill, and records
                    // with the "Execute" change type are skipped. Every record must carry a
                    // change-type member.
                    continue;
                }
                String memberKey = r.getMemberKey(false);

                // Referencing records are skipped above, so the record's own bill id is used here.
                String bizId = StringUtils.isNotEmpty(r.getRefBizId()) ? r.getRefBizId() : r.getBizId();
                Map<Long, Map<String, BigDecimal>> subMap = recordValues.computeIfAbsent(bizId, f -> new HashMap<>(16));
                Map<String, BigDecimal> subvalueMap = subMap.computeIfAbsent(r.getBizModel().getKey(), f -> new HashMap<>(16));
                // Amounts on the same cell add up: 100 and -150 give -50.
                if (subvalueMap.containsKey(memberKey)) {
                    subvalueMap.put(memberKey, r.getAmount().add(subvalueMap.get(memberKey)));
                } else {
                    subvalueMap.put(memberKey, r.getAmount());
                }
            }
            for (Map.Entry<String, Map<Long, Map<String, BigDecimal>>> be : recordValues.entrySet()) {
                for (Map.Entry<Long, Map<String, BigDecimal>> me : be.getValue().entrySet()) {
                    // One negative sum is enough. For bill B1 under model key 3 with sums {k1: 20,
                    // k2: -50}, "3!B1" is added to the caller's set.
                    if (me.getValue().values().stream().anyMatch(f -> f.compareTo(BigDecimal.ZERO) < 0)) {
                        hasNegativeOcc.add(getNegativeOccKey(be.getKey(), me.getKey()));
                    }
                }
            }
        }
    }

}
