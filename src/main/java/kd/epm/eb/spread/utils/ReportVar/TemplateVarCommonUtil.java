package kd.epm.eb.spread.utils.ReportVar;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;

/**
 * Helpers around template variables: members numbered "@..." stand for a value set per scheme or
 * task.
 */
public class TemplateVarCommonUtil {

    public static final String VAR_PREFIX = "@";

    protected TemplateVarCommonUtil() {
    }

    /**
     * Whether a member number is a variable.
     */
    public static boolean checkIsVar(String memberNumber, String dimNumber) {
        // Only the prefix decides, so "@" alone already counts as a variable.
        return memberNumber != null && memberNumber.startsWith(VAR_PREFIX);
    }

    /**
     * The message naming the variables (by dimension) that still need a value; empty when none.
     *
     * @param withTitle whether the message starts with a title line
     */
    public static String getErrorMessage(Map<String, Set<String>> varsWithoutValue, boolean withTitle) {
        // Null or empty input gives an empty string, without the title.
        if (varsWithoutValue == null || varsWithoutValue.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        if (withTitle) {
            sb.append(ResManager.loadKDString("以下变量没有设置值：", "TemplateVarCommonUtil_0", "epm-eb-spread")).append('\n');
        }
        for (Map.Entry<String, Set<String>> e : varsWithoutValue.entrySet()) {
            // Each dimension gives "dim:var1,var2;  ", e.g. "Account:@A1,@A2;  ". The separator
            // also follows the last entry.
            sb.append(e.getKey()).append(':').append(String.join(",", e.getValue())).append(";  ");
        }
        return sb.toString();
    }

    /**
     * The budget period the given number of periods away (negative: earlier), or "error" when no budget
     * period lies there.
     */
    public static String getOff(String period, int offset, Long modelId) {
        // A null period gets the same "error" marker as an offset past the period range.
        if (period == null) {
            return "error";
        }
        // A zero offset returns the period as given without reading the model cache, so its
        // existence is not checked.
        if (offset == 0) {
            return period;
        }
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        // Offsets move within the BudgetPeriod dimension held in the model's cache.
        Member member = modelCache.getMemberOffset(SysDimensionEnum.BudgetPeriod.getNumber(), period, offset);
        return member == null ? "error" : member.getNumber();
    }

    /**
     * As {@link #getOff(String, int, Long)}; fails when no period lies
     * there.
     */
    public static String getPeriodOffset(String period, Integer offset, Long modelId) {
        // A null offset means no shift. The message below still shows the offset as passed.
        int off = offset == null ? 0 : offset;
        String result = getOff(period, off, modelId);
        if ("error".equals(result)) {
            throw new VarException(ResManager.loadResFormat("期间%1偏移%2不存在。", "TemplateVarCommonUtil_1", "epm-eb-spread", period, offset));
        }
        return result;
    }

    /**
     * The variables each template uses, by dimension.
     */
    public static Map<Long, Map<String, List<String>>> getTemplateVarInfo(Set<Long> templateIds) {
        Map<Long, Map<String, List<String>>> result = new LinkedHashMap<>(8);
        if (templateIds == null || templateIds.isEmpty()) {
            return result;
        }
        // Ids with no template row get no entry. Templates without data or without a parsed model
        // get an empty map.
        for (DynamicObject template : QueryServiceHelper.query("eb_templateentity", "id,data",
                new QFilter[]{new QFilter("id", "in", new ArrayList<>(templateIds))})) {
            Map<String, List<String>> vars = new LinkedHashMap<>(4);
            String data = template.getString("data");
            if (data != null && !data.isEmpty()) {
                ITemplateModel model = TemplateModelJSONUtil.parseITemplateModel(data);
                if (model != null) {
                    for (Map.Entry<String, Collection<String>> e : model.retrieveQuoteMembers().entrySet()) {
                        for (String number : e.getValue()) {
                            if (checkIsVar(number, e.getKey())) {
                                List<String> list = vars.computeIfAbsent(e.getKey(), k -> new ArrayList<>(4));
                                // A variable quoted more than once is listed once, in first-seen
                                // order.
                                if (!list.contains(number)) {
                                    list.add(number);
                                }
                            }
                        }
                    }
                }
            }
            result.put(template.getLong("id"), vars);
        }
        return result;
    }

    public static Map<Long, Map<String, List<String>>> getVarDimFromTemplateIds(List<Long> templateIds) {
        // Duplicate ids collapse into one entry.
        return getTemplateVarInfo(templateIds == null ? null : new HashSet<>(templateIds));
    }

    /**
     * Checks that every account variable set on a task points at an account of a dataset whose
     * templates use it: gives the message of those that do not (empty when all do).
     *
     * @param accountVarMember  account variable number to its value (with "number" of the account)
     * @param variablesInDataset per template, the variables used by dimension
     */
    public static String checkAccountVarByMember(Map<String, Map<String, Object>> accountVarMember,
                                                 Map<Long, Map<String, List<String>>> variablesInDataset, Long modelId) {
        if (accountVarMember == null || accountVarMember.isEmpty()) {
            return "";
        }
        Set<String> used = new HashSet<>(8);
        if (variablesInDataset != null) {
            // Only account variables count. Variables set on the task but used by no template are
            // never checked.
            for (Map<String, List<String>> vars : variablesInDataset.values()) {
                List<String> accountVars = vars.get(SysDimensionEnum.Account.getNumber());
                if (accountVars != null) {
                    used.addAll(accountVars);
                }
            }
        }
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        StringBuilder sb = new StringBuilder();
        Map<String, Object> empty = new HashMap<>(0);
        for (Map.Entry<String, Map<String, Object>> e : accountVarMember.entrySet()) {
            if (!used.contains(e.getKey())) {
                continue;
            }
            // A missing value map counts as having no number, so that variable is reported.
            Object number = (e.getValue() == null ? empty : e.getValue()).get("number");
            // The number must resolve to a member of the Account dimension in the model cache.
            if (number == null || modelCache.getMember(SysDimensionEnum.Account.getNumber(), null, number.toString()) == null) {
                // Every failing variable is joined as "@A1;@A2;" into the one message.
                sb.append(e.getKey()).append(';');
            }
        }
        return sb.length() == 0 ? "" : ResManager.loadResFormat("科目变量%1的值不是有效的科目。", "TemplateVarCommonUtil_2", "epm-eb-spread", sb.toString());
    }
}
