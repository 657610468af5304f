/*
 * Turns a template model into a laid-out sheet and keeps the mapping from sheet rows and columns
 * back to dimension members. buildReportManager gathers page and viewpoint members, then lines()
 * expands each row and column partition into the cartesian product of its members, aligned to one
 * shared, first-seen dimension list per axis. Those lines become header cells and fill
 * rowpartitionDimMems and colpartitionDimMems, which the lookup methods and
 * getAlldimensionWithMembers read afterwards.
 */
package kd.epm.eb.spread.template.spreadmanager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModel;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.partition.RowColPartition;
import kd.epm.eb.spread.template.spreadmanager.book.EBook;
import kd.epm.eb.spread.template.spreadmanager.book.IEBook;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;

/**
 * Lays a dynamic template out: the row partitions cross their dimensions' members into rows, the
 * column partitions into columns; row headers fill the first columns and column headers the first
 * rows, so the value area starts after them.
 */
public class EbSpreadManager implements IEbSpreadManager, Serializable {

    private static final long serialVersionUID = 1L;

    private ITemplateModel templateModel;

    private IEBook ebook;

    private Long processId;

    private String processType;

    private String varFlagStr;

    /**
     * Row dimension numbers in the order first met across the row partitions; index d is header
     * column d and slot d of every row line.
     */
    private final List<String> rowpartitionDims = new ArrayList<>(4);

    private final List<String> colpartitionDims = new ArrayList<>(4);

    /**
     * Sheet row index to that row's members, one slot per rowpartitionDims entry, null where the
     * row's partition lacks the dimension.
     */
    private final Map<Integer, List<CellDimMember>> rowpartitionDimMems = new LinkedHashMap<>(16);

    private final Map<Integer, List<CellDimMember>> colpartitionDimMems = new LinkedHashMap<>(16);

    private final Map<String, PageViewDimMember> pageViewDims = new LinkedHashMap<>(8);

    /**
     * This class never adds to the list itself; FixSpreadManager fills it.
     */
    private final List<MultiAreaManager> multiAreaManager = new ArrayList<>(2);

    @Override
    public void initModelObj(ITemplateModel templateModel) {
        this.templateModel = templateModel;
    }

    @Override
    public ITemplateModel getTemplateModel() {
        return templateModel;
    }

    @Override
    public void buildReportManager(ITemplateModel templateModel) {
        this.templateModel = templateModel;
        // The workbook survives rebuilds; only a missing one gets a fresh single-sheet book.
        if (ebook == null) {
            ebook = new EBook(new String[]{"Sheet1"});
        }
        // lines() only appends to the dims lists, so clearing first keeps an earlier build's
        // dimensions and lines out of this one.
        rowpartitionDims.clear();
        colpartitionDims.clear();
        rowpartitionDimMems.clear();
        colpartitionDimMems.clear();
        pageViewDims.clear();
        // Only the first member of each page dimension is taken; dimensions with no members are
        // left out.
        for (IPageDimensionEntry e : templateModel.getPagemembentry()) {
            if (!e.getMembers().isEmpty()) {
                pageViewDims.put(e.getDimension().getNumber(), new PageViewDimMember(e.getMembers().get(0).getNumber(), false));
            }
        }
        // Viewpoint entries go in after page entries, so a dimension present in both ends with the
        // viewpoint member.
        for (IViewPointDimensionEntry e : templateModel.getViewpointmembentry()) {
            if (e.getMember() != null) {
                pageViewDims.put(e.getDimension().getNumber(), new PageViewDimMember(e.getMember().getNumber(), false));
            }
        }
        // Without a partition setting the page members are kept but no rows, columns or header
        // cells are laid out.
        if (templateModel.getPartitionSetting() == null) {
            return;
        }
        // With no model id there is no cache, and every metric's datatype stays null.
        IModelCacheHelper modelCache = templateModel.getModelId() == null ? null : ModelCacheContext.getOrCreate(templateModel.getModelId());
        List<List<CellDimMember>> rows = lines(templateModel.getPartitionSetting().getRowPartition(), "r", rowpartitionDims, modelCache);
        List<List<CellDimMember>> cols = lines(templateModel.getPartitionSetting().getColPartition(), "c", colpartitionDims, modelCache);
        ISheet sheet = ebook.getSheet(0);
        // Column headers take one sheet row per column dimension and row headers one column per
        // row dimension: row dimensions [Entity, Account] and column dimension [Period] put the
        // value area at row 1, column 2.
        int rowStart = colpartitionDims.size();
        int colStart = rowpartitionDims.size();
        sheet.setValueAreaStart(rowStart, colStart);
        for (int i = 0; i < rows.size(); i++) {
            int row = rowStart + i;
            rowpartitionDimMems.put(row, rows.get(i));
            // Row header d sits in column d of the row; header() skips null slots.
            for (int d = 0; d < rows.get(i).size(); d++) {
                header(sheet.getECell(row, d), rowpartitionDims.get(d), rows.get(i).get(d));
            }
        }
        for (int j = 0; j < cols.size(); j++) {
            int col = colStart + j;
            colpartitionDimMems.put(col, cols.get(j));
            for (int d = 0; d < cols.get(j).size(); d++) {
                header(sheet.getECell(d, col), colpartitionDims.get(d), cols.get(j).get(d));
            }
            // getECell creates the empty value cells under this column, one per laid-out row.
            for (int i = 0; i < rows.size(); i++) {
                sheet.getECell(rowStart + i, col);
            }
        }
    }

