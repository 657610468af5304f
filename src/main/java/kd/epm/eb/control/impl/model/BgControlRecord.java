/*
 * Builds and converts budget control records that hold an amount, business ids, one member per
 * model dimension and the requesting organisation and account. createFromControlParam copies a
 * control parameter into a record, and createControlParam turns records back into parameters. On
 * the way back it fills the control-mode members from the cached scenario start version. getObject
 * maps a record onto an eb_bgcontrolrecord entity. The key methods need a biz model with
 * dimensions set first. They compute their keys once and keep them in fields, so members changed
 * after the first call are not reflected.
 */
package kd.epm.eb.control.impl.model;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.MultiLangEnumBridge;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.resource.ControlException;
import kd.epm.eb.common.utils.BgDimensionServiceHelper;
import kd.epm.eb.common.utils.CacheServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.control.face.IControlAmount;
import kd.epm.eb.control.face.IControlParam;
import kd.epm.eb.control.face.IControlParameter;
import kd.epm.eb.control.utils.BgControlRecordUtils;
import kd.epm.eb.control.utils.BgControlUtils;
import kd.epm.eb.control.utils.BgPeriodUtils;

public class BgControlRecord extends AbstractBgControlRecord implements IControlAmount {

	private static final long serialVersionUID = -3965131344663949608L;

	/**
	 * Each constant pairs the short code returned by getNumber with a multilingual display name.
	 */
	public enum OccupationType {
		INITOCC("initocc", new MultiLangEnumBridge("初始占用", "BgControlRecord_1",
				"epm-eb-business")),REVOCC("revocc", new MultiLangEnumBridge("补充占用", "BgControlRecord_2",
				"epm-eb-business")),WOOCC("woocc", new MultiLangEnumBridge("冲销占用", "BgControlRecord_3",
				"epm-eb-business")),CLSOCC("clsocc", new MultiLangEnumBridge("关闭占用", "BgControlRecord_4",
				"epm-eb-business")),REPOCC("repocc", new MultiLangEnumBridge("重启占用", "BgControlRecord_5",
				"epm-eb-business")),EXECUTE("execute", new MultiLangEnumBridge("执行", "BgControlRecord_6",
				"epm-eb-business")),REVEXEC("revexec", new MultiLangEnumBridge("补充执行", "BgControlRecord_8",
				"epm-eb-business"));
		private String number;
		private MultiLangEnumBridge name;
		OccupationType(String number, MultiLangEnumBridge name){
			this.number = number;
			this.name = name;
		}
		public String getNumber() {return number;}
	}

	/**
	 * Copies through clone() and then sets the current biz model on the copy, so the copy refers
	 * to the same model object.
	 */
	public BgControlRecord getClone() {
		BgControlRecord newobj = (BgControlRecord) clone();
		newobj.setBizModel(getBizModel());
		return newobj;
	}

	public static BgControlRecord createFromControlParam(IControlParam controlParam, String entityNumber,
			Collection<Dimension> dimensions, Date createTime, String operation) {
		// Same as the six-argument overload, but with no occupation period.
		return createFromControlParam(controlParam, entityNumber, dimensions, createTime, operation, null);
	}

