/*
 * Turns the rows of a bill (one map of field values per row) into budget-control parameters for
 * the model named by the control scheme, then enriches those parameters in a fixed pipeline. An
 * instance carries the control parameter and scheme, set through chained setters, and every step
 * reads them. builderParams builds one parameter per row with default budget-side and actual-side
 * members, then resolves organization and item records in bulk. It applies the white-list and
 * free-state flags, validates and maps members against the model, loads control rules, period
 * members and process state, and can finally merge rows that share keys. Missing members are
 * gathered and reported as one message.
 */
package kd.epm.eb.control.utils;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.control.BgControlCache;
import kd.epm.eb.common.ebcommon.common.Pair;
import kd.epm.eb.common.enums.BgControlPeriodTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.BizOrgUnit;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.resource.ControlException;
import kd.epm.eb.common.resource.ResourceUtils;
import kd.epm.eb.common.utils.BgDimensionServiceHelper;
import kd.epm.eb.common.utils.CalendarHelper;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.DynamicObjectUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.MemberServiceHelper;
import kd.epm.eb.common.utils.OrgUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.control.Centralized;
import kd.epm.eb.control.eums.ControlTypeEnum;
import kd.epm.eb.control.face.IControlParam;
import kd.epm.eb.control.face.IControlParameter;
import kd.epm.eb.control.impl.CalcMemberParameter;
import kd.epm.eb.control.impl.model.BgControlData;
import kd.epm.eb.control.impl.model.BgControlScheme;
import kd.epm.eb.control.impl.model.BgItemMapping;
import kd.epm.eb.control.impl.model.BgItemMappingMember;
import kd.epm.eb.control.impl.model.ControlParam;

/**
 * 
 * 加载模型相关信息
 * 
 */
public class BgControlParamUtils {

	private static final Log log = LogFactory.getLog(BgControlParamUtils.class);


	// 控制参数
	private IControlParameter parameter = null;

	/**
	 * Must be set before builderParams runs. builderParams returns an empty list while it is null,
	 * but other public entry points such as fillMembers and fillPeriodMembers read it without
	 * checking.
	 */
	public BgControlParamUtils setParameter(IControlParameter parameter) {
		this.parameter = parameter;
		return this;
	}

	public IControlParameter getParameter() {
		return parameter;
	}

	// 控制方案
	private BgControlScheme scheme = null;

	/**
	 * The scheme supplies the model key used by getBizModel, the metric member, the dimension
	 * mappings and the detail id used in the missing-member message. With no scheme, getBizModel
	 * yields null and mappingMember does nothing.
	 */
	public BgControlParamUtils setScheme(BgControlScheme scheme) {
		this.scheme = scheme;
		return this;
	}

	public BgControlScheme getScheme() {
		return scheme;
	}


	/**
	 * 创建加载数据方法
	 * @return
	 */
	public static BgControlParamUtils get() {
		// Each call yields a new instance, so the parameter and scheme set on it belong to that
		// one chain of calls only.
		return new BgControlParamUtils();
	}


	/**
	 * 获取对应要控制模型信息
	 * @param controlData
	 * @return
	 */
	private BizModel getBizModel(BgControlData controlData) {
		// Looks the model up in the control data's model map by the scheme's model key. Returns
		// null when the data, its map, the scheme or the key is missing, or when the key has no
		// entry.
		if (controlData != null && controlData.getBizModels() != null
				&& getScheme() != null && getScheme().getBizModelKey() != null) {
			return controlData.getBizModels().get(getScheme().getBizModelKey());
		}
		return null;
	}


	/**
	 * 解析传入的控制数据，封装为控制参数
	 * @param controlData
	 * @param props
	 * @param propsMap
	 * @return
	 */
	public Collection<IControlParam> builderParams(BgControlData controlData, Map<String, String> props, List<Map<String, Object>> propsMap) {
		// An absent parameter, absent data or an empty row list yields a new empty list before any
		// stats are written.
		if (getParameter() == null || controlData == null ||
				propsMap == null || propsMap.isEmpty()) {
			return new ArrayList<>();
		}

		controlData.getStats().add("begin-builderParams");
		boolean isNeedLog = BgControlLogUtils.isNeedLog();
		// Each row gives at most one parameter, and a null from createControlParam drops the row.
		// Every kept parameter receives the same log flag, read once here.
		List<IControlParam> controlParams = new ArrayList<>(propsMap.size());
		for (Map<String, Object> values : propsMap) {
			IControlParam param = createControlParam(controlData, props, values);
			if (param != null) {
				param.setNeedLog(isNeedLog);
				controlParams.add(param);
			}
		}

		// The later stages all change the same list in place, and fillMembers may remove entries
		// from it, so the stages after it only see the rows that survived member validation.
		controlData.getStats().add("begin-buildObject");
		buildObject(controlParams);
		controlData.getStats().add("end-buildObject");

		controlData.getStats().add("begin-whiteBillControl");
		whiteBillControl(controlData.getStats(), getScheme(), controlParams);
		controlData.getStats().add("end-whiteBillControl");

		// 判断是否为自由态
		controlData.getStats().add("begin-isFreeType");
		isFreeType(controlParams, controlData);
		controlData.getStats().add("end-isFreeType");

		// 获取成员相关信息，并关联到控制参数
		controlData.getStats().add("begin-fillMembers");
		fillMembers(controlData, controlParams);
		controlData.getStats().add("end-fillMembers");

		// 获取相关控制规则
		controlData.getStats().add("begin-buildControlRule");
		buildControlRule(controlData, controlParams);
		controlData.getStats().add("end-buildControlRule");

		// 获取期间成员信息
		controlData.getStats().add("begin-fillPeriodMembers");
		// Period members are filled from each parameter's business time and the period type in its
		// control setting. The model passed here comes from the scheme, not from the parameters.
		fillPeriodMembers(getBizModel(controlData), controlData, controlParams);
		controlData.getStats().add("end-fillPeriodMembers");

		//流程状态
		controlData.getStats().add("begin-buildProcess");
		buildProcess(controlData, controlParams);
		controlData.getStats().add("end-buildProcess");

		// Merging only happens when BgControlLogUtils.isMergeEntry() allows it; otherwise the same
		// list is returned.
		return mergeControlParams(controlData, controlParams);
	}

	/**
	 * Rows are grouped by the budget member key, actual member key and request key joined with
	 * '!'. The first parameter seen for a key is kept, and later ones are folded into it by adding
	 * their amend and amount values. Group order follows first appearance because of the
	 * LinkedHashMap. For example, three parameters keyed A, B, A with amounts 10, 5 and 7 come
	 * back as two parameters: A with 17 and B with 5. The kept parameter objects are changed in
	 * place.
	 */
	public Collection<IControlParam> mergeControlParams(BgControlData controlData, List<IControlParam> controlParams){

		if (controlParams == null || controlParams.isEmpty() || !BgControlLogUtils.isMergeEntry()) {
			return controlParams;
		}

		Map<String, IControlParam> paramMap = new LinkedHashMap<>(controlParams.size());
		String key = null;
		IControlParam merge = null;

		for (IControlParam param : controlParams) {

			// MemberKeyByBudget!MemberKeyByActual!ReqKey
			key = param.getMemberKeyByBudget() + '!' + param.getMemberKeyByActual() + '!' + param.getReqKey();

			merge = paramMap.get(key);
			if (merge != null) {
				// 本期占用
				merge.setAmend(add(merge.getAmend(), param.getAmend()));

				// 累计占用
				merge.setAmount(add(merge.getAmount(), param.getAmount()));

			} else {
				paramMap.put(key, param);
			}
		}

		return new ArrayList<>(paramMap.values());
	}

	/**
	 * Null counts as absent rather than zero: null plus null stays null, null plus 5 gives 5, and
	 * 5 plus null gives 5. A merged amount therefore only becomes non-null once some row supplies
	 * a value.
	 */
	public static BigDecimal add(BigDecimal value1, BigDecimal value2) {

		if (value2 != null) {
			if (value1 == null) {
				return value2;
			} else {
				return value1.add(value2);
			}
		} else {
			return value1;
		}
	}

	/**
	 * 判断是否为自由态
	 * @param controlParams
	 */
	private void isFreeType(List<IControlParam> controlParams, BgControlData controlData) {

		// The free state is decided once for the whole model and control data and copied to every
		// parameter. checkMember later uses it to drop a parameter whose account is missing
		// instead of reporting it.
		boolean freeType = BgControlWhiteUtils.isFreeType(getBizModel(controlData), controlData);

		for (IControlParam controlParam : controlParams) {
			controlParam.setFreeType(freeType);
		}
	}

	/**
	 * 白名单控制
	 */
	private void whiteBillControl(LogStats stats, BgControlScheme scheme, List<IControlParam> controlParams){

		// 判断是否存在于白名单
		BgControlWhiteUtils.isExitAccount(stats, getParameter().getEntityNumber(),
				controlParams, scheme);
	}


	/**
	 * 解析获取控制数据参数
	 * @param controlData
	 * @param props
	 * @param values
	 * @return
	 */
	protected IControlParam createControlParam(BgControlData controlData,
			Map<String, String> props, Map<String, Object> values) {

		// 封装基本参数
		IControlParam controlParam = createBaseControlParam(controlData, props, values);

		// 单据相关基本数据
		buildBase(controlParam, values);

		// 封装组织
		buildOrg(controlParam, props);

		// 封装核算对象
		buildAccount(controlParam, props);

		// 封装期间
		buildPeriod(controlParam, props);

		// 封装币种
		buildCurrency(controlParam, props);

		// 封装版本
		buildVersion(controlParam);

		// 封装业务类型
		buildChangeType(controlParam, props);

		// 用户自定义维度信息处理
		buildExtMember(controlParam, props);

		// The build steps above override the defaults from createBaseControlParam. buildVersion
		// replaces the version members when a scenario version exists. buildChangeType replaces
		// only the budget-side change type, leaving the actual side as Occupation. buildExtMember
		// replaces the root and none defaults of the user-defined dimensions that the props list.
		return controlParam;
	}

	/**
	 * 获取指定维度的值
	 * @param controlParam
	 * @param dimension
	 * @return
	 */
	public static String getReqAlias(IControlParam controlParam, Dimension dimension) {

		// Returns the row value of the name (alias) field configured for the dimension, converted
		// with String.valueOf. Entity, Account, Currency and ChangeType read fixed alias keys from
		// the props. A user-defined dimension uses its scheme key plus "Alias", but only when the
		// props also contain the bare key. For instance, props mapping currencyAlias to field
		// "curName" and a row holding "Dollar" there make the Currency dimension return "Dollar".
		// Any other dimension, or a missing or null row value, gives null.
		if (controlParam == null || dimension == null) {
			return null;
		}

		if (controlParam.getPropValueMap() == null) {
			log.info("getReqAlias-propValueMap-null");
			return null;
		}
		if (controlParam.getProps() == null) {
			log.info("getReqAlias-props-null");
			return null;
		}

		String aliasField = null;

		if (SysDimensionEnum.Entity.getNumber().equals(dimension.getNumber())) {// entity
			aliasField = controlParam.getProps().get("orgUnitAlias");

		} else if (SysDimensionEnum.Account.getNumber().equals(dimension.getNumber())) {// account
			aliasField = controlParam.getProps().get("bizItemAlias");

		} else if (SysDimensionEnum.Currency.getNumber().equals(dimension.getNumber())) {// currency
			aliasField = controlParam.getProps().get("currencyAlias");

		} else if (SysDimensionEnum.ChangeType.getNumber().equals(dimension.getNumber())) {// changetype
			aliasField = controlParam.getProps().get("changeTypeAlias");
		} else if (BgDimensionServiceHelper.hasUserDefinedDimension(dimension)) {
			String userDefinedId = BgControlScheme.getUserDefendKey(dimension);
			if (controlParam.getProps().containsKey(userDefinedId)) {
				aliasField = controlParam.getProps().get(userDefinedId + "Alias");
			}
		}

		if (aliasField != null && controlParam.getPropValueMap().get(aliasField) != null) {
			String value = String.valueOf(controlParam.getPropValueMap().get(aliasField));
			return value;
		}

		return null;
	}

