/*
 * Adds user-defined dimension members under given parents and, when those parents are view
 * members, mirrors the new members into the view tree and its selection table. batchAddMembers
 * drives the flow. batchAddDefineMember writes the base members and returns, per parent, the
 * children added or already present under it. batchAddViewMember turns that result into
 * view-member rows, and batchAddViewMemberSelected records those rows. Along the way parents
 * become non-leaf, dimension versions are bumped, new members are pushed to OLAP cubes when that
 * service is running, and a change event is posted asynchronously; ids of newly created base
 * members are left in a thread-local for the calling thread.
 */
package kd.epm.eb.business.utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.servicehelper.DimensionServiceHelper;
import kd.epm.eb.common.cache.DimMembPermVerHelper;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.eventbus.EventBusUtil;
import kd.epm.eb.common.eventbus.event.FactoryChangeEvent;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.shrek.domain.ShrekConfig;
import kd.epm.eb.common.shrek.service.ShrekConfigServiceHelper;
import kd.epm.eb.common.utils.CubeUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;

public class MemberAddServiceHelper {

    private MemberAddServiceHelper() {
    }

    /**
     * Single shared instance; it keeps no per-call fields, so all work happens on arguments, the
     * thread-local and external services.
     */
    private final static MemberAddServiceHelper instance = new MemberAddServiceHelper();

    public static MemberAddServiceHelper getInstance() {
        return instance;
    }

    /**
     * 记忆新增成员的id
     */
    public static ThreadLocal<List<Long>> threadLocalId = new ThreadLocal<>();

    /**
     * 自定义成员新增
     * @param members
     * @param modelId
     */
    public void batchAddMembers(Map<DynamicObject, List<String[]>> members , Long modelId){
        // A null or empty map returns before any write, so no version bump and no event happen.
        if(members == null || members.size() == 0){
            return;
        }
        List<Long> dimIds = new ArrayList<>();  //需重新计算版本号的维度dimensionId集合
        // The returned map is keyed by the same objects as members, so when those are view members
        // the view step receives view parents paired with the base-member children just resolved.
        Map<DynamicObject, List<String[]>> viewMembers = batchAddDefineMember(modelId, members , dimIds);

        // Only the first key decides whether the whole batch takes the view path, and that key
        // also supplies the dimension id for the event below.
        DynamicObject object = members.keySet().iterator().next();
        String name = object.getDynamicObjectType().getName();
        boolean hasView = "eb_viewmember".equals(name);
        if(hasView){
            // The model id for view rows is read from the view parent, not from the modelId
            // argument.
            List<DynamicObject> addMembers = batchAddViewMember(object.getLong("model.id"), viewMembers);
            batchAddViewMemberSelected(addMembers);
        }
        CubeUtils.get().checkDimension(modelId, dimIds.toArray(new Long[0])); //重新计算维度版本号
        // Member-permission versions are bumped for the same dimensions whose cube versions were
        // just rechecked.
        DimMembPermVerHelper.updateVer4BatDimension(dimIds,modelId,false);
        //增加成员新增事件
        Long dimensionId = object.getLong("dimension_id");
        Long userId = UserUtils.getUserId();
        String traceId = RequestContext.get().getTraceId();
        Set<Long> memberIds;
        // The event carries the ids of the parent keys: for view parents their underlying base
        // member id (memberid), otherwise their own id.
        if (hasView) {
            memberIds = members.keySet().stream().map(d -> d.getLong("memberid")).collect(Collectors.toSet());
        } else {
            memberIds = members.keySet().stream().map(d -> d.getLong("id")).collect(Collectors.toSet());
        }
        // Posted asynchronously, after every save above has completed.
        EventBusUtil.asyncPost(new FactoryChangeEvent(modelId, dimensionId, memberIds, userId, traceId));
    }

