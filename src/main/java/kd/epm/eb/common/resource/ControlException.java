/*
 * Builds localized budget-control error messages and raises them as KDBizException. Most texts
 * come from ResManager.loadKDString, using a key of the form ControlException_ plus the method
 * name under one module, with the arguments filling the %1, %2 placeholders. Every method
 * returning void always throws, so a call can end a failure branch. Methods returning String only
 * build message parts, which callers join and then pass to a thrower such as notExistMember. Null
 * models, members and dimensions become empty text rather than failing.
 */
package kd.epm.eb.common.resource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.BizOrgUnit;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;

/**
 * The errors of budget control: each "error..." / "not..." method throws a {@link KDBizException} with its message;
 * the methods returning text build parts of such messages.
 */
public class ControlException {

    /**
     * Resource module under which every key of this class is looked up; the key and module
     * together select the localized text.
     */
    private static final String MODULE = "epm-eb-common";

    /**
     * No instances; all members are static.
     */
    private ControlException() {
    }

    /**
     * Returns the text instead of throwing, so callers can embed it in a larger message; the value
     * fills %1.
     */
    public static String beyondBalanceValueMessage(String value) {
        return ResManager.loadKDString("超出可用余额：%1", "ControlException_beyondBalanceValueMessage", MODULE, value);
    }

    /**
     * The thrown exception carries no cause, so any underlying connection error is not attached.
     */
    public static void connectOlapFail() {
        throw new KDBizException(ResManager.loadKDString("连接多维数据库失败。", "ControlException_connectOlapFail", MODULE));
    }

    public static void entryIdMustInput() {
        throw new KDBizException(ResManager.loadKDString("分录ID必须录入。", "ControlException_entryIdMustInput", MODULE));
    }

    public static void entryIdWriteOff() {
        throw new KDBizException(ResManager.loadKDString("核销的分录ID不能为空。", "ControlException_entryIdWriteOff", MODULE));
    }

    public static void errNegativeExecute() {
        throw new KDBizException(ResManager.loadKDString("执行金额不允许为负数。", "ControlException_errNegativeExecute", MODULE));
    }

    /**
     * isOcc is compared with Boolean.TRUE, so null is handled like false: true selects the
     * occupation wording, and anything else selects the execution wording.
     */
    public static void errorAmountCheck(Boolean isOcc) {
        throw new KDBizException(ResManager.loadKDString("%1金额校验失败，请检查业务数据。", "ControlException_errorAmountCheck", MODULE, Boolean.TRUE.equals(isOcc) ? "占用" : "执行"));
    }

    public static void errorBizEntityNumber() {
        throw new KDBizException(ResManager.loadKDString("业务单据标识不能为空。", "ControlException_errorBizEntityNumber", MODULE));
    }

    public static void errorBizId() {
        throw new KDBizException(ResManager.loadKDString("业务单据ID不能为空。", "ControlException_errorBizId", MODULE));
    }

    public static void errorBizModel() {
        throw new KDBizException(ResManager.loadKDString("业务模型不存在。", "ControlException_errorBizModel", MODULE));
    }

    public static void errorBizNumber() {
        throw new KDBizException(ResManager.loadKDString("业务单据编号不能为空。", "ControlException_errorBizNumber", MODULE));
    }

    /**
     * value is passed as an Object, so any type is rendered into %2; prop fills %1.
     */
    public static void errorBizTime(String prop, Object value) {
        throw new KDBizException(ResManager.loadKDString("业务日期属性%1的值%2不正确。", "ControlException_errorBizTime", MODULE, prop, value));
    }

    public static void errorControlParameter() {
        throw new KDBizException(ResManager.loadKDString("控制参数不正确。", "ControlException_errorControlParameter", MODULE));
    }

    public static void errorDelEntryCheck() {
        throw new KDBizException(ResManager.loadKDString("删除分录校验失败。", "ControlException_errorDelEntryCheck", MODULE));
    }

    /**
     * Separate key from errorDelEntryCheck, used when deleted entries still have return data.
     */
    public static void errorDelEntryCheck1() {
        throw new KDBizException(ResManager.loadKDString("已删除的分录存在返还数据，校验失败。", "ControlException_errorDelEntryCheck1", MODULE));
    }

    public static void errorDynamicObject() {
        throw new KDBizException(ResManager.loadKDString("业务单据数据不能为空。", "ControlException_errorDynamicObject", MODULE));
    }

