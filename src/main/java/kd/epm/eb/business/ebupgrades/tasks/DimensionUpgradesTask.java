/*
 * Upgrades each model's dimensions: it adds Budget Period and Metric dimensions copied from the
 * model's Period dimension, runs the per-dimension member tasks, removes the Scenario, Process,
 * Year and Period dimensions and moves custom dimensions one sequence position later. The
 * framework drives it through backData, execute, rollBack and loadData, and each phase runs the
 * member tasks in the order of memberTaskKeys through getMemberTask. State passes through the
 * global UpgradesContext and per-model ModelContext: deleted dimension rows are stored as old
 * data, and Budget Period and Change Type replacement maps are registered for reference updates.
 * Rollback deletes the added dimensions and restores the backed-up rows.
 */
package kd.epm.eb.business.ebupgrades.tasks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.org.utils.DynamicObjectUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.centralapproval.CentralAppBillService;
import kd.epm.eb.business.ebupgrades.constants.DelRefKeyEnum;
import kd.epm.eb.business.ebupgrades.context.GroupContext;
import kd.epm.eb.business.ebupgrades.context.ModelContext;
import kd.epm.eb.business.ebupgrades.context.OldDataContext;
import kd.epm.eb.business.ebupgrades.context.UpgradesContext;
import kd.epm.eb.business.ebupgrades.interfaces.AbstractUpgradesTask;
import kd.epm.eb.business.ebupgrades.tasks.DimMemberUpgradesTask.AccountUpgradesTask;
import kd.epm.eb.business.ebupgrades.tasks.DimMemberUpgradesTask.BudgetPeriodUpgradesTask;
import kd.epm.eb.business.ebupgrades.tasks.DimMemberUpgradesTask.ChangeTypeUpgradesTask;
import kd.epm.eb.business.ebupgrades.tasks.DimMemberUpgradesTask.MetricUpgradesTask;
import kd.epm.eb.business.ebupgrades.tasks.DimMemberUpgradesTask.ProcessUpgradesTask;
import kd.epm.eb.business.ebupgrades.tasks.DimMemberUpgradesTask.ScenarioUpgradesTask;
import kd.epm.eb.business.ebupgrades.utils.UpgradesTaskUtil;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.enums.SysDimensionEnum;

/**
 * Works on the physical table through SQL strings with f-prefixed column names, and on the
 * epm_dimension entity through ORM filters.
 */
public class DimensionUpgradesTask extends AbstractUpgradesTask {




    //维度成员任务kay列表
    private static final List<String> memberTaskKeys = Arrays.asList(
            SysDimensionEnum.Metric.getNumber()
            ,SysDimensionEnum.Account.getNumber()
        ,SysDimensionEnum.BudgetPeriod.getNumber()
            ,SysDimensionEnum.ChangeType.getNumber()
            ,SysDimensionEnum.Scenario.getNumber()
            ,SysDimensionEnum.Process.getNumber()
    );


    //需要删除的维度key
    private static final List<String> toDelDimNumber = Arrays.asList(
            SysDimensionEnum.Scenario.getNumber()
            ,SysDimensionEnum.Process.getNumber()
            ,SysDimensionEnum.Year.getNumber()
            ,SysDimensionEnum.Period.getNumber()
    );

    /**
     * Physical table behind the epm_dimension entity, used by backup, restore, raw delete and the
     * sequence update.
     */
    private static final String DIMENSION = "t_eb_dimension";



    /**
     * Backs up before anything changes: first each member task backs up its own data, then the
     * rows of the dimensions to be deleted and of all custom dimensions, so rollBack can restore
     * them.
     */
    @Override
    public void backData() {
        UpgradesContext context = this.getGlobalContext();

        //备份维度成员数据
        for (String memberTaskKey : memberTaskKeys) {
            AbstractChildUpgradesTask task = getMemberTask(context, memberTaskKey);
            if (task == null) {continue;}
            task.backData();
        }

        List<Long> toUpModelIds = context.getToUpModelIds();

        //备份要删除的维度数据
        this.backNeedDelDimensions(toUpModelIds);

        //备份自定义维度数据
        this.backDefinedDimensions(toUpModelIds);


    }

