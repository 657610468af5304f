/*
 * Runs one budget-control request for a bill and records its outcome. handler checks that models,
 * org unit and business time are set, then calls beforeLock and lockDo. beforeLock has a
 * CalcBalance gather control params into the shared controlParams list, which getLockKeys reads to
 * choose the org ids to lock. lockDo first releases the bill's earlier budget (returnBudget), then
 * swaps in the params from CalcBalance.lockDo and calls afterLock. afterLock writes the params to
 * the operation log, runs a BalanceCheck, and saves either the new control records or the released
 * records kept in returnRecords.
 */
package kd.epm.eb.control.impl.calc;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.property.BooleanProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.thread.ThreadLifeCycleManager;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.impl.ThreadPoolImpl;
import kd.epm.eb.common.cache.control.BgLockCacheServiceHelper;
import kd.epm.eb.common.cache.control.BgLockMapping;
import kd.epm.eb.common.constant.BgControlConstant;
import kd.epm.eb.common.enums.BillFieldTypeEmum;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.resource.ControlException;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.controlParamsSetting.ControlParamsSettingUtil;
import kd.epm.eb.control.eums.ControlResultEnum;
import kd.epm.eb.control.face.IControlParam;
import kd.epm.eb.control.face.IControlParameter;
import kd.epm.eb.control.impl.model.BgControlData;
import kd.epm.eb.control.impl.model.BgControlRecord;
import kd.epm.eb.control.utils.BgControlLogUtils;
import kd.epm.eb.control.utils.BgControlRecordUtils;
import kd.epm.eb.control.utils.BgReturnBudgetUtils;

public class CalcControl extends ControlLock {

    private static final Log log = LogFactory.getLog(CalcControl.class);

    /**
     * Stays null until setModels is called, and is always read through getModels.
     */
    private Collection<BizModel> models = null;
    private BgControlData controlData;

    /**
     * @param models: void
     * @Title: setModels
     * @Description: 设置模型
     */
    public void setModels(Collection<BizModel> models) {
        this.models = models;
    }

    protected Collection<BizModel> getModels() {
        // Wraps the field in a read-only view on every call; if setModels was never called this
        // returns null, which the null checks elsewhere handle.
        return (this.models == null) ? null : Collections.unmodifiableCollection(this.models);
    }

    /**
     * @return ControlData
     * @Title: getControlData
     * @Description: 获取控制数据对象
     */
    protected BgControlData getControlData() {
        return controlData;
    }

    /**
     * Holds the control params for the current request. merge appends to it, and lockDo clears and
     * refills it, so its contents depend on how far the beforeLock/lockDo sequence has run.
     */
    private List<IControlParam> controlParams = Collections.synchronizedList(new LinkedList<>());

    /**
     * @return List<IControlParam>
     * @Title: getControlParams
     * @Description: 获取控制参数列表
     */
    public List<IControlParam> getControlParams() {
        return controlParams;
    }

    /**
     * @return CalcControl
     * @Title: getInterface
     * @Description: 获取单据控制实例
     */
    public static CalcControl getInterface(BgControlData controlData) {
        return new CalcControl(controlData);
    }

    /**
     * @param controlData
     * @Title: CalcControl
     * @Description: 构造函数
     */
    public CalcControl(BgControlData controlData) {
        this.controlData = controlData;
    }

    /**
     * 释放占用数据
     */
    public List<BgControlRecord> returnRecords = new ArrayList<>();

    /**
     * 线程池
     */
    private static volatile ThreadPool threadPool = null;

    /**
     * @return ThreadPool
     * @Title: getThreadPool
     * @Description: 获取线程池
     */
    public static ThreadPool getThreadPool() {
        // The first null check skips locking once the pool exists. The second check, inside the
        // class lock, stops two racing threads from each building a pool. The pool is named
        // "controlCalcPools" and is built with 2 core and 10 maximum threads.
        if (CalcControl.threadPool == null) {
            synchronized (CalcControl.class) {
                if (CalcControl.threadPool == null) {
                    CalcControl.threadPool = CalcThreadPool.createExecutorService("controlCalcPools", 2, 10);
                }
            }
        }
        return CalcControl.threadPool;
    }

