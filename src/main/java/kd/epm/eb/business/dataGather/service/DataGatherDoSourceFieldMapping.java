/*
 * Matches one mapped dimension of a ledger row to a budget member number by intersecting two code
 * sets: the leaf member numbers of the budget dimension, and the member numbers inside the
 * configured accounting type range (or the accounting organizations, for gl_org).
 * getDimNumberBySourceField builds both sets, caching budget leaves in the caller's
 * ebTypeValues_out map, and returns a no-match message when the sets share nothing. Otherwise it
 * scans the row's type ranges; the first row whose sub-members, or failing that their parents,
 * contain a shared code supplies the returned number. The caller's type-range map is kept in a
 * field, so every private range lookup depends on the preceding public call.
 */
package kd.epm.eb.business.dataGather.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.dataGather.entity.DataGatherGL;
import kd.epm.eb.business.dataGather.entity.DataGatherGLMember;
import kd.epm.eb.business.dataGather.entity.DataGatherGLTypeRange;
import kd.epm.eb.business.dataGather.entity.DataGatherMappingDimEntry;
import kd.epm.eb.business.dataGather.entity.DataGatherMiddleTable;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;

/**
 * 根据科目、核算项目、核算组织的类型，进行相应的主表的匹配，然后获取相同的编码
 * 配置的是什么类型，就根据类型的范围来匹配主表的编码
 */
public class DataGatherDoSourceFieldMapping{
    private static final Log log = LogFactory.getLog(DataGatherDoMapping.class);
    /**
     * Set on every getDimNumberBySourceField call and read later by the range lookups, so the
     * singleton holds state from the latest caller; calls are serialized so each reads its own
     * map.
     */
    private Map<String,DataGatherGLTypeRange> acctTypeValues_out;

    /**
     * The JVM initializes this holder class once, on the first getInstance call, so the single
     * instance is created lazily without explicit locking.
     */
    private static class InnerClass{
        private static DataGatherDoSourceFieldMapping instance = new DataGatherDoSourceFieldMapping();
    }

    public static DataGatherDoSourceFieldMapping getInstance(){
        return InnerClass.instance;
    }

    private DataGatherDoSourceFieldMapping(){

    }

    /**
     * 返回的是匹配上的那个主体的编码
     */
    public synchronized String getDimNumberBySourceField(IModelCacheHelper modelcache, final DataGatherMappingDimEntry dimMapping,
                                     final DataGatherMiddleTable GLDataTableData, final DataGatherGL glGather,
                                            Map<String,DataGatherGLTypeRange> acctTypeValues_out,
                                            Map<String,Set<String>> ebTypeValues_out
                                            ){
        // This must be set before getGlTypeMembers and matchSameNumber run, because both read the
        // field through getGLTypeRange or findGLTypeRange.
        this.acctTypeValues_out = acctTypeValues_out;
        //核算组织对应组织维度，其他按映射的维度取成员
        Set<String> ebMembers = null;
        // A gl_org source table always maps to the Entity dimension, whatever dimKeyNumber holds,
        // and the table name is compared ignoring case.
        if("gl_org".equalsIgnoreCase(dimMapping.getSourceFieldTable())){
            ebMembers = getEbMembers(modelcache,"Entity",ebTypeValues_out);
        }
        else{
            ebMembers = getEbMembers(modelcache,dimMapping.getDimKeyNumber(),ebTypeValues_out);
        }

        //获取核算类型范围内的成员编码
        Set<String> GLMembers = getGlTypeMembers(dimMapping,glGather);
        //取相同的编码，一方有，另一方没有肯定不让匹配上
        Set<String> sameNumbers = getMixMembers(ebMembers,GLMembers);
        //两边比较没有交集，直接不执行
        if(sameNumbers == null || sameNumbers.size() == 0){
            //两边没有相同值，返回未匹配信息
            return DataGatherCommon.getNoMatchInfo(ResManager.loadResFormat("%1没有相同的编码","DataGatherDoMapping_7","epm-eb-business"
                    ,new Object[]{dimMapping.getDimKeyName()}));
        }
        //核算组织另走一种方式匹配，科目等根据行数据里面的字段进行匹配
        return matchSameNumber(dimMapping,sameNumbers,GLDataTableData);
    }