    /**
     * Steps must run in this order: the new dimensions exist before the member tasks run, and the
     * old dimensions are removed only after those tasks.
     */
    @Override
    public void execute() {
        UpgradesContext context = this.getGlobalContext();
        List<Long> toUpModelIds = context.getToUpModelIds();

        // 新增维度
        this.addDimension(toUpModelIds);


        //填补维度成员
        for (String memberTaskKey : memberTaskKeys) {
            AbstractChildUpgradesTask task = getMemberTask(context, memberTaskKey);
            if (task == null) {continue;}
            task.execute();
        }

        // Collects the ids of deleted rows and of renumbered custom dimensions so their cached
        // entities can be evicted together.
        List<Object> idList = this.delDimensions(toUpModelIds);

        idList.addAll( this.modifyDefinedDimensions(toUpModelIds) );

        UpgradesTaskUtil instance = UpgradesTaskUtil.getInstance();
        instance.clearDataEntityCache("epm_dimension",idList.toArray());
        // Clears by id first, then for the whole entity, so no stale dimension list survives.
        instance.clearDataEntityCache("epm_dimension");


        // Model caches are rebuilt only after the cache clear, so they read the new dimension set.
        this.afterExecute();

    }

    //执行后步骤
    private void afterExecute(){
        UpgradesContext context = this.getGlobalContext();
        List<Long> toUpModelIds = context.getToUpModelIds();
        toUpModelIds.forEach( e -> {
            ModelContext modelInfo = context.getModelInfo(e);
            final Model modelCache = modelInfo.getModelCache();
            modelCache.buildDimensions(null);
            modelCache.buildShareMembers();

            fillBudgetPeriodMap(modelInfo);
            fillChangeTypeMap(modelInfo);
            markModelOk(e);
        });
    }

    //构造预算期间map
    private void fillBudgetPeriodMap(ModelContext modelInfo ){
        Map<String, Object> bPeriodMap = new HashMap<>(16);

        Model modelCache = modelInfo.getModelCache();
        Dimension dimension = modelCache.getDimension(SysDimensionEnum.BudgetPeriod.getNumber());
        // Reads the old Year and Period rows registered in the model context under their member
        // entity keys.
        OldDataContext yearOldDataContext = modelInfo.getOldDataContext(SysDimensionEnum.Year.getMemberTreemodel());
        OldDataContext periodOldDataContext = modelInfo.getOldDataContext(SysDimensionEnum.Period.getMemberTreemodel());

        List<DynamicObject> yearOldData = yearOldDataContext.getOldData();
        List<DynamicObject> periodOldData = periodOldDataContext.getOldData();

        for (DynamicObject yearOldDatum : yearOldData) {
            //先过滤掉 非'FY'开头的
            String fyNumber = yearOldDatum.getString("number");
            if (!fyNumber.startsWith("FY")){
                continue;
            }

            for (DynamicObject periodOldDatum : periodOldData) {
                String periodNumber = periodOldDatum.getString("number");
                if (!periodNumber.startsWith("M_")
                 && !periodNumber.startsWith("Q_")
                 && !periodNumber.startsWith("HF_")){
                    continue;
                }
                // replace removes every occurrence of each marker, not only the leading prefix.
                // Example: year "FYX" with period "M_M01" gives "M01", so the target number is
                // "FYX.M01".
                String replaceNumber = periodNumber.replace("M_", "");
                replaceNumber = replaceNumber.replace("Q_", "");
                replaceNumber = replaceNumber.replace("HF_", "");
                String bPeriodNumber;
                boolean containSelf = false;
                // A "YearTotal" period maps to the year itself: "FYX" with "Q_YearTotal" gives
                // "FYX", and the year alone also becomes a key.
                if (replaceNumber.equals("YearTotal")) {
                    bPeriodNumber = fyNumber;
                    containSelf = true;
                }else{
                    bPeriodNumber = fyNumber + "." + replaceNumber;
                }

                // The lookup passes no view id. Whatever member it returns is stored as is.
                Member member = dimension.getMember(null, bPeriodNumber);
                addToBPeriodMap(bPeriodMap, yearOldDatum, periodOldDatum, member ,containSelf);

            }
        }

        // Registers the map under the Budget Period reference key so the old Year and Period
        // references can be rewritten.
        modelInfo.addDelDataMap(DelRefKeyEnum.BUDGET_PERIOD,bPeriodMap);

    }