    /**
     * @return Long
     * @Title: getLockMainKey
     * @Description: 获取锁的主体Key
     */
    public Long getLockMainKey() {
        // Only the first model counts. An EB-integrated model gives its own id and any other model
        // gives its control business model id; an empty collection gives 0.
        if (this.getModels().size() < 1) {
            return 0L;
        } else {
            final BizModel model = this.getModels().iterator().next();
            if (model.isEBByModel()) {
                return model.getId();
            } else {
                return model.getControlBusModelId();
            }
        }
    }

    /**
     * Filled by getLockKeys with the lock mapping's time in milliseconds, keyed by the same key
     * used in the returned lock map. Two models with the same key overwrite each other's entry.
     */
    private Map<Long, Long> lockTimestamps = new HashMap<>(10);

    public Map<Long, Long> getLockTimestamps() {
        return this.lockTimestamps;
    }

    /**
     * @return Map<Long, Set<Long>>
     * @Title: getLockKeys
     * @Description: 获取各模型需加锁的组织
     */
    public Map<Long, Set<Long>> getLockKeys() {
        // Maps each model's key to the org ids to lock, or to null when org locking is off for
        // that model. Org ids come from the control params whose model key matches, taking both
        // getOrgUnit(true) and getOrgUnit(false), and the non-leaf lock mapping then turns them
        // into lock members. Because of this, beforeLock must already have merged params for the
        // set to be non-empty.
        final Map<Long, Set<Long>> lockKeys = new HashMap<>(10);
        if ((this.getModels() == null) || this.getModels().isEmpty()) {
            return lockKeys;
        }
        for (final BizModel bizModel : this.getModels()) {

            final Long bizModelId = bizModel.getId();
            final Long lockMainKey = bizModel.getKey();
            // Stays 0 for EB-integrated models; only other models pass their control business
            // model id to the lock cache.
            Long bussModelId = 0L;
            if (!bizModel.isEBByModel()) {
                bussModelId = bizModel.getControlBusModelId();
            }

            // 是否判断锁
            if (ControlParamsSettingUtil.isLockOrgUnit(bizModel.getId())) {

                final Set<Long> orgIds = new HashSet<>();
                this.getControlParams().forEach(f -> {
                    if ((f.getBizModel() != null) && f.getBizModel().getKey().equals(bizModel.getKey())) {
                        orgIds.add(f.getOrgUnit(true).getId());
                        orgIds.add(f.getOrgUnit(false).getId());
                    }
                });

                final BizModel model = this.getModels().iterator().next();
                final BgLockMapping mapping = BgLockCacheServiceHelper.getNoLeafLockMember(bizModelId, bussModelId,
                        this.getStats());
                this.lockTimestamps.put(lockMainKey, mapping.getTime().getTime());
                lockKeys.put(lockMainKey, mapping.getLockOrgIds(orgIds));

            } else {
                lockKeys.put(lockMainKey, null);
            }
        }
        return lockKeys;
    }

    /**
     * @return LogStats
     * @Title: getStats
     * @Description: 获取日志对象
     */
    @Override
    public LogStats getStats() {
        // Uses the request's own stats when control data exists, so all entries land in one log;
        // otherwise it falls back to the parent's stats.
        if (this.getControlData() != null) {
            return this.getControlData().getStats();
        }
        return super.getStats();
    }

    /**
     * @return Object
     * @Title: beforeLock
     * @Description: 锁定前调用
     */
    public Object beforeLock() {
        // Returns null without computing when models, control data, org unit or business time are
        // missing. A KDBizException is logged and rethrown unchanged. Any other throwable is
        // logged and its message handed to ControlException.erorrOther in the finally block; the
        // method returns null only if that call returns.
        if (((this.getModels() == null) || this.getModels().isEmpty())
                || ((this.getControlData() == null) || (this.getControlData().getBizOrgUnit() == null)
                || (this.getControlData().getBizTime() == null))) {
            return null;
        }
        final StringBuilder error = new StringBuilder();

        try {
            // CalcBalance works on control data copied for the current models. Its pre-lock params
            // are merged here so getLockKeys can see their org units.
            final CalcBalance calc = new CalcBalance(this.getParameter(), this.getControlData().copy(this.getModels()),
                    this);
            calc.beforeCalc();
            this.merge(calc.getControlParams());
            return calc;
        } catch (final KDBizException ex) {
            CalcControl.log.error("budget-control-log : calc-balance-error:", ex);
            throw ex;
        } catch (final Throwable ex) {
            CalcControl.log.error("budget-control-log : calc-balance-error:", ex);
            error.append(ex.getMessage()).append("\r\n");
        } finally {
            if (error.length() > 0) {
                ControlException.erorrOther(error.toString());
            }
        }
        return null;
    }

