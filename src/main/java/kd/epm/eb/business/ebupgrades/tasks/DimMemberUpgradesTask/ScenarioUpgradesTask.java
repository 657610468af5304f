/*
 * Keeps the members of one dimension, Scenario by default, for the later upgrade steps: loadData
 * and execute each read the members of all upgraded models and store them in every model's
 * context. backData copies the dimension's rows into its backup table. Subclasses such as the
 * account and process tasks change only getDimension, so all steps follow the returned dimension.
 */
package kd.epm.eb.business.ebupgrades.tasks.DimMemberUpgradesTask;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.business.ebupgrades.context.ModelContext;
import kd.epm.eb.business.ebupgrades.context.OldDataContext;
import kd.epm.eb.business.ebupgrades.context.UpgradesContext;
import kd.epm.eb.business.ebupgrades.tasks.AbstractChildUpgradesTask;
import kd.epm.eb.business.ebupgrades.utils.UpgradesTaskUtil;
import kd.epm.eb.common.enums.SysDimensionEnum;

/**
 * The scenario dimension is removed by the upgrade; its members are kept in each model's context
 * (and in the backup table) so that the data upgrade can still read what they were.
 */
public class ScenarioUpgradesTask extends AbstractChildUpgradesTask {

    /**
     * Every table, entity, and log name in this class comes from this value.
     */
    protected SysDimensionEnum getDimension() {
        return SysDimensionEnum.Scenario;
    }

    protected String modelFilter() {
        return new QFilter("fmodelid", "in", getGlobalContext().getToUpModelIds()).toString();
    }

    @Override
    public void loadData() {
        // Execute repeats the same read, so the contexts hold the rows as they are at execution
        // time.
        keepOldMembers();
    }

    @Override
    public void backData() {
        UpgradesTaskUtil.getInstance().backupsData(getDimension().getMemberTreetable(), modelFilter());
    }

    @Override
    public void execute() {
        keepOldMembers();
    }

    @Override
    public void rollBack() {
        String filter = modelFilter();
        // Deletes the models' rows without their multi-language rows, then reinserts the backed-up
        // rows that match the same filter.
        UpgradesTaskUtil.getInstance().rollDataFromBak(getDimension().getMemberTreetable(), filter, filter, false);
        UpgradesTaskUtil.getInstance().clearDataEntityCache(getDimension().getMemberTreemodel());
    }

    @Override
    public void release() {
        UpgradesTaskUtil.getInstance().clearDataEntityCache(getDimension().getMemberTreemodel());
    }

    /**
     * Reads the dimension's members of every model into the model's context.
     */
    protected void keepOldMembers() {
        UpgradesContext context = getGlobalContext();
        List<Long> modelIds = context.getToUpModelIds();
        UpgradesTaskUtil util = UpgradesTaskUtil.getInstance();
        OldDataContext template = new OldDataContext();
        template.setTable(getDimension().getMemberTreemodel());
        template.setRealTable(getDimension().getMemberTreetable());
        Map<Long, List<DynamicObject>> rows = util.queryAndFillDataContextByOrm(template, new QFilter("model", "in", modelIds));
        for (Long modelId : modelIds) {
            ModelContext modelInfo = context.getModelInfo(modelId);
            if (modelInfo == null) {
                continue;
            }
            OldDataContext copy = util.copyOldDataContext(template);
            copy.setOldData(rows.get(modelId));
            modelInfo.putOldDataContext(copy);
        }
        // The count is of models that have at least one member, since rows is grouped by model.
        addLogInfo(getDimension().getNumber() + " old members kept for " + rows.size() + " models");
    }
}
