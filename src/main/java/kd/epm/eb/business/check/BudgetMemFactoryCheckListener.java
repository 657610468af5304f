/*
 * Listens on an event bus for changes to member factor settings and notifies the model's creator
 * and managers when the changed members' calculation factors fail verification.
 * memberChangeListener wraps doMemberChangeListener with logging and cleanup.
 * doMemberChangeListener resolves the model, dimension and member numbers, loads the datasets
 * DatasetServiceHelper returns for the model and dimension number, and passes them to
 * ShrekMember.verifyMemberFactors. The returned map, keyed by dataset number with sets of member
 * numbers, becomes one message line per dataset. Every step records into a shared LogStats that is
 * written once when handling ends.
 */
package kd.epm.eb.business.check;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.ebupgrades.utils.PermUpgradesUtil;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.eventbus.event.FactoryChangeEvent;
import kd.epm.eb.common.message.MessageUtils;
import kd.epm.eb.common.shrek.domain.ShrekConfig;
import kd.epm.eb.common.shrek.service.ShrekConfigServiceHelper;
import kd.epm.eb.common.shrek.service.impl.ShrekMember;
import kd.epm.eb.common.shrek.service.interfaces.IShrekMember;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.StringUtils;

public class BudgetMemFactoryCheckListener {
    private static final Log log = LogFactory.getLog(BudgetMemFactoryCheckListener.class);

    /**
     * Returns a new listener on each call rather than a shared one. With a Guava EventBus each
     * registered object gets its own subscriber, so registering two instances would handle every
     * event twice.
     */
    public static BudgetMemFactoryCheckListener getInstance() {
        return new BudgetMemFactoryCheckListener();
    }

    /*
     * 这个是专门监听成员因子配置变动的
     */
    @Subscribe
    public void memberChangeListener(FactoryChangeEvent event) {
        LogStats stats = new LogStats("budget-factory-check-log:");
        stats.addInfo("begin-memberChangeListener.");
        if (StringUtils.isNotEmpty(event.getTraceId())) {
            stats.addInfo("traceId=" + event.getTraceId());
        }
        try {
            doMemberChangeListener(event, stats);
        } catch (Exception ex) {
            log.error("memberChangeListener", ex);
        } finally {
            ModelCacheContext.remove();
            MemberPropCacheService.remove();
            stats.addInfo("end-memberChangeListener.");
            log.info(stats.toString());
        }
    }