    //变动类型map
    private void fillChangeTypeMap( ModelContext modelInfo ){
        Map<String, Object> changeTypeMap = new HashMap<>(16);

        Model modelCache = modelInfo.getModelCache();
        Dimension dimension = modelCache.getDimension(SysDimensionEnum.ChangeType.getNumber());
        Member dataIntegration_1 = dimension.getMember(dimension.getDefaultViewId(), "DataIntegration_1");
        Member dataIntegration = dimension.getMember(dimension.getDefaultViewId(), "DataIntegration");
        if (dataIntegration_1 == null || dataIntegration == null) {
            return;
        }
        Long id = dataIntegration.getId();
        String number = dataIntegration.getNumber();
        changeTypeMap.put( String.valueOf(id) , dataIntegration_1 );
        changeTypeMap.put(number, dataIntegration_1);

        modelInfo.addDelDataMap(DelRefKeyEnum.CHANGE_TYPE,changeTypeMap);
    }

    /**
     * Each pair is stored twice, by numbers ("FYX!M_M01") and by ids ("<yearId>!<periodId>"), so
     * references in either form resolve. With containSelfYear, the year number and the year id
     * alone are also keys.
     */
    private void addToBPeriodMap(Map<String, Object> bPeriodMap,
                                 DynamicObject yearOldDatum,
                                 DynamicObject periodOldDatum,
                                 Member member ,
                                 boolean containSelfYear){
        String fyNumber = yearOldDatum.getString("number");
        long fyId = yearOldDatum.getLong("id");
        String periodNumber = periodOldDatum.getString("number");
        long periodId = periodOldDatum.getLong("id");
        bPeriodMap.put( fyNumber + "!" + periodNumber, member );
        bPeriodMap.put( fyId + "!" + periodId, member );
        if (containSelfYear) {
            bPeriodMap.put(fyNumber,member);
            bPeriodMap.put(String.valueOf(fyId),member);
        }

    }

    /**
     * Undoes in reverse of the data flow: member tasks first, then the dimension table. Each
     * restore deletes the rows matching the backup filter before copying the backup back, which
     * avoids duplicates whether or not execute finished.
     */
    @Override
    public void rollBack() {
        UpgradesContext context = this.getGlobalContext();

        //回滚维度成员数据
        for (String memberTaskKey : memberTaskKeys) {
            AbstractChildUpgradesTask task = getMemberTask(context, memberTaskKey);
            if (task == null) {continue;}
            task.rollBack();
        }

        List<Long> toUpModelIds = context.getToUpModelIds();

        UpgradesTaskUtil instance = UpgradesTaskUtil.getInstance();

        //1 回滚新增的维度数据，按方案维度+维度编码删除
        instance.delDataWithRefTable(DIMENSION, this.getToDelQFilter(toUpModelIds));

        //2 回滚删除的维度数据
        String filterParam = this.getToDelFilterParam(toUpModelIds);
        instance.delDataWithoutRef(DIMENSION,filterParam);
        instance.reCoverFromBak(DIMENSION,filterParam);

        //3 回滚自定义维度数据
        filterParam = this.getDefinedFilterParam(toUpModelIds);
        instance.delDataWithoutRef(DIMENSION,filterParam);
        instance.reCoverFromBak(DIMENSION,filterParam);


        instance.clearDataEntityCache("epm_dimension");
    }

    //备份要删除的维度数据
    private void backNeedDelDimensions(List<Long> toUpModelIds) {
        UpgradesTaskUtil instance = UpgradesTaskUtil.getInstance();
        instance.backupsData(DIMENSION,this.getToDelFilterParam(toUpModelIds));
    }

    //备份自定义维度数据
    private void backDefinedDimensions(List<Long> toUpModelIds) {
        UpgradesTaskUtil instance = UpgradesTaskUtil.getInstance();
        instance.backupsData(DIMENSION, this.getDefinedFilterParam(toUpModelIds));
    }

