/*
 * Guards editing of a task flow record with a network data mutex keyed by the flow id and the
 * model id. lock and unlock acquire and release the alter lock, and getLockInfo reads the current
 * holder. The two check methods compare the lock age against a keep time: stale locks are
 * released, and live ones either raise a business exception or switch a form to read-only. Holder
 * names come from a user lookup that falls back to the raw user id.
 */
package kd.epm.eb.business.taskflow;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.mutex.DataMutex;
import kd.bos.mutex.impl.MutexFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.spread.template.TemplateMutexServiceHelper;

/**
 * 锁定的公共方法
 */
public class TaskFlowLockHelper {
	/**
	 * The keep time is read in hours from the mutex.maxkeeptime_h system property and converted to
	 * milliseconds; the default 8 gives 8 × 3,600,000 = 28,800,000 ms. It is fixed when the class
	 * loads.
	 */
	private static final long LOCK_KEEP_TIME_MS = Long.parseLong(System.getProperty("mutex.maxkeeptime_h", "8")) * 60 * 60 * 1000;

	public static boolean lock(Long taskFlowId, Long model) {
		// try-with-resources closes the mutex object after each call, and an IOException is
		// rethrown unchecked.
		try (DataMutex dataMutex = MutexFactory.createDataMutex()) {
			String dataNumber = String.valueOf(taskFlowId);
			return dataMutex.require(dataNumber, String.valueOf(model), "eb_bgmtaskflow", "alter", true);

		} catch (IOException ex) {
			throw new RuntimeException("IOException when closing data mutex!", ex);
		}
	}

	/**
	 * Releases only when the recorded holder's userid equals the current user's id as a string. A
	 * lock held by anyone else, or no lock at all, returns false without touching the mutex.
	 */
	public static boolean unlock(Long taskFlowId, Long model) {
		// 校验真正的锁定者与当前操作用户是否一致
		Map<String, String> lockInfo = getLockInfo(taskFlowId, model);
		String userId = lockInfo.get("userid");
		if (userId != null && userId.equals(UserUtils.getUserId().toString())) {
			try (DataMutex dataMutex = MutexFactory.createDataMutex()) {
				String dataNumber = String.valueOf(taskFlowId);
				return dataMutex.release(dataNumber, "eb_bgmtaskflow", "alter");

			} catch (IOException ex) {
				throw new RuntimeException("IOException when closing data mutex!", ex);
			}
		}
		return false;
	}

	public static Map<String, String> getLockInfo(Long taskFlowId, Long model) {
		try (DataMutex dataMutex = MutexFactory.createDataMutex()) {
			String dataNumber = String.valueOf(taskFlowId);
			Map<String, String> lockInfo = dataMutex.getLockInfo(dataNumber, String.valueOf(model), "eb_bgmtaskflow");
			// An empty map stands for no lock, which lets callers test its size instead of
			// checking for null.
			return lockInfo == null ? Collections.emptyMap() : lockInfo;
		} catch (IOException ex) {
			throw new RuntimeException("IOException when closing data mutex!", ex);
		}
	}

	/**
	 * Does nothing when the flow is unlocked. A lock older than the keep time is released when the
	 * current user holds it. Otherwise it throws a business exception naming the holder.
	 */
	public static void checkIsLock(Long taskFlowId, Long model) {
		Map<String, String> lockInfo = getLockInfo(taskFlowId, model);
		if (lockInfo.size() == 0) {
			return;
		}

		String lockTime = lockInfo.get("lockedTime");
		// lockedTime is parsed as epoch milliseconds, so a lock taken more than the keep time ago
		// counts as stale.
		if (System.currentTimeMillis() - Long.parseLong(lockTime) > LOCK_KEEP_TIME_MS) {
			// 超过上限时间则解锁数据
			if (!unlock(taskFlowId, model)) {
				// An unlock refused because another user holds the stale lock still ends in the
				// exception.
				showTips(lockInfo, taskFlowId);
			}
		} else {
			showTips(lockInfo, taskFlowId);
		}
	}