	/**
	 * 构建基本控制参数
	 * @param controlData
	 * @param props
	 * @param values
	 * @return
	 */
	protected IControlParam createBaseControlParam(BgControlData controlData, Map<String, String> props, Map<String, Object> values) {
		// Creates the parameter with its default members, one budget-side (true) and one
		// actual-side (false) member per dimension, before any row field is applied. The control
		// type is OCCUPATION unless the control manager is non-standard and in execute mode, which
		// gives EXECUTE. When the scheme's model is not found, ControlException.errorBizModel is
		// called and the parameter is returned before props, row values and members are set.
		ControlParam controlParam = new ControlParam();
		// 设置日志信息
		controlParam.setStats(controlData.getStats());
		controlParam.setControlScheme(getScheme());

		// 设置主表的各个维度成员信息
		controlParam.setControlType(ControlTypeEnum.OCCUPATION);
		controlParam.setDefaultZero(getParameter() == null ? true : getParameter().isDefaultZero());

		// 判断是否为执行数为场景
		if (!getParameter().getControlManager().isStandard()) {
			if (getParameter().getControlManager().isExecute()) {
				controlParam.setControlType(ControlTypeEnum.EXECUTE);
			}
		}

		// 要控制模型
		controlParam.setBizModel(getBizModel(controlData));
		if (controlParam.getBizModel() == null) {
			ControlException.errorBizModel();
			return controlParam;
		}

		controlParam.setProps(props);
		controlParam.setPropValueMap(values);

		// The entry id and entry sequence are read from the row fields named by the entryProp and
		// entrySeqProp keys. The sequence is only taken when the value is an Integer, so other
		// numeric types leave it unset.
		Object entryId = values.get(props.get("entryProp"));
		if (entryId != null) {
			controlParam.setEntryId(String.valueOf(entryId));
		}

		Object entrySeq = values.get(props.get("entrySeqProp"));
		if (entrySeq instanceof Integer) {
			controlParam.setEntrySeq((Integer) entrySeq);
		}
		Member member = null;
		// The scenario version record for this model, looked up by BgControlUtils.getSVKey, may be
		// null. It drives the AuditTrail and DataType defaults below.
		DynamicObject controlVersion = (DynamicObject) getParameter().getDataManager().getScenVersion().get(BgControlUtils.getSVKey(controlParam.getBizModel()));

		// Maps a dimension number to the view id used for that dimension; a missing or zero id
		// means no view.
		Map<String, Long> viewMap = controlParam.getBizModel().getView();

		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(controlParam.getBizModel().getId());

		// Year and Period get no member here, because buildPeriod and fillPeriodMembers set them.
		// Metric gets one only when the scheme defines a metric member, which is then used on both
		// sides as a leaf.
		for (Dimension dimension : controlParam.getBizModel().getDimensions()) {
			if (SysDimensionEnum.Metric.getNumber().equals(dimension.getNumber())) { // 指标维度
				// ai-控制指标赋值
				Member metric = getScheme().getMetricField();
				if (metric != null) {
					metric.setDimension(dimension);
					metric.setLeaf(true);
					controlParam.setMember(true, metric);
					controlParam.setMember(false, metric);
					continue;
				}
			}
			if (SysDimensionEnum.Year.getNumber().equals(dimension.getNumber())
					|| SysDimensionEnum.Period.getNumber().equals(dimension.getNumber())
					|| SysDimensionEnum.Metric.getNumber().equals(dimension.getNumber())
			) { // 年份是特殊参数
				continue;

			} else if (SysDimensionEnum.AuditTrail.getNumber().equals(dimension.getNumber())) {
				member = null;
				// The budget-side audit trail comes from the version's audittrail reference when
				// the version type has that property and its id is non-zero. Otherwise a member
				// numbered ATTotal with no id is used. The actual side is always EntityInput.
				if (controlVersion != null && controlVersion.getDataEntityType().getProperties().containsKey("audittrail")) {
					Long atId = (Long) controlVersion.get("audittrail.id");
					if (atId != null && atId != 0) {
						member = new Member(atId, (String) controlVersion.get("audittrail.name"), (String) controlVersion.get("audittrail.number"));
						member.setDimension(dimension);
						// 预算客体为审批过程
						controlParam.setMember(true, member);
					}
				}
				if (member == null) {
					member = new Member(null, "ATTotal", "ATTotal");
					member.setDimension(dimension);
					controlParam.setMember(true, member);
				}
				// 实际客体为录入
				member = new Member(null, "EntityInput", "EntityInput");
				member.setDimension(dimension);
				controlParam.setMember(false, member);
				continue;// 过程

			} else if (SysDimensionEnum.ChangeType.getNumber().equals(dimension.getNumber())) { // 业务类型
				// 预算值取发生数
				member = new Member(null, "CurrentPeriod", "CurrentPeriod");
				member.setDimension(dimension);
				controlParam.setMember(true, member);

				// 实际值取发生数
				member = new Member(null, "Occupation", "Occupation");
				member.setDimension(dimension);
				controlParam.setMember(false, member);
				continue;

			} else if (SysDimensionEnum.DataType.getNumber().equals(dimension.getNumber())) { // 数据类型

				member = null;
				// As with the audit trail, a version's datatype with a non-zero id wins on the
				// budget side and Budget is the fallback; the actual side is always Actual.
				if (controlVersion != null && controlVersion.getDataEntityType().getProperties().containsKey("datatype")) {
					Long dtId = (Long) controlVersion.get("datatype.id");
					if (dtId != null && dtId != 0) {
						member = new Member(dtId, (String) controlVersion.get("datatype.name"), (String) controlVersion.get("datatype.number"));
					}
				}
				if (member == null) {
					member = new Member(null, "Budget", "Budget");
				}
				member.setDimension(dimension);
				controlParam.setMember(true, member);

				// 实际口径下默认为DataType的Actual
				member = new Member(null, "Actual", "Actual");
				member.setDimension(dimension);
				controlParam.setMember(false, member);
				continue;// 数据类型

			} else if (SysDimensionEnum.InternalCompany.getNumber().equals(dimension.getNumber())) {
				// 对方公司为0
				member = new Member(null, "ICNone", "ICNone");
				// The same ICNone member object is set on both sides; the process and scenario
				// branches below do the same with IRpt and NoScenario.
				member.setDimension(dimension);
				controlParam.setMember(true, member);

				// 实际对方公司为0
				controlParam.setMember(false, member);
				continue;// 对方公司

			} else if (kd.epm.eb.common.ebcommon.common.enums.dimension.SysDimensionEnum.Process.getNumber().equals(dimension.getNumber())) {
				// 过程为IRpt
				member = new Member(null, "IRpt", "IRpt");
				member.setDimension(dimension);
				controlParam.setMember(true, member);

				// 实际过程默认为IRPT
				controlParam.setMember(false, member);
				continue;// 过程

			} else if (kd.epm.eb.common.ebcommon.common.enums.dimension.SysDimensionEnum.Scenario.getNumber().equals(dimension.getNumber())) {

				// 场景维度控制为 NoScenario
				member = new Member(null, "NoScenario", "NoScenario");
				member.setDimension(dimension);
				controlParam.setMember(true, member);

				// 实际默认为NoScenario
				controlParam.setMember(false, member);
				continue;// 场景

			} else if (BgDimensionServiceHelper.hasUserDefinedDimension(dimension)) {
				// A user-defined dimension starts with a root member on the budget side. EB
				// models, and dimensions with no view id (null or 0), use the dimension's own
				// root. Otherwise the root of the mapped view is read from the model cache and
				// rebuilt without an id. The actual side gets the none member.
				if (controlParam.getBizModel().isEBByModel() || viewMap.get(dimension.getNumber()) == null || viewMap.get(dimension.getNumber()) == 0) {
					member = BgDimensionServiceHelper.getRootMember(dimension);
				} else {
					Long viewId = viewMap.get(dimension.getNumber());
					kd.epm.eb.common.cache.impl.Member rootMember = modelCacheHelper.getRootMember(dimension.getNumber(), viewId);
					member = new Member(null, rootMember.getName(), rootMember.getNumber());
					member.setDimension(dimension);
				}

			} else {
				// Every remaining dimension, including Entity, Account, Currency and Version,
				// starts with its none member on both sides until the row-based build steps
				// replace it.
				member = BgDimensionServiceHelper.getNoneMember(dimension);
			}

			controlParam.setMember(true, member);
			member = BgDimensionServiceHelper.getNoneMember(dimension);
			controlParam.setMember(false, member);
		}

		return controlParam;
	}

	/**
	 * 构建控制参数的根基本参数：单据Id、单据编码
	 * @param controlParam
	 * @param values
	 */
	protected void buildBase(IControlParam controlParam, Map<String, Object> values) {
		// Fills the bill id and bill number. The id comes from the row's "id" field and falls back
		// to the parameter's bill id. The number comes from the bill-number field configured for
		// the entity and falls back to the row's "number" field. The first row with a non-empty
		// number also sets the parameter's bill number when that is still empty, so later rows do
		// not change it.
		if (controlParam == null || values == null) {
			return;
		}

		Object id = values.get("id");
		if (id != null) {
			controlParam.setBizId(id.toString());
		}

		controlParam.setBizNumber((String) values.get(getParameter().getBizUtils().getBillNumberField(getParameter().getEntityNumber())));
		if (StringUtils.isEmpty(controlParam.getBizNumber())) {
			controlParam.setBizNumber((String) values.get("number"));// 单据编号字段为空时，从number中获取
		}

		if (StringUtils.isEmpty(controlParam.getBizId())) {
			controlParam.setBizId(getParameter().getBizId());
		}

		if (StringUtils.isEmpty(getParameter().getBizNo())) {
			getParameter().setBizNo(controlParam.getBizNumber());
		}

	}

