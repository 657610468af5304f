package kd.epm.eb.model.interfaces;

/**
 * A preset dimension tree that builds its special members (period and budget-period trees, ...)
 * before it is saved.
 */
public interface IInitSpecialTree {

	/**
	 * Builds the special members in place, before the tree is saved.
	 */
	void initSpecialTrees();
}
