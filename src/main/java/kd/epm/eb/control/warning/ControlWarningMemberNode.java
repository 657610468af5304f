/*
 * Keeps the member combinations a scheme covers as a tree of member numbers, one level per
 * dimension, in the order given to createRoot. addMember walks that path from the root and creates
 * any missing node, so shared prefixes share nodes. hasMember walks the same path and succeeds
 * only if a node exists at every level. Only the root holds the dimension order, so both methods
 * must be called on the root.
 */
package kd.epm.eb.control.warning;

import com.google.common.collect.Maps;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.utils.JSONUtils;

public class ControlWarningMemberNode implements Serializable {
	private static final long serialVersionUID = -6937127871414469251L;
	
	private static final Log log = LogFactory.getLog(ControlWarningMemberNode.class);

	private ControlWarningMemberNode() {
	}

	/**
	 * Child nodes are built with the private constructor and keep dimNumbers null. Calling
	 * addMember or hasMember on a child would throw a NullPointerException in the loop.
	 */
	public static ControlWarningMemberNode createRoot(String[] dimNumbers) {
		ControlWarningMemberNode root = new ControlWarningMemberNode();
		root.dimNumbers = dimNumbers;
		return root;
	}

	/** 方案逻辑：维度对应的成员树数据 **/
	private String[] dimNumbers = null;

	public String[] getDimNumbers() {
		return dimNumbers;
	}

	/** 子维度数据 **/
	private Map<String, ControlWarningMemberNode> childNode = Maps.newHashMap();

	/**
	 * Returns a new map, so changing it does not change the tree, but the child nodes inside are
	 * the same objects. A null key, from a missing dimension, appears as "nullkey".
	 */
	public Map<String, ControlWarningMemberNode> getChildNode() {
		Map<String, ControlWarningMemberNode> clone = new HashMap<String, ControlWarningMemberNode>(childNode.size());
		for (Map.Entry<String, ControlWarningMemberNode> entry : childNode.entrySet()) {
			String key = entry.getKey();
			if (key == null) {
				key = "nullkey";
			}
			clone.put(key, entry.getValue());
		}
		return clone;
	}
	
	/**
	 * 预算校验方案：填报成员添加到预算成员树中
	 * 
	 * @param memberMap
	 *            维度编码对应的成员
	 */
	public void addMember(Map<String, Member> memberMap) {
		if (memberMap == null || memberMap.isEmpty()) {
			return;
		}
		ControlWarningMemberNode node = this;
		ControlWarningMemberNode thisNode = null;
		String number = null;
		// Tree depth equals the dimNumbers length. For example, with dims [Entity, Account] and
		// members E1 and A1, the path root→E1→A1 is created. Adding the same map again creates
		// nothing new.
		for (String dimNumber : dimNumbers) {
			if(memberMap.get(dimNumber) == null){
				number = null;
			}else{
				number = memberMap.get(dimNumber).getNumber();
			}
			
			// A dimension absent from memberMap is stored under a null key, which HashMap allows.
			// That level then matches only lookups where the dimension is also absent.
			thisNode = node.childNode.get(number);
			if (thisNode == null) {
				thisNode = new ControlWarningMemberNode();
				node.childNode.put(number, thisNode);
			}
			node = thisNode;
		}
	}

	/**
	 * 校验填报成员树中存在预算校验方案
	 * 
	 * @param memberMap
	 *            填报数据维度成员
	 * @return false校验不通过，true校验通过
	 */
	public boolean hasMember(Map<String, String> memberMap) {
		// Unlike addMember, there is no empty check, so memberMap must be non-null. Its values are
		// member numbers compared directly with the stored keys.
		ControlWarningMemberNode node = this;
		String number = null;
		for (String dimNumber : dimNumbers) {
			number = memberMap.get(dimNumber);
			node = node.childNode.get(number);
			if (node == null) {
				return false;
			}
		}
		// Logged only when the full path exists.
		log.info("ControlWarningMemberNode.memberMap:"+JSONUtils.toString(memberMap));
		
		return true;
	}

}