    /**
     * 自定成员合并视图
     * @param modelId
     * @param nodeInfo
     * @return
     */
    private List<DynamicObject> batchAddViewMember(Long modelId, Map<DynamicObject, List<String[]>> nodeInfo) {
        List<DynamicObject> dynamicObjectList = new ArrayList<>(16);
        // Null input yields an empty list and nothing is saved or synced.
        if(modelId == null || nodeInfo == null){
            return dynamicObjectList;
        }

        Long userId = UserUtils.getUserId();
        Date createTime = TimeServiceHelper.now();
        Set<Long> dimIds = new HashSet<>(16);
        // Per dimension number, the last non-null view id seen among the parents is the one kept
        // for the OLAP sync.
        Map<String , Long> viewIds = new HashMap<>(16);
        Map<String , List<DynamicObject>> dim2Member = new HashMap<>(16);

        for (Map.Entry<DynamicObject, List<String[]>> entry : nodeInfo.entrySet()) {
            DynamicObject parent = entry.getKey();
            List<String[]> childs = entry.getValue();
            Long dimensionId = parent.getLong("dimension.id");
            String dimensionNumber = parent.getString("dimension.number");
            dimIds.add(dimensionId);

            List<DynamicObject> dynamicObjects = dim2Member.computeIfAbsent(dimensionNumber, v -> new ArrayList<>(16));
            Long viewId = parent.getLong("view.id");
            if (IDUtils.isNotNull(viewId)){
                viewIds.put(dimensionNumber, viewId);
            }

            // New view children continue after the largest existing dseq under this parent; e.g.
            // existing max 5 gives children 6 and 7, and a parent with no children starts at 1.
            int dseq = getMemberMaxDseq(parent.getLong("id"));
            for(String[] child : childs){
                String number = child[0];
                String name = child[1];
                // child[2] is the base member id produced by batchAddDefineMember; Long.valueOf
                // requires it to be numeric.
                String memberId = child[2];

                DynamicObject member = BusinessDataServiceHelper.newDynamicObject("eb_viewmember");
                member.set("parent", parent.getLong("id"));
                member.set("longnumber", parent.getString("longnumber") + "!" + number);
                member.set("name", name);
                member.set("number", number);
                member.set("aggoprt", "1");
                member.set("enable", "1");
                member.set("status", "C");
                member.set("memberid", Long.valueOf(memberId));
                member.set("isleaf", true);
                member.set("dseq", ++dseq);
                member.set("level", parent.getInt("level") + 1);
                member.set("membersource", "0");
                member.set("model", modelId);
                member.set("dimension", dimensionId);
                member.set("view", parent.getLong("view.id"));
                member.set("modifier", userId);
                member.set("modifydate", createTime);
                member.set("mergernode", "0");
                member.set("isinnerorg", "0");
                member.set("isouterorg", "0");
                dynamicObjectList.add(member);
                dynamicObjects.add(member);
            }
        }

        // Copied before parents are appended below, so the caller gets only the new view rows,
        // which are what the selection table records.
        List<DynamicObject> returnData = new ArrayList<>(16);
        returnData.addAll(dynamicObjectList);

        Map<Long, List<DynamicObject>> collect = dynamicObjectList.stream().collect(Collectors.groupingBy(c -> c.getLong("parent")));
        // Loads each distinct parent once by id and marks it non-leaf, so parents and new children
        // are saved together in one call.
        DynamicObject[] load = BusinessDataServiceHelper.load(collect.keySet().toArray(new Object[0]), BusinessDataServiceHelper.newDynamicObject("eb_viewmember").getDynamicObjectType());
        if(load != null && load.length > 0){
            for(DynamicObject object : load){
                object.set("isleaf", false);
                dynamicObjectList.add(object);
            }
        }
        if(dynamicObjectList.size() > 0){
            SaveServiceHelper.save(dynamicObjectList.toArray(new DynamicObject[0]));
        }

        if (!dimIds.isEmpty()) {
            // Each touched dimension gets its version updated once, since dimIds is a set.
            dimIds.forEach(_dimensionId -> CubeUtils.updateDimensionVersion(modelId ,_dimensionId));
        }

        for (Map.Entry<String, List<DynamicObject>> entry : dim2Member.entrySet()) {
            // Syncs per dimension, passing the view id so datasets are resolved by view rather
            // than by dimension number.
            syncOlapData(modelId, entry.getKey(), entry.getValue(), viewIds.get(entry.getKey()));
        }
        return returnData;
    }

