/*
 * Both entry points need a CalcBizIdSetParameter as the calc parameter. requestSuccess flips the
 * status with one SQL update per record table that exists. rollBack loads the bills' records,
 * keeps those of this request still in CONFIRM, writes negated copies to the cube and deletes the
 * originals in one new transaction.
 */
package kd.epm.eb.control.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.control.face.IControlParameter;
import kd.epm.eb.control.impl.model.BgControlRecord;
import kd.epm.eb.control.utils.BgControlRecordUtils;
import kd.epm.eb.control.utils.BgControlUtils;

/**
 * Ends the budget work of one request (trace id) on some bills. Records a request writes wait in
 * status CONFIRM: success turns them NORMAL, a rollback takes their amounts out of the cube again
 * and deletes them.
 */
public class BudgetTransactionImpl extends AbstractControlImpl {

	private static final Log log = LogFactory.getLog(BudgetTransactionImpl.class);

	private static final String EB_RECORD_TABLE = "t_eb_bgcontrolrecord";

	public BudgetTransactionImpl(IControlParameter parameter) {
		super(parameter);
	}

	private CalcBizIdSetParameter getSetParameter() {
		// Raises the parameter error unless the calc parameter has an entity, at least one bill id
		// and a request id; any other calc parameter type fails the cast below.
		checkParameter();
		return (CalcBizIdSetParameter) getParameter().getCalcParameter();
	}

	/**
	 * Confirms the request's records of the bills.
	 */
	public void requestSuccess() {
		CalcBizIdSetParameter calc = getSetParameter();
		for (String table : getTables(calc)) {
			SqlBuilder sql = new SqlBuilder();
			// Only CONFIRM rows of this request change, so records of other requests and rows
			// already NORMAL stay as they are, and a second call changes nothing.
			sql.append("update " + table + " set fstatus = ? where frequestId = ? and fstatus = ? and ",
					BgControlRecord.Status.NORMAL, calc.getRequestId(), BgControlRecord.Status.CONFIRM);
			sql.appendIn("fbizid", calc.getBizIds().toArray());
			DB.execute(BgBaseConstant.epm, sql);
		}
		getStats().addInfo("requestSuccess: " + calc.getBizIds());
		log.info(getStats().toString());
	}

	/**
	 * Takes the request's unconfirmed records of the bills back out of the cube and deletes them.
	 */
	public void rollBack() {
		CalcBizIdSetParameter calc = getSetParameter();
		Set<BgControlRecord> records = new HashSet<>(16);
		// Records are read for the bills whatever their request; the request and status filter is
		// applied here in memory.
		for (BgControlRecord record : BgControlRecordUtils.query(calc.getBizIds())) {
			if (calc.getRequestId().equals(record.getRequestId())
					&& BgControlRecord.Status.CONFIRM.equals(record.getStatus())) {
				records.add(record);
			}
		}
		if (records.isEmpty()) {
			getStats().addInfo("rollBack: no records of request " + calc.getRequestId());
			return;
		}
		// One entry per model key, in first-seen order, so each model is passed once.
		Map<Long, BizModel> models = new LinkedHashMap<>(4);
		List<BgControlRecord> reverse = new ArrayList<>(records.size());
		for (BgControlRecord record : records) {
			models.put(record.getBizModel().getKey(), record.getBizModel());
			BgControlRecord back = record.getClone();
			// A record of 120 gets a copy of -120, which nets its amount in the cube to zero; a
			// null amount gives a zero copy.
			back.setAmount(record.getAmount() == null ? BigDecimal.ZERO : record.getAmount().negate());
			reverse.add(back);
		}
		// requiresNew commits or rolls back the cube write and the delete on their own, apart from
		// any caller's transaction.
		try (TXHandle tx = TX.requiresNew("eb/BudgetTransactionImpl/rollBack")) {
			try {
				BgControlRecordUtils.batchSaveOlap(models.values(), reverse, getParameter().getBizNumber());
				BgControlRecordUtils.delete(records);
			} catch (Exception ex) {
				// On failure the delete is rolled back, backOlap is handed the same models and
				// reversing records, and the error goes on to the caller.
				tx.markRollback();
				BgControlRecordUtils.backOlap(models.values(), reverse);
				throw ex;
			}
		}
		getStats().addInfo("rollBack: " + records.size() + " records of request " + calc.getRequestId());
		log.info(getStats().toString());
	}

	private Set<String> getTables(CalcBizIdSetParameter calc) {
		Set<String> tables = new HashSet<>(4);
		tables.add(EB_RECORD_TABLE);
		for (String bizId : calc.getBizIds()) {
			tables.addAll(BgControlUtils.getCRTable(calc.getEntityNumber(), bizId));
		}
		// Tables missing from the database are dropped so the update never names one.
		tables.removeIf(table -> !DB.exitsTable(BgBaseConstant.epm, table));
		return tables;
	}
}
