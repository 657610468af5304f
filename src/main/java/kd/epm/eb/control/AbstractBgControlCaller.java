/*
 * Base class for budget-control callers that checks incoming business data and records control
 * operations. The checkBizParam overloads report bad input through ControlException, and
 * isReleaseByEntry decides from the first bill map whether an entry-level release is requested.
 * The public writeControlLog overloads take the entity number, bill id and bill number from a
 * parameter object or from the first map. They then hand off to a private overload that fills in a
 * missing bill number and inserts one log row in its own transaction, returning the generated id
 * or 0.
 */
package kd.epm.eb.control;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.servicehelper.DBServiceHelper;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.resource.ControlException;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.control.face.IControlParameter;

/**
 * 预算管控调用实现
 */
public abstract class AbstractBgControlCaller implements IBgControlCaller {


	/**
	 * Entity number and bill id are checked separately, so each missing value gets its own error.
	 */
	protected void checkBizParam(String entityNumber,
								 String bizId) {
		if (StringUtils.isEmpty(entityNumber)) {
			ControlException.errorBizEntityNumber();
		}
		if (StringUtils.isEmpty(bizId)) {
			ControlException.errorBizId();
		}
	}


	/**
	 * 校验业务数据
	 *
	 * @param bizObj
	 */
	protected void checkBizParam(DynamicObject bizObj) {
		if (bizObj == null
				|| bizObj.getDataEntityType() == null) {
			ControlException.errorDynamicObject();
		}
	}


	/**
	 * 校验业务数据
	 *
	 * @param bizObjs
	 */
	protected void checkBizParam(DynamicObject[] bizObjs) {
		// A null or empty array is reported first, then each element gets the single-object check.
		if (bizObjs == null
				|| bizObjs.length == 0) {
			ControlException.errorDynamicObject();
		}
		for (DynamicObject obj : bizObjs) {
			checkBizParam(obj);
		}
	}

	/**
	 * 校验操作
	 *
	 * @param operation
	 */
	protected void checkBizParam(String operation) {
		if (StringUtils.isEmpty(operation)) {
			ControlException.errorOperation();
		}
	}


	/**
	 * 校验业务数据
	 *
	 * @param bizObjMaps
	 */
	protected void checkBizParam(List<Map<String, Object>> bizObjMaps) {
		if (bizObjMaps == null || bizObjMaps.isEmpty()) {
			ControlException.errorDynamicObject();
		}
		// Only key presence is checked: a map needs "id", either "number" or "billno", and
		// "bostype", even if the values are null.
		for (Map<String, Object> bizObjMap : bizObjMaps) {
			if (!bizObjMap.containsKey("id")) {
				ControlException.errorBizId();
			}
			if (!bizObjMap.containsKey("number") && !bizObjMap.containsKey("billno")) {
				ControlException.errorBizNumber();
			}
			if (!bizObjMap.containsKey("bostype")) {
				ControlException.errorBizEntityNumber();
			}
		}
	}


	/**
	 * 判断是否释放分录
	 * @param bizObjMaps
	 * @return
	 */
	protected Boolean isReleaseByEntry(List<Map<String, Object>> bizObjMaps){
		//校验
		checkBizParam(bizObjMaps);
		// Only the first map decides the result, so all maps are expected to use the same entry
		// mode.
		Map<String, Object> bizObjMap = bizObjMaps.get(0);
		// An entryId that is present but blank after trimming, e.g. "  ", is reported as an
		// invalid entry parameter.
		if(bizObjMap.get("entryId")!=null &&"".equals(bizObjMap.get("entryId").toString().trim())){
			ControlException.errorParamEntryId();
		}
		// For example, entryId 123 gives true, while a missing or null entryId gives false.
		return bizObjMap.containsKey("entryId") && bizObjMap.get("entryId")!=null && !"".equals(bizObjMap.get("entryId").toString()) ;
	}


