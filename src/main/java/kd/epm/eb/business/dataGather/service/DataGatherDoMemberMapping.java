/*
 * Maps a general-ledger data row to a budget dimension member number by trying a dimension's
 * mapping entries in three priority groups and returning the number of the first entry that
 * matches. An entry matches when its base-data form equals a row item's form and its member is
 * found among that item's sub-members, either by exact number or through a member range resolved
 * with DataGatherGLTypeRangeUtils, and, when the dimension uses assist data, when an auxiliary
 * member also fits. Per-thread state in DataGatherCommon links the steps: doRange writes
 * GL_TYPE_KEY for getAllSubMembers, GL_SUB_MEMBERS gathers range numbers until each range check
 * clears it, and MEMBER_ID_LIST holds the entry IDs being tried. Failures come back as a message
 * from DataGatherCommon.getNoMatchInfo, and a result that is empty or starts with ERR! is treated
 * as no match.
 */
package kd.epm.eb.business.dataGather.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.dataGather.entity.DataGatherGLMember;
import kd.epm.eb.business.dataGather.entity.DataGatherGLMemberRange;
import kd.epm.eb.business.dataGather.entity.DataGatherGLTypeRange;
import kd.epm.eb.business.dataGather.entity.DataGatherMappingMember;
import kd.epm.eb.business.dataGather.entity.DataGatherMappingMemberEntry;
import kd.epm.eb.common.enums.RangeEnum;

/**
 * Lazily created singleton: InnerClass builds the instance on the first getInstance call, and that
 * constructor call is what fills formMapings.
 */
public class DataGatherDoMemberMapping {
    private static final Log LOG = LogFactory.getLog(DataGatherDoMemberMapping.class);
    /**
     * Initial capacity for the collections built in this class.
     */
    private static final Integer initSize = 16;

    /**
     * Prefix that marks a no-match result, so the priority groups can fall through to the next
     * one.
     */
    private static final String NOMATCHINFO = "ERR!";
    /**
     * Static map from a lower-cased base-data form id to the form id actually compared with row
     * items. Every reader is an instance method, so the constructor has always filled it before
     * use.
     */
    private static Map<String, String> formMapings;

    private static class InnerClass {
        private static DataGatherDoMemberMapping instance = new DataGatherDoMemberMapping();
    }

    public static DataGatherDoMemberMapping getInstance() {
        return InnerClass.instance;
    }

    private DataGatherDoMemberMapping() {
        formMapings = new HashMap<>(initSize);
        formMapings.put("bos_assistantdata_detail", "bd_asstacttype");
    }

    /**
     * Returns the dimension member number of the first matching entry, searching the First group,
     * then the main group, then the Last group. acctTypeValues_out is passed down to the range
     * lookup in doRange.
     */
    public String getMappingNumberByMemberMapping(
            DataGatherMappingMember dimMemberMapping,
            List<DataGatherGLTypeRange> glDataRowMembers,
            Map<String, DataGatherGLTypeRange> acctTypeValues_out) {
        String returns = "";
        // A null or empty row yields an empty string, not an error message.
        if (glDataRowMembers == null || glDataRowMembers.size() == 0) {
            return returns;
        }
        List<DataGatherMappingMemberEntry> memberMappingEntrys = dimMemberMapping.getMemberMappingEntry();
        List<DataGatherMappingMemberEntry> memberMappingEntrys_First = dimMemberMapping.getMemberMappingEntryFirst();
        List<DataGatherMappingMemberEntry> memberMappingEntrys_Last = dimMemberMapping.getMemberMappingEntryLast();

        // Only when all three groups are null or empty is the "no mapping details" message
        // returned. A single empty group just falls through to the next one.
        if ((memberMappingEntrys == null || memberMappingEntrys.size() == 0) &&
                (memberMappingEntrys_First == null || memberMappingEntrys_First.size() == 0) &&
                (memberMappingEntrys_Last == null || memberMappingEntrys_Last.size() == 0)) {
            return DataGatherCommon.getNoMatchInfo(ResManager.loadResFormat("%1没有设置维度成员映射明细", "DataGatherDoMapping_10", "epm-eb-business", new Object[] { dimMemberMapping.getDimKeyName() }));
        }

        returns = doLoopMappingEntry(memberMappingEntrys_First, dimMemberMapping, glDataRowMembers, acctTypeValues_out);

        // Each later group runs only if the previous one gave an empty or ERR! result. An earlier
        // group's hit therefore wins even if a later group would also match.
        if (StringUtils.isEmpty(returns) || returns.startsWith(NOMATCHINFO)) {
            returns = doLoopMappingEntry(memberMappingEntrys, dimMemberMapping, glDataRowMembers, acctTypeValues_out);
        }

        if (StringUtils.isEmpty(returns) || returns.startsWith(NOMATCHINFO)) {
            returns = doLoopMappingEntry(memberMappingEntrys_Last, dimMemberMapping, glDataRowMembers, acctTypeValues_out);
        }

        if (StringUtils.isEmpty(returns) || returns.startsWith(NOMATCHINFO)) {
            return DataGatherCommon.getNoMatchInfo(ResManager.loadResFormat("%1维度成员映射没有匹配上", "DataGatherDoMapping_8", "epm-eb-business", new Object[] { dimMemberMapping.getDimKeyName() }));
        }
        return returns;
    }