    /**
     * 保存自定义视图合并 存储表
     * @param addMembers
     */
    private void batchAddViewMemberSelected(List<DynamicObject> addMembers) {
        // Writes one eb_membersaveselect row per new view member, copying its member id,
        // dimension, view and level, with range and source fixed at "0".
        if(addMembers == null){
            return;
        }

        List<DynamicObject> list = new ArrayList<>(addMembers.size());
        DynamicObject selectMember = null;
        for(DynamicObject addMember : addMembers){
            selectMember = BusinessDataServiceHelper.newDynamicObject("eb_membersaveselect");
            selectMember.set("memberid", addMember.getString("memberid"));
            selectMember.set("dimension", addMember.getString("dimension"));
            selectMember.set("range", "0");
            selectMember.set("levelcount", "");
            selectMember.set("curlevel", addMember.getInt("level"));
            selectMember.set("source", "0");
            selectMember.set("view", addMember.getString("view"));
            list.add(selectMember);
        }

        if(list.size() > 0){
            SaveServiceHelper.save(list.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Reads only the top row ordered by dseq descending to get the current maximum under the
     * parent; returns 0 when the parent has no children.
     */
    private int getMemberMaxDseq(Long parentId) {
        QFilter qFilter = new QFilter("parent", "=", parentId);
        DynamicObjectCollection maxDseq = QueryServiceHelper.query("eb_viewmember", "dseq", new QFilter[]{qFilter}, "dseq desc", 1);
        if(maxDseq != null && maxDseq.size() > 0){
            return maxDseq.get(0).getInt("dseq");
        }
        return 0;
    }

    /**
     * 新增自定义成员
     * 自定义成员树
     * @param modelId
     * @param members 按父节点分组
     * @param dimIds  入参 需重新计算维度版本的维度集合
     * @return
     */
    public  Map<DynamicObject, List<String[]>> batchAddDefineMember(Long modelId , Map<DynamicObject, List<String[]>> members , List<Long> dimIds) {
        // The result is keyed by the caller's original parent objects, and each value lists
        // [number, name, memberId] triples; a parent with nothing added still gets an empty list.
        Map<DynamicObject, List<String[]>> returnData = new HashMap<>(members.size());
        List<DynamicObject> saveData = new ArrayList<>(10);
        String memberKey = "epm_userdefinedmembertree";

        Map<String , List<DynamicObject>> dim2Member = new HashMap<>(16);
        // 记忆新成员的id
        ArrayList<Long> ids = new ArrayList<>();
        for(Map.Entry<DynamicObject, List<String[]>> entry : members.entrySet()){
            //记录添加成功的子成员
            List<String[]> childen = new ArrayList<>(10);

            DynamicObject parent = entry.getKey();
            // A view member is swapped for its base member in epm_userdefinedmembertree, loaded by
            // its memberid, so new members attach to the base tree.
            if("eb_viewmember".equals(parent.getDataEntityType().getName())){
                //如果是视图，找到其原始成员
                parent = BusinessDataServiceHelper.loadSingle(parent.getString("memberid"), memberKey);
            }
            Long parentid = parent.getLong("id");
            Long modelid = parent.getLong("model.id");
            Long dimensionId = parent.getLong("dimension.id");
            String dimensionNumber = parent.getString("dimension.number");

            // dimIds is the caller's list, so duplicates are filtered by hand to keep each
            // dimension once.
            if (!dimIds.contains(dimensionId)){
                dimIds.add(dimensionId);
            }
            List<DynamicObject> dynamicObjects = dim2Member.computeIfAbsent(dimensionNumber, v -> new ArrayList<>(16));
            String longnumber = parent.getString("longnumber");
            int level = parent.getInt("level") + 1;
            // The first new child receives the value returned here, and each later child gets one
            // more.
            int maxDseq = DimensionServiceHelper.getDSeq(parentid, memberKey);


            // Existing members are matched by number across the whole dimension in the model, not
            // only under this parent.
            Map<String, List<String>> existNumbers = queryExistMembers(modelid, dimensionId, entry.getValue());
            for(String[] addChild : entry.getValue()){
                String number = addChild[0];
                String name = addChild[1];
                List<String> exist = existNumbers.get(number);

                //用于处理重复添加成员
                if(exist != null){
                    //如果已经存在相同编码的子成员，则考虑新增父子关系
                    if(exist.get(1).equals(parentid.toString())){
                        //属于合法情况
                        childen.add(new String[]{number , name, exist.get(0)});
                    }
                    // A number that already exists is never created again; it is reported as a
                    // child only when its current parent is this parent, e.g. a number found under
                    // a different parent is dropped from the result.
                    continue;
                }

                DynamicObject object = BusinessDataServiceHelper.newDynamicObject(memberKey);
                // The id is generated before saving so it can be returned to the view step and
                // remembered in the thread-local.
                Long id = DBServiceHelper.genGlobalLongId();
                dimMemberCommonProperties(object);
                object.set("id", id);
                object.set("number", number);
                object.set("name", name);
                object.set("parent", parentid);
                object.set("model", modelid);
                object.set("dimension", dimensionId);
                object.set("longnumber", longnumber + "!" + number);
                object.set("datatype", "0");
                object.set("level", level);
                object.set("dseq", maxDseq);
                ids.add(id);
                maxDseq++;

                childen.add(new String[]{number , name, id.toString()});
                dynamicObjects.add(object);
                saveData.add(object);
            }

            // Stored under entry.getKey(), the original key, even when a view parent was replaced
            // above.
            returnData.put(entry.getKey(), childen);
        }
        // Replaces any earlier value for this thread with only this call's new ids; it is not
        // cleared here.
        threadLocalId.set(ids);
        Map<Long, List<DynamicObject>> collect = saveData.stream().collect(Collectors.groupingBy(c -> c.getLong("parent")));
        // Only parents that received a newly created child are loaded, with just the isleaf field,
        // and flipped to non-leaf.
        DynamicObject[] load = BusinessDataServiceHelper.load(memberKey, "isleaf", new QFilter[]{new QFilter("id", "in", collect.keySet())});
        if(load != null && load.length > 0){
            for(DynamicObject object : load){
                object.set("isleaf", "0");
            }
        }

        // New members are saved before their parents' leaf flags.
        SaveServiceHelper.save(saveData.toArray(new DynamicObject[0]));
        SaveServiceHelper.save(load);
        if (!dimIds.isEmpty()) {
            dimIds.forEach(_dimensionId -> CubeUtils.updateDimensionVersion(modelId ,_dimensionId));
        }

        for (Map.Entry<String, List<DynamicObject>> entry : dim2Member.entrySet()) {
            // A null view id makes the sync resolve datasets by dimension number.
            syncOlapData(modelId, entry.getKey(), entry.getValue(), null);
        }

        return returnData;
    }

    /**
     * Does nothing unless the OLAP service is started; with no matching datasets it returns before
     * loading the default config.
     */
    private void syncOlapData(long modelId, String dimensionNumber, List<DynamicObject> objs,Long viewId) {
        DynamicObject model = BusinessDataServiceHelper.loadSingleFromCache(modelId, "epm_model");
        if (ShrekOlapServiceHelper.isStartShrek()){
            List<Dataset> datasets;
            if(IDUtils.isNotNull(viewId)){
                datasets = DatasetServiceHelper.getDatasets(model, viewId);
            }else{
                datasets = DatasetServiceHelper.getDatasets(model, dimensionNumber);
            }

            if(datasets.size() == 0){
                return;
            }
            ShrekConfig config = ShrekConfigServiceHelper.getDefaultConfig(model);
            ShrekOlapServiceHelper.addCubeMembers(Model.of(model), datasets, dimensionNumber, Member.of(objs,false), config);
        }
    }

    /**
     * Shared defaults for new members: current user as creator and modifier with one timestamp,
     * enabled, status "C", leaf "1", aggoprt "1" and membersource "4".
     */
    private void dimMemberCommonProperties(DynamicObject object) {
        Long userId = UserUtils.getUserId();
        Date now = TimeServiceHelper.now();
        object.set("modifier", userId);
        object.set("modifytime", now);
        object.set("status", "C");
        object.set("creator", userId);
        object.set("createtime", now);
        object.set("enable", "1");
        object.set("membersource", "4");
        object.set("isleaf", "1");
        object.set("aggoprt", "1");
    }

    /**
     * 查询已经存在的结果 成员编码-[成员ID, 父节点ID]
     * @param modelId
     * @param dimensionId
     * @param addChilden
     * @return
     */
    private Map<String, List<String>> queryExistMembers(Long modelId, Long dimensionId, List<String[]> addChilden) {
        // Returns number to [id, parent id] as strings; if several rows share a number, the last
        // one read wins.
        List<String> numbers = new ArrayList<>(10);
        for(String[] addChild : addChilden){
            numbers.add(addChild[0]);
        }
        List<QFilter> qFilters = new ArrayList<>(10);
        qFilters.add(new QFilter("model", "=", modelId));
        qFilters.add(new QFilter("dimension", "=", dimensionId));
        qFilters.add(new QFilter("number", "in", numbers));
        String memberKey = "epm_userdefinedmembertree";
        DynamicObjectCollection query = QueryServiceHelper.query(memberKey, "id,parent,number", qFilters.toArray(new QFilter[0]));

        Map<String , List<String>> map = new HashMap<>(10);
        for(DynamicObject object : query){
            List<String> properties = new ArrayList<>(4);
            properties.add(object.getString("id"));
            properties.add(object.getString("parent"));
            map.put(object.getString("number"), properties);
        }
        return map;
    }

    /**
     * Returns an unsaved object of the given entity with model, dimension and the shared defaults
     * set, but no id.
     */
    public DynamicObject createCommonMemberObject(Long modelId , Long dimensionId , String memberKey){
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject(memberKey);
        object.set("model", modelId);
        object.set("dimension", dimensionId);
        dimMemberCommonProperties(object);
        return object;
    }

}
