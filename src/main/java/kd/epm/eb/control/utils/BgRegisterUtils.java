package kd.epm.eb.control.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.model.BizOrgUnit;
import kd.epm.eb.common.resource.ControlException;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.control.face.IControlParameter;

/**
 * Reads how a bill is registered for budget control (entity "eb_bgcontroldefault"): which field
 * gives its business org and which its business date, and its control switches. The registration
 * is handed around as a String array:
 * [0] org field, [1] date field, [2] multi-control, [3] occupy again, [4] deduct by entry
 * ("1" on, "0" off), [5] entity number.
 */
public class BgRegisterUtils {

	/**
	 * Entity holding the registrations; fieldtable is matched against the bill's entity number.
	 */
	public static final String ENTITY = "eb_bgcontroldefault";

	/**
	 * These names are read back one by one in queryRegisterBizUnit, so a change here must be made
	 * there too.
	 */
	private static final String FIELDS = "fieldtable,orgfield.fieldalias,periodfield.fieldalias,ismulticontrol,isoccagain,isdeductbyentry";

	/**
	 * Positions in the registration array. Every method here reads the array by these positions,
	 * so reordering them breaks arrays already built or kept in a map.
	 */
	private static final int ORG = 0;
	private static final int DATE = 1;
	private static final int MULTI = 2;
	private static final int OCC_AGAIN = 3;
	private static final int BY_ENTRY = 4;
	private static final int ENTITY_NUMBER = 5;

	private BgRegisterUtils() {
	}

	/**
	 * The registration of the entity, or null when it is not registered.
	 */
	public static String[] queryRegisterBizUnit(String entityNumber) {
		// An empty number makes no query and counts as not registered.
		if (StringUtils.isEmpty(entityNumber)) {
			return null;
		}
		DynamicObject row = QueryServiceHelper.queryOne(ENTITY, FIELDS, new QFilter("fieldtable", "=", entityNumber).toArray());
		if (row == null) {
			return null;
		}
		String[] props = new String[6];
		props[ORG] = row.getString("orgfield.fieldalias");
		props[DATE] = row.getString("periodfield.fieldalias");
		// Switches are stored as "1" or "0"; isOn treats only "1" as on.
		props[MULTI] = row.getBoolean("ismulticontrol") ? "1" : "0";
		props[OCC_AGAIN] = row.getBoolean("isoccagain") ? "1" : "0";
		props[BY_ENTRY] = row.getBoolean("isdeductbyentry") ? "1" : "0";
		props[ENTITY_NUMBER] = entityNumber;
		return props;
	}

	/**
	 * Puts the registration of the entity into the map unless it is there or not registered.
	 */
	public static void loadDefaultSetting(Map<String, String[]> defaultSetting, String entityNumber) {
		// Acts as a cache: an entity already in the map is not queried again. An unregistered
		// entity is never stored, so it is queried again on every call.
		if (defaultSetting == null || StringUtils.isEmpty(entityNumber) || defaultSetting.containsKey(entityNumber)) {
			return;
		}
		String[] props = queryRegisterBizUnit(entityNumber);
		if (props != null) {
			defaultSetting.put(entityNumber, props);
		}
	}

	private static boolean isOn(String[] props, int index) {
		// A null or too short array, or any value other than "1", counts as off.
		return props != null && props.length > index && "1".equals(props[index]);
	}

	public static boolean isMultiControl(String[] props) {
		return isOn(props, MULTI);
	}

	public static Boolean isOccAgain(String[] props) {
		return isOn(props, OCC_AGAIN);
	}

	public static boolean isDeductByEntry(String[] props) {
		return isOn(props, BY_ENTRY);
	}

	/**
	 * Raises the missing-registration error for a bill that is not registered.
	 */
	public static void checkHasDefaultSet(IControlParameter parameter, String[] props, LogStats stats) {
		// Both the org field and the date field must be set; a registration lacking either counts
		// as missing.
		if (props == null || StringUtils.isEmpty(props[ORG]) || StringUtils.isEmpty(props[DATE])) {
			if (stats != null) {
				stats.addInfo("no default setting: " + parameter.getEntityNumber());
			}
			ControlException.notDefaultBizProp(parameter.getEntityNumber());
		}
	}

