/*
 * Records, checks and queries references from resources to dimension members, using two tables:
 * t_eb_memberquote holds one header per model, dimension, member and reference type, and
 * t_eb_memberquoteentry links headers through fquoteid to each referencing source, with its range,
 * extension text and view. Saving, delete checks and deletion are passed to separate helper
 * classes. The query methods build SQL with SqlBuilder and group the rows into nested maps keyed
 * by source, dimension and type. The two filter methods expand each source's stored references
 * into member id sets per dimension through the model cache, covering ranges, variables, period
 * offsets and attribute values. They then keep the sources whose sets satisfy at least one
 * requested member combination, and clear the thread-bound cache context before returning.
 */
package kd.epm.eb.business.quote;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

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
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.common.utils.period.PeriodLeadUtils;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * 功能描述: 成员引用信息
 */
public class MemberQuote {
    /**
     * Shared logger; the filter methods use it for info traces of their intermediate maps and for
     * errors met while parsing range or extension values.
     */
    private final static Log log = LogFactory.getLog(MemberQuote.class);

    /**
     * The class keeps no instance state, so a new instance per call behaves the same as a reused
     * one.
     */
    public static MemberQuote get() {
        /** 无状态 **/
        return new MemberQuote();
    }

    /** 新增引用信息 **/
    public void save(List<MemberQuoteDao> quotes) {
        // Delegates the whole write, validation included, to QuoteSave; this class adds nothing to
        // the list it passes on.
        QuoteSave.get().save(quotes);
    }

    /**
     * 成员引用删除校验
     * @param checkQuote
     * @return
     */
    public Set<Long> checkQuote(@NotNull CheckQuote checkQuote) {
        // Sized by the number of member ids being checked. The four checkers always all run, the
        // data model one included, and their results are merged so an id reported by several of
        // them appears once.
        Set<Long> result = Sets.newHashSetWithExpectedSize(checkQuote.getMemberIds().size());
        // 基础引用
        result.addAll(QuoteBaseCheck.get().checkQuote(checkQuote));
        // 成员业务模型引用
        result.addAll(QuoteCheck.get().checkQuote(checkQuote));
        // 注册引用
        result.addAll(QuoteRegDataCheck.get().checkQuote(checkQuote));
        // 数据模型引用
        result.addAll(QuoteShrekDataCheck.get().checkQuote(checkQuote));

        // Unlike checkQuoteResult, this set-based variant never consults isDataCheck, so the data
        // model check is never skipped here.
        return result;
    }

    /**
     * 成员引用删除校验
     * @param checkQuote
     * @return
     */
    public Set<Long> checkDataQuote(@NotNull CheckQuote checkQuote) {
        // 数据模型引用
        return QuoteShrekDataCheck.get().checkQuote(checkQuote);
    }

    /** 成员引用删除校验，并返回错误信息 **/
    public QuoteCheckResult checkQuoteResult(@NotNull CheckQuote checkQuote) {
        // 基础引用
        QuoteCheckResult result = QuoteBaseCheck.get().checkQuoteResult(checkQuote);
        // 成员业务模型引用
        result = result.merge(QuoteCheck.get().checkQuoteResult(checkQuote));
        // 注册引用
        result = result.merge(QuoteRegDataCheck.get().checkQuoteResult(checkQuote));
        // The data model check runs only when the caller asks for it, so plain structural checks
        // avoid querying model data.
        if (checkQuote.isDataCheck()) {
            // 数据模型引用
            result = result.merge(QuoteShrekDataCheck.get().checkQuoteResult(checkQuote));
        }

        // Messages merged from the checkers can end with a separator comma; one trailing comma is
        // cut, e.g. "A,B," becomes "A,B". A blank or null message is left untouched.
        if (StringUtils.isNotBlank(result.getMsg())
                && result.getMsg().endsWith(",")) {
            result.setMsg(result.getMsg().substring(0, result.getMsg().lastIndexOf(',')));
        }

        return result;
    }

    /**
     * 成员引用删除校验，并返回错误信息
     * 数据模型
     * @param checkQuote
     * @return
     */
    public QuoteCheckResult checkQuoteDataResult(@NotNull CheckQuote checkQuote) {
        // 数据模型引用
        return QuoteShrekDataCheck.get().checkQuoteResult(checkQuote);
    }

    /** 删除引用数据：sourceType必传 **/
    public boolean delete(int source, @NotNull Collection<Long> sourceIds) {
        // Removes the entries of the given source type for the given sources; the boolean comes
        // straight from QuoteDelete.
        return QuoteDelete.get().delete(source, sourceIds);
    }

    /**
     * 查询成员引用的对象集合
     *
     * @param modelId
     * @param dimensionId
     * @param memberIds
     * @param resource 资源类型，为-1时查询所有资源类型的引用数据
     * @return 引用的资源对象id
     */
    public Set<Long> queryQuote(@NotNull Long modelId, @NotNull Long dimensionId, @NotNull Set<Long> memberIds, int resource) {
        // An empty member set returns at once, before any SQL with an empty IN list is built; the
        // returned set is immutable.
        if (memberIds.isEmpty()) {
            return Collections.emptySet();
        }

        SqlBuilder sql = new SqlBuilder();
        // Selects source ids from the entry table. The EXISTS subquery below keeps only entries
        // whose header matches the model, the dimension and one of the members.
        sql.append("select fsourceid from t_eb_memberquoteentry ");
        sql.append("where exists (select fid from t_eb_memberquote where t_eb_memberquoteentry.fquoteid = fid and fmodelid = ?", modelId);
        sql.append(" and fdimensionid = ?", dimensionId);
        sql.append(" and ").appendIn("fmemberid", memberIds.toArray()).append(")");
        // Passing -1 leaves out the fsourcetype condition, so entries of every source type are
        // returned.
        if (resource != -1) {
            sql.append(" and fsourcetype = ?", resource);
        }
        // A LinkedHashSet keeps the database row order and drops repeats when one source
        // references several of the members.
        Set<Long> resourceIds = Sets.newLinkedHashSet();
        // 返回引用对应的资源集合
        try (DataSet ds = DB.queryDataSet("queryQuote", BgBaseConstant.epm, sql)) {
            // Guards the loop against a null DataSet; the try-with-resources still closes the
            // DataSet after iteration.
            if (ds != null) {
                for (Row row : ds) {
                    resourceIds.add(row.getLong("fsourceid"));
                }
            }
        }

        return resourceIds;
    }