    /**
     * Lazily fills the caller's cache keyed by dimension key, so leaves are fetched once per key
     * for that map; an empty set is cached too, since only a missing entry triggers a fetch.
     */
    private Set<String> getEbMembers(IModelCacheHelper modelcache, String ebDimKey,Map<String,Set<String>> ebTypeValues_out) {
        Set<String> dimMembers = ebTypeValues_out.get(ebDimKey);
        if(dimMembers == null){
            dimMembers = getEBDimLeafs(modelcache, ebDimKey);
            ebTypeValues_out.put(ebDimKey,dimMembers);
        }
        return dimMembers;
    }
    /**
     * Returns null rather than an empty set when either side is null or empty; otherwise it
     * returns a new set, so neither input is changed, e.g. {A,B,C} with {B,C,D} gives {B,C}.
     */
    private Set<String> getMixMembers(Set<String> mainSets,Set<String> secondSets){
        if(mainSets == null || mainSets.size() == 0 || secondSets == null || secondSets.size() == 0){
            return null;
        }
        Set<String> mixOrgs = new HashSet<>(16);
        mixOrgs.addAll(mainSets);
        mixOrgs.retainAll(secondSets);
        return mixOrgs;
    }
    /**
     * Entity and Account take the leaves under their own system dimension; any other key is looked
     * up as a member number under the Project dimension, and duplicate numbers collapse in the
     * returned set.
     */
    private Set<String> getEBDimLeafs(IModelCacheHelper modelCache, String dimKey) {
        List<Member> members = new ArrayList<>(DataGatherCommon.initSize);

        switch (dimKey){
            case "Entity":
                members = modelCache.getLeaf(
                        modelCache.getMember(SysDimensionEnum.Entity.getNumber(), null,"Entity"));
                break;
            case "Account":
                members = modelCache.getLeaf(
                        modelCache.getMember(SysDimensionEnum.Account.getNumber(), null,"Account"));
                break;
            default://其他维度按项目维度取
                members = modelCache.getLeaf(
                        modelCache.getMember(SysDimensionEnum.Project.getNumber(), null,dimKey));
                break;
        }
        return members.stream().map(
                member ->{
                    return member.getNumber();
                }).collect(Collectors.toSet());
    }

