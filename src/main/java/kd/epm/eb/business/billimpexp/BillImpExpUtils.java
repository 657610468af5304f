/*
 * Builds Excel (XSSF) import templates for bill entities from entity metadata and opens the import
 * form that uses them. getColConfig turns an entity type into a tree of BillColGroup nodes holding
 * ExcelCol columns, with buildCol picking the column class for each property. updateColIndex then
 * gives every column an absolute sheet index, and buildXFileWithHead needs those indexes to write
 * the header rows, cell notes, merges and widths. openImportPage and openImportTempPage pass the
 * entity key and caller parameters to a modal import form through custom parameters.
 */
package kd.epm.eb.business.billimpexp;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.epm.eb.business.billimpexp.col.BaseDataCol;
import kd.epm.eb.business.billimpexp.col.BooleanCol;
import kd.epm.eb.business.billimpexp.col.ComboCol;
import kd.epm.eb.business.billimpexp.col.DateCol;
import kd.epm.eb.business.billimpexp.col.DecimalCol;
import kd.epm.eb.business.billimpexp.col.ExcelCol;
import kd.epm.eb.business.billimpexp.col.ItemClassCol;
import kd.epm.eb.business.billimpexp.col.ItemClassTypeCol;
import kd.epm.eb.business.billimpexp.col.MulBaseDataCol;
import kd.epm.eb.business.billimpexp.col.NumberCol;
import kd.epm.eb.business.billimpexp.col.TextCol;
import kd.epm.eb.common.applybill.Count;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.excel.WriteExcelUtil;
import kd.epm.eb.common.utils.excelImport.POIUtils;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.jetbrains.annotations.NotNull;

/**
 * Stateless static helpers; every call builds its own workbook, maps or form parameters, so
 * nothing is shared between calls.
 */
public class BillImpExpUtils {