    /**
     * 查询维度成员 在 模型级引用维度
     *
     * @param modelId
     * @param dimensionId
     * @param viewId
     * @param memberIds
     * @return 引用的资源对象id
     */
    public Set<Long> queryDataQuote(@NotNull Long modelId, @NotNull Long dimensionId, Long viewId, @NotNull Set<Long> memberIds) {
        // As in queryQuote, an empty member set short-circuits without touching the checker.
        if (memberIds.isEmpty()) {
            return Collections.emptySet();
        }
        // Wraps the request as a plain member check, with child checking switched off, and hands
        // it to the data model checker alone.
        CheckQuote checkQuote = new CheckQuote(modelId, dimensionId, viewId, memberIds, MemberTypeEnum.MEMBER);
        checkQuote.setCheckChild(false);

        return QuoteShrekDataCheck.get().checkQuote(checkQuote);
    }

    /**
     * 模型成员匹配资源引用关系
     *
     * @param modelId     模型id
     * @param resourceIds 资源id集合
     * @param members     维度成员集合
     * @return 满足条件的ids
     */
    public Set<Long> filterQuote(@NotNull Long modelId,@NotNull Long busModelId, @NotNull Set<Long> resourceIds,Map<Long,Long> variableMap, @NotNull List<Map<Long, Long>> members    ) {
        // Result set sized for the worst case where every source matches. It is returned empty but
        // mutable when there are no sources or no member combinations.
        Set<Long> filterIds = new HashSet<>(resourceIds.size());
        if (resourceIds.isEmpty() || members.isEmpty()) {
            return filterIds;
        }
        SqlBuilder sql = new SqlBuilder();
        // Joins each header with its entries so every row carries the source id, dimension,
        // referenced id, reference type, and the entry's range, extension JSON and view.
        sql.append("select t.fid, e.fsourceid, t.fdimensionid, t.fmemberid, t.ftype, e.frange, e.fext, e.fviewid from t_eb_memberquote t join t_eb_memberquoteentry e on t.fid  = e.fquoteid  where t.fmodelid = ? and ", modelId);
        sql.appendIn("e.fsourceid", resourceIds.toArray());
        //查询出维度成员、变量、属性
        sql.append(" and t.ftype in (?, ?, ?)", MemberTypeEnum.MEMBER.getType(), MemberTypeEnum.VARIABLE.getType(),MemberTypeEnum.ATTRIBUTEVALUE.getType());
        // Range index used when a row has no usable range: only the referenced member itself, with
        // no expansion.
        int only = RangeEnum.ONLY.getIndex();
        //资源和维度成员的映射关系
        Map<Long, Map<Long, Set<Long>>> resourceMap = Maps.newHashMapWithExpectedSize(resourceIds.size());
        // Binds a model cache to the current context; it is released by ModelCacheContext.remove()
        // before the method returns.
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);

        // Dimension number to view id for the business model; used wherever a row or a lookup
        // needs a view and has none of its own.
        Map<String, Long> viewIds = modelCache.getViewsByBusModel(busModelId);
        // Collects the root member of the entity dimension in every view of the business model;
        // member references to these roots are skipped below.
        List<Long> views = modelCache.getViewGroupViewsByBusModelAndDimNumber(busModelId, SysDimensionEnum.Entity.getNumber());
        Set<Long> memberRootIds = new HashSet<>(16);
        for (Long _viewId : views) {
            memberRootIds.add(modelCache.getRootMember(SysDimensionEnum.Entity.getNumber(), _viewId).getId());
        }
        // varCacheMap keeps each loaded variable definition by id, so a variable referenced by
        // many rows is loaded once. leadCacheMap is handed to PeriodLeadUtils.get to reuse
        // computed offsets across rows.
        Map<Long, DynamicObject> varCacheMap = Maps.newLinkedHashMap();
        Map<String, String> leadCacheMap = Maps.newLinkedHashMap();
        int MEMBER_TYPE = MemberTypeEnum.MEMBER.getType();
        int VAR_TYPE = MemberTypeEnum.VARIABLE.getType();
        //属性类型
        int PROP_TYPE = MemberTypeEnum.ATTRIBUTEVALUE.getType();

        // Builds dimension number to ("number!name" to member number) from the caller's variable
        // values. E.g. variableMap {5 -> 100}, where variable 5 has number V and name N on
        // dimension D, and member 100 has number M, gives {D: {"V!N": M}}.
        Map<String, Map<String,String>> varValues =new HashMap<>();
        if(!variableMap.isEmpty()){
            QFilter filter = new QFilter("id","in",variableMap.keySet());
            DynamicObjectCollection variables = QueryServiceHelper.query("eb_periodvariable", "id,number,name,dimension.id,dimension.number", filter.toArray());
            for (DynamicObject variable : variables) {
               Map<String,String> varVal =  varValues.computeIfAbsent(variable.getString("dimension.number"), f -> new HashMap<>());
               Dimension dimension = modelCache.getDimension(variable.getLong("dimension.id"));
                if(dimension!=null) {
                    // The caller's member id is looked up in the business model view of that
                    // dimension; ids that do not resolve add no entry.
                    Member member = dimension.getMember(viewIds.get(dimension.getNumber()), variableMap.get(variable.getLong("id")));
                    if (member != null) {
                        varVal.put(variable.getString("number") + '!' +variable.getString("name"),  member.getNumber());
                    }
                }
            }
        }
        //属性
        MemberPropCache propCache = MemberPropCacheService.getOrCreate(modelId);