	public static BgControlRecord createFromControlParam(IControlParam controlParam, String entityNumber,
			Collection<Dimension> dimensions, Date createTime, String operation, Member occPeriod) {
		// Returns null instead of throwing when the parameter, entity number or dimension list is
		// missing or empty, so callers must check for null.
		if (controlParam == null || StringUtils.isEmpty(entityNumber) || dimensions == null || dimensions.isEmpty()) {
			return null;
		}
		BgControlRecord record = new BgControlRecord();
		record.setEntityNumber(entityNumber);
		record.setCreateTime(createTime);
		record.setBizModel(controlParam.getBizModel());
		record.setEntityNumber(entityNumber);
		record.setBizId(controlParam.getBizId());
		record.setBizNumber(controlParam.getBizNumber());
		record.setOperation(operation);
		record.setAmount(controlParam.getAmount());
		// Only the setting's id is stored, and controlParam.getSetting() is dereferenced directly,
		// so the parameter must carry a setting.
		record.setSetting(controlParam.getSetting().getId());
		record.setRefBizId(controlParam.getRefBizId());
		record.setEntryId(controlParam.getEntryId());
		record.setOccPeriod(occPeriod);
		record.setOnlyCheck(controlParam.isOnlyCheck());
		// Stores the parameter's budget-side member (first argument false) for each dimension of
		// the given collection.
		for (Dimension dimension : dimensions) {
			record.setMember(controlParam.getMember(false, dimension.getNumber()));

		}

		// Built from the same dimensions as the loop above, so it links each stored budget member
		// id to its control member id.
		record.setBgMemberJson(getBudgetMemberJson(controlParam, dimensions));
		record.setReqOrgUnit(controlParam.getReqMember(SysDimensionEnum.Entity.getNumber()));
		record.setReqAccount(controlParam.getReqMember(SysDimensionEnum.Account.getNumber()));
		// 计量维
		Member metric = controlParam.getMember(false, SysDimensionEnum.Metric.getNumber());
		// The metric member is set here as well, so a record gets it even when Metric is not in
		// the dimensions passed in.
		if (metric != null) {
			record.setMember(metric);
		}
		// Ties the record to the current request's trace id; new records start as CONFIRM.
		record.setRequestId(RequestContext.get().getTraceId());
		record.setStatus(Status.CONFIRM);

		JSONObject reqObj = controlParam.getReqObj();
		// Copies the base-data type and id of the requesting entity and account from the request
		// object when those keys are present.
		if (reqObj != null && reqObj.containsKey(SysDimensionEnum.Entity.getNumber())) {
			JSONObject entityObj = reqObj.getJSONObject(SysDimensionEnum.Entity.getNumber());
			record.setReqEntBaseData(entityObj.getString("metaType"));
			record.setReqEntId(entityObj.getLong("id"));
		}

		if (reqObj != null && reqObj.containsKey(SysDimensionEnum.Account.getNumber())) {
			JSONObject entityObj = reqObj.getJSONObject(SysDimensionEnum.Account.getNumber());
			record.setReqAccBasedata(entityObj.getString("metaType"));
			record.setReqAccId(entityObj.getLong("id"));
		}

		return record;
	}

	/**
	 * Returns a JSON object for Entity, Account and user-defined dimensions. Each key is the
	 * budget member id and each value is the control member id, or the budget id again when there
	 * is no control member. For example, budget member 101 with control member 100 gives
	 * {"101":"100"}, and 101 alone gives {"101":"101"}. Every such dimension must have a budget
	 * member, and a repeated budget id keeps the last value.
	 */
	public static String getBudgetMemberJson(IControlParam controlParam, Collection<Dimension> dimensions) {
		// 保存原先的预算组织、预算科目信息，
		JSONObject bgMemberJson = new JSONObject();
		for (Dimension dimension : dimensions) {
			if (SysDimensionEnum.Entity.getNumber().equals(dimension.getNumber())
					|| SysDimensionEnum.Account.getNumber().equals(dimension.getNumber())
					|| BgDimensionServiceHelper.hasUserDefinedDimension(dimension)) {
				if (controlParam.getMember(true, dimension.getNumber()) != null) {
					bgMemberJson.put(controlParam.getMember(false, dimension.getNumber()).getId().toString(),
							controlParam.getMember(true, dimension.getNumber()).getId().toString());
				} else {
					bgMemberJson.put(controlParam.getMember(false, dimension.getNumber()).getId().toString(),
							controlParam.getMember(false, dimension.getNumber()).getId().toString());
				}
			}
		}
		return bgMemberJson.toJSONString();
	}