    /**
     * Rows are laid out as entry-key row 0, tip row 1, then the field-key and field-name rows,
     * which are rows 2 and 3 without a group-title row and rows 3 and 4 when showEntryColGroup
     * adds one at row 2. Each column goes at the index already stored on it, so updateColIndex
     * must have run on the same tree first.
     */
    public static Workbook buildXFileWithHead(BillColGroup colGroup) {
        XSSFWorkbook workBook = new XSSFWorkbook();
        XSSFSheet sheet = workBook.createSheet("sheet1");
        boolean showColGroup = colGroup.isShowEntryColGroup();
        int rowIndex = 0;
        XSSFRow entryKeyRow = sheet.createRow(rowIndex++);
        XSSFRow tipRow = sheet.createRow(rowIndex++);
        XSSFRow groupTitleRow = showColGroup ? sheet.createRow(rowIndex++) : null;
        XSSFRow fieldNumberRow = sheet.createRow(rowIndex++);
        XSSFRow fieldNameRow = sheet.createRow(rowIndex);
        CellStyle titleCellStyle = WriteExcelUtil.createCellStyle(workBook, IndexedColors.GREY_25_PERCENT.getIndex(),
                IndexedColors.BLACK.getIndex(), 210, BorderStyle.THIN);
        CellStyle titleCellStyleRed = WriteExcelUtil.createCellStyle(workBook, IndexedColors.GREY_25_PERCENT.getIndex(),
                (short) 10, 210, BorderStyle.THIN);
        titleCellStyle.setAlignment(HorizontalAlignment.CENTER);
        titleCellStyleRed.setAlignment(HorizontalAlignment.CENTER);
        titleCellStyle.setVerticalAlignment(VerticalAlignment.CENTER);
        titleCellStyleRed.setVerticalAlignment(VerticalAlignment.CENTER);
        CellStyle redStyle = POIUtils.getErrorStyle(workBook);
        // Holds the widest header text per column in getStrLength units; addWidth only ever raises
        // a value, and the widths are applied once at the end.
        Map<Integer, Integer> maxColWidth = new HashMap<>(16);
        XSSFCell secondRowCell = tipRow.createCell(0);
        secondRowCell.setCellValue(ResManager.loadKDString("1、请将鼠标移到灰色标题行查看字段录入要求\n" +
                        "2、红色的字段为必录字段"
                , "BillImpExpUtils_1", "epm-eb-business", new Object[0]));
        secondRowCell.setCellStyle(redStyle);
        // Gives column 0 a width of at least 40 units so the two-line tip written into it stays
        // readable.
        addWidth(maxColWidth, 0, 40);
        // The "@" data format makes Excel keep typed values as text; it becomes the default style
        // only of base data columns whose number or name format is set.
        CellStyle stringStyle = workBook.createCellStyle();
        stringStyle.setDataFormat(workBook.createDataFormat().getFormat("@"));
        // Breadth-first walk of the group tree: the root comes first, then each group's child
        // entries after all of that group's own columns are written.
        Queue<BillColGroup> groupList = new LinkedList<>();
        groupList.add(colGroup);
        while (!groupList.isEmpty()) {
            BillColGroup billColGroup = groupList.poll();
            XSSFCell cell = entryKeyRow.createCell(billColGroup.getBeginIndex());
            // Each group's key cell, "title#groupKey", sits above its first column at beginIndex.
            // getColConfig marks the root as must-input, so the root's cell always gets the red
            // style.
            String entryShowName = billColGroup.getTitle() + "#" + billColGroup.getGroupKey();
            cell.setCellValue(entryShowName);
            addWidth(maxColWidth, billColGroup.getBeginIndex(), getStrLength(entryShowName));
            if (billColGroup.isMustInput()) {
                cell.setCellStyle(redStyle);
            }
            billColGroup.getBaseCols().values().forEach(col -> {
                CellStyle cellStyle = col.isMustInput() ? titleCellStyleRed : titleCellStyle;
                int colIndex = col.getColIndex();
                // A base data column fills two cells, its number at colIndex and its name at
                // colIndex + 1, which matches the extra index updateColIndex reserves. For key
                // "org.number" with number prop "number" and name prop "name", the name key
                // becomes "org.name". The name cell uses the plain title style and no property, so
                // it is never shown as required and gets no note.
                if (col instanceof BaseDataCol) {
                    BaseDataCol baseDataCol = (BaseDataCol) col;
                    String numKey = col.getKey();
                    String numDisplay = col.getTitle() + "." + baseDataCol.getNumberPropText();
                    String nameKey = numKey.replace("." + baseDataCol.getNumberProp(), "." + baseDataCol.getNameProp());
                    String nameDisplay = col.getTitle() + "." + baseDataCol.getNamePropText();
                    addColCell(fieldNumberRow, fieldNameRow, colIndex, maxColWidth, numKey, numDisplay, cellStyle, col.getProp());
                    // The group cell is written after the key cell so that addColGroupInfo can
                    // copy that key when the column has no group title. Titles are looked up in
                    // the root group's colGroupInfo, whichever group is being walked.
                    addColGroupInfo(groupTitleRow, fieldNumberRow,col, colGroup, titleCellStyle, colIndex);
                    
                    addColCell(fieldNumberRow, fieldNameRow, colIndex + 1, maxColWidth, nameKey, nameDisplay, titleCellStyle, null);
                    addColGroupInfo(groupTitleRow, fieldNumberRow,col, colGroup, titleCellStyle, colIndex + 1);
                    if (StringUtils.isNotEmpty(baseDataCol.getNumberFormat())) {
                        sheet.setDefaultColumnStyle(colIndex, stringStyle);
                    }
                    if (StringUtils.isNotEmpty(baseDataCol.getNameFormat())) {
                        sheet.setDefaultColumnStyle(colIndex + 1, stringStyle);
                    }
                } else {
                    addColCell(fieldNumberRow, fieldNameRow, colIndex, maxColWidth, col.getKey(), col.getTitle(), cellStyle, col.getProp());
                    addColGroupInfo(groupTitleRow, fieldNumberRow,col, colGroup, titleCellStyle, colIndex);
                }
            });
            groupList.addAll(billColGroup.getChildEntrys().values());
        }
        // The group row holds a group title or, for an ungrouped column, that column's own field
        // key. Runs of equal values are merged across the row, and ungrouped columns are merged
        // down into the key row. Example: values [g1, g1, c] with c ungrouped give a merge of
        // columns 0-1 in the group row and a merge of column 2 from the group row to the key row.
        if (groupTitleRow != null) {
            //merge
            String preVal = null;
            int beginIndex = 0;
            // POI's getLastCellNum is one past the last cell index, so endIndex is the column
            // count and preLastIndex is the last column.
            int endIndex = groupTitleRow.getLastCellNum();
            int preLastIndex = endIndex - 1;
            for (int col = 0; col < endIndex; col++) {
                Cell cell = groupTitleRow.getCell(col);
                String currentVal = cell.getStringCellValue();
                // A run is closed when the title changes or the last column is reached. On the
                // last column the run ends at col - 1, and the last column is then merged on its
                // own below (down to the key row, when its title equals its key).
                if (!StringUtils.equals(preVal, currentVal) || col == preLastIndex) {
                    // A run whose value equals its first column's key came from addColGroupInfo's
                    // fallback and is merged vertically. A real group is merged across only when
                    // it spans two or more columns, because a one-cell region would add nothing.
                    if (preVal != null) {
                        if (StringUtils.equals(preVal, fieldNumberRow.getCell(beginIndex).getStringCellValue())) {//合并分组行与字段编码行
                            sheet.addMergedRegion(new CellRangeAddress(groupTitleRow.getRowNum(), fieldNumberRow.getRowNum(),
                                    beginIndex, col - 1));
                        } else if (beginIndex < col - 1) {
                            sheet.addMergedRegion(new CellRangeAddress(groupTitleRow.getRowNum(), groupTitleRow.getRowNum(),
                                    beginIndex, col - 1));
                        }
                    }
                    preVal = currentVal;
                    beginIndex = col;
                }
                //最后一列合并
                if (col == preLastIndex
                        && StringUtils.equals(currentVal, fieldNumberRow.getCell(col).getStringCellValue())) {
                    sheet.addMergedRegion(new CellRangeAddress(groupTitleRow.getRowNum(), fieldNumberRow.getRowNum(),
                            col, col));
                }
            }

        }
        // POI column widths are in 1/256ths of a character, so multiplying by 255 turns the
        // tracked count into about that many characters.
        maxColWidth.forEach((colIndex, width) -> sheet.setColumnWidth(colIndex, width * 255));
        return workBook;
    }

