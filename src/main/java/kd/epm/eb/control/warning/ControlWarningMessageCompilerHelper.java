/*
 * Turns warning report objects into message text. splitWarnMap groups reports by a
 * "model!bussmodel" key and then by scheme id. queryMemberMap resolves every entry row into a
 * dimension-to-Member map, keeping the rows in the same order. Schemes are fetched by the ids
 * found in that result. buildMessage then fills each scheme's message rule: {Dim.number} and
 * {Dim.name} take member values, and a calc-type name in braces takes the formatted figure. The
 * entry order shared by queryMemberMap and buildMessage is what pairs each row with its members.
 * Distinct messages are joined with CRLF.
 */
package kd.epm.eb.control.warning;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.Format;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.DataUnitEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.utils.BgDimensionServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.control.calc.eums.CalculatorTypeEnum;
import kd.epm.eb.control.utils.BgControlUtils;
import kd.epm.eb.control.utils.BgPeriodUtils;

/**
 * 
 * @Description 解析预算校验报告为报告消息
 * 
 */
public class ControlWarningMessageCompilerHelper {

	private static final Log log = LogFactory.getLog(ControlWarningMessageCompilerHelper.class);

	/**
	 * 获取报告单一消息
	 * 
	 * @param warnObj
	 *            预算校验报告
	 */
	public String getSingleMessage(DynamicObject warnObj) {
		// Wraps the one report so single and merged messages take the same path.
		DynamicObjectCollection warnCol = new DynamicObjectCollection();
		warnCol.add(warnObj);
		return getMergeMessage(warnCol);
	}

	/**
	 * 获取报告合并消息
	 * 
	 * @param warnCol
	 *            预算校验报告
	 */
	public String getMergeMessage(DynamicObjectCollection warnCol) {
		// 拆分warnCol成map
		Map<String, Map<Long, DynamicObjectCollection>> warnMap = splitWarnMap(warnCol);
		// For each model key and scheme id, there is one member map per entry row, in
		// report-then-entry order.
		Map<String, Map<Long, List<Map<String, Member>>>> warnMemberMap = queryMemberMap(warnMap);

		// 查询解析规则
		Set<Long> ids = Sets.newHashSet();
		// Scheme ids come from the member map's keys. A model key with no resolved schemes adds
		// none.
		warnMemberMap.values().forEach(f -> ids.addAll(f.keySet()));
		Map<Long, ControlWarningScheme> schemeMap = ControlWarningHelper.queryWarningScheme(ids);
		return buildMessage(warnMap, warnMemberMap, schemeMap);
	}

