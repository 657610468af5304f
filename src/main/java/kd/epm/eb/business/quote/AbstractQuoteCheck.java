package kd.epm.eb.business.quote;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;

/**
 * What the reference checks share: widening the checked members to their children, the
 * registrations of tables that refer to members, and the message that lists who refers to what.
 * <p>
 * A registration (eb_memberquotereg) is kept as an array: resource type, member entity, table,
 * main table, custom check class, field, primary key field, check type (0 by id, 1 by number).
 * Registrations hold for all models ("0"), for models stored the new way ("1") or the old way
 * ("2").
 */
public abstract class AbstractQuoteCheck {

    protected static final Log log = LogFactory.getLog(AbstractQuoteCheck.class);

    private static final String REGISTER_ENTITY = "eb_memberquotereg";

    /** table -> its view column, for tables whose references are per view */
    protected static final Map<String, String> TABLE_VIEW;

    static {
        // Wrapped read-only below, so no table can be added at run time.
        Map<String, String> views = new HashMap<>(8);
        views.put("t_eb_memberquoteentry", "fviewid");
        views.put("t_eb_dimensionview", "fviewid");
        views.put("t_eb_templatedimview", "fviewid");
        views.put("t_eb_reportprocess", "fviewid");
        TABLE_VIEW = Collections.unmodifiableMap(views);
    }

    public abstract Set<Long> checkQuote(@NotNull CheckQuote checkQuote);

    public abstract QuoteCheckResult checkQuoteResult(@NotNull CheckQuote checkQuote);

    protected IModelCacheHelper getModelCache(Long modelId) {
        return ModelCacheContext.getOrCreate(modelId);
    }

    /**
     * Adds the descendants of the checked members (in the check's view when there is one) to the
     * member set, when children are to be checked too.
     */
    protected void getChildren(@NotNull CheckQuote checkQuote) {
        // Only members of a dimension widen; dimensions, variables and empty or null id sets are
        // left as they are.
        if (!checkQuote.isCheckChild() || checkQuote.getMemberType() != MemberTypeEnum.MEMBER.getType()
                || checkQuote.getMemberIds() == null || checkQuote.getMemberIds().isEmpty()) {
            return;
        }
        IModelCacheHelper modelCache = getModelCache(checkQuote.getModelId());
        Dimension dimension = modelCache.getDimension(checkQuote.getDimensionId());
        // Unknown dimension: the set stays as given.
        if (dimension == null) {
            return;
        }
        // Descendants go into a copy because adding to the set being iterated would throw
        // ConcurrentModificationException; addAll then appends them after the checked ids, keeping
        // their order.
        Set<Long> all = new LinkedHashSet<>(checkQuote.getMemberIds());
        for (Long memberId : checkQuote.getMemberIds()) {
            // Looked up in the check's view; a member not found there adds nothing.
            Member member = modelCache.getMember(dimension.getNumber(), checkQuote.getViewId(), memberId);
            addDescendants(member, all);
        }
        checkQuote.getMemberIds().addAll(all);
    }

    private static void addDescendants(Member member, Set<Long> ids) {
        if (member == null || member.getChildren() == null) {
            return;
        }
        for (Member child : member.getChildren()) {
            // Only newly added children are walked, so a subtree already collected is not walked
            // again; recursion goes as deep as the tree.
            if (ids.add(child.getId())) {
                addDescendants(child, ids);
            }
        }
    }

    /**
     * The rows of an entity with the given ids (none for no ids).
     */
    protected DynamicObjectCollection loadMap(String entityName, String fields, Set<Long> ids) {
        if (ids == null || ids.isEmpty()) {
            return new DynamicObjectCollection();
        }
        return QueryServiceHelper.query(entityName, fields, new QFilter("id", "in", ids).toArray());
    }

    /**
     * Each of these reads the table on every call; nothing is cached.
     */
    protected Map<Integer, List<Object[]>> getRegister() {
        return loadRegister("0");
    }

    protected Map<Integer, List<Object[]>> getRegEb() {
        return loadRegister("1");
    }

    protected Map<Integer, List<Object[]>> getRegMbg() {
        return loadRegister("2");
    }