	/**
	 * 构建控制参数的组织信息，预算、实际组织相同
	 * @param controlParam
	 * @param props
	 */
	protected void buildOrg(IControlParam controlParam, Map<String, String> props) {
		// Builds an entity-tree record from the row's org id, number and name fields and shares it
		// as the budget, actual and request organization, each wrapped in its own BizOrgUnit.
		// buildObject later swaps these for the organization records found by number. The member
		// made from the record becomes the Entity member on both sides and the request member. The
		// row field is stored as the Entity prop for error messages.
		if (controlParam == null || controlParam.getBizModel() == null ||
				props == null) {
			return;
		}


		String orgField = props.get("orgUnit");
		DynamicObject object = BusinessDataServiceHelper.newDynamicObject(SysDimensionEnum.Entity.getMemberTreemodel());
		buildModel(object, orgField, props.get("orgUnitNum"), props.get("orgUnitAlias"), controlParam.getPropValueMap());

		controlParam.setOrgUnitObj(true, new BizOrgUnit(SysDimensionEnum.Entity.getNumber(), object));
		controlParam.setOrgUnitObj(false, new BizOrgUnit(SysDimensionEnum.Entity.getNumber(), object));
		controlParam.setReqOrgUnitObj(new BizOrgUnit(SysDimensionEnum.Entity.getNumber(), object));

		Member orgUnit = Member.loadFromDynamicObject(object);

		orgUnit.setDimension(controlParam.getBizModel().getDimensionMap().get(SysDimensionEnum.Entity.getNumber()));
		controlParam.setOrgUnit(true, orgUnit);
		controlParam.setOrgUnit(false, orgUnit);
		controlParam.setReqMember(orgUnit);

		controlParam.setProp(SysDimensionEnum.Entity.getNumber(), orgField);

		// When the row holds the whole org record, its entity type name and id are also kept as
		// the request object for the Entity dimension; a plain id value skips this.
		Object orgObj = controlParam.getPropValueMap().get(orgField);
		if (orgObj instanceof DynamicObject) {
			DynamicObject dy = (DynamicObject) orgObj;
			controlParam.setReqObj(SysDimensionEnum.Entity.getNumber(), dy.getDataEntityType().getName(), dy.getLong("id"));
		}
	}


	/**
	 * 构建控制参数的科目信息，对应预算和实际科目是一样
	 * @param controlParam
	 * @param props
	 */
	protected void buildAccount(IControlParam controlParam, Map<String, String> props) {
		// Works like buildOrg for the Account dimension, using the bizItem fields. Here the single
		// record object itself is stored in all three slots without a wrapper, and buildObject
		// replaces each slot by id.
		if (controlParam == null || controlParam.getBizModel() == null ||
				props == null) {
			return;
		}


		String orgField = props.get("bizItem");
		DynamicObject object = BusinessDataServiceHelper.newDynamicObject(SysDimensionEnum.Account.getMemberTreemodel());
		buildModel(object, orgField, props.get("bizItemNum"), props.get("bizItemAlias"), controlParam.getPropValueMap());

		controlParam.setAccountObj(true, object);
		controlParam.setAccountObj(false, object);
		controlParam.setReqAccountObj(object);

		Member account = Member.loadFromDynamicObject(object);
		account.setDimension(controlParam.getBizModel().getDimensionMap().get(SysDimensionEnum.Account.getNumber()));
		controlParam.setAccount(true, account);
		controlParam.setAccount(false, account);
		controlParam.setReqMember(account);

		controlParam.setProp(SysDimensionEnum.Account.getNumber(), orgField);

		Object orgObj = controlParam.getPropValueMap().get(orgField);
		if (orgObj instanceof DynamicObject) {
			DynamicObject dy = (DynamicObject) orgObj;
			controlParam.setReqObj(SysDimensionEnum.Account.getNumber(), dy.getDataEntityType().getName(), dy.getLong("id"));
		}
	}


	/**
	 * 构建控制参数的期间信息
	 * @param controlParam
	 * @param props
	 */
	protected void buildPeriod(IControlParam controlParam, Map<String, String> props) {
		// The business time is read from the row field named by bizTime and converted with
		// ConvertUtils.toDate. A value that does not convert is passed to
		// ControlException.errorBizTime together with the field and its raw value.
		if (controlParam == null ||
				props == null) {
			return;
		}

		String prop = props.get("bizTime");
		Object propValue = controlParam.getPropValueMap().get(prop);
		Date bizTime = ConvertUtils.toDate(propValue);

		if (bizTime == null) {
			ControlException.errorBizTime(prop, propValue);
		}
		controlParam.setBizTime(bizTime);

		Map<String, Dimension> dimensionMap = controlParam.getBizModel().getDimensionMap();
		if (dimensionMap.containsKey(SysDimensionEnum.Year.getNumber())) { // 年份

			// 根据业务日期设置年份

			Calendar calendar = Calendar.getInstance();
			calendar.setTime(bizTime);

			// The Year member is the calendar year of the business time with "FY" in front, read
			// in the JVM default time zone, and is shared by both sides. The bizTime field is
			// recorded as the Year prop whatever dimensions the model has.
			Member year = new Member(controlParam.getBizModel().getDimensionMap().get(SysDimensionEnum.Year.getNumber()));
			year.setNumber("FY" + calendar.get(Calendar.YEAR));

			controlParam.setMember(true, year);
			controlParam.setMember(false, year);

		} else if (dimensionMap.containsKey(SysDimensionEnum.BudgetPeriod.getNumber())) { // 期间年度：待确定

		}
		controlParam.setProp(SysDimensionEnum.Year.getNumber(), prop);
	}

	/**
	 * 构建控制参数的币种信息
	 * @param controlParam
	 * @param props
	 */
	protected void buildCurrency(IControlParam controlParam, Map<String, String> props) {
		// The currency member comes from the row's currency id, number and name fields and is
		// shared by both sides. Fields that are not configured leave the member with only its
		// dimension.
		if (controlParam == null || controlParam.getBizModel() == null ||
				props == null) {
			return;
		}

		Member currency = new Member(controlParam.getBizModel().getDimensionMap().get(SysDimensionEnum.Currency.getNumber()));
		buildMember(currency, props.get("currency"), props.get("currencyNum"), props.get("currencyAlias"), controlParam.getPropValueMap());

		controlParam.setMember(true, currency);
		controlParam.setMember(false, currency);
		controlParam.setProp(SysDimensionEnum.Currency.getNumber(), props.get("currency"));
	}


	/**
	 * 构建控制参数的业务类型信息
	 * @param controlParam
	 * @param props
	 */
	protected void buildChangeType(IControlParam controlParam, Map<String, String> props) {
		// Nothing changes when the props have no changeType field, so the defaults CurrentPeriod
		// (budget) and Occupation (actual) stay. Otherwise only the budget side is replaced from
		// the row.
		if (controlParam == null || controlParam.getBizModel() == null ||
				props == null) {
			return;
		}

		String changeTypeId = props.get("changeType");
		if (StringUtils.isNotEmpty(changeTypeId)) {
			Member changeType = new Member(controlParam.getBizModel().getDimensionMap().get(SysDimensionEnum.ChangeType.getNumber()));
			buildMember(changeType, changeTypeId, props.get("changeTypeNum"), props.get("changeTypeAlias"), controlParam.getPropValueMap());
			controlParam.setMember(true, changeType);
			controlParam.setProp(SysDimensionEnum.ChangeType.getNumber(), changeTypeId);
		}
	}

	/**
	 * 构建控制参数的版本信息
	 * @param controlParam
	 */
	protected void buildVersion(IControlParam controlParam) {
		// Without a scenario version, the Version dimension keeps the none member from
		// createBaseControlParam. With one, the budget side takes the version reference and the
		// actual side takes the acversion reference.
		if (controlParam == null || controlParam.getBizModel() == null) {
			return;
		}

		Map<String, Dimension> dimensionMap = controlParam.getBizModel().getDimensionMap();
		DynamicObject controlVersion = (DynamicObject) getParameter().getDataManager().getScenVersion().get(BgControlUtils.getSVKey(controlParam.getBizModel()));

		if (controlVersion != null) {
			Dimension versionDim = dimensionMap.get(SysDimensionEnum.Version.getNumber());
			Member version = new Member((Long) controlVersion.get("version.id"), (String) controlVersion.get("version.name"), (String) controlVersion.get("version.number"));
			version.setDimension(versionDim);
			controlParam.setMember(true, version);

			version = new Member((Long) controlVersion.get("acversion.id"), (String) controlVersion.get("acversion.name"), (String) controlVersion.get("acversion.number"));
			version.setDimension(versionDim);
			controlParam.setMember(false, version);
		}

	}

	/**
	 * 处理用户自定义维度信息
	 * @param controlParam
	 * @param props
	 */
	protected void buildExtMember(IControlParam controlParam, Map<String, String> props) {
		// Only user-defined dimensions whose scheme key appears in the props are replaced; the
		// others keep the budget root and actual none members from createBaseControlParam. The row
		// fields are the key itself plus "Num" and "Alias", and one member object is set on both
		// sides.
		if (controlParam == null || controlParam.getBizModel() == null ||
				props == null) {
			return;
		}


		Member member = null;
		Member noneMember = null;
		Collection<Dimension> dimensions = controlParam.getBizModel().getDimensions();

		if (dimensions != null) {
			// 用户自定义维度处理
			String userDefinedId = null;
			String userDefinedNum = null;
			String userDefinedAlias = null;
			for (Dimension dimension : dimensions) {
				if (BgDimensionServiceHelper.hasUserDefinedDimension(dimension)) {
					userDefinedId = BgControlScheme.getUserDefendKey(dimension);
					if (props.containsKey(userDefinedId)) {

						userDefinedNum = userDefinedId + "Num";
						userDefinedAlias = userDefinedId + "Alias";

						member = new Member(dimension);
						member.setDimension(dimension);
						buildMember(member, props.get(userDefinedId), props.get(userDefinedNum), props.get(userDefinedAlias), controlParam.getPropValueMap());
						// When the row gives neither an id nor a number, the none member's number
						// and name are copied in while the id stays null, and the dimension is
						// noted through setHasNoneMember.
						if (member.getId() == null && StringUtils.isEmpty(member.getNumber())) {// 为允许有None的地方，需要进行替换为noMember
							// null-processing-对用户自定义维度处理，默认取none成员
							noneMember = BgDimensionServiceHelper.getNoneMember(dimension);
							member.setNumber(noneMember.getNumber());
							member.setName(noneMember.getName());
							member.setDimension(dimension);

							controlParam.setHasNoneMember(dimension.getNumber());
						}

						controlParam.setMember(true, member);
						controlParam.setMember(false, member);
						controlParam.setProp(dimension.getNumber(), props.get(userDefinedId));// 保存自定义维度prop
					}
				}
			}
		}

	}