    /**
     * 释放预算后计算控制参数
     *
     * @Title: lockDo
     * @Description:
     */
    public void lockDo(Object calc) {
        // The bill's earlier occupation is released before anything else, even when calc is null.
        // CalcBalance.lockDo therefore runs only after the release.
        this.returnBudget();
        if (calc == null) {
            return;
        }
        final Object result = ((CalcBalance) calc).lockDo();
        // Clearing first means the post-lock result replaces the params merged in beforeLock
        // instead of being added to them, which would count each param twice.
        this.getControlParams().clear();
        this.merge((Collection<IControlParam>) result);
        this.afterLock();

    }

    /**
     * @return void
     * @Title: handler
     * @Description: 处理
     */
    public void handler() {
        // Same guard as in beforeLock. Returning here skips lockDo, so no budget is released for
        // incomplete requests.
        if (((this.getModels() == null) || this.getModels().isEmpty())
                || ((this.getControlData() == null) || (this.getControlData().getBizOrgUnit() == null)
                || (this.getControlData().getBizTime() == null))) {
            return;
        }

        final CalcBalance calc = (CalcBalance) this.beforeLock();

        this.lockDo(calc);
    }

    /**
     * @return: void
     * @Title: afterLock
     * @Description: 锁定后处理方法
     */
    protected void afterLock() {

        // The log is written before branching, so even a request with no params gets its (empty)
        // params recorded.
        this.writeControlLong(this.getParameter(), this.getControlParams(), this.getStats());

        // With no params the request passes with code "success-empty-params", after initWarnBeyond
        // sets any boolean warning field to "0".
        if (this.getControlParams().isEmpty()) {

            this.getStats().addInfo("requestBudget: not controlparam!" + this.getParameter().getBizId());

            initWarnBeyond();

            this.getParameter().getResult().setCode("success-empty-params");
            this.getParameter().getResult().setResult(ControlResultEnum.PASS);
        } else {
            final BalanceCheck balanceCheck = BalanceCheck.getInterface(this.getStats()).setParameter(this.getParameter())
                    .setControlParams(this.getControlParams());
            // Query-balance mode only runs check() and saves no records. When isValidBalance is
            // set, calc() runs for validation only and nothing is persisted either.
            if (this.getParameter().getControlManager().isQueryBalance()) {
                balanceCheck.check();
            } else {
                this.getStats().add("begin-balanceCheck-calc");
                final boolean check = balanceCheck.calc();
                this.getStats().add("end-balanceCheck-calc");
                if (!this.getParameter().getControlManager().isValidBalance()) {
                    if (check) {

                        Collection<BgControlRecord> bgControlRecords = balanceCheck.getBgControlRecords();
                        // When the isCheckRecord flag is on, a passing calc that produced no
                        // records is reported as an error instead of passing with nothing saved.
                        if (BgControlConstant.isCheckRecord && bgControlRecords.isEmpty()) {
                            ControlException.erorrOther(ResManager.loadResFormat(
                                    "控制记录检查失败，预算占用或者执行的控制记录不允许为空，请检查业务数据", "BgControlRecordUtils_2",
                                    "epm-eb-business", new Object[0]));
                        }

                        try {
                            // 多预算控制时，处理单预算控制没有占用的情况(先释放后占用)
                            if (bgControlRecords.stream().anyMatch(k -> k.isDel())) {
                                final Set<BgControlRecord> deleteRecords = bgControlRecords.stream().filter(k -> k.isDel())
                                        .collect(Collectors.toSet());
                                BgControlRecordUtils.batchSaveOlap(this.getModels(), deleteRecords,
                                        this.getParameter().getBizNumber());
                                BgControlRecordUtils.delete(deleteRecords);
                                bgControlRecords = bgControlRecords.stream().filter(k -> !k.isDel()).collect(Collectors.toList());
                            }

                            this.getStats().add("begin-save-record");
                            BgControlRecordUtils.save(bgControlRecords, this.getParameter().getApplier());
                            BgControlRecordUtils.batchSaveOlap(this.getModels(), bgControlRecords,
                                    this.getParameter().getBizNumber());
                            this.getStats().add("end-save-record");
                            this.getParameter().getResult().setCode("success");
                            this.getParameter().getResult().setResult(ControlResultEnum.PASS);

                        } catch (final Throwable ex) {
                            CalcControl.log.error("budget-control-log : ", ex);
                            BgControlLogUtils.info(this.getStats(), true, ex.getMessage());
                            throw ex;
                        }

                    } else {
                        // The calc failed, so the clones taken by returnBudget are saved again
                        // with their OLAP values, restoring what lockDo released. The result code
                        // is not set in this branch.
                        if (!returnRecords.isEmpty()) {
                            BgControlRecordUtils.save(returnRecords, this.getParameter().getApplier());
                            BgControlRecordUtils.batchSaveOlap(this.getModels(), returnRecords, this.getParameter().getBizNumber());
                        }
                        this.getStats().addInfo("requestBudget: not budget!" + this.getParameter().getBizId());
                    }
                }
            }
        }
    }