    /**
     * Does nothing when there is no group row. When the column's group key has no title in the
     * map, which includes a null key since HashMap.get(null) returns null, the cell copies the
     * field key from the number row; the merge step relies on that copy. The cell stays blank if
     * that number cell does not exist.
     */
    private static void addColGroupInfo(XSSFRow groupRow, XSSFRow numberRow, ExcelCol col, BillColGroup colInfo, CellStyle titleCellStyle, int colIndex) {
        if(groupRow!=null) {
            String colGroupTitle = colInfo.getColGroupInfo().get(col.getColGroupKey());
            XSSFCell cell = groupRow.createCell(colIndex);
            cell.setCellStyle(titleCellStyle);
            if (StringUtils.isEmpty(colGroupTitle) && numberRow!=null) {
                XSSFCell numberCell = numberRow.getCell(colIndex);
                if(numberCell!=null) {
                    cell.setCellValue(numberCell.getStringCellValue());
                }
            }else{
                cell.setCellValue(colGroupTitle);
            }
        }
    }

    /**
     * Either row may be null and is then skipped. Both the key and the title feed the width map,
     * and the input-rule note is attached to the name cell only when a property is given.
     */
    private static void addColCell(XSSFRow numberRow, XSSFRow nameRow, int colIndex, Map<Integer, Integer> maxColWidth, String key, String title, CellStyle titleCellStyle, IDataEntityProperty property) {
        if(numberRow!=null) {
            XSSFCell keyCell = numberRow.createCell(colIndex);//字段编码行
            keyCell.setCellValue(key);
            addWidth(maxColWidth, colIndex, getStrLength(key));
            if (titleCellStyle != null) {
                keyCell.setCellStyle(titleCellStyle);
            }
        }
        if (nameRow!=null) {
            XSSFCell titleCell = nameRow.createCell(colIndex);
            titleCell.setCellValue(title);
            addWidth(maxColWidth, colIndex, getStrLength(title));
            if (titleCellStyle != null) {
                titleCell.setCellStyle(titleCellStyle);
            }
            if (property != null) {
                Comment cellComment = createCellComment(nameRow.getSheet(), property);
                titleCell.setCellComment(cellComment);
            }
        }
    }

