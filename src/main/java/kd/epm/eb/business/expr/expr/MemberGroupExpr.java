/*
 * Evaluates a member combination by building a full cube coordinate and reading that one cell.
 * readCell starts from the evaluator's current members, swaps in the "none" member for each
 * dimension outside dims, then lays the combination's members over the result before reading
 * through the evaluator's data reader. Callers set realMembers, dims and memberKey before calc.
 * The read value's type is kept in lastType, so getReturnType only follows the data after a calc.
 * toPanel and the static memberPanel turn the combination into one member panel, enriched from the
 * environment's examine entry for memberKey.
 */
package kd.epm.eb.business.expr.expr;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.business.examinev2.PanelEnvironment;
import kd.epm.eb.business.examinev2.vo.ExprPanel;
import kd.epm.eb.business.examinev2.vo.ExprPanelTypeEnum;
import kd.epm.eb.business.examinev2.vo.ReportShowExamineMemberBo;
import kd.epm.eb.business.expr.Cube;
import kd.epm.eb.business.expr.Dimension;
import kd.epm.eb.business.expr.Evaluator;
import kd.epm.eb.business.expr.Member;
import kd.epm.eb.business.expr.Type;

/**
 * A combination of members of several dimensions ("Dim|Member,Dim|Member", written between double
 * quotes); computed, it reads the cell at the current coordinate with these members put in their
 * dimensions. Dimensions the combination's dataset lacks take their "none" member.
 */
public class MemberGroupExpr extends AbstractExpr {

    /**
     * Written members in parse order; getShowString always uses these, never realMembers, so the
     * formula text stays as written.
     */
    private List<MemberExpr> members = new ArrayList<>(4);
    private List<MemberExpr> realMembers;
    /**
     * Dimension numbers that keep their current member; null keeps every current member, while a
     * set sends every other cube dimension to its none member before the combination is applied.
     */
    private Set<String> dims;
    /**
     * Serves both as the key under which readCell caches the value in the evaluator's median cache
     * and as the key looked up in the panel environment's examine-member map.
     */
    private String memberKey;
    /**
     * Starts as Type.All, so getReturnType before the first calc reports All; afterwards it
     * follows the last read value, a null result included.
     */
    private Type lastType = Type.All;

    public void addMember(MemberExpr member) {
        members.add(member);
    }

    public List<MemberExpr> getMembers() {
        return members;
    }

    /**
     * The members actually read (report variables replaced by their values, members of other
     * datasets' dimensions left out); the written members when nothing was replaced.
     */
    public List<MemberExpr> getRealMembers() {
        return realMembers == null ? members : realMembers;
    }

    public void setRealMembers(List<MemberExpr> realMembers) {
        this.realMembers = realMembers;
    }

    public Set<String> getDims() {
        return dims;
    }

    public void setDims(Set<String> dims) {
        this.dims = dims;
    }

    public String getMemberKey() {
        return memberKey;
    }

    public void setMemberKey(String memberKey) {
        this.memberKey = memberKey;
    }

    @Override
    public Object calc(Evaluator evaluator) {
        Object value = readCell(evaluator, getRealMembers(), dims, memberKey);
        // Recorded on every calc, so the same node computed at another coordinate can change its
        // reported type.
        lastType = Type.of(value);
        return value;
    }

