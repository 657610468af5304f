/*
 * Holds per-thread settings for one plan import or export call, namely the model id, the BGMD and
 * newEb flags and the control dimensions per business model. Callers fill it before the shared
 * import code reads it.
 */
package kd.epm.eb.business.centralizedcontrol.context;

import java.util.HashMap;
import java.util.Map;

import kd.epm.eb.business.control.domain.BgmdControlParam;

/**
 * 归口管控方案导入导出一次调用的上下文，按线程保存；每个入口在 finally 中 reset。
 */
public class CentralizedImportContext {

    /**
     * Because of withInitial, get() never returns null. After reset(), the next get() on the
     * thread builds a fresh instance with modelId 0, both flags false and an empty map.
     */
    private static final ThreadLocal<CentralizedImportContext> HOLDER = ThreadLocal.withInitial(CentralizedImportContext::new);

    private long modelId;

    private boolean bgmd;

    private boolean newEb;

    private Map<String, BgmdControlParam> controlDims = new HashMap<>(0);

    public static CentralizedImportContext get() {
        return HOLDER.get();
    }

    public static void reset() {
        HOLDER.remove();
    }

    public long getModelId() {
        return modelId;
    }

    public void setModelId(long modelId) {
        this.modelId = modelId;
    }

    public boolean isBgmd() {
        return bgmd;
    }

    public void setBgmd(boolean bgmd) {
        this.bgmd = bgmd;
    }

    public boolean isNewEb() {
        return newEb;
    }

    public void setNewEb(boolean newEb) {
        this.newEb = newEb;
    }

    public Map<String, BgmdControlParam> getControlDims() {
        return controlDims;
    }

    public void setControlDims(Map<String, BgmdControlParam> controlDims) {
        // Null is replaced by an empty map, so getControlDims never returns null.
        this.controlDims = controlDims == null ? new HashMap<>(0) : controlDims;
    }
}