    private String doLoopMappingEntry(List<DataGatherMappingMemberEntry> memberMappingEntrys,
            DataGatherMappingMember dimMemberMapping, List<DataGatherGLTypeRange> glDataRowMembers,
            Map<String, DataGatherGLTypeRange> acctTypeValues_out) {
        if (memberMappingEntrys == null) {
            // A null group counts as a no-match, so the caller moves on to the next group.
            return DataGatherCommon.getNoMatchInfo(ResManager.loadResFormat("%1维度成员映射没有匹配上", "DataGatherDoMapping_8", "epm-eb-business", new Object[] { dimMemberMapping.getDimKeyName() }));
        }
        List<Long> longList = new ArrayList<>(initSize);
        // Null entries are skipped. The business member IDs of this group are published per thread
        // before matching, so code reached from isMatchedMember can read them.
        longList.addAll(memberMappingEntrys.stream().filter(member -> member != null)
                .map(member -> member.getBusinessMemberID()).collect(Collectors.toList()));
        DataGatherCommon.MEMBER_ID_LIST.set(longList);

        for (DataGatherMappingMemberEntry memberMappingEntry : memberMappingEntrys) {
            if (memberMappingEntry == null) {
                continue;
            }
            if (isMatchedMember(memberMappingEntry, dimMemberMapping, glDataRowMembers, acctTypeValues_out)) {
                // Entries are tried in list order, and the first match returns at once.
                // MEMBER_ID_LIST is then left holding this group's IDs.
                return memberMappingEntry.getDimMemberNumber();
            }
        }
        // On a miss the shared ID list is emptied before the error is returned.
        DataGatherCommon.MEMBER_ID_LIST.get().clear();
        return DataGatherCommon.getNoMatchInfo(ResManager.loadResFormat("%1维度成员映射没有匹配上", "DataGatherDoMapping_8", "epm-eb-business", new Object[] { dimMemberMapping.getDimKeyName() }));
    }

    private boolean isMatchedMember(DataGatherMappingMemberEntry memberMappingEntry,
                                    DataGatherMappingMember dimMemberMapping,
                                    List<DataGatherGLTypeRange> glDataRowMembers,
                                    Map<String, DataGatherGLTypeRange> acctTypeValues_out) {
        // Only the first row item whose form and member fit decides the outcome: its assist check
        // result is returned without trying later items.
        for (DataGatherGLTypeRange glDataRowMember : glDataRowMembers) {
            if (isMatchMemberIncludeRange(memberMappingEntry, dimMemberMapping, glDataRowMember, acctTypeValues_out)) {
                return isMatchedAss(memberMappingEntry, dimMemberMapping, glDataRowMembers);
            }
        }
        return false;
    }