	/**
	 * Rebuilds one control parameter per record, in record order. Budget members come from the
	 * record. Control members come from the cached start version or from the bgMemberJson mapping,
	 * and the method throws KDBizException when a record's model is missing from the cache.
	 */
	public static List<IControlParam> createControlParam(IControlParameter controlParameter,
			List<BgControlRecord> controlRecords) {
		List<IControlParam> controlParams = new ArrayList<>(controlRecords.size());

		// Indexes the cached models by BizModel.getKey(model id, start version's bussmodel.id),
		// using 0 when there is no start version; this is the key looked up for each record below.
		Collection<BizModel> allModels = CacheServiceHelper.queryCacheByScenVerNoTime();
		Map<Long, BizModel> bizModelMap = new HashMap<>(16);
		if (allModels != null) {
			allModels.forEach(f -> {
				BizModel model = bizModelMap.put(BizModel.getKey(f.getId(),
						f.getStartVersion() == null ? 0 : f.getStartVersion().getLong("bussmodel.id")), f);
			});
		}

		JSONObject bgMemberJson = null;
		// Caches one model cache helper per model id, so records of the same model share a single
		// getOrCreate lookup.
		Map<Long, IModelCacheHelper> cachehelper = new HashMap<>(1);
		for (BgControlRecord controlRecord : controlRecords) {
			// Resets the parsed map to null for a record without JSON, so a previous record's
			// mapping is never reused.
			if (StringUtils.isNotEmpty(controlRecord.getBgMemberJson())) {
				bgMemberJson = JSONObject.parseObject(controlRecord.getBgMemberJson());
			} else {
				bgMemberJson = null;
			}
			BizModel bizModel = controlRecord.getBizModel();
			IControlParam controlParam = new ControlParam(); // 模型,场景+模型
			controlParam.setBizModel(bizModel);
			controlParam.setAmount(controlRecord.getAmount());
			// 执行量默认与占用一致
			controlParam.setAmend(controlRecord.getAmount());
			controlParam.setBizNumber(controlRecord.getBizNumber());
			controlParam.setBizId(controlRecord.getBizId());
			controlParam.setRefBizId(controlRecord.getRefBizId());
			controlParam.setEntityNumber(controlRecord.getEntityNumber());
			List<Dimension> dimensions = bizModel.getDimensions();
			// Budget members must be set before parseBizTime, which reads the business time from
			// this parameter.
			for (Dimension dimension : dimensions) {
				controlParam.setMember(false, controlRecord.getMember(dimension)); // 预算成员
			}
			Date bizTime = BgPeriodUtils.parseBizTime(controlParam);
			controlParam.setBizTime(bizTime);
			// 补充参数
			if (bizModelMap == null || bizModelMap.get(bizModel.getKey()) == null) {
				throw new KDBizException(ResManager.loadKDString("未找到控制版本信息。", "BgControlRecord_7",
						"epm-eb-business", new Object[] {}));
			}
			// The start version of the cached model supplies the audit trail, data type and
			// version members below.
			DynamicObject controlVersion = bizModelMap.get(bizModel.getKey()).getStartVersion();
			IModelCacheHelper modelCache = cachehelper.get(bizModel.getId());
			if (modelCache == null) {
				modelCache = ModelCacheContext.getOrCreate(bizModel.getId());
				cachehelper.put(bizModel.getId(), modelCache);
			}
			for (Dimension dimension : dimensions) {
				Member member = null;
				// Uses the start version's audit trail when its id is non-null and non-zero;
				// otherwise falls back to a member named ATTotal with a null id.
				if (SysDimensionEnum.AuditTrail.getNumber().equals(dimension.getNumber())) {
					if (controlVersion != null) {
						Long atId = (Long) controlVersion.get("audittrail.id");
						if (atId != null && atId != 0) {
							member = new Member(atId, (String) controlVersion.get("audittrail.name"),
									(String) controlVersion.get("audittrail.number"));
							member.setDimension(dimension);
							controlParam.setMember(true, member); // 控制模式
						}
					}
					if (member == null) {
						member = new Member(null, "ATTotal", "ATTotal");
						member.setDimension(dimension);
						controlParam.setMember(true, member);
					}
				} else if (SysDimensionEnum.ChangeType.getNumber().equals(dimension.getNumber())) {
					member = new Member(null, "CurrentPeriod", "CurrentPeriod");
					member.setDimension(dimension);
					controlParam.setMember(true, member);
					member = new Member(null, "Occupation", "Occupation");
					member.setDimension(dimension);
					controlParam.setMember(false, member);
				} else if (SysDimensionEnum.DataType.getNumber().equals(dimension.getNumber())) {
					// Data type is taken from the start version only when that entity type has a
					// datatype property and the id is non-zero; otherwise Budget is used. Only the
					// control side is set.
					member = null;
					if (controlVersion != null
							&& controlVersion.getDataEntityType().getProperties().containsKey("datatype")) {
						Long dtId = (Long) controlVersion.get("datatype.id");
						if (dtId != null && dtId != 0) {
							member = new Member(dtId, (String) controlVersion.get("datatype.name"),
									(String) controlVersion.get("datatype.number"));
						}
					}
					if (member == null) {
						member = new Member(null, "Budget", "Budget");
					}
					member.setDimension(dimension);
					controlParam.setMember(true, member);
				} else if (SysDimensionEnum.InternalCompany.getNumber().equals(dimension.getNumber())) {
					// The same ICNone member object is used for both control and budget sides.
					member = new Member(null, "ICNone", "ICNone");
					member.setDimension(dimension);
					controlParam.setMember(true, member);
					controlParam.setMember(false, member);
				} else if (SysDimensionEnum.Version.getNumber().equals(dimension.getNumber())) {
					if (controlVersion != null) {
						Member version = new Member((Long) controlVersion.get("version.id"),
								(String) controlVersion.get("version.name"),
								(String) controlVersion.get("version.number"));
						version.setDimension(dimension);
						controlParam.setMember(true, version); // 控制模式
						version = new Member((Long) controlVersion.get("acversion.id"),
								(String) controlVersion.get("acversion.name"),
								(String) controlVersion.get("acversion.number"));
						version.setDimension(dimension);
						controlParam.setMember(false, version); // 预算成员
					}
				} else if (SysDimensionEnum.Entity.getNumber().equals(dimension.getNumber())
						|| SysDimensionEnum.Account.getNumber().equals(dimension.getNumber())
						|| BgDimensionServiceHelper.hasUserDefinedDimension(dimension)) {
					// Looks up the record member's id in bgMemberJson and resolves the mapped id
					// in any view of the control business model. When the record has no JSON, the
					// id is not mapped, or no member is found, the record's own member is used.
					if (StringUtils.isNotEmpty(controlRecord.getBgMemberJson())) {
						Long memberId = controlRecord.getMember(dimension).getId();

						if (bgMemberJson != null && bgMemberJson.containsKey(String.valueOf(memberId))) {
							// 定位源成员
							kd.epm.eb.common.cache.impl.Member _member = modelCache.getMemberByAnyView(
									bizModel.getControlBusModelId(), dimension.getNumber(),
									IDUtils.toLong(bgMemberJson.getString(String.valueOf(memberId))));
							if (_member != null) {
								Member m = Member.loadFormCache(_member);
								m.setDimension(dimension);
								controlParam.setMember(true, m); // 控制模式
							} else {
								controlParam.setMember(true, controlRecord.getMember(dimension)); // 控制模式
							}
						} else {
							controlParam.setMember(true, controlRecord.getMember(dimension)); // 控制模式
						}
					} else {
						controlParam.setMember(true, controlRecord.getMember(dimension)); // 控制模式
					}
				} else {
					controlParam.setMember(true, controlRecord.getMember(dimension)); // 控制模式
				}

			}

			controlParams.add(controlParam);
		}
		return controlParams;

	}