	/**
	 * Copies id, number and name from the row into the member; a field that is not configured, or
	 * an empty row map, leaves the member as it was. The id accepts a non-zero Long, a numeric
	 * string or a record's id, and anything else is ignored: "123" sets 123, while "abc" or 0L
	 * leave the id unchanged. Strings for number and name are trimmed; other non-null values use
	 * toString.
	 */
	private void buildMember(Member member, String propId, String propNumber, String propAlias, Map<String, Object> values) {
		if (member == null || values == null || values.isEmpty()) {
			return;
		}

		Object obj = null;
		String tmpStr = null;
		if (StringUtils.isNotEmpty(propId)) {
			obj = values.get(propId);
			if (obj instanceof Long) {
				Long value = (Long) obj;
				if (value != 0) {
					member.setId((Long) obj);
				}
			} else if (obj instanceof String) {
				try {
					member.setId((Long.parseLong((String) obj)));
				} catch (NumberFormatException e) {
				}
			} else if (obj instanceof DynamicObject) {
				try {
					member.setId(((DynamicObject) obj).getLong("id"));
				} catch (Exception e) {

				}
			}
		}

		if (StringUtils.isNotEmpty(propNumber)) {
			obj = values.get(propNumber);
			if (obj instanceof String) {
				tmpStr = (String) obj;
				if (tmpStr != null) {
					member.setNumber(tmpStr.trim());
				}
			} else if (obj != null) {
				member.setNumber(obj.toString());
			}
		}

		if (StringUtils.isNotEmpty(propAlias)) {
			obj = values.get(propAlias);
			if (obj instanceof String) {
				tmpStr = (String) obj;
				if (tmpStr != null) {
					member.setName(tmpStr.trim());
				}
			} else if (obj != null) {
				member.setName(obj.toString());
			}
		}
	}

	/**
	 * Sets id, number and name on the record from the row. A nested record supplies its own id;
	 * any other value is stored as is. Unlike buildMember, number and name are not trimmed and a
	 * zero id is stored too.
	 */
	private void buildModel(DynamicObject object, String propId, String propNumber, String propAlias, Map<String, Object> values) {
		if (object == null || values == null) {
			return;
		}

		if (StringUtils.isNotEmpty(propId)) {
			Object obj = values.get(propId);
			if (obj instanceof DynamicObject) {
				object.set("id", ((DynamicObject) obj).getLong("id"));
			} else {
				object.set("id", values.get(propId));
			}
		}

		if (StringUtils.isNotEmpty(propNumber)) {
			object.set("number", values.get(propNumber));
		}

		if (StringUtils.isNotEmpty(propAlias)) {
			object.set("name", values.get(propAlias));
		}
	}

	/**
	 * 获取控制组织、核算项目信息
	 * @param controlParams
	 */
	protected void buildObject(Collection<IControlParam> controlParams) {

		// Gathers the organization numbers and item ids from all three slots (budget, actual,
		// request) of every parameter, then runs one organization query and one item query for the
		// whole batch. Each slot whose key was found is replaced; a slot with an unknown key keeps
		// the record built from the row. The sets are sized at three entries per parameter because
		// of the three slots.
		if (controlParams == null || controlParams.isEmpty()) {
			return;
		}

		String number = null;
		Long id = null;
		Set<String> orgUnitNums = new HashSet<>(controlParams.size() * 3);
		Set<Long> itemIds = new HashSet<>(controlParams.size() * 3);

		for (IControlParam controlParam : controlParams) {
			orgUnitNums.add(controlParam.getOrgUnitObj(true).getNumber());
			orgUnitNums.add(controlParam.getOrgUnitObj(false).getNumber());
			orgUnitNums.add(controlParam.getReqOrgUnitObj().getNumber());

			itemIds.add(controlParam.getAccountObj(true).getLong("id"));
			itemIds.add(controlParam.getAccountObj(false).getLong("id"));
			itemIds.add(controlParam.getReqAccountObj().getLong("id"));
		}

		// 组织信息，根据编码映射
		Map<String, DynamicObject> bizOrgUnitMap = OrgUtils.getOrgUnitMapByNums("bos_org_structure", BgControlOrgUtils.getOrgUnitType(), orgUnitNums);
		Map<Object, DynamicObject> bizItemMap = getParameter().getBizUtils().queryBizItem(getParameter().getBizUtils().getBizItemType(getParameter().getEntityNumber()), itemIds);

		for (IControlParam controlParam : controlParams) {
			number = controlParam.getOrgUnitObj(true).getNumber();
			if (bizOrgUnitMap.containsKey(number)) {
				controlParam.setOrgUnitObj(true, new BizOrgUnit("bos_org_structure", bizOrgUnitMap.get(number)));
			}

			number = controlParam.getOrgUnitObj(false).getNumber();
			if (bizOrgUnitMap.containsKey(number)) {
				controlParam.setOrgUnitObj(false, new BizOrgUnit("bos_org_structure", bizOrgUnitMap.get(number)));
			}

			number = controlParam.getReqOrgUnitObj().getNumber();
			if (bizOrgUnitMap.containsKey(number)) {
				controlParam.setReqOrgUnitObj(new BizOrgUnit("bos_org_structure", bizOrgUnitMap.get(number)));
			}


			// 核算对象信息，根据ID映射
			id = controlParam.getAccountObj(true).getLong("id");
			if (bizItemMap.containsKey(id)) {
				controlParam.setAccountObj(true, bizItemMap.get(id));
			}

			id = controlParam.getAccountObj(false).getLong("id");
			if (bizItemMap.containsKey(id)) {
				controlParam.setAccountObj(false, bizItemMap.get(id));
			}

			id = controlParam.getReqAccountObj().getLong("id");
			if (bizItemMap.containsKey(id)) {
				controlParam.setReqAccountObj(bizItemMap.get(id));
			}
		}
	}