	/**
	 * 记录预算操作日志
	 * @param parameter
	 * @param operation
	 */
	protected long writeControlLog(IControlParameter parameter, String operation) {
		if (parameter == null) {
			return 0;
		}
		String entityNumber = parameter.getEntityNumber();
		String bizId = parameter.getBizId();
		String billNumber = parameter.getBizNumber();
		// Only a null operation falls back to the parameter's own operation; an empty string is
		// passed on and stops logging later.
		if (operation == null) {
			operation = parameter.getOperation();
		}
		return writeControlLog(parameter, entityNumber, bizId, billNumber, operation);
	}


	protected long writeControlLog(IControlParameter parameter, List<Map<String, Object>> bizObjMaps, String operation) {
		if (bizObjMaps == null || bizObjMaps.isEmpty()) {
			ControlException.errorDynamicObject();
			return 0;
		}
		// The values are cast to String, so callers must store bostype, id and number/billno as
		// strings. "number" wins, with "billno" used when it is empty.
		Map<String, Object> bizObjMap = bizObjMaps.get(0);
		String entityNumber = (String) bizObjMap.get("bostype");
		String bizId = (String) bizObjMap.get("id");
		String billNumber = (String) bizObjMap.get("number");
		if (StringUtils.isEmpty(billNumber)) {
			billNumber = (String) bizObjMap.get("billno");
		}
		return writeControlLog(parameter, entityNumber, bizId, billNumber, operation);
	}

	private long writeControlLog(IControlParameter parameter, String entityNumber, String bizId, String billNumber, String operation) {
		long globalId = 0;
		if (StringUtils.isEmpty(entityNumber)
				|| StringUtils.isEmpty(bizId)) {
			ControlException.errorDynamicObject();
			return 0;
		}
		// An empty operation skips logging silently, unlike a missing entity number or bill id,
		// which is reported.
		if (StringUtils.isEmpty(operation)) {
			return 0;
		}
		// With no bill number, the newest number logged earlier for the same entity and bill id is
		// reused. Rows whose number equals the id are skipped because they hold the id fallback
		// below.
		if(StringUtils.isEmpty(billNumber)){
			SqlBuilder sql = new SqlBuilder();
			sql.append("select fbillnumber from t_eb_bgcontroloperlog ");
			sql.append("where fentitynumber = ? and fbillid = ? and fbillid <> fbillnumber order by fcreatedate desc",
					new Object[]{entityNumber, bizId});
			try (DataSet ds = DB.queryDataSet("querybillnumber", BgBaseConstant.epm, sql)) {
				if(ds.hasNext()){
					billNumber = ds.next().getString("fbillnumber");
				}
			}
		}
		if (StringUtils.isEmpty(billNumber)) {
			billNumber = bizId;
		}
		// If the log table does not exist, no id is generated and 0 is returned.
		boolean hasControlLog = DB.exitsTable(BgBaseConstant.epm, "t_eb_bgcontroloperlog");
		if (hasControlLog) {
			globalId = DBServiceHelper.genGlobalLongId();
			// 独立事物必须写日志
			try (TXHandle tx = TX.requiresNew("eb/AbstractBgControlCaller/writeControlLog")) {
				// The insert runs in a new transaction, so the log row does not depend on the
				// caller's transaction. On failure it is marked for rollback and the exception is
				// rethrown.
				try {
					// The create date is the current time, fparams is stored as '0' and fisshow as
					// '1'.
					DB.execute(BgBaseConstant.epm,
							"insert into t_eb_bgcontroloperlog (fid, " +
									"fentitynumber, " +
									"fbillid, " +
									"fbillnumber, " +
									"fcreatedate, " +
									"foperation, " +
									"fparams, " +
									"fisshow) values (?,?,?,?,?,?,?,?)",
							new Object[]{globalId
									, entityNumber
									, bizId
									, billNumber
									, new Date(System.currentTimeMillis())
									, operation
									, Character.valueOf('0')
									, Character.valueOf('1')});
					// The id is handed back to the parameter only after the insert succeeds.
					if (parameter != null) {
						parameter.setGlobalId(globalId);
					}
				} catch (Exception e) {
					tx.markRollback();
					throw e;
				}
			}
		}
		return globalId;
	}

}
