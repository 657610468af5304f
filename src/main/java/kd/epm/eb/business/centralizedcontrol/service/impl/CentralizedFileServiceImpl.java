/*
 * Builds and reads the Excel workbooks for centralized-control schemes: exportExcel writes stored
 * eb_centralized_entity records into a sheet, downLoadExcel produces the same sheet with no data
 * as an import template, and importExcel turns uploaded workbooks back into data through
 * importData. Both writers fill rows 0-3 with notes and row 4 with a header taken from one of
 * three header arrays chosen by model type, then add a dimension-range sheet through
 * createDimRangeSheet before handing the file to the user. The single-header getters return the
 * same localized strings as the arrays, and the header loop matches against them to decide which
 * columns get hover tips. Import fills the shared CentralizedImportContext with the model id,
 * model-type flags and control dimensions before the workbooks are read, and each of the three
 * workbook methods resets that context in finally. writeExportOpLog records a success or failure
 * entry in the operation log for both directions.
 */
package kd.epm.eb.business.centralizedcontrol.service.impl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.exception.KDBizException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.centralizedcontrol.constants.ImportHeaderConstants;
import kd.epm.eb.business.centralizedcontrol.context.CentralizedImportContext;
import kd.epm.eb.business.centralizedcontrol.service.CentralizedFileService;
import kd.epm.eb.business.control.BgmdControlParamQueryService;
import kd.epm.eb.business.control.domain.BgmdControlParam;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.excelImport.POIUtils;
import kd.epm.eb.common.utils.fileImport.FileImportUtils;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class CentralizedFileServiceImpl extends CetralizedFileServiceBase implements CentralizedFileService {
    private static final Log log = LogFactory.getLog(CentralizedFileServiceImpl.class);

    /**
     * Shared instance returned by getInstance; callers go through it rather than constructing the
     * service themselves.
     */
    private static final CentralizedFileServiceImpl INSTANCE = new CentralizedFileServiceImpl();


    public static CentralizedFileServiceImpl getInstance(){
        return INSTANCE;
    }

    /**
     * Header for the equipment (BGMD) model, 16 columns: the base block is code, business model
     * name and number, account name and number, description and the centralized dimension code
     * (columns A-G). The detail block is plan number, centralized org name and number, control
     * range name and number, org range name and number, and custom property name and number (H-P).
     * Labels ending in "*" are styled red as required columns by the header loop.
     */
    public String[] bgmdtemplatehead(){
        //设备基础数据模板表头
        String[] head =new String[]{
                ResManager.loadKDString("编码*","CentralizedFileSerticeImpl_1","epm-eb-business",new Object[0]),
                ResManager.loadKDString("业务模型名称","CentralizedFileSerticeImpl_2","epm-eb-business", new Object[0]),  //业务模型
                ResManager.loadKDString("业务模型编码*","CentralizedFileSerticeImpl_3","epm-eb-business", new Object[0]),
                ResManager.loadKDString("科目名称","CentralizedFileSerticeImpl_4","epm-eb-business",new Object[0]), //科目
                ResManager.loadKDString("科目内码*","CentralizedFileSerticeImpl_5","epm-eb-business",new Object[0]),
                ResManager.loadKDString("说明","CentralizedFileSerticeImpl_6","epm-eb-business",new Object[0]),

                ResManager.loadKDString("归口管理范围编码*","CentralizedFileSerticeImpl_7","epm-eb-business", new Object[0]), //归口管控范围
                ResManager.loadKDString("方案号","CentralizedFileSerticeImpl_8","epm-eb-business", new Object[0]),                     //行 方案号
                ResManager.loadKDString("归口组织名称","CentralizedFileSerticeImpl_9","epm-eb-business", new Object[0]),             //归口组织
                ResManager.loadKDString("归口组织内码*","CentralizedFileSerticeImpl_10","epm-eb-business", new Object[0]),
                ResManager.loadKDString("管控范围名称","CentralizedFileSerticeImpl_11","epm-eb-business", new Object[0]),        //管控范围
                ResManager.loadKDString("管控范围内码*","CentralizedFileSerticeImpl_12","epm-eb-business", new Object[0]),
                ResManager.loadKDString("组织范围名称","CentralizedFileSerticeImpl_13","epm-eb-business", new Object[0]),         //组织范围
                ResManager.loadKDString("组织范围内码","CentralizedFileSerticeImpl_14","epm-eb-business", new Object[0]),
                ResManager.loadKDString("自定义属性名称","CentralizedFileSerticeImpl_15","epm-eb-business", new Object[0]),        //自定义属性
                ResManager.loadKDString("自定义属性编码","CentralizedFileSerticeImpl_16","epm-eb-business", new Object[0]),
        };
        return head;
    }

    /**
     * Header for the BG model, 14 columns: the same as the BGMD header without the two
     * business-model columns, so the base block is A-E and the detail block is F-N, matching the
     * note text written for this model type.
     */
    public String[] bgtemplatehead(){
        //基础数据模板表头
        String[] head =new String[]{
                ResManager.loadKDString("编码*","CentralizedFileSerticeImpl_1","epm-eb-business",new Object[0]),
                ResManager.loadKDString("科目名称","CentralizedFileSerticeImpl_4","epm-eb-business",new Object[0]), //科目
                ResManager.loadKDString("科目内码*","CentralizedFileSerticeImpl_5","epm-eb-business",new Object[0]),
                ResManager.loadKDString("说明","CentralizedFileSerticeImpl_6","epm-eb-business",new Object[0]),

                ResManager.loadKDString("归口管理范围编码*","CentralizedFileSerticeImpl_7","epm-eb-business", new Object[0]), //归口管控范围
                ResManager.loadKDString("方案号","CentralizedFileSerticeImpl_8","epm-eb-business", new Object[0]),                     //行 方案号
                ResManager.loadKDString("归口组织名称","CentralizedFileSerticeImpl_9","epm-eb-business", new Object[0]),             //归口组织
                ResManager.loadKDString("归口组织内码*","CentralizedFileSerticeImpl_10","epm-eb-business", new Object[0]),
                ResManager.loadKDString("管控范围名称","CentralizedFileSerticeImpl_11","epm-eb-business", new Object[0]),        //管控范围
                ResManager.loadKDString("管控范围内码*","CentralizedFileSerticeImpl_12","epm-eb-business", new Object[0]),
                ResManager.loadKDString("组织范围名称","CentralizedFileSerticeImpl_13","epm-eb-business", new Object[0]),         //组织范围
                ResManager.loadKDString("组织范围内码","CentralizedFileSerticeImpl_14","epm-eb-business", new Object[0]),
                ResManager.loadKDString("自定义属性名称","CentralizedFileSerticeImpl_15","epm-eb-business", new Object[0]),        //自定义属性
                ResManager.loadKDString("自定义属性编码","CentralizedFileSerticeImpl_16","epm-eb-business", new Object[0]),
        };
        return head;
    }

    /**
     * Header for any other model type, 12 columns: the BG header without the two custom-property
     * columns, so the detail block ends at column L, as the note row for this branch says.
     */
    public String[] ebtemplatehead(){
        //基础数据模板表头
        String[] head =new String[]{
                ResManager.loadKDString("编码*","CentralizedFileSerticeImpl_1","epm-eb-business",new Object[0]),
                ResManager.loadKDString("科目名称","CentralizedFileSerticeImpl_4","epm-eb-business",new Object[0]), //科目
                ResManager.loadKDString("科目内码*","CentralizedFileSerticeImpl_5","epm-eb-business",new Object[0]),
                ResManager.loadKDString("说明","CentralizedFileSerticeImpl_6","epm-eb-business",new Object[0]),

                ResManager.loadKDString("归口管理范围编码*","CentralizedFileSerticeImpl_7","epm-eb-business", new Object[0]), //归口管控范围
                ResManager.loadKDString("方案号","CentralizedFileSerticeImpl_8","epm-eb-business", new Object[0]),                     //行 方案号
                ResManager.loadKDString("归口组织名称","CentralizedFileSerticeImpl_9","epm-eb-business", new Object[0]),             //归口组织
                ResManager.loadKDString("归口组织内码*","CentralizedFileSerticeImpl_10","epm-eb-business", new Object[0]),
                ResManager.loadKDString("管控范围名称","CentralizedFileSerticeImpl_11","epm-eb-business", new Object[0]),        //管控范围
                ResManager.loadKDString("管控范围内码*","CentralizedFileSerticeImpl_12","epm-eb-business", new Object[0]),
                ResManager.loadKDString("组织范围名称","CentralizedFileSerticeImpl_13","epm-eb-business", new Object[0]),         //组织范围
                ResManager.loadKDString("组织范围内码","CentralizedFileSerticeImpl_14","epm-eb-business", new Object[0]),
        };
        return head;
    }

    /**
     * These getters load the same resource keys as the header arrays, so in a given locale their
     * text equals the array entries exactly; the header loops rely on that equality to attach
     * tips. If a label or key changes in an array, it must change here too, or the tip silently
     * stops appearing.
     */
    public static String getAccountCn(){
        return ResManager.loadKDString("科目名称",
                "CentralizedFileSerticeImpl_4","epm-eb-business",new Object[0]); //科目
    }
    public static String getAccountNumberCn(){
        return ResManager.loadKDString("科目内码*",
                "CentralizedFileSerticeImpl_5","epm-eb-business",new Object[0]); //科目
    }
    public static String getCentralDimCn(){
        return ResManager.loadKDString("归口管理范围编码*",
                "CentralizedFileSerticeImpl_7","epm-eb-business", new Object[0]); //归口管控范围
    }
    public static String getCentralDimMemberCn(){
        return ResManager.loadKDString("管控范围名称",
                "CentralizedFileSerticeImpl_11","epm-eb-business", new Object[0]);        //管控范围
    }
    public static String getCentralDimMemberNumberCn(){
        return ResManager.loadKDString("管控范围内码*",
                "CentralizedFileSerticeImpl_12","epm-eb-business", new Object[0]);
    }
    public static String getEntityMemberCn(){
        return ResManager.loadKDString("组织范围名称",
                "CentralizedFileSerticeImpl_13","epm-eb-business", new Object[0]);         //组织范围
    }
    public static String getEntityMemberNumberCn(){
        return ResManager.loadKDString("组织范围内码",
                "CentralizedFileSerticeImpl_14","epm-eb-business", new Object[0]);
    }

     /**
      * Unlike the neighbouring getters these two are instance methods, but they are compared in
      * the same way. The other-model header has no custom-property columns, so their tip never
      * matches there.
      */
     public  String getDefPropNm(){
        return ResManager.loadKDString("自定义属性名称",
                "CentralizedFileSerticeImpl_15","epm-eb-business", new Object[0]);        //自定义属性
     }
     public  String getDefPropNumber(){
        return ResManager.loadKDString("自定义属性编码",
                "CentralizedFileSerticeImpl_16","epm-eb-business", new Object[0]);
    }


    /**
     * Exports the records whose ids are given, writing one block of rows per record: the base
     * columns go once on the record's first row, and each orgrange entry fills the detail columns
     * on its own row. Any exception is caught, logged, recorded as a failed export and shown to
     * the user as a generic tip instead of being rethrown.
     */
    @Override
    public void exportExcel(Object[] ids, IFormView view, IPageCache pageCache, long modelId) {
        XSSFWorkbook xssfWorkbook;
        XSSFSheet sheet;
        InputStream resourceAsStream=null;
        try{
            String[] head=null;
            // The array type for loading comes from a freshly created eb_centralized_entity
            // object, so every id is read as that entity; the returned array drives the data-row
            // loop below.
            DynamicObject[] exportDataList = BusinessDataServiceHelper.load(
                    ids,
                    BusinessDataServiceHelper.newDynamicObject(
                            "eb_centralized_entity"
                    ).getDynamicObjectType());

            // This flag decides both the header layout and, later, whether the two business-model
            // columns are written and which column detail rows restart at (7 instead of 5). The BG
            // and other-model branches are chosen by CommonUtils.isBgModel, whereas downLoadExcel
            // decides by comparing reporttype directly.
            boolean BGMDEntrance = ModelServiceHelper.isBGMDModel(modelId);  //判断是否为设备模型  //设备模型入口
            xssfWorkbook = new XSSFWorkbook();
            CellStyle textStyle = POIUtils.get().getTextCellStyle(xssfWorkbook);
            sheet = xssfWorkbook.createSheet(ResManager.loadKDString("归口管控方案", "CentralizedFileSerticeImpl_31", "epm-eb-business", new Object[0]));
            // Each branch writes the same four note rows (0-3) and differs only in the column
            // letters quoted in the notes and in the header array chosen. The notes name A-G/H-P
            // for BGMD, A-E/F-N for BG and A-E/F-L otherwise, so the note text must be kept in
            // step with the header length.
            if (BGMDEntrance) {  //设备入口时增加模型名称,模型编码字段
                //生成设备基础数据模板表头
                XSSFRow rowHead = sheet.createRow(0);
                rowHead.createCell(0, CellType.STRING)
                        .setCellValue(ResManager.loadKDString("归口管控方案", "CentralizedFileSerticeImpl_22",
                                "epm-eb-business", new Object[0]));
                rowHead.createCell(3, CellType.STRING)
                        .setCellValue(ResManager.loadKDString("注意事项：", "CentralizedFileSerticeImpl_23",
                                "epm-eb-business", new Object[0]));
                rowHead = sheet.createRow(1);
                rowHead.createCell(3, CellType.STRING)
                        .setCellValue(ResManager.loadKDString("1.单张页签中可录入多个归口管控范围，一条单据基本信息（A-G列）视为一个归口管控范围",
                                "CentralizedFileSerticeImpl_24", "epm-eb-business", new Object[0]));
                rowHead = sheet.createRow(2);
                rowHead.createCell(3, CellType.STRING)
                        .setCellValue(ResManager.loadKDString("2.同一归口管控范围仅需要在开始行填写基本信息（A-G列），归口方案明细填写至H-P列；",
                                "CentralizedFileSerticeImpl_25", "epm-eb-business", new Object[0]));
                rowHead = sheet.createRow(3);

                CellStyle errorStyle = POIUtils.getErrorStyle(xssfWorkbook);  //红色必填项设置
                XSSFCell cellRow = rowHead.createCell(0, CellType.STRING);    //标红字段
                cellRow.setCellStyle(errorStyle);
                cellRow.setCellValue(ResManager.loadKDString("红色标*为必填项", "CentralizedFileSerticeImpl_27",
                        "epm-eb-business", new Object[0]));
                rowHead.createCell(3, CellType.STRING)
                        .setCellValue(ResManager.loadKDString("3.鼠标轻触单元格可显示编制说明", "CentralizedFileSerticeImpl_26",
                                "epm-eb-business", new Object[0]));

                String[] bgmdtemplatehead = bgmdtemplatehead();
                head = bgmdtemplatehead;

            }else if (CommonUtils.isBgModel(modelId)){
                //生成基础数据模板表头
                XSSFRow rowHead = sheet.createRow(0);
                rowHead.createCell(0, CellType.STRING)
                        .setCellValue(ResManager.loadKDString("归口管控方案", "CentralizedFileSerticeImpl_22",
                                "epm-eb-business", new Object[0]));
                rowHead.createCell(3, CellType.STRING)
                        .setCellValue(ResManager.loadKDString("注意事项：", "CentralizedFileSerticeImpl_23",
                                "epm-eb-business", new Object[0]));
                rowHead = sheet.createRow(1);
                rowHead.createCell(3, CellType.STRING)
                        .setCellValue(ResManager.loadKDString("1.单张页签中可录入多个归口管控范围，一条单据基本信息（A-E列）视为一个归口管控范围",
                                "CentralizedFileSerticeImpl_28", "epm-eb-business", new Object[0]));
                rowHead = sheet.createRow(2);
                rowHead.createCell(3, CellType.STRING)
                        .setCellValue(ResManager.loadKDString("2.同一归口管控范围仅需要在开始行填写基本信息（A-E列），归口方案明细填写至F-N列；",
                                "CentralizedFileSerticeImpl_29", "epm-eb-business", new Object[0]));
                rowHead = sheet.createRow(3);

                CellStyle errorStyle = POIUtils.getErrorStyle(xssfWorkbook);  //红色必填项设置
                XSSFCell cellRow = rowHead.createCell(0, CellType.STRING);    //标红字段
                cellRow.setCellStyle(errorStyle);
                cellRow.setCellValue(ResManager.loadKDString("红色标*为必填项", "CentralizedFileSerticeImpl_27",
                        "epm-eb-business", new Object[0]));
                rowHead.createCell(3, CellType.STRING)
                        .setCellValue(ResManager.loadKDString("3.鼠标轻触单元格可显示编制说明", "CentralizedFileSerticeImpl_26",
                                "epm-eb-business", new Object[0]));

                String[] bgtemplatehead = bgtemplatehead();
                head = bgtemplatehead;
            } else {
                //生成基础数据模板表头
                XSSFRow rowHead = sheet.createRow(0);
                rowHead.createCell(0, CellType.STRING)
                        .setCellValue(ResManager.loadKDString("归口管控方案", "CentralizedFileSerticeImpl_22",
                                "epm-eb-business", new Object[0]));
                rowHead.createCell(3, CellType.STRING)
                        .setCellValue(ResManager.loadKDString("注意事项：", "CentralizedFileSerticeImpl_23",
                                "epm-eb-business", new Object[0]));
                rowHead = sheet.createRow(1);
                rowHead.createCell(3, CellType.STRING)
                        .setCellValue(ResManager.loadKDString("1.单张页签中可录入多个归口管控范围，一条单据基本信息（A-E列）视为一个归口管控范围",
                                "CentralizedFileSerticeImpl_28", "epm-eb-business", new Object[0]));
                rowHead = sheet.createRow(2);
                rowHead.createCell(3, CellType.STRING)
                        .setCellValue(ResManager.loadKDString("2.同一归口管控范围仅需要在开始行填写基本信息（A-E列），归口方案明细填写至F-L列；",
                                "CentralizedFileSerticeImpl_30", "epm-eb-business", new Object[0]));
                rowHead = sheet.createRow(3);

                CellStyle errorStyle = POIUtils.getErrorStyle(xssfWorkbook);  //红色必填项设置
                XSSFCell cellRow = rowHead.createCell(0, CellType.STRING);    //标红字段
                cellRow.setCellStyle(errorStyle);
                cellRow.setCellValue(ResManager.loadKDString("红色标*为必填项", "CentralizedFileSerticeImpl_27",
                        "epm-eb-business", new Object[0]));
                rowHead.createCell(3, CellType.STRING)
                        .setCellValue(ResManager.loadKDString("3.鼠标轻触单元格可显示编制说明", "CentralizedFileSerticeImpl_26",
                                "epm-eb-business", new Object[0]));

                String[] ebtemplatehead = ebtemplatehead();
                head = ebtemplatehead;
            }

            // The header goes on row 4, directly below the notes; rowIndex is the next header
            // column and advances in step with i.
            int rowIndex = 0;

            XSSFRow rowIndex1 =sheet.createRow(4);
            // 5000 is in POI units of 1/256 of a character width, so each column is about 19.5
            // characters wide. A required title (one containing "*") gets the red error style.
            // Titles equal to one of the getter strings also get a hover tip, for example both
            // "科目名称" and "科目内码*" receive the comma-separator tip.
            for (int i=0; i <head.length; i++) {
                sheet.setColumnWidth(i, 5000);  //设置列宽
                String title = head[i];
                //设置表头
                XSSFCell cell = rowIndex1.createCell(rowIndex++);
                if ((title.contains("*"))) {
                    CellStyle errorStyle = POIUtils.getErrorStyle(xssfWorkbook);  //红色必填项设置
                    cell.setCellStyle(errorStyle);
                }
                // 鼠标提示设置
                // 科目名称设置
                if (getAccountCn().equals(title) || getAccountNumberCn().equals(title)){
                    // Each tip block fetches the FileImportUtils instance again and writes a tip
                    // onto the same header cell; a title matches at most one of these blocks
                    // because the labels are distinct.
                    FileImportUtils fileImportUtils = FileImportUtils.getInstance();
                    fileImportUtils.setCellTips(cell, ResManager.loadKDString("有多个时请用逗号分隔",
                            "CentralizedFileSerticeImpl_17","epm-eb-business", new Object[0]));
                }
                // 归口管控范围编码设置
                if(getCentralDimCn().equals(title)){
                    FileImportUtils fileImportUtils = FileImportUtils.getInstance();
                    fileImportUtils.setCellTips(cell, ResManager.loadKDString("归口管控范围编码仅可填写以下维度的编码：组织和自定义维度",
                            "CentralizedFileSerticeImpl_18","epm-eb-business", new Object[0]));
                }
                // 管控范围设置
                if (getCentralDimMemberCn().equals(title) || getCentralDimMemberNumberCn().equals(title)){
                    FileImportUtils fileImportUtils = FileImportUtils.getInstance();
                    fileImportUtils.setCellTips(cell, ResManager.loadKDString("一个归口组织对应多个管控范围时，请用逗号分隔",
                            "CentralizedFileSerticeImpl_19","epm-eb-business", new Object[0]));
                }
                // 组织范围设置
                if (getEntityMemberCn().equals(title) || getEntityMemberNumberCn().equals(title)){
                    FileImportUtils fileImportUtils = FileImportUtils.getInstance();
                    fileImportUtils.setCellTips(cell, ResManager.loadKDString("有多个组织时，组织之间用逗号分隔",
                            "CentralizedFileSerticeImpl_20","epm-eb-business", new Object[0]));
                }
                // 自定义属性设置
                if (getDefPropNm().equals(title) || getDefPropNumber().equals(title)){
                    FileImportUtils fileImportUtils = FileImportUtils.getInstance();
                    fileImportUtils.setCellTips(cell, ResManager.loadKDString("有多个属性时，属性之间以逗号分隔",
                            "CentralizedFileSerticeImpl_21","epm-eb-business", new Object[0]));
                }

                cell.setCellValue(title);
            }

            // Data rows start at ImportHeaderConstants.DATA_ROW_INDEX, not at row 5, so the writer
            // and the importer agree on where data begins; cellCol1 is the running column within
            // the current row.
            int rowNum1 = ImportHeaderConstants.DATA_ROW_INDEX;
            int cellCol1 = 0;

            // For a BG record with 3 orgrange entries, the record's first row gets columns 0-4
            // plus entry 1 in columns 5-13, and entries 2 and 3 go on the next two rows starting
            // at column 5. The next record then begins on the row after entry 3. A record with no
            // entries occupies a single row holding only the base columns.
            for (DynamicObject dynamicObject:exportDataList) {

                // The row counter advances once per record here and once per extra entry inside
                // the entry loop, so consecutive records never share a row.
                XSSFRow row = getRow(sheet, rowNum1++);

                String number = dynamicObject.getString("number");
                Cell cell = getCell(row, cellCol1++);
                cell.setCellValue(number);

                // The two business-model columns, and the column advance with them, are written
                // only when the bussmodel reference is present; detail rows still restart at
                // column 7 for this model type.
                if(BGMDEntrance){
                    DynamicObject bussModel = dynamicObject.getDynamicObject("bussmodel");
                    if (bussModel!=null) {
                        String bussModelName = bussModel.getString("name");
                        Cell cell1 = getCell(row, cellCol1++);
                        cell1.setCellValue(bussModelName);

                        String bussModelNumber = bussModel.getString("number");
                        Cell cell2 = getCell(row, cellCol1++);
                        cell2.setCellValue(bussModelNumber);}
                }

                // text0 goes into the column right after the code (and business-model columns),
                // the position the header labels as account name, and the account numbers follow
                // in the next column.
                String text0 = dynamicObject.getString("text0");
                Cell cell1 = getCell(row, cellCol1++);
                cell1.setCellValue(text0);

                // 科目设置
                String[] accounts = (dynamicObject.getString("account").split("@"));
                // The stored account value is "@"-separated and is split before conversion; an
                // account field with no "@" yields a one-element array. The false argument is used
                // for every column except the two custom-property columns, which pass true.
                String account = arrayToString(accounts, "number", false);    //转换成单元格能读取的表达方式
                Cell cell2 = getCell(row, cellCol1++);
                cell2.setCellValue(account);

                String description = dynamicObject.getString("description");
                Cell cell3 = getCell(row, cellCol1++);
                cell3.setCellStyle(textStyle);
                cell3.setCellValue(description);

                // 归口管控范围维度
                String controlDimension = dynamicObject.getString("dimension.number");
                // The centralized dimension number is kept in controlDimension because it later
                // decides whether the custom-property columns come from the control range or from
                // the org range.
                Cell cell4 = getCell(row, cellCol1++);
                cell4.setCellValue(controlDimension);

                // orgrange is the detail entry collection; each entry produces exactly 9 cells
                // (plan number through custom property number), so in a BGMD export the detail
                // columns 7-15 line up with the 16-column header.
                DynamicObjectCollection entryEntity = dynamicObject.getDynamicObjectCollection("orgrange");
                for(int i=0; i< entryEntity.size(); i++){
                    //方案号
                    Cell cell5 = getCell(row, cellCol1++);
                    // The plan number is the 1-based position of the entry within this record, not
                    // a stored value, so re-ordering the entries renumbers the plans.
                    cell5.setCellValue(i+1);

                    DynamicObject entryObject = entryEntity.get(i);

                    String planName = entryObject.getString("entity.name");
                    Cell cell6 = getCell(row, cellCol1++);
                    cell6.setCellValue(planName);

                    String planNumber = entryObject.getString("entity.number");
                    Cell cell7 = getCell(row, cellCol1++);
                    cell7.setCellValue(planNumber);

                    // The same split array feeds both the name column and the number column, and
                    // it is reused below as the custom-property source when the control dimension
                    // is the Entity dimension.
                    String[] dimensionranges = entryObject.getString("dimensionrange").split("@");
                    String dimensionrangeName = arrayToString(dimensionranges, "name", false);    //转换成单元格能读取的表达方式
                    Cell cell8 = getCell(row, cellCol1++);
                    cell8.setCellValue(dimensionrangeName);

                    String dimensionrangenumber = arrayToString(dimensionranges, "number", false);    //转换成单元格能读取的表达方式
                    Cell cell9 = getCell(row, cellCol1++);
                    cell9.setCellValue(dimensionrangenumber);

                    String entityrange = entryObject.getString("entityrange");
                    // When the org range is empty, its two columns are skipped by advancing
                    // cellCol1 by 2 instead of writing blanks, so the custom-property columns stay
                    // at their fixed positions.
                    boolean hasEntityRange = StringUtils.isNotEmpty(entityrange);
                    if(hasEntityRange){
                        String[] entityranges = entityrange.split("@");
                        String value1 = arrayToString(entityranges, "name", false);    //转换成单元格能读取的表达方式
                        String value2 = arrayToString(entityranges, "number", false);    //转换成单元格能读取的表达方式
                        Cell cellProp1 = getCell(row, cellCol1++);
                        cellProp1.setCellValue(value1);
                        Cell cellProp2 = getCell(row, cellCol1++);
                        cellProp2.setCellValue(value2);
                    }else{
                        cellCol1+=2;
                    }

                    // For a control dimension equal to the Entity dimension number, the
                    // custom-property columns reuse the control range members. Otherwise they come
                    // from the org range, and an empty org range splits "" into a single empty
                    // element. Passing true to arrayToString selects the custom-property form of
                    // the conversion.
                    String[] propcol1 = SysDimensionEnum.Entity.getNumber().equals(controlDimension)
                            ? dimensionranges
                            : (hasEntityRange ? entityrange : "").split("@");
                    String propNm = arrayToString(propcol1, "name", true);
                    String propCode = arrayToString(propcol1, "number", true);

                    Cell cellCodeProp = getCell(row, cellCol1++);
                    cellCodeProp.setCellValue(propNm);

                    Cell cellNumCodeProp = getCell(row, cellCol1++);
                    cellNumCodeProp.setCellValue(propCode);

                    // Only when another entry follows does the writer move to a new row and reset
                    // the column to the start of the detail block (7 for BGMD, 5 otherwise); the
                    // base columns are never repeated on those rows.
                    if(i+1 < entryEntity.size()){
                        row = getRow(sheet, rowNum1++);
                        // 后续明细行从方案号列开始写
                        cellCol1 = BGMDEntrance ? 7 : 5;
                    }
                }
                // Resetting to column 0 after the entries means the next record writes its base
                // columns from the left edge of its new row.
                cellCol1 = 0;
            }

            // 新增维度范围页签
            createDimRangeSheet(xssfWorkbook, pageCache, modelId);

            //log
            MultiLangEnumBridge opLog = new MultiLangEnumBridge("导出成功","CentralizedFileServiceImpl_67", "epm-eb-business");
            // The success entry is recorded before downLoad runs, so an exception inside downLoad
            // also leads to the failure entry in the catch block.
            writeExportOpLog(view, opLog, false);

            // downLoad and createDimRangeSheet come from CetralizedFileServiceBase; the file name
            // passed here is the localized export title.
            downLoad(xssfWorkbook, ResManager.loadKDString("归口管控方案导出",
                    "CentralizedFileServiceImpl_6", "epm-eb-business", new Object[0]), view);

        }catch (Exception e){
            //log
            MultiLangEnumBridge opLog = new MultiLangEnumBridge("导出失败","CentralizedFileServiceImpl_68", "epm-eb-business");
            // The failure path logs as an export (isImport false) and then shows a generic
            // message, so the exception text reaches only the server log.
            writeExportOpLog(view, opLog, false);

            log.error(e);
            view.showTipNotification(ResManager.loadKDString("归口管控方案出发生异常,请联系管理员。", "CentralizedFileServiceImpl_7",
                    "epm-eb-business", new Object[0]));
        }finally {
            // The context is reset even though exportExcel never fills it, so an export always
            // leaves the context cleared. resourceAsStream is never assigned in this method, so
            // the close below runs only if that changes.
            CentralizedImportContext.reset();
            try {
                if (resourceAsStream != null) {
                    resourceAsStream.close();
                }
            }catch (IOException e) {
                log.error(e);
            }
        }
    }

    /**
     *  @desc   记录导入导出操作日志
     * */
    private void writeExportOpLog(IFormView view, MultiLangEnumBridge opLog, boolean isImport){

        // The app id comes from the form's show parameter and the entity key from the bound
        // model's entity type; both identify where the log entry belongs.
        String appId = view.getFormShowParameter().getAppId();
        String entityKey = view.getModel().getDataEntityType().getName();
        // An import started from the epm_import form is logged against the parent view's entity
        // when a parent exists, and against eb_centralized_lists when the view has no parent.
        // Exports always keep the current form's entity key.
        if(isImport && "epm_import".equals(entityKey)){//导入入口
            if(view.getParentView() != null){
                entityKey = view.getParentView().getEntityId();
            }else {
                entityKey = "eb_centralized_lists";
            }
        }

        // The operation name defaults to export and is switched to import only by the flag; opLog
        // carries the outcome text chosen by the caller.
        MultiLangEnumBridge opName = new MultiLangEnumBridge("导出", "CentralizedFileServiceImpl_66", "epm-eb-business");
        if(isImport){
            opName = new MultiLangEnumBridge("导入", "CentralizedFileServiceImpl_69", "epm-eb-business");
        }

        OperationLogUtil.log(appId,entityKey,null, null, opName, opLog, null);
    }


    /**
     * Imports the workbooks that the upload step left in the page cache. A KDBizException's own
     * message is shown to the user, any other exception is replaced by a generic tip, and only a
     * successful importData call writes the success log entry.
     */
    @Override
    public void importExcel(IPageCache pageCache, IFormView view, long modelId) {
        // The context is populated before the workbooks are read so that the values are set by the
        // time importData runs; it is reset in finally after the import.
        CentralizedImportContext.get().setModelId(modelId);
        DynamicObject dy = BusinessDataServiceHelper.loadSingleFromCache(modelId
                , "epm_model", "id,reporttype");
        // The model's reporttype is compared with the BGMD and BG enum indexes; a model matching
        // neither leaves both flags false and is handled as the other model type.
        boolean bgmd = ApplicationTypeEnum.BGMD.getIndex().equals(dy.getString("reporttype"));
        CentralizedImportContext.get().setBgmd(bgmd);
        boolean modelByNewEB = ApplicationTypeEnum.BG.getIndex().equals(dy.getString("reporttype"));
        CentralizedImportContext.get().setNewEb(modelByNewEB);

        // Control dimensions are loaded only for BGMD or BG models; for other models the context
        // keeps whatever default it holds.
        if (bgmd || modelByNewEB) {
            Map<String, BgmdControlParam> controlDims = BgmdControlParamQueryService.getInstance().getControlDimsByModel(modelId);
            CentralizedImportContext.get().setControlDims(controlDims);
        }

        try{
            // The cached streams are converted to workbooks first, so a workbook that POI cannot
            // parse fails here, before importData touches any data, and is reported through the
            // generic catch.
            List<InputStream> importStreamFromCache = this.getImportStreamFromCache(pageCache);
            List<XSSFWorkbook> xssfWorkbooks = this.getXssFWorkBook(importStreamFromCache);

            // importData receives every uploaded workbook in one call together with the view.
            importData(xssfWorkbooks, view);

            //log
            MultiLangEnumBridge opLog = new MultiLangEnumBridge("导入成功","CentralizedFileServiceImpl_70", "epm-eb-business");
            writeExportOpLog(view, opLog, true);

        }catch(KDBizException bizException){
            // Business exceptions are both logged and shown with their own message text.
            log.error(bizException);
            view.showTipNotification(bizException.getMessage());
        }catch (Exception exp){
            // Any other failure is logged in full but shows only a generic message to the user.
            log.error(exp);
            view.showTipNotification(ResManager.loadKDString("导入异常, 请联系管理员。", "CentralizedFileServiceImpl_62",
                    "epm-eb-business", new Object[0]));
        }finally {
            // Reset runs after both success and failure, so model flags and control dimensions do
            // not carry over to the next call on this thread's context.
            CentralizedImportContext.reset();
        }
    }

    /**
     * Produces the blank import template: the same note rows and header as exportExcel for the
     * model type, plus the dimension-range sheet. The workbook is serialised to bytes, saved as a
     * temporary download URL and pushed to the client as a download action. Only IOException is
     * caught here; other exceptions propagate after the finally block runs.
     */
    @Override
    public void downLoadExcel(IFormView view, IPageCache pageCache, long modelId) {
        // 定义文件输入输出流
        ByteArrayOutputStream outStream = null;
        ByteArrayInputStream inStream = null;

        InputStream tempInStream = null;

        XSSFWorkbook workbook;
        XSSFSheet sheet;
        try{
            DynamicObject dy = BusinessDataServiceHelper.loadSingleFromCache(modelId
                    , "epm_model", "id,reporttype");
            workbook = new XSSFWorkbook();
            // The returned text style is not kept; unlike exportExcel, no data cells are written
            // here that would use it.
            POIUtils.get().getTextCellStyle(workbook);
            sheet = workbook.createSheet(ResManager.loadKDString("归口管控方案", "CentralizedFileSerticeImpl_31",
                    "epm-eb-business", new Object[0]));
            String[] head = null;

            // The model type is taken straight from reporttype: BGMD gets the 16-column header, BG
            // the 14-column one, and anything else the 12-column one. This is the same three-way
            // split as in importExcel, so the template matches what the import side expects for
            // that model.
            if (ApplicationTypeEnum.BGMD.getIndex().equals(dy.getString("reporttype"))) {
                //生成设备基础数据模板表头
                XSSFRow rowHead = sheet.createRow(0);
                rowHead.createCell(0, CellType.STRING)
                        .setCellValue(ResManager.loadKDString("归口管控方案", "CentralizedFileSerticeImpl_22",
                                "epm-eb-business", new Object[0]));
                rowHead.createCell(3, CellType.STRING)
                        .setCellValue(ResManager.loadKDString("注意事项：", "CentralizedFileSerticeImpl_23",
                                "epm-eb-business", new Object[0]));
                rowHead = sheet.createRow(1);
                rowHead.createCell(3, CellType.STRING)
                        .setCellValue(ResManager.loadKDString("1.单张页签中可录入多个归口管控范围，一条单据基本信息（A-G列）视为一个归口管控范围",
                                "CentralizedFileSerticeImpl_24", "epm-eb-business", new Object[0]));
                rowHead = sheet.createRow(2);
                rowHead.createCell(3, CellType.STRING)
                        .setCellValue(ResManager.loadKDString("2.同一归口管控范围仅需要在开始行填写基本信息（A-G列），归口方案明细填写至H-P列；",
                                "CentralizedFileSerticeImpl_25", "epm-eb-business", new Object[0]));
                rowHead = sheet.createRow(3);

                CellStyle errorStyle = POIUtils.getErrorStyle(workbook);  //红色必填项设置
                XSSFCell cellRow = rowHead.createCell(0, CellType.STRING);    //标红字段
                cellRow.setCellStyle(errorStyle);
                cellRow.setCellValue(ResManager.loadKDString("红色标*为必填项", "CentralizedFileSerticeImpl_27",
                        "epm-eb-business", new Object[0]));
                rowHead.createCell(3, CellType.STRING)
                        .setCellValue(ResManager.loadKDString("3.鼠标轻触单元格可显示编制说明", "CentralizedFileSerticeImpl_26",
                                "epm-eb-business", new Object[0]));

                String[] bgmdtemplatehead = bgmdtemplatehead();
                head = bgmdtemplatehead;
            } else if (ApplicationTypeEnum.BG.getIndex().equals(dy.getString("reporttype"))){
                //生成基础数据模板表头
                XSSFRow rowHead = sheet.createRow(0);
                rowHead.createCell(0, CellType.STRING)
                        .setCellValue(ResManager.loadKDString("归口管控方案", "CentralizedFileSerticeImpl_22",
                                "epm-eb-business", new Object[0]));
                rowHead.createCell(3, CellType.STRING)
                        .setCellValue(ResManager.loadKDString("注意事项：", "CentralizedFileSerticeImpl_23",
                                "epm-eb-business", new Object[0]));
                rowHead = sheet.createRow(1);
                rowHead.createCell(3, CellType.STRING)
                        .setCellValue(ResManager.loadKDString("1.单张页签中可录入多个归口管控范围，一条单据基本信息（A-E列）视为一个归口管控范围",
                                "CentralizedFileSerticeImpl_28", "epm-eb-business", new Object[0]));
                rowHead = sheet.createRow(2);
                rowHead.createCell(3, CellType.STRING)
                        .setCellValue(ResManager.loadKDString("2.同一归口管控范围仅需要在开始行填写基本信息（A-E列），归口方案明细填写至F-N列；",
                                "CentralizedFileSerticeImpl_29", "epm-eb-business", new Object[0]));
                rowHead = sheet.createRow(3);

                CellStyle errorStyle = POIUtils.getErrorStyle(workbook);  //红色必填项设置
                XSSFCell cellRow = rowHead.createCell(0, CellType.STRING);    //标红字段
                cellRow.setCellStyle(errorStyle);
                cellRow.setCellValue(ResManager.loadKDString("红色标*为必填项", "CentralizedFileSerticeImpl_27",
                        "epm-eb-business", new Object[0]));
                rowHead.createCell(3, CellType.STRING)
                        .setCellValue(ResManager.loadKDString("3.鼠标轻触单元格可显示编制说明", "CentralizedFileSerticeImpl_26",
                                "epm-eb-business", new Object[0]));

                String[] bgtemplatehead = bgtemplatehead();
                head = bgtemplatehead;
            } else {
                //生成基础数据模板表头
                XSSFRow rowHead = sheet.createRow(0);
                rowHead.createCell(0, CellType.STRING)
                        .setCellValue(ResManager.loadKDString("归口管控方案", "CentralizedFileSerticeImpl_22",
                                "epm-eb-business", new Object[0]));
                rowHead.createCell(3, CellType.STRING)
                        .setCellValue(ResManager.loadKDString("注意事项：", "CentralizedFileSerticeImpl_23",
                                "epm-eb-business", new Object[0]));
                rowHead = sheet.createRow(1);
                rowHead.createCell(3, CellType.STRING)
                        .setCellValue(ResManager.loadKDString("1.单张页签中可录入多个归口管控范围，一条单据基本信息（A-E列）视为一个归口管控范围",
                                "CentralizedFileSerticeImpl_28", "epm-eb-business", new Object[0]));
                rowHead = sheet.createRow(2);
                rowHead.createCell(3, CellType.STRING)
                        .setCellValue(ResManager.loadKDString("2.同一归口管控范围仅需要在开始行填写基本信息（A-E列），归口方案明细填写至F-L列；",
                                "CentralizedFileSerticeImpl_30", "epm-eb-business", new Object[0]));
                rowHead = sheet.createRow(3);

                CellStyle errorStyle = POIUtils.getErrorStyle(workbook);  //红色必填项设置
                XSSFCell cellRow = rowHead.createCell(0, CellType.STRING);    //标红字段
                cellRow.setCellStyle(errorStyle);
                cellRow.setCellValue(ResManager.loadKDString("红色标*为必填项", "CentralizedFileSerticeImpl_27",
                        "epm-eb-business", new Object[0]));
                rowHead.createCell(3, CellType.STRING)
                        .setCellValue(ResManager.loadKDString("3.鼠标轻触单元格可显示编制说明", "CentralizedFileSerticeImpl_26",
                                "epm-eb-business", new Object[0]));

                String[] ebtemplatehead = ebtemplatehead();
                head = ebtemplatehead;
            }

            // Header construction is identical to exportExcel: row 4, columns widened to 5000
            // units, required columns in red and tips attached by matching the getter strings.
            int rowIndex = 0;
            XSSFRow rowIndex1 =sheet.createRow(4);

            for (int i=0; i <head.length; i++) {
                sheet.setColumnWidth(i,5000);  //设置列宽
                String title = head[i];
                //设置表头样式
                XSSFCell cell = rowIndex1.createCell(rowIndex++);
                if ((title.contains("*"))) {
                    CellStyle errorStyle = POIUtils.getErrorStyle(workbook);  //红色必填项设置
                    cell.setCellStyle(errorStyle);
                }

                // 鼠标提示设置
                // 科目名称设置
                if (getAccountCn().equals(title) || getAccountNumberCn().equals(title)){
                    FileImportUtils fileImportUtils = FileImportUtils.getInstance();
                    fileImportUtils.setCellTips(cell, ResManager.loadKDString("有多个时请用逗号分隔",
                            "CentralizedFileSerticeImpl_17","epm-eb-business", new Object[0]));
                }
                // 归口管控范围编码设置
                if(getCentralDimCn().equals(title)){
                    FileImportUtils fileImportUtils = FileImportUtils.getInstance();
                    fileImportUtils.setCellTips(cell, ResManager.loadKDString("归口管控范围编码仅可填写以下维度的编码：组织和自定义维度",
                            "CentralizedFileSerticeImpl_18","epm-eb-business", new Object[0]));
                }
                // 管控范围设置
                if (getCentralDimMemberCn().equals(title) || getCentralDimMemberNumberCn().equals(title)){
                    FileImportUtils fileImportUtils = FileImportUtils.getInstance();
                    fileImportUtils.setCellTips(cell, ResManager.loadKDString("一个归口组织对应多个管控范围时，请用逗号分隔",
                            "CentralizedFileSerticeImpl_19","epm-eb-business", new Object[0]));
                }
                // 组织范围设置
                if (getEntityMemberCn().equals(title) || getEntityMemberNumberCn().equals(title)){
                    FileImportUtils fileImportUtils = FileImportUtils.getInstance();
                    fileImportUtils.setCellTips(cell, ResManager.loadKDString("有多个组织时，组织之间用逗号分隔",
                            "CentralizedFileSerticeImpl_20","epm-eb-business", new Object[0]));
                }
                // 自定义属性设置
                if (getDefPropNm().equals(title) || getDefPropNumber().equals(title)){
                    FileImportUtils fileImportUtils = FileImportUtils.getInstance();
                    fileImportUtils.setCellTips(cell, ResManager.loadKDString("有多个属性时，属性之间以逗号分隔",
                            "CentralizedFileSerticeImpl_21","epm-eb-business", new Object[0]));
                }

                cell.setCellValue(title);
            }

            // 新增维度范围页签
            createDimRangeSheet(workbook, pageCache, modelId);

            // 将 Workbook 写入 ByteArrayOutputStream
            outStream = new ByteArrayOutputStream();
            // The whole workbook is written into memory and copied into an input stream, because
            // the temp-file cache takes an InputStream rather than a workbook.
            workbook.write(outStream);
            outStream.flush();
            inStream = new ByteArrayInputStream(outStream.toByteArray());

            String filName = ResManager.loadKDString("归口管控方案导入模板", "CentralizedFileServiceImpl_51",
                    "epm-eb-business", new Object[0]);
            // The file is saved under the localized template name with the .xlsx suffix; 10000 is
            // the timeout argument passed to saveAsUrl.
            String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(filName + ".xlsx", inStream, 10000);
            // The client receives a "download" action carrying the URL, which triggers the browser
            // download of the saved temp file.
            view.getService(IClientViewProxy.class).addAction("download",url);

        } catch (IOException e) {
            // An I/O failure during writing or saving is logged and shown as a template-download
            // error; nothing is sent to the client in that case.
            log.error(e);
            view.showTipNotification(ResManager.loadKDString("模板下载发生异常, 请联系管理员。", "CentralizedFileServiceImpl_57",
                    "epm-eb-business", new Object[0]));
        } finally {
            // 释放资源
            try {
                // Each stream is closed only if it was created; tempInStream is never assigned in
                // this method, so its check is always skipped. A close failure is logged rather
                // than thrown.
                if (tempInStream != null) {
                    tempInStream.close();
                }
                if (outStream != null) {
                    outStream.close();
                }
                if (inStream != null) {
                    inStream.close();
                }
            } catch (IOException e) {
                log.error(e);
            }
            // Reset runs last, after the streams are closed, matching the other two workbook
            // methods so every template download leaves the context cleared.
            CentralizedImportContext.reset();
        }
    }
}