	/**
	 * Returns a clone that keeps all fields except the create time and operation; a null record
	 * gives null.
	 */
	public static BgControlRecord createFromControlParam(BgControlRecord bgControlRecord, Date createTime,
			String operation) {
		if (bgControlRecord == null) {
			return null;
		}
		BgControlRecord record = bgControlRecord.getClone();
		record.setCreateTime(createTime);
		record.setOperation(operation);
		return record;
	}

	/**
	 * Each call generates a new global id, so calling it twice for one record yields two entities
	 * with different ids.
	 */
	public DynamicObject getObject() {
		DynamicObject obj = new DynamicObject(MetadataServiceHelper.getDataEntityType("eb_bgcontrolrecord"));
		obj.set("id", DBServiceHelper.genGlobalLongId());
		obj.set("entitynumber", getEntityNumber());
		obj.set("bizid", getBizId());
		obj.set("biznumber", getBizNumber());
		obj.set("amount", getAmount());
		obj.set("creator", getCreator());
		obj.set("createtime", getCreateTime());
		obj.set("operation", getOperation());
		// A missing setting or occupation period is written as 0.
		obj.set("settingid", (getSetting() != null ? getSetting() : 0));
		obj.set("occperiod", getOccPeriod() != null ? getOccPeriodId() : 0);
		obj.set("model", getBizModel().getId());
		obj.set("reqorgunit", getReqOrgUnitId());
		obj.set("reqaccount", getReqAccountId());
		// User-defined dimensions are written to the field named by getEBUserDefined and skipped
		// when that is null. Other dimensions use the field mapped from the dimension number by
		// getRecordProps. A member is needed for every dimension that is written.
		for (Dimension dimension : getBizModel().getDimensions()) {
			if (BgDimensionServiceHelper.hasUserDefinedDimension(dimension)) {
				String userDefined = BgControlUtils.getEBUserDefined(dimension);
				if (userDefined != null) {
					obj.set(userDefined, getMember(dimension).getId());
				}
			} else {
				obj.set(BgControlRecordUtils.getRecordProps().get(dimension.getNumber()), getMember(dimension).getId());
			}
		}
		obj.set("occtype", getOccType());
		obj.set("bgmemberjson", getBgMemberJson());
		obj.set("refbizid", getRefBizId());
		obj.set("entryid", getEntryId());
		obj.set("requestId", getRequestId());
		obj.set("status", getStatus());
		obj.set("writeofftype", getWriteOffType());
		obj.set("refentryid", getRefEntryId());
		obj.set("serialtextjson", getSerialJson());
		return obj;
	}

