/*
 * Creates, for each upgraded model whose metric dimension is in the group context, a root metric
 * member and a "Money" member below it, saved in one batch. The old metric rows are backed up
 * first. Rolling back deletes the models' metric rows with their multi-language rows and restores
 * the backup.
 */
package kd.epm.eb.business.ebupgrades.tasks.DimMemberUpgradesTask;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.ebupgrades.tasks.AbstractChildUpgradesTask;
import kd.epm.eb.business.ebupgrades.utils.UpgradesTaskUtil;
import kd.epm.eb.common.enums.SysDimensionEnum;

/**
 * Fills the new metric dimension of each model: the root "Metric" with the amount metric "Money",
 * which takes the values the old model kept without a metric.
 */
public class MetricUpgradesTask extends AbstractChildUpgradesTask {

    /**
     * Raw SQL condition on the physical model column, used by the backup and rollback helpers.
     */
    private String modelFilter() {
        return new QFilter("fmodelid", "in", getGlobalContext().getToUpModelIds()).toString();
    }

    @Override
    public void loadData() {
        // Reads nothing into the contexts; it only logs how many metric members the upgraded
        // models already have.
        int count = BusinessDataServiceHelper.load(SysDimensionEnum.Metric.getMemberTreemodel(), "id,number,model",
                new QFilter("model", "in", getGlobalContext().getToUpModelIds()).toArray()).length;
        addLogInfo("metric members present: " + count);
    }

    @Override
    public void backData() {
        UpgradesTaskUtil.getInstance().backupsData(SysDimensionEnum.Metric.getMemberTreetable(), modelFilter());
    }

    @Override
    public void execute() {
        String entity = SysDimensionEnum.Metric.getMemberTreemodel();
        List<DynamicObject> toSave = new ArrayList<>(8);
        for (Long modelId : getGlobalContext().getToUpModelIds()) {
            // A model with no dimension under "metric_" plus its id is logged and gets no members.
            DynamicObject dimension = getGroupContext() == null ? null : getGroupContext().getParam("metric_" + modelId);
            if (dimension == null) {
                addLogInfo("no metric dimension for model " + modelId);
                continue;
            }
            // The root takes the dimension's own number and is marked non-leaf because "Money" is
            // placed under it at level 2, giving long number root number, "!", "Money".
            DynamicObject root = member(entity, modelId, dimension, SysDimensionEnum.Metric.getNumber(), null, 1);
            root.set("isleaf", false);
            DynamicObject money = member(entity, modelId, dimension, "Money", root, 2);
            toSave.add(root);
            toSave.add(money);
        }
        if (!toSave.isEmpty()) {
            SaveServiceHelper.save(toSave.toArray(new DynamicObject[0]));
        }
    }

    private static DynamicObject member(String entity, Long modelId, DynamicObject dimension, String number, DynamicObject parent, int level) {
        DynamicObject member = BusinessDataServiceHelper.newDynamicObject(entity);
        member.set("id", DB.genGlobalLongId());
        member.set("number", number);
        member.set("name", number);
        member.set("model", modelId);
        member.set("dimension", dimension.getPkValue());
        member.set("parent", parent == null ? 0L : parent.getPkValue());
        member.set("longnumber", parent == null ? number : parent.getString("longnumber") + "!" + number);
        member.set("level", level);
        // Each parent has a single child here, so every member gets dseq 1.
        member.set("dseq", 1);
        member.set("isleaf", true);
        return member;
    }

    @Override
    public void rollBack() {
        String filter = modelFilter();
        UpgradesTaskUtil util = UpgradesTaskUtil.getInstance();
        // The same filter selects the rows to delete and the backup rows to restore, so only the
        // upgraded models' rows are replaced.
        util.rollDataFromBak(SysDimensionEnum.Metric.getMemberTreetable(), filter, filter, true);
        util.clearDataEntityCache(SysDimensionEnum.Metric.getMemberTreemodel());
    }

    @Override
    public void release() {
        UpgradesTaskUtil.getInstance().clearDataEntityCache(SysDimensionEnum.Metric.getMemberTreemodel());
    }
}
