package kd.epm.eb.business.tree;

public class TreeUtils {

    private TreeUtils() {
    }
}
