package kd.epm.eb.common.cache.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A tree of members (of a dimension or of one of its views), found by id and by number.
 */
public abstract class AbstractTree extends BaseCache {

    private static final long serialVersionUID = 1L;

    private final Map<Long, Member> membersById = new LinkedHashMap<>();
    private final Map<String, Member> membersByNumber = new LinkedHashMap<>();
    private final List<Member> roots = new ArrayList<>();
    /**
     * Serialised with the maps; the loader is transient, so a deserialised tree never reloads and
     * serves only the members it carried.
     */
    private boolean loaded;
    private transient Runnable loader;

    protected AbstractTree() {
    }

    protected AbstractTree(Long id, String number, String name) {
        super(id, number, name);
    }

    /** Sets what fills the tree on first use. */
    void setLoader(Runnable loader) {
        // Clearing the flag makes the next read run this loader.
        this.loader = loader;
        this.loaded = false;
    }

    /**
     * Called before the members are read, so that a tree can fill itself on first use. A model's cache
     * is shared by the threads of one run; the others wait until the tree is filled.
     */
    protected synchronized void ensureLoaded() {
        if (!loaded && loader != null) {
            // Marked before running so reads made by the loader itself do not start it again. If
            // the loader throws, the tree stays marked and is not filled on a later read.
            loaded = true;
            loader.run();
        }
    }

    /** Puts the members in and links each under its parent (by parent id); the rest are roots. */
    protected void buildTree(Collection<? extends Member> members) {
        // A tree built directly counts as loaded, so a loader set earlier no longer runs.
        loaded = true;
        membersById.clear();
        membersByNumber.clear();
        roots.clear();
        List<Member> sorted = new ArrayList<>(members);
        // The sort is stable: roots and children follow seq, and equal seqs keep their input
        // order.
        sorted.sort(Comparator.comparingInt(Member::getSeq));
        for (Member m : sorted) {
            // Old child links are dropped so that rebuilding with the same member objects does not
            // add children twice.
            m.getChildren().clear();
            m.setTree(this);
            membersById.put(m.getId(), m);
            if (m.getNumber() != null) {
                // When two members share a number, the later one by seq wins the number lookup. A
                // repeated id behaves the same way in the id lookup.
                membersByNumber.put(m.getNumber(), m);
            }
        }
        for (Member m : sorted) {
            Member p = parentOf(m);
            // A parent outside this tree, or a member that names itself as parent, makes the
            // member a root; its stored parent id is kept.
            if (p != null && p != m) {
                p.addChild(m);
            } else {
                m.setParent(null);
                roots.add(m);
            }
        }
        for (Member m : roots) {
            fixLevels(m, 1);
        }
    }

    /** The parent of a member inside this tree. */
    protected Member parentOf(Member m) {
        Long pid = m.getParentId();
        // Parent id 0 or null means no parent.
        return pid == null || pid == 0L ? null : membersById.get(pid);
    }

    /**
     * Levels already stored (above 0) are kept; only missing ones are derived, with the roots at
     * 1. Leaf flags are only turned off here, so a childless member keeps its stored flag.
     */
    private static void fixLevels(Member m, int level) {
        if (m.getLevel() <= 0) {
            m.setLevel(level);
        }
        for (Member c : m.getChildren()) {
            fixLevels(c, level + 1);
        }
        if (!m.getChildren().isEmpty()) {
            m.setLeaf(false);
        }
    }

    public Member getMember(Long id) {
        ensureLoaded();
        return id == null ? null : membersById.get(id);
    }

    public Member getMember(String number) {
        ensureLoaded();
        return number == null ? null : membersByNumber.get(number);
    }

    /** The members with the numbers, in order (null for a number not in the tree). */
    public List<Member> getMember(java.util.Set<String> numbers) {
        ensureLoaded();
        List<Member> list = new ArrayList<>();
        for (String n : numbers) {
            list.add(membersByNumber.get(n));
        }
        return list;
    }

    public List<Member> getAllMembers() {
        ensureLoaded();
        // A copy; changing it does not change the tree.
        return new ArrayList<>(membersById.values());
    }

    public Map<String, Member> getAllMemberMap() {
        ensureLoaded();
        return new LinkedHashMap<>(membersByNumber);
    }

    public List<Member> getMemberByIds(Collection<Long> ids) {
        ensureLoaded();
        List<Member> list = new ArrayList<>();
        if (ids == null) {
            return list;
        }
        for (Long id : ids) {
            Member m = membersById.get(id);
            if (m != null) {
                list.add(m);
            }
        }
        return list;
    }

    /** The leaf members of the tree. */
    public List<Member> getLeafMembers() {
        // Relies on the leaf flags, which buildTree only clears for members with children.
        List<Member> list = new ArrayList<>();
        for (Member m : getAllMembers()) {
            if (m.isLeaf()) {
                list.add(m);
            }
        }
        return list;
    }

    /** The members on the given level (the roots are level 1). */
    public List<Member> getAllMembersOnSameLevel(int level) {
        List<Member> list = new ArrayList<>();
        for (Member m : getAllMembers()) {
            if (m.getLevel() == level) {
                list.add(m);
            }
        }
        return list;
    }

    /** The first root member of the tree. */
    public Member getRoot() {
        ensureLoaded();
        // The first root by seq; null for an empty tree.
        return roots.isEmpty() ? null : roots.get(0);
    }

    public List<Member> getRoots() {
        ensureLoaded();
        return new ArrayList<>(roots);
    }
}