        try (DataSet ds = DB.queryDataSet("queryQuote", BgBaseConstant.epm, sql)) {
            if (ds != null) {
                for (Row row : ds) {
                    // ftype is read boxed, so the comparisons below unbox it against the int
                    // constants.
                    Integer type = row.getInteger("ftype");
                    Long dimId = row.getLong("fdimensionid");
                    Long memberId = row.getLong("fmemberid");
                    Long viewId = row.getLong("fviewid");
                    // Plain member reference. The source's map is created before the root check,
                    // so a source appears in resourceMap even if its only rows are skipped.
                    if (MEMBER_TYPE == type) {
                        //结构维度成员引用
                        Map<Long, Set<Long>> refMemberMap = resourceMap.computeIfAbsent(row.getLong("fsourceid"), f -> new HashMap<>(32));
                        //结构维度的范围类型
                        int range = only;
                        // A blank frange keeps the only range; a value Convert cannot turn into an
                        // int is logged and also leaves the only range.
                        try {
                            String rangeStr = row.getString("frange");
                            if(kd.epm.eb.common.utils.StringUtils.isNotEmpty(rangeStr)){
                                range = Convert.toInt(rangeStr.trim());
                            }
                        }catch (Exception ex){
                            log.error(ex.getMessage(),ex);
                        }

                        // An entity root adds nothing, so that dimension stays absent from the
                        // source's map unless another row fills it.
                        if (memberRootIds.contains(memberId)) {
                            continue;
                        }

                        Set<Long> refMemberSet = refMemberMap.computeIfAbsent(dimId, f -> new LinkedHashSet<>());
                        // With the only range the stored id is used directly, without any cache
                        // lookup or view.
                        if (range == only) {
                            //原始值
                            refMemberSet.add(memberId);
                            continue;
                        }
                         Dimension dimension = modelCache.getDimension(dimId);
                        if (dimension == null) {
                            continue;
                        }
                        // The entry's own view wins; an empty one falls back to the business model
                        // view for the dimension.
                        if(IDUtils.isEmptyLong(viewId)){
                            viewId = viewIds.get(dimension.getNumber());
                        }
                        // Resolves the member by id from the dimension structure, then asks the
                        // cache for every member in the given range around its number in that
                        // view.
                        Member member =  dimension.getStructOfMember(memberId);
                        if(member==null){
                            continue;
                        }
                        List<Member> memberRange = modelCache.getMember(dimension.getNumber(), viewId,  member.getNumber(),range);

                        if (CollectionUtils.isNotEmpty(memberRange)) {
                            // Null members in the range result are dropped before their ids are
                            // collected.
                            refMemberSet.addAll(memberRange.stream().filter(Objects::nonNull).map(BaseCache::getId).collect(Collectors.toSet()));
                        }
                    } else if (VAR_TYPE == type) {
                        Dimension dimension = modelCache.getDimension(dimId);
                        if (dimension == null) {
                            continue;
                        }
                        // When the caller supplied a value for this variable, that member is used
                        // directly and the definition is not loaded.
                        Long _varRefMemberId = variableMap.get(memberId);
                        if(IDUtils.isNotNull(_varRefMemberId)){
                            Map<Long, Set<Long>> refMemberMap = resourceMap.computeIfAbsent(row.getLong("fsourceid"), f -> new HashMap<>(32));
                            Set<Long> refMemberSet = refMemberMap.computeIfAbsent(dimId, f -> new LinkedHashSet<>());
                            refMemberSet.add(_varRefMemberId);
                            String extStr = row.getString("fext");
                            // Offsets apply only when the row has extension text and the dimension
                            // counts as a period dimension for PeriodLeadUtils. The "offset" value
                            // is split on ";" and each part may add one more member.
                            if(kd.epm.eb.common.utils.StringUtils.isNotEmpty(extStr) && PeriodLeadUtils.hasPeriodDim(dimension.getNumber())){
                                Member member = dimension.getMember(null, _varRefMemberId);
                                if(member!=null){
                                    String periodNumber = member.getNumber();
                                    try {
                                        // A raw Map from the JSON parser; a non-string "offset"
                                        // value fails the cast and falls into the catch below.
                                        Map extMap = JSONUtils.parse(extStr,Map.class);
                                        if(extMap!=null){
                                            String extInfo = (String)extMap.get("offset");
                                            if(kd.epm.eb.common.utils.StringUtils.isNotEmpty(extInfo)){
                                                String[] offsets = extInfo.split(";");
                                                for (String _offset : offsets) {
                                                    PeriodLeadUtils.PeriodLead lead = PeriodLeadUtils.parse(_offset);
                                                    if(lead==null){
                                                        continue;
                                                    }
                                                    // Each offset is computed from periodNumber, which
                                                    // was captured before the loop. Reassigning member
                                                    // below therefore never chains offsets: every offset
                                                    // is relative to the variable's own period.
                                                    String leadNumber = PeriodLeadUtils.get(periodNumber, lead, leadCacheMap);
                                                    if(kd.epm.eb.common.utils.StringUtils.isNotEmpty(leadNumber)){
                                                        member = dimension.getMember(null, leadNumber);
                                                        if(member!=null){
                                                            refMemberSet.add(member.getId());
                                                        }
                                                    }
                                                }

                                            }
                                        }
                                    } catch (Exception ex) {
                                        // Parse failures are logged with the raw text; members
                                        // added before the failure stay in the set.
                                        log.error("parse-json-error:"+extStr, ex);
                                    }
                                }
                            }
                            // Skips the definition-based path below, which is used only when no
                            // value was supplied.
                            continue;
                        }
                        //未传入变量值时，按变量定义解析实际成员
                        DynamicObject var = varCacheMap.computeIfAbsent(memberId, f -> BusinessDataServiceHelper.loadSingleFromCache(row.getLong("fmemberid"), "eb_periodvariable", "id,number,offset,grouptype"));
                        // Only variables whose grouptype is "2" are resolved further; any other
                        // group type adds nothing for this row.
                        if(!kd.epm.eb.common.utils.StringUtils.equals("2",var.getString("grouptype"))){
                            continue;
                        }
                        try{
                            // Resolves the variable's actual member number from its definition and
                            // the caller-derived varValues built above.
                            String leadNumber =  ReportVarUtil.getRealDimByVar(modelId, var.getString("number"),dimension.getNumber(), varValues);
                            if(kd.epm.eb.common.utils.StringUtils.isNotEmpty(leadNumber)){
                                Member  member = dimension.getMember( viewIds.get(dimension.getNumber()), leadNumber);
                                if(member!=null){
                                    Map<Long, Set<Long>> refMemberMap = resourceMap.computeIfAbsent(row.getLong("fsourceid"), f -> new HashMap<>(32));
                                    Set<Long> refMemberSet = refMemberMap.computeIfAbsent(dimId, f -> new LinkedHashSet<>());
                                    refMemberSet.add(member.getId());
                                }
                            }
                        }catch (Exception ex){
                            // Failures log only the variable number at warn level, and the row
                            // adds nothing.
                            log.warn("var-trans-error" + var.getString("number"));
                        }
                    } else if(PROP_TYPE == type){
                        //查询出有没有维度挂在属性上面 必须是结构维度成员
                        Dimension dimension = modelCache.getDimension(dimId);
                        Long _viewId = viewIds.get(dimension.getNumber());
                        List<Member> propMembers = propCache.getMembersByPropValues(dimId, _viewId, memberId);
                        Map<Long, Set<Long>> refMemberMap = resourceMap.computeIfAbsent(row.getLong("fsourceid"), f -> new HashMap<>(32));
                        Set<Long> refMemberSet = refMemberMap.computeIfAbsent(dimId, f -> new LinkedHashSet<>());
                        refMemberSet.addAll(propMembers.stream().map(BaseCache::getId).collect(Collectors.toSet()));
                    }
                }
            }
        }

