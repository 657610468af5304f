/*
 * Carries the state shared along one rule-execution call chain: the input cells and model, the
 * rule graphs for the selection, the enabled rules, the template data and the main log record,
 * plus progress records. The progress records are executed rule ids, per-rule detail by id, error
 * rule entries, error messages and log details. They start as concurrent collections, so several
 * threads can add to them. The other reference fields are plain and start null, except the offset
 * map, which starts as an empty HashMap. RuleDetailInfo is the value type of the per-rule map and
 * holds a rule id, a successorDone flag and the dimension-to-members scope of its results.
 */
package kd.epm.eb.business.bizrule;

import com.google.common.collect.Maps;
import com.google.common.graph.MutableGraph;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.xdb.util.ConcurrentHashSet;
import kd.epm.eb.business.bizrule.entity.GraphNode;
import kd.epm.eb.business.bizrule.entity.RuleExecLogDetail;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.rule.execute.RuleExecuteTypeEnum;
import kd.epm.eb.olap.impl.bizrule.entity.RuleBo;
import kd.epm.eb.olap.impl.bizrule.entity.RuleTemplateInfo;
import kd.epm.eb.olap.service.request.Options;

/**
 * 执行公式的上下文，在全局调用链上记录必要信息
 */
public class RuleExecutionContext {

	/**
	 * Only the three-argument constructor sets these cells; otherwise the setter must be used.
	 */
	private List<BGCell> rawCells;
	/**
	 * No constructor sets this, so it stays null until its setter runs.
	 */
	private RuleExecuteTypeEnum ruleExecuteTypeEnum;
	/**
	 * The field is primitive, so it is 0 when the no-argument constructor is used.
	 */
	private long modelId;
	private IModelCacheHelper modelCache;
	/** 根据选区所需执行的规则总图，可能包含环*/
	private MutableGraph<GraphNode> totalGraph;
	/** 总图各自环的偏移 */
	private Map<Long, Set<Long>> totalGraphOffMap = new HashMap<>(16);
	/** 根据选区执行的规则图*/
	private MutableGraph<GraphNode> totalExeGraph;
	/** 选区所使用模板的数据来源维度信息*/
	private RuleTemplateInfo ruleTemplateInfo;
	/** 所有可用的规则*/
	private List<RuleBo> allEnableRule;
	/** 执行日志主记录*/
	private DynamicObject logMain;
	/** 预处理所用模板缓存*/
	private Map<Long, Set<String>> mapTemplateByRule;

    /**
     * Stays null until setOptions is called, and getOptions returns null until then.
     */
    private Options options = null;

	/**
	 * 已执行过的规则集合
	 */
	private Set<Long> executedRules = new ConcurrentHashSet();

	/**
	 * Keyed by rule id. ConcurrentHashMap lets single put and get calls for different rules run
	 * from several threads.
	 */
	private ConcurrentHashMap<Long, RuleExecutionContext.RuleDetailInfo> ruleStashMap = new ConcurrentHashMap<>(16);

	/**
	 * Copy-on-write lists copy their array on every add, and their iterators never throw
	 * ConcurrentModificationException while other threads append.
	 */
	private List<String> execErrorRules = new CopyOnWriteArrayList<>();

	private List<String> errMsgs = new CopyOnWriteArrayList<>();

	private List<RuleExecLogDetail> logDetList = new CopyOnWriteArrayList<>();


	/**
	 * Leaves every reference field that has no initializer null and modelId at 0; callers fill
	 * them through the setters.
	 */
	public RuleExecutionContext() {
	}

	/**
	 * Sets only the cells, model id and cache; graphs, rules, template info, options and logs
	 * still need their setters.
	 */
	public RuleExecutionContext(List<BGCell> rawCells, long modelId, IModelCacheHelper modelCache) {
		this.rawCells = rawCells;
		this.modelId = modelId;
		this.modelCache = modelCache;
	}

    public List<BGCell> getRawCells() {
        return rawCells;
    }

    public void setRawCells(List<BGCell> rawCells) {
        this.rawCells = rawCells;
    }

    public RuleExecuteTypeEnum getRuleExecuteTypeEnum() {
        return ruleExecuteTypeEnum;
    }

    public void setRuleExecuteTypeEnum(RuleExecuteTypeEnum ruleExecuteTypeEnum) {
        this.ruleExecuteTypeEnum = ruleExecuteTypeEnum;
    }

    public long getModelId() {
        return modelId;
    }

    public void setModelId(long modelId) {
        this.modelId = modelId;
    }

    public IModelCacheHelper getModelCache() {
        return modelCache;
    }

    public void setModelCache(IModelCacheHelper modelCache) {
        this.modelCache = modelCache;
    }

    public MutableGraph<GraphNode> getTotalGraph() {
        return totalGraph;
    }