	/**
	 * 按成员解析规则组装消息
	 * 
	 * @param warnMap
	 * @param warnMemberMap
	 * @param schemeMap
	 */
	private String buildMessage(Map<String, Map<Long, DynamicObjectCollection>> warnMap,
			Map<String, Map<Long, List<Map<String, Member>>>> warnMemberMap,
			Map<Long, ControlWarningScheme> schemeMap) {
		// LinkedHashSet drops identical messages but keeps first-seen order.
		LinkedHashSet<String> message = new LinkedHashSet<>(16);
		if (warnMap == null || warnMap.isEmpty() || warnMemberMap == null || warnMemberMap.isEmpty() || schemeMap == null
				|| schemeMap.isEmpty()) {
			// With an input missing, this returns the empty set's toString, "[]", not the joined
			// text built at the end.
			return message.toString();
		}

		Long modelid = null;// 体系id
		Long bussmodelid = null;// 账册id
		IModelCacheHelper cachehelper = null;
		Map<Long, List<Map<String, Member>>> subWarnMemberMap = null;
		List<Map<String, Member>> subWarnMemberList = null;
		ControlWarningScheme warnScheme = null;// 方案
		Map<String, Member> members = null;// 校验成员
		Map<String, Member> backMembers = Maps.newHashMap();// 组装的成员
		Map<String, BigDecimal> values = null;
		StringBuilder memberLog = new StringBuilder();

		Map<String, Member> userDefRoot = Maps.newHashMap();

		/*
		 * 货币及非货币指标，按方案单位换算
		 */
		Set<Long> needUnitIds = new HashSet<>(16);

		for (Map.Entry<String, Map<Long, DynamicObjectCollection>> entry : warnMap.entrySet()) {
			modelid = getModelId(entry.getKey());
			needUnitIds.add(modelid);
		}

		// Finds the metric members of currency or non-monetary data type across every model in the
		// batch. Only entries whose metric is among these are divided by the scheme unit.
		QFilter qf = new QFilter("model", "in", needUnitIds);
		qf.and("datatype", "in",
				Sets.newHashSet(MetricDataTypeEnum.CURRENCY.getIndex(), MetricDataTypeEnum.NONMONETARY.getIndex()));
		try (DataSet ds = QueryServiceHelper.queryDataSet("queryMetric", "epm_metricmembertree", "id", qf.toArray(),
				null)) {

			// needUnitIds held model ids until now. It is cleared so that from here on it holds
			// only metric ids.
			needUnitIds.clear();
			ds.forEach(f -> needUnitIds.add(f.getLong("id")));
		}

		for (Map.Entry<String, Map<Long, DynamicObjectCollection>> entry : warnMap.entrySet()) {
			modelid = getModelId(entry.getKey());
			bussmodelid = getBussModelId(entry.getKey());
			subWarnMemberMap = warnMemberMap.get(entry.getKey());
			if (subWarnMemberMap == null || subWarnMemberMap.isEmpty()) {
				log.info("budget-control-warning-log : subWarnMemberMap-empty " + entry.getKey());
				continue;
			}
			// Cleared for each model key so root members from one model do not fill placeholders
			// for another.
			userDefRoot.clear();
			cachehelper = ModelCacheContext.getOrCreate(modelid);
			// 自定义维度取根成员
			List<Dimension> dimensions = IDUtils.isNull(bussmodelid) ? cachehelper.getDimensionList()
					: cachehelper.getDimensionListByBusModel(bussmodelid);

			if (dimensions != null) {
				for (Dimension dimension : dimensions) {
					if (BgDimensionServiceHelper.hasUserDefinedDimension(dimension)) {
						// The root is looked up using the dimension number as the member number.
						// It gives a fallback for {Dim.number}/{Dim.name} when a row sets no
						// member for that user-defined dimension.
						userDefRoot.put(dimension.getNumber(),
								cachehelper.getMemberByAnyView(bussmodelid, dimension.getNumber(), dimension.getNumber()));
					}
				}
			}
			for (Map.Entry<Long, DynamicObjectCollection> entryScheme : entry.getValue().entrySet()) {
				warnScheme = schemeMap.get(entryScheme.getKey());
				if (warnScheme == null) {
					log.info("budget-control-warning-log : warnScheme-empty " + entryScheme.getKey());
					continue;
				}
				subWarnMemberList = subWarnMemberMap.get(entryScheme.getKey());
				if (subWarnMemberList == null || subWarnMemberList.isEmpty()) {
					log.info("budget-control-warning-log : subWarnMemberMap1-empty " + entryScheme.getKey());
					continue;
				}
				// Amount and rate formats follow the scheme's precision, so every row under one
				// scheme is formatted alike.
				Format format = BgControlUtils.setDecimalFormatPrecision(
						BgControlUtils.getDecimalFormatByInternetSet(), warnScheme.getPrecision());
				Format formatRate = BgControlUtils.setDecimalFormatPrecision(new DecimalFormat("#,##0.00%"),
						warnScheme.getPrecision());
				DataUnitEnum unit = warnScheme.getUnit();
				BigDecimal unitValue = new BigDecimal(unit.getValue());

				// Not reset between reports. The member list runs over every entry of every report
				// of this scheme, in the order queryMemberMap built it.
				int index = 0;
				for (DynamicObject warnObj : entryScheme.getValue()) {
					DynamicObjectCollection warnEntry = warnObj.getDynamicObjectCollection("entryentity");
					for (int i = 0; i < warnEntry.size(); i++) {
						// index advances for every entry, matching the member list, which holds
						// one map per entry. The guard stops when the list runs out.
						if (index > subWarnMemberList.size() - 1) {
							log.info("budget-control-warning-log : subWarnMemberList-empty " + i);
							break;
						}
						members = subWarnMemberList.get(index++);
						Member period = members.get(SysDimensionEnum.BudgetPeriod.getNumber());
						if (period == null) {
							period = members.get(SysDimensionEnum.Period.getNumber());
						}
						// Rows with no period member, or a non-leaf period, produce no message.
						// index has already advanced, so later rows keep their pairing.
						if (period == null || !period.isLeaf()) {
							continue;
						}
						values = ControlWarningHelper.getValues(warnEntry.get(i));
						String _message = warnScheme.getMessageRule();
						if (StringUtils.isNotEmpty(_message)) {
							// 成员名称解析
							memberLog.setLength(0);
							backMembers.clear();
							// The row's own members are added after the roots and so override them
							// for the same dimension.
							backMembers.putAll(userDefRoot);
							backMembers.putAll(members);
							for (Map.Entry<String, Member> entryMember : backMembers.entrySet()) {
								// Only dimensions set on the row are logged, not fallback roots.
								if (members.containsKey(entryMember.getKey())) {
									if (memberLog.length() > 0) {
										memberLog.append(",");
									}
									memberLog.append(entryMember.getKey()).append("=")
											.append(entryMember.getValue().getNumber());
								}
								// Each dimension fills both its number and its name placeholder.
								// For example, a rule "{Account.name}" with an Account member
								// named Travel becomes "Travel".
								_message = replaceMessage(_message, entryMember.getKey() + ".number",
										entryMember.getValue().getNumber());
								_message = replaceMessage(_message, entryMember.getKey() + ".name",
										entryMember.getValue().getName());
							}
							log.info("budget-control-warning-log : entryMember " + memberLog);
							// 成员值填入
							for (String type : warnScheme.getRule().getCalcTypes()) {
								BigDecimal value = values.get(type);
								// A missing value is treated as zero, so every calc-type
								// placeholder gets a figure.
								if (value == null) {
									value = BigDecimal.ZERO;
								}
								String stringValue = null;
								// Rate types use the percent pattern. With precision 2, a value of
								// 0.1234 formats as 12.34%.
								if (CalculatorTypeEnum.RATE.getNumber().equals(type)
										|| CalculatorTypeEnum.RATE_OLD.getNumber().equals(type)) {
									stringValue = formatRate.format(value);
								} else {
									if (value != null && needUnitIds
											.contains(warnEntry.get(i).getLong("metric"))) {
										// Scaled to the scheme unit with scale 4, rounding half up.
										// For example, 12345 with a unit value of 1000 gives
										// 12.3450. Rates are never scaled.
										value = value.divide(unitValue, 4, RoundingMode.HALF_UP);
									}
									stringValue = format.format(value);
								}
								// Placeholders not named by a member or a calc type stay in the
								// text as written.
								_message = replaceMessage(_message, type, stringValue);
							}
							// Added only when the rule is non-empty. A scheme with no rule adds
							// nothing, even though its rows consume member maps.
							message.add(_message);
						}
					}
				}
			}
		}
		return StringUtils.join(message, "\r\n");
	}

