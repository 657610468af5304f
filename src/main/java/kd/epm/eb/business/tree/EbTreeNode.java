package kd.epm.eb.business.tree;

public class EbTreeNode {
}
