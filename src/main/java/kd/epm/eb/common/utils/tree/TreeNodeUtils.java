package kd.epm.eb.common.utils.tree;

public class TreeNodeUtils {
}
