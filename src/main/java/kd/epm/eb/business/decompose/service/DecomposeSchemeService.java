/*
 * Turns pending decomposition-adjustment detail rows into decomposition task records for a scheme.
 * It also checks whether another running scheme overlaps this one, and pushes released adjustments
 * into target models with logs and OLAP writes. saveTaskByScheme drives the main path: it finds
 * first-level adjustment rows through getFirstAdjusts and the recursive getAdjusts, which moves
 * down the entity tree one level at a time. adjustToDecomposeTask then groups those rows into
 * tasks and batch-updates the rows through updateAdjust. The filters come from scheme fields
 * (model, business model, data type, version, currency, audit trail, budget periods), with period
 * and audit-trail ids expanded through the model cache tree. The class keeps no per-call state;
 * callers share one eagerly built instance.
 */
package kd.epm.eb.business.decompose.service;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.dataupload.DataReleaseUtils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgFormConstant;
import kd.epm.eb.common.decompose.DecDimensionUtil;
import kd.epm.eb.common.decompose.DecomposeStatus;
import kd.epm.eb.common.decompose.DynamicObjectUtil;
import kd.epm.eb.common.decompose.TaskStatus;
import kd.epm.eb.common.decompose.entity.AdjustDecomposeDetail;
import kd.epm.eb.common.decompose.entity.AdjustDecomposeRecord;
import kd.epm.eb.common.decompose.entity.BgNumberCell;
import kd.epm.eb.common.decompose.entity.DecDimension;
import kd.epm.eb.common.decompose.entity.DecomposeSchemeStatus;
import kd.epm.eb.common.decompose.entity.DecomposeSchemeType;
import kd.epm.eb.common.enums.AdjustDecomposeTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.adjustdecompose.AdjustServiceHelper;

import org.apache.commons.collections.CollectionUtils;

/**
 * description: 分解方案执行辅助类
 */
public class DecomposeSchemeService {

    /**
     * Eagerly created singleton; the private constructor leaves getInstance as the only way to
     * obtain it.
     */
    private static DecomposeSchemeService instance = new DecomposeSchemeService();

    public static DecomposeSchemeService getInstance(){
        return instance;
    }

    private DecomposeSchemeService(){
    }

    private static final Log log = LogFactory.getLog(DataDecomposeService.class);

    /**
     * Entity number of the decomposition scheme form, used by loadScheme and the overlap query in
     * validHasStartingScheme.
     */
    private final static String FORM_SCHEME = "eb_decompose_scheme";