    //新增维度数据
    private void addDimension(List<Long> toUpModelIds) {
        GroupContext groupContext = getGroupContext();

        final List<DynamicObject> toAddDimensions = new ArrayList<>(16);

        //以期间维度为基础构造新维度
        QFilter qFilter = new QFilter("model", "in", toUpModelIds);
        qFilter.and("number", "=", SysDimensionEnum.Period.getNumber());
        List<Object> idList = CentralAppBillService.getInstance().getIdList(qFilter, "epm_dimension", null);
        DynamicObject[] dimensions = BusinessDataServiceHelper.load(idList.toArray(),
                EntityMetadataCache.getDataEntityType("epm_dimension"));

        for (DynamicObject period : dimensions) {
            //预算期间
            DynamicObject bPeriod = createDimension(period, SysDimensionEnum.BudgetPeriod);

            toAddDimensions.add(bPeriod);
            long modelId = period.getLong("model.id");
            // The new objects are kept in the group context under "bPeriod_"/"metric_" plus the
            // model id, for tasks sharing that context.
            groupContext.addParam("bPeriod_" + modelId, bPeriod);

            // 度量
            DynamicObject metric = createDimension(period, SysDimensionEnum.Metric);
            toAddDimensions.add(metric);
            groupContext.addParam("metric_" + modelId, metric);
        }

        // All new dimensions of all models are saved in one call, after the loop.
        SaveServiceHelper.save(toAddDimensions.toArray(new DynamicObject[0]));
    }

    /**
     * Copies every field from the template, then overwrites the identity fields: number, name,
     * short number, sequence, member entity and member table, all from the enum.
     */
    private DynamicObject createDimension(DynamicObject baseDimension,
                                          SysDimensionEnum sysDimension) {
        DynamicObject dimension = BusinessDataServiceHelper.newDynamicObject("epm_dimension");
        DynamicObjectUtils.copy(baseDimension, dimension);
        dimension.set("number", sysDimension.getNumber());
        dimension.set("name", sysDimension.getChineseName());
        dimension.set("shortnumber", sysDimension.getShortNumber());
        dimension.set("dseq", sysDimension.getDseq());
        dimension.set("membermodel", sysDimension.getMemberTreemodel());
        dimension.set("membertable", sysDimension.getMemberTreetable());
        return dimension;
    }


    //删除维度
    private List<Object> delDimensions(List<Long> toUpModelIds) {
        QFilter qFilter = new QFilter("model", "in", toUpModelIds);
        qFilter.and("number", "in", toDelDimNumber);
        List<Object> idList = CentralAppBillService.getInstance().getIdList(qFilter, "epm_dimension", null);
        OldDataContext oldDataContext = new OldDataContext();
        oldDataContext.setTable("epm_dimension");

        UpgradesTaskUtil instance = UpgradesTaskUtil.getInstance();
        UpgradesContext context = this.getGlobalContext();
        Map<Long, List<DynamicObject>> toDelDataMap = instance.queryAndFillDataContextByOrm(oldDataContext, qFilter);
        toUpModelIds.forEach(e -> {
            ModelContext modelInfo = context.getModelInfo(e);
            OldDataContext oldDataContext_copy = instance.copyOldDataContext(oldDataContext);
            // A model without such rows gets whatever the grouped map returns for its id.
            oldDataContext_copy.setOldData(toDelDataMap.get(e));
            modelInfo.putOldDataContext(oldDataContext_copy);
        });

        QFilter qf = new QFilter("fid", "in", idList);
        // Deletes by id in the physical table without touching referencing rows; references are
        // remapped through the maps built later.
        instance.delDataWithoutRef(DIMENSION, qf.toString());
        return idList;
    }

    //修改自定义维度的顺序号
    private List<Object> modifyDefinedDimensions(List<Long> toUpModelIds) {

        SqlBuilder sql = new SqlBuilder();
        sql.append("select fid, fdseq from " + DIMENSION + " where ");
        sql.appendIn("fmodelid", toUpModelIds.toArray());
        sql.append(" and fissysdimension = ?", new Object[]{"0"});

        String updateSql = "update " + DIMENSION + " set fdseq = ? where fid = ?";
        List<Object[]> updateParams = new ArrayList<>(16);

        List<Object> pkIds = new ArrayList<>(16);
        try (DataSet ds = DB.queryDataSet("queryDefinedDimensions", DBRoute.of("epm"), sql)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                Long id = row.getLong("fid");
                //自定义维度顺序号后移一位
                int seq = row.getInteger("fdseq") + 1;
                updateParams.add(new Object[]{seq, id});
                pkIds.add(id);
            }
        }

        if(updateParams.size() != 0){
            DB.executeBatch(DBRoute.of("epm"), updateSql, updateParams);
        }