    public static void errorGetRecordMemberDimensionNull() {
        throw new KDBizException(ResManager.loadKDString("获取控制记录成员失败：维度为空。", "ControlException_errorGetRecordMemberDimensionNull", MODULE));
    }

    public static void errorGetRecordMemberNull(String dimNumber) {
        throw new KDBizException(ResManager.loadKDString("获取控制记录成员失败：维度%1的成员为空。", "ControlException_errorGetRecordMemberNull", MODULE, dimNumber));
    }

    /**
     * Raised when a bill matches more than one control scheme group; entityNumber fills %1.
     */
    public static void errorMoreGroup(String entityNumber) {
        throw new KDBizException(ResManager.loadKDString("单据%1匹配到多个控制方案分组。", "ControlException_errorMoreGroup", MODULE, entityNumber));
    }

    public static void errorNoControlDimension() {
        throw new KDBizException(ResManager.loadKDString("没有控制维度。", "ControlException_errorNoControlDimension", MODULE));
    }

    public static void errorNoExistRecordMember() {
        throw new KDBizException(ResManager.loadKDString("控制记录成员不存在。", "ControlException_errorNoExistRecordMember", MODULE));
    }

    public static void errorOperation() {
        throw new KDBizException(ResManager.loadKDString("操作不能为空。", "ControlException_errorOperation", MODULE));
    }

    public static void errorOrgNoDynamicObject() {
        throw new KDBizException(ResManager.loadKDString("组织数据不能为空。", "ControlException_errorOrgNoDynamicObject", MODULE));
    }

    public static void errorParamEntryId() {
        throw new KDBizException(ResManager.loadKDString("分录ID参数不正确。", "ControlException_errorParamEntryId", MODULE));
    }

    public static void errorQueryRecordMember(String dimNumber) {
        throw new KDBizException(ResManager.loadKDString("查询控制记录成员失败：维度%1。", "ControlException_errorQueryRecordMember", MODULE, dimNumber));
    }

    public static void errorQueryTarget() {
        throw new KDBizException(ResManager.loadKDString("查询目标不正确。", "ControlException_errorQueryTarget", MODULE));
    }

    public static void errorRemoveRecordMember() {
        throw new KDBizException(ResManager.loadKDString("移除控制记录成员失败。", "ControlException_errorRemoveRecordMember", MODULE));
    }

    public static void errorReviewOccClosed() {
        throw new KDBizException(ResManager.loadKDString("预算占用已关闭，不能审核。", "ControlException_errorReviewOccClosed", MODULE));
    }

    public static void errorSourceAmountParam() {
        throw new KDBizException(ResManager.loadKDString("来源单据金额参数不正确。", "ControlException_errorSourceAmountParam", MODULE));
    }

    public static void errorWriteOffEntity(String writeOffNumber) {
        throw new KDBizException(ResManager.loadKDString("核销单据%1不正确。", "ControlException_errorWriteOffEntity", MODULE, writeOffNumber));
    }

    public static void errorWriteOffInfoError1(String operation) {
        throw new KDBizException(ResManager.loadKDString("%1失败：核销信息不正确。", "ControlException_errorWriteOffInfoError1", MODULE, operation));
    }

    /**
     * A null model gives an empty name instead of a NullPointerException.
     */
    public static void errorWriteOffMulti(BizModel bizModel) {
        throw new KDBizException(ResManager.loadKDString("业务模型%1存在多个核销关系。", "ControlException_errorWriteOffMulti", MODULE, bizModel == null ? "" : bizModel.getName()));
    }

    public static void errorWriteOffType(String writeOffNumber, DynamicObject writeOffBill) {
        // The bill's primary key, not its content, fills %2; a null bill gives empty text.
        throw new KDBizException(ResManager.loadKDString("核销单据%1的核销类型不正确：%2。", "ControlException_errorWriteOffType", MODULE, writeOffNumber, billText(writeOffBill)));
    }

    public static void errorWriteOffValue(String writeOffNumber, DynamicObject writeOffBill) {
        // Same rendering of the bill as errorWriteOffType, under its own key for an amount error.
        throw new KDBizException(ResManager.loadKDString("核销单据%1的核销金额不正确：%2。", "ControlException_errorWriteOffValue", MODULE, writeOffNumber, billText(writeOffBill)));
    }

    public static void errordeleteWriteoffs() {
        throw new KDBizException(ResManager.loadKDString("删除核销记录失败。", "ControlException_errordeleteWriteoffs", MODULE));
    }

