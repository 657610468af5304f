package kd.epm.eb.business.examinev2;

import java.util.Map;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.examine.domain.ExamineDto;

/**
 * What the walk over a rule's expression needs while it collects the members the rule reads: the
 * model, the rule, its main dataset, the values of report variables, and whether the node being
 * visited is the top of the expression.
 */
public class FillEnvironment {

    private final IModelCacheHelper modelCache;
    private final ExamineDto examineDto;
    private final Long mainDataSetId;
    private final Map<String, Map<String, String>> varValues;
    private final boolean top;
    private final boolean checkItem;

    public FillEnvironment(IModelCacheHelper modelCache, ExamineDto examineDto, Long mainDataSetId,
                           Map<String, Map<String, String>> varValues, boolean top, boolean checkItem) {
        // Fields are final; a changed flag means a new environment.
        this.modelCache = modelCache;
        this.examineDto = examineDto;
        this.mainDataSetId = mainDataSetId;
        this.varValues = varValues;
        this.top = top;
        this.checkItem = checkItem;
    }

    /**
     * The same environment for the children of the current node, which are not the top.
     */
    public FillEnvironment pushTop() {
        // A new object, so the parent's environment stays top while its children are visited; the
        // other values, including the same variable map, are shared.
        return new FillEnvironment(modelCache, examineDto, mainDataSetId, varValues, false, checkItem);
    }

    public IModelCacheHelper getModelCache() {
        return modelCache;
    }

    public ExamineDto getExamineDto() {
        return examineDto;
    }

    public Long getMainDataSetId() {
        return mainDataSetId;
    }

    public Map<String, Map<String, String>> getVarValues() {
        return varValues;
    }

    public boolean isTop() {
        return top;
    }

    public boolean isCheckItem() {
        return checkItem;
    }
}
