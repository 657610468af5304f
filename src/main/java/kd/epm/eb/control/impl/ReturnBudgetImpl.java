package kd.epm.eb.control.impl;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.control.face.IControlParameter;
import kd.epm.eb.control.impl.calc.ReturnCalc;
import kd.epm.eb.control.utils.BgControlLogUtils;
import kd.epm.eb.control.utils.BgControlUtils;

/**
 * Gives back everything a bill (or some of its entries) occupied or executed: its control records
 * are released in the cube and deleted, and the bills it wrote back to are recalculated.
 */
public class ReturnBudgetImpl extends AbstractControlImpl {

	private static final Log log = LogFactory.getLog(ReturnBudgetImpl.class);

	private static final String EB_RECORD_TABLE = "t_eb_bgcontrolrecord";

	private static final String CR_TABLE_PREFIX = "t_eb_cr";


	public ReturnBudgetImpl(IControlParameter parameter) {
		super(parameter);
	}

	public void returnBudget() {
		getStats().addInfo("begin returnBudget.");
		try {
			checkParameter();
			getParameter().getControlManager().setReturnBudget(true);
			ReturnCalc calc = ReturnCalc.getInterface();
			calc.setParameter(getParameter());
			calc.setStats(getStats());
			fillBizModelMap(calc.getBizModelMap());
			// No record table holds the bill, so there is nothing to give back and no lock is
			// taken.
			if (calc.getBizModelMap().isEmpty()) {
				getStats().addInfo("no control record. bizId = " + getParameter().getBizId());
				return;
			}
			lock(calc);
			checkResult(getParameter());
		} finally {
			getStats().addInfo("end returnBudget.");
			log.info(getStats().toString());
			BgControlLogUtils.finishInfo(getStats(), log);
		}
	}

	/**
	 * Model id to business model ids of the record tables holding this bill: the shared table
	 * adds the model with no business model, a "t_eb_cr{id}" table adds business model {id}.
	 */
	private void fillBizModelMap(Map<Long, Set<Long>> bizModelMap) {
		Set<String> tables = new HashSet<>(BgControlUtils.getCRTable(getParameter().getEntityNumber(), getParameter().getBizId()));
		// The shared table is always searched, whatever per-bill tables are named.
		tables.add(EB_RECORD_TABLE);
		for (String table : tables) {
			// Tables that are named but do not exist are skipped.
			if (StringUtils.isEmpty(table) || !DB.exitsTable(BgBaseConstant.epm, table)) {
				continue;
			}
			Long bussModelId = null;
			if (table.startsWith(CR_TABLE_PREFIX)) {
				// The rest of the name must be digits: "t_eb_cr123" gives business model 123. Any
				// other suffix throws NumberFormatException.
				bussModelId = Long.valueOf(table.substring(CR_TABLE_PREFIX.length()));
			}
			SqlBuilder sql = new SqlBuilder();
			// Rows where the bill is only the referenced bill count too. This is how the bills it
			// wrote back to are found.
			sql.append("select distinct fmodelid from " + table + " where fbizid = ? or frefbizid = ?",
					getParameter().getBizId(), getParameter().getBizId());
			try (DataSet ds = DB.queryDataSet("queryReturnModel", BgBaseConstant.epm, sql)) {
				for (Row row : ds) {
					// The model is added even from the shared table, with an empty business model
					// set.
					Set<Long> bussModelIds = bizModelMap.computeIfAbsent(row.getLong("fmodelid"), k -> new HashSet<>(2));
					if (bussModelId != null) {
						bussModelIds.add(bussModelId);
					}
				}
			}
		}
	}
}
