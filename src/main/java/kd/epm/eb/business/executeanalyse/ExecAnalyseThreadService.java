/*
 * Splits a range of report rows into slices of 5000 and submits one task per slice to the shared
 * pool from CentralAppThreadManager. The tasks fill row values, update row show types or update
 * row units. Each method hands the same CountDownLatch to every task it submits, along with the
 * slice bounds and the slice index. The methods return right after submitting, so waiting on the
 * latch is left to the caller.
 */
package kd.epm.eb.business.executeanalyse;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;

import kd.bos.form.IFormView;
import kd.bos.report.IReportView;
import kd.epm.eb.business.centralapproval.CentralAppThreadManager;
import kd.epm.eb.business.executeanalyse.runtask.FillRowValueTask;
import kd.epm.eb.business.executeanalyse.runtask.UpdateRowShowTypeTask;
import kd.epm.eb.business.executeanalyse.runtask.UpdateRowUnitTask;
import kd.epm.eb.common.applybill.MemberShowType;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.common.execanalyse.FillRowValueParameter;
import kd.epm.eb.common.execanalyse.UpdateRowUnitParameter;

public class ExecAnalyseThreadService {
	/**
	 * Created eagerly as the only instance; the class holds no state of its own, so every caller
	 * shares it.
	 */
	private static final ExecAnalyseThreadService instance = new ExecAnalyseThreadService();

	public static ExecAnalyseThreadService getInstance() {
		return instance;
	}

	public void createFillRowValueProcessThread(IReportView formView, FillRowValueParameter fillRowValueParameter,
			CountDownLatch countDownLatch, int groupSize, int baseLevel) {

		ExecutorService fillRowValueProPool = CentralAppThreadManager.getCentralAppProPool();

		int startIndex = 0, endIndex;
		// Runs at most groupSize + 1 slices and stops early once a slice would start past the last
		// key; for example, 12000 keys give 0–5000, 5000–10000 and 10000–12000, and 0 keys submit
		// nothing.
		for (int i = 0; i <= groupSize; i++) {
			startIndex = i * 5000;
			endIndex = (i + 1) * 5000;
			// The size comes from the parameter's insert entry keys and is read again on each
			// pass, whereas the other two methods take rowCount as an argument.
			int size = fillRowValueParameter.getInsertEntryKeys().size();
			if (startIndex >= size) {
				return;
			}
			// Clamps the final slice so it ends at the size rather than at the next multiple of
			// 5000.
			if (endIndex >= size) {
				endIndex = size;
			}
			fillRowValueProPool.submit(new FillRowValueTask(formView, fillRowValueParameter, countDownLatch, startIndex,
					endIndex, i, baseLevel));
		}
	}

	public void createUpdateRowShowTypeProcessThread(IReportView formView, IModelCacheHelper modelCacheHelper,
			CountDownLatch countDownLatch, Map<String, String> rowDimKeyMap,
			Map<String, List<PropertyObj>> dimProperties, MemberShowType curShowType, MemberShowType showType, int rowCount, int groupSize,
			int threadExecute, Long dataSetId) {
		ExecutorService updateRowShowTypeProPool = CentralAppThreadManager.getCentralAppProPool();

		int startIndex = 0, endIndex;
		// Slices the same way as the fill method but is bounded by rowCount; with rowCount 7000
		// and groupSize 1, the slices are 0–5000 and 5000–7000.
		for (int i = 0; i <= groupSize; i++) {
			startIndex = i * 5000;
			endIndex = (i + 1) * 5000;
			if (startIndex >= rowCount) {
				return;
			}
			if (endIndex >= rowCount) {
				endIndex = rowCount;
			}
			updateRowShowTypeProPool.submit(new UpdateRowShowTypeTask(formView, modelCacheHelper, countDownLatch,
					rowDimKeyMap, dimProperties, curShowType,showType, startIndex, endIndex, i, dataSetId));
		}
	}

	public void createUpdateRowUnitProcessThread(IFormView formView, CountDownLatch countDownLatch,
			UpdateRowUnitParameter updateRowUnitParameter, int rowCount, int groupSize) {
		ExecutorService updateRowUnitProPool = CentralAppThreadManager.getCentralAppProPool();
		int startIndex = 0, endIndex;
		for (int i = 0; i <= groupSize; i++) {
			startIndex = i * 5000;
			endIndex = (i + 1) * 5000;
			if (startIndex >= rowCount) {
				return;
			}
			if (endIndex >= rowCount) {
				endIndex = rowCount;
			}
			updateRowUnitProPool.submit(
					new UpdateRowUnitTask(formView, countDownLatch, updateRowUnitParameter, startIndex, endIndex, i));
		}
	}

}