    private boolean isMatchMemberIncludeRange(DataGatherMappingMemberEntry memberMappingEntry,
            DataGatherMappingMember dimMemberMapping, DataGatherGLTypeRange glDataRowMember,
            Map<String, DataGatherGLTypeRange> acctTypeValues_out) {
        String businessBaseData = getBusinessBaseData(memberMappingEntry, dimMemberMapping);
        // The entry applies only to row items of the same base-data form, compared ignoring case.
        // A blank form never matches.
        if (StringUtils.isBlank(businessBaseData)
                || !businessBaseData.equalsIgnoreCase(glDataRowMember.getTypeFormId())) {
            return false;
        }
        // Any scope other than ONLY goes through range resolution; ONLY needs an exact number
        // match.
        if (memberMappingEntry.getScope() != RangeEnum.ONLY.getIndex()) {
            DataGatherGLMemberRange rangeMembers = doRange(businessBaseData, memberMappingEntry, acctTypeValues_out);
            if (rangeMembers == null) {
                return false;
            }
            // doRange has already run, so for scope ALL this set holds the sub-member numbers
            // added by getAllSubMembers. The entry's own number is added after that.
            Set<String> glRangeObjs = DataGatherCommon.GL_SUB_MEMBERS.get();//存放系统成员区间范围
            if (glRangeObjs == null) {
                DataGatherCommon.GL_SUB_MEMBERS.set(new HashSet<>(16));
                glRangeObjs = DataGatherCommon.GL_SUB_MEMBERS.get();
            }
            glRangeObjs.add(memberMappingEntry.getBusinessMemberNumber());//初始化第一条系统字段进去
            Collection<DataGatherGLMember> glMembers = glDataRowMember.getSubMembers();//第一条取的是所有的范围
            if (glMembers == null || glMembers.size() == 0) {
                // The set is cleared on every exit path, so numbers never leak into the next
                // entry's check on this thread.
                glRangeObjs.clear();
                return false;
            }
            for (DataGatherGLMember glMember : glMembers) {
                if(glRangeObjs.contains(glMember.getNumber())){
                    glRangeObjs.clear();
                    return true;
                }
            }
            glRangeObjs.clear();
        } else {
            // ONLY scope: a row sub-member must carry exactly the entry's business member number.
            Collection<DataGatherGLMember> glMembers = glDataRowMember.getSubMembers();
            if (glMembers == null || glMembers.size() == 0) {
                return false;
            }
            for (DataGatherGLMember glMember : glMembers) {
                if (memberMappingEntry.getBusinessMemberNumber().equals(glMember.getNumber())) {
                    return true;
                }
            }
        }
        return false;
    }

    private DataGatherGLMemberRange doRange(String businessBaseData,
            DataGatherMappingMemberEntry memberMappingEntry, Map<String, DataGatherGLTypeRange> acctTypeValues_out) {
        // The type key is built with 0L and stored per thread, because getAllSubMembers reads it
        // to build its index key.
        String glTypeKey = DataGatherGLTypeRangeUtils.getInstance()
                .getGLTypeKey(businessBaseData, 0L);
        DataGatherCommon.GL_TYPE_KEY.set(glTypeKey);
        // getGLTypeRange is called with acctTypeValues_out before findGLTypeRange reads from that
        // same map. A null result makes the caller treat the entry as unmatched.
        DataGatherGLTypeRangeUtils.getInstance().getGLTypeRange(glTypeKey, businessBaseData,
                null, acctTypeValues_out);
        DataGatherGLTypeRange curTypeRange = DataGatherGLTypeRangeUtils.getInstance()
                .findGLTypeRange(glTypeKey, acctTypeValues_out);
        if (curTypeRange == null) {
            return null;
        }
        DataGatherGLMemberRange curMemberRange = setGLMemberRangeObj(
                memberMappingEntry, curTypeRange);
        // Sub-members are filled only for scope ALL, via getAllSubMembers. Other non-ONLY scopes
        // leave the range with just the entry's own member.
        resolveRange(memberMappingEntry.getScope(), curMemberRange, curTypeRange.getSubMembers());
        return curMemberRange;
    }