    /**
     * 通过多对一的方式进行匹配值，也就是根据核算的类型范围进行匹配
     */
    private String matchSameNumber(DataGatherMappingDimEntry dimMapping,final Set<String> sameNumbers, final DataGatherMiddleTable GLDataTableData){

        // The organization path selects rows by the source table itself and does not need the
        // configured type range.
        if(dimMapping.getSourceFieldTable().equalsIgnoreCase("gl_org")){
            return matchSameNumberGLOrg(dimMapping,sameNumbers,GLDataTableData);
        }

        //找到配置中的范围
        DataGatherGLTypeRange obj = DataGatherGLTypeRangeUtils.getInstance().
                findGLTypeRange(DataGatherGLTypeRangeUtils.getInstance().getGLTypeKey(dimMapping),acctTypeValues_out);
        // No range is stored under this type key, so the message names both the dimension and the
        // source field.
        if(obj == null){
            return DataGatherCommon.getNoMatchInfo(ResManager.loadResFormat("%1没有获取到类型为%2的数据。","DataGatherDoMapping_12"
                    ,"epm-eb-business",new Object[]{dimMapping.getDimKeyName(),dimMapping.getSourceFieldName()}));
        }
        //说明已经找到了范围的数据了，现在对比其在表里面的所有行数据，看下有哪个匹配上了
        //获取所有行数据，判断行数据的类型是否相同，接着判断核算范围是否相同，有个返回的值
        List<DataGatherGLTypeRange> glRowDataMembers = GLDataTableData.getGlRowMembers();
        // A row qualifies when its type form id equals the form id derived from the source table
        // and its flex field equals the range's, where two nulls count as equal and case is
        // ignored; the first non-empty result wins, so row order decides between several matches.
        for ( DataGatherGLTypeRange glRowDataMember: glRowDataMembers) {
            //逐行判断类型和弹性域字段是否一致
            if(DataGatherGLTypeRangeUtils.getInstance().getAccountFormId(dimMapping.getSourceFieldTable()).equalsIgnoreCase(glRowDataMember.getTypeFormId())
                    && (obj.getFlexField() == null ? glRowDataMember.getFlexField() == null : obj.getFlexField().equalsIgnoreCase(glRowDataMember.getFlexField()))){
                String returnNumber = getSameMember(dimMapping,sameNumbers,glRowDataMember);
                // getSameMember returns null for a row without members and an empty string for a
                // row without a match; isEmpty treats both as a miss, so the scan moves on to the
                // next row.
                if(!StringUtils.isEmpty(returnNumber)){
                    return returnNumber;
                }
            }
        }

        // Reached only when no qualifying row yields a code.
        return DataGatherCommon.getNoMatchInfo(ResManager.loadResFormat("%1通过相同的编码没有匹配上","DataGatherDoMapping_9"
                ,"epm-eb-business",new Object[]{dimMapping.getDimKeyName()}));
    }


    /**
     * 通过两边相同的编码的集合来匹配外表的返回值
     * 找到类型为核算组织的行数据，再从行数据里面找到相同的编码返回
     */
    private String matchSameNumberGLOrg(DataGatherMappingDimEntry dimMapping,final Set<String> sameNumbers, final DataGatherMiddleTable GLDataTableData){
        // Unlike matchSameNumber, rows are compared with the raw source table name rather than a
        // derived form id, and no flex field check applies.
        List<DataGatherGLTypeRange> glRowDataMembers = GLDataTableData.getGlRowMembers();
        for ( DataGatherGLTypeRange glRowDataMember: glRowDataMembers) {
            if(dimMapping.getSourceFieldTable().equalsIgnoreCase(glRowDataMember.getTypeFormId())){
                //遍历其下面的所有成员编码，判断是否跟编码列表中的编码存在相同的，存在的话ok了，返回，不存在就判断下一行的
                String returnNumber = getSameMember(dimMapping,sameNumbers,glRowDataMember);
                if(!StringUtils.isEmpty(returnNumber)){
                    return returnNumber;
                }
            }
        }

        // The message reports the ledger organization number of the row data, not the dimension
        // name.
        return DataGatherCommon.getNoMatchInfo(ResManager.loadResFormat("核算组织%1在明细预算组织中没有相同的编码。","DataGatherDoMapping_11"
                ,"epm-eb-business",new Object[]{GLDataTableData.getGlOrgNumber()}));
    }

    /**
     * 通过匹配到的项目核算范围的行对象
     * 返回值要是所有的相同编码中的其中一个
     * 行对象没有成员时返回null，有成员但没有匹配上时返回空串
     */
    private String getSameMember(DataGatherMappingDimEntry dimMapping,final Set<String> sameNumbers,final DataGatherGLTypeRange glRowDataMember){
        //遍历其下面的所有成员编码，判断是否跟编码列表中的编码存在相同的，存在的话ok了，返回，不存在就判断下一行的
        Set<String> GLMembers = DataGatherGLTypeRangeUtils.getInstance().getGLMembersFromGLRangeObj(glRowDataMember.getSubMembers());
        // Null here marks a row with no members, which the callers treat the same as an empty
        // string.
        if(GLMembers == null || GLMembers.size() == 0){
            return null;
        }
        Set<String> mixMembers = getMixMembers(sameNumbers,GLMembers);
        if(mixMembers !=null && mixMembers.size() > 0){
            // When several codes are shared, the first one returned by HashSet iteration is used,
            // so which code wins is not tied to any order of the inputs.
            return mixMembers.iterator().next();
        }

        //成员本身没有匹配上，再通过其父级进行匹配
        mixMembers = getParentMixMembers(dimMapping,sameNumbers,glRowDataMember);
        if(mixMembers !=null && mixMembers.size() > 0){
            return mixMembers.iterator().next();
        }
        return "";
    }