        // Post-pass over the period and entity dimensions. Each stored member is widened with the
        // members the cache returns from getAllMembers in the business model view.
        List<String> dimensionNumberStringList = Lists.newArrayList(SysDimensionEnum.BudgetPeriod.getNumber(),
                SysDimensionEnum.Entity.getNumber());
        for (Map<Long, Set<Long>> map : resourceMap.values()) {
            for (String dimensionNumberString : dimensionNumberStringList) {
                // A model without one of these dimensions skips it for every source.
                Dimension currentDimension = modelCache.getDimension(dimensionNumberString);
                if(currentDimension == null) {
                    continue;
                }

                Set<Long> memberIdLongSet = map.get(currentDimension.getId());
                if (memberIdLongSet == null || memberIdLongSet.isEmpty()) {
                    continue;
                }

                Long viewIdLong = viewIds.get(currentDimension.getNumber());


                // Starts from a copy of the stored ids, so members that do not resolve in the view
                // are still kept, and the widened ids are added on top.
                Set<Long> finalMemberIdLongSet = new HashSet<>(memberIdLongSet);
                for (Long memberIdLong : memberIdLongSet) {
                    Member budgetPeriodMember = currentDimension.getMember(viewIdLong, memberIdLong);
                    if (budgetPeriodMember == null) {
                        continue;
                    }
                    finalMemberIdLongSet.addAll(budgetPeriodMember.getAllMembers().stream().map(BaseCache::getId).collect(Collectors.toSet()));
                }

                // Replaces the dimension's set with the widened copy; the set in the map is not
                // changed while it is being iterated.
                map.put(currentDimension.getId(), finalMemberIdLongSet);
            }
        }
        log.info("ReportSDK-all-finalResourceMap" + JSON.toJSONString(resourceMap));
        log.info("ReportSDK-all-resourceMap" + JSON.toJSONString(resourceMap));
        log.info("ReportSDK-memberMap" + JSON.toJSONString(members));
        log.info("ReportSDK-variableMap" +JSON.toJSONString(variableMap));
        log.info("ReportSDK-varValues" +JSONUtils.toString(varValues));