	/**
	 * 获取维度成员信息，并校验成员是否存在
	 * @param controlData
	 * @param controlParams
	 */
	public void fillMembers(BgControlData controlData, Collection<IControlParam> controlParams) {

		// Resolves, maps and validates every dimension member. Members that carry an id without a
		// number are mapped first, then looked up by id. After a second mapping pass,
		// centralization and dataset replacement, all member numbers are looked up in one query
		// and checked. Missing members are gathered per row field and dimension into a single
		// error, and parameters queued for removal are taken out of the collection at the end.
		if (controlData == null || controlParams == null || controlParams.isEmpty()) {
			return;
		}

		BizModel bizModel = getBizModel(controlData);
		// Without a scheme model, the key of the first parameter that has a model picks the model
		// from the control data.
		if (bizModel == null) {
			for (IControlParam controlParam : controlParams) {
				if (controlParam.getBizModel() != null) {
					bizModel = controlData.getBizModels().get(controlParam.getBizModel().getKey());
					break;
				}
			}
		}
		if (bizModel == null) {
			ControlException.errorBizModel();
			return;
		}

		Map<String, Set<Long>> memberIdMap = new HashMap<String, Set<Long>>();
		Collection<Dimension> dimensions = bizModel.getDimensions();

		Member member = null;

		// 映射前获取占用vs执行相关信息
		controlData.getStats().add("begin-mappingMember-false");
		// The first mapping pass runs before members are resolved, with hasNumber false; the
		// second one below runs after the id lookup, with hasNumber true.
		mappingMember(controlData.getStats(), bizModel, controlParams, false);
		controlData.getStats().add("end-mappingMember-false");

		controlData.getStats().add("begin-getMemberIds");

		// Keys pair the row field with the dimension name, and the linked map keeps them in
		// first-seen order so the message lists fields in the order they were met.
		Map<Pair<String, String>, List<String>> notExistMemberMap = Maps.newLinkedHashMap();

		for (IControlParam controlParam : controlParams) {

			for (Dimension dimension : dimensions) {
				member = controlParam.getMember(true, dimension.getNumber());

				// 映射前成员ID
				if (member != null && StringUtils.isEmpty(member.getNumber())
						&& member.getId() != null && member.getId() != 0l) {
					// Only a member that has a non-zero id but no number needs the id lookup;
					// members with a number are checked by number later.
					getMemberIds(memberIdMap, dimension.getNumber()).add(member.getId());
				}
				member = controlParam.getMember(false, dimension.getNumber());
				// 映射前成员ID
				if (member != null && StringUtils.isEmpty(member.getNumber())
						&& member.getId() != null && member.getId() != 0l) {
					getMemberIds(memberIdMap, dimension.getNumber()).add(member.getId());
				}
			}
		}

		kd.epm.eb.common.cache.impl.Member object = null;
		// Records, per dimension, the member numbers already reported as missing. It is shared by
		// the id check, both sides of the number check and isSameAccount, so a missing number is
		// reported once for the whole batch.
		Map<String, Set<String>> checkMemberMap = new HashMap<String, Set<String>>();
		Map<String, Dimension> dimensionMap = bizModel.getDimensionMap();
		List<IControlParam> removeControlParam = new ArrayList<>(16);
		// 加载用户自定义维度和币种
		Map<String, Map<String, Member>> userMembers = MemberServiceHelper.queryUserDefinedSysMember(bizModel);


		Map<String, Map<Object, DynamicObject>> memberIds = MemberServiceHelper.queryByIds(bizModel.getDimensionMap(), memberIdMap);

		if (!memberIds.isEmpty()) {
			// 校验获取的成员是否合法，主要检查成员是否存在
			for (IControlParam controlParam : controlParams) {
				for (Dimension dimension : dimensions) {
					// The containsKey guard matters because checkMemberById reads the dimension's
					// map of loaded records without checking it.
					if (memberIds.containsKey(dimension.getNumber()))
						checkMemberById(memberIds, userMembers, checkMemberMap, bizModel, controlParam, dimension, notExistMemberMap);
				}
			}
		}

		// 映射后获取占用vs执行相关信息
		controlData.getStats().add("begin-mappingMember-true");
		mappingMember(controlData.getStats(), bizModel, controlParams, true);
		controlData.getStats().add("end-mappingMember-true");

		Map<String, Set<String>> memberNumMap = new HashMap<String, Set<String>>();

		// 存在查询设置规则时不做集中处理
		boolean hasCentralized = true;

		// A calculation parameter with a query-set rule turns centralization off even when the
		// parameter asks for it.
		if (getParameter().getCalcParameter() instanceof CalcMemberParameter) {
			CalcMemberParameter calcParam = (CalcMemberParameter) getParameter().getCalcParameter();
			if (calcParam.isHasQuerySetRule()) {
				hasCentralized = false;
			}
		}
		// Centralization runs after the second mapping pass, so it matches on the mapped budget
		// account and organization.
		if (hasCentralized && getParameter().isQueryCentralized()) {

			// 集中处理
			controlData.getStats().add("begin-centralizedMember");
			centralizedMember(bizModel, controlData, controlParams);
			controlData.getStats().add("end-centralizedMember");
		}

		// 替换科目所在数据集中没有的维度成员
		controlData.getStats().add("begin-replaceNoDimMember");

		// The actual side is replaced before the budget side, and each call checks the account of
		// its own side.
		replaceNoDimMember(bizModel, false, controlData, controlParams);
		replaceNoDimMember(bizModel, true, controlData, controlParams);

		controlData.getStats().add("end-centralizedMember");


		for (IControlParam controlParam : controlParams) {
			for (Dimension dimension : dimensions) {
				if (SysDimensionEnum.Period.getNumber().equals(dimension.getNumber())
						|| SysDimensionEnum.BudgetPeriod.getNumber().equals(dimension.getNumber())
						|| SysDimensionEnum.Metric.getNumber().equals(dimension.getNumber())) { // 期间 特殊处理 与年份一样，只赋值一次
					continue;
				}

				member = controlParam.getMember(true, dimension.getNumber());
				// A parameter with no budget member for a dimension is logged and skipped for that
				// dimension, so its actual member there is not collected either.
				if (member == null) {
					BgControlLogUtils.info(controlData.getStats(), true, "budget member is null, dimension number = " + dimension.getNumber());
					continue;
				}
				if (member != null && StringUtils.isNotEmpty(member.getNumber())) {
					getMembers(memberNumMap, dimension.getNumber()).add(member.getNumber());
				}

				member = controlParam.getMember(false, dimension.getNumber());
				if (member == null) {
					BgControlLogUtils.info(controlData.getStats(), true, "actual member is null, dimension number = " + dimension.getNumber());
				}
				if (member != null && StringUtils.isNotEmpty(member.getNumber())) {
					getMembers(memberNumMap, dimension.getNumber()).add(member.getNumber());
				}

				// 获取单据真实维度
				if (SysDimensionEnum.Entity.getNumber().equals(dimension.getNumber())) { // 组织维度

					member = controlParam.getReqMember(dimension.getNumber());
					if (member != null && StringUtils.isNotEmpty(member.getNumber())) {
						getMembers(memberNumMap, dimension.getNumber()).add(member.getNumber());
					} else {
						// Calling getMembers without adding still creates the dimension's set, so
						// Entity and Account always appear in the number query even when no
						// request member has a number.
						getMembers(memberNumMap, dimension.getNumber());
					}

				} else if (SysDimensionEnum.Account.getNumber().equals(dimension.getNumber())) { // 核算科目维度

					member = controlParam.getReqMember(dimension.getNumber());
					if (member != null && StringUtils.isNotEmpty(member.getNumber())) {
						getMembers(memberNumMap, dimension.getNumber()).add(member.getNumber());
					} else {
						getMembers(memberNumMap, dimension.getNumber());
					}

				} else if (SysDimensionEnum.ChangeType.getNumber().equals(dimension.getNumber())) { // 业务类型

					// Both the Occupation and Execute change types are always requested, whatever
					// each parameter holds.
					getMembers(memberNumMap, dimension.getNumber()).add("Occupation");
					getMembers(memberNumMap, dimension.getNumber()).add("Execute");
				}
			}
		}

		controlData.getStats().add("begin-queryByNumber");
		// 按编码获取成员，校验成员是否合法
		Map<String, Map<String, kd.epm.eb.common.cache.impl.Member>> members = MemberServiceHelper.queryByNumber(bizModel, dimensionMap, memberNumMap);
		// The loaded members are also registered with the data manager under the model id.
		getParameter().getDataManager().addModelMembers(bizModel.getId(), members);
		controlData.getStats().add("end-queryByNumber");

		for (IControlParam controlParam : controlParams) {

			for (Dimension dimension : dimensions) {
				// Period, budget period and metric members are skipped here and in the collection
				// above; fillPeriodMembers checks periods on its own.
				if (SysDimensionEnum.Period.getNumber().equals(dimension.getNumber())
						|| SysDimensionEnum.BudgetPeriod.getNumber().equals(dimension.getNumber())
						|| SysDimensionEnum.Metric.getNumber().equals(dimension.getNumber())
				) {// 期间,年份与年份一样，只赋值一次，不需要做成员校验
					continue;
				}

				checkMember(members, userMembers, checkMemberMap, bizModel, controlParam, dimension, removeControlParam, notExistMemberMap);

				// 获取单据真实维度
				if (SysDimensionEnum.Entity.getNumber().equals(dimension.getNumber())) {// 组织维度
					// The request member is replaced by the loaded member when its number is
					// found; otherwise it is left as it is.
					member = controlParam.getReqMember(dimension.getNumber());
					if (member != null) {
						object = members.containsKey(dimension.getNumber()) ? members.get(dimension.getNumber()).get(member.getNumber()) : null;
						if (object != null) {
							member = Member.loadFromCacheMember(object);
							member.setDimension(dimension);
							controlParam.setReqMember(member);
						} else {
							// 无效的成员
							member = controlParam.getReqMember(dimension.getNumber());
						}
					}
				} else if (SysDimensionEnum.Account.getNumber().equals(dimension.getNumber())) { // 核算科目维度

					member = controlParam.getReqMember(dimension.getNumber());
					if (member != null) {
						object = members.get(dimension.getNumber()).get(member.getNumber());
						if (object != null) {
							member = Member.loadFromCacheMember(object);
							member.setDimension(dimension);
							controlParam.setReqMember(member);
						} else {
							// 无效的成员
							member = controlParam.getReqMember(dimension.getNumber());
						}
					}
				}
			}
		}

		// 成员不存在提示
		if (!getParameter().isHasShareQuery() && getScheme() != null) {// 非共享
			// Builds one message: a header naming the row fields and the dimension-mapping rule
			// group, then one numbered line per field and dimension pair listing its missing
			// members. In standard control, a field is shown by its display name on the bill. The
			// raw field is used when the bill has no such property, and the dimension name when no
			// field was recorded. Non-standard control shows the raw field.
			if (notExistMemberMap != null && !notExistMemberMap.isEmpty()) {
				int i = 1;
				StringBuilder str = new StringBuilder();
				// The rule group is found by the scheme's detail id; when none exists, an empty
				// name and title are passed to the message.
				QFilter filter = new QFilter("cardentity", "=", getScheme().getDetailId());
				DynamicObject mateGroup = QueryServiceHelper.queryOne("eb_adddimmaterule",
						"id,name,cardentity.title", filter.toArray());
				String prop = notExistMemberMap.keySet().stream().map(k -> {
					if (getParameter().getControlManager().isStandard()) {
						if (k.p1 == null) {
							return k.p2;
						}
						IDataEntityProperty property = DynamicObjectUtils.getEntityProperty(getParameter()
								.getBizObj(), k.p1);
						if (property == null) {
							return k.p1;
						}
						return DynamicObjectUtils.getDisplayName(property);
					} else {
						return k.p1;
					}
				}).collect(Collectors.joining("、"));
				str.append(ControlException.notExistByMemberFirst(prop, bizModel, mateGroup == null
						? "" : mateGroup.getString("name"), mateGroup == null ? "" : mateGroup.getString("cardentity" +
						".title")))
						.append("\r\n");
				for (Map.Entry<Pair<String, String>, List<String>> entry : notExistMemberMap.entrySet()) {
					String dimName = entry.getKey().p2;
					List<String> notExistMembers = entry.getValue();
					str.append(ControlException.notExistMemberByDim(i++, dimName, notExistMembers)).append("\r\n");
				}
				// 删除末尾的换行符
				str.setLength(str.length() - 1);
				ControlException.notExistMember(str.toString());
			}
		}

		// Removal waits until every loop over the collection has ended, because removing from it
		// inside those loops would break the iteration. Removing a parameter that is already gone
		// changes nothing.
		if (removeControlParam.size() > 0) {
			for (IControlParam mapEnty : removeControlParam) {
				controlParams.remove(mapEnty);
			}
		}
	}

	/**
	 * 替换余额TB中科目对应控制模型中无的维度成员
	 * @param bizModel
	 * @param isBudget
	 * @param controlData
	 * @param controlParams
	 */
	private void replaceNoDimMember(BizModel bizModel, boolean isBudget,
			BgControlData controlData,
			Collection<IControlParam> controlParams) {

		// For non-EB models, finds the dataset of each parameter's account on the given side and
		// replaces that side's members for model dimensions the dataset lacks. The budget side
		// gets the member whose number equals the dimension number, and the actual side gets the
		// member numbered by the dimension's none number. Both are read from the control business
		// model in any view. For example, with model dimensions Entity, Account and Project and an
		// account whose dataset holds only Entity and Account, only Project is replaced.
		if (controlData == null || bizModel == null
				|| controlParams == null || controlParams.isEmpty()
				|| bizModel.isEBByModel()) {
			return;
		}

		Map<String, kd.epm.eb.common.cache.impl.Dimension> dimensionMap = bizModel.getModelCache().getDimensionMap();

		kd.epm.eb.common.cache.impl.Dimension accountDim = bizModel.getModelCache()
				.getDimension(SysDimensionEnum.Account.getNumber());

		Map<String, kd.epm.eb.common.cache.impl.Dimension> datasetDimMap = null;
		List<String> calcDims = new ArrayList<>();
		List<String> ctrlDims = bizModel.getDimensions().stream().map(d -> d.getNumber())
				.collect(Collectors.toList());


		Member _member = null;

		kd.epm.eb.common.cache.impl.Member accMember = null;
		kd.epm.eb.common.cache.impl.Member ctrlMember = null;
		for (IControlParam param : controlParams) {
			_member = param.getMember(isBudget, SysDimensionEnum.Account.getNumber());
			if (_member == null) {
				continue;
			}
			// The account is looked up in view 0; a parameter whose account is not in the cache is
			// left unchanged.
			accMember = accountDim.getMember(0L, _member.getNumber());
			if (accMember == null) {
				continue;
			}

			// The list is reused across parameters, so it is reset to all model dimensions before
			// the dataset's dimensions are removed.
			calcDims.clear();
			calcDims.addAll(ctrlDims);

			datasetDimMap = bizModel.getModelCache().getDimensionMap(accMember.getDatasetId());
			calcDims.removeAll(datasetDimMap.keySet());

			for (String dimNumber : calcDims) {
				_member = param.getMember(isBudget, dimNumber);
				if (_member == null || _member.getNumber() == null) {
					continue;
				}
				kd.epm.eb.common.cache.impl.Dimension dimension = dimensionMap.get(dimNumber);
				if (dimension == null) {
					continue;
				}
				if (isBudget) {
					ctrlMember = bizModel.getModelCache().getMemberByAnyView(bizModel.getControlBusModelId(),
							dimension.getNumber(),
							dimension.getNumber());
				} else {
					ctrlMember = bizModel.getModelCache().getMemberByAnyView(bizModel.getControlBusModelId(),
							dimension.getNumber(),
							dimension.getNoneNumber());
				}


				// When no replacement is found in the cache, the original member stays; a
				// replacement keeps the dimension of the member it replaces.
				if (ctrlMember != null) {
					Member _m = Member.loadFormCache(ctrlMember);
					_m.setDimension(_member.getDimension());
					param.setMember(isBudget, _m);
				}
			}
		}

	}

