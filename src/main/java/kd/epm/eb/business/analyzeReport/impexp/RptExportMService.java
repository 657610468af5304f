/*
 * exportRpt hands each request to exportOne. exportOne loads the template, lays it out with
 * EbSpreadManager and works out in fixedMembers the members every cell shares. For data exports it
 * reads all matching cube rows once through readData. Each value cell then sums in memory, with
 * sum, the rows matching its own members, while header cells are written as text that can be
 * replaced by member names. The fixed members can also be written as rows above the grid, which
 * moves every template row down.
 */
package kd.epm.eb.business.analyzeReport.impexp;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.olap.service.OlapManager;
import kd.epm.eb.spread.report.excel.entity.request.ReportExportDataRequest;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.EbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;

/**
 * The module's micro-service "RptExportMService" (epm/eb): exports report instances to Excel. Each
 * request becomes one sheet (named by the request's sheet name): the template's row and column
 * headers laid out by {@link EbSpreadManager}, and, when the request exports data, each value cell
 * filled from the cube with the members of its row, its column, the template's page and viewpoint
 * members, the request's default members and the report instance's organization, period, data
 * type and version.
 */
public class RptExportMService {

    private static final Log log = LogFactory.getLog(RptExportMService.class);

    /**
     * The workbooks of the requests: one workbook holding a sheet per request, or, with
     * oneBookPerRequest, one workbook per request. A request whose template has no data is skipped.
     */
    public List<Workbook> exportRpt(List<ReportExportDataRequest> requests, boolean oneBookPerRequest) {
        List<Workbook> books = new ArrayList<>(4);
        // Returns an empty list, not null, when there are no requests.
        if (requests == null || requests.isEmpty()) {
            return books;
        }
        SXSSFWorkbook book = null;
        for (ReportExportDataRequest request : requests) {
            // Without oneBookPerRequest only the first request creates a workbook and later
            // requests add sheets to it, so three requests give one book with up to three sheets,
            // or three books with the flag.
            if (book == null || oneBookPerRequest) {
                book = new SXSSFWorkbook();
                books.add(book);
            }
            exportOne(book, request);
        }
        return books;
    }

    private void exportOne(SXSSFWorkbook book, ReportExportDataRequest request) {
        DynamicObject template = QueryServiceHelper.queryOne("eb_templateentity", "id,data,dataset.id",
                new QFilter("id", "=", request.getTemplateId()).toArray());
        // A missing template row also leaves the model null, so both cases take the skip branch
        // below.
        ITemplateModel templateModel = template == null ? null : TemplateModelJSONUtil.parseITemplateModel(template.getString("data"));
        if (templateModel == null) {
            log.info("RptExportMService: template " + request.getTemplateId() + " has no data, skipped.");
            return;
        }
        Long modelId = request.getModelId();
        Long datasetId = template.getLong("dataset.id");
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        EbSpreadManager spreadManager = new EbSpreadManager();
        spreadManager.buildReportManager(templateModel);
        // Only the first sheet of the template is exported.
        ISheet eSheet = spreadManager.getEbook().getSheet(0);

        Map<String, String> fixed = fixedMembers(request, spreadManager, modelCache);
        // Unnamed requests are named by position: with two sheets already in the book the new one
        // is Sheet3.
        String sheetName = request.getSheetName() == null ? "Sheet" + (book.getNumberOfSheets() + 1) : request.getSheetName();
        Sheet sheet = book.createSheet(sheetName);
        int offset = 0;
        // Each fixed dimension takes one row above the grid, with the dimension number in column 0
        // and the member in column 1. offset counts these rows, so with four fixed members
        // template row 0 lands on sheet row 4.
        if (request.isIncludePageDim()) {
            for (Map.Entry<String, String> e : fixed.entrySet()) {
                Row row = sheet.createRow(offset++);
                row.createCell(0).setCellValue(e.getKey());
                row.createCell(1).setCellValue(memberText(modelCache, e.getKey(), e.getValue(), request.isShowDimName()));
            }
        }

        int rowStart = eSheet.getValueAreaRowStart();
        int colStart = eSheet.getValueAreaColStart();
        String[] dims = OlapManager.getInstance().getDimensionNums(modelId, datasetId);
        // The cube is read once per request, not once per cell. Without a data export the list
        // stays empty and value cells are skipped below.
        List<Object[]> data = request.isExportData() ? readData(modelId, datasetId, dims, fixed, spreadManager) : new ArrayList<>(0);
        int maxRow = eSheet.getRealMaxRows();
        int maxCol = eSheet.getRealMaxCols();
        for (int r = 0; r < maxRow; r++) {
            Row row = sheet.createRow(offset + r);
            for (int c = 0; c < maxCol; c++) {
                ECell eCell = eSheet.getECellNotAdd(r, c);
                // Cells at or below the row start and at or right of the column start are value
                // cells; all other cells are header text from the template.
                if (r >= rowStart && c >= colStart) {
                    if (!request.isExportData()) {
                        continue;
                    }
                    // Each value cell starts from the fixed members. Its row members override
                    // them, and its column members are applied last, so a dimension set on both
                    // the row and the column takes the column member.
                    Map<String, String> members = new LinkedHashMap<>(fixed);
                    putCellMembers(members, spreadManager.getRowpartitionDimMemsByRow(r));
                    putCellMembers(members, spreadManager.getColpartitionDimMemsByCol(c));
                    BigDecimal value = sum(data, dims, members);
                    // A cell with no matching rows stays empty rather than showing zero; values
                    // are written as double.
                    if (value != null) {
                        row.createCell(c).setCellValue(value.doubleValue());
                    }
                } else if (eCell != null && eCell.getValue() != null) {
                    // Header cells tagged with a dimension number show their member through
                    // memberText; untagged cells keep their literal text.
                    Object dim = eCell.getUserObject("dimnumber");
                    Cell cell = row.createCell(c);
                    cell.setCellValue(dim == null ? String.valueOf(eCell.getValue())
                            : memberText(modelCache, String.valueOf(dim), String.valueOf(eCell.getValue()), request.isShowDimName()));
                }
            }
        }
    }

