package kd.epm.eb.control.impl.model;

import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.BizOrgUnit;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.control.utils.BgControlLogUtils;

/**
 * What one control run knows about the bill: its business org and time, the models that control
 * it (by model key), the matched control process and the log.
 */
public class BgControlData {

	private boolean multiControl;
	private BizOrgUnit bizOrgUnit;
	private Date bizTime;
	private LogStats stats;
	/**
	 * Keyed by BizModel.getKey(), which combines the model and the business model.
	 */
	private Map<Long, BizModel> bizModels = new LinkedHashMap<>(4);
	private Map<String, Object> process = null;
	private Set<Long> parentIds = new LinkedHashSet<>(8);
	private boolean reviewOcc = false;

	/**
	 * @param multiControl whether several models may control the bill at once
	 */
	public BgControlData(boolean multiControl, BizOrgUnit bizOrgUnit, Date bizTime, LogStats stats) {
		this.multiControl = multiControl;
		this.bizOrgUnit = bizOrgUnit;
		this.bizTime = bizTime;
		this.stats = stats;
	}

	/**
	 * Data for a single model.
	 */
	public BgControlData(BizModel bizModel, BizOrgUnit bizOrgUnit, Date bizTime, LogStats stats) {
		// The single-model form never allows multi-control. A null model leaves the map empty.
		this(false, bizOrgUnit, bizTime, stats);
		if (bizModel != null) {
			this.bizModels.put(bizModel.getKey(), bizModel);
		}
	}

	public boolean isMultiControl() {
		return multiControl;
	}

	public void setMultiControl(boolean multiControl) {
		this.multiControl = multiControl;
	}

	public BizOrgUnit getBizOrgUnit() {
		return bizOrgUnit;
	}

	public Date getBizTime() {
		return bizTime;
	}

	public LogStats getStats() {
		return stats;
	}

	/**
	 * Models by model key.
	 */
	public Map<Long, BizModel> getBizModels() {
		return bizModels;
	}

	public void setBizModels(Collection<BizModel> models) {
		this.bizModels = new LinkedHashMap<>(4);
		if (models != null) {
			for (BizModel model : models) {
				// When two models share a key, the last one wins.
				this.bizModels.put(model.getKey(), model);
			}
		}
	}

	public void setBizModels(Map<Long, BizModel> models) {
		// The given map is kept, not copied, so later changes to it show here.
		this.bizModels = models == null ? new LinkedHashMap<>(4) : models;
	}

	/**
	 * The matched control process row ("controlprocess.id", "controlprocess.entryentity.*",
	 * "org.number", ...), or null when none matched.
	 */
	public Map<String, Object> getProcess() {
		return process;
	}

	public void setProcess(Map<String, Object> process) {
		this.process = process;
	}

	/**
	 * The business org and its superior orgs.
	 */
	public Set<Long> getParentIds() {
		return parentIds;
	}

	public void setParentIds(Set<Long> parentIds) {
		// Null resets to an empty set, so getParentIds() never returns null.
		this.parentIds = parentIds == null ? new LinkedHashSet<>(8) : parentIds;
	}

	public void setIsReviewOcc(Boolean reviewOcc) {
		// Null counts as false.
		this.reviewOcc = Boolean.TRUE.equals(reviewOcc);
	}

	public boolean isNeedLog() {
		return BgControlLogUtils.isNeedLog();
	}

	/**
	 * A copy holding only the given models; the process, parent orgs and log are shared.
	 */
	public BgControlData copy(Collection<BizModel> models) {
		BgControlData data = new BgControlData(multiControl, bizOrgUnit, bizTime, stats);
		data.setBizModels(models);
		// These are shared, not copied. Adding parent ids through either object shows in both, but
		// setProcess on one does not change the other.
		data.process = this.process;
		data.parentIds = this.parentIds;
		data.reviewOcc = this.reviewOcc;
		return data;
	}
}
