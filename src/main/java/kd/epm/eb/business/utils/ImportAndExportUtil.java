/*
 * Builds Excel, JSON and zip files in memory, stores them in the platform temp file cache, and
 * returns a download URL or sends one to the client. export turns sheet descriptions into an XSSF
 * workbook: an optional merged group-header row, a header row, then string data rows. writeFile
 * serializes the workbook and saves it. exportEntryData reads entry-grid rows and the column
 * config, derives contiguous header groups, calls export, registers the file through
 * addTempFileCheck and starts the download. The zip helpers all go through zipFile, which buffers
 * each entry's bytes before writing them to the shared ZipOutputStream.
 */
package kd.epm.eb.business.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.ThreeTuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.UrlUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.billimpexp.BillColGroup;
import kd.epm.eb.business.billimpexp.BillImpExpUtils;
import kd.epm.eb.business.billimpexp.col.ComboCol;
import kd.epm.eb.business.billimpexp.col.DateCol;
import kd.epm.eb.business.billimpexp.col.ExcelCol;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.entity.impExp.ExportSheetInfo;
import kd.epm.eb.common.entity.impExp.TitleGroup;
import kd.epm.eb.common.impexp.ZipFileData;
import kd.epm.eb.common.impexp.ZipFileType;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.excel.WriteExcelUtil;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 导入导出工具类
 */
public class ImportAndExportUtil {

    /**
     * Distributed cache shared by all callers; addTempFileCheck stores the producing entity and
     * app for each temp file id here, and each entry expires after the given number of seconds.
     */
    private static DistributeSessionlessCache redisCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("",
            new DistributeCacheHAPolicy(true, true));

    private static final Log log = LogFactory.getLog(ImportAndExportUtil.class);

    private static final String EXCEL_XLS = "xls";
    private static final String EXCEL_XLSX = "xlsx";


    /**
     * For each sheet, row 0 holds group names when title groups exist, then comes the header row,
     * then the data rows. Example: groups [A: 0-1] with 3 titles give row 0 = "A","A",blank,
     * merged over columns 0-1; titles in row 1; data from row 2. IOException from saving is
     * rethrown as KDException.
     */
    public static String export(String fileName, ExportSheetInfo... sheets) {
        //创建工作簿
        XSSFWorkbook workBook = new XSSFWorkbook();
        //样式
        CellStyle titleCellStyle = WriteExcelUtil.createCellStyle(workBook, IndexedColors.GREY_25_PERCENT.getIndex(), IndexedColors.BLACK.getIndex());

        // Borders go on the shared title style only, so group and header cells are boxed while
        // data cells keep the default style.
        titleCellStyle.setBorderBottom(BorderStyle.THIN);
        titleCellStyle.setBorderTop(BorderStyle.THIN);
        titleCellStyle.setBorderLeft(BorderStyle.THIN);
        titleCellStyle.setBorderRight(BorderStyle.THIN);
        for (ExportSheetInfo sheet : sheets) {
            XSSFSheet xssfSheet = workBook.createSheet(sheet.getSheetName());
            int rIndex = 0;
            List<TitleGroup> titleGroups = sheet.getTitleGroups();
            String[] columnNames = sheet.getTitles();
            if (CollectionUtils.isNotEmpty(titleGroups)) {
                XSSFRow groupRow = xssfSheet.createRow(rIndex);
                Iterator<TitleGroup> iterator = titleGroups.iterator();
                // Groups are taken in list order, moving to the next one only after the column
                // passes the current group's end, so the list must be sorted by column and
                // non-overlapping. Columns outside every group stay blank but still get the title
                // style.
                TitleGroup group = iterator.next();
                for (int i = 0; i < columnNames.length; i++) {
                    XSSFCell cell = groupRow.createCell(i, CellType.STRING);
                    // Example: groups [0-1] and [3-4]; at i=2, 2>1 so the group becomes [3-4], but
                    // 2<3 so that cell stays blank; i=3 and i=4 get the second name.
                    if (i > group.getEndIndex() && iterator.hasNext()) {
                        group = iterator.next();
                    }
                    if (i >= group.getBeginIndex() && i <= group.getEndIndex()) {
                        cell.setCellValue(group.getGroupName());
                    }
                    cell.setCellStyle(titleCellStyle);
                }
                for (TitleGroup titleGroup : titleGroups) {
                    // A group covering a single column (begin == end) is not merged, since POI
                    // rejects a one-cell region.
                    if (titleGroup.getBeginIndex() < titleGroup.getEndIndex()) {
                        xssfSheet.addMergedRegion(new CellRangeAddress(rIndex, rIndex, titleGroup.getBeginIndex(), titleGroup.getEndIndex()));
                    }
                }
                // When a group row was written, the header row moves down to row 1.
                rIndex++;
            }
            //创建第一行，列标题
            XSSFRow headerRow = xssfSheet.createRow(rIndex++);

            //添加标题
            for (int i = 0; i < columnNames.length; i++) {
                XSSFCell cell = headerRow.createCell(i, CellType.STRING);
                cell.setCellValue(columnNames[i]);
                cell.setCellStyle(titleCellStyle);
            }


            //添加数据行
            List<String[]> datas = sheet.getRowsData();
            for (int i = 0; i < datas.size(); i++) {
                String[] row = datas.get(i);
                // Data starts right after the header, so at row 1 without groups and row 2 with
                // them. Each row fills only as many cells as its own array holds.
                int rowIndex = i + rIndex;
                XSSFRow xssfRow = xssfSheet.createRow(rowIndex);
                for (int j = 0; j < row.length; j++) {
                    XSSFCell cell = xssfRow.createCell(j, CellType.STRING);
                    cell.setCellValue(row[j]);
                }
            }
        }
        try {
            return writeFile(workBook, fileName);
        } catch (IOException ex) {
            throw new KDException(ex, BosErrorCode.systemError);
        }
    }


