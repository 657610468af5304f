/*
 * Builds each upgraded model's budget period members from its old year and period members: a root,
 * a level-2 member per year numbered with "FY", and the periods below each year. The old rows of
 * both dimensions are read per model and stored in every model's context by keepOld, both when
 * loading and again at execution. backData copies the two old tables first. The dimension object
 * must already sit in the group context under "bPeriod_" plus the model id. Members of all models
 * are built in memory and saved in one batch.
 */
package kd.epm.eb.business.ebupgrades.tasks.DimMemberUpgradesTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.ebupgrades.context.ModelContext;
import kd.epm.eb.business.ebupgrades.context.OldDataContext;
import kd.epm.eb.business.ebupgrades.context.UpgradesContext;
import kd.epm.eb.business.ebupgrades.tasks.AbstractChildUpgradesTask;
import kd.epm.eb.business.ebupgrades.utils.UpgradesTaskUtil;
import kd.epm.eb.common.enums.SysDimensionEnum;

/**
 * Builds the budget period members from the old year and period dimensions: under the root
 * "BudgetPeriod" each year "FY2024" gets the periods as "FY2024.03" (month), "FY2024.1" (quarter
 * "Q_1") and so on, keeping the period hierarchy; the period "YearTotal" is the year itself. The
 * old year and period members are kept in each model's context for the reference maps.
 */
public class BudgetPeriodUpgradesTask extends AbstractChildUpgradesTask {

    /**
     * Number and name of the level-1 member; every long number below it starts with this value and
     * "!".
     */
    private static final String ROOT = "BudgetPeriod";

    /**
     * Condition on the physical model column, passed as raw text to the table helpers that splice
     * it into their SQL.
     */
    private String modelFilter() {
        return new QFilter("fmodelid", "in", getGlobalContext().getToUpModelIds()).toString();
    }

    @Override
    public void loadData() {
        keepOld(SysDimensionEnum.Year);
        keepOld(SysDimensionEnum.Period);
    }

    @Override
    public void backData() {
        UpgradesTaskUtil util = UpgradesTaskUtil.getInstance();
        // Only the year and period tables are copied; rollBack deals with the budget period table
        // by deleting its rows.
        util.backupsData(SysDimensionEnum.Year.getMemberTreetable(), modelFilter());
        util.backupsData(SysDimensionEnum.Period.getMemberTreetable(), modelFilter());
    }

    @Override
    public void execute() {
        // A model with no year rows is absent from the map, so years.get gives null and only the
        // root is built for it.
        Map<Long, List<DynamicObject>> years = keepOld(SysDimensionEnum.Year);
        Map<Long, List<DynamicObject>> periods = keepOld(SysDimensionEnum.Period);
        List<DynamicObject> toSave = new ArrayList<>(64);
        for (Long modelId : getGlobalContext().getToUpModelIds()) {
            // A model whose dimension is missing, or a task with no group context, is logged and
            // skipped with no members built.
            DynamicObject dimension = getGroupContext() == null ? null : getGroupContext().getParam("bPeriod_" + modelId);
            if (dimension == null) {
                addLogInfo("no budget period dimension for model " + modelId);
                continue;
            }
            toSave.addAll(buildMembers(modelId, dimension, years.get(modelId), periods.get(modelId)));
        }
        if (!toSave.isEmpty()) {
            SaveServiceHelper.save(toSave.toArray(new DynamicObject[0]));
        }
        addLogInfo("budget period members created: " + toSave.size());
    }

    /**
     * Returns the members in the order they are saved. Example: year "FY2024" becomes level 2 with
     * long number "BudgetPeriod!FY2024", and a month "M_03" placed directly under it becomes
     * "FY2024.03" at level 3 with long number "BudgetPeriod!FY2024!FY2024.03".
     */
    private List<DynamicObject> buildMembers(Long modelId, DynamicObject dimension, List<DynamicObject> years,
                                             List<DynamicObject> periods) {
        List<DynamicObject> members = new ArrayList<>(64);
        String entity = SysDimensionEnum.BudgetPeriod.getMemberTreemodel();
        DynamicObject root = newMember(entity, modelId, dimension, ROOT, ROOT, null, 1, 1);
        members.add(root);
        if (years == null) {
            return members;
        }
        // Lets a period reach its old parent whatever order the list is in.
        Map<Long, DynamicObject> periodById = new HashMap<>(32);
        if (periods != null) {
            for (DynamicObject period : periods) {
                periodById.put(period.getLong("id"), period);
            }
        }
        // Counts only years that pass the "FY" check, so "FY2023", "Total", "FY2024" give the kept
        // years dseq 1 and 2.
        int yearSeq = 1;
        for (DynamicObject year : years) {
            String fy = year.getString("number");
            if (fy == null || !fy.startsWith("FY")) {
                continue;
            }
            DynamicObject yearMember = newMember(entity, modelId, dimension, fy, year.getString("name"), root, 2, yearSeq++);
            members.add(yearMember);
            if (periods == null) {
                continue;
            }
            // Reset for each year, because the same old period becomes a different member under
            // every year.
            Map<Long, DynamicObject> created = new HashMap<>(32);
            // Advances for every listed period, skipped or already created ones included, so dseq
            // values can have gaps.
            int seq = 1;
            for (DynamicObject period : periods) {
                createPeriod(entity, modelId, dimension, fy, yearMember, period, periodById, created, members, seq++);
            }
            yearMember.set("isleaf", created.isEmpty());
        }
        // The root is a leaf only when no year passed the "FY" check.
        root.set("isleaf", members.size() == 1);
        return members;
    }