    private void doMemberChangeListener(FactoryChangeEvent event, LogStats stats) {
        if (event.getMemberIds() == null || event.getMemberIds().isEmpty()) {
            stats.addInfo("memberIds is null.");
            return;
        }
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(event.getModelId());
        // Models flagged by isModelByEB are skipped entirely; only other model types are checked.
        if (modelCacheHelper.getModelobj().isModelByEB()) {
            stats.addInfo("model is eb type.");
            return;
        }
        DynamicObject model = BusinessDataServiceHelper.loadSingle(event.getModelId(), "epm_model");
        if (model == null) {
            stats.addInfo("model is null. please check.");
            return;
        }
        Dimension dimension = modelCacheHelper.getDimension(event.getDimensionId());
        if (dimension == null) {
            stats.addInfo("dimension is null. please check.");
            return;
        }
        Set<String> members = new HashSet<>(event.getMemberIds().size());
        // Null ids are skipped, but a single id with no member in the event's view aborts the
        // whole check. Numbers go into a set, so ids 11 and 12 sharing number A yield just one
        // entry.
        for (Long _memberId : event.getMemberIds()) {
            if (IDUtils.isNull(_memberId)) {
                stats.addInfo("memberIds is null.");
                continue;
            }
            Member member = dimension.getMember(event.getViewId(), _memberId);
            if (member == null) {
                stats.addInfo("member or parent is null. please check. memberId=" + _memberId);
                return;
            }
            members.add(member.getNumber());
        }
        if (members.isEmpty()) {
            stats.addInfo("member Number is null.");
            return;
        }
        List<Dataset> datasets = DatasetServiceHelper.getDatasets(model, dimension.getNumber());
        if (datasets.isEmpty()) {
            stats.addInfo("datasets is null.");
            return;
        }
        IShrekMember shrekMember = new ShrekMember();
        ShrekConfig config = ShrekConfigServiceHelper.getDefaultConfig(modelCacheHelper.getModelobj());
        // Passes true and the model's default config. The result maps a dataset number to the
        // member numbers whose factors failed; null or empty means there is nothing to report.
        Map<String, Set<String>> dimErrors = shrekMember.verifyMemberFactors(modelCacheHelper, datasets, dimension.getNumber(), members, true, config);
        if (dimErrors == null || dimErrors.isEmpty()) {
            return;
        } else {
            String errorInfo = JSON.toJSONString(dimErrors);
            log.warn(errorInfo);
            // Receivers are the model creator plus the managers from PermUpgradesUtil. They are
            // collected in a set, so a creator who is also a manager gets one message. With no
            // receiver nothing is sent, though the error has already been logged.
            Set<Long> receivers = Sets.newHashSetWithExpectedSize(16);
            Long creator = modelCacheHelper.getModelobj().getCreator();
            if (IDUtils.isNotNull(creator)) {
                receivers.add(creator);
            }
            Map<Long, List<Long>> manageUserIds = PermUpgradesUtil.getInstance().getModelManagers(Collections.singletonList(event.getModelId()));
            List<Long> manages = manageUserIds.get(event.getModelId());
            if (manages != null && (!manages.isEmpty())) {
                receivers.addAll(manages);
            }
            if (receivers.isEmpty()) {
                return;
            }
            String title = ResManager.loadKDString("维度成员检查通知", "BudgetMemFactoryCheckListener_0", "epm-eb-business");
            //在(%1)体系 (%2)数据集 (%3)维度下检测到编码为(%4)维度成员的计算因子不正确；
            List<String> contexts = Lists.newArrayListWithExpectedSize(dimErrors.size());
            String modelStr = modelCacheHelper.getModelobj().getNumber() + '-' + modelCacheHelper.getModelobj().getName();
            String dimStr = dimension.getNumber() + '-' + dimension.getName();
            // Collectors.toMap throws IllegalStateException if two datasets share a number, so
            // dataset numbers must be unique here.
            Map<String, Dataset> datasetMap = datasets
                    .stream()
                    .collect(Collectors.toMap(Dataset::getNumber, Dataset -> Dataset));
            for (Map.Entry<String, Set<String>> _dataset : dimErrors.entrySet()) {
                Dataset dataset = datasetMap.get(_dataset.getKey());
                DynamicObject object = BusinessDataServiceHelper.loadSingleFromCache(dataset.getId(), "eb_dataset", "id,number,name");
                String datasetStr;
                // Falls back to the bare dataset number when the cached eb_dataset record is not
                // found.
                if (object != null) {
                    datasetStr = object.getString("number") + '-' + object.getString("name");
                } else {
                    datasetStr = _dataset.getKey();
                }
                //在(%1)体系 (%2)数据集 (%3)维度下检测到编码为(%4)维度成员的计算因子不正确；
                String context = ResManager.loadResFormat("在(%1)体系 (%2)数据集 (%3)维度下检测到编码为(%4)维度成员的计算因子不正确",
                        "BudgetMemFactoryCheckListener_1", "epm-eb-business",
                        modelStr, datasetStr, dimStr, JSON.toJSONString(_dataset.getValue()));
                contexts.add(context);
            }
            // The lines are joined with a full-width comma, so two dataset lines L1 and L2 become
            // "L1，L2，请检查。", with the closing prompt always as the last segment.
            contexts.add(ResManager.loadKDString("请检查。", "BudgetMemFactoryCheckListener_2", "epm-eb-business"));
            MessageUtils.get().sendMessage(
                    dimension.getMemberModel(),
                    title, StringUtils.join(contexts, '，'),
                    new ArrayList<>(receivers),
                    MessageUtils.MessageType.YUNZHIJIA);
        }
    }
}