	/**
	 * 对应字段的值替换对应的消息位置
	 */
	private String replaceMessage(String _message, String keyword, String value) {
		// A null value becomes empty, so the placeholder is removed rather than showing "null".
		if (value == null) {
			value = "";
		}
		// Braces are escaped because replaceAll takes a regex. The keyword is not quoted, so '.' in
		// "X.number" matches any character. The replacement is quoted, so '$' and '\' stay literal.
		keyword = "\\{" + keyword + "\\}";
		_message = _message.replaceAll(keyword, Matcher.quoteReplacement(value));
		return _message;
	}

	/**
	 * 查询方案维度成员
	 * 
	 * 拆分成map，按体系-账册-方案id-维度成员值
	 * 
	 * @return k-(体系!账册),v-(
	 *         k2-方案id,v2-(每行报告的所有方案成员,并按维度成员放在map中，k3-维度,v3-成员值))
	 */
	public Map<String, Map<Long, List<Map<String, Member>>>> queryMemberMap(
			Map<String, Map<Long, DynamicObjectCollection>> warnMap) {
		Map<String, Map<Long, List<Map<String, Member>>>> memberMap = new HashMap<String, Map<Long, List<Map<String, Member>>>>(
				16);
		Map<Long, List<Map<String, Member>>> wMemberMap = null;
		List<Map<String, Member>> wMemberList = null;
		if (warnMap == null || warnMap.isEmpty()) {
			return memberMap;
		}
		IModelCacheHelper cachehelper = null;
		Long modelId = null;// 体系id
		Long bussmodelid = null;// 账册id
		// Read once and shared by all rows. It decides which dimension columns the entry entity
		// has.
		Set<String> fields = queryWarnFields();
		for (Map.Entry<String, Map<Long, DynamicObjectCollection>> entry : warnMap.entrySet()) {
			modelId = getModelId(entry.getKey());
			bussmodelid = getBussModelId(entry.getKey());
			cachehelper = ModelCacheContext.getOrCreate(modelId);
			// A new list is made for each scheme, and every entry row of every report adds exactly
			// one map, even an empty one. buildMessage's index depends on this one-to-one count.
			wMemberMap = new HashMap<Long, List<Map<String, Member>>>(16);
			memberMap.put(entry.getKey(), wMemberMap);
			for (Map.Entry<Long, DynamicObjectCollection> warnEntry : entry.getValue().entrySet()) {
				wMemberList = new ArrayList<>(warnEntry.getValue().size());
				wMemberMap.put(warnEntry.getKey(), wMemberList);
				for (DynamicObject warnR : warnEntry.getValue()) {
					for (DynamicObject warnObj : warnR.getDynamicObjectCollection("entryentity")) {
						wMemberList.add(queryMember(warnObj, cachehelper, bussmodelid, fields));
					}
				}
			}
		}
		return memberMap;
	}