        return pkIds;
    }



    /**
     * Matches only the Budget Period and Metric rows added by execute, for rollBack to remove.
     */
    private String getToDelQFilter(List<Long> toUpModelIds) {
        QFilter qFilter = new QFilter("fmodelid", "in", toUpModelIds);
        List<String> toDelDimNumbers = Arrays.asList(
                SysDimensionEnum.BudgetPeriod.getNumber(),
                SysDimensionEnum.Metric.getNumber());
        qFilter.and("fnumber", "in", toDelDimNumbers);
        return qFilter.toString();
    }

    /**
     * Matches the dimensions removed by execute, in column-name form for backup and restore.
     */
    private String getToDelFilterParam(List<Long> toUpModelIds) {
        QFilter qFilter = new QFilter("fmodelid", "in", toUpModelIds);
        qFilter.and("fnumber", "in", toDelDimNumber);
        return qFilter.toString();
    }

    /**
     * Matches custom dimensions, the rows whose sequence numbers execute changes.
     */
    private String getDefinedFilterParam(List<Long> toUpModelIds) {
        QFilter qFilter = new QFilter("fmodelid", "in", toUpModelIds);
        qFilter.and("fissysdimension", "=", "0");
        return qFilter.toString();
    }





    /**
     * Creates a new child task on every call and hands it the shared global and group contexts, so
     * no task state lasts between phases except through those contexts. Unknown numbers and
     * dimensions without a case return null, and callers skip them.
     */
    private AbstractChildUpgradesTask getMemberTask( UpgradesContext context ,String memberTaskKey){

        AbstractChildUpgradesTask task = null;
        SysDimensionEnum sysDimension = SysDimensionEnum.getEnumByNumber(memberTaskKey);
        if (sysDimension == null) {return null;}
        switch (sysDimension) {
            case Account:
                task = new AccountUpgradesTask();
                break;
            case BudgetPeriod:
                task = new BudgetPeriodUpgradesTask();
                break;
            case ChangeType:
                task = new ChangeTypeUpgradesTask();
                break;
            case Metric:
                task = new MetricUpgradesTask();
                break;
            case Scenario:
                task = new ScenarioUpgradesTask();
                break;
            case Process:
                task = new ProcessUpgradesTask();
                break;
            default: break;
        }
        if (task!=null) {
            task.setGlobalContext(context);
            task.setGroupContext(this.getGroupContext());
        }
        return task;
    }

    @Override
    public void release() { }

    /**
     * Fills the contexts without writing: member tasks load first, then the Scenario, Process,
     * Year and Period rows are read with SQL from the physical table and stored per model. Model
     * caches are rebuilt and the replacement maps are registered as in afterExecute, but the model
     * is not marked done.
     */
    @Override
    public void loadData() {
        UpgradesContext context = this.getGlobalContext();

        for (String memberTaskKey : memberTaskKeys) {
            AbstractChildUpgradesTask task = getMemberTask(context, memberTaskKey);
            if (task == null) {continue;}
            task.loadData();
        }

        List<Long> toUpModelIds = context.getToUpModelIds();
        OldDataContext oldDataContext = new OldDataContext();
        oldDataContext.setTable("epm_dimension");
        oldDataContext.setRealTable(DimensionUpgradesTask.DIMENSION);

        UpgradesTaskUtil instance = UpgradesTaskUtil.getInstance();
        QFilter qFilter = new QFilter("fmodelid", "in", toUpModelIds);
        qFilter.and("fnumber", "in", toDelDimNumber);
        // The filter uses column names because this query goes through SQL, unlike the ORM query
        // in delDimensions.
        Map<Long, List<DynamicObject>> toDelDataMap = instance.queryAndFillDataContextBySql(oldDataContext, qFilter.toString() );
        toUpModelIds.forEach( e -> {
            ModelContext modelInfo = context.getModelInfo(e);
            Model modelCache = modelInfo.getModelCache();
            modelCache.buildDimensions(null);
            modelCache.buildShareMembers();

            OldDataContext oldDataContext_copy = instance.copyOldDataContext(oldDataContext);
            oldDataContext_copy.setOldData(toDelDataMap.get(e));
            modelInfo.putOldDataContext(oldDataContext_copy);

            fillBudgetPeriodMap(modelInfo);
            fillChangeTypeMap(modelInfo);
        });

    }

}
