/*
 * Static query helpers for data collection, with no shared state between methods. Collection
 * records, collection projects and execution plans are read with QueryServiceHelper as plain rows,
 * or loaded as entity objects with BusinessDataServiceHelper. Two methods turn entity-scope JSON
 * into members through the model cache, and one converts seconds into hours, minutes and seconds.
 * getExecuteProjectByEntity chains the plan, its enabled projects and their entity scopes, then
 * intersects the member ids with the user's read permission.
 */
package kd.epm.eb.business.dataGather.service;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.ModelCacheServiceHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.QFBuilder;

/**
 * @description 数据采集数据查询类，根据业务查询对应数据
 */
public class DataCollectionService {

    /**
     * 核心属性
     */
    public static final String FIELDS = "id,model,creator,createtime,appname,appnumber,cloudname,cloudnumber,dseq";
    /**
     * Shared by both getQueryExecuteProject overloads, so plans loaded by id list or by number
     * carry the same properties.
     */
    public static final String EXECUTE = "id,status,executeplan,startdate,enddate,supervisors,remind,lastdate,timefield,settleddate,effday,expday,datetimefield,jobid,scheduleid";


    /**
     * 时间转换
     * @param time
     * 秒
     */
    public static Map<String, String> timeTransformDate(Integer time) {
        //获取小时
        int hour = time/3600;
        //获取分钟数
        int minute = time%3600/60;
        //获取秒钟
        int second = time%3600%60;
        // Worked example: 3725 seconds gives hour 1, minute 2 (3725 % 3600 = 125, 125 / 60 = 2)
        // and second 5. A null argument fails on unboxing with a NullPointerException. The
        // LinkedHashMap keeps the hour, minute, second order for callers that iterate it.
        Map<String, String> time_map = new LinkedHashMap<String, String>(3);
        time_map.put("hour", String.valueOf(hour));
        time_map.put("minute", String.valueOf(minute));
        time_map.put("second", String.valueOf(second));
        return time_map;
    }


    /**
     * 获取当前记录
     */
    public static DynamicObjectCollection getQueryDataRecord(Long modelId) {
        QFBuilder qfBuilder = new QFBuilder("model", "=", modelId);
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("eb_collectionrecord", DataCollectionService.FIELDS, qfBuilder.toArray());
        return dynamicObjectCollection;
    }

    /**
     * 获取当前模型的采集项目
     */
    public static DynamicObjectCollection getQueryCollectionProject(Long modelId) {
        QFBuilder qfBuilder = new QFBuilder("model", "=", modelId);
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("eb_collectionconfig",
                "id,name,number,status,apprecord",
                qfBuilder.toArray());
        return dynamicObjectCollection;
    }

    /**
     * 根据执行方案的ID，获取数据
     */
    public static DynamicObject[] getQueryExecuteProject(List<Long> ids) {
        QFBuilder qfBuilder = new QFBuilder("id", "in", ids);
        // Unlike the query helpers above, this loads entity objects, filtered only by the given
        // ids.
        DynamicObject[] dynamicObject = BusinessDataServiceHelper.load("eb_collectionexecute", EXECUTE, qfBuilder.toArray());
        return dynamicObject;
    }

    /**
     * 根据执行方案的编号，获取数据
     */
    public static DynamicObject getQueryExecuteProject(String number) {
        QFBuilder qfBuilder = new QFBuilder("number", "=", number);
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("eb_collectionexecute", EXECUTE, qfBuilder.toArray());
        return dynamicObject;
    }

    /**
     * 获取公司范围
     */
    public static List<String> getEntityRang(String entity, long modelId){
        // The entity text is a JSON list of maps holding "number" and "scope". An empty string
        // yields an empty list, while a null string throws here.
        if(!entity.isEmpty()){
            List<String> accountIds = new ArrayList<>(16);
            List<Map<String,String>> serialize = SerializationUtils.fromJsonStringToList(entity, Map.class);
            IModelCacheHelper model = ModelCacheContext.getOrCreate(modelId);
            for(Map<String,String> stringMap : serialize){
                // A scope that is not an integer throws NumberFormatException. Member numbers from
                // all entries are appended in order, and duplicates are kept.
                List<Member> members = ModelCacheServiceHelper.getMember(model.getModelobj(),SysDimensionEnum.Entity.getNumber(),stringMap.get("number"),Integer.parseInt(stringMap.get("scope")));
                for(Member member : members){
                    accountIds.add(String.valueOf(member.getNumber()));
                }
            }
            return accountIds;
        }
        return new ArrayList<>();
    }

    /**
     * 根据公司,查找执行方案项目
     */
    public static List<Long> getExecuteProjectByEntity(Long modelId, Long executeId){
        QFBuilder qfBuilder = new QFBuilder("model", "=", modelId);
        qfBuilder.add(new QFilter("id","=",executeId));
        // The query selects an entry field, so a plan with several project entries comes back as
        // one row per entry.
        DynamicObjectCollection dynamicObject = QueryServiceHelper.query("eb_collectionexecute",
                "id,name,number,entryentity.project",
                qfBuilder.toArray());
        // Only an unknown plan id, or a plan belonging to another model, fails here. A plan that
        // exists but has no enabled projects falls through to the empty-list return below.
        if(dynamicObject.size() == 0){
            throw new KDBizException(ResManager.loadKDString("未找到当前方案。", "DataCollectionUtil_0",
                    "epm-eb-formplugin", new Object[0]));
        }
        //执行方案的的所有项目ID
        List<Long> projectId = new ArrayList<>(16);
        dynamicObject.forEach(e -> projectId.add(e.getLong("entryentity.project")));

        //查找所有符合执行方案的启用采集项目
        QFBuilder qf = new QFBuilder("id", "in", projectId);
        // Disabled projects are dropped, so their entity ranges add no members.
        qf.add(new QFilter("status", "=", true));
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("eb_collectionconfig",
                "id,entityrang", qf.toArray());

        //采集项目的公司范围
        List<Long> memberId = new ArrayList<>(16);
        for(DynamicObject object : dynamicObjects){
            String entityrang = object.getString("entityrang");
            List<Map<String,String>> entityrangList = SerializationUtils.fromJsonStringToList(entityrang, Map.class);
            IModelCacheHelper model = ModelCacheContext.getOrCreate(modelId);
            for(Map<String,String> stringMap : entityrangList){
                // Each scope entry expands into its members, so overlapping ranges can add the
                // same id more than once.
                List<Member> members = ModelCacheServiceHelper.getMember(model.getModelobj(),SysDimensionEnum.Entity.getNumber(), 0L,stringMap.get("number"),Integer.parseInt(stringMap.get("scope")));
                //这个公司的所有
                members.forEach(d -> memberId.add(d.getId()));
            }
        }
        if(memberId.size() == 0){
            return new ArrayList<>(1);
        }

        // A null set returns every collected id unfiltered, duplicates included. An empty set
        // means nothing is readable.
        Set<Long> perm = DimMembPermHelper.getReadPermMembIds(SysDimensionEnum.Entity.getNumber(),modelId,0L,0L, true);
        if(perm == null){
            return memberId;
        }

        if(perm.size() == 0){
            return new ArrayList<>(1);
        }

        // The result keeps ids present in both collections, in the permission set's iteration
        // order and without duplicates. For example, members [10, 11, 11, 12] with permission {11,
        // 12, 13} give 11 and 12.
        return perm.stream().filter(memberId::contains)
                .collect(Collectors.toList());
    }
}
