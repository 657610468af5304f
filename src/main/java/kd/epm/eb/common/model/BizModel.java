package kd.epm.eb.common.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Model;

/**
 * A model as the budget control works on it: its dimensions, the business model that controls it,
 * the dimensions under control and its start (control) version.
 */
public class BizModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    private String name;
    private DynamicObject object;
    /**
     * Transient, so after deserialisation the cache is read again on first use in getModelCache.
     */
    private transient IModelCacheHelper modelCache;
    private List<Dimension> dimensions = new ArrayList<>();
    /**
     * 0 means no controlling business model. setControlBusModelId keeps this field non-null.
     */
    private Long controlBusModelId = 0L;
    private Set<Long> controlDims;
    private DynamicObject startVersion;
    private Long controlManagerId = 0L;
    private Map<String, Long> view;
    /**
     * Transient and built lazily from the id, so it is rebuilt after deserialisation.
     */
    private transient BgPeriodUserDefinedUtils periodUtils;

    public BizModel() {
    }

    /** From an epm_model object. */
    public BizModel(DynamicObject object) {
        this.object = object;
        if (object != null) {
            Model model = Model.of(object);
            this.id = model.getId();
            this.number = model.getNumber();
            this.name = model.getName();
        }
    }

    public BizModel(IModelCacheHelper modelCache) {
        this.modelCache = modelCache;
        if (modelCache != null) {
            Model model = modelCache.getModelobj();
            this.id = model.getId();
            this.number = model.getNumber();
            this.name = model.getName();
        }
    }

    /** The key of a model under a controlling business model. */
    public static Long getKey(Long modelId, Long busModelId) {
        // Null ids count as 0. For example, model 10 under business model 2 gives 10 * 31 + 2 =
        // 312.
        long m = modelId == null ? 0L : modelId;
        long b = busModelId == null ? 0L : busModelId;
        return m * 31L + b;
    }

    public Long getKey() {
        return getKey(id, controlBusModelId);
    }

    /** The control-record table of a business model. */
    public static String getBgControlRecordTable(Long busModelId) {
        // Business model 5 gives "t_eb_cr5", and a null business model gives "t_eb_cr0".
        return "t_eb_cr" + (busModelId == null ? 0L : busModelId);
    }

    /** An EB model keeps its records in the shared table t_eb_bgcontrolrecord. */
    public String getBgControlRecordTable() {
        // This depends on the model cache, so a model whose id is null or 0 always gets the
        // per-business-model table.
        if (isEBByModel()) {
            return "t_eb_bgcontrolrecord";
        }
        return getBgControlRecordTable(controlBusModelId);
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The stored model object it was made from. */
    public DynamicObject getObject() {
        return object;
    }

    /** The cache of the model (read on first use). */
    public IModelCacheHelper getModelCache() {
        // With a null or 0 id no cache is ever loaded, and null is returned.
        if (modelCache == null && id != null && id != 0L) {
            modelCache = ModelCacheContext.getOrCreate(id);
        }
        return modelCache;
    }

    public void setModelCache(IModelCacheHelper modelCache) {
        this.modelCache = modelCache;
    }

    public String getCubeNumber() {
        IModelCacheHelper cache = getModelCache();
        // Without a cache the model number is returned in place of the cube number.
        return cache != null ? cache.getModelobj().getCubeNumber() : number;
    }

    public boolean isEBByModel() {
        IModelCacheHelper cache = getModelCache();
        // A model without a cache never counts as an EB model.
        return cache != null && cache.getModelobj().isModelByEB();
    }

    public boolean isModelByEB() {
        return isEBByModel();
    }

    public List<Dimension> getDimensions() {
        return dimensions;
    }

    public void setDimension(List<Dimension> dimensions) {
        // Null becomes an empty list, so the loops in this class never meet null. A given list is
        // kept, not copied, so later changes to it show here.
        this.dimensions = dimensions == null ? new ArrayList<>() : dimensions;
    }

    public Dimension getDimension(String number) {
        for (Dimension d : dimensions) {
            if (d.getNumber().equals(number)) {
                return d;
            }
        }
        return null;
    }

    public Map<String, Dimension> getDimensionMap() {
        // Insertion order is kept. If two dimensions share a number, the later one wins.
        Map<String, Dimension> map = new LinkedHashMap<>();
        for (Dimension d : dimensions) {
            map.put(d.getNumber(), d);
        }
        return map;
    }

    /** The model's dimensions under control, as the given cache holds them, by number. */
    public Map<String, kd.epm.eb.common.cache.impl.Dimension> getDimensionMap(IModelCacheHelper cache) {
        Map<String, kd.epm.eb.common.cache.impl.Dimension> map = new LinkedHashMap<>();
        for (Dimension d : dimensions) {
            // Dimensions the given cache does not know are left out of the map.
            kd.epm.eb.common.cache.impl.Dimension cached = cache.getDimension(d.getNumber());
            if (cached != null) {
                map.put(d.getNumber(), cached);
            }
        }
        return map;
    }

    public String[] getDimensionArrays() {
        String[] nums = new String[dimensions.size()];
        for (int i = 0; i < nums.length; i++) {
            nums[i] = dimensions.get(i).getNumber();
        }
        return nums;
    }

    /** The dimensions that are not system dimensions. */
    public List<Dimension> getUserDefinedDimensions() {
        List<Dimension> list = new ArrayList<>();
        for (Dimension d : dimensions) {
            if (!d.isPreset()) {
                list.add(d);
            }
        }
        return list;
    }

    public Long getControlBusModelId() {
        return controlBusModelId;
    }

    public void setControlBusModelId(Long controlBusModelId) {
        this.controlBusModelId = controlBusModelId == null ? 0L : controlBusModelId;
    }

    public Set<Long> getControlDims() {
        return controlDims;
    }

    public void setControlDims(Set<Long> controlDims) {
        this.controlDims = controlDims;
    }

    /** Keeps the dimensions under control; all of them when no control dimensions are set. */
    public List<Dimension> filterControlDims(List<Dimension> dims) {
        // With no control set, the input list itself is returned, not a copy, and null input gives
        // null. Otherwise dimensions are matched by id.
        if (controlDims == null || controlDims.isEmpty() || dims == null) {
            return dims;
        }
        List<Dimension> list = new ArrayList<>();
        for (Dimension d : dims) {
            if (controlDims.contains(d.getId())) {
                list.add(d);
            }
        }
        return list;
    }

    public DynamicObject getStartVersion() {
        return startVersion;
    }

    public void setStartVersion(DynamicObject startVersion) {
        this.startVersion = startVersion;
    }

    public Long getControlManagerId() {
        return controlManagerId;
    }

    public void setControlManagerId(Long controlManagerId) {
        this.controlManagerId = controlManagerId;
    }

    /** Dimension number to the view the controlling business model uses. */
    public Map<String, Long> getView() {
        return view;
    }

    public void setView(Map<String, Long> view) {
        this.view = view;
    }

    public BgPeriodUserDefinedUtils getPeriodUtils() {
        if (periodUtils == null) {
            // Built from the id on the first call only. Changing the id afterwards does not
            // rebuild it.
            periodUtils = new BgPeriodUserDefinedUtils(id);
        }
        return periodUtils;
    }
}