	/**
	 * 检查成员是否存在，记录不存在的成员
	 * @param members
	 * @param userMembers
	 * @param checkMemberMap
	 * @param bizModel
	 * @param controlParam
	 * @param dimension
	 * @param removeControlParam
	 * @param notExistMemberMap
	 */
	protected void checkMember(Map<String, Map<String, kd.epm.eb.common.cache.impl.Member>> members
			, Map<String, Map<String, Member>> userMembers
			, Map<String, Set<String>> checkMemberMap
			, BizModel bizModel
			, IControlParam controlParam
			, Dimension dimension
			, List<IControlParam> removeControlParam
			, Map<Pair<String, String>, List<String>> notExistMemberMap) {
		// Checks one dimension of one parameter by number on both sides, and a found number is
		// replaced by the loaded member. For a missing number, only its first occurrence in the
		// batch turns off the budget query, writes the mapping history in standard control, and is
		// recorded as missing. If that missing member is an account on a free-state parameter, the
		// parameter is queued for removal instead of being recorded. A member without a number is
		// neither checked nor replaced. A null budget member of a user-defined dimension gets the
		// member numbered like the dimension from userMembers.
		if (members == null || userMembers == null || checkMemberMap == null
				|| bizModel == null || controlParam == null || dimension == null) {
			return;
		}

		kd.epm.eb.common.cache.impl.Member object = null;
		List<String> notExistMemberList = null;
		Member member = controlParam.getMember(true, dimension.getNumber());
		if (member != null) {
			if (StringUtils.isNotEmpty(member.getNumber())) {
				object = members.containsKey(dimension.getNumber()) ? members.get(dimension.getNumber()).get(member.getNumber()) : null;

				// In a non-EB model, an account that exists but whose dataset belongs to a
				// business model other than the control business model is treated as missing.
				if (object != null && dimension.getNumber().equals(SysDimensionEnum.Account.getNumber())
						&& !bizModel.isEBByModel()) {
					kd.epm.eb.common.cache.impl.Member accMember = bizModel.getModelCache()
							.getMember(SysDimensionEnum.Account.getNumber(), null, String.valueOf(object.getNumber()));

					if (accMember != null && accMember.getDatasetId() != null && accMember.getDatasetId() != 0) {
						Long busModelId = bizModel.getModelCache().getBusModelByDataSet(accMember.getDatasetId());
						if (IDUtils.isNotNull(busModelId)
								&& IDUtils.isNotNull(bizModel.getControlBusModelId())
								&& !busModelId.equals(bizModel.getControlBusModelId())) {
							object = null;

						}
					}
				}

				if (object != null) {
					member = Member.loadFromCacheMember(object);
					member.setDimension(dimension);
					controlParam.setMember(true, member);
				} else {
					member = controlParam.getMember(true, dimension.getNumber());
					// 判断占用与执行是否一致
					isSameAccount(controlParam, checkMemberMap, member, removeControlParam);

					// Later occurrences of the same missing number skip this block, which is why
					// isSameAccount above queues repeated free-state accounts for removal.
					if (checkMember(checkMemberMap, member, dimension)) {
						controlParam.setQueryBudget(false);

						if (getParameter().getControlManager().isStandard()) {
							BgMemberMapHisUtils.write(controlParam.getBizModel().getId(), getParameter().getEntityNumber(),
									controlParam.getProp(member.getDimension().getNumber()), member);
						}
						// 自由态处理
						if (dimension.getNumber().equals(SysDimensionEnum.Account.getNumber())
								&& controlParam.isFreeType()) {
							removeControlParam.add(controlParam);

						} else {
							// 无效的成员
							notExistMemberList = notExistMemberMap
									.computeIfAbsent(Pair.onePair(controlParam.getProp(dimension.getNumber()),
											dimension.getName()), f -> Lists.newLinkedList());

							notExistMemberList.add(ControlException.memberNameAndNumberFormat(member));
						}
					}
				}
			}

		} else if (BgDimensionServiceHelper.hasUserDefinedDimension(dimension)) {// 用户自定义维度

			member = userMembers.get(dimension.getNumber()).get(dimension.getNumber());
			member.setDimension(dimension);
			controlParam.setMember(true, member);
		}

		// 实际口径
		member = controlParam.getMember(false, dimension.getNumber());
		// The actual side follows the same rules and shares the checked set with the budget side,
		// so a number already reported on one side is not reported again on the other.
		if (member != null && StringUtils.isNotEmpty(member.getNumber())) {
			object = members.containsKey(dimension.getNumber()) ? members.get(dimension.getNumber()).get(member.getNumber()) : null;
			if (object != null) {
				member = Member.loadFromCacheMember(object);
				member.setDimension(dimension);
				controlParam.setMember(false, member);
			} else {

				member = controlParam.getMember(false, dimension.getNumber());
				// 判断占用与执行是否一致
				isSameAccount(controlParam, checkMemberMap, member, removeControlParam);

				if (checkMember(checkMemberMap, member, dimension)) {
					controlParam.setQueryBudget(false);

					if (getParameter().getControlManager().isStandard()) {
						BgMemberMapHisUtils.write(controlParam.getBizModel().getId(), getParameter().getEntityNumber(),
								controlParam.getProp(member.getDimension().getNumber()), member);
					}
					// 自由态处理
					if (dimension.getNumber().equals(SysDimensionEnum.Account.getNumber())
							&& controlParam.isFreeType()) {
						removeControlParam.add(controlParam);

					} else {
						// 无效的成员
						notExistMemberList = notExistMemberMap
								.computeIfAbsent(Pair.onePair(controlParam.getProp(dimension.getNumber()),
										dimension.getName()), f -> Lists.newLinkedList());

						notExistMemberList.add(ControlException.memberNameAndNumberFormat(member));
					}

				}
			}
		}
	}

	/**
	 * 科目已校验过且为自由态时，移除该控制参数
	 * @param controlParam
	 * @param memberMap
	 * @param member
	 * @param removeControlParam
	 */
	private void isSameAccount(IControlParam controlParam,
			Map<String, Set<String>> memberMap, Member member,
			List<IControlParam> removeControlParam) {

		// Only the Account dimension is considered. Because checkMember reports a missing number
		// once, a later free-state parameter with the same missing account would otherwise be
		// kept; this queues it for removal when its number is already in the checked set.
		if (!member.getDimension().getNumber().equals(SysDimensionEnum.Account.getNumber())) {
			return;
		}

		if (memberMap == null || member == null) {
			return;
		}

		Set<String> members = memberMap.get(member.getDimension().getNumber());
		if (members == null) {
			return;
		}

		if (members.contains(member.getNumber()) && controlParam.isFreeType()) {
			removeControlParam.add(controlParam);
		}
	}

	/**
	 * Resolves members that have a non-zero id but no number, using the records loaded by id. A
	 * found budget member replaces both the budget member and the request member, and a found
	 * actual member replaces the actual member. A missing id goes through the same checked set as
	 * checkMember, but free-state parameters are not removed here.
	 */
	protected void checkMemberById(Map<String, Map<Object, DynamicObject>> members
			, Map<String, Map<String, Member>> userMembers
			, Map<String, Set<String>> checkMemberMap
			, BizModel bizModel
			, IControlParam controlParam
			, Dimension dimension
			, Map<Pair<String, String>, List<String>> notExistMemberMap) {
		if (members == null || userMembers == null || checkMemberMap == null
				|| bizModel == null || controlParam == null || dimension == null) {
			return;
		}

		Member member = controlParam.getMember(true, dimension.getNumber());
		List<String> notExistMemberList = null;
		if (member != null) {
			if (member.getId() != null && member.getId() != 0l && StringUtils.isEmpty(member.getNumber())) {
				DynamicObject object = members.get(dimension.getNumber()).get(member.getId());
				// 预算客体
				if (object != null) {
					member = Member.loadFromDynamicObject(object);
					member.setDimension(dimension);
					controlParam.setMember(true, member);
					controlParam.setReqMember(member);
				} else {
					if (checkMember(checkMemberMap, member, dimension)) {
						controlParam.setQueryBudget(false);
						// 无效的成员
						if (getParameter().getControlManager().isStandard()) {
							BgMemberMapHisUtils.write(controlParam.getBizModel().getId(), getParameter().getEntityNumber(),
									controlParam.getProp(member.getDimension().getNumber()), member);
						}

						notExistMemberList = notExistMemberMap
								.computeIfAbsent(Pair.onePair(controlParam.getProp(dimension.getNumber()),
										dimension.getName()), f -> Lists.newLinkedList());

						notExistMemberList.add(ControlException.memberNameAndNumberFormat(member));
					}
				}
			}
		} else if (BgDimensionServiceHelper.hasUserDefinedDimension(dimension)) {// 用户自定义维度
			// As in checkMember, a null budget member of a user-defined dimension takes the member
			// numbered like its dimension.
			member = userMembers.get(dimension.getNumber()).get(dimension.getNumber());
			member.setDimension(dimension);
			controlParam.setMember(true, member);
		}
		// 实际口径
		member = controlParam.getMember(false, dimension.getNumber());
		if (member.getId() != null && member.getId() != 0l && StringUtils.isEmpty(member.getNumber())) {
			DynamicObject object = members.get(dimension.getNumber()).get(member.getId());
			// 实际客体
			if (object != null) {
				member = Member.loadFromDynamicObject(object);
				member.setDimension(dimension);
				controlParam.setMember(false, member);
			} else if (checkMember(checkMemberMap, member, dimension)) {
				controlParam.setQueryBudget(false);
				// 无效的成员
				if (getParameter().getControlManager().isStandard()) {
					BgMemberMapHisUtils.write(controlParam.getBizModel().getId(), getParameter().getEntityNumber(),
							controlParam.getProp(member.getDimension().getNumber()), member);
				}

				notExistMemberList = notExistMemberMap
						.computeIfAbsent(Pair.onePair(controlParam.getProp(dimension.getNumber()),
								dimension.getName()), f -> Lists.newLinkedList());

				notExistMemberList.add(ControlException.memberNameAndNumberFormat(member));
			}
		}
	}

	/**
	 * 成员是否已校验过，若未则添加
	 * @param memberMap
	 * @param member
	 * @param dimension
	 * @return true=需要进行校验，false 无需要校验
	 */
	private boolean checkMember(Map<String, Set<String>> memberMap
			, Member member
			, Dimension dimension) {
		// Returns true the first time a member number is seen for the member's dimension and
		// records it, and false on repeats. A null map or member always gives true. For numbers A,
		// A, B in one dimension the results are true, false, true. Each true result is logged
		// together with the whole map.
		boolean check = true;
		if (memberMap != null && member != null) {
			Set<String> members = memberMap.get(member.getDimension().getNumber());
			if (members == null) {
				members = new HashSet<String>();
				memberMap.put(member.getDimension().getNumber(), members);
			}

			if (members.contains(member.getNumber())) {
				check = false;
			} else {
				members.add(member.getNumber());
			}
		}

		if (check) {
			log.info(String.format("checkMember,memberMap:%s,member:%s,dimension:%s."
					, memberMap == null ? null : SerializationUtils.toJsonString(memberMap)
					, member == null ? null : member.getNumber()
					, dimension == null ? null : dimension.getNumber()));
		}

		return check;
	}

	/**
	 * Returns the number set for the dimension, creating and storing an empty one on first use.
	 */
	private Set<String> getMembers(Map<String, Set<String>> memberMap, String dimensionNumber) {

		Set<String> memberSet = memberMap.get(dimensionNumber);
		if (memberSet == null) {
			memberSet = new HashSet<String>();
			memberMap.put(dimensionNumber, memberSet);
		}

		return memberSet;
	}

	/**
	 * Same get-or-create as getMembers, for the id sets used by the id query.
	 */
	private Set<Long> getMemberIds(Map<String, Set<Long>> memberIdMap, String dimensionNumber) {

		Set<Long> memberSet = memberIdMap.get(dimensionNumber);
		if (memberSet == null) {
			memberSet = new HashSet<>();
			memberIdMap.put(dimensionNumber, memberSet);
		}

		return memberSet;
	}