    /**
     * Entity number of the decomposition task form, used both to create new tasks and to look up
     * open ones.
     */
    private final static String FORM_TASK = "eb_decompose_task";
    /**
     * 将分解调整数据封装成分解任务单，并更新分解调整记录的状态，返回需要保存的分解任务单
     * @param modelCacheContext
     * @param adjusts
     * @param scheme
     * @return
     */
    public DynamicObject[] adjustToDecomposeTask(IModelCacheHelper modelCacheContext, DynamicObjectCollection adjusts, DynamicObject scheme) {
        // Rows are grouped by the normalized dimension JSON joined with the view JSON, so rows for
        // the same cell share one task whose value is the sum of their adjusttrial. For example,
        // two rows with the same key and trials 100 and -40 give one task with value 60. Any
        // exception, including a JSON parse failure, is rethrown as a KDBizException that carries
        // only the original message.
        try {
            // Keyed by the string concatenation srcdimensionjson + viewjson.
            Map<String, DynamicObject> taskMap = new HashMap<>(16);
            // One array per matched row, in the order of the update SQL placeholders: status, task
            // id, detail entry id.
            List<Object[]> params = new ArrayList<>();
            for (DynamicObject adjust : adjusts) {
                //检查分解调整记录中的数据维度信息和视图信息是否有效
                String srcdimensionjson = adjust.getString("dimensionjson");
                //解析并规范化srcdimensionjson
                Map<String, String> srcdimensionMap = JSON.parseObject(srcdimensionjson, HashMap.class);
                // Reserializing the parsed map means the grouping key and the stored
                // srcdimensionjson come from the same serialization rather than from the raw
                // column text.
                srcdimensionjson = AdjustServiceHelper.toJsonString(srcdimensionMap);
                String viewjson = adjust.getString("viewjson");
                List<DecDimension> list = DecDimensionUtil.getDecDimensionListFromSrc(modelCacheContext,srcdimensionjson,viewjson,scheme);
                // Rows for which no decomposition dimensions are resolved get no task and no
                // status update, so they keep their current status in the table.
                if(list.size()>0){
                    BigDecimal value = adjust.getBigDecimal("adjusttrial");
                    DynamicObject task = taskMap.get(srcdimensionjson + viewjson);
                    //封装task
                    if (task == null) {
                        task = BusinessDataServiceHelper.newDynamicObject(FORM_TASK);
                        // The id is generated before saving so that the param arrays can point at
                        // the task while it is still unsaved.
                        Long taskId = GlobalIdUtil.genGlobalLongId();
                        task.set("id", taskId);
                        task.set("scheme", scheme);
                        task.set("entity", adjust.get("entity"));
                        task.set("value",value);
                        // The hash is taken from the parsed map, not from the JSON string.
                        task.set("hashcode",srcdimensionMap.hashCode());
                        task.set("srcdimensionjson",srcdimensionjson);
                        task.set("decdimensionjson", JSON.toJSONString(list));
                        task.set("viewjson", viewjson);
                        DynamicObjectUtil.init4Update(task);
                        // New tasks start in WAIT status.
                        task.set("status",TaskStatus.WAIT.getValue());
                        taskMap.put(srcdimensionjson + viewjson, task);
                    } else {
                        // The first row's value is stored at creation time; each later row with
                        // the same key adds its trial to it.
                        task.set("value",value.add(task.getBigDecimal("value")));
                    }
                    Object[] param = new Object[3];
                    // Each matched row is first marked START and linked to its task; the loop
                    // below may switch it to DONE.
                    param[0] = DecomposeStatus.START.getValue();
                    param[1] = task.getLong("id");
                    param[2] = adjust.getLong("fentryid");
                    params.add(param);
                }
            }
            Long modelId = modelCacheContext.getModelobj().getId();
            List<DynamicObject> saveList = new ArrayList<>(taskMap.size());
            for (DynamicObject task : taskMap.values()) {
                BigDecimal value = task.getBigDecimal("value");
                long taskId = task.getLong("id");
                String srcdimensionjson = task.getString("srcdimensionjson");
                Map<String, String> memberMap = JSON.parseObject(srcdimensionjson, HashMap.class);
                String viewJson = task.getString("viewjson");
                Map<String, String> viewMap = JSON.parseObject(viewJson, HashMap.class);
                // The view JSON is reduced to a dimension-to-view-id map, which deleteCosmicMember
                // needs when the net value is zero.
                Map<String, Long> dimViewMap = AdjustServiceHelper.getDimViewMap(viewMap);
                //如果value不等于零就保存，等于零修改明细单状态，并且删除中间字段

                if(BigDecimal.ZERO.compareTo(value) != 0){
                    saveList.add(task);
                }else {
                    for (Object[] param: params) {
                        if(param[1].equals(taskId)){
                            param[0] = DecomposeStatus.DONE.getValue();
                            //删除中间字段
                            CusMemberServiceHelper.deleteCosmicMember(modelId, memberMap, dimViewMap);
                        }
                    }
                }
            }
            //更新明细数据
            updateAdjust(params);
            // Only tasks with a nonzero value are returned, and they are not yet saved;
            // saveTaskByScheme saves them.
            return saveList.toArray(new DynamicObject[0]);
        }catch(Exception e){
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * Each array binds fstatus, fdecomposetask and fentryid in that order. An empty list skips the
     * database call.
     */
    public void updateAdjust(List<Object[]> params){
        String upDetailSql = "update t_eb_decomposeadjustsub set fstatus=?,fdecomposetask=? where fentryid=?";
        if(params.size()>0) {
            DB.executeBatch(BgFormConstant.DBROUTE, upDetailSql, params);
        }
    }

    /**
     * 根据分解调整数据生成并保存分解任务单，既没有生成新任务单也没有待执行的任务单时记录日志并抛出异常
     * @param scheme 当前分解方案
     */
    public void saveTaskByScheme(DynamicObject scheme){
        // Open WAIT or START tasks are loaded only to count them. New tasks come from the
        // first-level adjustment rows.
        Long modelId = (Long) scheme.getDynamicObject("model").getPkValue();
        IModelCacheHelper modelCacheContext = ModelCacheContext.getOrCreate(modelId);
        QFilter qFilter = new QFilter("scheme","=",scheme.getPkValue());
        qFilter.and("status","in",Arrays.asList(TaskStatus.WAIT.getValue(),TaskStatus.START.getValue()));
        // The tasks are sorted by entity level, but only the array length is used in this method.
        DynamicObject[] tasks = BusinessDataServiceHelper.load(FORM_TASK, "status,entity.level,decdimensionjson", qFilter.toArray(),"entity.level");
        DynamicObjectCollection adjusts = getFirstAdjusts(scheme,modelCacheContext);
        DynamicObject[] adjustTasks =  DecomposeSchemeService.getInstance().adjustToDecomposeTask(modelCacheContext,adjusts,scheme);
        // New tasks are saved when there are any. With no new tasks and no open tasks, the failure
        // is written to the operation log and a KDBizException is thrown. With no new tasks but
        // some open tasks, the method returns quietly.
        if(adjustTasks.length > 0){
            //有分解任务则保存一下
            SaveServiceHelper.save(adjustTasks);
        }else if(tasks.length < 1){
            String message = ResManager.loadKDString("无待分解数据。", "DecomposeSchemePlugin_9", "epm-eb-formplugin");
            OperationLogUtil.log("bgmd", "eb_decompose_scheme",
                    null, "execute_scheme",
                    new MultiLangEnumBridge("执行方案", "DecomposeSchemeListPlugin_51", "epm-eb-formplugin"),
                    new MultiLangEnumBridge("编号：%1$s，执行方案失败，%2$s。", "DecomposeSchemeListPlugin_58", "epm-eb-formplugin"),
                    new String[]{scheme.getString("number"), message});
            throw new KDBizException(message);
        }
    }

    /**
     * 获取分解调整记录明细的信息，一拆多情况会出现批量单
     * @param scheme
     * @param entityIds
     */
    public DynamicObjectCollection getAdjusts(DynamicObject scheme,List<Long> entityIds){
        // The filter combines the scheme base filter, the entity view, WAIT status, a nonzero
        // adjusttrial, audit-trail and budget-period subtrees, the given entities, and a row type
        // chosen by scheme type.
        Long modelId = (Long) scheme.getDynamicObject("model").getPkValue();
        Long bizModelId = (Long) scheme.getDynamicObject("bizmodel").getPkValue();
        IModelCacheHelper modelCacheContext = ModelCacheContext.getOrCreate(modelId);
        QFilter qFilter = getSchemeBaseQfilter(scheme);
        Long entityviewId = (Long) scheme.getDynamicObject("entityview").getPkValue();
        Map<String,Long> viewsByBusModel = modelCacheContext.getViewsByBusModel(bizModelId);
        Long baseViewId = viewsByBusModel.get(SysDimensionEnum.Entity.getNumber());
        // If the scheme's view is the business model's base entity view, or the business model has
        // no base view, rows stored with view 0 are accepted as well as the exact view.
        if(IDUtils.equals(entityviewId,baseViewId) || IDUtils.isNull(baseViewId)){
            //此时传入实体视图为基础视图或业务模型没有限定实体视图,将此分解方案下所有基础视图和空的取出
            QFilter qFilter1 = new QFilter("eb_decomposeadjustsub.entityview","=",entityviewId)
                    .or(new QFilter("eb_decomposeadjustsub.entityview","=",0));
            qFilter.and(qFilter1);
        }else{
            // Otherwise only rows tagged with exactly the scheme's entity view match.
            qFilter.and(new QFilter("eb_decomposeadjustsub.entityview","=",entityviewId));
        }
        qFilter.and(new QFilter("eb_decomposeadjustsub.status","=",DecomposeStatus.WAIT.getValue()));
        qFilter.and(new QFilter("eb_decomposeadjustsub.adjusttrial","!=","0"));
        qFilter.and(new QFilter("audittrail","in",getAudittrailIdSet(scheme,modelCacheContext)));
        qFilter.and(new QFilter("budgetperiod","in",getBudgetperiodIdSet(scheme,modelCacheContext)));
        qFilter.and(new QFilter("entity","in",entityIds));
        String schemeType = scheme.getString("type");
        // ADJUST schemes take DECOMPOSE and ADJUST rows; every other scheme type takes only
        // TARGET_DECOMPOSE rows.
        if (DecomposeSchemeType.ADJUST.getValue().equals(schemeType)) {
            qFilter.and(new QFilter("eb_decomposeadjustsub.type","in",
                    Arrays.asList(AdjustDecomposeTypeEnum.DECOMPOSE.getNumber(),AdjustDecomposeTypeEnum.ADJUST.getNumber())));
        } else {
            qFilter.and(new QFilter("eb_decomposeadjustsub.type","=",AdjustDecomposeTypeEnum.TARGET_DECOMPOSE.getNumber()));
        }
        // The sub-entry id is aliased as fentryid, which adjustToDecomposeTask reads when binding
        // the status update.
        String selectProperties = "eb_decomposeadjustsub.id as fentryid,entity,entity.level,eb_decomposeadjustsub.entityview as entityview,account,budgetperiod," +
                "eb_decomposeadjustsub.adjusttrial as adjusttrial,eb_decomposeadjustsub.type as type" +
                ",eb_decomposeadjustsub.status as status,eb_decomposeadjustsub.decomposetask as decomposetask,dimensionjson" +
                ",eb_decomposeadjustsub.viewjson as viewjson";
        // The query yields one result per matching sub-entry, so a header with several entries
        // appears several times.
        return QueryServiceHelper.query("eb_decomposeadjust", selectProperties, qFilter.toArray());
    }

    /**
     * 获取分解调整记录明细中首次执行的调整单
     * @param scheme
     * @param modelCacheContext
     */
    private DynamicObjectCollection getFirstAdjusts(DynamicObject scheme,IModelCacheHelper modelCacheContext) {
        // The search starts at the direct children of the entity root in the scheme's entity view.
        // When there is no root, an empty collection is returned.
        Long entityviewId = (Long) scheme.getDynamicObject("entityview").getPkValue();
        Member root = modelCacheContext.getRootMember(SysDimensionEnum.Entity.getNumber(), entityviewId);
        if(root == null){
            return new DynamicObjectCollection();
        }
        List<Long> entityIds = root.getChildren().stream().map(BaseCache::getId).collect(Collectors.toList());
        return getAdjusts(scheme, modelCacheContext, entityIds);
    }

    /**
     * 获取分解调整记录明细的信息，一拆多情况会出现批量单，若无则继续获取处于限制实体下所有子实体的批量单
     * @param scheme
     * @param modelCacheContext
     * @param entityIds
     * @return
     */
    public DynamicObjectCollection getAdjusts(DynamicObject scheme,IModelCacheHelper modelCacheContext, List<Long> entityIds){
        // An empty id list ends the recursion and yields an empty collection.
        if(entityIds.isEmpty()){
            //若无待执行实体则返回空
            return new DynamicObjectCollection();
        }
        DynamicObjectCollection adjusts = getAdjusts(scheme,entityIds);
        // When this level has no pending rows and no open tasks, the search moves down one level
        // through getChildAdjusts. For example, if children A and B have neither, their children
        // are queried next; once a level has no children, the id list becomes empty and the
        // recursion stops.
        if(adjusts.isEmpty()){
            QFilter qFilter = new QFilter("scheme","=",scheme.getPkValue());
            qFilter.and("status","in",Arrays.asList(TaskStatus.WAIT.getValue(),TaskStatus.START.getValue()));
            qFilter.and(new QFilter("entity","in",entityIds));
            //adjust为空的情况下再查看是否存在分解任务单，若存在代表存在基础实体数据的任务单，不需要查看下级组织是否存在没生成任务单的基础组织数据
            if(!QueryServiceHelper.exists(FORM_TASK,qFilter.toArray())){
                return getChildAdjusts(scheme,modelCacheContext,entityIds);
            }
        }
        return adjusts;
    }

    /**
     * 查询子组织中待分解的数据，方法内套用getAdjusts（scheme,modelCacheContext,entityIds）方法
     * @param scheme
     * @param modelCacheContext
     * @param entityIds
     * @return
     */
    private DynamicObjectCollection getChildAdjusts(DynamicObject scheme,IModelCacheHelper modelCacheContext,List<Long> entityIds){
        // Gathers the direct children of every given entity under the scheme's entity view.
        // Entities not found in that view contribute nothing.
        List<Long> ids = new ArrayList<>(10);
        Long bizModelId = (Long) scheme.getDynamicObject("bizmodel").getPkValue();
        Long entityviewId = (Long) scheme.getDynamicObject("entityview").getPkValue();
        String dimNumber = SysDimensionEnum.Entity.getNumber();
        for (Long entityId : entityIds) {
            Member entityMember = modelCacheContext.getMember(dimNumber,entityviewId,entityId);
            if(entityMember != null){
                List<Member> members = entityMember.getChildren();
                ids.addAll(members.stream().map(BaseCache::getId).collect(Collectors.toList()));
            }
        }
        return getAdjusts(scheme, modelCacheContext, ids);
    }
    
    /**
     * Loads a scheme by primary key through the cached single-object loader.
     */
    public DynamicObject loadScheme(Long schemeId) {
    	return BusinessDataServiceHelper.loadSingleFromCache(schemeId, FORM_SCHEME);
    }
    
    /**
     * @description 根据数据维度信息中的期间获取所有包含的预算期间id
     **/
    public Set<Long> getBudgetperiodIdSet(DynamicObject scheme, IModelCacheHelper modelCacheContext) {
        // 取出的期间可能不连贯，例如第一季度和第三季度
        String budgetperiod = scheme.getString("budgetperiod");
        // The field holds comma-separated member ids. Each id is parsed, and every member returned
        // by getChildren(member, true) is added to the set, so duplicates across periods collapse.
        // A non-numeric item throws NumberFormatException.
        String[] budgetperiods = budgetperiod.split(",");
        Set<Long> budgetperiodIdSet = new HashSet<>();
        for (String memberId : budgetperiods) {
            Member budgetperiodMember = modelCacheContext.getMember(SysDimensionEnum.BudgetPeriod.getNumber(), null, Long.valueOf(Long.parseLong(memberId)));
            List<Member> budgetperiodMemberList = modelCacheContext.getChildren(budgetperiodMember, true);
            for (Member member : budgetperiodMemberList) {
                budgetperiodIdSet.add(member.getId());
            }
        }
        return budgetperiodIdSet;
    }

    /**
     * 查询过滤条件，这边目前先仅封装了必须的那些过滤条件
     * @param scheme
     * @return
     */
    public QFilter getSchemeBaseQfilter(DynamicObject scheme){
        // Builds five equality conditions from the scheme's model, business model, data type,
        // version and currency references. Callers add further conditions to the returned filter.
        Long modelId = (Long) scheme.getDynamicObject("model").getPkValue();
        Long bizModelId = (Long) scheme.getDynamicObject("bizmodel").getPkValue();
        Long datatypeId = (Long) scheme.getDynamicObject("datatype").getPkValue();
        Long versionId = (Long) scheme.getDynamicObject("version").getPkValue();
        Long currency = (Long) scheme.getDynamicObject("currency").getPkValue();
        return QFilter.of("model=? and bizmodel=? and datatype=? and version=? and currency=?",
                new Object[]{modelId,bizModelId,datatypeId,versionId,currency});
    }

    /**
     * 获取审计追踪id(包含其子节点)
     * @param scheme
     * @param modelCacheContext
     * @return
     */
    public Set<Long> getAudittrailIdSet(DynamicObject scheme,IModelCacheHelper modelCacheContext){
        // Expands the scheme's single audit-trail member with getChildren(member, true) into a set
        // of ids for an "in" condition.
        Long audittrailId = (Long) scheme.getDynamicObject("audittrail").getPkValue();
        Member audittrailMember = modelCacheContext.getMember(SysDimensionEnum.AuditTrail.getNumber(),null,audittrailId);
        List<Member> audittrailMemberList = modelCacheContext.getChildren(audittrailMember, true);
        Set<Long> audittrailIdSet = new HashSet<>(16);
        for (Member member : audittrailMemberList) {
            audittrailIdSet.add(member.getId());
        }
        return audittrailIdSet;
    }

    /**
     * 获取审计跟踪(包含子节点和父节点)
     * @param scheme
     * @param modelCacheContext
     * @return
     */
    public Object getAudittrailTotalIdSet(DynamicObject scheme, IModelCacheHelper modelCacheContext) {
        // Adds both the descendants and the ancestors of the audit trail. The declared return type
        // is Object, but the value is a HashSet of Long used as an "in" value.
        Long audittrailId = (Long) scheme.getDynamicObject("audittrail").getPkValue();
        Member audittrailMember = modelCacheContext.getMember(SysDimensionEnum.AuditTrail.getNumber(),null,audittrailId);
        List<Member> audittrailMemberList = modelCacheContext.getChildren(audittrailMember, true);
        List<Member> parents = modelCacheContext.getParents(null, audittrailMember, true);
        Set<Long> audittrailIdSet = new HashSet<>(16);
        for (Member member : audittrailMemberList) {
            audittrailIdSet.add(member.getId());
        }
        for (Member parent : parents) {
            audittrailIdSet.add(parent.getId());
        }
        return audittrailIdSet;
    }

    /**
     * Throws when another scheme that matches this one is already in START status. To match, it
     * must share the base filter and type and have an audit trail among this scheme's audit-trail
     * ancestors or descendants.
     */
    public void validHasStartingScheme(DynamicObject scheme) {
    	Long modelId = (Long) scheme.getDynamicObject("model").getPkValue();
        IModelCacheHelper modelCacheContext = ModelCacheContext.getOrCreate(modelId);
    	// This scheme's periods are widened to ancestors and descendants, while each running
    	// scheme is expanded only through getBudgetperiodIdSet; any shared id counts as a
    	// conflict.
    	Set<Long> set = getBudgetperiodTotalIdSet(scheme, modelCacheContext);
    	
        QFilter qFilter = getSchemeBaseQfilter(scheme);
        qFilter.and(new QFilter("status", "=", DecomposeSchemeStatus.START.getNumber()));
        qFilter.and(new QFilter("type", "=", scheme.getString("type")));//同业务模型、时间维中的子、父、本级节点存在交集，且状态为执行中的分解方案
        QFilter audittrail = new QFilter("audittrail", "in", getAudittrailTotalIdSet(scheme, modelCacheContext));
        DynamicObjectCollection existSchemes = QueryServiceHelper.query(FORM_SCHEME, "id,number,budgetperiod", new QFilter[]{qFilter, audittrail});
		// The error is raised at the first running scheme with overlapping periods and names that
		// scheme's number.
		if (!CollectionUtils.isEmpty(existSchemes)) {
			for (DynamicObject existScheme : existSchemes) {
				Set<Long> budgetIds = getBudgetperiodIdSet(existScheme, modelCacheContext);
				if (!Collections.disjoint(set, budgetIds)) {
					//存在交集则不允许执行
					throw new KDBizException(ResManager.loadResFormat(
							"执行失败，失败原因：存在同一业务模型的数据维度范围有交集的分解方案（%1）正在分解中。",
							"DecomposeSchemePlugin_11", "epm-eb-formplugin", existScheme.getString("number")));
				}
			}
		}
    }


	/**
	 * Unions the ancestors and descendants of each comma-separated period id. Used only for the
	 * overlap check.
	 */
	private Set<Long> getBudgetperiodTotalIdSet(DynamicObject scheme, IModelCacheHelper modelCacheContext) {
		String budgetperiod = scheme.getString("budgetperiod");
        String[] split = budgetperiod.split(",");
        Set<Long> budgetIds = new HashSet<>(16);
        for (String s : split) {
        	Member member = modelCacheContext.getMember(SysDimensionEnum.BudgetPeriod.getNumber(), null, Long.valueOf(s));
            List<Member> parents = modelCacheContext.getParents(null, member, true);
            List<Member> children = modelCacheContext.getChildren(member, true);
            budgetIds.addAll(parents.stream().map(BaseCache::getId).collect(Collectors.toList()));
            budgetIds.addAll(children.stream().map(BaseCache::getId).collect(Collectors.toList()));
        }
		return budgetIds;
	}

	/**
	 * 获取下发方案的数据维度内所有待分解/调整/无需分解/需下发的调整单的相关信息（一拆多会出现多行）
	 * @param scheme
	 * @param needQueryNoNeedDecompose 是否包含无需分解的数据
	 * @return
	 */
	public List<DynamicObject> getIssueAdjusts(DynamicObject scheme, boolean needQueryNoNeedDecompose) {
		// Unlike getAdjusts, this requires the exact entity view, with no fallback to view 0, and
		// it does not filter on entity or on a nonzero adjusttrial.
		Long modelId = (Long) scheme.getDynamicObject("model").getPkValue();
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
		QFilter qFilter = getSchemeBaseQfilter(scheme);
		Long entityviewId = (Long) scheme.getDynamicObject("entityview").getPkValue();
		qFilter.and(new QFilter("eb_decomposeadjustsub.entityview","=",entityviewId));
		qFilter.and(new QFilter("audittrail","in",getAudittrailIdSet(scheme,modelCacheHelper)));
		qFilter.and(new QFilter("budgetperiod","in",getBudgetperiodIdSet(scheme,modelCacheHelper)));
		// WAIT and START are always included; NOT_NEED_DECOMPOSE is added only when the caller
		// asks for it.
		List<Integer> statusValue = new ArrayList<>(10);//待分解 分解中
		statusValue.add(DecomposeStatus.WAIT.getValue());
		statusValue.add(DecomposeStatus.START.getValue());
		if (needQueryNoNeedDecompose) {
			statusValue.add(DecomposeStatus.NOT_NEED_DECOMPOSE.getValue());//无需分解
		}
		qFilter.and(new QFilter("eb_decomposeadjustsub.status", "in", statusValue));
		qFilter.and(new QFilter("eb_decomposeadjustsub.type","in",
				Arrays.asList(AdjustDecomposeTypeEnum.DECOMPOSE.getNumber(), AdjustDecomposeTypeEnum.ADJUST.getNumber())));
		DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("eb_decomposeadjust",
				"id,model,bizmodel,dataset,dimensionjson ,hashcode,"
						+ "eb_decomposeadjustsub.viewjson as viewjson,eb_decomposeadjustsub.entityview as entityview, eb_decomposeadjustsub.id as entryid,eb_decomposeadjustsub.pendingtrial as pendingtrial,eb_decomposeadjustsub.adjusttrial as adjusttrial,eb_decomposeadjustsub.fixtrial as fixtrial"
						+ ",eb_decomposeadjustsub.status as status,eb_decomposeadjustsub.adjustexplain as adjustexplain,eb_decomposeadjustsub.attachmentfield as attachmentfield"
						+ ",eb_decomposeadjustsub.modifyoperator as modifyoperator,eb_decomposeadjustsub.modifytime as modifytime,"
						+ "eb_decomposeadjustsub.type as type",
				qFilter.toArray());

		// Only NOT_NEED_DECOMPOSE rows are screened. They are dropped unless the metric member
		// exists, has aggregation and has a numeric data type; rows with any other status pass
		// through unchanged.
		List<DynamicObject> adjustList = dynamicObjects.stream().filter(e -> {
			String srcdimensionjson = e.getString("dimensionjson");
			//解析srcdimensionjson
			Map<String, String> srcdimensionMap = JSON.parseObject(srcdimensionjson, HashMap.class);
			int status = e.getInt("status");
			//无需分解的数据，若维度内有非数值非汇总，则不存储
			if (status == DecomposeStatus.NOT_NEED_DECOMPOSE.getValue()) {
				Member member = modelCacheHelper.getMember(SysDimensionEnum.Metric.getNumber(), null,srcdimensionMap.get(SysDimensionEnum.Metric.getNumber()));
				if (member == null
						|| (!member.hasAgg()) || !AdjustServiceHelper.isNumberMetric(member.getDatatype())) {
					return false;
				}
			}
			return true;
		}).collect(Collectors.toList());
		return adjustList;
	}

	/**
	 * For each target-model entry, the method builds an adjustment record for each source row,
	 * collects cells per target model for OLAP writing, and records detail and summary logs. It
	 * returns true only if no record came back null.
	 */
	public boolean buildChildAdjust(DynamicObject releaseScheme, List<DynamicObject> decomposeAdjusts,
			Map<Long, DynamicObject> allDataMapping, Map<Long, DynamicObject> memberMapping, DynamicObject scheme) {

		DynamicObjectCollection targetmodelentity = releaseScheme.getDynamicObjectCollection("targetmodelentity");
		// With no target entries, nothing is built or saved and false is returned.
		if (CollectionUtils.isEmpty(targetmodelentity)) {
			return false;
		}

		// 按模型归集需要写入olap的数据
		Map<Long, List<BgNumberCell>> dataCell = new HashMap<>(16);

		// 保存下发日志信息需要的数据
		DynamicObject mainLog = BusinessDataServiceHelper.newDynamicObject("eb_datarelease_log");
		long mainLogId = GlobalIdUtil.genGlobalLongId();;
		mainLog.set("id", mainLogId);
		DynamicObjectCollection entryentity = mainLog.getDynamicObjectCollection("entryentity");

		boolean allSuccess = true;

		// Maps a key of the form targetModel_targetBizModel to the ids of source rows already
		// released for that pair.
		Map<String, Set<Long>> detailLogMap = DataReleaseUtils.getReleaseDetailLog(releaseScheme.getLong("id"), decomposeAdjusts, "1");

		List<DynamicObject> detailObj = new ArrayList<>(10);

		//同一源模型、目标模型只发送一次提醒消息
		Set<String> hasSendMsg = new HashSet<>(16);
		// Keyed by the member map's toString and shared across all targets; it is passed whole to
		// each adjustToOlap call.
		Map<String, Map<String, Long>> cellViewMap = new HashMap<>(16);
		for (DynamicObject dynamicObject : targetmodelentity) {

			int sourceCount = 0;
			int failedCount = 0;
			int successCount = 0;
			// A summary log entry is added for each target before its rows are processed.
			DynamicObject mainLogInfo = entryentity.addNew();
			long tarModel = dynamicObject.getLong("tarmodel.id");
			long tarBizModel = dynamicObject.getLong("tarbizmodel.id");

			mainLogInfo.set("tarmodel", tarModel);
            mainLogInfo.set("tarbizmodel", tarBizModel);
			Set<Long> longs = detailLogMap.get(tarModel + "_" + tarBizModel);

			for (DynamicObject decomposeAdjust : decomposeAdjusts) {

				long adjustDecomposeId = decomposeAdjust.getLong("id");

				// 已成功下发过的数据,不创建分解调整
				if (CollectionUtils.isNotEmpty(longs) && longs.contains(adjustDecomposeId)) {
					entryentity.remove(mainLogInfo);
					continue;
				}

				long srcModelId = decomposeAdjust.getLong("model");

				IModelCacheHelper srcModelCache = ModelCacheContext.getOrCreate(srcModelId);

				// 源模型数据维度
				String dimensionJson = decomposeAdjust.getString("dimensionjson");
				Map<String, String> srcDimensionMap = JSON.parseObject(dimensionJson, HashMap.class);

				boolean needSendMsg = true;
				String msgreceivers = dynamicObject.getString("msgreceivers");
				DynamicObject detailLog = null;

				// There are three outcomes. A record with a model id counts as a success. A null
				// record counts as a failure. A record without a model id is neither counted nor
				// logged, but it can still trigger the message.
				AdjustDecomposeRecord record = DataReleaseUtils.buildAdjustDecomposeRecord(srcModelCache, allDataMapping,
						memberMapping, srcDimensionMap, dynamicObject, decomposeAdjust);
				if (record != null && IDUtils.isNotNull(record.getModelId())) {
					// 保存分解调整记录
					AdjustServiceHelper.saveAdjustDecomposeRecord(Lists.newArrayList(record));
					List<BgNumberCell> bgNumberCells = dataCell.computeIfAbsent(record.getModelId(),
							v -> new ArrayList<>(10));

					// 保存下发日志信息需要的数据
					BigDecimal value = BigDecimal.ZERO;

					List<AdjustDecomposeDetail> details = record.getDetails();
					// Only the first detail supplies the view map and the value. The value stays
					// zero when there are no details or the trial is not a BigDecimal.
					if (CollectionUtils.isNotEmpty(details)) {
						AdjustDecomposeDetail adjustDecomposeDetail = details.get(0);
						cellViewMap.put(record.getMemberMap().toString(),
								AdjustServiceHelper.getDimViewMap(adjustDecomposeDetail.getViewMap()));
						Object adjustTrial = adjustDecomposeDetail.getAdjustTrial();
						if (adjustTrial instanceof BigDecimal) {
							value = value.add(((BigDecimal) adjustTrial));
						}
					}

					detailLog = BusinessDataServiceHelper.newDynamicObject("eb_datarelease_detail_log");
					detailLog.set("datareleaselog", mainLogId);
					detailLog.set("tarmodel", tarModel);
					detailLog.set("tarbizmodel", tarBizModel);
					detailLog.set("adjusttrial", value);
					detailLog.set("adjustdecompose", adjustDecomposeId);
					detailLog.set("status", "1");
					// The metric id is resolved in the source model from the metric number in the
					// dimension JSON.
					detailLog.set("metric",  srcModelCache.getMember(SysDimensionEnum.Metric.getNumber(),
							null, srcDimensionMap.get(SysDimensionEnum.Metric.getNumber())).getId());

					BgNumberCell bgNumberCell = new BgNumberCell(
							record.getDataSetId(), record.getMemberMap(),
							value);
					// 完成调整记录后，按照不同的模型进行olap数据写入
					bgNumberCells.add(bgNumberCell);
					dataCell.put(record.getModelId(), bgNumberCells);
					//待执行数据
					sourceCount++;
					//执行成功的数据
					successCount++;

				} else {
					// A null record clears allSuccess, suppresses the message for this row, and
					// logs the source adjusttrial with status 2.
					if (record == null) {
						//待执行数据
						sourceCount++;
						//执行失败的数据
						failedCount++;
						allSuccess = false;
						needSendMsg = false;
						detailLog = BusinessDataServiceHelper.newDynamicObject("eb_datarelease_detail_log");
						detailLog.set("datareleaselog", mainLogId);
						detailLog.set("tarmodel", tarModel);
						detailLog.set("tarbizmodel", tarBizModel);
						detailLog.set("adjusttrial", decomposeAdjust.getBigDecimal("adjusttrial"));
						detailLog.set("adjustdecompose", adjustDecomposeId);
						detailLog.set("status", "2");//状态为2
						detailLog.set("metric",  srcModelCache.getMember(SysDimensionEnum.Metric.getNumber(), null, srcDimensionMap.get(SysDimensionEnum.Metric.getNumber())).getId());
					}

				}

				//收集明细日志
				if (detailLog != null) {
					detailObj.add(detailLog);
				}

				// Set.add returns false for a pair already seen, so at most one message is sent
				// per source model and target model. Sending runs asynchronously on the shared
				// pool and is not awaited.
				if (needSendMsg && hasSendMsg.add(srcModelId + "_" + tarModel)) {
					//发送消息
					EpmThreadPools.CommPools.execute(() -> {
						DataReleaseUtils.sendMessage(msgreceivers, releaseScheme.getString("srcmodel.name"),
								dynamicObject.getString("tarmodel.name"));
					});
				}
			}

			// Counts accumulate over the rows processed for this target only.
			mainLogInfo.set("sourcecount", sourceCount);
			mainLogInfo.set("successcount", successCount);
			mainLogInfo.set("failedcount", failedCount);

		}

		// 按模型写入olap数据
		for (Map.Entry<Long, List<BgNumberCell>> entry : dataCell.entrySet()) {
			List<BgNumberCell> value = entry.getValue();
			Long key = entry.getKey();
			DataDecomposeService.getInstance().adjustToOlap(key, value, cellViewMap);
		}

		// Status 1 means no record came back null; status 2 means at least one did.
		if (allSuccess) {
			mainLog.set("status", "1");
		} else {
			mainLog.set("status", "2");
		}
		mainLog.set("decomposescheme", scheme.getLong("id"));
		mainLog.set("releasescheme", releaseScheme.getLong("id"));
		mainLog.set("creater", UserUtils.getUserId());

		// The summary log is saved only if at least one target entry remains, while detail logs
		// are saved in every case, even when the array is empty.
		if (CollectionUtils.isNotEmpty(entryentity)) {
			SaveServiceHelper.save(new DynamicObject[]{mainLog});
		}

		SaveServiceHelper.save(detailObj.toArray(new DynamicObject[0]));
		return allSuccess;
	}


}
