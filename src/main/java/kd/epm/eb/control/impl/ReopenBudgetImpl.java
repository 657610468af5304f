/*
 * Gathers this bill's close-occupation records, clones each as a reopen record with the opposite
 * amount, and turns the clones into occupation control params. Those params get their business
 * models, members and control rules filled, and a CalcBalance built over them is handed to
 * ReopenCalc with both record sets. The calculation then runs through the inherited lock, and
 * checkResult follows. Stats are logged in the finally block on every path, early returns
 * included.
 */
package kd.epm.eb.control.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.control.eums.ControlTypeEnum;
import kd.epm.eb.control.face.IControlParam;
import kd.epm.eb.control.face.IControlParameter;
import kd.epm.eb.control.impl.calc.CalcBalance;
import kd.epm.eb.control.impl.calc.ReopenCalc;
import kd.epm.eb.control.impl.model.BgControlData;
import kd.epm.eb.control.impl.model.BgControlRecord;
import kd.epm.eb.control.utils.BgControlLogUtils;
import kd.epm.eb.control.utils.BgControlParamUtils;
import kd.epm.eb.control.utils.BgControlRecordUtils;
import kd.epm.eb.control.utils.BgControlRuleUtils;
import kd.epm.eb.control.utils.BgControlUtils;

/**
 * Undoes a close: the close-occupation records of the bill (or of the given entries) are taken
 * back, so the remaining occupation counts again, provided the budget still has room for it.
 */
public class ReopenBudgetImpl extends AbstractCloseBudgetImpl {

	private static final Log log = LogFactory.getLog(ReopenBudgetImpl.class);

	public ReopenBudgetImpl(IControlParameter parameter) {
		super(parameter);
	}

	public void reopenBudget() {
		getStats().addInfo("begin reopenBudget.");
		try {
			checkParameter();
			String bizId = getParameter().getBizId();
			Set<String> bizIds = new HashSet<>(4);
			bizIds.add(bizId);
			List<String> entryIds = getParameter().getEntryIdArr();
			Set<BgControlRecord> closedRecords = new HashSet<>(16);
			// A record is kept only if its own bizId is this bill and its occupation type is close
			// occupation; any other record the query returns is skipped.
			for (BgControlRecord record : BgControlRecordUtils.query(bizIds)) {
				if (!bizId.equals(record.getBizId())
						|| !BgControlRecord.OccupationType.CLSOCC.getNumber().equals(record.getOccType())) {
					continue;
				}
				if (!isChosenEntry(entryIds, record.getEntryId())) {
					continue;
				}
				closedRecords.add(record);
			}
			// This return still runs the finally block, so the run is logged without any locking.
			if (closedRecords.isEmpty()) {
				getStats().addInfo("no closed records. bizId = " + bizId);
				return;
			}
			// Each reopen record carries the opposite amount of its close record.
			List<BgControlRecord> reopenRecords = new ArrayList<>(closedRecords.size());
			for (BgControlRecord closed : closedRecords) {
				BgControlRecord reopen = closed.getClone();
				// A missing amount counts as zero. For example, a close record of 300 yields a
				// reopen record of -300.
				BigDecimal amount = closed.getAmount() == null ? BigDecimal.ZERO : closed.getAmount();
				reopen.setAmount(amount.negate());
				reopen.setOccType(BgControlRecord.OccupationType.REPOCC.getNumber());
				reopenRecords.add(reopen);
			}

			List<IControlParam> controlParams = BgControlRecord.createControlParam(getParameter(), reopenRecords);
			// Without params there is nothing to check, so neither the lock nor checkResult is
			// reached.
			if (controlParams == null || controlParams.isEmpty()) {
				return;
			}
			// Each param is marked as occupation, so the reopened amount is checked against the
			// balance like a new occupation.
			controlParams.forEach(f -> f.setControlType(ControlTypeEnum.OCCUPATION));
			Map<Long, BizModel> bizModelMap = BgControlUtils.buildBizModelMap(controlParams);
			BgControlData controlData = new BgControlData(true, null, null, getStats());
			controlData.setBizModels(bizModelMap);
			// Members are filled group by group, as buildParamMap splits the params.
			for (List<IControlParam> params : BgControlUtils.buildParamMap(controlParams).values()) {
				BgControlParamUtils.get().setParameter(getParameter()).fillMembers(controlData, params);
			}
			BgControlRuleUtils.getInterface().queryControlRule(controlData, controlParams);

			CalcBalance calcBalance = new CalcBalance(getParameter(), controlData, null);
			calcBalance.getControlParams().addAll(controlParams);
			calcBalance.builderMembersForReturn(bizModelMap, controlParams);

			ReopenCalc calc = new ReopenCalc(calcBalance, reopenRecords, closedRecords, bizModelMap);
			calc.setParameter(getParameter());
			calc.setStats(getStats());
			lock(calc);
			checkResult(getParameter());
		} finally {
			getStats().addInfo("end reopenBudget.");
			log.info(getStats().toString());
			BgControlLogUtils.finishInfo(getStats(), log);
		}
	}

	/**
	 * True when the entry list is empty or holds the id.
	 */
	protected boolean isChosenEntry(List<String> entryIds, String entryId) {
		// An empty list selects every entry. Otherwise the record's entry id must be non-empty and
		// listed: with ["7"], entry "7" is kept and a record without an entry id is not.
		return entryIds.isEmpty() || (StringUtils.isNotEmpty(entryId) && entryIds.contains(entryId));
	}
}
