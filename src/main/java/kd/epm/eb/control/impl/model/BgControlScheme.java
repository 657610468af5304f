package kd.epm.eb.control.impl.model;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.flex.FlexBDValueCondition;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.control.ConditionUtils;
import kd.epm.eb.control.face.IWriteOff;
import kd.epm.eb.control.utils.BgControlProcessUtils;

/**
 * One dimension-matching scheme of a bill for one model: which bill fields give the org, account,
 * currency, period, change type and user-defined dimensions, how bill values map to model
 * members, the condition a bill line must meet, and (dynamic schemes) which fields hold the
 * amounts. Built from a row of t_eb_dimmaterulebill joined with its group.
 */
public class BgControlScheme {

	private static final Log log = LogFactory.getLog(BgControlScheme.class);

	/** registered bill fields that the field columns of a scheme row point at */
	private static final String FIELD_ENTITY = "eb_bgcontrolbizreg";

	/** user-defined dimensions a scheme can map */
	private static final int USER_DEFINED_COUNT = 6;

	private final String entityNumber;
	private final BizModel bizModel;
	private final Map<String, Object> schema;
	private transient LogStats stats;

	private Map<String, Map<String, String>> controlSchemeValueField = new HashMap<>(4);
	/** the bill field keys of the registered fields the field columns point at, by registration id */
	private final Map<String, String> fieldKeys = new HashMap<>(8);
	private Set<Long> processIds = null;
	private Set<Long> sourceGroups = null;
	private IWriteOff writeOff = null;

	private Map<String, String> userDefendPropMap = null;
	private Map<String, String> userDefendDimNumMap = null;

	/**
	 * Null until loadMapping runs; mapping() loads it on first use.
	 */
	private Map<String, Long> hasMappings = null;
	private Map<Long, BgItemMapping> mappings = null;

	/**
	 * A separate flag is needed because an unreadable condition parses to null. Without it, that
	 * condition would be parsed again on every call.
	 */
	private boolean filterParsed = false;
	private QFilter filter = null;

	public BgControlScheme(String entityNumber, BizModel bizModel, Map<String, Object> schema, LogStats stats) {
		this.entityNumber = entityNumber;
		this.bizModel = bizModel;
		// A null row behaves as a row with no columns, so the getters give null, false or 0.
		this.schema = schema == null ? new HashMap<>(1) : schema;
		this.stats = stats;
	}

	public void setStats(LogStats stats) {
		this.stats = stats;
	}

	private String getStr(String key) {
		Object value = schema.get(key);
		if (value == null) {
			return null;
		}
		// Blank text counts as unset too: "  " gives null.
		String text = value.toString().trim();
		// An unset reference column reads as 0.
		return text.isEmpty() || "0".equals(text) ? null : text;
	}

	/**
	 * A bill field column of the scheme row. The column holds the id of the registered field
	 * (entity "eb_bgcontrolbizreg", whose number is the bill's property key); the key is read from
	 * that registration (once per scheme). A column holding the key itself is taken as it is.
	 */
	private String getField(String key) {
		String value = getStr(key);
		// Only all-digit values are looked up. "123" is read from the registration, while a key
		// such as "amount" is returned as it is.
		if (value == null || !value.matches("\\d+")) {
			return value;
		}
		// computeIfAbsent stores no null result, so an id without a registration is queried again
		// on every call.
		return fieldKeys.computeIfAbsent(value, id -> {
			DynamicObject field = QueryServiceHelper.queryOne(FIELD_ENTITY, "number,fieldalias",
					new QFilter("id", "=", Long.valueOf(id)).toArray());
			if (field == null) {
				return null;
			}
			String number = field.getString("number");
			// An empty number falls back to the field alias.
			return StringUtils.isEmpty(number) ? field.getString("fieldalias") : number;
		});
	}

	private Long getLong(String key) {
		return IDUtils.toLong(schema.get(key));
	}

	private static boolean isTrue(Object value) {
		if (value == null) {
			return false;
		}
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		String text = value.toString();
		// Any other text reads as false, including "0", "yes" and "true " with a trailing space.
		return "1".equals(text) || "true".equalsIgnoreCase(text);
	}

	/**
	 * Whether the scheme row reads its amounts from value fields of its own.
	 */
	public static boolean isDynamicvalue(Map<String, Object> schema) {
		return schema != null && isTrue(schema.get("fisdynamicvalue"));
	}

	public boolean isDynamicvalue() {
		return isDynamicvalue(schema);
	}

	public boolean isOnlyCheck() {
		return isTrue(schema.get("fisonlycheck"));
	}

