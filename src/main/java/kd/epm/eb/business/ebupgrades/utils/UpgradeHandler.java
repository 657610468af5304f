/*
 * Blocks form actions while a data upgrade is in progress or has failed, or when the page was
 * opened before the latest upgrade began. setOpenPageTime stamps the open time into the show
 * parameters during pre-open. upgradeIntercept later reads that stamp back and compares it with
 * the upgrade's begin time. The stamp must therefore be set before any intercept check on the same
 * view. Upgrade-related pages are exempt so that the upgrade itself can still be run and watched.
 */
package kd.epm.eb.business.ebupgrades.utils;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.mvc.list.ListView;
import kd.epm.eb.business.ebupgrades.constants.UpgradeStatus;
import kd.epm.eb.business.ebupgrades.pojo.MainRecord;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ModelServiceHelper;

/**
 * description: 升级处理器
 */
public interface UpgradeHandler {

    /**
     * Custom parameter key that the two default methods share: one writes it and the other reads
     * it.
     */
    String OPEN_PAGE_TIME = "openPageTime";

    /**
     * 设置页面加载时间
     * @param args 打开页面前事件参数
     */
    default void setOpenPageTime(PreOpenFormEventArgs args) {
        // Milliseconds since the epoch, the same unit as Date.getTime used for the upgrade begin
        // time.
        long openPageTime = System.currentTimeMillis();
        args.getFormShowParameter().setCustomParam(OPEN_PAGE_TIME, openPageTime);
    }

    /**
     * @param view   表单视图
     * @param evtKey 事件键
     */
    default void upgradeIntercept(IFormView view, String evtKey) {
        // Nothing is blocked unless ModelServiceHelper reports that this view's model is subject
        // to upgrade interception.
        boolean isIntercept = ModelServiceHelper.isUpgradeInterceptModel(view);
        if (!isIntercept) {
            return;
        }
        String source = view.getEntityId();
        // Generic list views report the entity "bos_list", so the bill form id is used to tell
        // which list is open.
        if (view instanceof ListView && "bos_list".equals(source)) {
            source = ((ListView) view).getBillFormId();
        }
        // 模型列表的升级和测试回滚操作不拦截
        if ("eb_model_list".equals(source) && ("upgrade".equals(evtKey) || "testrollback".equals(evtKey))) {
            return;
        }
        // 升级进度
        if ("eb_upgradeprogress".equals(source)) {
            return;
        }
        // With no main record, no upgrade has been recorded and the action is allowed.
        MainRecord mainRecord = UpgradesRecordHelper.getMainRecord();
        if (mainRecord != null) {
            UpgradeStatus upgradeStatus = mainRecord.getStatus();
            // A failed upgrade blocks actions with the same message as one that is still running.
            if (upgradeStatus == UpgradeStatus.ING || upgradeStatus == UpgradeStatus.FAILED) {
                throw new KDBizException(ResManager.loadKDString("数据升级中，请稍后重试。", "UpgradeHandler_0", "epm-eb-formplugin"));
            }
            // 拦截打开页面时间早于开始升级的时间
            long startUpgradeTime = mainRecord.getBeginTime().getTime();
            long openPageTime = IDUtils.toLong(view.getFormShowParameter().getCustomParam(OPEN_PAGE_TIME));
            // Example: a page opened at 1000 ms with an upgrade begun at 1500 ms is treated as
            // expired. Equal times also count as expired.
            if (openPageTime <= startUpgradeTime) {
                throw new KDBizException(ResManager.loadKDString("页面已过期，请刷新页面或重新登录。", "UpgradeHandler_1", "epm-eb-formplugin"));
            }
        }
    }

}