    /**
     * The members every cell of the request shares, by dimension: the template's page and
     * viewpoint members, then the request's defaults, then the report instance's own members.
     */
    private Map<String, String> fixedMembers(ReportExportDataRequest request, EbSpreadManager spreadManager, IModelCacheHelper modelCache) {
        // Later puts override earlier ones: a request default replaces a page member of the same
        // dimension, and the process's period, data type and version, and the resolved entity,
        // replace both.
        Map<String, String> fixed = new LinkedHashMap<>(16);
        for (Map.Entry<String, PageViewDimMember> e : spreadManager.getPageViewDims().entrySet()) {
            if (e.getValue() != null && e.getValue().getNumber() != null) {
                fixed.put(e.getKey(), e.getValue().getNumber());
            }
        }
        if (request.getDefaultDimMemberMap() != null) {
            fixed.putAll(request.getDefaultDimMemberMap());
        }
        DynamicObject process = request.getProcessId() == null ? null : QueryServiceHelper.queryOne("eb_reportprocess",
                "id,entity,period,datatype,version", new QFilter("id", "=", request.getProcessId()).toArray());
        Long entityId = request.getEntityId();
        if (process != null) {
            putMember(fixed, modelCache, SysDimensionEnum.BudgetPeriod.getNumber(), 0L, process.getLong("period"));
            putMember(fixed, modelCache, SysDimensionEnum.DataType.getNumber(), 0L, process.getLong("datatype"));
            putMember(fixed, modelCache, SysDimensionEnum.Version.getNumber(), 0L, process.getLong("version"));
            // An entity given on the request wins over the process's own entity.
            if (entityId == null) {
                entityId = process.getLong("entity");
            }
        }
        // Without a view the entity is looked up in view 0.
        Long entityViewId = request.getEntityViewId() == null ? 0L : request.getEntityViewId();
        putMember(fixed, modelCache, SysDimensionEnum.Entity.getNumber(), entityViewId, entityId);
        return fixed;
    }

