package kd.epm.eb.spread.template.spreadmanager;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.spreadmanager.book.IEBook;

/**
 * A template laid out on a sheet: which members each row and column of the value area stands
 * for, the page members, and the workbook holding the cells.
 */
public interface IEbSpreadManager {

    void initModelObj(ITemplateModel templateModel);

    ITemplateModel getTemplateModel();

    /**
     * Lays the template out on the sheet.
     */
    void buildReportManager(ITemplateModel templateModel);

    IEBook getEbook();

    void setEbook(IEBook ebook);

    void setProcessId(Long processId);

    Long getProcessId();

    void setProcessType(String processType);

    void setVarFlagStr(String varFlagStr);

    Map<String, Long> getDimemsionViews();

    /**
     * Dimensions of the row headers, one header column each from column 0, in the order first met
     * across the row partitions.
     */
    List<String> getRowpartitionDims();

    List<String> getColpartitionDims();

    /**
     * By sheet row, the members of the row dimensions (in getRowpartitionDims() order).
     */
    Map<Integer, List<CellDimMember>> getRowpartitionDimMems();

    /**
     * By sheet column, the members of the column dimensions (in getColpartitionDims() order).
     */
    Map<Integer, List<CellDimMember>> getColpartitionDimMems();

    /**
     * Members of the row at the given sheet row, keyed by dimension number. Null for a row outside
     * the value area; dimensions missing from that row's partition are left out.
     */
    Map<String, CellDimMember> getRowpartitionDimMemsByRow(int row);

    Map<String, CellDimMember> getColpartitionDimMemsByCol(int col);

    Map<String, PageViewDimMember> getPageViewDims();

    List<MultiAreaManager> getMultiAreaManager();

    /**
     * Every dimension laid out with the member numbers it shows.
     */
    java.util.HashMap<String, Set<String>> getAlldimensionWithMembers();
}
