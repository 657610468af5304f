package kd.epm.eb.business.ebupgrades.interfaces;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.ebupgrades.context.GroupContext;
import kd.epm.eb.business.ebupgrades.context.UpgradesContext;

/**
 * A step of the model upgrade. It is run as: loadData (when resuming), backData, execute, and on
 * failure rollBack; release frees what it held. It keeps a log of what it did and which models it
 * finished.
 */
public abstract class AbstractUpgradesTask {

    private static final Log log = LogFactory.getLog(AbstractUpgradesTask.class);

    /**
     * Null until setGlobalContext is called; the steps read the run and group state through these.
     */
    private UpgradesContext globalContext;
    private GroupContext groupContext;
    private final List<String> logInfos = new ArrayList<>(16);
    /**
     * Keeps the order in which models were first marked; marking a model again has no effect.
     */
    private final Set<Long> okModelIds = new LinkedHashSet<>(8);

    public abstract void loadData();

    public abstract void backData();

    public abstract void execute();

    public abstract void rollBack();

    public abstract void release();

    public UpgradesContext getGlobalContext() {
        return globalContext;
    }

    public void setGlobalContext(UpgradesContext globalContext) {
        this.globalContext = globalContext;
    }

    public GroupContext getGroupContext() {
        return groupContext;
    }

    public void setGroupContext(GroupContext groupContext) {
        this.groupContext = groupContext;
    }

    public void addLogInfo(String logInfo) {
        // Kept in the task's own list and also logged with the task's class name in front.
        logInfos.add(logInfo);
        log.info(getClass().getSimpleName() + ": " + logInfo);
    }

    public List<String> getLogInfos() {
        // Returns the live list, not a copy.
        return logInfos;
    }

    public void markModelOk(Long modelId) {
        okModelIds.add(modelId);
    }

    public Set<Long> getOkModelIds() {
        return okModelIds;
    }
}