	/**
	 * 根据方案，察看对应占用、执行对象
	 * @param stats
	 * @param bizModel
	 * @param controlParams
	 * @param hasNumber
	 */
	protected void mappingMember(LogStats stats, BizModel bizModel, Collection<IControlParam> controlParams, boolean hasNumber) {
		// Runs the scheme's mappings over the mappable dimensions of every parameter. For each
		// one, scheme.mapping returns a budget member and an actual member. The budget result
		// replaces the budget member when it is a different object, and the pre-mapping member is
		// then kept as the request member. The actual result replaces the actual member unless it
		// is the same object as the pre-mapping budget member, and change types keep their actual
		// member. In non-standard control, the second pass first fills missing member ids.
		if (getScheme() == null || bizModel == null || controlParams == null || controlParams.isEmpty()) {
			return;
		}
		// 处理步骤1：若非标准控制 && 支持维度配置，判断所有控制参数中的维度成员id是否全部查询成员id，若无，则查询后给数据填充值
		if (!getParameter().getControlManager().isStandard() && hasNumber && getScheme() != null) {
			handleMemberIdEmpty(bizModel, controlParams);
		}
		for (IControlParam controlParam : controlParams) {
			for (Dimension dimension : bizModel.getDimensions()) {
				if (!isNeedMappingDim(dimension)) {
					continue;
				}
				Member member = controlParam.getMember(true, dimension.getNumber());
				if (getScheme() != null) {

					BgItemMappingMember _member = getScheme().mapping(hasNumber, member, controlParam.getPropValueMap());
					// The mapping record is kept only when the parameter asks for mapping data or
					// the stats want detail logging.
					if (_member.mapping != null && (getParameter().isNeedMappingData() || LogStats.isNeedDetailLog(stats))) {
						controlParam.setMappingData(dimension.getNumber(), _member.mapping);
					}

					if (member != _member.member[0] || member.getNumber() != null && !member.getNumber().equals(_member.member[0].getNumber())) {
						controlParam.setMember(true, _member.member[0]);
						controlParam.setReqMember(member);
					}
					if (SysDimensionEnum.ChangeType.getNumber().equals(dimension.getNumber())) {
						continue;
					}
					// 实际口径
					if (member == _member.member[1] && (member.getNumber() == null
							|| member.getNumber().equals(_member.member[1].getNumber()))) {
						continue;
					}
					controlParam.setMember(false, _member.member[1]);
				}
			}
		}
		return;
	}

	/**
	 * 处理步骤1：若非标准 && 支持维度配置，判断所有控制参数中的维度成员id是否全部查询成员id，若无，则查询后给数据填充值
	 * @param bizModel
	 * @param controlParams
	 */
	private void handleMemberIdEmpty(BizModel bizModel, Collection<IControlParam> controlParams) {
		//一、 获取所有没有id的成员
		Map<String, Set<String>> memNumMapByDimNum = new HashMap<>(16);
		// Step one collects, per mappable dimension, the numbers of budget members whose id is
		// empty. Step two asks each dimension's configured mapping, when it exists and has
		// children, for the ids of those numbers. Step three writes the ids back, and a number the
		// mapping does not know gets a null id. Only budget members are touched.
		for (IControlParam controlParam : controlParams) {
			for (Dimension dimension : bizModel.getDimensions()) {
				if (!isNeedMappingDim(dimension)) {
					continue;
				}
				Member member = controlParam.getMember(true, dimension.getNumber());
				if (IDUtils.isEmptyLong(member.getId())) {
					Set<String> memNumSet = memNumMapByDimNum.computeIfAbsent(dimension.getNumber(), k -> new HashSet<>(16));
					memNumSet.add(member.getNumber());
				}
			}
		}

		//二、 查询支持维度配置，关闭字段查询 后转为 "Map<dimNum, Map<key, memberId>>"
		Map<Long, BgItemMapping> mappings = getScheme().getMappings();
		Map<String, Map<String, Long>> memIdMapByDimNum = new HashMap<>(16);
		for (Map.Entry<String, Set<String>> entry : memNumMapByDimNum.entrySet()) {
			String dimNumber = entry.getKey();
			if (getScheme().getHasMappings() == null) {
				continue;
			}
			Long mappingId = getScheme().getHasMappings().get(dimNumber);
			if (IDUtils.isEmptyLong(mappingId)) {
				continue;
			}
			Set<String> memNumSet = entry.getValue();
			BgItemMapping bgItemMapping = mappings.get(mappingId);
			if (bgItemMapping == null
					|| bgItemMapping.getChild() == null
					|| bgItemMapping.getChild().isEmpty()) {
				continue;
			}

			Map<String, Long> memIdMap = bgItemMapping.getMemberIdsByNumberSet(memNumSet);
			if (memIdMap != null && memIdMap.size() > 0) {
				memIdMapByDimNum.put(dimNumber, memIdMap);
			}
		}

		//三、控制参数填充id
		for (IControlParam controlParam : controlParams) {
			for (Dimension dimension : bizModel.getDimensions()) {
				if (!isNeedMappingDim(dimension)) {
					continue;
				}
				Member member = controlParam.getMember(true, dimension.getNumber());
				if (IDUtils.isEmptyLong(member.getId())
						&& memIdMapByDimNum.get(dimension.getNumber()) != null) {
					member.setId(memIdMapByDimNum.get(dimension.getNumber()).get(member.getNumber()));
				}
			}
		}
	}


	/**
	 * The mappable dimensions are the user-defined ones plus Entity, Account, Currency and
	 * ChangeType; null is never mappable.
	 */
	private boolean isNeedMappingDim(Dimension dimension) {
		if (dimension == null) {
			return false;
		}
		return BgDimensionServiceHelper.hasUserDefinedDimension(dimension)
				|| SysDimensionEnum.Entity.getNumber().equals(dimension.getNumber())
				|| SysDimensionEnum.Account.getNumber().equals(dimension.getNumber())
				|| SysDimensionEnum.Currency.getNumber().equals(dimension.getNumber())
				|| SysDimensionEnum.ChangeType.getNumber().equals(dimension.getNumber());
	}

	/**
	 * 集中部门处理
	 * @param bizModel
	 * @param controlData
	 * @param controlParams
	 */
	protected void centralizedMember(BizModel bizModel, BgControlData controlData, Collection<IControlParam> controlParams) {
		// Loads the centralized-department settings cached under getCentralizedKey. For each
		// parameter that matches one, the Entity member on both sides is replaced with the
		// centralized org member, keeping the dimension of the member it replaces. Parameters
		// without a match keep their Entity member.
		if (controlData == null || controlParams == null
				|| controlParams.isEmpty() || bizModel == null) {
			return;
		}


		controlData.getStats().addInfo("begin-centralizedMember.");

		String _centralizedKey = getCentralizedKey(bizModel);
		List<Centralized> centralizeds = BgControlCache.getCentralized(_centralizedKey);

		if (centralizeds != null && !centralizeds.isEmpty()) {
			Member member = null;
			for (IControlParam controlParam : controlParams) {

				member = getCentData(controlParam, centralizeds);

				if (member != null) {
					Member oldMember = controlParam.getMember(true, SysDimensionEnum.Entity.getNumber());
					member.setDimension(oldMember.getDimension());

					controlParam.setMember(true, member);
					controlParam.setMember(false, member);
				}
			}
		}

		controlData.getStats().add("end-centralizedMember.");
	}


	/**
	 * 获取集中部门缓存key
	 * @param bizModel
	 * @return
	 */
	public static String getCentralizedKey(BizModel bizModel) {

		// The key is the model id and the control business model id joined with "@", using 0 for
		// EB models or when no business model id is set. Model 100 with business model 200 gives
		// "100@200"; an EB model 100 gives "100@0".
		String _modelId = String.valueOf(bizModel.getId());
		String _busModelId;
		if (bizModel.isEBByModel() || IDUtils.isNull(bizModel.getControlBusModelId())) {
			_busModelId = String.valueOf(0);

		} else {
			_busModelId = String.valueOf(bizModel.getControlBusModelId());

		}

		String _centralizedKey = _modelId + "@" + _busModelId;

		return _centralizedKey;
	}

	/**
	 * 获取集中部门
	 * @param controlParam
	 * @param centralizedList
	 * @return
	 */
	private Member getCentData(IControlParam controlParam, List<Centralized> centralizedList) {

		// Walks the settings whose business model matches the parameter's (a setting without one
		// matches any) and whose accounts include the parameter's budget account. An entry matches
		// when its org range holds the org number, or an item starting with the number plus "#".
		// When the setting's dimension is not Entity, the parameter's member of that dimension
		// must also be in the entry's business range. The first match is kept, a later match with
		// a different centralized number throws KDBizException, and matches with the same number
		// pass.
		if (controlParam == null || centralizedList == null || centralizedList.isEmpty()) {
			return null;
		}

		Member _account = controlParam.getMember(true, SysDimensionEnum.Account.getNumber());
		Member _orgUnit = controlParam.getMember(true, SysDimensionEnum.Entity.getNumber());

		Member centraMember = null;
		Set<String> lastCentraMember = new HashSet<>(16);
		for (Centralized centralized : centralizedList) {
			if ((IDUtils.isNotNull(centralized.getBusModelId())
					&& centralized.getBusModelId().compareTo(controlParam.getBizModel().getControlBusModelId()) != 0)
					|| _account == null || !centralized.getAccounts().contains(_account.getNumber())
					|| _orgUnit == null) {
				continue;
			}

			Member _bizMember;
			if (!SysDimensionEnum.Entity.getNumber().equals(centralized.getDimNumber())) {
				_bizMember = controlParam.getMember(true, centralized.getDimNumber());
			} else {
				_bizMember = null;
			}

			// 同一组织匹配到不同的集中部门时报错
			for (Centralized.CentEntry _centEntry : centralized.getEntries().values()) {

				Member n = _orgUnit;

				// For example, an org numbered D01 matches a range holding "D01" or "D01#x", but
				// not "D010".
				if (!_centEntry.getOrgRange().contains(n.getNumber())
						&& !_centEntry.getOrgRange().stream().anyMatch(k -> k.startsWith(n.getNumber() + "#"))) {
					continue;
				}

				if (_bizMember != null) {
					if (_centEntry.getBizRange().contains(_bizMember.getNumber())) {
						if (centraMember != null
								&& !centraMember.getNumber().equals(_centEntry.toCentOrgMember().getNumber())) {
							// The message uses the matched range item. When it holds "#", the part
							// before it is shown as the org and the parts after "#" from the
							// previous and current ranges are joined with "、". Otherwise the whole
							// item is shown, with only the previous range's suffix added if there
							// is one.
							String mem = _centEntry.getOrgRange().stream()
									.filter(k -> k.equals(n.getNumber()) || k.startsWith(n.getNumber() + "#"))
									.findFirst().get();
							if (mem.contains("#")) {

								String s2 = lastCentraMember.stream()
										.filter(k -> k.equals(n.getNumber()) || k.startsWith(n.getNumber() + "#"))
										.findFirst().get();

								String tip = s2.contains("#") ? s2.split("#")[1] + "、" + mem.split("#")[1]
										: mem.split("#")[1];
								throw new KDBizException(ResourceUtils.moreCentral(controlParam.getBizModel().getName()
										, getBusinessModelName(controlParam.getBizModel())
										, mem.split("#")[0]
										, tip
										, centraMember.getNumber(), _centEntry.toCentOrgMember().getNumber()));
							}

							String s2 = lastCentraMember.stream()
									.filter(k -> k.equals(n.getNumber()) || k.startsWith(n.getNumber() + "#"))
									.findFirst().get();
							String tip = s2.contains("#") ? s2.split("#")[1] : "";
							throw new KDBizException(
									ResourceUtils.moreCentral(controlParam.getBizModel().getName(), getBusinessModelName(controlParam.getBizModel()), mem,
											tip,
											centraMember.getNumber(), _centEntry.toCentOrgMember().getNumber()));
						}
						// lastCentraMember keeps the whole org range of the latest match so a
						// conflict message can quote it.
						centraMember = _centEntry.toCentOrgMember();
						lastCentraMember = _centEntry.getOrgRange();
					}

				} else {
					// Same conflict handling as above for settings keyed on the Entity dimension,
					// where no business range is checked.
					if (centraMember != null
							&& !centraMember.getNumber().equals(_centEntry.toCentOrgMember().getNumber())) {
						String mem = _centEntry.getOrgRange().stream()
								.filter(k -> k.equals(n.getNumber()) || k.startsWith(n.getNumber() + "#")).findFirst()
								.get();
						if (mem.contains("#")) {
							String s2 = lastCentraMember.stream()
									.filter(k -> k.equals(n.getNumber()) || k.startsWith(n.getNumber() + "#"))
									.findFirst().get();
							String tip = s2.contains("#") ? s2.split("#")[1] + "、" + mem.split("#")[1]
									: mem.split("#")[1];
							throw new KDBizException(ResourceUtils.moreCentral(controlParam.getBizModel().getName()
									, getBusinessModelName(controlParam.getBizModel()), mem.split("#")[0]
									, tip
									, centraMember.getNumber(), _centEntry.toCentOrgMember().getNumber()));
						}

						String s2 = lastCentraMember.stream()
								.filter(k -> k.equals(n.getNumber()) || k.startsWith(n.getNumber() + "#")).findFirst()
								.get();

						String tip = s2.contains("#") ? s2.split("#")[1] : "";
						throw new KDBizException(
								ResourceUtils.moreCentral(controlParam.getBizModel().getName(), getBusinessModelName(controlParam.getBizModel()), mem, tip,
										centraMember.getNumber(), _centEntry.toCentOrgMember().getNumber()));
					}
					centraMember = _centEntry.toCentOrgMember();
					lastCentraMember = _centEntry.getOrgRange();
				}
			}
		}

		return centraMember;
	}