    public static void existMoreModel(Collection<BizModel> models) {
        // Model names are joined with 、, and null models in the collection are left out.
        throw new KDBizException(ResManager.loadKDString("匹配到多个业务模型：%1。", "ControlException_existMoreModel", MODULE, names(models)));
    }

    public static String memberNameAndNumberFormat(Member member) {
        // Renders the name followed by the number in brackets; a null member gives two empty parts
        // rather than the text null.
        return ResManager.loadKDString("%1（%2）", "ControlException_memberNameAndNumberFormat", MODULE, member == null ? "" : member.getName(), member == null ? "" : member.getNumber());
    }

    public static void notControlProcess() {
        throw new KDBizException(ResManager.loadKDString("当前过程不受控制。", "ControlException_notControlProcess", MODULE));
    }

    public static void notControlVersion() {
        throw new KDBizException(ResManager.loadKDString("当前版本不受控制。", "ControlException_notControlVersion", MODULE));
    }

    public static void notDefaultBizProp(String entityNumber) {
        throw new KDBizException(ResManager.loadKDString("单据%1没有默认的业务属性。", "ControlException_notDefaultBizProp", MODULE, entityNumber));
    }

    public static void notDimensionMapping(BizModel bizModel, String entityNumber) {
        throw new KDBizException(ResManager.loadKDString("业务模型%1没有单据%2的维度映射。", "ControlException_notDimensionMapping", MODULE, bizModel == null ? "" : bizModel.getName(), entityNumber));
    }

    public static void notDimensionMappingByLoanBills(String entityNumber, Collection<BizModel> models, BizOrgUnit orgUnit) {
        // orgUnit is accepted but not put into the message; only the bill number and the joined
        // model names are used.
        throw new KDBizException(ResManager.loadKDString("借款单据%1在业务模型%2中没有维度映射。", "ControlException_notDimensionMappingByLoanBills", MODULE, entityNumber, names(models)));
    }

    public static void notDimensionMappings(String entityNumber) {
        throw new KDBizException(ResManager.loadKDString("单据%1没有维度映射。", "ControlException_notDimensionMappings", MODULE, entityNumber));
    }

    public static void notDimensionMappings1(String s1, String s2) {
        throw new KDBizException(ResManager.loadKDString("%1没有维度映射：%2。", "ControlException_notDimensionMappings1", MODULE, s1, s2));
    }

    public static String notExistByMember(Dimension dimension, BizModel bizModel, Member member) {
        return ResManager.loadKDString("业务模型%1的维度%2中成员%3不存在。", "ControlException_notExistByMember", MODULE, bizModel == null ? "" : bizModel.getName(), dimension == null ? "" : dimension.getName(), member == null ? "" : member.getNumber());
    }

    public static String notExistByMember1(Dimension dimension, BizModel bizModel, Long memberId) {
        return ResManager.loadKDString("业务模型%1的维度%2中成员（ID：%3）不存在。", "ControlException_notExistByMember1", MODULE, bizModel == null ? "" : bizModel.getName(), dimension == null ? "" : dimension.getName(), memberId);
    }

    public static String notExistByMemberFirst(String prop, BizModel bizModel, String groupName, String billTitle) {
        // Placeholders are filled out of order: billTitle fills %4 at the front, prop fills %1,
        // the model name %2 and groupName %3. The text ends with a colon so that lines from
        // notExistMemberByDim can follow it.
        return ResManager.loadKDString("单据%4在业务模型%2（控制方案%3）中，属性%1映射的成员不存在：", "ControlException_notExistByMemberFirst", MODULE, prop, bizModel == null ? "" : bizModel.getName(), groupName, billTitle);
    }

    public static void notExistMember(String message) {
        // The whole message is the %1 argument, so callers pass fully built text, such as a
        // heading from notExistByMemberFirst followed by numbered lines.
        throw new KDBizException(ResManager.loadKDString("%1", "ControlException_notExistMember", MODULE, message));
    }

    public static String notExistMemberByDim(int index, String dimName, List<String> members) {
        // One numbered line item made of index, dimension name and member names joined with 、; for
        // example, index 2, dimension Account and members A and B give 2, Account and A、B.
        return ResManager.loadKDString("%1、维度%2：%3", "ControlException_notExistMemberByDim", MODULE, index, dimName, String.join("、", members));
    }

