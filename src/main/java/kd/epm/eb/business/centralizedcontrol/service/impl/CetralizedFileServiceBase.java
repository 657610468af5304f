/*
 * Shared Excel helpers for centralized-control plans. On export, stored '@'-joined member JSON
 * becomes comma-separated cell text, a reference sheet of range dimensions can be added, and the
 * finished workbook is handed to the browser. On import, the uploaded files are opened and the
 * first sheet of each workbook is read row by row into plans and their orgrange entries. Cell
 * codes are encoded back into the stored JSON format along the way. importData reads the model id
 * and the BGMD and newEb flags from CentralizedImportContext, so that context must be filled for
 * the current thread before it runs.
 */
package kd.epm.eb.business.centralizedcontrol.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.centralizedcontrol.constants.ImportHeaderConstants;
import kd.epm.eb.business.centralizedcontrol.context.CentralizedImportContext;
import kd.epm.eb.business.control.domain.BgmdControlParam;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 归口管控方案 Excel 读写的公共部分。
 * <p>
 * 方案 eb_centralized_entity 的多值字段（科目 account，分录 orgrange 的管控范围 dimensionrange、组织范围 entityrange）
 * 以“@”连接多个成员保存，每个成员是一个 JSON 对象：number 编码、name 名称，自定义属性另带 prop=true。
 * <p>
 * 导入的表格布局与导出一致：第 ImportHeaderConstants.DATA_ROW_INDEX 行起为数据；第一列编码不为空的行开始一个方案
 * （基本信息），之后编码为空的行只带归口方案明细。体系为设备模型（BGMD）时基本信息多出业务模型名称、编码两列；
 * 非 BGMD、非 BG 体系没有自定义属性两列。
 */
public abstract class CetralizedFileServiceBase {

    private static final Log log = LogFactory.getLog(CetralizedFileServiceBase.class);

    /**
     * This is the plan entity that the import loads, creates and saves.
     */
    protected static final String ENTITY = "eb_centralized_entity";

    /**
     * 页面缓存中上传文件地址（JSON 数组）的键
     */
    protected static final String IMPORT_FILE_URLS = "importFileUrls";

    /**
     * Joins stored member JSON objects within one field, while cell text uses CELL_SEPARATOR
     * instead.
     */
    private static final String SEPARATOR = "@";

    /**
     * Separator written into export cells; the import splits on both this ASCII comma and the
     * full-width comma.
     */
    private static final String CELL_SEPARATOR = ",";

    /**
     * DataFormatter renders a cell as its displayed text, so numeric codes are read as shown
     * rather than as doubles.
     */
    private final DataFormatter formatter = new DataFormatter();

    /**
     * 行存在时取出，否则新建
     */
    protected XSSFRow getRow(XSSFSheet sheet, int rowIndex) {
        // An existing row is reused because XSSFSheet.createRow on an occupied index replaces the
        // row and drops its cells.
        XSSFRow row = sheet.getRow(rowIndex);
        return row == null ? sheet.createRow(rowIndex) : row;
    }

    /**
     * 单元格存在时取出，否则新建
     */
    protected Cell getCell(XSSFRow row, int cellIndex) {
        Cell cell = row.getCell(cellIndex);
        // An existing cell is reused for the same reason, since createCell on an occupied index
        // replaces the cell.
        return cell == null ? row.createCell(cellIndex, CellType.STRING) : cell;
    }

    /**
     * 把保存的成员（JSON 对象）取出 key 对应的值，以逗号连接成单元格文本。isProp 为 true 时只取自定义属性，
     * 否则只取成员。不是 JSON 的成员文本按成员编码、名称本身处理。
     */
    protected String arrayToString(String[] values, String key, boolean isProp) {
        // Null input yields empty text instead of failing.
        if (values == null) {
            return "";
        }
        List<String> result = new ArrayList<>(values.length);
        for (String value : values) {
            if (StringUtils.isBlank(value)) {
                continue;
            }
            String text;
            boolean prop;
            // Only values that start with a brace are parsed as JSON. A missing key gives null
            // text, which the emptiness check below drops.
            if (value.trim().startsWith("{")) {
                JSONObject obj = JSON.parseObject(value);
                text = obj.getString(key);
                prop = obj.getBooleanValue("prop");
            } else {
                // Plain text is taken as the value for any key and never counts as a custom
                // property.
                text = value.trim();
                prop = false;
            }
            // Example: members {number E1, name Org1} and {number P1, prop true} with key number
            // give E1 when isProp is false and P1 when it is true.
            if (prop == isProp && StringUtils.isNotEmpty(text)) {
                result.add(text);
            }
        }
        return String.join(CELL_SEPARATOR, result);
    }

