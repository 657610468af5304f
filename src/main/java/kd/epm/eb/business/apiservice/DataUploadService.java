/*
 * Checks a JSON request for an inter-model data upload and hands the upload to ModelUploadService
 * on a background thread. interModelDataUpload reads the periods, source and target versions,
 * scheme number, lock flag and target entities. It checks each of them against the upload scheme
 * record, the receive parameters and the source and target model caches, and collects the results
 * into a map of string page parameters. asyncModelDataUpload then copies the caller's trace id and
 * login IP into the pool thread's request context and runs executeUpload with that map.
 */
package kd.epm.eb.business.apiservice;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.epm.eb.business.dataupload.ModelUploadService;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.thread.EpmThreadPools;

public class DataUploadService {

    private DataUploadService() {

    }

    /**
     * Holder class for the singleton: it is initialized on the first getInstance call, so the
     * instance is created lazily and without locking.
     */
    private static class InnerClass {
        private static DataUploadService instance = new DataUploadService();
    }

    public static DataUploadService getInstance() {
        return InnerClass.instance;
    }

    private static final Log log = LogFactory.getLog(DataUploadService.class);

    /**
     * Stops at the first missing scheme, version, receive-parameter row or entity, so an upload is
     * queued only after every lookup succeeds; the method returns before the upload itself
     * finishes.
     */
    public void interModelDataUpload(String json) {
        log.info("param:" + json);
        JSONObject jo = JSON.parseObject(json);
        List<String> periodNumbers = jo.getObject("periodNumbers", new TypeReference<List<String>>() {
        });
        String srcVersion = jo.getString("srcVersion");
        String tarVersion = jo.getString("tarVersion");
        String schemeNumber = jo.getString("schemeNumber");
        Boolean isLock = jo.getBoolean("isLock");
        List<String> tarEntityNumbers = jo.getObject("tarEntityNumbers", new TypeReference<List<String>>() {
        });

        DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_modelupload",
                "id,number,srcmodel.id,tarmodel.id",
                new QFilter("number", "=", schemeNumber).toArray());
        if (dynamicObject == null) {
            throw new KDBizException(
                    ResManager.loadResFormat("数据上传方案“%1”数据不存在!", "", "", new Object[]{schemeNumber}));
        }
        ModelUploadService instance = ModelUploadService.getInstance();
        Long id = dynamicObject.getLong("id");
        // 判断是否正在执行上传，如有正在执行上传，则报错
        instance.validRepeatRun(id);
        //pageParam 提取此出准备数据
        Map<String, String> pageParam = new HashMap<>(8);
        // Periods are joined with commas, for example ["P1","P2"] becomes "P1,P2"; a missing
        // periodNumbers key makes String.join throw NullPointerException.
        pageParam.put("bp", String.join(",", periodNumbers));

        long srcModelId = dynamicObject.getLong("srcmodel.id");
        IModelCacheHelper srcModelCache = ModelCacheContext.getOrCreate(srcModelId);
        Member member = srcModelCache.getMember(SysDimensionEnum.Version.getNumber(), null, srcVersion);
        if (member == null) {
            throw new KDBizException(
                    ResManager.loadResFormat("源版本“%1”数据不存在!", "", "", new Object[]{srcVersion}));
        }
        pageParam.put("srcVersion", member.getNumber());
        pageParam.put("srcVersionName", member.getName());
        long tarModelId = dynamicObject.getLong("tarmodel.id");

        // The target version needs a receive-parameter row for the target model that is valid
        // today: startdate <= today < enddate, so a row whose enddate is today does not match.
        QFilter qFilter = new QFilter("model", "=", tarModelId);
        Date today = TimeServiceHelper.today();
        QFilter qFilter1 = new QFilter("startdate", "<=", today);
        qFilter1.and("enddate", ">", today);
        qFilter1.and("version.number", "=", tarVersion);

        DynamicObject dynamicObject1 = QueryServiceHelper.queryOne("eb_receiveparameter",
                "version.number",
                new QFilter[]{qFilter, qFilter1});
        if (dynamicObject1 == null) {
            throw new KDBizException(
                    ResManager.loadResFormat("目标版本“%1”数据不存在,请在‘预算体系-数据集成-接收参数’中配置。",
                            "", "", new Object[]{tarVersion}));
        }
        IModelCacheHelper tarModelCache = ModelCacheContext.getOrCreate(tarModelId);
        member = tarModelCache.getMember(SysDimensionEnum.Version.getNumber(), null, tarVersion);
        if (member == null) {
            throw new KDBizException(
                    ResManager.loadResFormat("目标版本“%1”数据不存在!", "", "", new Object[]{tarVersion}));
        }
        pageParam.put("tarVersion", member.getNumber());
        pageParam.put("tarVersionName", member.getName());
        pageParam.put("tarVersionId", member.getId().toString());
        // If isLock is absent from the JSON, String.valueOf on the null Boolean stores the text
        // "null".
        pageParam.put("isLock", String.valueOf(isLock));

        // The entity check runs after both version checks, so a version error is reported first
        // even when no entities were sent.
        if (tarEntityNumbers == null || tarEntityNumbers.size() == 0) {
            throw new KDBizException(
                    ResManager.loadKDString("请选择目标组织。", "EbDataTransMissionPlugin_1", "epm-eb-formplugin"));
        }
        List<String> number = new ArrayList<>(10);
        List<String> name = new ArrayList<>(10);

        // Entity numbers and names are added in the same order, so the joined "org" and "orgName"
        // strings line up position by position, for example two entities give "A,B" and
        // "NameA,NameB".
        for (String tarEntity : tarEntityNumbers) {

            Member member1 = tarModelCache.getMember(SysDimensionEnum.Entity.getNumber(), null, tarEntity);
            if (member1 == null) {
                throw new KDBizException(
                        ResManager.loadResFormat("目标组织“%1”数据不存在!", "", "", new Object[]{tarEntity}));
            }
            number.add(member1.getNumber());
            name.add(member1.getName());
        }
        pageParam.put("org", String.join(",", number));
        pageParam.put("orgName", String.join(",", name));

        // No form page exists for an API call, so the page cache is passed as null.
        asyncModelDataUpload(id, pageParam, ModelUploadService.getInstance(), null, schemeNumber);

    }

    /**
     * Returns as soon as the task is queued; an exception thrown by executeUpload happens on the
     * pool thread and does not reach this caller.
     */
    public void asyncModelDataUpload(Long id, Map<String, String> pageParam, ModelUploadService instance, IPageCache pageCache, String schemeNumber) {
        ThreadPool commPools = EpmThreadPools.CommPools;
        // RequestContext is per thread, so the trace id and login IP are read here on the calling
        // thread and set again inside the task before executeUpload runs.
        String traceId = RequestContext.getOrCreate().getTraceId();
        String loginIP = RequestContext.getOrCreate().getLoginIP();
        commPools.execute(() -> {
            RequestContext.getOrCreate().setTraceId(traceId);
            RequestContext.getOrCreate().setLoginIP(loginIP);
            instance.executeUpload(id, pageParam, pageCache, schemeNumber);
        });
    }
}
