package kd.epm.eb.business.tree;

import org.jetbrains.annotations.NotNull;

import kd.epm.eb.common.member.f7.MemberF7Parameter;

/**
 * The tree of a dimension's (or view's) members shown by a member picker; builders that show more
 * about each member extend it.
 */
public class MemberTreeBuilder extends DynamicTreeBuilder {

    /**
     * Always returns a plain MemberTreeBuilder, never a subclass; subclasses extend it through the
     * protected constructor.
     */
    public static MemberTreeBuilder get(@NotNull MemberF7Parameter f7Parameter) {
        return new MemberTreeBuilder(f7Parameter);
    }

    protected MemberTreeBuilder(@NotNull MemberF7Parameter f7Parameter) {
        super(f7Parameter);
    }
}
