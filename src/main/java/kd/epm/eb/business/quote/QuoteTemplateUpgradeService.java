/*
 * Rebuilds the member-quote records that link a model's report templates to the members they use.
 * updateTemplateMemberQuote finds every model whose report type is '7' and hands each one to
 * saveTemplateMemberQuote. That method parses the model's templates, collects quote records
 * through QuoteTemplateBuilder, and sends them in one call to the MemberQuoteService save.
 * upgradeTemplateQuote wraps this work in a distributed lock per model and an epm_upgrade_log
 * record, so a model is upgraded once unless a repeat is requested.
 */
package kd.epm.eb.business.quote;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.quote.utils.QuoteTemplateBuilder;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.enums.BgTemplateTypeEnum;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.spread.report.excel.helper.TemplateHelper;
import kd.epm.eb.spread.template.ITemplateModel;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class QuoteTemplateUpgradeService {

    private static final Log log = LogFactory.getLog(QuoteTemplateUpgradeService.class);

    /**
     * Models come from a raw SQL query, so their ids are read from the fid column and converted
     * with IDUtils.toLong. This path takes no lock and writes no upgrade log.
     */
    public void updateTemplateMemberQuote() {
        List<Map<String, Object>> models = null;
        try (DataSet ds = DB.queryDataSet("queryModel", BgBaseConstant.epm, "select fid, fshownumber, freportType from t_eb_model where freportType = '7'")) {
            if (ds != null) models = CommonServiceHelper.transDataSet(ds);
        }
        if (models != null && !models.isEmpty()) {
            for (Map<String, Object> model : models) {
                Long modelId = IDUtils.toLong(model.get("fid"));
                this.saveTemplateMemberQuote(modelId);
            }
        }
    }

    /**
     * Returns how many templates were loaded for the model, counting those that failed to parse or
     * parsed to null, not how many quotes were saved. A template that throws is logged and
     * skipped, so one bad template does not stop the rest. Nothing is sent when no quote was
     * built.
     */
    public int saveTemplateMemberQuote(Long modelId) {
        DynamicObjectCollection templateObjs = QueryServiceHelper.query("eb_templateentity",
                "varbaseforeb,id,name,number, templatetype, dataunit, model.id, templateCatalog.id, data, dataset.id, spreadserial",
                new QFilter[]{new QFilter("model", "=", modelId)});
        if (CollectionUtils.isEmpty(templateObjs)) return 0;

        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);

        List<MemberQuoteDao> quotes = new ArrayList<>(16);
        for (DynamicObject templateObj : templateObjs) {
            ITemplateModel iTemplateModel;
            try {
                iTemplateModel = TemplateHelper.parseTemplateModel(templateObj);
                if (iTemplateModel == null) continue;
                int templatetype = iTemplateModel.getTemplateBaseInfo().getTemplatetype();
                // templatetype is an int and the enum number is a string, so the int is compared
                // through its string form.
                if (BgTemplateTypeEnum.EBFIX.getNumber().equals(templatetype + "")) {
                    quotes.addAll(saveFixMemberQuote(modelCacheHelper, iTemplateModel));
                } else {
                    quotes.addAll(saveDynMemberQuote(modelCacheHelper, iTemplateModel));
                }
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }
        }
        if (quotes.size() > 0) {
            // The quotes of all templates go out in a single service call after the loop.
            DispatchServiceHelper.invokeBizService("epm", "eb", "MemberQuoteService", "save", new Object[]{quotes});
        }
        return templateObjs.size();
    }

    /**
     * Returns an empty list for a null template model; otherwise quotes are built with the
     * template's own id as the resource and with its dataset id.
     */
    public List<MemberQuoteDao> saveDynMemberQuote(IModelCacheHelper modelCacheHelper, ITemplateModel templateModel) {
        if (templateModel != null) {
            Long resourceId = templateModel.getTemplateBaseInfo().getId();
            Long datasetId = templateModel.getTemplateBaseInfo().getDatasetID();

            return QuoteTemplateBuilder.get().build(templateModel.getModelId(), datasetId,
                    templateModel, resourceId, modelCacheHelper);

        } else {
            return Lists.newArrayList();
        }
    }

    /**
     * Makes the same builder call as saveDynMemberQuote, so the fixed or dynamic split in
     * saveTemplateMemberQuote does not change what is built.
     */
    public List<MemberQuoteDao> saveFixMemberQuote(IModelCacheHelper modelCacheHelper, ITemplateModel templateModel) {
        if (templateModel != null) {
            Long resourceId = templateModel.getTemplateBaseInfo().getId();
            Long datasetId = templateModel.getTemplateBaseInfo().getDatasetID();

            return QuoteTemplateBuilder.get().build(templateModel.getModelId(), datasetId,
                    templateModel, resourceId, modelCacheHelper);

        } else {
            return Lists.newArrayList();
        }
    }

    /**
     * A null or empty model id returns at once. The lock key includes the model id, so each model
     * gets its own lock. A repeat upgrade runs without tryLock and without reading or writing the
     * log. Otherwise, when no log record exists or its status is not "1", the upgrade runs under
     * tryLock and then records status "1". A status of "1" does nothing.
     */
    public void upgradeTemplateQuote(Long modelId, boolean isRepeatUpgrade) {
        if (IDUtils.isEmptyLong(modelId)) return;
        try(DLock lock = DLock.create("eb/upgradeTemplateQuote/" + modelId)) {
            try {
                if (isRepeatUpgrade) {
                    new QuoteTemplateUpgradeService().saveTemplateMemberQuote(modelId);
                } else {
                    DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("epm_upgrade_log",
                            "id, upgradestatus", new QFilter[]{new QFilter("model", "=", modelId)});
                    if (dynamicObject == null) {
                        // tryLock does not wait: if the lock is busy, another user is upgrading
                        // this model and the caller gets a KDBizException asking them to retry
                        // later.
                        if (lock.tryLock()) {
                            new QuoteTemplateUpgradeService().saveTemplateMemberQuote(modelId);
                            DynamicObject dynamicObject1 = BusinessDataServiceHelper.newDynamicObject("epm_upgrade_log");
                            dynamicObject1.set("id", DB.genGlobalLongId());
                            dynamicObject1.set("upgradestatus", "1");
                            dynamicObject1.set("model", modelId);
                            dynamicObject1.set("creator", RequestContext.get().getCurrUserId());
                            dynamicObject1.set("createdate", TimeServiceHelper.now());
                            SaveServiceHelper.save(new DynamicObject[]{dynamicObject1});
                        } else {
                            throw new KDBizException(ResManager.loadKDString("已有用户正在进行模板引用升级，请稍后再试。", "ReportPreparationListPlugin_40", "epm-eb-formplugin",
                                    new Object[0]));
                        }
                    } else {
                        String upgradestatus = dynamicObject.getString("upgradestatus");
                        if (!StringUtils.equals(upgradestatus, "1")) {
                            if (lock.tryLock()) {
                                new QuoteTemplateUpgradeService().saveTemplateMemberQuote(modelId);
                                dynamicObject.set("upgradestatus", "1");
                                SaveServiceHelper.update(new DynamicObject[]{dynamicObject});
                            } else {
                                throw new KDBizException(ResManager.loadKDString("已有用户正在进行模板引用升级，请稍后再试。", "ReportPreparationListPlugin_40", "epm-eb-formplugin",
                                        new Object[0]));
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                log.error(ex.getMessage(), ex);
                // Business exceptions, such as the busy-lock message, go back to the caller
                // unchanged. Any other failure is swallowed after a new log record with status "0"
                // is saved. Because that status is not "1", a later call runs the upgrade again.
                if (ex instanceof KDBizException) throw ex;
                log.error(this.getClass().getName() + ":upgrade failed.");
                DynamicObject dynamicObject1 = BusinessDataServiceHelper.newDynamicObject("epm_upgrade_log");
                dynamicObject1.set("id", DB.genGlobalLongId());
                dynamicObject1.set("upgradestatus", "0");
                dynamicObject1.set("model", modelId);
                dynamicObject1.set("creator", RequestContext.get().getCurrUserId());
                dynamicObject1.set("createdate", TimeServiceHelper.now());
                SaveServiceHelper.save(new DynamicObject[]{dynamicObject1});
            } finally {
                // Releases the lock on every path out of the try, including the early throws.
                lock.unlock();
            }
        }
    }

}