    /**
     * Each tuple is read as (sheet name, column titles, data rows), wrapped in an ExportSheetInfo
     * and passed on in the same order.
     */
    @SafeVarargs
    public static String export(String fileName, ThreeTuple<String, String[], List<String[]>>... sheets) {
        ExportSheetInfo[] sheetInfos = new ExportSheetInfo[sheets.length];
        for (int i = 0; i < sheets.length; i++) {
            sheetInfos[i] = new ExportSheetInfo(sheets[i].item1, sheets[i].item2, sheets[i].item3);
        }
        return export(fileName, sheetInfos);
    }



    public static String writeFile(Workbook wb, String fileName) throws IOException {
        // The default temp-file timeout used by all callers here is 10000.
        return writeFile(wb, fileName, 10000);
    }


    /**
     * The workbook is written fully into memory, then copied into an input stream for saveAsUrl.
     * ".xlsx" is appended to fileName whatever the workbook type. Both streams are closed in
     * finally even when saving fails.
     */
    public static String writeFile(Workbook wb, String fileName, int timeout) throws IOException {
        ByteArrayOutputStream outStream = null;
        ByteArrayInputStream inStream = null;
        try {
            outStream = new ByteArrayOutputStream();
            wb.write(outStream);
            outStream.flush();
            inStream = new ByteArrayInputStream(outStream.toByteArray());
            return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName + ".xlsx", inStream, timeout);
        } finally {
            if (outStream != null) {
                outStream.close();
            }
            if (inStream != null) {
                inStream.close();
            }
        }
    }


    public static void addTempFileCheck(String url, String entityNum, String appId, int timeoutSeconds) {
        // The temp file id is the "id" query parameter of the cache URL. A JSON map of entityNum
        // and appId is stored under "TempFileCheckId:" plus that id.
        String tempFileId = UrlUtil.getParam(url, "id");
        Map<String, Object> refEntitiyMap = new HashMap<>(2);
        refEntitiyMap.put("entityNum", entityNum);
        refEntitiyMap.put("appId", appId);

        redisCache.put("TempFileCheckId:" + tempFileId, SerializationUtils.toJsonString(refEntitiyMap), timeoutSeconds);
    }

    private static void addTempFileCheck(IFormView formView, String url, int timeoutSeconds) {
        String entityNum = formView.getEntityId();
        // A generic list form reports "bos_list" as its entity, so the list's bill form id is
        // recorded instead.
        if(formView instanceof ListView && "bos_list".equals(entityNum)){
            entityNum = ((ListView) formView).getBillFormId();
        }
        addTempFileCheck(url, entityNum, formView.getFormShowParameter().getAppId(), timeoutSeconds);
    }


    /**
     * 导出实体选中行，如果未选中将会提示选择
     * @param fileName 文件名称
     * @param entryKey 实体key
     * @param formView 当前界面
     * @param ignoreCols 忽略的字段key
     * @param colGroupConsumer 处理导出字段
     */
    public static void exportEntryData(String fileName, String entryKey,
                                       IFormView formView, Set<String> ignoreCols, Consumer<BillColGroup> colGroupConsumer) {
        EntryGrid entryGrid = formView.getControl(entryKey);
        int[] selectRows = entryGrid.getSelectRows();
        // With no selected rows, only a tip is shown and nothing is exported.
        if (selectRows.length == 0) {
            formView.showTipNotification(ResManager.loadKDString("请先选择操作的行","ImportAndExportUtil_2","epm-eb-business"));
            return;
        }

        IDataModel dataModel = formView.getModel();
        List<DynamicObject> selRows = new ArrayList<>(selectRows.length);
        // Selected indices are resolved to entry row objects in the order the grid returns them.
        for (int index : selectRows) {
            selRows.add(dataModel.getEntryRowEntity(entryKey, index));
        }

        exportEntryData(fileName, entryKey, selRows, formView, ignoreCols, colGroupConsumer);

    }


    /**
     * 导出实体全部行数据
     * @param fileName 文件名称
     * @param entryKey 实体key
     * @param formView 当前界面
     * @param ignoreCols 忽略的字段key
     * @param colGroupConsumer 处理导出字段
     */
    public static void exportEntryData(String fileName, String entryKey, List<DynamicObject> entryRows,
                                       IFormView formView, Set<String> ignoreCols, Consumer<BillColGroup> colGroupConsumer) {
        // With no rows the method returns silently, without a message.
        if (CollectionUtils.isNotEmpty(entryRows)) {
            // The consumer may change the column config before titles, groups and values are
            // derived from it. If no base columns remain, nothing is exported.
            BillColGroup entryColGroup = BillImpExpUtils.getColConfig(entryKey, (IDataEntityType)formView.getModel().getDataEntityType().getAllEntities().get(entryKey), true, formView, true, true, ignoreCols);
            if (colGroupConsumer != null) {
                colGroupConsumer.accept(entryColGroup);
            }
            Collection<ExcelCol> baseCols = entryColGroup.getBaseCols().values();
            if(baseCols.isEmpty()){
                return;
            }

            // seq counts columns. A group is closed when the group key changes, covering
            // beginIndex to seq-1. Example: keys [null,g,g,h,null] give g at 1-2 and h at 3-3;
            // null keys form no group.
            List<TitleGroup> titleGroups = new LinkedList<>();
            int seq = 0, beginIndex = 0;
            String currentGroupKey = null;
            for (ExcelCol col : baseCols) {
                // These column settings are applied before any values are read, so both titles and
                // cell values use them.
                if(col instanceof ComboCol){
                    ((ComboCol) col).setShowTitle(true);
                } else if(col instanceof DateCol){
                    ((DateCol) col).setFormat(true);
                }
                // 合并表头
                String colGroupKey = col.getColGroupKey();
                // 如果已经有开始了 并且 与现在的不匹配 代表本组已经结束，需加入列表并且重置开始
                if((currentGroupKey != null && !currentGroupKey.equals(colGroupKey)) ||
                        (currentGroupKey == null && colGroupKey != null)){
                    if(currentGroupKey != null) {
                        titleGroups.add(new TitleGroup(entryColGroup.getColGroupInfo().get(currentGroupKey), beginIndex, seq - 1));
                    }
                    currentGroupKey = colGroupKey;
                    beginIndex = seq;
                }
                seq += 1;
            }
            // 结尾时仍然有头部 没有结束，加入列表中
            if(currentGroupKey != null){
                // A group still open after the last column is closed here at the final index.
                titleGroups.add(new TitleGroup(entryColGroup.getColGroupInfo().get(currentGroupKey), beginIndex, seq - 1));
            }

            // Titles come in the same order as baseCols, which matches the order of the row values
            // built below.
            String[] titles = baseCols.stream().map(ExcelCol::getTitle).collect(Collectors.toList()).toArray(new String[1]);
            List<String[]> rowsVal = new ArrayList<>(entryRows.size());
            for (DynamicObject row : entryRows) {
                String[] rowVal = new String[baseCols.size()];
                seq = 0;
                for (ExcelCol col : baseCols) {
                    Object val = col.getVal(row);
                    // For Pair values, the second element (p2) is written; null values become
                    // empty strings.
                    if (val instanceof Pair) {
                        Pair<String, String> baseDataVal = (Pair) val;
                        val = baseDataVal.p2;
                    }
                    rowVal[seq++] = val == null ? "" : val.toString();
                }
                rowsVal.add(rowVal);
            }
            // The sheet is always named "sheet", and the group header row is added only when
            // titleGroups is non-empty.
            ExportSheetInfo sheetInfo = new ExportSheetInfo("sheet", titles, rowsVal);
            sheetInfo.setTitleGroups(titleGroups);
            String exportUrl = export(fileName, sheetInfo);
            // The download and the success message, which carries the exported row count, happen
            // only when a URL was returned.
            if(StringUtils.isNotEmpty(exportUrl)){
                addTempFileCheck(formView, exportUrl, 10000);
                formView.getService(IClientViewProxy.class).addAction("download", exportUrl);
                formView.showSuccessNotification(ResManager.loadKDString("成功导出%s行数据。","ImportAndExportUtil_1","epm-eb-business",rowsVal.size()));
            }
        }
    }

    /**
     * 下载json格式的文件
     *
     * @param jsonData json字符串
     * @param fileName 文件名(无后缀名)
     */
    public static String downloadJsonFile(Object jsonData, String fileName) {
        // byte[] input is written unchanged; any other input is written as its toString() in
        // UTF-8, so jsonData must be non-null. The file is saved with ".json" appended and a 43200
        // timeout.
        ByteArrayOutputStream outStream = null;
        ByteArrayInputStream inStream = null;
        try {
            outStream = new ByteArrayOutputStream();
            if (jsonData instanceof byte[]) {
                outStream.write(((byte[]) jsonData));
            } else {
                outStream.write(jsonData.toString().getBytes("UTF-8"));
            }
            outStream.flush();
            inStream = new ByteArrayInputStream(outStream.toByteArray());
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
        return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName+".json", inStream, 43200);
    }

    /**
     * A null or empty list returns without a download. WORKBOOK entries are named after their
     * first sheet name; JSON and URL entries use the data's file name. A single attachment
     * FileService is created lazily and passed through the URL entries. Any failure is logged and
     * rethrown as KDBizException.
     */
    public static void zipDownloadFields(IFormView formView, List<ZipFileData> dataList, String fileName) {
        if (CollectionUtils.isEmpty(dataList)) {
            return;
        }
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        ZipOutputStream zipOutputStream = new ZipOutputStream(outStream);
        try {
            FileService fileService = null;
            for (ZipFileData data : dataList) {
                if (data.getFileType() == ZipFileType.WORKBOOK) {
                    Workbook workbook = (Workbook) data.getData();
                    zipWorkBook(zipOutputStream, workbook, workbook.getSheetName(0));
                } else if (data.getFileType() == ZipFileType.JSON) {
                    String jsonData = (String) data.getData();
                    zipJsonFile(zipOutputStream, jsonData, data.getFileName());
                } else if (data.getFileType() == ZipFileType.URL) {
                    String url = (String) data.getData();
                    fileService = zipFileByUrl(zipOutputStream, url, data.getFileName(), fileService);
                }
            }
        } catch (Exception exception) {
            log.error("epm-eb:exportdata");
            log.error(exception);
            throw new KDBizException("system is error, please call manager." + exception.getMessage());
        } finally {
            try {
                // The zip must be closed, which writes its trailing directory, before toByteArray
                // below; closing a ByteArrayOutputStream has no effect on its bytes.
                outStream.close();
                zipOutputStream.close();
            } catch (IOException e) {
                log.error("epm-eb:exportdata");
                log.error(e);
            }
        }
        ByteArrayInputStream inStream = new ByteArrayInputStream(outStream.toByteArray());
        String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName + ".zip", inStream, 10000);
        formView.getService(IClientViewProxy.class).addAction("download", url);
    }

    public static FileService zipFileByUrl(ZipOutputStream zipOutputStream, String url,String fileName, FileService fileService) {
        // The file service is returned, so the caller can reuse it for later URLs.
        if (fileService == null) {
            fileService = FileServiceFactory.getAttachmentFileService();
        }
        InputStream inputStream = fileService.getInputStream(url);
        zipFile(zipOutputStream, fileName, outputStream -> {
            // The remote stream is copied in 1 KB chunks into the entry buffer; an IOException is
            // wrapped in a RuntimeException.
            byte[] buffer = new byte[1024];
            try {
                int bytesRead;
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, bytesRead);
                }
                inputStream.close();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });
        return fileService;
    }

    public static void zipJsonFile(ZipOutputStream zipOutputStream, String jsonData, String fileName) {
        // A null JSON string adds no entry; ".json" is appended to the entry name.
        if (Objects.isNull(jsonData)) {
            return;
        }
        zipFile(zipOutputStream,fileName+".json", outputStream -> {
            try {
                outputStream.write(jsonData.getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });
    }

    public static void zipWorkBook(ZipOutputStream zipOutputStream, Workbook workbook, String excelFileName) {
        // A null workbook is logged and skipped; ".xlsx" is appended to the entry name.
        if (workbook == null) {
            log.info("zipWorkBook workbook is null.");
            return;
        }
        zipFile(zipOutputStream, excelFileName + ".xlsx", outputStream -> {
            try {
                workbook.write(outputStream);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });
    }

    public static void zipFile(ZipOutputStream zipOutputStream, String excelFileName, Consumer<ByteArrayOutputStream> outputStreamConsumer) {
        try {
            byte[] buf = new byte[1024];//输出流的缓冲区
            // 创建输出流对象
            ByteArrayOutputStream out = new ByteArrayOutputStream();

            // All content is produced in memory first, so a consumer failure happens before the
            // entry is opened. ZipOutputStream rejects a duplicate entry name with an exception,
            // which is rethrown here.
            outputStreamConsumer.accept(out);

            out.flush();

            // 创建ZipEntry对象
            zipOutputStream.putNextEntry(new ZipEntry(excelFileName));
            ByteArrayInputStream inStream = new ByteArrayInputStream(out.toByteArray());
            // 缓冲
            int len;
            while ((len = inStream.read(buf)) > 0) {
                zipOutputStream.write(buf, 0, len);
            }
            zipOutputStream.closeEntry();
            inStream.close();
            out.close();
        } catch (Exception e) {
            log.error(e);
            throw new RuntimeException(e);
        }
    }


    public static DynamicObject[] loadObjs(BillColGroup colGroup, QFilter filter){
        // Selected fields are the base columns' real keys plus child-entry columns prefixed with
        // the entry key. Example: base number,name and child "entry" with amount give
        // "number,name,entry.amount".
        String entryFormKey = colGroup.getGroupKey();
        List<String> fieldKeys = new LinkedList<>();
        colGroup.getBaseCols().values().forEach(col -> fieldKeys.add(col.getRealKey()));
        colGroup.getChildEntrys().forEach((key, group)
                -> group.getBaseCols().values().forEach(childCol ->
                fieldKeys.add(key + "." + childCol.getRealKey())));
        return BusinessDataServiceHelper.load(entryFormKey, String.join(",", fieldKeys), filter.toArray());
    }


    public static void downFile(IFormView formView, Workbook wb, String fileName) {
        // The extension is matched to the workbook type: an XSSF name ending "xls" becomes "xlsx",
        // and an HSSF name ending "xlsx" becomes "xls". A null name is left unchanged.
        if (fileName != null) {
            if (wb instanceof XSSFWorkbook && fileName.endsWith(EXCEL_XLS)) {
                fileName = fileName.replace(EXCEL_XLS, EXCEL_XLSX);
            } else if (wb instanceof HSSFWorkbook && fileName.endsWith(EXCEL_XLSX)) {
                fileName = fileName.replace(EXCEL_XLSX, EXCEL_XLS);
            }
        }
        try {
            String fileUrl = writeFile(wb, fileName);
            // The file is registered in the cache before the client is told to download it.
            addTempFileCheck(formView, fileUrl, 10000);
            IClientViewProxy clientViewProxy = formView.getService(IClientViewProxy.class);
            clientViewProxy.addAction("download", fileUrl);
        } catch (IOException ex) {
            throw new KDException(ex, BosErrorCode.systemError);
        }
    }


}
