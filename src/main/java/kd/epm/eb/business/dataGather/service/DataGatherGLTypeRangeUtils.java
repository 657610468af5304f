package kd.epm.eb.business.dataGather.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.dataGather.entity.DataGatherGLMember;
import kd.epm.eb.business.dataGather.entity.DataGatherGLTypeRange;
import kd.epm.eb.business.dataGather.entity.DataGatherMappingDimEntry;

/**
 * Loads the members of a ledger base-data type (accounts, organisations, assistant values) once per
 * run into the caller's cache, and answers range questions on them: which members lie under a
 * member, and which are a member's parents.
 */
public class DataGatherGLTypeRangeUtils {

    private static final DataGatherGLTypeRangeUtils INSTANCE = new DataGatherGLTypeRangeUtils();

    private static final String ACCOUNT_FORM = "bd_accountview";

    public static DataGatherGLTypeRangeUtils getInstance() {
        return INSTANCE;
    }

    private DataGatherGLTypeRangeUtils() {
    }

    /**
     * The ledger forms of accounts all stand for the account view form.
     */
    public String getAccountFormId(String formId) {
        // Null gives an empty string. The match ignores case in the default locale, and other ids
        // come back unchanged.
        if (formId == null) {
            return "";
        }
        String lower = formId.toLowerCase(Locale.getDefault());
        if ("bd_account".equals(lower) || ACCOUNT_FORM.equals(lower)) {
            return ACCOUNT_FORM;
        }
        return formId;
    }

    /**
     * Key of the ledger type a mapping row reads; a missing source field id counts as 0.
     */
    public String getGLTypeKey(DataGatherMappingDimEntry dimMapping) {
        Long typeId = dimMapping.getSourceFieldID();
        return getGLTypeKey(dimMapping.getSourceFieldTable(), typeId == null ? 0L : typeId);
    }

    /**
     * Key of a type range in the cache: the form and the type id, e.g. "bd_asstacttype!12".
     */
    public String getGLTypeKey(String formId, long typeId) {
        // Account forms share one key: "bd_account" with id 5 gives "bd_accountview!5".
        return getAccountFormId(formId) + "!" + typeId;
    }

    /**
     * Null when there is no cache or the type is not loaded.
     */
    public DataGatherGLTypeRange findGLTypeRange(String typeKey, Map<String, DataGatherGLTypeRange> typeRanges) {
        return typeRanges == null ? null : typeRanges.get(typeKey);
    }

    /**
     * Loads the members of the form (of the given assistant type when a type id is set) into the
     * cache under the key, once. Each member gets its parents, and for every member the positions
     * of the members below it are kept in {@link DataGatherCommon#INDEX_LIST} under
     * "typeKey_memberId", which the range resolution reads.
     */
    public void getGLTypeRange(String typeKey, String formId, Long typeId, Map<String, DataGatherGLTypeRange> typeRanges) {
        // A key already in the cache is never reloaded; no cache or no form does nothing.
        if (typeRanges == null || typeRanges.containsKey(typeKey) || formId == null || formId.isEmpty()) {
            return;
        }
        String form = getAccountFormId(formId);
        QFilter[] filters = null;
        // Only non-account forms with a type id are filtered by group; accounts load every row of
        // the form.
        if (typeId != null && typeId != 0L && !ACCOUNT_FORM.equals(form)) {
            filters = new QFilter("group", "=", typeId).toArray();
        }
        // Sorted by number, so the positions kept in the index lists follow number order.
        DynamicObjectCollection rows = QueryServiceHelper.query(form, "id,number,name,parent", filters, "number");
        List<DataGatherGLMember> members = new ArrayList<>(rows.size());
        Map<Long, DataGatherGLMember> byId = new HashMap<>(rows.size());
        Map<Long, Long> parentIds = new HashMap<>(rows.size());
        for (DynamicObject row : rows) {
            DataGatherGLMember member = new DataGatherGLMember();
            member.setId(row.getLong("id"));
            member.setNumber(row.getString("number"));
            member.setName(row.getString("name"));
            // Every member starts with an empty parent list, never null.
            member.setParentMembers(new ArrayList<>(2));
            members.add(member);
            byId.put(member.getId(), member);
            parentIds.put(member.getId(), row.getLong("parent"));
        }
        // The index map is per thread and shared by all type keys, hence the type key prefix on
        // its keys.
        Map<String, List<Integer>> indexes = DataGatherCommon.INDEX_LIST.get();
        if (indexes == null) {
            indexes = new HashMap<>(DataGatherCommon.initSize);
            DataGatherCommon.INDEX_LIST.set(indexes);
        }
        for (int i = 0; i < members.size(); i++) {
            DataGatherGLMember member = members.get(i);
            Set<Long> seen = new HashSet<>(8);
            Long parentId = parentIds.get(member.getId());
            // Walks up the parent chain. The seen set stops a cycle, and the walk ends at a null
            // or 0 parent or at one outside the loaded rows.
            while (parentId != null && parentId != 0L && seen.add(parentId)) {
                DataGatherGLMember parent = byId.get(parentId);
                if (parent == null) {
                    break;
                }
                // Parents are listed nearest first.
                member.getParentMembers().add(parent);
                // The member's position goes under every ancestor, not under itself: a member at
                // position 7 with parent 100 and grandparent 50 is added to "typeKey_100" and
                // "typeKey_50".
                indexes.computeIfAbsent(typeKey + "_" + parentId, k -> new ArrayList<>(8)).add(i);
                parentId = parentIds.get(parentId);
            }
        }
        DataGatherGLTypeRange range = new DataGatherGLTypeRange();
        // The type id is stored as given and may be null.
        range.setTypeId(typeId);
        range.setTypeFormId(form);
        range.setSubMembers(members);
        typeRanges.put(typeKey, range);
    }

    /**
     * Members without a number are skipped; repeated numbers collapse.
     */
    public Set<String> getGLMembersFromGLRangeObj(Collection<DataGatherGLMember> members) {
        Set<String> numbers = new HashSet<>(DataGatherCommon.initSize);
        if (members != null) {
            for (DataGatherGLMember member : members) {
                if (member != null && member.getNumber() != null) {
                    numbers.add(member.getNumber());
                }
            }
        }
        return numbers;
    }

    /**
     * Gives each member of a ledger row the parents its namesake has in the loaded range.
     */
    public void setParentMembers(Collection<DataGatherGLMember> rowMembers, Collection<DataGatherGLMember> rangeMembers) {
        if (rowMembers == null || rangeMembers == null) {
            return;
        }
        Map<String, DataGatherGLMember> byNumber = new HashMap<>(rangeMembers.size());
        for (DataGatherGLMember member : rangeMembers) {
            if (member != null && member.getNumber() != null) {
                // With repeated numbers in the range, the last one wins.
                byNumber.put(member.getNumber(), member);
            }
        }
        for (DataGatherGLMember rowMember : rowMembers) {
            // Null row members and numbers not in the range keep what they had.
            DataGatherGLMember ranged = rowMember == null ? null : byNumber.get(rowMember.getNumber());
            if (ranged != null && ranged.getParentMembers() != null) {
                // The list is copied, so changing it on the row member leaves the range unchanged;
                // the parent objects themselves are shared.
                rowMember.setParentMembers(new ArrayList<>(ranged.getParentMembers()));
            }
        }
    }
}
