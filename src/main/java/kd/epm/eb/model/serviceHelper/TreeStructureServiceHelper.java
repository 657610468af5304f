/*
 * Loads a model's members from the given member entity into IDNumberTreeNode objects keyed by id,
 * and links each one under its parent so callers can walk down from any node. getIds turns a node
 * collection back into ids, keeping the iteration order.
 */
package kd.epm.eb.model.serviceHelper;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IDNumberTreeNode;

/**
 * Member trees of a model as linked nodes.
 */
public class TreeStructureServiceHelper {

	private TreeStructureServiceHelper() {
	}

	/**
	 * Every member of the model in the member entity, by id, each node linked to its children.
	 */
	public static Map<Long, IDNumberTreeNode> getAllNode(String entityName, Long modelId) {
		Map<Long, IDNumberTreeNode> nodes = new HashMap<>(64);
		DynamicObjectCollection rows = QueryServiceHelper.query(entityName, "id,number,parent.id",
				new QFilter("model", "=", modelId).toArray());
		// Parent ids are collected in the first pass and linked in a second, because a child row
		// may come before its parent's row.
		Map<Long, Long> parents = new HashMap<>(rows.size());
		for (DynamicObject row : rows) {
			Long id = row.getLong("id");
			nodes.put(id, new IDNumberTreeNode(id, row.getString("number")));
			parents.put(id, row.getLong("parent.id"));
		}
		for (Map.Entry<Long, Long> entry : parents.entrySet()) {
			IDNumberTreeNode parent = nodes.get(entry.getValue());
			// A parent id with no loaded row, as for a root, leaves the member unlinked. A member
			// naming itself as parent is skipped so no node becomes its own child.
			if (parent != null && !entry.getValue().equals(entry.getKey())) {
				parent.addChild(nodes.get(entry.getKey()));
			}
		}
		return nodes;
	}

	/**
	 * The ids of the nodes.
	 */
	public static Set<Long> getIds(Collection<IDNumberTreeNode> nodes) {
		Set<Long> ids = new LinkedHashSet<>(nodes == null ? 1 : nodes.size());
		if (nodes != null) {
			for (IDNumberTreeNode node : nodes) {
				ids.add(node.getId());
			}
		}
		return ids;
	}
}