	/**
	 * The bill's business org (BizOrgUnit) and business date, read from the registered fields of
	 * the bill object, of the bill loaded by id, or of the first bill map.
	 */
	public static Object[] getBizUnit(LogStats stats, IControlParameter parameter, String[] props) {
		Object[] result = new Object[2];
		if (parameter == null || props == null) {
			return result;
		}
		String orgField = props[ORG];
		String dateField = props[DATE];
		Object orgValue = null;
		Object dateValue = null;
		DynamicObject bizObj = parameter.getBizObj();
		List<Map<String, Object>> maps = parameter.getBizObjMaps();
		// The bill is loaded by id only when neither an object nor maps came with the parameter.
		// An id that does not convert to a valid long leaves both values null.
		if (bizObj == null && (maps == null || maps.isEmpty()) && StringUtils.isNotEmpty(parameter.getBizId())) {
			Long bizId = IDUtils.toLong(parameter.getBizId());
			if (IDUtils.isNotNull(bizId)) {
				// Only id and the two registered fields are loaded.
				bizObj = BusinessDataServiceHelper.loadSingle(bizId, parameter.getEntityNumber(), "id," + orgField + "," + dateField);
			}
		}
		// The bill object takes precedence over the maps, and only the first map is read.
		if (bizObj != null) {
			orgValue = bizObj.get(orgField);
			dateValue = bizObj.get(dateField);
		} else if (maps != null && !maps.isEmpty()) {
			orgValue = getIgnoreCase(maps.get(0), orgField);
			dateValue = getIgnoreCase(maps.get(0), dateField);
		}
		// Each slot is null when its value is missing or cannot be resolved.
		result[0] = toBizOrgUnit(orgValue);
		result[1] = toDate(dateValue);
		if (stats != null) {
			stats.add("bizunit: " + orgField + "=" + orgValue + ", " + dateField + "=" + dateValue);
		}
		return result;
	}

	private static Object getIgnoreCase(Map<String, Object> map, String key) {
		if (map == null || key == null) {
			return null;
		}
		// The exact key is tried first. The scan runs only when it misses, and returns the first
		// case-insensitive match.
		if (map.containsKey(key)) {
			return map.get(key);
		}
		for (Map.Entry<String, Object> entry : map.entrySet()) {
			if (key.equalsIgnoreCase(entry.getKey())) {
				return entry.getValue();
			}
		}
		return null;
	}

	private static BizOrgUnit toBizOrgUnit(Object value) {
		DynamicObject org = null;
		if (value instanceof DynamicObject) {
			org = (DynamicObject) value;
		} else if (value instanceof Number) {
			// A number is taken as an org id.
			org = QueryServiceHelper.queryOne("bos_org", "id,number,name", new QFilter("id", "=", ((Number) value).longValue()).toArray());
		} else if (value != null && StringUtils.isNotEmpty(value.toString())) {
			String text = value.toString().trim();
			// Text of digits only is taken as an id, any other text as an org number: "1001" looks
			// up id 1001, "A01" looks up number A01.
			QFilter filter = text.matches("\\d+") ? new QFilter("id", "=", Long.valueOf(text)) : new QFilter("number", "=", text);
			org = QueryServiceHelper.queryOne("bos_org", "id,number,name", filter.toArray());
		}
		// No org found, or a value of another type, gives null.
		if (org == null) {
			return null;
		}
		return new BizOrgUnit(org.getLong("id"), org.getString("number"), org.getString("name"));
	}

	private static Date toDate(Object value) {
		if (value instanceof Date) {
			return (Date) value;
		}
		if (value instanceof Number) {
			// A number is taken as milliseconds since the epoch.
			return new Date(((Number) value).longValue());
		}
		if (value == null || StringUtils.isEmpty(value.toString())) {
			return null;
		}
		// The longer pattern goes first. SimpleDateFormat parses a leading part and ignores the
		// rest, so trying the date-only pattern first would accept date-time text and drop its
		// time. Text matching neither pattern gives null.
		for (String pattern : new String[]{"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"}) {
			try {
				return new SimpleDateFormat(pattern).parse(value.toString().trim());
			} catch (ParseException ignored) {
				// the next pattern is tried
			}
		}
		return null;
	}

	/**
	 * Raises an error when the bill has no business org or no business date.
	 */
	public static void checkDefaultProps(LogStats stats, Object[] objProps, String[] props) {
		// The org is checked first; with no org, the date is not checked.
		if (objProps == null || objProps.length < 2 || objProps[0] == null) {
			ControlException.errorOrgNoDynamicObject();
			return;
		}
		if (objProps[1] == null) {
			ControlException.errorBizTime(props == null ? null : props[DATE], null);
		}
	}

	/**
	 * The property of a dotted field path ("entries.amount", "org.number") on the bill type, or
	 * null when a step does not exist. The property names passed are appended to names.
	 */
	public static IDataEntityProperty getField(MainEntityType billEntityType, String field, StringBuilder names) {
		if (billEntityType == null || StringUtils.isEmpty(field)) {
			return null;
		}
		DynamicObjectType current = billEntityType;
		IDataEntityProperty property = null;
		// Each step descends into the entry type of a collection or the referenced type of a
		// complex property. For example, "entries.amount" finds amount in the entry type and
		// appends "entries.amount" to an empty names.
		for (String step : field.split("\\.")) {
			if (current == null) {
				// a property of referenced base data: the reference itself was found
				return property;
			}
			property = current.getProperty(step);
			if (property == null) {
				return null;
			}
			if (names != null) {
				// A dot goes before each name whenever names is not empty, including text the
				// caller put there beforehand.
				names.append(names.length() > 0 ? "." : "").append(property.getName());
			}
			if (property instanceof DynamicCollectionProperty) {
				current = ((DynamicCollectionProperty) property).getItemType();
			} else if (property instanceof DynamicComplexProperty) {
				current = ((DynamicComplexProperty) property).getComplexType();
			} else {
				// A plain field ends the walk; later steps are not checked and this field is
				// returned.
				current = null;
			}
		}
		return property;
	}
}
