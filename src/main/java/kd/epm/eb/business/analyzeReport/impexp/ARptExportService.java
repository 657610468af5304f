/*
 * Exports analysis-report variables and templates as downloadable files. For variables, exportVar
 * publishes a VarExportContext through CommonUtils and reads four variable kinds filtered by model
 * and business model, each through its own handler. It then adds the model and business-model
 * numbers and serializes everything into one JSON download; the context is removed in a finally
 * block. For templates, exportTemp reads the selected templates, then reads their variable
 * references through a second handler given the template rows, and zips the JSON with the template
 * files gathered by the first handler. Both paths share readData, which builds a column layout
 * from entity metadata, loads the matching objects and turns each one into nested maps.
 */
package kd.epm.eb.business.analyzeReport.impexp;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.epm.eb.business.analyzeReport.impexp.handler.ARptExportHandler;
import kd.epm.eb.business.analyzeReport.impexp.handler.ARptVarExportHandler;
import kd.epm.eb.business.analyzeReport.impexp.handler.CombinationExportHandler;
import kd.epm.eb.business.analyzeReport.impexp.handler.ConditionExportHandler;
import kd.epm.eb.business.analyzeReport.impexp.handler.FunctionExportHandler;
import kd.epm.eb.business.analyzeReport.impexp.handler.TempExportHandler;
import kd.epm.eb.business.analyzeReport.impexp.handler.TempVarRefExportHandler;
import kd.epm.eb.business.billimpexp.BillColGroup;
import kd.epm.eb.business.billimpexp.BillImpExpUtils;
import kd.epm.eb.business.utils.ImportAndExportUtil;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.analysereport.constants.VariableTypeEnum;
import kd.epm.eb.common.analysereport.pojo.VarExportContext;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.impexp.ZipFileData;
import kd.epm.eb.common.impexp.ZipFileType;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.CommonUtils;

public class ARptExportService {

    /**
     * One eagerly created instance serves every caller; the class keeps no per-call state in
     * fields.
     */
    private static final ARptExportService instance = new ARptExportService();
    
    public static ARptExportService getInstance()
    {
        return instance;
    }
    
    private ARptExportService()
    {
        
    }
    
    /**
     * The context must be registered before any readVarData call, because getExportHandler fetches
     * it from CommonUtils to construct each handler.
     */
    public void exportVar(IFormView formView, Long modelId, Long bizModelId)
    {
        VarExportContext varExportContext = new VarExportContext();
        varExportContext.setBizModelId(bizModelId);
        varExportContext.setModelId(modelId);
        CommonUtils.putVarExportContext(varExportContext);

        Map<String, Object> allData = new HashMap<>(16);
        try {
            readVarData(allData, VariableTypeEnum.Parameter, modelId, bizModelId);
            readVarData(allData, VariableTypeEnum.Combination, modelId, bizModelId);
            readVarData(allData, VariableTypeEnum.Condition, modelId, bizModelId);
            readVarData(allData, VariableTypeEnum.Function, modelId, bizModelId);

            allData.put("model", CommonServiceHelper.getValueFromDB("epm_model", "shownumber", "id", new Object[]{modelId}));
            allData.put("bizModel", CommonServiceHelper.getValueFromDB("eb_businessmodel", "number", "id", new Object[]{bizModelId}));
        }
        finally {
            // Runs even when a read throws, so the context registered above does not outlive this
            // export.
            CommonUtils.removeVarExportContext();
        }

        // This name is only used to fill the %1 placeholder in the download file name.
        String bizModelName = (String)CommonServiceHelper.getValueFromDB("eb_businessmodel", "name", "id", new Object[]{bizModelId});

        String url = ImportAndExportUtil.downloadJsonFile(SerializationUtils.toJsonString(allData), ResManager.loadResFormat("%1业务模型分析报告变量", "ARptExportService_1", "epm-eb-business", new Object[] { bizModelName }));
        // The client is sent a download action carrying the URL returned by downloadJsonFile.
        formView.getService(IClientViewProxy.class).addAction("download", url);
    }

    public void exportTemp(IFormView formView, Long modelId, List<Long> selTempIds)
    {
        TempExportHandler tempExportHandler = new TempExportHandler(modelId);
        QFilter qFilter = new QFilter("id", "in", selTempIds);
        // The handler is kept in a variable because, after reading, it supplies
        // getAllTempFileUrlInfo, whose entries are added to the zip below.
        List<Map<String, Object>> allRowData = readData("eb_analysereporttemplate", qFilter, tempExportHandler);

        qFilter = new QFilter("rpttemp", "in", selTempIds);
        // Only references that belong to the selected templates are read, and report-section
        // variables are excluded.
        qFilter.and("vartype", "!=", VariableTypeEnum.RptSection.getNumber());
        TempVarRefExportHandler refExportHandler = new TempVarRefExportHandler(allRowData);
        // The handler was given allRowData, so it can work on the template rows read above; the
        // list returned here is discarded.
        readData("eb_analysevarsel", qFilter, refExportHandler);

        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        Map<String, Object> allData = new HashMap<>(16);
        allData.put("model", modelCacheHelper.getModelobj().getNumber());
        allData.put("tempData", allRowData);
        List<ZipFileData> dataList = new LinkedList<>();
        // The JSON entry is added first, and the template file entries follow it in the zip list.
        dataList.add(new ZipFileData("allTempRefData", ZipFileType.JSON, SerializationUtils.toJsonString(allData)));
        dataList.addAll(tempExportHandler.getAllTempFileUrlInfo());

        ImportAndExportUtil.zipDownloadFields(formView, dataList, ResManager.loadResFormat("%1体系分析报告模板", "ARptExportService_2", "epm-eb-business", new Object[]{modelCacheHelper.getModelobj().getName() }));
    }