	/**
	 * Lazily computed keys, one with and one without the period member; once set they are never
	 * cleared.
	 */
	private String memberKey = null;
	private String memberKeyIgnPeriod = null;

	/**
	 * 获取控制成员
	 * 
	 * @param ignPeriod 是否忽略期间成员
	 */
	public String getMemberKey(boolean ignPeriod) {

		// Reports an error through ControlException.errorBizModel when the model or its dimensions
		// are missing.
		if (getBizModel() == null || getBizModel().getDimensions() == null || getBizModel().getDimensions().isEmpty()) {
			ControlException.errorBizModel();
		}
		if (ignPeriod) {
			if (memberKeyIgnPeriod == null) {
				memberKeyIgnPeriod = BgControlUtils.getMemberKey(this, false, true, getBizModel().getDimensions());
			}
			return memberKeyIgnPeriod;
		} else {
			if (memberKey == null) {
				memberKey = BgControlUtils.getMemberKey(this, false, false, getBizModel().getDimensions());
			}
			return memberKey;
		}
	}

	public String getMemberKey() {
		return getMemberKey(false);
	}

	@Override
	public String getReqKey() {
		// Joins the requesting org unit id and account id with "!", so ids 10 and 20 give "10!20".
		return getReqOrgUnitId() + "!" + getReqAccountId();
	}

	@Override
	public Member getReqOrgUnitOcc() {
		return getReqOrgUnit();
	}

	@Override
	public Member getReqAccountOcc() {
		return getReqAccount();
	}

	/**
	 * Cached result of getMemberKeyByIgnChangeType, computed on the first call only.
	 */
	private String dataKey = null;

