package kd.epm.eb.control.impl.calc;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.lock.LockHandler;
import kd.epm.eb.control.face.IControlParameter;

/**
 * A calculation that must run while the budget it touches is locked. Its lock keys (main key:
 * model or business model id; value: org ids, or null for the whole key) name the locks
 * "eb/control/{mainKey}" or "eb/control/{mainKey}/{orgId}"; tryLock takes them in a fixed order,
 * unlock gives them back. The runner calls beforeLock, tryLock, lockDo and unlock.
 */
public abstract class ControlLock implements LockHandler {

	/** how long a run waits for a budget lock, in milliseconds */
	private static final long LOCK_WAIT_TIME = 60000L;

	private final List<DLock> heldLocks = new ArrayList<>(4);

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
	 * Takes the locks of the lock keys unless this calculation holds them already; raises an
	 * error when one is not free in time (nothing stays locked then).
	 */
	@Override
	public void tryLock() {
		// A call while locks are held takes nothing new, even if the lock keys have changed since.
		if (!heldLocks.isEmpty()) {
			return;
		}
		// Names come sorted as text, so every run takes shared locks in the same order and two
		// runs cannot wait on each other crosswise. As text, "eb/control/10" sorts before
		// "eb/control/9".
		for (String name : getLockNames(getLockKeys())) {
			DLock lock = DLock.create(name);
			// A lock not obtained in time is closed without being held. The locks taken so far are
			// then given back before the error.
			if (!lock.tryLock(LOCK_WAIT_TIME)) {
				lock.close();
				unlock();
				getStats().addInfo("lock-timeout:" + name);
				throw new KDBizException(ResManager.loadKDString("预算数据正在被其他单据占用，请稍后再试。", "ControlLock_0", "epm-eb-business"));
			}
			heldLocks.add(lock);
		}
	}

	/**
	 * Gives back every lock tryLock took, last first.
	 */
	public void unlock() {
		for (int i = heldLocks.size() - 1; i >= 0; i--) {
			DLock lock = heldLocks.get(i);
			try {
				lock.unlock();
			} finally {
				lock.close();
			}
		}
		// The list is cleared so that a later tryLock takes the locks afresh.
		heldLocks.clear();
	}

	private static Set<String> getLockNames(Map<Long, Set<Long>> lockKeys) {
		Set<String> names = new TreeSet<>();
		// No lock keys means nothing is locked.
		if (lockKeys == null) {
			return names;
		}
		for (Map.Entry<Long, Set<Long>> entry : lockKeys.entrySet()) {
			// A main key and its org locks are different names. Key 5 with orgs {7, 8} gives
			// "eb/control/5/7" and "eb/control/5/8", and holding these does not hold
			// "eb/control/5".
			String mainKey = "eb/control/" + entry.getKey();
			if (entry.getValue() == null) {
				names.add(mainKey);
			} else {
				for (Long orgId : entry.getValue()) {
					names.add(mainKey + "/" + orgId);
				}
			}
		}
		return names;
	}

	/**
	 * Runs both steps without locking.
	 */
	public void handler() {
		lockDo(beforeLock());
	}
}
