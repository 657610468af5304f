/*
 * Lookups for the sync API: it finds a model by code, then a dataset inside that model. Each
 * lookup uses QueryServiceHelper.queryOne, and when nothing matches it throws a KDBizException
 * with a localized message. A holder class creates the single instance lazily on the first
 * getInstance call.
 */
package kd.epm.eb.business.apiservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 对外同步接口的公共查询：按编码取体系、按编码取体系下的数据集。找不到时抛出业务异常。
 */
public class SyncCommonService {

    private static class InnerClass {
        private static final SyncCommonService instance = new SyncCommonService();
    }

    public static SyncCommonService getInstance() {
        return InnerClass.instance;
    }

    private SyncCommonService() {
    }

    /**
     * 按体系编码取体系（id、编码、名称）
     */
    public DynamicObject getModelObj(String modelNumber) {
        // Tries shownumber first and falls back to number, so a code that matches either field
        // resolves; if the two fields match different rows, the shownumber row wins.
        DynamicObject model = QueryServiceHelper.queryOne("epm_model", "id,number,shownumber,name",
                new QFilter[]{new QFilter("shownumber", "=", modelNumber)});
        if (model == null) {
            model = QueryServiceHelper.queryOne("epm_model", "id,number,shownumber,name",
                    new QFilter[]{new QFilter("number", "=", modelNumber)});
        }
        if (model == null) {
            throw new KDBizException(ResManager.loadResFormat("体系%1不存在。", "SyncCommonService_0",
                    "epm-eb-business", modelNumber));
        }
        return model;
    }

    /**
     * 按编码取体系下的数据集（业务模型对应的数据集）
     */
    public DynamicObject getBizModelObj(long modelId, String number) {
        // Both the model id and the dataset number must match, so the same dataset code in another
        // model is not found.
        DynamicObject dataset = QueryServiceHelper.queryOne("eb_dataset", "id,number,name,model",
                new QFilter[]{new QFilter("model", "=", modelId).and(new QFilter("number", "=", number))});
        if (dataset == null) {
            throw new KDBizException(ResManager.loadResFormat("数据集%1不存在。", "SyncCommonService_1",
                    "epm-eb-business", number));
        }
        return dataset;
    }
}