	/**
	 * 控制规则
	 * @param controlData
	 * @param controlParams
	 */
	protected void buildControlRule(BgControlData controlData, Collection<IControlParam> controlParams) {
		// Delegates the rule lookup for all parameters to BgControlRuleUtils.getInterface().
		BgControlRuleUtils.getInterface().queryControlRule(controlData, controlParams);
	}

	/**
	 * 获取期间维度成员信息
	 * @param bizModel
	 * @param controlData
	 * @param controlParams
	 */
	public void fillPeriodMembers(BizModel bizModel, BgControlData controlData, Collection<IControlParam> controlParams) {
		// Sets the period member on both sides from each parameter's business time and the period
		// type of its control setting, then loads and checks them in one query. EB models use the
		// Period dimension, others BudgetPeriod. A model with user-defined periods asks its period
		// utilities for the number. Otherwise month, quarter, half-year and year numbers come from
		// BgPeriodUtils, with the year passed in for non-EB month, quarter and half-year numbers.
		// A period that is not found raises ControlException.notExistMember for that side.
		if (controlData == null || controlParams == null
				|| controlParams.isEmpty() || bizModel == null) {
			return;
		}


		// The parameter can switch period filling off entirely, leaving parameters without period
		// members.
		if (getParameter().isNotFillPeriod()) {
			return;
		}

		Map<String, Dimension> dimensionMap = bizModel.getDimensionMap();
		Map<String, Set<String>> memberNumMap = new HashMap<String, Set<String>>();
		String periodNum = null;

		Dimension dimension = null;
		Member member = null;

		boolean isEbModel = bizModel.isEBByModel();

		if (isEbModel) {
			dimension = dimensionMap.get(SysDimensionEnum.Period.getNumber());
		} else {
			dimension = dimensionMap.get(SysDimensionEnum.BudgetPeriod.getNumber());
		}

		CalendarHelper helper = new CalendarHelper();

		for (IControlParam controlParam : controlParams) {
			helper.setTime(controlParam.getBizTime());
			// 获取当前控制参数
			int periodType = controlParam.getSetting().getPeriodType().getIndex();

			// 判断是否是自定义期间
			if (controlParam.getBizModel().getPeriodUtils().isPeriodUserDefine()) {
				periodNum = controlParam.getBizModel().getPeriodUtils().getPeriodNumber(periodType, controlParam.getBizTime());

			} else {
				if (BgControlPeriodTypeEnum.MONTH.getIndex() == periodType) {

					if (isEbModel) {
						periodNum = BgPeriodUtils.getPeriodMonth(helper.getCurrentlyMonth());
					} else {
						periodNum = BgPeriodUtils.getBgPeriodMonth(helper.getCurrentlyYear(),
								helper.getCurrentlyMonth());
					}

				} else if (BgControlPeriodTypeEnum.QUARTER.getIndex() == periodType) {
					if (isEbModel) {
						periodNum = BgPeriodUtils.getPeriodQuarter(helper.getCurrentlyQuarter());
					} else {
						periodNum = BgPeriodUtils.getBgPeriodQuarter(helper.getCurrentlyYear(),
								helper.getCurrentlyQuarter());
					}

				} else if (BgControlPeriodTypeEnum.HALFYEAR.getIndex() == periodType) {
					if (isEbModel) {
						periodNum = BgPeriodUtils.getPeriodHalfYear(helper.getCurrentlyHalfYear());
					} else {
						periodNum = BgPeriodUtils.getBgPeriodHalfYear(helper.getCurrentlyYear(),
								helper.getCurrentlyQuarter());
					}

				} else if (BgControlPeriodTypeEnum.YEAR.getIndex() == periodType) {
					periodNum = BgPeriodUtils.getPeriodYear(helper.getCurrentlyYear());
				}
			}

			Member period = new Member(dimension);
			period.setNumber(periodNum);
			// Periods are marked non-leaf before the lookup, and a found period is then replaced
			// by the loaded member.
			period.setLeaf(false);

			controlParam.setMember(true, period);
			controlParam.setMember(false, period);

			// Both sides hold the same period object, so one number per parameter is collected.
			getMembers(memberNumMap, dimension.getNumber()).add(controlParam.getMember(true, dimension.getNumber()).getNumber());
		}

		Map<String, Map<String, kd.epm.eb.common.cache.impl.Member>> members = MemberServiceHelper.queryByNumber(bizModel, dimensionMap, memberNumMap);
		kd.epm.eb.common.cache.impl.Member object = null;
		for (IControlParam controlParam : controlParams) {
			// Each side is reported separately, so a missing period gives two calls.
			object = members.get(dimension.getNumber()).get(controlParam.getMember(true, dimension.getNumber()).getNumber());
			if (object != null) {
				member = Member.loadFromCacheMember(object);
				member.setDimension(dimension);
				controlParam.setMember(true, member);
			} else {
				member = controlParam.getMember(true, dimension.getNumber());
				ControlException.notExistMember(ControlException.notExistByMember(dimension, bizModel, member)); // 成员不存在
			}

			object = members.get(dimension.getNumber()).get(controlParam.getMember(false, dimension.getNumber()).getNumber());
			if (object != null) {
				member = Member.loadFromCacheMember(object);
				member.setDimension(dimension);
				controlParam.setMember(false, member);
			} else {
				member = controlParam.getMember(false, dimension.getNumber());
				ControlException.notExistMember(ControlException.notExistByMember(dimension, bizModel, member)); // 成员不存在
			}
		}
	}

	/**
	 * 构建流程相关状态
	 * @param controlData
	 * @param controlParams
	 */
	protected void buildProcess(BgControlData controlData, Collection<IControlParam> controlParams) {
		// When mapping data is needed, process state is built up to two times. The first run uses
		// the execute apply fields and copies the amount into the execute amount. The second uses
		// the occupation apply fields and copies the amount into the occupation amount, so the two
		// amounts come from separate runs. The control manager flags and apply fields keep the
		// state of the last run afterwards. Without mapping data, a single run uses the existing
		// settings.
		if (controlParams == null || controlParams.isEmpty()) {
			return;
		}

		if (getParameter().isNeedMappingData()) {// 需要匹配取值

			// 如果匹配的字段为空，则不获取单据状态
			if (!getParameter().getDataManager().getExeApplyFields().isEmpty()) {

				BgControlLogUtils.info(controlData.getStats(), true, "queryMappings-getExeApplyFields=" + JSONUtils.toString(getParameter().getDataManager().getExeApplyFields()));

				// 把过滤条件换成执行字段

				getParameter().getControlManager().setExecute(true);
				getParameter().getControlManager().setOccupation(true);
				getParameter().getDataManager().getApplyFields().clear();
				getParameter().getDataManager().getApplyFields().addAll(getParameter().getDataManager().getExeApplyFields());

				BgControlProcessUtils.buildProcess(getParameter(), controlData, controlParams);

				for (IControlParam param : controlParams) {
					param.setExeAmount(param.getAmount());
				}
			}

			if (!getParameter().getDataManager().getOccApplyFields().isEmpty()) {
				BgControlLogUtils.info(controlData.getStats(), true, "queryMappings-getOccApplyFields=" + JSONUtils.toString(getParameter().getDataManager().getOccApplyFields()));

				// 再执行一次，把过滤条件换成占用字段
				getParameter().getControlManager().setExecute(false);
				getParameter().getControlManager().setOccupation(true);
				getParameter().getDataManager().getApplyFields().clear();
				getParameter().getDataManager().getApplyFields().addAll(getParameter().getDataManager().getOccApplyFields());

				BgControlProcessUtils.buildProcess(getParameter(), controlData, controlParams);

				for (IControlParam param : controlParams) {
					param.setOccAmount(param.getAmount());
				}
			}

		} else {// 不需要匹配取值
			BgControlProcessUtils.buildProcess(getParameter(), controlData, controlParams);
		}
	}

	/**
	 * Only a model recognized by CommonUtils.isBgmdModel gets a name, loaded from eb_businessmodel
	 * by the control business model id. Any other model, or a missing record, gives null, which is
	 * passed on to the conflict message.
	 */
	private String getBusinessModelName(BizModel bizModel) {
		if (CommonUtils.isBgmdModel(bizModel.getId())) {

			DynamicObject bussObj = BusinessDataServiceHelper.loadSingle(bizModel.getControlBusModelId()
					, "eb_businessmodel", "id,name");

			if (bussObj != null) {
				return bussObj.getString("name");
			}
		}
		return null;
	}
}
