package kd.epm.eb.common.entity.memberF7;

/**
 * The plain single-tree member picker: it takes the base settings only.
 */
public class SingleTreeF7Parameter extends BaseF7Parameter {
}