    /**
     * Returns the shared codes found among the parents of the first row member whose parents hit
     * any, or null when the row has no members or no parent matches.
     */
    private Set<String> getParentMixMembers(DataGatherMappingDimEntry dimMapping,final Set<String> sameNumbers,final DataGatherGLTypeRange glRowDataMember){
        //找到行对象下的成员，判断其父级是否存在匹配上的编码
        Collection<DataGatherGLMember> glMembers = glRowDataMember.getSubMembers();
        if(glMembers == null || glMembers.size() == 0){
            return null;
        }
        //根据配置的范围给行对象的成员设置父级
        DataGatherGLTypeRange GLRange = getGLTypeRange(dimMapping);
        // Parent links for the row members are filled from the configured range's members before
        // the loop reads getParentMembers, so the parents come from the configuration and not from
        // the row.
        DataGatherGLTypeRangeUtils.getInstance().setParentMembers(glRowDataMember.getSubMembers(),GLRange.getSubMembers());

        for (DataGatherGLMember glMember : glMembers) {
            //用每个成员的父级去匹配编码
            Collection<DataGatherGLMember> parents = glMember.getParentMembers();

            Set<String> parentNumbers = DataGatherGLTypeRangeUtils.getInstance().
                    getGLMembersFromGLRangeObj(parents);
            Set<String> mixMembers = getMixMembers(sameNumbers,parentNumbers);
            if(mixMembers !=null && mixMembers.size() > 0){
                return mixMembers;
            }
        }
        return null;
    }

    /**
     * 获取配置的核算类型范围内的成员编码
     * 如果配置的是gl_org，那么就特殊的处理
     */
    private Set<String> getGlTypeMembers(DataGatherMappingDimEntry dimMapping,DataGatherGL glGather){
        Set<String> GLTypeMembers = new HashSet<>(DataGatherCommon.initSize);
        // For gl_org the comparison set is the accounting organization codes in glGather, so no
        // type range is loaded.
        if(dimMapping.getSourceFieldTable().equalsIgnoreCase("gl_org")){
            //说明这套配置中就是以核算组织为范围值，直接把核算组织的编码返回就行
            return DataGatherCommon.getGlOrgNameOrNums(glGather,true);
        }
        DataGatherGLTypeRange GLTypeRange = getGLTypeRange(dimMapping);
        GLTypeMembers = DataGatherGLTypeRangeUtils.getInstance().getGLMembersFromGLRangeObj(GLTypeRange.getSubMembers());
        return GLTypeMembers;
    }

    /**
     * The utility's getGLTypeRange result is discarded and the range is then looked up in
     * acctTypeValues_out under the same key, so the first call is relied on for its effect on that
     * map.
     */
    private DataGatherGLTypeRange getGLTypeRange(DataGatherMappingDimEntry dimMapping){
        String GlTypeKey = DataGatherGLTypeRangeUtils.getInstance().getGLTypeKey(dimMapping);
        DataGatherGLTypeRangeUtils.getInstance().getGLTypeRange(GlTypeKey, dimMapping.getSourceFieldTable(),dimMapping.getSourceFieldID(),acctTypeValues_out);
        return DataGatherGLTypeRangeUtils.getInstance().findGLTypeRange(GlTypeKey,acctTypeValues_out);
    }

}