    public void setTotalGraph(MutableGraph<GraphNode> totalGraph) {
        this.totalGraph = totalGraph;
    }

    /**
     * Returns the live HashMap, which, unlike the progress collections, has no concurrency
     * protection.
     */
    public Map<Long, Set<Long>> getTotalGraphOffMap() {
        return totalGraphOffMap;
    }

    public void setTotalGraphOffMap(Map<Long, Set<Long>> totalGraphOffMap) {
        this.totalGraphOffMap = totalGraphOffMap;
    }

    public MutableGraph<GraphNode> getTotalExeGraph() {
        return totalExeGraph;
    }

    public void setTotalExeGraph(MutableGraph<GraphNode> totalExeGraph) {
        this.totalExeGraph = totalExeGraph;
    }

    public RuleTemplateInfo getRuleTemplateInfo() {
        return ruleTemplateInfo;
    }

    public void setRuleTemplateInfo(RuleTemplateInfo ruleTemplateInfo) {
        this.ruleTemplateInfo = ruleTemplateInfo;
    }

    public List<RuleBo> getAllEnableRule() {
        return allEnableRule;
    }

    public void setAllEnableRule(List<RuleBo> allEnableRule) {
        this.allEnableRule = allEnableRule;
    }

    public DynamicObject getLogMain() {
        return logMain;
    }

    public void setLogMain(DynamicObject logMain) {
        this.logMain = logMain;
    }

    public Map<Long, Set<String>> getMapTemplateByRule() {
        return mapTemplateByRule;
    }

    public void setMapTemplateByRule(Map<Long, Set<String>> mapTemplateByRule) {
        this.mapTemplateByRule = mapTemplateByRule;
    }

    public Options getOptions() {
        return options;
    }

    public void setOptions(Options options) {
        this.options = options;
    }

    public Set<Long> getExecutedRules() {
        return executedRules;
    }

    /**
     * Setters here replace the collection object, so references taken earlier from a getter keep
     * pointing at the old one. A replacement that is not concurrent also loses the concurrent
     * behaviour.
     */
    public void setExecutedRules(Set<Long> executedRules) {
        this.executedRules = executedRules;
    }

    public ConcurrentHashMap<Long, RuleExecutionContext.RuleDetailInfo> getRuleStashMap() {
        return ruleStashMap;
    }

    public void setRuleStashMap(ConcurrentHashMap<Long, RuleExecutionContext.RuleDetailInfo> ruleStashMap) {
        this.ruleStashMap = ruleStashMap;
    }

    public List<String> getExecErrorRules() {
        return execErrorRules;
    }

    public void setExecErrorRules(List<String> execErrorRules) {
        this.execErrorRules = execErrorRules;
    }

    public List<String> getErrMsgs() {
        return errMsgs;
    }

    public void setErrMsgs(List<String> errMsgs) {
        this.errMsgs = errMsgs;
    }

    public List<RuleExecLogDetail> getLogDetList() {
        return logDetList;
    }

    public void setLogDetList(List<RuleExecLogDetail> logDetList) {
        this.logDetList = logDetList;
    }

    /**
	 * 规则执行细节状态类
	 */
	public static class RuleDetailInfo {
		/**
		 * Null unless a constructor or the setter gives it a value.
		 */
		private Long ruleId;

		/**
		 * False unless a constructor or the setter gives it a value.
		 */
		private boolean successorDone;

		/**
		 * 结果数据的维度-成员
		 */
		private Map<String, Set<String>> resultDataMap = Maps.newHashMap();

		public RuleDetailInfo() {
		}

		public RuleDetailInfo(Long ruleId) {
			this.ruleId = ruleId;
		}

		public RuleDetailInfo(Long ruleId, boolean successorDone) {
			this.ruleId = ruleId;
			this.successorDone = successorDone;
		}

		/**
		 * The map passed in replaces the default empty map, so it is shared with the caller and
		 * may be null.
		 */
		public RuleDetailInfo(Long ruleId, boolean successorDone, Map<String, Set<String>> resultDataMap) {
			this.ruleId = ruleId;
			this.successorDone = successorDone;
			this.resultDataMap = resultDataMap;
		}

        public Long getRuleId() {
            return ruleId;
        }

        public void setRuleId(Long ruleId) {
            this.ruleId = ruleId;
        }

        public boolean isSuccessorDone() {
            return successorDone;
        }

        public void setSuccessorDone(boolean successorDone) {
            this.successorDone = successorDone;
        }

        /**
         * Returns the stored map itself, so changes made by callers are seen by this record.
         */
        public Map<String, Set<String>> getResultDataMap() {
            return resultDataMap;
        }

        public void setResultDataMap(Map<String, Set<String>> resultDataMap) {
            this.resultDataMap = resultDataMap;
        }
    }
}