	/**
	 * 获取校验报告分录实体定义的字段名
	 */
	private Set<String> queryWarnFields() {
		// Builds an unsaved report with one new entry line, only to read the entry type's property
		// names.
		Set<String> fields = Sets.newHashSet();
		DynamicObject report = BusinessDataServiceHelper.newDynamicObject("bgc_warningreport");
		DynamicObject newLine = report.getDynamicObjectCollection("entryentity").addNew();
		for (IDataEntityProperty prop : newLine.getDataEntityType().getProperties()) {
			fields.add(prop.getName());
		}
		return fields;
	}

	/**
	 * 查询报告分录的维度成员
	 * 
	 * @param bussmodelid
	 */
	private Map<String, Member> queryMember(DynamicObject warnObj, IModelCacheHelper cachehelper, Long bussmodelid,
			Set<String> fields) {
		cachehelper.getModelobj().isModelByEB();
		Long id = null;
		Map<String, Member> memberMap = Maps.newHashMap();
		if (fields == null || fields.isEmpty()) {
			return memberMap;
		}
		String field = null;

		List<Dimension> dimensions = IDUtils.isNull(bussmodelid)
				? cachehelper.getDimensionList() : cachehelper.getDimensionListByBusModel(bussmodelid);
		for (Dimension dimension : dimensions) {
			// Column names are lowercased dimension numbers. BudgetPeriod reads the Period column,
			// and Entity reads "orgunit".
			field = dimension.getNumber().toLowerCase();
			if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimension.getNumber())) {
				field = SysDimensionEnum.Period.getNumber().toLowerCase();
			}
			if (SysDimensionEnum.Entity.getNumber().equals(dimension.getNumber())) {
				field = "orgunit";
			}
			// Dimensions with no column on the entry are skipped, as are ids that IDUtils.isNull
			// reports as null.
			if (!fields.contains(field)) {
				continue;
			}
			id = warnObj.getLong(field);
			if (IDUtils.isNull(id)) {
				continue;
			}
			// For Year, the stored id is turned into a year by BgPeriodUtils.getPeriodYear, and
			// the member is looked up by that result. Every other dimension is looked up by id.
			if (SysDimensionEnum.Year.getNumber().equals(dimension.getNumber())) {
				memberMap.put(dimension.getNumber(),
						dimension.getMember(0L, BgPeriodUtils.getPeriodYear(id.intValue())));
			} else {
				memberMap.put(dimension.getNumber(),
						cachehelper.getMemberByAnyView(bussmodelid, dimension.getNumber(), id));
			}
		}
		// 自定义维度
		DynamicObjectCollection userDefs = warnObj.getDynamicObjectCollection("userdefineds");
		if (userDefs != null) {
			for (DynamicObject ud : userDefs) {
				id = ud.getLong("dimension");
				if (cachehelper.getDimension(id) == null) {
					log.info("budget-control-warning-log : userDef-dimension-empty " + id);
					continue;
				}
				memberMap.put(cachehelper.getDimension(id).getNumber(),
						cachehelper.getMemberByAnyView(bussmodelid,
								cachehelper.getDimension(id).getNumber(), Long.valueOf(ud.getLong("member"))));

			}
		}
		// Failed lookups are removed, so buildMessage can call getNumber and getName on every
		// value without a null check.
		Iterator<Map.Entry<String, Member>> it = memberMap.entrySet().iterator();
		Map.Entry<String, Member> entry;
		while (it.hasNext()) {
			entry = it.next();
			if (entry.getValue() == null) {
				log.info("budget-control-warning-log : dimension-empty " + entry.getKey());
				it.remove();
			}
		}
		return memberMap;
	}

	/**
	 * 拆分warnCol成map
	 * 
	 * @return k-(体系!账册), v-(k2-方案id, v2-预算校验报告)
	 */
	public Map<String, Map<Long, DynamicObjectCollection>> splitWarnMap(DynamicObjectCollection warnCol) {
		// The outer map is a HashMap, so model keys come out in no fixed order. Within one scheme,
		// reports keep their input order.
		Map<String, Map<Long, DynamicObjectCollection>> warnMap = Maps.newHashMap();
		Long modelId = null;
		Long bussModelId = null;
		Long warnschemeid = null;
		for (DynamicObject warn : warnCol) {
			modelId = warn.getLong("model");
			bussModelId = warn.getLong("bussmodel");
			warnschemeid = warn.getLong("warnscheme");
			warnMap.computeIfAbsent(getModelKey(modelId, bussModelId), f -> Maps.newHashMap())
					.computeIfAbsent(warnschemeid, f -> new DynamicObjectCollection()).add(warn);
		}
		return warnMap;
	}

	/**
	 * 体系id+账册id
	 */
	private String getModelKey(Long modelId, Long bussModelId) {
		// Keys use "!" as the separator. For example, model 100 and bussmodel 200 give "100!200".
		return modelId + "!" + bussModelId;
	}

	/**
	 * 反向提取体系id
	 */
	public Long getModelId(String key) {
		// Inverse of getModelKey. For example, "100!200" gives 100 here and 200 from
		// getBussModelId.
		return Long.parseLong(key.split("!")[0]);
	}

	/**
	 * 反向提取账册id
	 */
	public Long getBussModelId(String key) {
		return Long.parseLong(key.split("!")[1]);
	}

}
