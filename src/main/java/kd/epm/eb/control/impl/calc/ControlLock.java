package kd.epm.eb.control.impl.calc;

import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.control.face.IControlParameter;

/**
 * A calculation that must run while the budget it touches is locked. The runner asks it for the
 * lock keys (main key: model or business model id; value: org ids, or null for the whole key),
 * takes the locks, then calls beforeLock and lockDo with what beforeLock returned.
 */
public abstract class ControlLock {

	private IControlParameter parameter = null;

	private LogStats stats = null;

	public void setParameter(IControlParameter parameter) {
		this.parameter = parameter;
	}

	public IControlParameter getParameter() {
		return parameter;
	}

	public void setStats(LogStats stats) {
		this.stats = stats;
	}

	/**
	 * The log given by setStats; a new one when none was given.
	 */
	public LogStats getStats() {
		if (stats == null) {
			stats = new LogStats("budget-control-log : ");
		}
		return stats;
	}

	/**
	 * Org ids to lock per main key; a null value locks the whole main key.
	 */
	public abstract Map<Long, Set<Long>> getLockKeys();

	/**
	 * Time of the lock mapping each main key was read with.
	 */
	public abstract Map<Long, Long> getLockTimestamps();

	/**
	 * Work done before the locked step; its result is handed to lockDo.
	 */
	public abstract Object beforeLock();

	/**
	 * The locked step.
	 */
	public abstract void lockDo(Object lockObject);

	/**
	 * Runs both steps without locking.
	 */
	public void handler() {
		lockDo(beforeLock());
	}
}