    /**
     * Reads the cell of the current coordinate with the given members put in; an empty cell (or a
     * member the cube does not hold) gives null. A value clears the evaluator's "all empty" flag,
     * and a coordinate that keeps the member relations raises its "related" flag.
     */
    static Object readCell(Evaluator evaluator, List<MemberExpr> exprMembers, Set<String> dims, String cacheKey) {
        Cube cube = evaluator.getCube();
        if (cube == null || evaluator.getDataReader() == null) {
            return null;
        }
        List<Dimension> cubeDims = cube.getDimensionList();
        Member[] current = evaluator.getCurrentMembers();
        // Indexed like cubeDims: slot i holds the member of dimension i, or null where none is
        // known.
        Member[] coordinate = new Member[cubeDims.size()];
        boolean complete = true;
        // Dimension number to member number, used only for the relation check; it starts from the
        // cube's fixed-member map, and later puts for the same dimension overwrite those entries.
        Map<String, String> coordinateNumbers = new HashMap<>(cubeDims.size() * 2 + 8);
        if (cube.getFixMemberMap() != null) {
            coordinateNumbers.putAll(cube.getFixMemberMap());
        }
        for (int i = 0; i < cubeDims.size(); i++) {
            Dimension dim = cubeDims.get(i);
            // current may be shorter than the dimension list; the missing slots start as null and
            // leave the coordinate incomplete unless a combination member fills them.
            Member member = i < current.length ? current[i] : null;
            // For example, with dims {Account, Period} on a cube of Account, Period and Entity,
            // Entity takes its none member even when the current coordinate has one.
            if (dims != null && !dims.contains(dim.getNumber())) {
                member = dim.getMember(dim.getNoneNumber());
            }
            coordinate[i] = member;
        }
        // Applied after the current and none members, so combination members win; a later member
        // of the same dimension overwrites an earlier one.
        for (MemberExpr expr : exprMembers) {
            int index = cube.indexOf(expr.getDimNumber());
            if (index >= 0) {
                coordinate[index] = cubeDims.get(index).getMember(expr.getNumber());
            } else {
                coordinateNumbers.put(expr.getDimNumber(), expr.getNumber());
            }
        }
        // Any null slot skips the read and gives null; each filled slot goes into the number map,
        // overriding a fixed member of the same dimension.
        for (int i = 0; i < coordinate.length; i++) {
            if (coordinate[i] == null) {
                complete = false;
            } else {
                coordinateNumbers.put(coordinate[i].getDimension().getNumber(), coordinate[i].getNumber());
            }
        }
        Object value = complete ? evaluator.getDataReader().read(coordinate) : null;
        // Cached even when null, so an empty or unreadable cell is also recorded under the key.
        if (cacheKey != null) {
            evaluator.getMedianCache().put(cacheKey, value);
        }
        // Only a non-null value clears the flag; this method never sets it back.
        if (value != null) {
            evaluator.setAllNull(false);
        }
        // Only a complete coordinate can raise the related flag, and this method never clears it.
        if (complete && cube.isRelated(coordinateNumbers)) {
            evaluator.setRelate(true);
        }
        return value;
    }

    @Override
    public Type getReturnType() {
        return lastType;
    }

    @Override
    public String getShowString(Evaluator evaluator) {
        // Writes the members between double quotes, joined by commas, each part from the member's
        // own show string; for two members the form is "m1,m2".
        StringBuilder sb = new StringBuilder("\"");
        for (int i = 0; i < members.size(); i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append(members.get(i).getShowString(evaluator));
        }
        return sb.append('"').toString();
    }

    @Override
    public List<ExprPanel> toPanel(PanelEnvironment environment) {
        // A LinkedHashMap keeps the member order, and a repeated dimension keeps its last member;
        // the numbers come from the real members, while the panel text comes from the written
        // ones.
        Map<String, String> numbers = new LinkedHashMap<>(8);
        for (MemberExpr member : getRealMembers()) {
            numbers.put(member.getDimNumber(), member.getNumber());
        }
        return Collections.singletonList(memberPanel(getShowString(null), memberKey, numbers, environment));
    }

    /**
     * Without an environment, an examine map or a memberKey entry, the panel holds only the text,
     * the key and the given members.
     */
    static ExprPanel memberPanel(String text, String memberKey, Map<String, String> members, PanelEnvironment environment) {
        ExprPanel panel = new ExprPanel(ExprPanelTypeEnum.Member, text);
        panel.setMemberKey(memberKey);
        // Copied so the examine entry's dimension members can be merged in without touching the
        // caller's map; entries from the examine entry overwrite members of the same dimension.
        Map<String, String> dimMembers = new LinkedHashMap<>(members);
        Map<String, ReportShowExamineMemberBo> memberBos = environment == null ? null : environment.getExamineMemberBoMap();
        ReportShowExamineMemberBo memberBo = memberBos == null || memberKey == null ? null : memberBos.get(memberKey);
        if (memberBo != null) {
            // The value is taken from the entry even when it is null, while a null name keeps the
            // formula text.
            panel.setValue(memberBo.getValue());
            if (memberBo.getName() != null) {
                panel.setText(memberBo.getName());
            }
            if (memberBo.getDimToMemMap() != null) {
                dimMembers.putAll(memberBo.getDimToMemMap());
            }
        }
        panel.setDimMemberInfo(dimMembers);
        return panel;
    }
}