	/**
	 * Whether only the bill lines meeting the condition are controlled (otherwise all lines are,
	 * once one line meets it).
	 */
	public boolean isOnlycontrolsuit() {
		return isTrue(schema.get("fisonlycontrolsuit"));
	}

	public Long getGroupId() {
		return getLong("fid");
	}

	/**
	 * Schemes are gathered per group: the key is the group id.
	 */
	public String getSchemeKey() {
		// A row without "fid" gives the key "null".
		return String.valueOf(getGroupId());
	}

	public Long getDetailId() {
		return getLong("fdetailid");
	}

	public Long getBillId() {
		return getLong("fbillid");
	}

	public Long getModelId() {
		return getLong("fmodelid");
	}

	public Long getBussModelId() {
		return getLong("fbussmodelid");
	}

	public Long getBizModelKey() {
		// Without a model, the key is derived from the row's model and business model columns.
		return bizModel != null ? bizModel.getKey() : BizModel.getKey(getModelId(), getBussModelId());
	}

	public int getPriority() {
		Object value = schema.get("fpriority");
		// Numbers are truncated to int, and a missing or blank value is priority 0. Text that is
		// not an integer throws NumberFormatException.
		if (value instanceof Number) {
			return ((Number) value).intValue();
		}
		return value == null || value.toString().trim().isEmpty() ? 0 : Integer.parseInt(value.toString().trim());
	}

	public Long getWriteoffSchemeId() {
		return getLong("fwriteoffschemeid");
	}

	public IWriteOff getWriteOff() {
		return writeOff;
	}

	public void setWriteOff(IWriteOff writeOff) {
		this.writeOff = writeOff;
	}

	public String getOrgUnitFields() {
		return getField("fentryfieldid");
	}

	public String getOrgUnitExtFields() {
		return getField("fentryfieldextid");
	}

	public String getAccountFields() {
		return getField("faccountfieldid");
	}

	public String getAccountExtFields() {
		return getField("faccountfieldextid");
	}

	public String getCurrencyFields() {
		return getField("fcurrencyfieldid");
	}

	public String getCurrencyExtFields() {
		return getField("fcurrencyfieldextid");
	}

	/**
	 * The bill's business date field; empty text when the scheme names none.
	 */
	public String getPeriodFields() {
		String field = getField("fyearfieldid");
		return field == null ? "" : field;
	}

	public String getChangeTypeField() {
		return getField("fchangetypefield");
	}

	public String getChangeTypeExtField() {
		return getField("fchangetypefieldextid");
	}

	/**
	 * The metric all lines of the scheme are controlled on, as a new member each call (the model's
	 * member of that number when the model has it); null when the scheme names none.
	 */
	public Member getMetricField() {
		String metric = getStr("fmetricfield");
		if (metric == null) {
			return null;
		}
		// the model's member of that number, so that the records written for the lines carry its id
		if (bizModel != null && bizModel.getId() != null) {
			IModelCacheHelper cache = ModelCacheContext.getOrCreate(bizModel.getId());
			kd.epm.eb.common.cache.impl.Member member = cache == null ? null
					: cache.getMemberByAnyView(SysDimensionEnum.Metric.getNumber(), metric);
			if (member != null) {
				return Member.loadFromCacheMember(member);
			}
		}
		// Otherwise a member is built from the metric text alone, with no id.
		return new Member(null, metric, metric);
	}

	/**
	 * Key of a user-defined dimension in the field maps.
	 */
	public static String getUserDefendKey(Dimension dimension) {
		// A dimension numbered "UD1" gives "userDefined_UD1".
		return "userDefined_" + (dimension == null ? "" : dimension.getNumber());
	}

	private Dimension getUserDefinedDimension(int index) {
		Long dimId = getLong("fuserdefineddimid" + index);
		// The slot is unused when there is no model, no valid id in the column, or no dimension of
		// that id in the model.
		if (bizModel == null || !IDUtils.isNotNull(dimId) || bizModel.getDimensions() == null) {
			return null;
		}
		for (Dimension dimension : bizModel.getDimensions()) {
			if (dimId.equals(dimension.getId())) {
				return dimension;
			}
		}
		return null;
	}

