package kd.epm.eb.control.impl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.control.face.ICalcParameter;

/**
 * A bill given as its data object, or as rows of field maps (one map a bill line, each with "id",
 * "bostype" and "number"/"billno"), optionally with the write-off rows of its source bills.
 */
public class CalcObjectParameter implements ICalcParameter, Serializable {

	private static final long serialVersionUID = 7730383938542004575L;

	private DynamicObject bizObj;
	private List<Map<String, Object>> bizObjMaps;
	private LinkedHashMap<String, List<Map<String, Object>>> writeoffMaps;
	private String operation;

	public CalcObjectParameter(DynamicObject bizObj, String operation) {
		this.bizObj = bizObj;
		this.operation = operation;
	}

	public CalcObjectParameter(List<Map<String, Object>> bizObjMaps) {
		this(bizObjMaps, null);
	}

	/**
	 * The write-off rows are grouped by their "bostype" (the source entity), in the given order.
	 */
	public CalcObjectParameter(List<Map<String, Object>> bizObjMaps, List<Map<String, Object>> writeoffMaps) {
		this.bizObjMaps = bizObjMaps;
		// A null or empty list leaves getWriteoffMaps() null, not an empty map.
		if (writeoffMaps != null && !writeoffMaps.isEmpty()) {
			// Keys keep first-seen order. For example, rows with bostype A, B, A give keys A then
			// B, and A holds two rows.
			this.writeoffMaps = new LinkedHashMap<>(4);
			for (Map<String, Object> row : writeoffMaps) {
				Object bosType = row.get("bostype");
				// Rows without "bostype" are grouped under one shared key rather than dropped.
				String key = bosType == null ? "" : bosType.toString();
				this.writeoffMaps.computeIfAbsent(key, k -> new ArrayList<>(10)).add(row);
			}
		}
	}

	public DynamicObject getBizObj() {
		return bizObj;
	}

	public List<Map<String, Object>> getBizObjMaps() {
		return bizObjMaps;
	}

	public LinkedHashMap<String, List<Map<String, Object>>> getWriteoffMaps() {
		return writeoffMaps;
	}

	public String getOperation() {
		return operation;
	}

	public void setOperation(String operation) {
		this.operation = operation;
	}

	private Map<String, Object> firstMap() {
		// The first row stands for the whole bill, so the entity, id and number come from it
		// alone.
		return bizObjMaps == null || bizObjMaps.isEmpty() ? null : bizObjMaps.get(0);
	}

	public String getEntityNumber() {
		if (bizObj != null) {
			return bizObj.getDataEntityType() == null ? null : bizObj.getDataEntityType().getName();
		}
		Map<String, Object> map = firstMap();
		return map == null || map.get("bostype") == null ? null : map.get("bostype").toString();
	}

	@Override
	public String getBizId() {
		if (bizObj != null) {
			return bizObj.getPkValue() == null ? null : bizObj.getPkValue().toString();
		}
		Map<String, Object> map = firstMap();
		return map == null || map.get("id") == null ? null : map.get("id").toString();
	}

	/**
	 * "billno" of the object when it has one, else its "number"; for maps "number", else "billno".
	 */
	@Override
	public String getBizNumber() {
		if (bizObj != null) {
			for (String prop : new String[]{"billno", "number"}) {
				// A property the entity type lacks is skipped rather than read. This lets entities
				// that have only one of the two fields work.
				if (bizObj.getDataEntityType() != null && bizObj.getDataEntityType().getProperties().containsKey(prop)) {
					Object value = bizObj.get(prop);
					if (value != null && !value.toString().isEmpty()) {
						return value.toString();
					}
				}
			}
			return null;
		}
		Map<String, Object> map = firstMap();
		if (map == null) {
			return null;
		}
		Object number = map.get("number");
		// An empty number falls back to "billno", the same as a missing one.
		if (number == null || number.toString().isEmpty()) {
			number = map.get("billno");
		}
		return number == null ? null : number.toString();
	}

	@Override
	public boolean check() {
		// Either the object or a non-empty map list is enough. Write-off rows alone do not make a
		// valid parameter.
		return bizObj != null || (bizObjMaps != null && !bizObjMaps.isEmpty());
	}
}