    /**
     * 页面缓存中上传文件的内容流
     */
    protected List<InputStream> getImportStreamFromCache(IPageCache pageCache) {
        // A null page cache is treated the same as no upload.
        String urls = pageCache == null ? null : pageCache.get(IMPORT_FILE_URLS);
        if (StringUtils.isEmpty(urls)) {
            throw new KDBizException(ResManager.loadKDString("请上传需要导入的文件。", "CetralizedFileServiceBase_0",
                    "epm-eb-business"));
        }
        // Each array element is an attachment URL. Streams are opened in array order and are
        // closed later by getXssFWorkBook.
        JSONArray array = JSON.parseArray(urls);
        List<InputStream> streams = new ArrayList<>(array.size());
        for (int i = 0; i < array.size(); i++) {
            streams.add(FileServiceFactory.getAttachmentFileService().getInputStream(array.getString(i)));
        }
        return streams;
    }

    /**
     * 读取为工作簿；读取后关闭流
     */
    protected List<XSSFWorkbook> getXssFWorkBook(List<InputStream> streams) {
        List<XSSFWorkbook> workbooks = new ArrayList<>(streams.size());
        for (InputStream stream : streams) {
            // try-with-resources closes each stream once its workbook has been read, whether or
            // not parsing succeeds.
            try (InputStream in = stream) {
                workbooks.add(new XSSFWorkbook(in));
            } catch (IOException e) {
                log.error(e);
                // The IOException is logged and replaced with a user message, and no further files
                // are read.
                throw new KDBizException(ResManager.loadKDString("读取导入文件失败，请检查文件格式。", "CetralizedFileServiceBase_1",
                        "epm-eb-business"));
            }
        }
        return workbooks;
    }