    /**
     * Wraps the entry's business member ID, number and name and its scope, together with the type
     * range, as a DataGatherGLMemberRange.
     */
    private DataGatherGLMemberRange setGLMemberRangeObj(
            DataGatherMappingMemberEntry memberMappingEntry,
            DataGatherGLTypeRange curTypeRange) {
        DataGatherGLMemberRange returns = new DataGatherGLMemberRange();
        returns.setGlTypeRange(curTypeRange);

        DataGatherGLMember glMember = new DataGatherGLMember();
        glMember.setId(memberMappingEntry.getBusinessMemberID());
        glMember.setNumber(memberMappingEntry.getBusinessMemberNumber());
        glMember.setName(memberMappingEntry.getBusinessMemberName());
        returns.setGlMember(glMember);

        returns.setRange(memberMappingEntry.getScope());

        return returns;
    }

    private void resolveRange(int scope, DataGatherGLMemberRange curMemberRange,
                              Collection<DataGatherGLMember> allRangeMembers) {
        if (curMemberRange == null || allRangeMembers == null) {
            return;
        }
        // Scopes other than ALL add no sub-members here.
        if (scope == RangeEnum.ALL.getIndex()) {
            curMemberRange.setSubMembers(getAllSubMembers(curMemberRange, allRangeMembers));
        }
    }

    private Collection<DataGatherGLMember> getAllSubMembers(DataGatherGLMemberRange curRangeMembers,
            Collection<DataGatherGLMember> allRangeMembers) {
        Collection<DataGatherGLMember> returns = new ArrayList<>(initSize);
        if (allRangeMembers == null) {
            return returns;
        }
        // Only a List can be indexed. Any other collection type yields an empty result.
        if(allRangeMembers instanceof List){
            List<DataGatherGLMember> tmpList = (List<DataGatherGLMember>) allRangeMembers;
            Long glMemberId = curRangeMembers.getGlMember().getId();
            String glTypeKey = DataGatherCommon.GL_TYPE_KEY.get();
            if(glTypeKey==null){
                // A missing thread key is logged and replaced by "". For member ID 42 the lookup
                // key then becomes "_42" instead of, say, "K_42".
                LOG.error(new KDBizException("Thread variable read failed."));
                glTypeKey = "";
            }
            String join = String.join("_", glTypeKey, String.valueOf(glMemberId));
            Map<String, List<Integer>> indexVar = DataGatherCommon.INDEX_LIST.get();
            if(indexVar==null){
                DataGatherCommon.INDEX_LIST.set(new HashMap<>(16));
                indexVar = DataGatherCommon.INDEX_LIST.get();
            }
            // Index lists are read per thread from INDEX_LIST under typeKey_memberId. If no list
            // exists for that key, the member has no known sub-members and the result is empty.
            List<Integer> indexList = indexVar.get(join);
            if(indexList==null){
                return returns;
            }
            Set<String> subMembers = DataGatherCommon.GL_SUB_MEMBERS.get();
            if(subMembers==null){
                DataGatherCommon.GL_SUB_MEMBERS.set(new HashSet<>(16));
                subMembers = DataGatherCommon.GL_SUB_MEMBERS.get();
            }
            // Each stored index points into allRangeMembers. The member's number goes into
            // GL_SUB_MEMBERS for the check in isMatchMemberIncludeRange, and the member itself
            // into the returned list.
            for (Integer index: indexList) {
                DataGatherGLMember dataGatherGLMember = tmpList.get(index);
                if(dataGatherGLMember==null){
                    continue;
                }
                subMembers.add(dataGatherGLMember.getNumber());
                returns.add(dataGatherGLMember);
            }
        }
        return returns;
    }