    public static String notLeafByMemberFirst(List<String> dimNames, BizModel bizModel) {
        // Heading for the list of non-leaf members; all dimension names share one placeholder,
        // joined with 、.
        return ResManager.loadKDString("业务模型%1中，维度%2的成员不是明细成员：", "ControlException_notLeafByMemberFirst", MODULE, bizModel == null ? "" : bizModel.getName(), String.join("、", dimNames));
    }

    public static String notLeafMemberByDim(int index, String dimName, List<String> members) {
        // Same layout as notExistMemberByDim, but under its own key.
        return ResManager.loadKDString("%1、维度%2：%3", "ControlException_notLeafMemberByDim", MODULE, index, dimName, String.join("、", members));
    }

    public static void notModelOrVersion() {
        throw new KDBizException(ResManager.loadKDString("体系或版本不存在。", "ControlException_notModelOrVersion", MODULE));
    }

    public static void nullEntityErr(String message) {
        // Like notExistMember, it passes a ready-made message through %1.
        throw new KDBizException(ResManager.loadKDString("%1", "ControlException_nullEntityErr", MODULE, message));
    }

    public static void nullEntryId() {
        throw new KDBizException(ResManager.loadKDString("分录ID不能为空。", "ControlException_nullEntryId", MODULE));
    }

    public static void propValueIsNull() {
        throw new KDBizException(ResManager.loadKDString("属性值不能为空。", "ControlException_propValueIsNull", MODULE));
    }

    public static void propValueIsNull(String prop) {
        // This overload names the property and uses its own key with the _1 suffix.
        throw new KDBizException(ResManager.loadKDString("属性%1的值不能为空。", "ControlException_propValueIsNull_1", MODULE, prop));
    }

    public static void repeatEntryId() {
        throw new KDBizException(ResManager.loadKDString("分录ID重复。", "ControlException_repeatEntryId", MODULE));
    }

    public static String requestBudget(String text) {
        // Returns text for callers to embed; text fills %1.
        return ResManager.loadKDString("申请预算%1", "ControlException_requestBudget", MODULE, text);
    }

    /** Raises the error, keeping the original exception as cause. */
    public static void erorrOther(Throwable e) {
        // A KDBizException is rethrown as it is, keeping its own message and stack trace.
        if (e instanceof KDBizException) {
            throw (KDBizException) e;
        }
        // Other throwables are wrapped. A null message becomes the text null through
        // String.valueOf, and a null throwable gives an empty message.
        KDBizException ex = new KDBizException(e == null ? "" : String.valueOf(e.getMessage()));
        if (e != null) {
            // Attaches the original as the cause so its stack trace stays reachable; this is
            // skipped for null.
            ex.initCause(e);
        }
        throw ex;
    }

    public static void erorrOther(String message) {
        // Throws the given text unchanged, with no resource lookup.
        throw new KDBizException(message);
    }

    /** One line per business model and entity numbers that have no dimension mapping. */
    public static void notDimensionMappings(Map<String, Collection<BizModel>> bizModelMap, String entityNumber, Set<String> onlyCheck) {
        StringBuilder sb = new StringBuilder();
        // Each entry adds one line naming the bill and that entry's models, ended by CR LF, and
        // keys in onlyCheck are skipped. Example: keys X and Y with onlyCheck {X} yield one line,
        // for Y.
        for (Map.Entry<String, Collection<BizModel>> e : bizModelMap.entrySet()) {
            if (onlyCheck != null && onlyCheck.contains(e.getKey())) {
                continue;
            }
            sb.append(ResManager.loadKDString("单据%1在业务模型%2中没有维度映射。", "ControlException_notDimensionMappings_2", MODULE,
                    entityNumber, names(e.getValue()))).append("\r\n");
        }
        // When the map is empty or every key was skipped, the single-bill overload throws its
        // shorter message, so the throw below is reached only with at least one line.
        if (sb.length() == 0) {
            notDimensionMappings(entityNumber);
        }
        // trim drops the line break that ends the last line.
        throw new KDBizException(sb.toString().trim());
    }

    private static String names(Collection<BizModel> models) {
        // A null collection or null elements are skipped, so the result may be empty text.
        List<String> names = new ArrayList<>();
        if (models != null) {
            for (BizModel m : models) {
                if (m != null) {
                    names.add(m.getName());
                }
            }
        }
        return String.join("、", names);
    }

    private static String billText(DynamicObject bill) {
        if (bill == null) {
            return "";
        }
        // Shows the primary key converted with String.valueOf.
        return String.valueOf(bill.getPkValue());
    }
}
