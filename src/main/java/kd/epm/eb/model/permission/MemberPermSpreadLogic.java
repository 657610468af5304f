package kd.epm.eb.model.permission;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Spreads member permissions along the member tree.
 */
public class MemberPermSpreadLogic {

	/**
	 * Parent id to the ids of its direct children, from member rows with "id" and "parent"
	 * (a reference, an id, or "parent.id"). Roots (no parent, or parent 0) are listed under 0.
	 */
	public Map<Long, List<Long>> BuildPCRelation(DynamicObjectCollection doc) {
		// Null input gives an empty map, not null.
		Map<Long, List<Long>> relation = new LinkedHashMap<>(doc == null ? 1 : doc.size());
		if (doc == null) {
			return relation;
		}
		for (DynamicObject row : doc) {
			Long id = row.getLong("id");
			Long parentId = parentOf(row);
			// Children keep row order; an id listed twice is listed twice.
			relation.computeIfAbsent(parentId, k -> new ArrayList<>(8)).add(id);
		}
		return relation;
	}

	private Long parentOf(DynamicObject row) {
		// A flat "parent.id" column wins over a "parent" reference; a value there that is not a
		// number counts as a root.
		if (row.getDataEntityType() != null && row.getDataEntityType().getProperties().containsKey("parent.id")) {
			Object value = row.get("parent.id");
			return value instanceof Number ? ((Number) value).longValue() : 0L;
		}
		// Without entity metadata the row is still asked for "parent".
		Object parent = row.getDataEntityType() == null || row.getDataEntityType().getProperties().containsKey("parent")
				? row.get("parent") : null;
		if (parent instanceof DynamicObject) {
			return ((DynamicObject) parent).getLong("id");
		}
		if (parent instanceof Number) {
			return ((Number) parent).longValue();
		}
		return 0L;
	}
}