    /**
     * Builds the mouse-over note that tells users how to fill a field; the first matching
     * instanceof branch decides the text. Combo fields list one "value=name" line per item;
     * integer and decimal fields add the range only when getDataScope is non-null, and decimals
     * always show precision and scale. A property matching none of the branches leaves commentText
     * null.
     */
    public static Comment createCellComment(Sheet sheet, IDataEntityProperty property) {
        Drawing drawing = sheet.createDrawingPatriarch();
        Comment comment = drawing.createCellComment(new XSSFClientAnchor());
        String commentText = null;
        if (property instanceof BasedataProp) {
            commentText = ResManager.loadKDString("基础资料，文本格式", "BillImpExpUtils_2", "epm-eb-business", new Object[0]);
        } else if (property instanceof MulBasedataProp) {
            commentText = ResManager.loadKDString("多选基础资料，文本格式，多个值用逗号分隔", "BillImpExpUtils_3", "epm-eb-business", new Object[0]);
        } else if (property instanceof ComboProp) {
            StringBuilder sb = new StringBuilder();
            sb.append(ResManager.loadKDString("枚举项，文本格式，值映射：\n", "BillImpExpUtils_4", "epm-eb-business", new Object[0]));
            ComboProp comboProp = (ComboProp) property;
            for (ValueMapItem valueMapItem : comboProp.getComboItems()) {
                sb.append(valueMapItem.getValue()).append('=').
                        append(valueMapItem.getName().getLocaleValue()).
                        append('\n');
            }
            commentText = sb.toString();
        } else if (property instanceof IntegerProp) {
            StringBuilder sb = new StringBuilder();
            IntegerProp integerProp = (IntegerProp) property;
            String dataScope = integerProp.getDataScope();
            if (dataScope != null) {
                sb.append(ResManager.loadResFormat("整数,数值范围%1", "BillImpExpUtils_15", "epm-eb-business", new Object[]{dataScope}));
            } else {
                sb.append(ResManager.loadKDString("整数", "BillImpExpUtils_5", "epm-eb-business", new Object[0]));
            }
            commentText=sb.toString();
        } else if (property instanceof DecimalProp) {
            StringBuilder sb = new StringBuilder();
            DecimalProp decimalProp = (DecimalProp) property;
            String dataScope = decimalProp.getDataScope();
            if (dataScope != null) {
                sb.append(ResManager.loadResFormat("浮点数，整体精度：%1 ,小数精度：%2,数值范围%3", "BillImpExpUtils_6",
                        "epm-eb-business", new Object[]{decimalProp.getPrecision(), decimalProp.getScale(), dataScope}));
            } else  {
                sb.append(ResManager.loadResFormat("浮点数，整体精度：%1 ，小数精度：%2。", "BillImpExpUtils_7",
                        "epm-eb-business", new Object[]{decimalProp.getPrecision(), decimalProp.getScale()}));
            }
            commentText = sb.toString();
        } else if (property instanceof TextProp) {
            StringBuilder sb = new StringBuilder();
            TextProp textProp = (TextProp) property;
            sb.append(ResManager.loadResFormat("文本，长度范围[%1,%2]", "BillImpExpUtils_8",
                    "epm-eb-business", new Object[]{textProp.getMinLenth(), textProp.getMaxLenth()}));
            commentText = sb.toString();
        } else if (property instanceof BooleanProp) {
            commentText = ResManager.loadKDString("布尔值，文本格式，值映射：\n1 = 是\n0 = 否", "BillImpExpUtils_9",
                    "epm-eb-business", new Object[0]);
        } else if (property instanceof DateProp) {
            commentText = ResManager.loadKDString("日期", "BillImpExpUtils_10", "epm-eb-business", new Object[0]);
        }
        comment.setString(new XSSFRichTextString(commentText));
        return comment;
    }


    /**
     * Stores newWidth when the column has no entry yet or when it is wider than the stored value,
     * so the map keeps the maximum.
     */
    private static void addWidth(Map<Integer, Integer> maxWidth, int colIndex, int newWidth) {
        Integer width = maxWidth.get(colIndex);
        if (width == null || width < newWidth) {
            maxWidth.put(colIndex, newWidth);
        }
    }

    /**
     * Estimates display width: the count starts at 1, lowercase letters and digits add 1 each, and
     * every other character (uppercase, punctuation, CJK) adds 2. Example: "ab#1" gives 1+1+1+2+1
     * = 6; null gives 1.
     */
    public static int getStrLength(String showStr) {
        int count = 1;
        if (showStr != null) {
            for (int index = 0; index < showStr.length(); index++) {
                char c = showStr.charAt(index);
                if (!Character.isLowerCase(c) && !Character.isDigit(c)) {
                    count += 2;
                } else {
                    count++;
                }
            }
        }
        return count;
    }