	/**
	 * User-defined dimension key to the bill field it is read from.
	 */
	public Map<String, String> getUserDefendPropMap() {
		// Built on first call and cached; later changes to the model's dimensions are not seen.
		if (userDefendPropMap == null) {
			Map<String, String> map = new LinkedHashMap<>(USER_DEFINED_COUNT);
			// Slot i reads columns "fuserdefined{i}dimid" and "fuserdefined{i}fieldid", for i from
			// 1 to 6.
			for (int i = 1; i <= USER_DEFINED_COUNT; i++) {
				Dimension dimension = getUserDefinedDimension(i);
				String field = getField("fuserdefined" + i + "fieldid");
				// A slot needs both a model dimension and a field; either one alone is skipped.
				if (dimension != null && field != null) {
					map.put(getUserDefendKey(dimension), field);
				}
			}
			userDefendPropMap = map;
		}
		return userDefendPropMap;
	}

	/**
	 * User-defined dimension number to its slot name ("userdefined1" ...) in the record table.
	 */
	public Map<String, String> getUserDefendDimNumMap() {
		if (userDefendDimNumMap == null) {
			Map<String, String> map = new LinkedHashMap<>(USER_DEFINED_COUNT);
			for (int i = 1; i <= USER_DEFINED_COUNT; i++) {
				Dimension dimension = getUserDefinedDimension(i);
				if (dimension != null) {
					// A slot counts here even without a field. For example, the dimension in slot
					// 3 maps to "userdefined3".
					map.put(dimension.getNumber(), "userdefined" + i);
				}
			}
			userDefendDimNumMap = map;
		}
		return userDefendDimNumMap;
	}

	/**
	 * Field type index (occupation/execution) to operation to value field.
	 */
	public void setControlSchemeValueField(Map<String, Map<String, String>> valueFields) {
		this.controlSchemeValueField = valueFields == null ? new HashMap<>(1) : valueFields;
	}

	/**
	 * The field a dynamic scheme reads the amount from for the field type and operation; the only
	 * field of the type when there is one; null otherwise or for a scheme that is not dynamic.
	 */
	public String getControlValue(String typeIndex, String operation) {
		if (!isDynamicvalue()) {
			return null;
		}
		Map<String, String> fields = controlSchemeValueField.get(typeIndex);
		if (fields == null || fields.isEmpty()) {
			return null;
		}
		String field = fields.get(operation == null ? "" : operation);
		// A lone field of the type is used whatever the operation. {"audit": "amount"} gives
		// "amount" for "save" too.
		if (field == null && fields.size() == 1) {
			field = fields.values().iterator().next();
		}
		return field;
	}

	public void setProcessIds(Set<Long> processIds) {
		this.processIds = processIds;
	}

	/**
	 * A scheme bound to no process belongs to every process.
	 */
	public boolean isInProcess(Long processId) {
		// An empty set counts as no binding, the same as null.
		return processIds == null || processIds.isEmpty() || processIds.contains(processId);
	}

	public Set<Long> getSourceGroups() {
		return sourceGroups;
	}

	public void setSourceGroups(Set<Long> sourceGroups) {
		this.sourceGroups = sourceGroups;
	}

	/**
	 * The condition as stored, empty when there is none.
	 */
	public String getCondition() {
		String condition = getStr("fserqfilter");
		// The plain filter column is only a fallback here. getFilter reads the serialized column
		// alone, so a plain-only condition shows here but gives no filter.
		if (condition == null) {
			condition = getStr("fqfilter");
		}
		return condition == null ? "" : condition;
	}

	/**
	 * The condition as a filter on the bill; null without a condition or when it cannot be read.
	 */
	public QFilter getFilter() {
		if (!filterParsed) {
			// The flag is set before parsing, so a failed parse is not retried.
			filterParsed = true;
			filter = parseFilter(entityNumber, schema);
		}
		return filter;
	}

	/**
	 * The bill fields the condition reads.
	 */
	public Set<String> getCondProperty() {
		QFilter qFilter = getFilter();
		return qFilter == null ? new HashSet<>(1) : BgControlProcessUtils.getCondProperty(qFilter);
	}

	/**
	 * The bill fields the condition of a scheme row reads.
	 */
	public static Set<String> getConditionFields(String billType, Map<String, Object> schema) {
		QFilter qFilter = parseFilter(billType, schema);
		return qFilter == null ? new LinkedHashSet<>(1) : BgControlProcessUtils.getCondProperty(qFilter);
	}

	private static QFilter parseFilter(String billType, Map<String, Object> schema) {
		Object serFilter = schema == null ? null : schema.get("fserqfilter");
		// Only JSON object text is parsed; anything else means no condition.
		if (serFilter == null || StringUtils.isEmpty(serFilter.toString()) || !serFilter.toString().trim().startsWith("{")) {
			return null;
		}
		try {
			FlexBDValueCondition condition = SerializationUtils.fromJsonString(serFilter.toString(), FlexBDValueCondition.class);
			if (condition == null || condition.getFilterCondition() == null) {
				return null;
			}
			FilterBuilder builder = ConditionUtils.get().getFilterBuilder(billType, condition.getFilterCondition());
			return builder.getFilterObject().getFilterResult().getQFilter();
		} catch (Exception ex) {
			log.warn("budget-control-log : scheme condition parse error: " + serFilter, ex);
			return null;
		}
	}

