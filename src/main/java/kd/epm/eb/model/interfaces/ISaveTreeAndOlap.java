package kd.epm.eb.model.interfaces;

/**
 * A preset dimension tree that saves its members and pushes them to the cube.
 */
public interface ISaveTreeAndOlap {

	/**
	 * One call does both the member save and the cube push.
	 */
	void actionSaveTreeMemAndOlap();
}