    /**
     * Returns the raw number property name used as the key suffix in buildCol, or null for
     * non-base-data properties.
     */
    public static String getNumberProp(IDataEntityProperty prop) {
        return getNumberProp(prop, false);
    }

    public static String getNumberProp(IDataEntityProperty prop, boolean needDisplaceName) {
        return getPropInfo(prop, needDisplaceName, true);
    }

    public static String getNameProp(IDataEntityProperty prop, boolean needDisplaceName) {
        return getPropInfo(prop, needDisplaceName, false);
    }

    /**
     * Resolves the base data property directly or through a multi-select property's referenced
     * property; any other type returns null. If the number or display property object exists, it
     * returns its localized display name or its name. Otherwise it returns the generic localized
     * label for number or name, or the prop's configured number or display property name.
     */
    public static String getPropInfo(IDataEntityProperty prop, boolean needDisplaceName, boolean isNumber) {
        BasedataProp basedataProp = null;
        if (prop instanceof BasedataProp) {
            basedataProp = (BasedataProp) prop;
        } else if (prop instanceof MulBasedataProp) {
            basedataProp = (BasedataProp) ((MulBasedataProp) prop).getRefBaseProp();
        }
        if (basedataProp != null) {
            IDataEntityProperty property = isNumber ? basedataProp.getNumbProp() : basedataProp.getDispProp();
            if (property == null) {
                if (needDisplaceName) {
                    return isNumber ? ResManager.loadKDString("编码", "BillImpExpUtils_11", "epm-eb-business", new Object[0]) :
                            ResManager.loadKDString("名称", "BillImpExpUtils_12", "epm-eb-business", new Object[0]);
                }
                return isNumber ? basedataProp.getNumberProp() : basedataProp.getDisplayProp();
            } else {
                if (needDisplaceName) {
                    return property.getDisplayName().getLocaleValue();
                }
                return property.getName();
            }
        }
        return null;
    }

    /**
     * Same resolution as getPropInfo without the lookup: a BasedataProp itself, a
     * MulBasedataProp's referenced property, or null for null and all other types.
     */
    public static BasedataProp getBaseDataProp(IDataEntityProperty property) {
        if (property != null) {
            if (property instanceof BasedataProp) {
                return (BasedataProp) property;
            } else if (property instanceof MulBasedataProp) {
                MulBasedataProp mulBasedataProp = (MulBasedataProp) property;
                return (BasedataProp) mulBasedataProp.getRefBaseProp();
            }
        }
        return null;
    }

    /**
     * Returns without doing anything when there is no view or target key. A missing entity name is
     * read from metadata, and a KDBizException is thrown when no metadata is found. The entity key
     * is always passed under IMPENTITYKEY, while the caller's params are nested under IMPPARAMSKEY
     * only when non-null.
     */
    public static void openImportPage(IFormView currFormView, String targetEntityKey, String entityName,
                                           Map<String, Object> params, CloseCallBack closeCallBack) {
        if (currFormView == null || StringUtils.isEmpty(targetEntityKey)) {
            return;
        }
        if (StringUtils.isEmpty(entityName)) {
            MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(targetEntityKey);
            if (dataEntityType == null) {
                throw new KDBizException(ResManager.loadResFormat("获取%1元数据信息失败", "BillImpExpUtils_13",
                        "epm-eb-business", new Object[]{targetEntityKey}));
            } else {
                entityName = dataEntityType.getDisplayName().getLocaleValue();
            }
        }
        Map<String, Object> customParam = new HashMap<>(16);
        String title = ResManager.loadResFormat("%1导入", "BillImpExpUtils_14", "epm-eb-business", new Object[]{entityName});
        if (params != null) {
            customParam.put("IMPPARAMSKEY", params);
        }
        customParam.put("IMPENTITYKEY", targetEntityKey);
        // The bill-specific plugin is passed explicitly and the form key as null, so
        // openImportTempPage falls back to its default form.
        String cusPluginName = "kd.epm.eb.formplugin.billimpexp.BillImportTempPlugin";

        openImportTempPage(currFormView, customParam, null, title, cusPluginName, closeCallBack);
    }