    private static Map<Integer, List<Object[]>> loadRegister(String storage) {
        Map<Integer, List<Object[]>> result = new HashMap<>(8);
        // Ordered by "seq", so each member type's list keeps registration order.
        for (DynamicObject row : QueryServiceHelper.query(REGISTER_ENTITY,
                "membertype,resourcetype,entitynumber,tablename,maintable,cusclass,field,pkfield,checktype",
                new QFilter("storage", "=", storage).toArray(), "seq")) {
            // Element order matches the layout given for the class; a change here shifts every
            // index after it.
            Object[] param = new Object[]{
                    MemberQuoteResourceEnum.getEnumByIndex(row.getInt("resourcetype")),
                    row.getString("entitynumber"),
                    row.getString("tablename"),
                    row.getString("maintable"),
                    row.getString("cusclass"),
                    row.getString("field"),
                    row.getString("pkfield"),
                    row.getInt("checktype")};
            result.computeIfAbsent(row.getInt("membertype"), k -> new ArrayList<>(8)).add(param);
        }
        return result;
    }

    /**
     * Appends, for every referenced member, "member: resource type(count)" entries to the message.
     *
     * @param quoteMembers reference key -> member id (the key is the member itself when no quote row
     *                     stands between)
     * @param resourceMap  reference key -> resource type -> resource ids
     */
    protected void buildMsgInfo(CheckQuote checkQuote, Object[] checkParam, StringBuilder msg, Integer memberType,
                                Map<Long, Long> quoteMembers, Map<Long, Map<Integer, Set<Long>>> resourceMap) {
        // Message order follows quoteMembers' order; keys with no resources add nothing.
        for (Map.Entry<Long, Long> entry : quoteMembers.entrySet()) {
            Map<Integer, Set<Long>> resources = resourceMap.get(entry.getKey());
            if (resources == null || resources.isEmpty()) {
                continue;
            }
            StringBuilder users = new StringBuilder();
            for (Map.Entry<Integer, Set<Long>> resource : resources.entrySet()) {
                MemberQuoteResourceEnum type = MemberQuoteResourceEnum.getEnumByIndex(resource.getKey());
                // Resource types are joined with '、' and each member's entry ends with ','. E.g.
                // two ids under one type and a null set under another give "T1(2)、T2".
                if (users.length() > 0) {
                    users.append('、');
                }
                // A type index with no enum is shown as the number itself.
                users.append(type == null ? String.valueOf(resource.getKey()) : type.getName());
                // a table only probed for a reference (control records) names no resources to count
                if (resource.getValue() != null) {
                    users.append('(').append(resource.getValue().size()).append(')');
                }
            }
            // %1 is the member's label, %2 the resource list.
            msg.append(ResManager.loadResFormat("%1被%2引用", "AbstractQuoteCheck_0", "epm-eb-business",
                    memberName(checkQuote, memberType, entry.getValue()), users.toString())).append(',');
        }
    }

    private String memberName(CheckQuote checkQuote, Integer memberType, Long id) {
        // Members come from the model cache in the check's view; dimensions and variables take one
        // query per call.
        if (memberType != null && memberType == MemberTypeEnum.MEMBER.getType()) {
            IModelCacheHelper modelCache = getModelCache(checkQuote.getModelId());
            Dimension dimension = modelCache.getDimension(checkQuote.getDimensionId());
            Member member = dimension == null ? null : modelCache.getMember(dimension.getNumber(), checkQuote.getViewId(), id);
            if (member != null) {
                // Label is "name(number)"; anything not found falls back to the id as text.
                return member.getName() + "(" + member.getNumber() + ")";
            }
        } else if (memberType != null && memberType == MemberTypeEnum.DIMENSION.getType()) {
            DynamicObject dimension = QueryServiceHelper.queryOne("epm_dimension", "name,number", new QFilter("id", "=", id).toArray());
            if (dimension != null) {
                return dimension.getString("name") + "(" + dimension.getString("number") + ")";
            }
        } else if (memberType != null && memberType == MemberTypeEnum.VARIABLE.getType()) {
            DynamicObject variable = QueryServiceHelper.queryOne("eb_periodvariable", "name,number", new QFilter("id", "=", id).toArray());
            if (variable != null) {
                return variable.getString("name") + "(" + variable.getString("number") + ")";
            }
        }
        return String.valueOf(id);
    }
}
