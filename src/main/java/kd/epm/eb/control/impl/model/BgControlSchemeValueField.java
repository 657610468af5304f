package kd.epm.eb.control.impl.model;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.epm.eb.common.enums.BillFieldTypeEmum;
import kd.epm.eb.common.utils.StringUtils;

/**
 * The bill fields a dynamic-value scheme reads its amount from, per field type (occupation or
 * execution) and operation.
 */
public class BgControlSchemeValueField {

	/** field type index to operation to value field */
	private final Map<String, Map<String, String>> valueFields = new LinkedHashMap<>(4);

	/**
	 * Lines with no type or an empty value field are dropped. A null operation is stored under "",
	 * so a later null operation for the same type replaces the earlier field.
	 */
	public void addFromControlProcess(BillFieldTypeEmum type, String operation, String valueField) {
		if (type == null || StringUtils.isEmpty(valueField)) {
			return;
		}
		valueFields.computeIfAbsent(String.valueOf(type.getIndex()), k -> new LinkedHashMap<>(4))
				.put(operation == null ? "" : operation, valueField);
	}

	/**
	 * Live map, so changes a caller makes show in this scheme.
	 */
	public Map<String, Map<String, String>> getValueFields() {
		return valueFields;
	}
}