    private String getBusinessBaseData(DataGatherMappingMemberEntry memberMappingEntry,
            DataGatherMappingMember dimMemberMapping) {
        // The dimension-level form applies unless getUseMoreBussData is set; then each entry
        // carries its own form, and a null one becomes "".
        String returns = dimMemberMapping.getBusinessBaseData();
        if (dimMemberMapping.getUseMoreBussData()) {
            returns = memberMappingEntry.getBusinessBaseData() == null ? ""
                    : memberMappingEntry.getBusinessBaseData();
        }
        // The lookup is lower-cased with the default locale, so "BOS_AssistantData_Detail" becomes
        // "bd_asstacttype". Unmapped values return unchanged, keeping their case.
        return formMapings.get(returns.toLowerCase(Locale.getDefault())) == null ? returns
                : formMapings.get(returns.toLowerCase(Locale.getDefault()));

    }

    private boolean isMatchedAss(DataGatherMappingMemberEntry memberMappingEntry,
                                 DataGatherMappingMember dimMemberMapping, List<DataGatherGLTypeRange> glDataRowMembers) {

        // Without assist data, a form and member match is enough. With assist data, the auxiliary
        // member must also fit.
        if(dimMemberMapping.getUseAssistData()){
            if (isMatchAssNumber2(memberMappingEntry, dimMemberMapping, glDataRowMembers)) {
                return true;
            }
        } else {
            return true;
        }

        return false;
    }

    private boolean isMatchEmptyAssist(List<DataGatherGLTypeRange> glDataRowMembers) {
        // A null or empty row counts as having no assist items and returns true.
        if (glDataRowMembers != null && glDataRowMembers.size() != 0) {
            for (DataGatherGLTypeRange glDataRowMember : glDataRowMembers) {
                // Account and gl_org items are ignored. Any other item means the row has an assist
                // item, so an entry with no auxiliary number does not match.
                if (!DataGatherGLTypeRangeUtils.getInstance()
                        .getAccountFormId("bd_accountview")
                        .equalsIgnoreCase(glDataRowMember.getTypeFormId())) {
                    // 找到第一个非科目辅助项后置返回Ｆａｌｓｅ
                	if(!"gl_org".equalsIgnoreCase(glDataRowMember.getTypeFormId())) {
                	    return false;
                	}
                }
            }
        }
        return true;
    }

    private boolean isMatchNoEmptyAssist(DataGatherMappingMemberEntry memberMappingEntry,
            DataGatherMappingMember dimMemberMapping, List<DataGatherGLTypeRange> glDataRowMembers) {
        if (glDataRowMembers == null || glDataRowMembers.size() == 0) {
            return false;
        }

        for (DataGatherGLTypeRange glDataRowMember : glDataRowMembers) {
            // Only row items whose type number equals the dimension's extended base data, compared
            // ignoring case, are checked against the entry's extended member number.
            if (dimMemberMapping.getBusinessBaseDataExt().equalsIgnoreCase(glDataRowMember.getTypeNumber())) {
                Collection<DataGatherGLMember> glMembers = glDataRowMember.getSubMembers();
                // The first such item with no sub-members ends the search with false, even if a
                // later item of the same type could match.
                if (glMembers == null || glMembers.size() == 0) {
                    return false;
                }
                for (DataGatherGLMember glMember : glMembers) {
                    if (memberMappingEntry.getBusinessMemberNumberExt().equals(
                            glMember.getNumber())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private boolean isMatchAssNumber2(DataGatherMappingMemberEntry memberMappingEntry,
                                      DataGatherMappingMember dimMemberMapping,
                                      List<DataGatherGLTypeRange> glDataRowMembers) {
        // An empty extended number means the entry wants a row without assist items. Otherwise
        // that exact auxiliary member must be present.
        if (memberMappingEntry.getBusinessMemberNumberExt().isEmpty()) {
            return isMatchEmptyAssist(glDataRowMembers);
        }
        return isMatchNoEmptyAssist(memberMappingEntry, dimMemberMapping, glDataRowMembers);
    }

}