	/**
	 * This is the form variant. A stale lock is released if the current user holds it, and the
	 * form stays editable either way. A live lock held by another user disables the save button
	 * and the two named panels, hides the toolbar, shows a tip and stores false under
	 * checkIsLockInPage in the page cache. The current user's own live lock changes nothing.
	 */
	public static void checkIsLockInPage(Long taskFlowId, Long model, IFormView view) {
		Map<String, String> lockInfo = getLockInfo(taskFlowId, model);
		if (lockInfo.size() == 0) {
			return;
		}

		String lockTime = lockInfo.get("lockedTime");
		if (System.currentTimeMillis() - Long.parseLong(lockTime) > LOCK_KEEP_TIME_MS) {
			// 超过上限时间则解锁数据
			unlock(taskFlowId, model);
		} else {
			// 数据处于锁定中
			if (lockInfo.size() == 0) {
				return;
			}

			Long userId = IDUtils.toLong(lockInfo.get("userid"));
			// 当前用户自己加的锁则不限制
			if (UserUtils.getUserId().equals(userId)) {
				return;
			}

			String username = getOrgNameById(userId);
			String msg;
			if (username == null) {
				msg = ResManager.loadResFormat("用户id为%1正在编辑，只能查看。",  "TaskFlowLockHelper_4", "epm-eb-business", userId);
			} else {
				msg = ResManager.loadResFormat("用户%1正在编辑，只能查看。", "TaskFlowLockHelper_3", "epm-eb-business", username);
			}

			view.setEnable(false, new String[] { "btn_save", "baseinfoflex", "nodeentry" });
			view.setVisible(false, new String[] { "advcontoolbarap" });
			view.showTipNotification(msg);
			view.getPageCache().put("checkIsLockInPage", "false");
		}
	}

	/**
	 * 锁定提示信息
	 */
	public static void showTips(Map<String, String> lockInfo, Long schemeId) {
		// If no flow record with this id exists, the method returns without throwing.
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(schemeId, "eb_bgmtaskflow", "id,number");
		if (dynamicObject != null) {
			showTips(lockInfo, dynamicObject.getString("number"));
		}
	}

	/**
	 * Always ends in a KDBizException when lock info is present. The message uses the holder's
	 * name, or the raw userid when no name is found.
	 */
	public static void showTips(Map<String, String> lockinfo, String schemeNum) {
		if (lockinfo == null || lockinfo.size() == 0) {
			return;
		}
		String username = getOrgNameById(IDUtils.toLong(lockinfo.get("userid")));
		String msg;
		if (username == null) {
			msg = ResManager.loadResFormat("编码为%1的任务执行顺序正在被用户id为%2的用户编辑，请先耐心等待，急用请联系管理员到系统管理-网络互斥中解锁。",  "TaskFlowLockHelper_1", "epm-eb-business", schemeNum, lockinfo.get("userid"));
		} else {
			msg = ResManager.loadResFormat("编码为%1的任务执行顺序正在被用户%2使用，请先耐心等待，急用请联系管理员到系统管理-网络互斥中解锁。",  "TaskFlowLockHelper_2", "epm-eb-business", schemeNum, username);
		}
		throw new KDBizException(msg);
	}

	@SuppressWarnings("resource")
	public static String getOrgNameById(Long orgid) {
		QFilter filter = new QFilter("id", "=", orgid);
		String username = null;
		// If several rows match, the name of the last row read is kept; no match returns null.
		try (DataSet dataSet = QueryServiceHelper
				.queryDataSet(TemplateMutexServiceHelper.class.getName(), "bos_user", "name", new QFilter[] { filter }, null)) {
	
			while (dataSet.hasNext()) {
				Row row = dataSet.next();
				username = row.getString("name");
			}
		}
		return username;

	}
}