    /**
     * 导出文件放入临时文件缓存并通知前端下载
     */
    protected void downLoad(XSSFWorkbook workbook, String fileName, IFormView view) throws IOException {
        // The workbook is serialized into memory first because the temp file cache takes an input
        // stream.
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            workbook.write(out);
            String url = CacheFactory.getCommonCacheFactory().getTempFileCache()
                    .saveAsUrl(fileName + ".xlsx", new ByteArrayInputStream(out.toByteArray()), 10000);
            // The client receives a download action that points at the cached file's URL.
            view.getService(IClientViewProxy.class).addAction("download", url);
        }
    }

    /**
     * 增加“维度范围”页签：可作为归口管控范围的维度（组织和自定义维度）及其成员编码、名称，供填写时参考
     */
    protected void createDimRangeSheet(XSSFWorkbook workbook, IPageCache pageCache, long modelId) {
        XSSFSheet sheet = workbook.createSheet(ResManager.loadKDString("维度范围", "CetralizedFileServiceBase_2",
                "epm-eb-business"));
        XSSFRow head = getRow(sheet, 0);
        getCell(head, 0).setCellValue(ResManager.loadKDString("维度编码", "CetralizedFileServiceBase_3", "epm-eb-business"));
        getCell(head, 1).setCellValue(ResManager.loadKDString("维度名称", "CetralizedFileServiceBase_4", "epm-eb-business"));
        getCell(head, 2).setCellValue(ResManager.loadKDString("成员编码", "CetralizedFileServiceBase_5", "epm-eb-business"));
        getCell(head, 3).setCellValue(ResManager.loadKDString("成员名称", "CetralizedFileServiceBase_6", "epm-eb-business"));
        // POI column width is in 1/256 of a character, so 5000 is about 19 characters.
        for (int i = 0; i < 4; i++) {
            sheet.setColumnWidth(i, 5000);
        }
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        // Row 0 is the header, so member rows start at 1, and rowIndex keeps counting across
        // dimensions.
        int rowIndex = 1;
        for (Dimension dimension : modelCache.getDimensionList()) {
            if (!isRangeDimension(dimension.getNumber())) {
                continue;
            }
            // Each member gets its own row that repeats the dimension code and name. A dimension
            // whose member list is null adds no rows.
            List<Member> members = modelCache.getMembers(null, dimension.getNumber());
            if (members == null) {
                continue;
            }
            for (Member member : members) {
                XSSFRow row = getRow(sheet, rowIndex++);
                getCell(row, 0).setCellValue(dimension.getNumber());
                getCell(row, 1).setCellValue(dimension.getName());
                getCell(row, 2).setCellValue(member.getNumber());
                getCell(row, 3).setCellValue(member.getName());
            }
        }
    }

    /**
     * 组织维度和非系统预置的维度可以作为归口管控范围
     */
    private boolean isRangeDimension(String dimNumber) {
        // Entity is checked first because it is itself a system dimension and the loop below would
        // otherwise refuse it.
        if (SysDimensionEnum.Entity.getNumber().equals(dimNumber)) {
            return true;
        }
        // Any other system dimension, such as Account, is refused. Codes not in SysDimensionEnum
        // are custom dimensions and are accepted.
        for (SysDimensionEnum sysDim : SysDimensionEnum.values()) {
            if (sysDim.getNumber().equals(dimNumber)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 导入各工作簿第一页的归口管控方案：逐行读成方案，校验后保存；有错误时不保存并抛出全部错误
     */
    protected void importData(List<XSSFWorkbook> workbooks, IFormView view) {
        // Model and layout settings come from the thread's import context, so the caller must set
        // them before calling.
        CentralizedImportContext ctx = CentralizedImportContext.get();
        long modelId = ctx.getModelId();
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        boolean bgmd = ctx.isBgmd();
        // Only BGMD or newEb sheets carry the two custom-property columns. BGMD sheets also shift
        // every column after the first by two, because of the business model name and code
        // columns.
        boolean hasProp = bgmd || ctx.isNewEb();
        int offset = bgmd ? 2 : 0;
        List<String> errors = new ArrayList<>(16);
        // Plans are keyed by code across all workbooks in insertion order. A code repeated in any
        // file therefore counts as a duplicate, and saving follows file order.
        Map<String, DynamicObject> plans = new LinkedHashMap<>(16);
        for (XSSFWorkbook workbook : workbooks) {
            XSSFSheet sheet = workbook.getSheetAt(0);
            DynamicObject current = null;
            String currentDim = null;
            // Rows before ImportHeaderConstants.DATA_ROW_INDEX are headers, and getLastRowNum is
            // inclusive.
            for (int rowIndex = ImportHeaderConstants.DATA_ROW_INDEX; rowIndex <= sheet.getLastRowNum(); rowIndex++) {
                XSSFRow row = sheet.getRow(rowIndex);
                if (row == null || isBlankRow(row)) {
                    continue;
                }
                // Errors use the 1-based row number the user sees in Excel.
                int excelRow = rowIndex + 1;
                String number = text(row, 0);
                // A non-empty code starts a new plan, and the same row may also carry that plan's
                // first org range in the detail columns.
                if (StringUtils.isNotEmpty(number)) {
                    if (plans.containsKey(number)) {
                        errors.add(rowError(excelRow, ResManager.loadResFormat("编码%1重复。", "CetralizedFileServiceBase_7",
                                "epm-eb-business", number)));
                        // Clearing current makes each detail row after the duplicate report the
                        // missing-basic-information error, instead of attaching to the earlier
                        // plan.
                        current = null;
                        continue;
                    }
                    current = buildPlan(modelId, modelCache, row, number, bgmd, offset, excelRow, errors);
                    // The range dimension code is remembered for the plan's detail rows, but only
                    // when the plan was built without errors.
                    currentDim = current == null ? null : text(row, 4 + offset);
                    if (current != null) {
                        plans.put(number, current);
                    }
                } else if (current == null) {
                    errors.add(rowError(excelRow, ResManager.loadKDString("明细行之前没有方案的基本信息。",
                            "CetralizedFileServiceBase_8", "epm-eb-business")));
                    continue;
                }
                // Only rows whose org code column is filled add an orgrange entry.
                if (current != null && StringUtils.isNotEmpty(text(row, 7 + offset))) {
                    addOrgRange(modelCache, current, currentDim, row, offset, hasProp, excelRow, errors);
                }
            }
        }
        // Errors from all files are reported together, and nothing is saved.
        if (!errors.isEmpty()) {
            throw new KDBizException(String.join("\n", errors));
        }
        if (plans.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("导入文件中没有数据。", "CetralizedFileServiceBase_9",
                    "epm-eb-business"));
        }
        // All plans are saved in one call, and only after every row has passed validation.
        SaveServiceHelper.save(plans.values().toArray(new DynamicObject[0]));
    }

    private DynamicObject buildPlan(long modelId, IModelCacheHelper modelCache, XSSFRow row, String number, boolean bgmd,
                                    int offset, int excelRow, List<String> errors) {
        // Errors already in the list belong to other rows, so comparing against this count tells
        // whether this row added any.
        int errorCount = errors.size();
        // An existing plan with the same model and code is updated instead of a new one being
        // created.
        DynamicObject plan = BusinessDataServiceHelper.loadSingle(ENTITY,
                "id,number,model,bussmodel,text0,account,description,dimension,orgrange.entity,orgrange.dimensionrange,orgrange.entityrange",
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("number", "=", number)});
        if (plan == null) {
            plan = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            plan.set("number", number);
            plan.set("model", modelId);
        } else {
            // Existing org range entries are removed so the imported detail rows replace them
            // rather than being added to them.
            plan.getDynamicObjectCollection("orgrange").clear();
        }
        // BGMD rows carry the business model code in column 2, next to its name in column 1.
        if (bgmd) {
            String bizModelNumber = text(row, 2);
            DynamicObject bizModel = StringUtils.isEmpty(bizModelNumber) ? null : QueryServiceHelper.queryOne("eb_businessmodel",
                    "id,number,name", new QFilter[]{new QFilter("model", "=", modelId), new QFilter("number", "=", bizModelNumber)});
            if (bizModel == null) {
                errors.add(rowError(excelRow, ResManager.loadResFormat("业务模型%1不存在。", "CetralizedFileServiceBase_10",
                        "epm-eb-business", bizModelNumber)));
            } else {
                plan.set("bussmodel", bizModel.getLong("id"));
                Map<String, BgmdControlParam> controlDims = CentralizedImportContext.get().getControlDims();
                // This check applies only when the context map is non-empty; an empty map accepts
                // any business model.
                if (controlDims != null && !controlDims.isEmpty() && !controlDims.containsKey(bizModelNumber)) {
                    errors.add(rowError(excelRow, ResManager.loadResFormat("业务模型%1没有设置管控维度。",
                            "CetralizedFileServiceBase_11", "epm-eb-business", bizModelNumber)));
                }
            }
        }
        // Later columns are read with the offset. For example, BGMD account codes come from column
        // 4 instead of 2.
        plan.set("text0", text(row, 1 + offset));
        String accounts = text(row, 2 + offset);
        if (StringUtils.isEmpty(accounts)) {
            errors.add(rowError(excelRow, ResManager.loadKDString("科目内码必填。", "CetralizedFileServiceBase_12", "epm-eb-business")));
        } else {
            plan.set("account", membersToString(modelCache, SysDimensionEnum.Account.getNumber(), accounts, false, excelRow, errors));
        }
        plan.set("description", text(row, 3 + offset));
        String dimNumber = text(row, 4 + offset);
        DynamicObject dimension = StringUtils.isEmpty(dimNumber) ? null : QueryServiceHelper.queryOne("epm_dimension", "id,number",
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("number", "=", dimNumber)});
        // The code must both exist in the model and be Entity or a custom dimension. An empty code
        // reports the same message.
        if (dimension == null || !isRangeDimension(dimNumber)) {
            errors.add(rowError(excelRow, ResManager.loadResFormat("归口管理范围编码%1不是组织或自定义维度。",
                    "CetralizedFileServiceBase_13", "epm-eb-business", dimNumber)));
        } else {
            plan.set("dimension", dimension.getLong("id"));
        }
        // Returns null when this row added any error, so the caller neither registers the plan nor
        // adds ranges to it.
        return errors.size() == errorCount ? plan : null;
    }

    private void addOrgRange(IModelCacheHelper modelCache, DynamicObject plan, String dimNumber, XSSFRow row, int offset,
                             boolean hasProp, int excelRow, List<String> errors) {
        String entityNumber = text(row, 7 + offset);
        // The org range owner is looked up in the Entity dimension. If it is not found, no entry
        // is added and the row gets an error.
        Member entity = modelCache.getMember(SysDimensionEnum.Entity.getNumber(), null, entityNumber);
        if (entity == null) {
            errors.add(rowError(excelRow, ResManager.loadResFormat("归口组织%1不存在。", "CetralizedFileServiceBase_14",
                    "epm-eb-business", entityNumber)));
            return;
        }
        // Control range codes are required and are resolved in the range dimension read from the
        // plan row.
        String rangeNumbers = text(row, 9 + offset);
        if (StringUtils.isEmpty(rangeNumbers)) {
            errors.add(rowError(excelRow, ResManager.loadKDString("管控范围内码必填。", "CetralizedFileServiceBase_15", "epm-eb-business")));
            return;
        }
        DynamicObjectCollection entries = plan.getDynamicObjectCollection("orgrange");
        // The entry is added before the member codes are checked. Errors found below only go to
        // the shared list, which then blocks the whole save.
        DynamicObject entry = entries.addNew();
        entry.set("entity", entity.getId());
        String dimensionRange = membersToString(modelCache, dimNumber, rangeNumbers, false, excelRow, errors);
        // The org range column is optional, and empty text gives an empty stored value.
        String entityRange = membersToString(modelCache, SysDimensionEnum.Entity.getNumber(), text(row, 11 + offset), false, excelRow, errors);
        // Custom properties go to whichever field holds Entity members: dimensionrange when the
        // plan's range dimension is Entity, otherwise entityrange.
        if (hasProp) {
            String props = propsToString(text(row, 12 + offset), text(row, 13 + offset));
            if (StringUtils.isNotEmpty(props)) {
                if (SysDimensionEnum.Entity.getNumber().equals(dimNumber)) {
                    dimensionRange = join(dimensionRange, props);
                } else {
                    entityRange = join(entityRange, props);
                }
            }
        }
        entry.set("dimensionrange", dimensionRange);
        entry.set("entityrange", entityRange);
    }

    /**
     * Empty sides are dropped so the result never starts or ends with the separator. Example: ''
     * and 'P' give 'P', while 'A' and 'P' give 'A@P'.
     */
    private String join(String first, String second) {
        if (StringUtils.isEmpty(first)) {
            return second;
        }
        return StringUtils.isEmpty(second) ? first : first + SEPARATOR + second;
    }

    /**
     * 逗号分隔的成员编码转为保存格式；不存在的成员记错误
     */
    private String membersToString(IModelCacheHelper modelCache, String dimNumber, String numbers, boolean prop,
                                   int excelRow, List<String> errors) {
        if (StringUtils.isEmpty(numbers)) {
            return "";
        }
        List<String> values = new ArrayList<>(8);
        Set<String> seen = new HashSet<>(8);
        // Splits on ASCII or full-width commas and skips trimmed blanks and repeated codes, so
        // 'A01, A02，A01' yields two members.
        for (String number : numbers.split("[,，]")) {
            String memberNumber = number.trim();
            if (memberNumber.isEmpty() || !seen.add(memberNumber)) {
                continue;
            }
            // Unknown codes are reported and left out, so the returned text holds only existing
            // members.
            Member member = modelCache.getMember(dimNumber, null, memberNumber);
            if (member == null) {
                errors.add(rowError(excelRow, ResManager.loadResFormat("维度%1的成员%2不存在。", "CetralizedFileServiceBase_16",
                        "epm-eb-business", dimNumber, memberNumber)));
                continue;
            }
            // Number and name are taken from the model member, not from the cell text.
            JSONObject obj = new JSONObject(4);
            obj.put("number", member.getNumber());
            obj.put("name", member.getName());
            if (prop) {
                obj.put("prop", Boolean.TRUE);
            }
            values.add(obj.toJSONString());
        }
        return String.join(SEPARATOR, values);
    }

    /**
     * 自定义属性（名称、编码按位置对应）转为保存格式
     */
    private String propsToString(String names, String numbers) {
        // Properties are keyed by code, so with no codes the names are ignored and empty text is
        // returned.
        if (StringUtils.isEmpty(numbers)) {
            return "";
        }
        String[] numberArr = numbers.split("[,，]");
        String[] nameArr = StringUtils.isEmpty(names) ? new String[0] : names.split("[,，]");
        List<String> values = new ArrayList<>(numberArr.length);
        // The index also counts empty tokens, so names stay aligned with codes by position.
        // Example: names 'Red' and codes 'p1,p2' give {p1, Red} and {p2, p2}, because a missing
        // name falls back to the code. Codes are stored as typed, with no model lookup.
        for (int i = 0; i < numberArr.length; i++) {
            String number = numberArr[i].trim();
            if (number.isEmpty()) {
                continue;
            }
            JSONObject obj = new JSONObject(4);
            obj.put("number", number);
            obj.put("name", i < nameArr.length ? nameArr[i].trim() : number);
            obj.put("prop", Boolean.TRUE);
            values.add(obj.toJSONString());
        }
        return String.join(SEPARATOR, values);
    }

    private boolean isBlankRow(XSSFRow row) {
        // getFirstCellNum is -1 for a row with no cells, so the loop is skipped and the row counts
        // as blank. getLastCellNum is one past the last cell.
        for (int i = row.getFirstCellNum(); i >= 0 && i < row.getLastCellNum(); i++) {
            if (StringUtils.isNotBlank(text(row, i))) {
                return false;
            }
        }
        return true;
    }

    private String text(XSSFRow row, int index) {
        Cell cell = row.getCell(index);
        // Missing cells read as empty text, and every result is trimmed.
        return cell == null ? "" : formatter.formatCellValue(cell).trim();
    }

    private String rowError(int excelRow, String message) {
        // Prefixes the message with the 1-based Excel row number.
        return ResManager.loadResFormat("第%1行：", "CetralizedFileServiceBase_17", "epm-eb-business", excelRow) + message;
    }
}
