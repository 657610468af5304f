/*
 * Collects, for one data area of a fixed template, the distinct members its rows and columns stand
 * for, keyed by dimension number. It walks every area of the template and keeps those whose first
 * cell equals the given key. For each, it reads the tagged cells of the area's sheet, then the
 * member lists of its floating partitions. A seen-set per dimension, shared by both passes, keeps
 * only the first occurrence of each number, so a member named in a cell and in a partition is
 * added once.
 */
package kd.epm.eb.spread.template.afix;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.spread.template.TemplateModel;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.afix.multisetting.MultiAreaSetting;
import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;

/**
 * A fixed report template: several data areas, each with its rows and columns written in its
 * sheet cells (tagged with "dimnumber" and "number") and optional floating partitions.
 */
public class FixTemplateModel extends TemplateModel {

    private static final long serialVersionUID = 1L;

    /**
     * The members the rows and columns of one data area (by its first cell, e.g. "B3") stand for,
     * by dimension: the tagged cells of its sheet and the members of its floating partitions.
     */
    public Map<String, Collection<kd.epm.eb.common.model.Member>> retrieveRowColMembersWithScope(String areaIndex) {
        // Insertion-ordered maps keep dimensions and members in the order first met: sheet cells
        // first, then floating partitions.
        Map<String, Collection<kd.epm.eb.common.model.Member>> result = new LinkedHashMap<>(8);
        // Numbers already added, per dimension; shared by the cell pass and the partition pass.
        Map<String, Set<String>> seen = new LinkedHashMap<>(8);
        for (IMultiAreaSetting area : getAreaRanges()) {
            // A null key matches no area, so the result is then empty. The loop does not stop at a
            // match, so several areas with the same first cell are merged into one result.
            if (areaIndex == null || !areaIndex.equals(area.getAreaRangeStart())) {
                continue;
            }
            ISheet sheet = area.getAreaSheet();
            // The sheet can be null (MultiAreaSetting does not serialize it); the area's floating
            // partitions are still read.
            if (sheet != null) {
                sheet.iteratorECells(cell -> {
                    Object dim = cell.getUserObject("dimnumber");
                    Object number = cell.getUserObject("number");
                    // Cells lacking either tag are not member cells and are skipped.
                    if (dim == null || number == null) {
                        return;
                    }
                    // add returns false for a number already seen in this dimension, so two cells
                    // tagged "Account"/"A1" give one member, carrying the scope of the first cell.
                    if (seen.computeIfAbsent(dim.toString(), k -> new HashSet<>(8)).add(number.toString())) {
                        kd.epm.eb.common.model.Member member = new kd.epm.eb.common.model.Member();
                        member.setNumber(number.toString());
                        Object scope = cell.getUserObject("scope");
                        if (scope != null) {
                            // Integer.parseInt throws NumberFormatException on a non-numeric scope
                            // tag; without the tag the member keeps the scope a new Member starts
                            // with.
                            member.setScope(Integer.parseInt(scope.toString()));
                        }
                        result.computeIfAbsent(dim.toString(), k -> new ArrayList<>(8)).add(member);
                    }
                });
            }
            if (area.getFloatInfos() != null) {
                for (MultiAreaSetting.FloatInfo info : area.getFloatInfos()) {
                    // A float without a partition contributes nothing.
                    if (info.getPartition() == null) {
                        continue;
                    }
                    for (IRowColDimensionEntry entry : info.getPartition().getRowColDimensionEntries()) {
                        String dim = entry.getDimension().getNumber();
                        for (IDimensionMember m : entry.getMembers()) {
                            // Entries that isProperty accepts and members without a number are
                            // skipped.
                            if (isProperty(m) || m.getNumber() == null) {
                                continue;
                            }
                            if (seen.computeIfAbsent(dim, k -> new HashSet<>(8)).add(m.getNumber())) {
                                result.computeIfAbsent(dim, k -> new ArrayList<>(8)).add(toModelMember(m));
                            }
                        }
                    }
                }
            }
        }
        return result;
    }
}