    private static void header(ECell cell, String dim, CellDimMember member) {
        // A null slot means the line's partition does not cross this dimension, so the cell's
        // value and tags are left untouched.
        if (member == null) {
            return;
        }
        cell.setValue(member.getDimMemberNumber());
        cell.setUserObject("dimnumber", dim);
        cell.setUserObject("number", member.getDimMemberNumber());
    }

    /**
     * The lines of the partitions: each partition crosses its dimensions' members (then its metric
     * members); the dimensions found are added to dims.
     */
    private static List<List<CellDimMember>> lines(List<RowColPartition> partitions, String tag, List<String> dims, IModelCacheHelper modelCache) {
        List<List<CellDimMember>> lines = new ArrayList<>(16);
        for (int p = 0; p < partitions.size(); p++) {
            RowColPartition partition = partitions.get(p);
            // This partition's own dimensions in entry order, with Metric last; choices holds each
            // one's members at the same index.
            List<String> partDims = new ArrayList<>(4);
            List<List<CellDimMember>> choices = new ArrayList<>(4);
            for (IRowColDimensionEntry e : partition.getRowColDimensionEntries()) {
                partDims.add(e.getDimension().getNumber());
                List<CellDimMember> members = new ArrayList<>(8);
                for (IDimensionMember m : e.getMembers()) {
                    CellDimMember c = new CellDimMember(m.getNumber());
                    c.setPartition(tag + p);
                    c.setProperty(TemplateModel.isProperty(m));
                    members.add(c);
                }
                choices.add(members);
            }
            // Metric members become a crossed dimension only when there are some; each takes its
            // datatype from the model cache when the member is found there.
            if (!partition.getMetricDimMmebers().isEmpty()) {
                partDims.add(SysDimensionEnum.Metric.getNumber());
                List<CellDimMember> metrics = new ArrayList<>(4);
                for (IDimensionMember m : partition.getMetricDimMmebers()) {
                    Member metric = modelCache == null ? null : modelCache.getMember(SysDimensionEnum.Metric.getNumber(), null, m.getNumber());
                    MetricCellDimMember c = new MetricCellDimMember(m.getNumber(), metric == null ? null : metric.getDatatype());
                    c.setPartition(tag + p);
                    metrics.add(c);
                }
                choices.add(metrics);
            }
            // New dimensions are appended, so lines of earlier partitions keep their slot
            // positions.
            for (String d : partDims) {
                if (!dims.contains(d)) {
                    dims.add(d);
                }
            }
            List<List<CellDimMember>> crossed = new ArrayList<>(16);
            // Any dimension with no members makes the product empty, so the partition adds no
            // lines.
            cross(choices, 0, new ArrayList<CellDimMember>(choices.size()), crossed);
            for (List<CellDimMember> line : crossed) {
                // Each line is spread over the axis dimensions by name: with dims [Entity,
                // Account] and partDims [Account, Entity], the line (A1, E1) becomes [E1, A1].
                List<CellDimMember> aligned = new ArrayList<>(Collections.nCopies(dims.size(), null));
                for (int k = 0; k < line.size(); k++) {
                    aligned.set(dims.indexOf(partDims.get(k)), line.get(k));
                }
                lines.add(aligned);
            }
        }
        // Later partitions may have added dimensions after earlier lines were aligned, so those
        // are padded to the final width: r0 over [Entity] then r1 over [Entity, Account] leave
        // r0's lines as [E1, null].
        for (List<CellDimMember> line : lines) {
            while (line.size() < dims.size()) {
                line.add(null);
            }
        }
        return lines;
    }

