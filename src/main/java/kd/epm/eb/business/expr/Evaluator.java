package kd.epm.eb.business.expr;

import java.util.HashMap;
import java.util.Map;

import kd.epm.eb.business.expr.calc.FunCalcFactory;
import kd.epm.eb.common.cache.IModelCacheHelper;

/**
 * The state an expression is computed in: the cube and its data, the coordinate being checked
 * (current members), the functions, and two flags the computation raises: whether every cell read
 * was empty (allNull) and whether a cell read keeps the member relations (relate).
 */
public class Evaluator {

    private String number;
    private DataReader dataReader;
    private FunCalcFactory funCalcFactory;
    private Cube cube;
    private IModelCacheHelper modelCache;
    private Member[] currentMembers = new Member[0];
    private String mainDim;
    private Map<Long, String> templateIdToNumMap;
    private Map<String, Integer> dimIndexMap;
    private Map<String, Object> medianCache = new HashMap<>(16);
    /**
     * Starts true and is meant to be lowered by a cell read that holds a value.
     */
    private boolean allNull = true;
    private boolean relate;

    /**
     * An evaluator for a part of the computation (such as the condition of an IF) that reads the
     * same cube and coordinate but whose flags do not change this one's.
     */
    public Evaluator push() {
        Evaluator child = new Evaluator();
        // Everything is copied by reference. The child shares the median cache and the
        // current-members array, so work cached in a child is seen here too.
        child.number = number;
        child.dataReader = dataReader;
        child.funCalcFactory = funCalcFactory;
        child.cube = cube;
        child.modelCache = modelCache;
        child.currentMembers = currentMembers;
        child.mainDim = mainDim;
        child.templateIdToNumMap = templateIdToNumMap;
        child.dimIndexMap = dimIndexMap;
        child.medianCache = medianCache;
        // The flags start as this evaluator's, but changes in the child do not flow back.
        child.allNull = allNull;
        child.relate = relate;
        return child;
    }

    /**
     * Forgets what was computed for the previous coordinate.
     */
    public void clearCollect() {
        // The cache is shared with every pushed child, so they lose it too.
        medianCache.clear();
        allNull = true;
        // Reset to their starting values for the next coordinate.
        relate = false;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public DataReader getDataReader() {
        return dataReader;
    }

    public void setDataReader(DataReader dataReader) {
        this.dataReader = dataReader;
    }

    public FunCalcFactory getFunCalcFactory() {
        // Without a factory of its own, the shared instance is used.
        return funCalcFactory == null ? FunCalcFactory.getInstance() : funCalcFactory;
    }

    public void setFunCalcFactory(FunCalcFactory funCalcFactory) {
        this.funCalcFactory = funCalcFactory;
    }

    public Cube getCube() {
        return cube;
    }

    public void setCube(Cube cube) {
        this.cube = cube;
    }

    public IModelCacheHelper getModelCache() {
        return modelCache;
    }

    public void setModelCache(IModelCacheHelper modelCache) {
        this.modelCache = modelCache;
    }

    public Member[] getCurrentMembers() {
        return currentMembers;
    }

    public void setCurrentMembers(Member[] currentMembers) {
        // Null becomes an empty coordinate, so callers never see null.
        this.currentMembers = currentMembers == null ? new Member[0] : currentMembers;
    }

    public String getMainDim() {
        return mainDim;
    }

    public void setMainDim(String mainDim) {
        this.mainDim = mainDim;
    }

    public Map<Long, String> getTemplateIdToNumMap() {
        return templateIdToNumMap;
    }

    public void setTemplateIdToNumMap(Map<Long, String> templateIdToNumMap) {
        this.templateIdToNumMap = templateIdToNumMap;
    }

    public Map<String, Integer> getDimIndexMap() {
        return dimIndexMap;
    }

    public void setDimIndexMap(Map<String, Integer> dimIndexMap) {
        this.dimIndexMap = dimIndexMap;
    }

    public Map<String, Object> getMedianCache() {
        return medianCache;
    }

    public boolean isAllNull() {
        return allNull;
    }

    public void setAllNull(boolean allNull) {
        this.allNull = allNull;
    }

    public boolean isRelate() {
        return relate;
    }

    public void setRelate(boolean relate) {
        this.relate = relate;
    }
}