    /**
     * Creates the member of an old period under its (already created) parent period; periods
     * outside the month, quarter and half-year kinds are left out.
     */
    private DynamicObject createPeriod(String entity, Long modelId, DynamicObject dimension, String fy, DynamicObject yearMember,
                                       DynamicObject period, Map<Long, DynamicObject> periodById,
                                       Map<Long, DynamicObject> created, List<DynamicObject> members, int seq) {
        Long periodId = period.getLong("id");
        // A period already made as the parent of an earlier child is returned, not created twice.
        if (created.containsKey(periodId)) {
            return created.get(periodId);
        }
        String suffix = periodSuffix(period.getString("number"));
        // A number without the "M_", "Q_" or "HF_" prefix gives no member and stands for the year,
        // so periods below it attach to the year member.
        if (suffix == null || "YearTotal".equals(suffix)) {
            return yearMember;
        }
        // A parent absent from the lookup places the member under the year; otherwise the parent
        // is built first and shares this seq. Example: "M_01" listed before its parent "Q_1" first
        // builds "FY2024.1" at level 3, then "FY2024.01" at level 4, both with dseq 1.
        DynamicObject parentPeriod = periodById.get(period.getLong("parent"));
        DynamicObject parent = parentPeriod == null ? yearMember
                : createPeriod(entity, modelId, dimension, fy, yearMember, parentPeriod, periodById, created, members, seq);
        DynamicObject member = newMember(entity, modelId, dimension, fy + "." + suffix, period.getString("name"),
                parent, parent.getInt("level") + 1, seq);
        member.set("isleaf", period.getBoolean("isleaf"));
        parent.set("isleaf", false);
        created.put(periodId, member);
        members.add(member);
        return member;
    }

    /**
     * The first matching prefix is stripped: "M_03" gives "03", "Q_1" gives "1", "HF_2" gives "2";
     * null or any other number gives null.
     */
    private static String periodSuffix(String number) {
        if (number == null) {
            return null;
        }
        for (String prefix : new String[]{"M_", "Q_", "HF_"}) {
            if (number.startsWith(prefix)) {
                return number.substring(prefix.length());
            }
        }
        return null;
    }

    /**
     * Unsaved member with a fresh global id; the name falls back to the number, parent 0 marks the
     * top, and isleaf starts true for callers to clear.
     */
    private static DynamicObject newMember(String entity, Long modelId, DynamicObject dimension, String number, String name,
                                           DynamicObject parent, int level, int seq) {
        DynamicObject member = BusinessDataServiceHelper.newDynamicObject(entity);
        member.set("id", DB.genGlobalLongId());
        member.set("number", number);
        member.set("name", name == null ? number : name);
        member.set("model", modelId);
        member.set("dimension", dimension.getPkValue());
        member.set("parent", parent == null ? 0L : parent.getPkValue());
        member.set("longnumber", parent == null ? number : parent.getString("longnumber") + "!" + number);
        member.set("level", level);
        member.set("dseq", seq);
        member.set("isleaf", true);
        return member;
    }

    /**
     * Deletes the budget period rows of the upgraded models with their multi-language rows, then
     * drops the cached entity.
     */
    @Override
    public void rollBack() {
        UpgradesTaskUtil util = UpgradesTaskUtil.getInstance();
        util.delDataWithRefTable(SysDimensionEnum.BudgetPeriod.getMemberTreetable(), modelFilter());
        util.clearDataEntityCache(SysDimensionEnum.BudgetPeriod.getMemberTreemodel());
    }

    @Override
    public void release() {
        UpgradesTaskUtil.getInstance().clearDataEntityCache(SysDimensionEnum.BudgetPeriod.getMemberTreemodel());
    }

    /**
     * Gives each model that has a context its own copy of the template holding its rows, or an
     * empty list when it has none. The returned map is grouped by model.
     */
    private Map<Long, List<DynamicObject>> keepOld(SysDimensionEnum dim) {
        UpgradesContext context = getGlobalContext();
        UpgradesTaskUtil util = UpgradesTaskUtil.getInstance();
        OldDataContext template = new OldDataContext();
        template.setTable(dim.getMemberTreemodel());
        template.setRealTable(dim.getMemberTreetable());
        Map<Long, List<DynamicObject>> rows = util.queryAndFillDataContextByOrm(template,
                new QFilter("model", "in", context.getToUpModelIds()));
        for (Long modelId : context.getToUpModelIds()) {
            ModelContext modelInfo = context.getModelInfo(modelId);
            if (modelInfo != null) {
                OldDataContext copy = util.copyOldDataContext(template);
                List<DynamicObject> old = rows.get(modelId);
                copy.setOldData(old == null ? new ArrayList<>(0) : old);
                modelInfo.putOldDataContext(copy);
            }
        }
        return rows;
    }
}