	/**
	 * Dimension number to the id of the mapping the scheme uses for it; null before loadMapping.
	 */
	public Map<String, Long> getHasMappings() {
		return hasMappings;
	}

	/**
	 * The loaded mappings by id; empty before loadMapping.
	 */
	public Map<Long, BgItemMapping> getMappings() {
		// Before loading, each call returns a new empty map, so changes made to it are lost.
		return mappings == null ? new HashMap<>(1) : mappings;
	}

	/**
	 * Whether the mappings of the scheme are loaded for the model.
	 */
	public boolean hasMapping(BizModel model) {
		// Mappings count as loaded only for this scheme's own model key.
		return mappings != null && model != null && bizModel != null && model.getKey().equals(bizModel.getKey());
	}

	/**
	 * Reads which mapping each dimension uses and loads those mappings.
	 */
	public void loadMapping(BizModel model) {
		Map<String, Long> dimMappings = new LinkedHashMap<>(8);
		putMapping(dimMappings, SysDimensionEnum.Entity.getNumber(), "fentrydimsionmapid");
		putMapping(dimMappings, SysDimensionEnum.Account.getNumber(), "faccountdimsionmapid");
		putMapping(dimMappings, SysDimensionEnum.Currency.getNumber(), "fcurrencydimsionmapid");
		putMapping(dimMappings, SysDimensionEnum.ChangeType.getNumber(), "fchangetypedimsionmapid");
		for (int i = 1; i <= USER_DEFINED_COUNT; i++) {
			Dimension dimension = getUserDefinedDimension(i);
			if (dimension != null) {
				putMapping(dimMappings, dimension.getNumber(), "fuserdefined" + i + "dimsionmapid");
			}
		}
		this.hasMappings = dimMappings;
		// Dimensions sharing one mapping id load that mapping once, since the ids go through a
		// set.
		this.mappings = BgItemMapping.load(new HashSet<>(dimMappings.values()));
	}

	private void putMapping(Map<String, Long> dimMappings, String dimNumber, String column) {
		Long mappingId = getLong(column);
		// A column without a valid id leaves the dimension unmapped.
		if (IDUtils.isNotNull(mappingId)) {
			dimMappings.put(dimNumber, mappingId);
		}
	}

	/**
	 * Maps a bill member of one dimension to the budget member (by number when hasNumber, else by
	 * id). Without a mapping for the dimension, or without a matching row, both sides keep the
	 * bill member.
	 */
	public BgItemMappingMember mapping(boolean hasNumber, Member member, Map<String, Object> propValueMap) {
		if (member == null || member.getDimension() == null) {
			// Without a dimension there is nothing to look up, so the bill member is returned on
			// both sides.
			return new BgItemMappingMember(member, member, null);
		}
		if (hasMappings == null) {
			// Loaded once, on first use; later calls reuse the result.
			loadMapping(bizModel);
		}
		String dimNumber = member.getDimension().getNumber();
		Long mappingId = hasMappings.get(dimNumber);
		BgItemMapping mapping = mappingId == null ? null : getMappings().get(mappingId);
		BgItemMapping.Item item = mapping == null ? null : mapping.find(hasNumber, member.getId(), member.getNumber());
		if (item == null) {
			return new BgItemMappingMember(member, member, null);
		}
		// Budget and actual are two separate members so they can be changed apart. Both take the
		// bill member's dimension.
		Member budget = item.toMember();
		budget.setDimension(member.getDimension());
		Member actual = item.toMember();
		actual.setDimension(member.getDimension());
		// The data is filled only when a mapping applied, in the order mapping, source, target.
		Map<String, String> data = new LinkedHashMap<>(4);
		data.put("mapping", mapping.getNumber());
		data.put("source", member.getNumber());
		data.put("target", item.getMemberNumber());
		// Stats may be null when none was given; then nothing is recorded.
		if (stats != null) {
			stats.add("mapping " + dimNumber + ":" + member.getNumber() + "->" + item.getMemberNumber());
		}
		return new BgItemMappingMember(budget, actual, data);
	}

	@Override
	public String toString() {
		return "BgControlScheme{group=" + getGroupId() + ", detail=" + getDetailId() + ", model=" + getBizModelKey() + "}";
	}
}
