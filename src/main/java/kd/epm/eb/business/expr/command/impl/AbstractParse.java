/*
 * Turns a parent member and its share members into a flat list of leaf members, each with the net
 * add or subtract sign it carries into the parent, for the formula parsers that extend this class.
 * parseExprMembers starts the walk and parseMembers recurses down the tree, using getOperSign to
 * fold each level's sign into its parent's. The model cache helper is shared state for subclasses:
 * parse only checks that it is present and builds nothing itself.
 */
package kd.epm.eb.business.expr.command.impl;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.olap.dataSources.AggPair;
import kd.epm.eb.business.expr.command.face.ScriptParse;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.AggOprtEnum;

public abstract class AbstractParse implements ScriptParse {

	/**
	 * Must be supplied through setModel before parse runs, since verify rejects a null value.
	 */
	private IModelCacheHelper modelCacheHelper = null;
	
	public AbstractParse() {
		super();
	}

	protected IModelCacheHelper getModel() {
		return modelCacheHelper;
	}

	protected void setModel(IModelCacheHelper modelCacheHelper) {
		this.modelCacheHelper = modelCacheHelper;
	}

	/**
	 * 度量Number
	 *
	 * @return
	 */
	public String getMeasure() {
		// Subclasses use this measure number as the main measure of the commands they build.
		return "FMONEY";
	}

	@Override
	public void parse() {
		verify();
	}

	/**
	 * The only precondition the base parse enforces is that model data is present; a missing model
	 * fails with a business exception rather than a later null dereference.
	 */
	protected void verify() {
		if (getModel() == null) {
			throw new KDBizException(ResManager.loadKDString("公式中所使用的体系数据为空", "AbstractParse_0", "epm-eb-business", new Object[0]));
		}
	}

	/**
	 * Parsers of this kind only build commands for the caller to run, so nothing is executed here.
	 */
	@Override
	public boolean hasExecute() {
		return false;
	}

	@Override
	public void execute() {

	}

	/**
	 * 根据公式表达式获取计算项(带符号)
	 * @param dimension
	 * @param shareMembers
	 * @param member
	 * @param shareMemberMap
	 * @return
	 */
	protected List<AggPair> parseExprMembers(Dimension dimension, Member member, List<Member> shareMembers, Map<Long, List<Member>> shareMemberMap) {
		// Collects the member number with its sign name from the parent's own subtree first, then
		// from each share member, and only then turns them into AggPair items. The result keeps
		// this discovery order, and a null member with no share members yields an empty list.
		List<AggPair> members = new LinkedList<>();
		List<String[]> leaf = new LinkedList<>();
		if (member != null && member.getChildren() != null && !member.getChildren().isEmpty()) {
			parseMembers(dimension, member, member.getChildren(), null, leaf, shareMemberMap);
		}
		if (shareMembers != null) {
			Member tmpMember = null;
			for (Member share : shareMembers) {
				tmpMember = dimension.getMember(null, share.getNumber());
				if (tmpMember != null) {
					if (tmpMember.getChildren() != null && !tmpMember.getChildren().isEmpty()) {
						parseMembers(dimension, tmpMember, tmpMember.getChildren(), null, leaf, shareMemberMap);
					} else {
						// A childless share member keeps its own sign as it stands, without being
						// combined with any parent sign.
						leaf.add(new String[] {tmpMember.getNumber(), AggOprtEnum.getAggOprtEnumBySign(tmpMember.getAggType()).getName()});
					}
				}
			}
		}

		for (String[] memberSign : leaf) {
			// Entries with no number or no resolved sign are dropped instead of producing an
			// incomplete pair.
			if (memberSign[INDEX_MEMBERNUM] != null && memberSign[INDEX_AGGSIGN] != null) {
				members.add(new AggPair(memberSign[INDEX_MEMBERNUM], memberSign[INDEX_AGGSIGN]));
			}
		}
		return members;
	}
	
	private static final int INDEX_MEMBERNUM = 0;
	private static final int INDEX_AGGSIGN = 1;

	private void parseMembers(Dimension dimension, Member member, List<Member> children, String[] memberSign, List<String[]> leaf, Map<Long, List<Member>> shareMemberMap) {
		// Missing or empty input ends the walk quietly, so a leaf reached here adds nothing.
		if (dimension == null || member == null || children == null || children.isEmpty() || leaf == null) {
			return;
		}

		String[] childSign = null;
		if (memberSign == null) {
			// At the top level the parent counts as added, so each child's sign starts from ADD.
			memberSign = new String[] {member.getNumber(), AggOprtEnum.ADD.getName()};
		}
		Member tmpMember = null;
		List<Member> tmpChildren = null;
		for (Member child : children) {
			// A child listed in the share map is swapped for the dimension's member with the same
			// number and expanded through the mapped list instead of its own children.
			tmpChildren = shareMemberMap != null ? shareMemberMap.get(child.getId()) : null;
			if (tmpChildren != null && !tmpChildren.isEmpty()) {
				tmpMember = dimension.getMember(null, child.getNumber());
				child = tmpMember;
			} else {
				if ((child.getChildren() != null) && (!child.getChildren().isEmpty())) {
					tmpChildren = child.getChildren();
				} else {
					// A child with no children in this tree may still have children under the
					// dimension's copy of that number, and those are used if present.
					tmpMember = dimension.getMember(null, child.getNumber());
					if (tmpMember != null && !tmpMember.getChildren().isEmpty()) {
						child = tmpMember;
						tmpChildren = child.getChildren();
					}
				}
			}
			// Only add and subtract members count toward the parent; any other aggregation type
			// and its whole subtree are skipped.
			if (!AggOprtEnum.ADD.getSign().equals(child.getAggType()) && !AggOprtEnum.SUBSTRACT.getSign().equals(child.getAggType())) {
				continue;
			}
			childSign = new String[] {child.getNumber(), getOperSign(memberSign[INDEX_AGGSIGN], AggOprtEnum.getAggOprtEnumBySign(child.getAggType()).getName())};
			if (tmpChildren != null && !tmpChildren.isEmpty()) {
				parseMembers(dimension, child, tmpChildren, childSign, leaf, shareMemberMap);
				continue;
			}
			leaf.add(childSign);
		}
	}

	/**
	 * Multiplies signs level by level: an added parent passes a child's sign through, a subtracted
	 * parent flips it, and a parent marked skip takes the child's sign. For example, P adds A with
	 * subtract and A holds B with subtract, so B ends up added to P.
	 */
	private String getOperSign (String parentSign, String currSign) {
		String sign = AggOprtEnum.ADD.getName();
		if (parentSign == null || currSign == null) {
			return sign;
		}
		if (AggOprtEnum.ADD.getName().equals(parentSign)) {
			if (AggOprtEnum.ADD.getName().equals(currSign)) {
				sign = AggOprtEnum.ADD.getName();
			} else if (AggOprtEnum.SUBSTRACT.getName().equals(currSign)) {
				sign = AggOprtEnum.SUBSTRACT.getName();
			}
		} else if (AggOprtEnum.SUBSTRACT.getName().equals(parentSign)) {
			if (AggOprtEnum.ADD.getName().equals(currSign)) {
				sign = AggOprtEnum.SUBSTRACT.getName();
			} else if (AggOprtEnum.SUBSTRACT.getName().equals(currSign)) {
				sign = AggOprtEnum.ADD.getName();
			}
		} else if (AggOprtEnum.SKIP.getName().equals(parentSign)) {
			sign = currSign;
		}
		return sign;
	}
}