    /**
     * @return: void
     * @Title: returnBudget
     * @Description: 释放预算
     */
    public void returnBudget() {

        // Runs only when the control manager asks for it. The bill's records are cloned into
        // returnRecords before BgReturnBudgetUtils.returnBudget receives them, so the state before
        // release is kept for afterLock.
        if (this.getParameter().getControlManager().isReturnBudget()) {
            this.getControlData().getStats().addInfo("begin-return-records.");
            final List<BgControlRecord> records = BgControlRecordUtils.query(Sets.newHashSet(this.getParameter().getBizId()));
            records.forEach(k -> {
                this.returnRecords.add(k.getClone());
            });
            BgReturnBudgetUtils.returnBudget(this.getParameter().getEntityNumber(), this.getParameter().getBizId(), records);
            this.getControlData().getStats().addInfo("end-return-records.");
        }
    }

    /**
     * @param parameter，
     *            controlParams，
     *            stats: void
     * @Title: writeControlLong
     * @Description: 写入大文本记录
     */
    protected void writeControlLong(IControlParameter parameter, Collection<IControlParam> controlParams, LogStats stats) {
        // Any null argument skips logging entirely. count is incremented after each add and the
        // loop stops once it exceeds 20, so at most 21 params are logged: the 21st add makes count
        // 21, which breaks the loop.
        if ((parameter == null) || (controlParams == null) || (stats == null)) {
            return;
        }
        stats.add("begin-write-log");
        final Collection<Map<String, Object>> _controlParams = new ArrayList<>(controlParams.size());
        int count = 0;
        for (final IControlParam param : controlParams) {
            _controlParams.add(param.toMap());
            if (++count > 20) {
                break;
            }
        }
        Long globalId = null;

        // In standard mode with no global id yet, this looks up the newest operation-log row for
        // the entity, the bill and the operation, using "userRequest" for user requests. If no row
        // is found, a new id is generated. The id is stored on the parameter so later calls reuse
        // it.
        if (parameter.getControlManager().isStandard() && (parameter.getGlobalId() == 0L)) {
            final QFBuilder builder = new QFBuilder();
            builder.add(new QFilter("entitynumber", "=", parameter.getEntityNumber()));
            builder.add(new QFilter("billid", "=", parameter.getBizId()));
            builder.add(new QFilter("operation", "=", (parameter.getControlManager() != null)
                    && parameter.getControlManager().isUserRequest() ? "userRequest"
                    : parameter.getOperation()));

            final DynamicObjectCollection logs = QueryServiceHelper.query("eb_bgcontroloperlog", "id", builder.toArrays(),
                    "createdate desc", 1);
            if ((logs != null) && !logs.isEmpty()) {
                globalId = logs.get(0).getLong("id");
            } else {
                globalId = DBServiceHelper.genGlobalLongId();
            }

            parameter.setGlobalId(globalId);
        } else {
            globalId = parameter.getGlobalId();
        }
        // Opens a new transaction, so this log write commits or rolls back apart from the caller's
        // work. Exceptions are logged at info level and only mark a rollback; they never reach the
        // caller. The early return still runs the finally block that records "end-write-log".
        try (TXHandle tx = TX.requiresNew("write-operation-log")) {
            try {
                if (globalId != null) {
                    final DynamicObject log = BusinessDataServiceHelper.loadSingle(globalId, "eb_bgcontroloperlog",
                            "id, controlparams, hasparams");
                    if (log == null) {
                        stats.add("log-no-found");
                        return;
                    }
                    // 写入日志
                    log.set("controlparams", JSONUtils.toString(_controlParams));
                    log.set("hasparams", '1');
                    SaveServiceHelper.save(new DynamicObject[] { log });
                } else {
                    stats.addInfo("no-operation-log.");
                }
            } catch (final Exception e) {
                CalcControl.log.info(e.getMessage());
                tx.markRollback();
            } finally {
                stats.add("end-write-log");
            }
        }
    }