    /**
     * Builds the product depth first with one shared list: push a member, recurse into the next
     * choice, pop, and store a copy at full depth. Entity {E1, E2} by Metric {M1, M2} yields E1M1,
     * E1M2, E2M1, E2M2.
     */
    private static void cross(List<List<CellDimMember>> choices, int i, List<CellDimMember> current, List<List<CellDimMember>> out) {
        if (i == choices.size()) {
            // A partition with no choices arrives with an empty list, which is not stored as a
            // line.
            if (!current.isEmpty()) {
                out.add(new ArrayList<>(current));
            }
            return;
        }
        for (CellDimMember m : choices.get(i)) {
            current.add(m);
            cross(choices, i + 1, current, out);
            current.remove(current.size() - 1);
        }
    }

    @Override
    public IEBook getEbook() {
        return ebook;
    }

    @Override
    public void setEbook(IEBook ebook) {
        this.ebook = ebook;
    }

    @Override
    public void setProcessId(Long processId) {
        this.processId = processId;
    }

    @Override
    public Long getProcessId() {
        return processId;
    }

    @Override
    public void setProcessType(String processType) {
        this.processType = processType;
    }

    public String getProcessType() {
        return processType;
    }

    @Override
    public void setVarFlagStr(String varFlagStr) {
        this.varFlagStr = varFlagStr;
    }

    public String getVarFlagStr() {
        return varFlagStr;
    }

    @Override
    public Map<String, Long> getDimemsionViews() {
        // An empty map while no template model is set.
        return templateModel == null ? new HashMap<String, Long>(0) : templateModel.getDimemsionViews();
    }

    @Override
    public List<String> getRowpartitionDims() {
        return rowpartitionDims;
    }

    @Override
    public List<String> getColpartitionDims() {
        return colpartitionDims;
    }

    @Override
    public Map<Integer, List<CellDimMember>> getRowpartitionDimMems() {
        return rowpartitionDimMems;
    }

    @Override
    public Map<Integer, List<CellDimMember>> getColpartitionDimMems() {
        return colpartitionDimMems;
    }

    @Override
    public Map<String, CellDimMember> getRowpartitionDimMemsByRow(int row) {
        // Null for a row outside the laid-out rows; otherwise a new map from dimension to member.
        return byDim(rowpartitionDims, rowpartitionDimMems.get(row));
    }

    @Override
    public Map<String, CellDimMember> getColpartitionDimMemsByCol(int col) {
        return byDim(colpartitionDims, colpartitionDimMems.get(col));
    }

    private static Map<String, CellDimMember> byDim(List<String> dims, List<CellDimMember> members) {
        if (members == null) {
            return null;
        }
        Map<String, CellDimMember> map = new LinkedHashMap<>(dims.size() * 2);
        // Null slots and slots past either list's end are skipped, so the map holds only
        // dimensions the line's partition crosses.
        for (int i = 0; i < members.size() && i < dims.size(); i++) {
            if (members.get(i) != null) {
                map.put(dims.get(i), members.get(i));
            }
        }
        return map;
    }

    @Override
    public Map<String, PageViewDimMember> getPageViewDims() {
        return pageViewDims;
    }

    @Override
    public List<MultiAreaManager> getMultiAreaManager() {
        return multiAreaManager;
    }

    @Override
    public HashMap<String, Set<String>> getAlldimensionWithMembers() {
        // Page and viewpoint members first, then every member on the row and column lines; the
        // sets drop duplicates.
        HashMap<String, Set<String>> all = new HashMap<>(16);
        for (Map.Entry<String, PageViewDimMember> e : pageViewDims.entrySet()) {
            all.computeIfAbsent(e.getKey(), k -> new LinkedHashSet<>(4)).add(e.getValue().getNumber());
        }
        addLines(all, rowpartitionDims, rowpartitionDimMems);
        addLines(all, colpartitionDims, colpartitionDimMems);
        return all;
    }

    private static void addLines(Map<String, Set<String>> all, List<String> dims, Map<Integer, List<CellDimMember>> lines) {
        for (List<CellDimMember> line : lines.values()) {
            for (int i = 0; i < line.size() && i < dims.size(); i++) {
                // Property members are left out, so a dimension whose lines hold only property
                // members gets no entry from these lines.
                if (line.get(i) != null && !line.get(i).isProperty()) {
                    all.computeIfAbsent(dims.get(i), k -> new LinkedHashSet<>(8)).add(line.get(i).getDimMemberNumber());
                }
            }
        }
    }
}