        // A source is kept when CollectionUtils.include accepts any one requested member map. A
        // source with no collected rows is never in resourceMap and so is never returned.
        for (Map.Entry<Long, Map<Long, Set<Long>>> entry : resourceMap.entrySet()) {
            Long resourceId = entry.getKey();
            Map<Long, Set<Long>> refMemberMap = entry.getValue();
            for (Map<Long, Long> _member : members) {
                if (CollectionUtils.include(refMemberMap, _member)) {
                    filterIds.add(resourceId);
                } else {
                    // Logged once for every member map that fails, so one source may produce
                    // several lines.
                    log.info("ReportSDK-memberFilter-no-include:"+resourceId);
                    log.info("ReportSDK-resourceMap" + JSON.toJSONString(refMemberMap));
                }
            }
        }
        // Releases the thread-bound model and property caches that this call obtained with
        // getOrCreate.
        ModelCacheContext.remove();
        MemberPropCacheService.remove();
        return filterIds;
    }


    /**
     * 模型成员匹配资源引用关系
     *
     * @param modelId     模型id
     * @param resourceIds 资源id集合
     * @param members     维度成员集合
     * @return 满足条件的ids
     */
    public Set<Long> filterQuoteNew(@NotNull Long modelId,@NotNull Long busModelId, @NotNull Set<Long> resourceIds,Map<Long,Long> variableMap, @NotNull List<Map<Long, Long>> members    ) {
        // Same contract as filterQuote. The differences are in how views, attribute values, range
        // errors and period or entity widening are handled.
        Set<Long> filterIds = new HashSet<>(resourceIds.size());
        if (resourceIds.isEmpty() || members.isEmpty()) {
            return filterIds;
        }
        SqlBuilder sql = new SqlBuilder();
        // fviewid is not selected here; every view comes from the business model mapping instead.
        sql.append("select t.fid, e.fsourceid, t.fdimensionid, t.fmemberid, t.ftype, e.frange, e.fext from t_eb_memberquote t join t_eb_memberquoteentry e on t.fid  = e.fquoteid  where t.fmodelid = ? and ", modelId);
        sql.appendIn("e.fsourceid", resourceIds.toArray());
        //查询出维度成员、变量
        sql.append(" and t.ftype in (?, ?)", MemberTypeEnum.MEMBER.getType(), MemberTypeEnum.VARIABLE.getType());
        int only = RangeEnum.ONLY.getIndex();
        //资源和维度成员的映射关系
        Map<Long, Map<Long, Set<Long>>> resourceMap = Maps.newHashMapWithExpectedSize(resourceIds.size());
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);

        Map<String, Long> viewIds = modelCache.getViewsByBusModel(busModelId);
        List<Long> views = modelCache.getViewGroupViewsByBusModelAndDimNumber(busModelId, SysDimensionEnum.Entity.getNumber());
        Set<Long> memberRootIds = new HashSet<>(16);
        for (Long _viewId : views) {
            memberRootIds.add(modelCache.getRootMember(SysDimensionEnum.Entity.getNumber(), _viewId).getId());
        }
        Map<Long, DynamicObject> varCacheMap = Maps.newLinkedHashMap();
        Map<String, String> leadCacheMap = Maps.newLinkedHashMap();
        int MEMBER_TYPE = MemberTypeEnum.MEMBER.getType();
        int VAR_TYPE = MemberTypeEnum.VARIABLE.getType();

        // Same dimension number to ("number!name" to member number) mapping as in filterQuote,
        // built from the caller's variable values.
        Map<String, Map<String,String>> varValues =new HashMap<>();
        if(!variableMap.isEmpty()){
            QFilter filter = new QFilter("id","in",variableMap.keySet());
            DynamicObjectCollection variables = QueryServiceHelper.query("eb_periodvariable", "id,number,name,dimension.id,dimension.number", filter.toArray());
            for (DynamicObject variable : variables) {
               Map<String,String> varVal =  varValues.computeIfAbsent(variable.getString("dimension.number"), f -> new HashMap<>());
               Dimension dimension = modelCache.getDimension(variable.getLong("dimension.id"));
                if(dimension!=null) {
                    Member member = dimension.getMember(viewIds.get(dimension.getNumber()), variableMap.get(variable.getLong("id")));
                    if (member != null) {
                        varVal.put(variable.getString("number") + '!' +variable.getString("name"),  member.getNumber());
                    }
                }
            }
        }
        // View map that also includes base views; it is used only to pick the view of analysis
        // members.
        Map<String, Long> baseViewMap = modelCache.getViewsByBusModelIncludeBase(busModelId);
        try (DataSet ds = DB.queryDataSet("queryQuote", BgBaseConstant.epm, sql)) {
            if (ds != null) {
                for (Row row : ds) {
                    // Unboxed to int on read.
                    int type = row.getInteger("ftype");
                    Long dimId = row.getLong("fdimensionid");
                    Long memberId = row.getLong("fmemberid");
                    if (MEMBER_TYPE == type) {
                        //结构维度成员引用
                        Map<Long, Set<Long>> refMemberMap = resourceMap.computeIfAbsent(row.getLong("fsourceid"), f -> new HashMap<>(32));
                        //结构维度的范围类型
                        int range = only;
                        // Here a bad or blank frange silently becomes the only range; nothing is
                        // logged.
                        try {
                            String rangeStr = row.getString("frange");
                            if(kd.epm.eb.common.utils.StringUtils.isNotEmpty(rangeStr)){
                                range = Convert.toInt(rangeStr.trim());
                            }else{
                                range = only;
                            }
                        }catch (Exception ex){
                            range = only;
                        }

                        if (memberRootIds.contains(memberId)) {
                            continue;
                        }

                        Set<Long> refMemberSet = refMemberMap.computeIfAbsent(dimId, f -> new LinkedHashSet<>());
                        if (range == only) {
                            //原始值
                            refMemberSet.add(memberId);
                            continue;
                        }
                        Dimension dimension = modelCache.getDimension(dimId);
                        if (dimension == null) {
                            continue;
                        }
                        // The member is resolved by id in the business model view, not through the
                        // dimension structure as in filterQuote.
                        Long viewId = viewIds.get(dimension.getNumber());
                        Member member =  dimension.getMember(viewId, memberId);
                        if(member==null){
                            continue;
                        }


                        // Analysis members take their view from the model cache based on the base
                        // view, so range expansion runs in that view.
                        if(member.isAnalyzeMember()){
                            viewId =  modelCache.getAnalyzeMemberViewId(baseViewMap.get(dimension.getNumber()), member);
                        }
                        // The range result is streamed without an emptiness check, with nulls
                        // filtered out.
                        List<Member> memberRange = modelCache.getMember(dimension.getNumber(), viewId,  member.getNumber(),range);
                        refMemberSet.addAll(memberRange.stream().filter(Objects::nonNull).map(BaseCache::getId).collect(Collectors.toSet()));
                    } else if (VAR_TYPE == type) {
                        Dimension dimension = modelCache.getDimension(dimId);
                        if (dimension == null) {
                            continue;
                        }
                        // The business model view is used for both the supplied value and its
                        // period offsets.
                        Long viewId = viewIds.get(dimension.getNumber());
                        Long _varRefMemberId = variableMap.get(memberId);
                        if(IDUtils.isNotNull(_varRefMemberId)){
                            Map<Long, Set<Long>> refMemberMap = resourceMap.computeIfAbsent(row.getLong("fsourceid"), f -> new HashMap<>(32));
                            Set<Long> refMemberSet = refMemberMap.computeIfAbsent(dimId, f -> new LinkedHashSet<>());
                            refMemberSet.add(_varRefMemberId);
                            String extStr = row.getString("fext");
                            if(kd.epm.eb.common.utils.StringUtils.isNotEmpty(extStr) && PeriodLeadUtils.hasPeriodDim(dimension.getNumber())){
                                Member member = dimension.getMember(viewId, _varRefMemberId);
                                if(member!=null){
                                    String periodNumber = member.getNumber();
                                    try {
                                        Map extMap = JSONUtils.parse(extStr,Map.class);
                                        if(extMap!=null){
                                            String extInfo = (String)extMap.get("offset");
                                            if(kd.epm.eb.common.utils.StringUtils.isNotEmpty(extInfo)){
                                                String[] offsets = extInfo.split(";");
                                                for (String _offset : offsets) {
                                                    PeriodLeadUtils.PeriodLead lead = PeriodLeadUtils.parse(_offset);
                                                    if(lead==null){
                                                        continue;
                                                    }
                                                    // As in filterQuote, every offset is computed from
                                                    // the variable's own periodNumber, so offsets never
                                                    // chain.
                                                    String leadNumber = PeriodLeadUtils.get(periodNumber, lead, leadCacheMap);
                                                    if(kd.epm.eb.common.utils.StringUtils.isNotEmpty(leadNumber)){
                                                        member = dimension.getMember(viewId, leadNumber);
                                                        if(member!=null){
                                                            refMemberSet.add(member.getId());
                                                        }
                                                    }
                                                }

                                            }
                                        }
                                    } catch (Exception ex) {
                                        log.error("parse-json-error:"+extStr, ex);
                                    }
                                }
                            }
                            continue;
                        }
                        //未传入变量值时，按变量定义解析实际成员
                        DynamicObject var = varCacheMap.computeIfAbsent(memberId, f -> BusinessDataServiceHelper.loadSingleFromCache(row.getLong("fmemberid"), "eb_periodvariable", "id,number,offset,grouptype"));
                        if(!kd.epm.eb.common.utils.StringUtils.equals("2",var.getString("grouptype"))){
                            continue;
                        }
                        try{
                            String leadNumber =  ReportVarUtil.getRealDimByVar(modelId, var.getString("number"),dimension.getNumber(), varValues);
                            if(kd.epm.eb.common.utils.StringUtils.isNotEmpty(leadNumber)){
                                // The resolved number is looked up with a null view here, whereas
                                // filterQuote uses the business model view.
                                Member member = dimension.getMember( null, leadNumber);
                                if(member!=null){
                                    Map<Long, Set<Long>> refMemberMap = resourceMap.computeIfAbsent(row.getLong("fsourceid"), f -> new HashMap<>(32));
                                    Set<Long> refMemberSet = refMemberMap.computeIfAbsent(dimId, f -> new LinkedHashSet<>());
                                    refMemberSet.add(member.getId());
                                }
                            }
                        }catch (Exception ex){
                            log.warn("var-trans-error" + var.getString("number"));
                        }
                    }
                }
            }
        }

        // Period and entity widening again, but built differently from filterQuote.
        List<String> dimensionNumberStringList = Lists.newArrayList(SysDimensionEnum.BudgetPeriod.getNumber(),
                SysDimensionEnum.Entity.getNumber());
        for (Map<Long, Set<Long>> map : resourceMap.values()) {
            for (String dimensionNumberString : dimensionNumberStringList) {
                Dimension currentDimension = modelCache.getDimension(dimensionNumberString);
                if(currentDimension == null) {
                    continue;
                }

                Set<Long> memberIdLongSet = map.get(currentDimension.getId());
                if (memberIdLongSet == null || memberIdLongSet.isEmpty()) {
                    continue;
                }

                Long viewIdLong = viewIds.get(currentDimension.getNumber());


                // Starts empty, so only members that resolve in the view contribute ids. E.g.
                // stored {10, 11} where 11 is not in the view ends up holding just the ids
                // returned for member 10.
                Set<Long> finalMemberIdLongSet = new HashSet<>(16);
                for (Long memberIdLong : memberIdLongSet) {
                    Member budgetPeriodMember = currentDimension.getMember(viewIdLong, memberIdLong);
                    if (budgetPeriodMember == null) {
                        continue;
                    }
                    finalMemberIdLongSet.addAll(budgetPeriodMember.getAllMembers().stream().map(item -> item.getId()).collect(Collectors.toSet()));
                }

                map.put(currentDimension.getId(), finalMemberIdLongSet);
            }
        }
        log.info("ReportSDK-all-finalResourceMap" + JSON.toJSONString(resourceMap));
        log.info("ReportSDK-all-resourceMap" + JSON.toJSONString(resourceMap));
        log.info("ReportSDK-memberMap" + JSON.toJSONString(members));
        log.info("ReportSDK-variableMap" +JSON.toJSONString(variableMap));
        log.info("ReportSDK-varValues" +JSONUtils.toString(varValues));

        for (Map.Entry<Long, Map<Long, Set<Long>>> entry : resourceMap.entrySet()) {
            Long resourceId = entry.getKey();
            Map<Long, Set<Long>> refMemberMap = entry.getValue();
            for (Map<Long, Long> _member : members) {
                // Matching uses CollectionUtils.includeByIgn instead of include; otherwise a
                // source is kept on its first accepted member map.
                if (CollectionUtils.includeByIgn(refMemberMap, _member)) {
                    filterIds.add(resourceId);
                } else {
                    log.info("ReportSDK-memberFilter-no-include:"+resourceId);
                    log.info("ReportSDK-resourceMap" + JSON.toJSONString(refMemberMap));
                }
            }
        }
        // Only the model cache context is released; this method never touched the property cache.
        ModelCacheContext.remove();
        return filterIds;
    }

    /**
     * 查询成员引用对象的所有信息
     *
     * @param resourceId 资源id
     * @return 返回map对象
     */
    public Map<Long, Map<String, Set<Long>>> queryQuote(@NotNull Long resourceId) {
        // A null or empty id gives an empty immutable map without querying.
        if (IDUtils.isNull(resourceId)) {
            return Collections.emptyMap();
        }

        // Wraps the id in a one-element list and reuses the multi-source query.
        return queryQuote(Collections.singletonList(resourceId));
    }

    /**
     * 查询多个成员引用对象的所有信息
     *
     * @param resourceIds 资源id
     * @return 返回map对象
     */
    public Map<Long, Map<String, Set<Long>>> queryQuote(@NotNull Collection<Object> resourceIds) {
        // The result is not split by source. Members from every given source are merged as
        // dimension id, then type string, then member ids.
        if (resourceIds.isEmpty()) {
            return Collections.emptyMap();
        }

        Map<Long, Map<String, Set<Long>>> memberIdMap = Maps.newLinkedHashMap();
        SqlBuilder sql = new SqlBuilder();
        sql.append("select t.fdimensionid, t.fmemberid, ftype from t_eb_memberquote t ");
        // EXISTS keeps the headers that have at least one entry from the given sources, so a
        // header shared by several sources appears once.
        sql.append("where exists (select fquoteid from t_eb_memberquoteentry where ");
        sql.appendIn("fsourceid", resourceIds.toArray());
        sql.append(" and t.fid = fquoteid)");
        // 用维度分组
        try (DataSet ds = DB.queryDataSet("queryQuote", BgBaseConstant.epm, sql)) {
            if (ds != null) {
                for (Row row : ds) {
                    // Linked maps and sets keep first-seen order at each level; ftype is read as a
                    // string and used as the key.
                    Map<String, Set<Long>> memberType = memberIdMap.computeIfAbsent(row.getLong("fdimensionid"), f -> Maps.newLinkedHashMap());
                    Set<Long> memberIds = memberType.computeIfAbsent(row.getString("ftype"), f -> Sets.newLinkedHashSet());
                    memberIds.add(row.getLong("fmemberid"));
                }
            }
        }
        return memberIdMap;
    }

    /**
     * 根据资源id组装引用成员数据
     * @param resourceIds 资源id
     * @return < <data_Id,  < <dimension_ID,  < type, memberIds > > >
     */
    public Map<Long, Map<Long, Map<String, Set<Long>>>> queryQuoteWithResourceId (@NotNull Collection<Long> resourceIds) {
        // Same grouping as queryQuote, but with the source id as an extra outer key, so references
        // stay apart per source.
        if (resourceIds.isEmpty()) {
            return Collections.emptyMap();
        }

        Map<Long, Map<Long, Map<String, Set<Long>>>> quoteInfo = Maps.newLinkedHashMap();
        SqlBuilder sql = new SqlBuilder();
        sql.append("select t.fdimensionid, t.fmemberid, fsourceid, ftype from t_eb_memberquote t left join t_eb_memberquoteentry m "
                + "on t.fid = m.fquoteid where ");
        sql.appendIn("fsourceid", resourceIds.toArray());

        // 用维度分组
        try (DataSet ds = DB.queryDataSet("queryQuote", BgBaseConstant.epm, sql)) {
            if (ds != null) {
                for (Row row : ds) {
                    // A header linked to several of the given sources is recorded under each of
                    // them.
                    Map<Long, Map<String, Set<Long>>> memberIdMap = quoteInfo.computeIfAbsent(row.getLong("fsourceid"), f -> Maps.newLinkedHashMap());
                    Map<String, Set<Long>> memberType = memberIdMap.computeIfAbsent(row.getLong("fdimensionid"), f -> Maps.newLinkedHashMap());
                    Set<Long> memberIds = memberType.computeIfAbsent(row.getString("ftype"), f -> Sets.newLinkedHashSet());
                    memberIds.add(row.getLong("fmemberid"));
                }
            }
        }
        return quoteInfo;
    }

    //模板引用：模板id -> 维度id -> Object[]{成员id,范围,成员类型,视图id}
    public Map<Long, Map<Long, List<Object[]>>> queryTemplateQuote(@NotNull Set<Long> templateIdSet) {
        // The result is a mutable empty map for null or empty input and when no entries are found.
        Map<Long, Map<Long, List<Object[]>>> result = Maps.newLinkedHashMap();
        if(CollectionUtils.isEmpty(templateIdSet)){
            return result;
        }

        //单据id 对应的 {引用id :[范围!视图id]}
        Map<Long, Map<Long, Set<String>>>  sourceQuoteRangeMap = new HashMap<>(16);
        Set<Long> quoteIds = new HashSet<>(16);
        SqlBuilder sqlBuilder1 = new SqlBuilder();
        sqlBuilder1.append("select fsourceid as sourceId, fquoteid as quoteId, frange as frange,fviewid as viewid from t_eb_memberquoteentry where ");
        sqlBuilder1.appendIn("fsourceid", templateIdSet.toArray());
        try (DataSet ds = DB.queryDataSet("queryTemplateQuoteEntry", BgBaseConstant.epm, sqlBuilder1)) {
            while (ds.hasNext()){
                Row next = ds.next();
                Long quoteId = next.getLong("quoteId");
                Long sourceId = next.getLong("sourceId");
                String range1 = next.getString("frange");
                // An empty frange means the only range. A non-numeric value throws
                // NumberFormatException out of this method, unlike the filter methods, which catch
                // it.
                int range = RangeEnum.ONLY.getIndex();
                if(kd.epm.eb.common.utils.StringUtils.isNotEmpty(range1)){
                    range = Integer.parseInt(range1.trim());
                }
                Long viewid = next.getLong("viewid");

                Map<Long, Set<String>> map = sourceQuoteRangeMap.computeIfAbsent(sourceId, t -> new HashMap<>(16));
                Set<String> rangeSet = map.computeIfAbsent(quoteId, t -> new HashSet());
                // Packs range and view into one key, e.g. range 3 with view 88 gives "3!88"; the
                // set removes exact repeats.
                rangeSet.add(range+ "!" + viewid);
                quoteIds.add(quoteId);
            }
        }
        // Without entries, the header query is skipped entirely.
        if(CollectionUtils.isEmpty(quoteIds)){
            return result;
        }

        //引用id ={memberType:2,memberId:2,dimensionId:3}
        SqlBuilder sqlBuilder2 = new SqlBuilder();
        // Headers are restricted to the reference types '0', '1' and '7'; quote ids of any other
        // type find no header and are skipped below.
        sqlBuilder2.append("select fid, fdimensionid as dimensionId, fmemberid as memberId, ftype as memberType from t_eb_memberquote where ftype in " +
                "('0','1','7') and ");
        sqlBuilder2.appendIn(" fid ", quoteIds.toArray());
        // Quote id to its dimension, member and type, all kept as strings from the row.
        Map<Long, Map<String, String >> quoteMemberDimMap = new HashMap<>(16);
        try (DataSet ds = DB.queryDataSet("queryTemplateQuote", BgBaseConstant.epm, sqlBuilder2)){
            while(ds.hasNext()){
                Row next = ds.next();

                String dimensionId = next.getString("dimensionId");
                String memberId = next.getString("memberId");
                String memberType = next.getString("memberType");
                Long fid = next.getLong("fid");

                Map<String, String> map = new HashMap<>(16);
                map.put("dimensionId",dimensionId);
                map.put("memberId",memberId);
                map.put("memberType",memberType);
                quoteMemberDimMap.put(fid,map);
            }
        }

        // Map:<单据id，<引用id，范围!视图id>>
        for(Map.Entry<Long, Map<Long, Set<String>>>  entry : sourceQuoteRangeMap.entrySet()){
            Long templateId = entry.getKey();
            Map<Long, Set<String>> value = entry.getValue();

            //返回结果result
            // Map<单据id,<维度id,Object[]{维度成员id,结构维度范围,成员类型,视图id}>>
            Map<Long, List<Object[]>> dimMems = result.computeIfAbsent(templateId, t -> new HashMap<>(16));

            //Map<引用id，范围!视图id>
            for(Map.Entry<Long, Set<String>> quoteEntry : value.entrySet()){
                Long quoteId = quoteEntry.getKey();
                Map<String, String> dimMemMap = quoteMemberDimMap.get(quoteId);
                // The quote has no header row among the selected types, so it contributes nothing.
                if(dimMemMap == null) {
                    continue;
                }
                String dimensionId = dimMemMap.get("dimensionId");
                String memberId = dimMemMap.get("memberId");
                String memberType = dimMemMap.get("memberType");

                //范围!视图id
                Set<String> ranges = quoteEntry.getValue();
                for(String range : ranges){
                    // Unpacks the key built above, e.g. "3!88" becomes range 3 and view 88. The
                    // member id stays a String in the array, while the range becomes an Integer
                    // and the view a Long.
                    String[] split = range.split("!");
                    if(split.length == 2){
                        // A LinkedList per dimension keeps the order in which the entries are
                        // added.
                        List<Object[]> mems = dimMems.computeIfAbsent(IDUtils.toLong(dimensionId), t -> new LinkedList<>());

                        mems.add(new Object[]{memberId, Integer.parseInt(split[0].trim()), memberType, IDUtils.toLong(split[1])});
                    }
                }
            }
        }
        return result;
    }

    /**
     * 清空维度成员的引用信息（限定在一个模型内）
     *
     * @param modelId 模型id
     * @param dimensionId 维度id
     */
    public void clearQuote(@NotNull Long modelId, @NotNull Long dimensionId, Long...memberIds) {
        // Deletes header rows only; the entry table is not touched by this statement.
        SqlBuilder sql = new SqlBuilder();
        sql.append("delete from ").append("t_eb_memberquote").append(" where fmodelid = ?", modelId);
        sql.append(" and fdimensionid = ?", dimensionId);
        // A null or empty varargs array leaves out the member condition, so every header of the
        // dimension in the model is targeted.
        if (memberIds != null && memberIds.length > 0) {
            sql.append(" and ").appendIn("fmemberid", memberIds);
        }
        // Only headers whose fstatus is '0' are deleted; rows with any other status survive the
        // clear.
        sql.append(" and fstatus = '0'");

        DB.execute(BgBaseConstant.epm, sql);
    }
}