    /**
     * @param controlParams:
     * @return: void
     * @Title: merge
     * @Description: 合并
     */
    protected void merge(Collection<IControlParam> controlParams) {
        // Null or empty input leaves the list untouched.
        if ((controlParams != null) && !controlParams.isEmpty()) {
            this.getControlParams().addAll(controlParams);
        }
    }

    /**
     * Wraps a CalcBalance as a Callable that yields control params for the given parameter and
     * control data.
     */
    protected Callable<Collection<IControlParam>> getModelQuery(IControlParameter controlParameter, BgControlData controlData) {
        return new CalcBalance(controlParameter, controlData, this);
    }

    /**
     * 告警规则
     *
     * @return: void
     * @Title: initWarnBeyond
     * @Description: 单据告警字段为布尔类型时，初始化告警结果为"0"
     */
    private void initWarnBeyond() {
        // Looks up the field registered as WARNING for this bill's entity in eb_bgcontrolbizreg.
        // The warning result is set to "0" only when the bill has a property with that name and it
        // is boolean. Any failure is only noted in the stats.
        try {
            final String entityNumber = this.getParameter().getEntityNumber();
            final DynamicObject bizBill = this.getParameter().getBizObj();
            List<QFilter> filters = new ArrayList<>();
            filters.add(new QFilter("type", "=", BillFieldTypeEmum.WARNING.getNumber()));
            filters.add(new QFilter("fieldtable", "=", entityNumber));
            final DynamicObject regDy = QueryServiceHelper.queryOne("eb_bgcontrolbizreg", "number",
                    filters.toArray(new QFilter[0]));

            if (regDy == null || bizBill == null) {
                return;
            }
            final String fieldName = regDy.getString("number");
            final Boolean isContainKey = bizBill.getDataEntityType().getProperties().containsKey(fieldName);
            if (isContainKey) {
                final DynamicProperty fieldType = bizBill.getDynamicObjectType().getProperty(fieldName);
                if (fieldType instanceof BooleanProp) {
                    this.getParameter().getResult().getWarningResult().put(fieldName, "0");
                }
            }
        } catch (final Exception e) {
            this.getControlData().getStats().addInfo("white-initwarn-error" + e.getMessage());
        }
    }

    /**
     * Builds the executor behind getThreadPool. Threads are named poolName-1, poolName-2 and so on
     * from a per-factory counter. Because allowCoreThreadTimeOut is set, every idle thread, core
     * threads included, ends after 30 minutes.
     */
    static class CalcThreadPool {

        private static ThreadPool createExecutorService(final String poolName, final int coreThread, final int maxThread) {
            return new ThreadPoolImpl(ThreadLifeCycleManager.wrapExecutorService(
                    CalcThreadPool.genThreadPoolExecutor(poolName, coreThread, maxThread)));
        }

        private static ThreadPoolExecutor genThreadPoolExecutor(final String poolName, final int coreThread,
                                                                final int maxThread) {
            final ThreadPoolExecutor executor = new ThreadPoolExecutor(coreThread, maxThread, 30, TimeUnit.MINUTES,
                    new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {

                private AtomicInteger atomicInteger = new AtomicInteger(0);

                @Override
                public Thread newThread(final Runnable r) {
                    return new Thread(r, poolName + "-" + this.atomicInteger.incrementAndGet());
                }
            });
            executor.allowCoreThreadTimeOut(true);
            return executor;
        }
    }

}
