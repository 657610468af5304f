package kd.epm.eb.business.tree;

public class MemberTreeBuilder {
}