    //
    // 读取变量下所有数据
    //
    private void readVarData(Map<String, Object> allData, VariableTypeEnum variableType, Long modelId, Long bizModelId) {
        // The enum supplies the form key to query, and at the put below its number becomes the key
        // under which these rows are stored in allData.
        String formKey = variableType.getMetadata();
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and("bizmodel", "=", bizModelId);
        ARptExportHandler exportHandler = getExportHandler(variableType);
        List<Map<String, Object>> allRowData = readData(formKey, qFilter, exportHandler);
        allData.put(variableType.getNumber(), allRowData);
    }

    //
    // 读取某类数据
    //
    private List<Map<String, Object>> readData(String formKey, QFilter qFilter, ARptExportHandler exportHandler) {

        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(formKey);
        // The column layout comes from the entity metadata, minus the fields the handler asks to
        // ignore; the other options are passed as fixed literals.
        BillColGroup colConfig = BillImpExpUtils.getColConfig(formKey, entityType, true, null, false, false, exportHandler.getIgnoreFields());
        return readData(colConfig, qFilter, exportHandler);
    }

    //
    // 获得数据处理器
    //
    private ARptExportHandler getExportHandler(VariableTypeEnum variableType) {
        ARptExportHandler handler;
        VarExportContext varExportContext = CommonUtils.getVarExportContext();
        // Parameter, and any type not listed, falls to the default ARptVarExportHandler.
        switch (variableType)
        {
            case Function:
                handler = new FunctionExportHandler(varExportContext);
                break;
            case Combination:
                handler = new CombinationExportHandler(varExportContext);
                break;
            case Condition:
                handler = new ConditionExportHandler(varExportContext);
                break;
            default:
                handler = new ARptVarExportHandler(varExportContext);
                break;
        }

        return handler;
    }

    //
    // 通过过滤条件，查询数据
    //
    private List<Map<String, Object>> readData(BillColGroup colGroup, QFilter filter, ARptExportHandler exportHandler) {

        DynamicObject[] objects = ImportAndExportUtil.loadObjs(colGroup, filter);

        List<Map<String, Object>> rowsData = new LinkedList<Map<String, Object>>();
        for (DynamicObject obj : objects) {
            Map<String, Object> rowData = selObjData(colGroup, obj);
            // selOtherInfo can add per-row data that the column layout did not capture, while
            // handleData below runs once over the complete list, so it can act across rows.
            exportHandler.selOtherInfo(obj, rowData);
            rowsData.add(rowData);
        }

        exportHandler.handleData(rowsData);

        return rowsData;
    }

    //
    // 根据colGroup，查询出该DynamicObject中的数据（含分录）
    //
    private Map<String, Object> selObjData(BillColGroup colGroup, DynamicObject obj)
    {
        // Only non-null base values are written, so a missing key stands for a null field.
        Map<String, Object> row = new HashMap<>(16);
        colGroup.getBaseCols().values().forEach(col -> {
            Object val = col.getVal(obj);
            if (val != null)
            {
                // A Pair value is reduced to its p1 member before it is stored under the column's
                // real key.
                if (val instanceof Pair)
                    val = ( (Pair)val).p1;
                row.put(col.getRealKey(), val);
            }
        });

        // Each child entry group is converted by recursing with that group as the layout, so
        // nested entries of any depth become lists of maps under their group key; an empty
        // collection adds no key.
        colGroup.getChildEntrys().values().forEach(group -> {
            DynamicObjectCollection objectCollection = obj.getDynamicObjectCollection(group.getGroupKey());
            if (CollectionUtils.isNotEmpty(objectCollection)) {
                List<Map<String, Object>> entryRowsData = new LinkedList<>();
                for(DynamicObject object : objectCollection) {
                    entryRowsData.add(selObjData(group, object));
                }
                row.put(group.getGroupKey(), entryRowsData);
            }
        });

        return row;
    }

    private void replaceRefData(List<Map<String, Object>> rowsData) {
    }

    private Map<Long, String> readIdNumberMap(String entryFormKey, Set<Long> ids) {
        return null;
    }

    private void addLog() {

    }
}
