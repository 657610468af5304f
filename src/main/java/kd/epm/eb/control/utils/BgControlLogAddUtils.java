/*
 * Turns control inputs into detail lines of the control log. Each method formats its text and
 * hands it to BgControlLogUtils.addDetail with its own log type. Each returns at once when stats
 * or its collection is null, so callers need no checks of their own.
 */
package kd.epm.eb.control.utils;

import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.control.eums.ControlLogTypeEnum;
import kd.epm.eb.control.face.IControlParam;
import kd.epm.eb.control.impl.model.WriteOffLog;

/**
 * Detail lines of the control log for models, bill lines and write-offs.
 */
public class BgControlLogAddUtils {

	private BgControlLogAddUtils() {
	}

	/**
	 * One line naming the models the bill was checked against.
	 */
	public static void addDetailModel(LogStats stats, Collection<BizModel> models) {
		if (stats == null || models == null) {
			return;
		}
		StringBuilder text = new StringBuilder();
		// Models are joined as "number - name" with "; " between them, for example "M1 - Main; M2
		// - Other". An empty collection still logs one line, with empty text.
		for (BizModel model : models) {
			if (text.length() > 0) {
				text.append("; ");
			}
			text.append(model.getNumber()).append(" - ").append(model.getName());
		}
		BgControlLogUtils.addDetail(stats, ControlLogTypeEnum.CONTROLMODEL, 0, null,
				ResManager.loadResFormat("预算体系：%1", "ControlLog_Model", "epm-eb-business", text.toString()), null, false);
	}

	/**
	 * One line per bill line: its model, budget account and org, amount and control type.
	 */
	public static void addDetailLogs(LogStats stats, boolean isMultiControl, Collection<IControlParam> controlParams, String entityNumber) {
		if (stats == null || controlParams == null) {
			return;
		}
		for (IControlParam param : controlParams) {
			StringBuilder text = new StringBuilder();
			// The model prefix is written only for a multi-model check. A line then reads "M1: ORG
			// / ACC = 100 (type)", and "ORG / ACC = 100 (type)" otherwise. A missing org or
			// account leaves its side empty.
			if (isMultiControl && param.getBizModel() != null) {
				text.append(param.getBizModel().getNumber()).append(": ");
			}
			Member org = param.getOrgUnit(true);
			Member account = param.getAccount(true);
			text.append(org == null ? "" : org.getNumber()).append(" / ").append(account == null ? "" : account.getNumber());
			text.append(" = ").append(param.getAmount());
			if (param.getControlType() != null) {
				text.append(" (").append(param.getControlType().getNumber()).append(")");
			}
			BgControlLogUtils.addDetail(stats, ControlLogTypeEnum.CONTROLMEMBER, 0, entityNumber, text.toString(), null, false);
		}
	}

	/**
	 * One line per write-off against a source bill.
	 */
	public static void addWriteOffLogs(LogStats stats, Long writeOffId, List<WriteOffLog> logs) {
		if (stats == null || logs == null) {
			return;
		}
		for (WriteOffLog log : logs) {
			// Each line carries the scheme id, the source bill, its id, entry and value fields,
			// the target apply field, Occupation or Execute, and the number of lines built.
			String text = ResManager.loadResFormat("核销方案%1：%2（%3，%4，%5 -> %6，%7）%8条", "ControlLog_WriteOff", "epm-eb-business",
					writeOffId, log.getSourceEntityNumber(), log.getSourceIdProp(), log.getEntryIdProp(), log.getValueProp(),
					log.getTargetApplyProp(), log.isOccupation() ? "Occupation" : "Execute", log.getControlParams().size());
			BgControlLogUtils.addDetail(stats, ControlLogTypeEnum.CONTROLWRITEOFF, 0, null, text, null, false);
		}
	}
}