    /**
     * Copies the custom parameters only when non-empty, falls back to form "eb_billimport" and the
     * abstract template plugin when null is given, and attaches the callback only if present. The
     * form always opens as a modal dialog.
     */
    public static void openImportTempPage(IFormView currFormView, Map<String, Object> customParam, String tempFormKey, String title, String cusPluginName, CloseCallBack closeCallBack) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setCaption(title);
        if (CollectionUtils.isNotEmpty(customParam)) {
            formShowParameter.getCustomParams().putAll(customParam);
        }
        if (tempFormKey == null) {
            tempFormKey = "eb_billimport";
        }
        formShowParameter.setFormId(tempFormKey);
        if (closeCallBack != null) {
            formShowParameter.setCloseCallBack(closeCallBack);
        }
        if (cusPluginName == null) {
            cusPluginName = "kd.epm.eb.formplugin.billimpexp.AbstractImportTempPlugin";
        }
        formShowParameter.addCustPlugin(cusPluginName);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        currFormView.showForm(formShowParameter);
    }

    /**
     * Builds the root group for one entity; its title is the entity's display name and it is
     * always marked must-input. Grid layout is read only when a view is given, sorting or grouping
     * is asked for, and the entry control is an EntryGrid. Ignored names, the primary key and,
     * when ignoreSeqColumn is set, "seq" are left out.
     */
    public static BillColGroup getColConfig(String entryKey, IDataEntityType entityType, boolean ignoreSeqColumn,
                                            IFormView formView, boolean sortByMetaData, boolean selColGroupInfo, Set<String> ignoreCols) {
        BillColGroup colGroup = new BillColGroup();
        colGroup.setGroupKey(entryKey);
        colGroup.setMustInput(true);
        colGroup.setTitle(entityType.getDisplayName().getLocaleValue());
        DataEntityPropertyCollection properties = entityType.getProperties();
        List<IDataEntityProperty> orderedProps = null;
        Map<String, String> colGroupInfo = new HashMap<>(16);//分组key-分组标题
        Map<String, String> colMapGroupInfo = new HashMap<>(16);//列key-分组key
        if (formView != null && (sortByMetaData || selColGroupInfo)) {
            Control control = formView.getControl(entryKey);
            if (control instanceof EntryGrid) {
                EntryGrid grid = (EntryGrid) control;
                Map<String, Integer> sortIndex = new HashMap<>(16);
                // Containers are column groups whose children are numbered and mapped to the
                // container key, which also serves as the group's title; other items are top-level
                // columns. Example: items [a, container g{b, c}, d] give a=0, b=1, c=2, d=3, b and
                // c mapped to g, and g mapped to g.
                for (Control item : grid.getItems()) {
                    if (item instanceof Container) {
                        for (Control col : ((Container) item).getItems()) {
                            sortIndex.put(col.getKey(), sortIndex.size());
                            colMapGroupInfo.put(col.getKey(), item.getKey());
                        }
                        colGroupInfo.put(item.getKey(), item.getKey());
                    } else {
                        sortIndex.put(item.getKey(), sortIndex.size());
                    }
                }
                if (sortByMetaData && sortIndex.size() > 0) {
                    orderedProps = new ArrayList<>(properties);
                    // List.sort is stable, and properties absent from the grid get index 0, so
                    // they keep their metadata order ahead of or among the first grid column.
                    orderedProps.sort(Comparator.comparingInt(e -> sortIndex.getOrDefault(e.getName(), 0)));
                }
            }
        }
        if (orderedProps == null) {
            orderedProps = properties;
        }
        orderedProps.forEach(prop -> {
            if (ignoreCols==null||!ignoreCols.contains(prop.getName())) {
                if (prop instanceof EntryProp) {
                    // Child entries recurse through the short overload, so they get no grid
                    // sorting, no column groups and no ignoreCols filter; their must-input flag
                    // comes from isEntryMustInput.
                    BillColGroup entryConfig = getColConfig(prop.getName(), ((EntryProp) prop).getItemType(), ignoreSeqColumn);
                    entryConfig.setMustInput(((EntryProp) prop).isEntryMustInput());
                    colGroup.getChildEntrys().put(prop.getName(), entryConfig);
                } else if (!(prop instanceof PKFieldProp) && !(ignoreSeqColumn && "seq".equals(prop.getName()))
                        && !(prop instanceof ItemClassTypeProp)) {
                    ExcelCol col = buildCol(prop);
                    if (col != null) {
                        String refColGroupKey = colMapGroupInfo.get(col.getKey());
                        col.setColGroupKey(refColGroupKey);
                        // The type column is inserted before the item class column. If no matching
                        // type column can be built, neither column is added.
                        if (col instanceof ItemClassCol) {
                            ItemClassCol itemClassCol = (ItemClassCol) col;
                            ExcelCol typeCol = checkAndBuildItemClassType(itemClassCol, properties);
                            if (typeCol != null) {
                                typeCol.setColGroupKey(refColGroupKey);
                                colGroup.getBaseCols().put(typeCol.getKey(), typeCol);
                                colGroup.getBaseCols().put(itemClassCol.getKey(), itemClassCol);
                            }
                        } else {
                            colGroup.getBaseCols().put(col.getKey(), col);
                        }
                    }
                }
            }
        });
        // The group-title row is turned on only when grouping was requested and the grid actually
        // had containers.
        if (selColGroupInfo && colGroupInfo.size() > 0) {
            colGroup.getColGroupInfo().putAll(colGroupInfo);
            colGroup.setShowEntryColGroup(true);
        }
        return colGroup;
    }

    public static BillColGroup getColConfig(String entryKey, IDataEntityType entityType, boolean ignoreSeqColumn) {
        return getColConfig(entryKey, entityType, ignoreSeqColumn, null, false, false,null);
    }

    /**
     * Looks up the property named by getItemClassTypeName in the full entity property collection.
     * It returns null when the name is null, the property is not an ItemClassTypeProp, or buildCol
     * rejects it.
     */
    private static ExcelCol checkAndBuildItemClassType(ItemClassCol itemClassCol, DataEntityPropertyCollection properties) {
        ExcelCol result = null;
        String itemClassTypeName = itemClassCol.getItemClassTypeName();
        if (itemClassTypeName != null) {
            IDataEntityProperty typeProp = properties.get(itemClassTypeName);
            if (typeProp instanceof ItemClassTypeProp) {
                result = buildCol(typeProp);
            }
        }
        return result;
    }

    /**
     * Preorder walk that shares one counter: a group's own columns take consecutive indexes, two
     * for base data, and then its child entries continue from there. Example: a counter at 0 with
     * columns text, base data, number gives indexes 0, 1 (with 2 for the name), 3; beginIndex is
     * 0, endIndex is 4, and the first child starts at 4. endIndex excludes the children's columns.
     */
    public static void updateColIndex(BillColGroup billColGroup, Count colCount) {
        billColGroup.setBeginIndex(colCount.getCount());
        billColGroup.getBaseCols().values().forEach(col -> {
            col.setColIndex(colCount.getCount());
            colCount.addOne();
            if (col instanceof BaseDataCol) { //基础资料占两列
                colCount.addOne();
            }
        });
        billColGroup.setEndIndex(colCount.getCount());
        billColGroup.getChildEntrys().values().forEach(entry -> updateColIndex(entry, colCount));
    }

    /**
     * The first matching type wins, so ItemClassProp is tested before BasedataProp, and unmatched
     * properties fall back to a plain ExcelCol. Base data keys get their number property appended,
     * so "org" becomes "org.number". The index stays -1 until updateColIndex runs. When initConfig
     * returns false the result is null, and getColConfig skips it.
     */
    public static ExcelCol buildCol(@NotNull IDataEntityProperty fieldProp) {
        ExcelCol col;
        if (fieldProp instanceof ItemClassProp) {
            col = new ItemClassCol();
        } else if (fieldProp instanceof ItemClassTypeProp) {
            col = new ItemClassTypeCol();
        } else if (fieldProp instanceof BasedataProp) {
            col = new BaseDataCol();
        } else if (fieldProp instanceof MulBasedataProp) {
            col = new MulBaseDataCol();
        } else if (fieldProp instanceof ComboProp) {
            col = new ComboCol();
        } else if (fieldProp instanceof DateProp) {
            col = new DateCol();
        } else if (fieldProp instanceof TextProp) {
            col = new TextCol();
        } else if (fieldProp instanceof IntegerProp) {
            col = new NumberCol();
        } else if (fieldProp instanceof DecimalProp) {
            col = new DecimalCol();
        } else if (fieldProp instanceof BooleanProp) {
            col  = new BooleanCol();
        } else {
            col = new ExcelCol();
        }
        String key = fieldProp.getName();
        String numberProp = getNumberProp(fieldProp);
        if (numberProp != null) {
            key = key + "." + numberProp;
        }
        col.setKey(key);
        col.setColIndex(-1);
        boolean ok = col.initConfig(fieldProp);
        if (!ok) {
            col = null;
        }
        return col;
    }
}
