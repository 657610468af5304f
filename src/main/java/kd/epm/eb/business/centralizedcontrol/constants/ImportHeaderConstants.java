/*
 * Holds the fixed column headers and template settings for importing centralized control records
 * from Excel. The three header lists share most labels. The base list has twelve columns. The
 * budget item list appends custom attribute name and code, making fourteen. The business model
 * list also inserts business model name and code after the first column, making sixteen. Each
 * label is loaded through ResManager by resource key, so a key such as
 * CentralizedFileServiceImpl_16 yields the same text in every list that uses it. Alongside the
 * lists sit three template file paths, the data-row marker and a divide index.
 */
package kd.epm.eb.business.centralizedcontrol.constants;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;

/**
 * Exposes only static members. Every list is built once during class initialization, so the label
 * text is fixed in the language active when the class is first loaded and does not change per
 * request afterwards.
 */
public class ImportHeaderConstants {

    /**
     * The order of entries is the column order of the header. The budget item list repeats these
     * twelve in the same order, and the business model list repeats them after its two inserted
     * entries. Arrays.asList gives a fixed-size list, so add or remove throws
     * UnsupportedOperationException. Calling set would change this shared constant for every
     * caller.
     */
    public final static List<String> IMPORT_HEADER = Arrays.asList(
            ResManager.loadKDString("编码*","CentralizedFileServiceImpl_16","epm-eb-business",  new Object[0]),
            ResManager.loadKDString("科目名称","CentralizedFileServiceImpl_17","epm-eb-business", new Object[0]),
            ResManager.loadKDString("科目内码*","CentralizedFileServiceImpl_18","epm-eb-business", new Object[0]),
            ResManager.loadKDString("说明","CentralizedFileServiceImpl_19","epm-eb-business", new Object[0]),
            ResManager.loadKDString("归口管理范围编码*","CentralizedFileServiceImpl_20","epm-eb-business", new Object[0]),
            ResManager.loadKDString("方案号","CentralizedFileServiceImpl_21","epm-eb-business", new Object[0]),
            ResManager.loadKDString("归口组织名称","CentralizedFileServiceImpl_22","epm-eb-business", new Object[0]),
            ResManager.loadKDString("归口组织内码*","CentralizedFileServiceImpl_23","epm-eb-business", new Object[0]),
            ResManager.loadKDString("管控范围名称","CentralizedFileServiceImpl_24","epm-eb-business", new Object[0]),
            ResManager.loadKDString("管控范围内码*","CentralizedFileServiceImpl_25","epm-eb-business", new Object[0]),
            ResManager.loadKDString("组织范围名称","CentralizedFileServiceImpl_26","epm-eb-business", new Object[0]),
            ResManager.loadKDString("组织范围内码","CentralizedFileServiceImpl_27","epm-eb-business", new Object[0]));


    /**
     * 导入模板中判断是数据行的行标
     */
    public final static Integer DATA_ROW_INDEX=5;
    /**
     * 导入模板的路径
     */
    public final static String TEMPLATE_PATH="excel/centralized/importTemplate.xlsx";

    /**
     * 业务模型-导入模板的路径
     */
    public final static String BGMD_TEMPLATE_PATH="excel/centralized/bgmdimportTemplate.xlsx";

    /**
     * 归口-导入模板的路径
     */
    public final static String BG_TEMPLATE_PATH="excel/centralized/newebimportTemplate.xlsx";

    /**
     * A primitive int with a constant initializer, so the compiler inlines it into callers;
     * changing it requires recompiling every class that reads it, as with the template path
     * strings. DATA_ROW_INDEX, being a boxed Integer, is instead read at run time.
     */
    public final static int DIVIDE_INDEX=10;

    /**
     * 业务模型
     */
    public final static List<String> BGMD_IMPORT_HEADER = Arrays.asList(
            ResManager.loadKDString("编码*","CentralizedFileServiceImpl_16","epm-eb-business",  new Object[0]),
            ResManager.loadKDString("业务模型名称","ImportHeaderConstants_0","epm-eb-business", new Object[0]),
            ResManager.loadKDString("业务模型编码*","ImportHeaderConstants_1","epm-eb-business", new Object[0]),
            ResManager.loadKDString("科目名称","CentralizedFileServiceImpl_17","epm-eb-business", new Object[0]),
            ResManager.loadKDString("科目内码*","CentralizedFileServiceImpl_18","epm-eb-business", new Object[0]),
            ResManager.loadKDString("说明","CentralizedFileServiceImpl_19","epm-eb-business", new Object[0]),
            ResManager.loadKDString("归口管理范围编码*","CentralizedFileServiceImpl_20","epm-eb-business", new Object[0]),
            ResManager.loadKDString("方案号","CentralizedFileServiceImpl_21","epm-eb-business", new Object[0]),
            ResManager.loadKDString("归口组织名称","CentralizedFileServiceImpl_22","epm-eb-business", new Object[0]),
            ResManager.loadKDString("归口组织内码*","CentralizedFileServiceImpl_23","epm-eb-business", new Object[0]),
            ResManager.loadKDString("管控范围名称","CentralizedFileServiceImpl_24","epm-eb-business", new Object[0]),
            ResManager.loadKDString("管控范围内码*","CentralizedFileServiceImpl_25","epm-eb-business", new Object[0]),
            ResManager.loadKDString("组织范围名称","CentralizedFileServiceImpl_26","epm-eb-business", new Object[0]),
            ResManager.loadKDString("组织范围内码","CentralizedFileServiceImpl_27","epm-eb-business", new Object[0]),
            ResManager.loadKDString("自定义属性名称","ImportHeaderConstants_2","epm-eb-business", new Object[0]),
            ResManager.loadKDString("自定义属性编码","ImportHeaderConstants_3","epm-eb-business", new Object[0]));

    /**
     * 预算项目
     */
    public final static List<String> BG_IMPORT_HEADER = Arrays.asList(
            ResManager.loadKDString("编码*","CentralizedFileServiceImpl_16","epm-eb-business",  new Object[0]),
            ResManager.loadKDString("科目名称","CentralizedFileServiceImpl_17","epm-eb-business", new Object[0]),
            ResManager.loadKDString("科目内码*","CentralizedFileServiceImpl_18","epm-eb-business", new Object[0]),
            ResManager.loadKDString("说明","CentralizedFileServiceImpl_19","epm-eb-business", new Object[0]),
            ResManager.loadKDString("归口管理范围编码*","CentralizedFileServiceImpl_20","epm-eb-business", new Object[0]),
            ResManager.loadKDString("方案号","CentralizedFileServiceImpl_21","epm-eb-business", new Object[0]),
            ResManager.loadKDString("归口组织名称","CentralizedFileServiceImpl_22","epm-eb-business", new Object[0]),
            ResManager.loadKDString("归口组织内码*","CentralizedFileServiceImpl_23","epm-eb-business", new Object[0]),

            ResManager.loadKDString("管控范围名称","CentralizedFileServiceImpl_24","epm-eb-business", new Object[0]),
            ResManager.loadKDString("管控范围内码*","CentralizedFileServiceImpl_25","epm-eb-business", new Object[0]),
            ResManager.loadKDString("组织范围名称","CentralizedFileServiceImpl_26","epm-eb-business", new Object[0]),
            ResManager.loadKDString("组织范围内码","CentralizedFileServiceImpl_27","epm-eb-business", new Object[0]),
            ResManager.loadKDString("自定义属性名称","ImportHeaderConstants_2","epm-eb-business", new Object[0]),
            ResManager.loadKDString("自定义属性编码","ImportHeaderConstants_3","epm-eb-business", new Object[0]));
}
