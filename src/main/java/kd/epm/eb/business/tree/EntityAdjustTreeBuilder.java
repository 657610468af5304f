/*
 * Builds the same member tree as its parent but also copies each node's membersource value into
 * the node's long text.
 */
package kd.epm.eb.business.tree;

import java.util.Map;

import kd.bos.entity.tree.TreeNode;
import kd.epm.eb.common.member.f7.MemberF7Parameter;

import org.jetbrains.annotations.NotNull;

public class EntityAdjustTreeBuilder extends MemberTreeBuilder{

	public static EntityAdjustTreeBuilder get(@NotNull MemberF7Parameter f7Parameter) {
		return new EntityAdjustTreeBuilder(f7Parameter);
	}

	protected EntityAdjustTreeBuilder(@NotNull MemberF7Parameter f7Parameter) {
		super(f7Parameter);
	}

	@Override
	protected TreeNode transNode(@NotNull Map<String, Object> nodeData) {
		TreeNode node = super.transNode(nodeData);
		// The cast requires membersource to be a String or null; a missing key leaves the long
		// text null.
		node.setLongText((String) nodeData.get("membersource"));
		return node;
	}
}