	/**
	 * 获取排除变动类型的成员
	 */
	public String getMemberKeyByIgnChangeType() {

		if (getBizModel() == null || getBizModel().getDimensions() == null || getBizModel().getDimensions().isEmpty()) {
			ControlException.errorBizModel();
		}
		if (dataKey == null) {
			// Passes true for both flags, unlike getMemberKey, which passes false first.
			dataKey = BgControlUtils.getMemberKey(this, true, true, getBizModel().getDimensions());
		}
		return dataKey;
	}

	/**
	 * A flag set and read by callers; it is not written by getObject.
	 */
	private boolean isRemove = false;

	public void setRemove(boolean isRemove) {
		this.isRemove = isRemove;
	}

	public boolean isRemove() {
		return this.isRemove;
	}

	/**
	 * Copied from the control parameter in createFromControlParam.
	 */
	private boolean isOnlyCheck = false;

	public void setOnlyCheck(boolean isOnlyCheck) {
		this.isOnlyCheck = isOnlyCheck;
	}

	public boolean isOnlyCheck() {
		return this.isOnlyCheck;
	}

	@Override
	public boolean isOccupation() {
		return false;
	}

	@Override
	public BigDecimal getOccValue() {
		// The occupied value is the record's amount.
		return getAmount();
	}

	/**
	 * A replacement amount kept apart from amount; it stays null until setNewAmount is called.
	 */
	private BigDecimal newAmount = null;

	/**
	 * 设置新的值
	 * 
	 * @param newAmount
	 */
	public void setNewAmount(BigDecimal newAmount) {
		this.newAmount = newAmount;
	}

	/**
	 * 获取新的值
	 */
	public BigDecimal getNewAmount() {
		return this.newAmount;
	}

	@Override
	public Member getMember(boolean isBudget, String dimensionNumber) {
		Member member = getMember(dimensionNumber);
		if (member != null && getBizModel() != null) {
			member.setDimension(getBizModel().getDimension(dimensionNumber));
			Long modelId = getBizModel().getId();
			IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
			Long viewId = modelCacheHelper.getViewByBusModelAndDimNumber(getBizModel().getControlBusModelId(),
					dimensionNumber);
			kd.epm.eb.common.cache.impl.Member _m = modelCacheHelper.getMember(dimensionNumber, viewId,
					member.getNumber());
			if (_m != null) {
				member.setLongNumber(_m.getLongNumber());
			}
		}

		return member;
	}

	/**
	 * Cached on the first call, so the members map of later calls is ignored.
	 */
	private Set<String> parentMemberkeyByBudget = null;

	/**
	 * 获取排除预算维后的上级占用键值
	 */
	@Override
	public Set<String> getParentMemberkeyByBudget(Map<Long, Set<String>> members) {
		if (parentMemberkeyByBudget == null) {
			parentMemberkeyByBudget = BgControlUtils.getParentMemberKey(this, true, false, false,
					getBizModel().getDimensions(), members);

			// Removes this record's own full member key, so only keys other than its own remain.
			parentMemberkeyByBudget.remove(getMemberKey());
		}
		return parentMemberkeyByBudget;
	}

	/**
	 * True when the change type member's number is Occupation; the record must have a change type
	 * member.
	 */
	public Boolean isOcc() {
		String changeType = getMember(SysDimensionEnum.ChangeType.getNumber()).getNumber();
		return "Occupation".equals(changeType) ? true : false;
	}

	public Boolean isExe() {
		String changeType = getMember(SysDimensionEnum.ChangeType.getNumber()).getNumber();
		return "Execute".equals(changeType) ? true : false;
	}

	/**
	 * true checks for Occupation and false checks for Execute.
	 */
	public Boolean isOccExe(Boolean isOccOrExe) {
		String changeType = getMember(SysDimensionEnum.ChangeType.getNumber()).getNumber();
		return isOccOrExe ? "Occupation".equals(changeType) : "Execute".equals(changeType);
	}

	/**
	 * String codes written to the status field; createFromControlParam sets CONFIRM.
	 */
	public static class Status {

		public static final String NORMAL = "1";

		public static final String CONFIRM = "2";

		public static final String DEL = "3";

	}

}
