package kd.epm.eb.business.expr;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A dimension of the cube a rule is checked on: its position among the cube's dimensions and the
 * members the check reads, each with its index in this dimension.
 */
public class Dimension {

    private final String number;
    private final int seq;
    private final Map<String, Member> members;
    private final List<Member> memberList;
    private String noneNumber;

    public Dimension(String number, int seq, int size) {
        this.number = number;
        this.seq = seq;
        // Sized so that size members fit without rehashing.
        this.members = new LinkedHashMap<>(Math.max(16, size * 2));
        this.memberList = new ArrayList<>(Math.max(4, size));
    }

    public String getNumber() {
        return number;
    }

    public int getSeq() {
        return seq;
    }

    /**
     * Adds a member (once; an existing member of that number is given back).
     */
    public Member addMember(String memberNumber) {
        // Null numbers are never added.
        if (memberNumber == null) {
            return null;
        }
        Member member = members.get(memberNumber);
        if (member == null) {
            // A member's index is its position in the order of first addition: 0, 1, 2 and so on.
            // Coordy keys depend on it.
            member = new Member(this, memberNumber, memberList.size());
            members.put(memberNumber, member);
            memberList.add(member);
        }
        return member;
    }

    public Member getMember(String memberNumber) {
        return memberNumber == null ? null : members.get(memberNumber);
    }

    public List<Member> getMembers() {
        // A read-only view. Members can only be added through addMember.
        return Collections.unmodifiableList(memberList);
    }

    public String getNoneNumber() {
        return noneNumber;
    }

    public void setNoneNumber(String noneNumber) {
        this.noneNumber = noneNumber;
    }

    @Override
    public String toString() {
        return number;
    }
}
