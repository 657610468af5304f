package kd.epm.eb.control.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.BizOrgUnit;
import kd.epm.eb.common.utils.ModelUtils;
import kd.epm.eb.control.face.IBatchControlParameter;
import kd.epm.eb.control.face.IBudgetBalance;
import kd.epm.eb.control.face.IControlParam;
import kd.epm.eb.control.face.IControlParameter;
import kd.epm.eb.control.impl.model.BgControlData;
import kd.epm.eb.control.impl.model.BgControlScheme;
import kd.epm.eb.control.utils.BgControlProcessUtils;
import kd.epm.eb.control.utils.BgControlSchemeUtils;
import kd.epm.eb.control.utils.BgRegisterUtils;

/**
 * For bills of one entity, the model members each bill line maps to in one model (and business
 * model), with the occupation and execution amounts of the line.
 */
public class QueryMappingsImpl extends AbstractControlImpl {

	private static final Log log = LogFactory.getLog(QueryMappingsImpl.class);

	public QueryMappingsImpl(IControlParameter parameter) {
		super(parameter);
	}

	/**
	 * Bill id to its mapped lines; bills without lines in the model are left out.
	 */
	public Map<String, List<IBudgetBalance>> queryMappings() {
		Map<String, List<IBudgetBalance>> result = new LinkedHashMap<>(16);
		// Only batch parameters carry bill ids, so any other parameter gives an empty result.
		if (!(getParameter() instanceof IBatchControlParameter)) {
			return result;
		}
		IBatchControlParameter batch = (IBatchControlParameter) getParameter();
		String entityNumber = batch.getEntityNumber();
		BizModel bizModel = ModelUtils.getBizModel(batch.getBizModelId());
		if (bizModel == null) {
			return result;
		}
		// A business model id of null or 0 leaves the model's own control business model
		// unchanged.
		if (batch.getBussModelId() != null && batch.getBussModelId() != 0L) {
			bizModel.setControlBusModelId(batch.getBussModelId());
		}
		// The schemes are read once and shared by every bill of the batch.
		BgControlData schemeData = new BgControlData(bizModel, null, null, getStats());
		batch.setSchemes(BgControlSchemeUtils.query(schemeData, entityNumber, true, false));

		// The unit properties are read once, since every bill of the batch has the same entity.
		String[] unitProps = BgRegisterUtils.queryRegisterBizUnit(entityNumber);
		for (String bizId : batch.getBizIds()) {
			BatchControlParameter parameter = new BatchControlParameter();
			parameter.setNeedMappingData(true);
			parameter.setBizModelId(batch.getBizModelId());
			parameter.setBussModelId(batch.getBussModelId());
			// Each bill starts from its own copy, so one bill's run cannot shrink the schemes the
			// next bill sees.
			parameter.setSchemes(copySchemes(batch));
			parameter.setCalcParameter(new CalcBizIdParameter(entityNumber, bizId, null));
			parameter.getControlManager().setQueryBalance(true);
			// The bill's control process names the fields its occupation and execution amounts are read from.
			Object[] unit = BgRegisterUtils.getBizUnit(getStats(), parameter, unitProps);
			BgControlData processData = new BgControlData(false, (BizOrgUnit) unit[0], (Date) unit[1], getStats());
			BgControlProcessUtils.queryProcessSet(parameter, processData, getParentOrgIds(processData), getStats());
			// Both field sets are added so that the occupation and the execution amounts are read
			// for each line.
			parameter.getDataManager().getApplyFields().addAll(parameter.getDataManager().getOccApplyFields());
			parameter.getDataManager().getApplyFields().addAll(parameter.getDataManager().getExeApplyFields());
			Collection<IControlParam> params = new QueryBalanceImpl(parameter).queryDimenMember();
			// A bill whose dimension query gives null is left out, the same as a bill with no
			// lines.
			if (params == null) {
				continue;
			}
			List<IBudgetBalance> lines = new ArrayList<>(params.size());
			for (IControlParam param : params) {
				// Lines of another model key are dropped. The key covers the model and the
				// business model together.
				if (param.getBizModel() != null && param.getBizModel().getKey().equals(bizModel.getKey())) {
					lines.add(param);
				}
			}
			if (!lines.isEmpty()) {
				result.put(bizId, lines);
			}
		}
		log.info("budget-control-log : queryMappings size = " + result.size());
		return result;
	}

	/**
	 * A fresh map and lists for each bill, because a run drops schemes outside its process.
	 */
	private Map<String, Collection<BgControlScheme>> copySchemes(IBatchControlParameter batch) {
		Map<String, Collection<BgControlScheme>> copy = new LinkedHashMap<>(4);
		if (batch.getSchemes() != null) {
			batch.getSchemes().forEach((group, schemes) -> copy.put(group, new ArrayList<>(schemes)));
		}
		return copy;
	}
}