    private static void putMember(Map<String, String> members, IModelCacheHelper modelCache, String dim, Long viewId, Long memberId) {
        // A null or zero id leaves any existing member of that dimension in place.
        if (memberId == null || memberId == 0L) {
            return;
        }
        Member member = modelCache.getMember(dim, viewId, memberId);
        // A member missing from the requested view is retried in view 0; if it is still unknown
        // the dimension keeps its earlier member.
        if (member == null && viewId != 0L) {
            member = modelCache.getMember(dim, 0L, memberId);
        }
        if (member != null) {
            members.put(dim, member.getNumber());
        }
    }

    private static void putCellMembers(Map<String, String> members, Map<String, CellDimMember> cellMembers) {
        if (cellMembers == null) {
            return;
        }
        for (Map.Entry<String, CellDimMember> e : cellMembers.entrySet()) {
            if (e.getValue() != null && e.getValue().getDimMemberNumber() != null) {
                members.put(e.getKey(), e.getValue().getDimMemberNumber());
            }
        }
    }

    /**
     * The cube rows of the dataset restricted to the fixed members and to the row and column
     * members the template lays out; each row is [value, members in dimension order].
     */
    private List<Object[]> readData(Long modelId, Long datasetId, String[] dims, Map<String, String> fixed,
                                    EbSpreadManager spreadManager) {
        Map<String, Set<String>> filter = new LinkedHashMap<>(16);
        for (Map.Entry<String, String> e : fixed.entrySet()) {
            // Fixed members allow one member per dimension. The row and column members of every
            // header row and column are then added per dimension, so the single read covers the
            // whole grid.
            filter.computeIfAbsent(e.getKey(), k -> new HashSet<>(4)).add(e.getValue());
        }
        for (Integer row : spreadManager.getRowpartitionDimMems().keySet()) {
            addCellMembers(filter, spreadManager.getRowpartitionDimMemsByRow(row));
        }
        for (Integer col : spreadManager.getColpartitionDimMems().keySet()) {
            addCellMembers(filter, spreadManager.getColpartitionDimMemsByCol(col));
        }
        // dims fixes the column order of the returned rows, which sum depends on.
        return OlapManager.getInstance().readDetail(modelId, datasetId, dims, filter, null);
    }

    private static void addCellMembers(Map<String, Set<String>> filter, Map<String, CellDimMember> cellMembers) {
        if (cellMembers == null) {
            return;
        }
        for (Map.Entry<String, CellDimMember> e : cellMembers.entrySet()) {
            if (e.getValue() != null && e.getValue().getDimMemberNumber() != null) {
                filter.computeIfAbsent(e.getKey(), k -> new HashSet<>(16)).add(e.getValue().getDimMemberNumber());
            }
        }
    }

    /** The sum of the rows whose members match every given member of the cube's dimensions; null for none. */
    private static BigDecimal sum(List<Object[]> data, String[] dims, Map<String, String> members) {
        BigDecimal total = null;
        for (Object[] row : data) {
            boolean match = true;
            // Dimension i is compared with row[i + 1], since row[0] holds the value, and a
            // dimension the cell does not name matches any member. With dims [Entity, Account] and
            // members {Entity: E1, Account: A1}, the row [10, E1, A1] counts and [5, E1, A2] does
            // not.
            for (int i = 0; i < dims.length && match; i++) {
                String want = members.get(dims[i]);
                match = want == null || want.equals(String.valueOf(row[i + 1]));
            }
            // Rows with a null or unparsable value are skipped without changing the total.
            if (match && row[0] != null) {
                BigDecimal v = row[0] instanceof BigDecimal ? (BigDecimal) row[0] : toDecimal(row[0]);
                if (v != null) {
                    total = total == null ? v : total.add(v);
                }
            }
        }
        return total;
    }

    private static BigDecimal toDecimal(Object value) {
        try {
            // String.valueOf keeps a Double such as 1.5 as "1.5" exactly; text that is not a
            // number gives null.
            return new BigDecimal(String.valueOf(value));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The member's name when names are shown (its number when the member is unknown), else its number. */
    private static String memberText(IModelCacheHelper modelCache, String dim, String number, boolean showName) {
        if (!showName) {
            return number;
        }
        // Members are looked up here by number, not by id as in putMember.
        Member member = modelCache.getMember(dim, number);
        return member == null || member.getName() == null ? number : member.getName();
    }
}
