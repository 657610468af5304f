/*
 * Builds and maintains the data-copy setup that moves data between tables on the "epm" database
 * route and integration schemas. It also resolves the query conditions and member views that
 * integration schemes run with. For input plans, createPlan derives a storage table from a source
 * schema, registers that table as a metadata schema through the remote syncMetaData service, then
 * saves a data copy mapping and a manual trigger. createOutPlan runs the same chain in reverse: it
 * builds the table from the target schema and registers it as the source. Table names are kept per
 * scheme in eb_integration_router rows, so later calls reuse or rebuild the same table. The static
 * helpers read eb_integration and eb_integration_query records to expand member ids into member
 * records, collect per-dimension view ids, and report schemes whose views or required Account and
 * BudgetPeriod ranges clash with a given filter.
 */
package kd.epm.eb.business.dataintegration.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.dataintegration.entity.DataIntegrationDimMap;
import kd.epm.eb.business.dataintegration.entity.DataIntegrationMemberPojo;
import kd.epm.eb.business.dataintegration.entity.DataIntegrationPlan;
import kd.epm.eb.business.dataintegration.entity.DataIntegrationQCondition;
import kd.epm.eb.business.dataintegration.entity.DataIntegrationQuery;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.dataintegration.DataIntegrationGetValType;
import kd.epm.eb.common.dataintegration.DataIntegrationType;
import kd.epm.eb.common.dataintegration.IntegrationSchemeType;
import kd.epm.eb.common.ebcommon.common.util.ObjectSerialUtil;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.base.ObjUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 集成方案管理
 *
 */
public class DataIntegrationService {

    /**
     * Shared by the instance methods and the static checks; it records table drops at warn level
     * and the view comparison at info level.
     */
    private static final Log log = LogFactory.getLog(DataIntegrationService.class);

    /** 线程安全单例 - 内部类*/
    private static class InnerClass {
        /**
         * The holder class is only initialised on the first getInstance call, and the JVM runs
         * class initialisation once, so every caller gets this same instance without locking.
         */
        private static DataIntegrationService instance = new DataIntegrationService();
    }

    public static DataIntegrationService getInstance() {
        return InnerClass.instance;
    }

    /**
     * Private, so getInstance is the only way to obtain the service; the class has no instance
     * fields, so the one instance carries no per-call state.
     */
    private DataIntegrationService() {
    }

    /**
     * 创建输出方案
     * @param schemeId 方案ID
     * @param modelId 模型ID
     * @param datasetId 数据集ID
     * @param srcDsId 来源数据源ID
     * @param tarId 目标集成对象ID
     * @param dimMaperList 维度映射
     * @param metricField 指标字段
     * @param pkField 主键字段
     * @return 同步计划
     */
    public DataIntegrationPlan createOutPlan(Long schemeId, Long modelId, Long datasetId, Long srcDsId, Long tarId,
                                             DynamicObjectCollection dimMaperList,String metricField,String pkField) {
        // Output chain: the target schema decides the table columns, the table is registered as a
        // new source schema, and the data copy plus trigger link the two. The returned plan
        // carries the source, target and trigger ids plus the table name.
        DynamicObject tarObj = BusinessDataServiceHelper.loadSingle(tarId, "isc_metadata_schema");
        String tarType = tarObj.getString("type");
        // A SERVICE target stops here, before any table, metadata or data copy is created; callers
        // receive the plan built by the no-argument constructor.
        if("SERVICE".equalsIgnoreCase(tarType)){
            // 服务类型的目标，不创建同步
            return new DataIntegrationPlan();
        }
        // Reuses the scheme's table from eb_integration_router when its columns still cover the
        // target properties; otherwise it builds the table again.
        String tableName = createTableByTarobj(modelId, datasetId, schemeId, tarObj);
        // 注册元数据

        DynamicObject iscDs = BusinessDataServiceHelper.loadSingle(srcDsId, "isc_data_source");
        // Registers the table, qualified with the "@epm" suffix, as a TABLE schema under the
        // source data source's number; the returned id is then loaded as an isc_metadata_schema
        // record.
        Long srcId = (Long) DispatchServiceHelper.invokeBizService("isc", "iscb", "ISCDataCopyService", "syncMetaData",
                new Object[]{iscDs.getString("number"), "TABLE", tableName + "@epm"});
        DynamicObject srcObj = BusinessDataServiceHelper.loadSingle(srcId, "isc_metadata_schema");
        // Mapping rows are built from the dimension map, metric field and key field, not from the
        // properties of the schema that was just registered.
        DynamicObject dataCopy = createOutDataCopy(srcObj,tarObj, schemeId,tableName,dimMaperList,metricField,pkField);

        // 创建触发计划
        DynamicObject trigger = createOutTrigger(dataCopy);
        // The trigger id here comes from createOutTrigger's hash of the data copy number, not from
        // the scheme id.
        return new DataIntegrationPlan(srcObj.getLong("id"), tarObj.getLong("id"), trigger.getLong("id"), tableName);
    }

    /**
     * 通过Target创建表
     * @param modelId 模型ID
     * @param datasetId 数据集ID
     * @param schemeId 方案ID
     * @param tarObj 目标集成对象
     * @return 表名
     */
    private String createTableByTarobj(long modelId, Long datasetId, Long schemeId, DynamicObject tarObj) {
        // Empty until the router lookup or the timestamp fallback fills it; StringUtils.isBlank
        // below treats both null and "" as missing.
        String tableName = "";

        // The router stores the target schema id as text here, while creatTargetTable stores the
        // source schema number in the same field.
        String routeSource = tarObj.get("id")+"";
        // 创建数据表
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("scheme","=",schemeId);
        // One router row per scheme is read; its table column holds the name chosen on an earlier
        // run.
        DynamicObject dyRouter = QueryServiceHelper.queryOne("eb_integration_router", "id,modelid,datasetid,source,table", qfBuilder.toArrays());
        if (dyRouter != null) {
            tableName = dyRouter.getString("table");
        }
        if(StringUtils.isBlank(tableName)){
            // The fallback name is t_eb_tmp_ followed by the current epoch-millisecond count.
            tableName = "t_eb_tmp_"+System.currentTimeMillis();
        }
        DBRoute epm = DBRoute.of("epm");
        // The existence check chooses between reuse, drop-and-rebuild or first creation, and only
        // first creation writes a router row.
        boolean exitsTable = DB.exitsTable(epm, tableName);
        if(exitsTable){
            //判断表中的属性有没有变化，有则需要删除重新创建。
            DynamicObjectCollection properties = tarObj.getDynamicObjectCollection("prop_entryentity");
            List<String> columnNames = DB.getColumnNames(epm, tableName);
            boolean match=true;
            // Each target property needs a column named "f" plus prop_name, compared
            // case-insensitively; extra table columns are ignored. Example: properties org and
            // amount against columns FORG, FAMOUNT and FNOTE all match, so the table is returned.
            // Adding a property currency leaves fcurrency unmatched, and the loop stops at that
            // property.
            for (DynamicObject prop : properties) {
                String propName = "f" + prop.getString("prop_name");
                match = columnNames.stream().anyMatch(e -> e.equalsIgnoreCase(propName));
                if(!match){
                    match=false;
                    break;
                }
            }
            //如果不匹配，直接删除表
            if(!match){
                // Dropping discards any rows already in the table; the same name is then rebuilt
                // from the current properties.
                DB.execute(epm,"drop table "+tableName);
                log.warn("createDatasetTable-drop table"+tableName);
            }else {
                return tableName;
            }
        }
        // Reached for a new name or after a drop, so at this point the table is built from the
        // current target properties.
        createTableByTarobj(tableName, tarObj);
        // After a drop, the name came from the router row, which still holds it, so only a table
        // that did not exist gets a new row.
        if(!exitsTable){
            // 建立表-数据集-模型的关联路由
            DynamicObject newrouter = BusinessDataServiceHelper.newDynamicObject("eb_integration_router");
            newrouter.set("modelid", modelId);
            newrouter.set("datasetid", datasetId);
            newrouter.set("source", routeSource);
            newrouter.set("table", tableName);
            newrouter.set("scheme", schemeId);
            SaveServiceHelper.save(new DynamicObject[] { newrouter });
        }
        return tableName;
    }

    /**
     * 创建同步计划
     *
     * @param diId     方案ID
     * @param modelId  模型Id
     * @param datasetId 数据集ID
     * @param srcId    源数据ID
     * @param tarDsId  目标数据源ID
     * @return 同步计划
     */
    public DataIntegrationPlan createPlan(long diId, long modelId, long datasetId, Long srcId, Long tarDsId) {
        // Input chain: the source schema shapes the table, the table is registered under the
        // target data source as the target schema, and a data copy and trigger keyed by the scheme
        // id link the two.
        DynamicObject src = BusinessDataServiceHelper.loadSingle(srcId, "isc_metadata_schema");
        // Uses the same reuse-or-rebuild logic as the output path, but driven by the source
        // schema's properties.
        String tableName = creatTargetTable(modelId, datasetId, diId, src);
        // 注册元数据
        DynamicObject iscDs = BusinessDataServiceHelper.loadSingle(tarDsId, "isc_data_source");
        // Same registration call as in createOutPlan, except that here the table becomes the
        // target schema.
        Long tarId = (Long) DispatchServiceHelper.invokeBizService("isc", "iscb", "ISCDataCopyService", "syncMetaData",
                new Object[]{iscDs.getString("number"), "TABLE", tableName + "@epm"});
        DynamicObject tar = BusinessDataServiceHelper.loadSingle(tarId, "isc_metadata_schema");
        // Each source property is copied into a table column named "f" plus prop_name.
        DynamicObject dataCopy = createDataCopy(diId, src, tar);
        // 创建触发计划
        DynamicObject trigger = createTrigger(diId, dataCopy);
        return new DataIntegrationPlan(src.getLong("id"), tar.getLong("id"), trigger.getLong("id"), tableName);
    }

    /**
     * 创建触发计划，用于触发集成作业。
     *
     * <ul>
     *     <li>触发计划id与入参diId一致
     *     <li>状态为C，触发类型为manual，即人工触发。
     *     <li>数据复制为入参
     *     <li>编号=diId@epm
     *     <li>名称=苍穹预算-diId
     *     <li>无需追踪
     *     <li>启用
     *     <li>创建人为当前用户，创建时间为当前时间
     * </ul>
     *
     * @param diId 方案ID
     * @param dataCopy 数据复制
     * @return 触发计划
     */
    private DynamicObject createTrigger(long diId, DynamicObject dataCopy) {
        // 清除旧的设置
        QFBuilder qfBuilder = new QFBuilder();
        // Deleting the old trigger first lets the new one reuse diId as its id, so repeated calls
        // for one scheme leave a single trigger under that id.
        qfBuilder.add("id", "=", diId);
        DeleteServiceHelper.delete("isc_data_copy_trigger", qfBuilder.toArrays());

        DynamicObject tr = BusinessDataServiceHelper.newDynamicObject("isc_data_copy_trigger");
        tr.set("id", diId);
        tr.set("trigger_type", "manual");
        tr.set("data_copy", dataCopy);
        tr.set("number", diId + "@epm");
        // The name is a localised format with the scheme id filling %1; createDataCopy uses the
        // same key, so copy and trigger share a name.
        tr.set("name", ResManager.loadResFormat("苍穹预算-%1", "DataIntegrationService_1", "epm-eb-business", diId));
        tr.set("trace_all", Boolean.FALSE);
        tr.set("enable", 1);
        tr.set("creator", UserUtils.getUserId());
        tr.set("createtime", new Timestamp(System.currentTimeMillis()));
        tr.set("status", "C");

        // 添加动作
        MainEntityType mainEntity = (MainEntityType) tr.getDataEntityType();
        // Handler rows are built from the entry type looked up on the trigger's own metadata, so
        // their fields match the event_handlers entry.
        EntityType entryType = mainEntity.getAllEntities().get("event_handlers");
        DynamicObjectCollection items = tr.getDynamicObjectCollection("event_handlers");
        DynamicObject item = new DynamicObject(entryType);
        // When the data-copy task succeeds, the handler routes to successCallback of
        // IntegrationStartupCallbackService through the msvc address.
        item.set("datacopy_event", "OnTaskSuccess");
        item.set("target_consumer", "TargetSystem");
        item.set("event_handler", "msvc://epm.eb.IntegrationStartupCallbackService.successCallback");
        items.add(item);
        SaveServiceHelper.save(new DynamicObject[]{tr});
        return tr;
    }


    /**
     * Output triggers are keyed by the int hashCode of the data copy number, so the same number
     * always yields the same id. A trigger already stored under that id is returned as loaded,
     * without being pointed at the given data copy again.
     */
    private DynamicObject createOutTrigger(DynamicObject dataCopy) {
        String dataCopyNumber = dataCopy.getString("number");
        int id = dataCopyNumber.hashCode();
        if (QueryServiceHelper.exists("isc_data_copy_trigger", id)) {
            return BusinessDataServiceHelper.loadSingle(id, "isc_data_copy_trigger");
        }
        // Unlike createTrigger, no event handler rows and no status are set here, and both number
        // and name reuse the data copy number.
        DynamicObject tr = BusinessDataServiceHelper.newDynamicObject("isc_data_copy_trigger");
        tr.set("id", id);
        tr.set("trigger_type", "manual");
        tr.set("data_copy", dataCopy);
        tr.set("number", dataCopy.getString("number"));
        tr.set("name", dataCopy.getString("number"));
        tr.set("trace_all", Boolean.FALSE);
        tr.set("enable", 1);
        tr.set("creator", UserUtils.getUserId());
        tr.set("createtime", new Timestamp(System.currentTimeMillis()));

        SaveServiceHelper.save(new DynamicObject[]{tr});
        return tr;
    }

    /**
     * 创建数据复制
     *
     * @param diId 方案ID
     * @param src  来源对象
     * @param tar  目标对象
     * @return 数据复制
     */
    private DynamicObject createDataCopy(long diId, DynamicObject src, DynamicObject tar) {
        // 删除上一次的设置
        QFBuilder qfBuilder = new QFBuilder();
        // Deleting the previous data copy keyed by diId lets the new one take the same id, so a
        // scheme keeps a single copy definition.
        qfBuilder.add("id", "=", diId);
        DeleteServiceHelper.delete("isc_data_copy", qfBuilder.toArrays());

        DynamicObject dc = BusinessDataServiceHelper.newDynamicObject("isc_data_copy");
        dc.set("id", diId);
        dc.set("status", "C");
        dc.set("source_schema", src);
        // The data source and data target links come from each schema's group field, so they
        // follow whichever schemas were passed in.
        dc.set("data_source", src.get("group"));
        dc.set("target_schema", tar);
        dc.set("data_target", tar.get("group"));
        dc.set("mode", "BreakOnError");
        dc.set("number", diId + "@epm");
        dc.set("name", ResManager.loadResFormat("苍穹预算-%1", "DataIntegrationService_1", "epm-eb-business", diId));
        dc.set("proxy_user", "#{creator}");
        dc.set("creator", UserUtils.getUserId());
        dc.set("createtime", new Timestamp(System.currentTimeMillis()));
        dc.set("modifier", UserUtils.getUserId());
        dc.set("modifytime", new Timestamp(System.currentTimeMillis()));

        MainEntityType mainEntity = (MainEntityType) dc.getDataEntityType();
        EntityType entryType = mainEntity.getAllEntities().get("mapping_entries");
        DynamicObjectCollection items = dc.getDynamicObjectCollection("mapping_entries");

        // One mapping per source property: source column prop_name, target column "f" plus
        // prop_name, and candidate_key taken from the property's primary key flag. For example,
        // property amount maps to famount.
        DynamicObjectCollection properties = src.getDynamicObjectCollection("prop_entryentity");
        for (DynamicObject prop : properties) {
            DynamicObject item = new DynamicObject(entryType);
            item.set("mapping_tar_column", "f" + prop.getString("prop_name"));
            boolean isPrimaryKey = prop.getBoolean("is_primary_key");
            item.set("candidate_key", isPrimaryKey);
            item.set("mapping_src_column", prop.getString("prop_name"));
            items.add(item);
        }
        SaveServiceHelper.save(new DynamicObject[]{dc});
        return dc;
    }

    /**
     * 创建数据复制
     *
     * @param tar  目标对象
     * @return 数据复制
     */
    private DynamicObject createOutDataCopy(DynamicObject src,DynamicObject tar, Long schemeId, String tableName,
                                            DynamicObjectCollection dimMaperList,String metricField,String pkField) {
        // The target number only feeds the number and name of a newly created copy.
        String tarNumber = tar.getString("number");
        // The data copy id equals schemeId, so an existing copy is updated in place. Only its
        // schemas and data source and target links change; number, name, mode and audit fields
        // keep their first saved values.
        boolean exists = QueryServiceHelper.exists("isc_data_copy", schemeId);
        DynamicObject dc = null;
        if(exists){
            dc = BusinessDataServiceHelper.loadSingle(schemeId, "isc_data_copy");
            dc.set("source_schema", src);
            dc.set("data_source", src.get("group"));
            dc.set("target_schema", tar);
            dc.set("data_target", tar.get("group"));
        }else {
            dc = BusinessDataServiceHelper.newDynamicObject("isc_data_copy");
            dc.set("id", schemeId);
            dc.set("status", "C");
            dc.set("source_schema", src);
            dc.set("data_source", src.get("group"));
            dc.set("target_schema", tar);
            dc.set("data_target", tar.get("group"));
            dc.set("mode", "BreakOnError");
            dc.set("number", tableName+"_"+tarNumber);
            dc.set("name", ResManager.loadResFormat("苍穹预算-%1", "DataIntegrationService_1", "epm-eb-business", tableName+"_"+tarNumber));
            dc.set("proxy_user", "#{creator}");
            dc.set("creator", UserUtils.getUserId());
            dc.set("createtime", new Timestamp(System.currentTimeMillis()));
            dc.set("modifier", UserUtils.getUserId());
            dc.set("modifytime", new Timestamp(System.currentTimeMillis()));
        }

        MainEntityType mainEntity = (MainEntityType) dc.getDataEntityType();
        EntityType entryType = mainEntity.getAllEntities().get("mapping_entries");
        DynamicObjectCollection items = dc.getDynamicObjectCollection("mapping_entries");
        // Mapping rows are cleared and rebuilt on each call, so the saved mapping follows the
        // current dimension map, metric field and key field.
        items.clear();
        // Each dimension maps from the table column "f" plus the lower-cased target name to the
        // target name itself; for example, dimtarget Entity maps fentity to Entity.
        for(DynamicObject dimMaper:dimMaperList){
            DynamicObject item = new DynamicObject(entryType);
            item.set("mapping_tar_column", dimMaper.getString("dimtarget"));
            item.set("mapping_src_column", "f"+dimMaper.getString("dimtarget").toLowerCase());
            items.add(item);
        }
        //添加指标字段映射
        DynamicObject metricItem = new DynamicObject(entryType);
        metricItem.set("mapping_tar_column", metricField);
        metricItem.set("mapping_src_column", "f"+metricField.toLowerCase());
        items.add(metricItem);
        //如果目标是表或实体，添加主键映射
        String tarType = tar.getString("type");
        // Only TABLE and ENTITY targets get a key mapping; copies to other target types are saved
        // with dimension and metric rows alone.
        if("TABLE".equalsIgnoreCase(tarType) || "ENTITY".equalsIgnoreCase(tarType)){
            DynamicObjectCollection properties = tar.getDynamicObjectCollection("prop_entryentity");
            // The target's own key property is only checked for presence, and the mapping itself
            // uses pkField, marked as candidate key. A table or entity target without any key
            // property raises a business exception before the copy is saved.
            Optional<DynamicObject> pkObj = properties.stream().filter(e -> e.getBoolean("is_primary_key")).findFirst();
            if (pkObj.isPresent()) {
                DynamicObject item = new DynamicObject(entryType);
                item.set("mapping_tar_column", pkField);
                item.set("candidate_key", true);
                item.set("mapping_src_column", "f"+pkField.toLowerCase());
                items.add(item);
            } else {
                throw new KDBizException(ResManager.loadKDString("目标集成对象未设置主键。", "DataIntegrationService_2", "epm-eb-business"));
            }
        }
        SaveServiceHelper.save(new DynamicObject[]{dc});
        return dc;
    }

    /**
     * 创建临时存储表
     *
     * @param modelId 模型ID
     * @param datasetId 数据集ID
     * @param src 来源对象
     * @return 表名
     */
    private String creatTargetTable(long modelId, long datasetId, long schemeId, DynamicObject src) {
        String tableName = "";
        // The source schema number is later written to the router's source field.
        String number = src.getString("number");
        // 创建数据表
        QFBuilder qfBuilder = new QFBuilder();
        // Router rows are looked up by scheme, so each scheme returns to the table from its
        // earlier run.
        qfBuilder.add("scheme","=",schemeId);
        DynamicObject dyRouter = QueryServiceHelper.queryOne("eb_integration_router", "id,modelid,datasetid,source,table", qfBuilder.toArrays());
        if (dyRouter != null) {
            tableName = dyRouter.getString("table");
        }
        // 如果已经存在需要判断字段是否一致，不一致需要删除重新创建
        DBRoute epm = DBRoute.of("epm");
        // A stored name leads to a column check; no stored name leads to a fresh timestamped
        // table.
        if (StringUtils.isNotBlank(tableName)) {
            List<String> columnNames = DB.getColumnNames(epm, tableName);

            // 判断字段是否全部一致
            DynamicObjectCollection properties = src.getDynamicObjectCollection("prop_entryentity");
            Boolean isChange = Boolean.FALSE;
            // Each source property must have a column "f" plus prop_name, compared
            // case-insensitively. The loop does not stop at the first gap, but any single gap
            // marks a change; extra table columns do not count.
            for (DynamicObject prop : properties) {
                String fieldName = "f" + prop.getString("prop_name");
                if (columnNames.stream().anyMatch(e -> e.equalsIgnoreCase(fieldName))) {
                    continue;
                }
                isChange = Boolean.TRUE;
            }
            // With all columns present, the stored table is returned and no router row is written.
            if (!isChange) {
                return tableName;
            }
            // The drop runs only if a table with the stored name is actually present.
            if (DB.exitsTable(epm, tableName)) {
                DB.execute(epm, "drop table " + tableName);
                log.warn("creatTargetTable-drop table" + tableName);
            }
        } else {
            tableName = "t_eb_tmp_" + System.currentTimeMillis();
        }
        // Builds the table, then writes a router row both for a rebuilt table and for a brand-new
        // one.
        createTable(src, tableName);
        // 建立表-数据集-模型的关联路由
        DynamicObject newrouter = BusinessDataServiceHelper.newDynamicObject("eb_integration_router");
        newrouter.set("modelid", modelId);
        newrouter.set("datasetid", datasetId);
        newrouter.set("source", number);
        newrouter.set("table", tableName);
        newrouter.set("scheme", schemeId);
        SaveServiceHelper.save(new DynamicObject[] { newrouter });
        return tableName;
    }

    private void createTable(DynamicObject src, String tableName) {
        // Builds a CREATE TABLE statement with one column per source property, named "f" plus
        // prop_name, with the type passed through transformFileType, and runs it on the epm route.
        // A missing or empty property list raises a business exception before any DDL runs.
        DBRoute epm = DBRoute.of("epm");

        // 按来源对象，通过传统创建表方式创建表
        DynamicObjectCollection properties = src.getDynamicObjectCollection("prop_entryentity");
        if (properties == null || properties.size() < 1) {
            throw new KDBizException(
                    ResManager.loadKDString("源对象属性为空，请选择其它集成对象", "DataIntegrationService_3", "epm-eb-business"));
        }
        List<String> pkColumns = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        sb.append(" create table ").append(tableName).append(" (");
        for (DynamicObject prop : properties) {
            String propName = "f" + prop.getString("prop_name");
            prop.getString("prop_label");
            String dataType = prop.getString("data_type");

            boolean isPrimaryKey = prop.getBoolean("is_primary_key");
            // Every property flagged as primary key joins one key constraint.
            if (isPrimaryKey) {
                pkColumns.add(propName);
            }
            // Each column is followed by " ,", so the statement can end either with a key
            // constraint after that comma or with the last comma cut off. Example: key id of type
            // decimal(19,0) and amt of type decimal(23,10) give " create table T ( fid bigint ,
            // famt decimal(23,10) , constraint pk_T primary key(fid) )".
            sb.append(" ").append(propName).append(" ").append(transformFileType(dataType));
            sb.append(" ,");
        }
        String ddl = sb.toString();
        if (!pkColumns.isEmpty()) {
            ddl = ddl + " constraint pk_" + tableName + " primary key(" + String.join(",", pkColumns) + ") ";
        } else {
            // Without key columns, the text up to the last comma is kept, e.g. " create table T (
            // fid bigint , famt decimal(23,10) ", and the closing ")" is added next.
            ddl = StringUtils.substring(ddl, 0, ddl.lastIndexOf(","));
        }
        ddl += ")";
        DB.execute(epm, ddl);
    }

    private void createTableByTarobj(String tableName, DynamicObject tarObj) {
        // Uses the same DDL assembly as createTable, but from the target schema's properties and
        // without the empty-list check.
        StringBuilder sb = new StringBuilder();
        sb.append(" create table ").append(tableName).append(" (");
        List<String> pkColumns = new ArrayList<>();
        // 按目标对象，通过传统创建表方式创建表
        DynamicObjectCollection properties = tarObj.getDynamicObjectCollection("prop_entryentity");
        for (DynamicObject prop : properties) {
            String propName = "f" + prop.getString("prop_name");
            String dataType = prop.getString("data_type");

            boolean isPrimaryKey = prop.getBoolean("is_primary_key");
            if (isPrimaryKey) {
                pkColumns.add(propName);
            }
            sb.append(" ").append(propName).append(" ").append(transformFileType(dataType));
            sb.append(" ,");
        }
        String ddl = sb.toString();
        if (!pkColumns.isEmpty()) {
            ddl = ddl + " constraint pk_" + tableName + " primary key(" + String.join(",", pkColumns) + ") ";
        } else {
            ddl = StringUtils.substring(ddl, 0, ddl.lastIndexOf(","));
        }
        ddl += ")";
        DBRoute epm = DBRoute.of("epm");
        DB.execute(epm, ddl);
    }


    /**
     * 类型转换
     *
     * @param dataType 来源数据类型
     * @return 建表用的数据类型
     */
    private String transformFileType(String dataType) {
        // Checks run in order, and the first two are substring matches. Any type containing
        // decimal(19,0) becomes bigint and any containing decimal(10,0) becomes int. Only the
        // exact word date, in any case, becomes datetime, and anything else, such as varchar(100),
        // passes through unchanged.
        if (StringUtils.containsIgnoreCase(dataType, "decimal(19,0)")) {
            dataType = "bigint";
        } else if (StringUtils.containsIgnoreCase(dataType, "decimal(10,0)")) {
            dataType = "int";
        } else if (StringUtils.equalsIgnoreCase(dataType, "date")) {
            dataType = "datetime";
        }
        return dataType;
    }



    public static List<DataIntegrationQCondition> getDataIntegrationQueryMap(Collection<Long> queryIds,
                                                                             boolean filterSchedule) {
        // The two-argument form leaves the default-display filter off.
        return getDataIntegrationQueryMap(queryIds, filterSchedule, false);
    }

    public static List<DataIntegrationQCondition> getDataIntegrationQueryMap(Collection<Long> queryIds,
                                                                             boolean filterSchedule, boolean filterDefault) {
        // The flags only narrow the id list: schedulestatus must be "1" when filterSchedule is
        // set, and defaultshowstatus must be true when filterDefault is set.
        QFilter qFilter = new QFilter("id", "in", queryIds);
        if (filterSchedule) {
            qFilter.and("schedulestatus", "=", "1");
        }
        if (filterDefault) {
            qFilter.and("defaultshowstatus", "=", true);
        }
        List<DataIntegrationQCondition> result = new ArrayList<>(queryIds.size());
        // modelid is read through the business model's model reference so that each row can open
        // its model cache.
        DynamicObjectCollection objs = QueryServiceHelper.query("eb_integration_query",
                "number,queryjson,isdeletedata,schedulestatus,defaultshowstatus,datasetid,bizmodelid," +
                        "bizmodelid.model as modelid",
                qFilter.toArray());
        objs.forEach(obj -> {
            DataIntegrationQCondition condition = DataIntegrationQCondition.of(obj);
            // Passing a null view map makes the list builder look up the views for the row's
            // business model.
            condition.setQueryList(getDataIntegrationQueryList(obj,
                    ModelCacheContext.getOrCreate(obj.getLong("modelid")), null));
            result.add(condition);
        });
        return result;
    }
    public static List<DataIntegrationQuery> getDataIntegrationQueryList(DynamicObject queryObj,
                                                                         IModelCacheHelper modelCacheHelper,
                                                                         Map<String, Long> viewMap) {
        // Returns an empty list when the row is null or its queryjson parses to null, so callers
        // always receive a list.
        List<DataIntegrationQuery> result = null;
        if (queryObj != null) {
            if (viewMap == null) {
                // A null view map is filled from the model cache by business model id; a supplied
                // map is used as given.
                viewMap = modelCacheHelper.getViewsByBusModel(queryObj.getLong("bizmodelid"));
            }
            String queryJsonString = queryObj.getString("queryjson");
            result = JSON.parseArray(queryJsonString, DataIntegrationQuery.class);

            if (result != null) {
                result = getDataIntegrationQueryList(result, modelCacheHelper, viewMap);
            }
        }
        if (result == null) {
            result = new ArrayList<>(16);
        }

        return result;
    }
    /**
     * 将仅有 memberIds 的查询条件转换为成员集合（成员ID+编码）
     *
     * @param dataIntegrationQueryList 查询条件
     * @return 转换后的查询条件
     */
    public static List<DataIntegrationQuery> getDataIntegrationQueryList(List<DataIntegrationQuery> dataIntegrationQueryList,
                                                                         IModelCacheHelper imodelCacheHelper, Map<String, Long> viewMap) {
        // Returns a new list holding the same query objects, which are changed in place. A query
        // is skipped if it already has member records or has no member ids. Otherwise each id
        // becomes a record with the query's dimension number, scope RangeEnum.ONLY as a string,
        // and the member number read from the model cache; memberIds is then set to null. Example:
        // dimension Entity with ids 101 and 102 yields two records and no ids.
        List<DataIntegrationQuery> newDataIntegrationQueryList = new ArrayList<>(16);
        for (DataIntegrationQuery dataIntegrationQuery : dataIntegrationQueryList) {
            newDataIntegrationQueryList.add(dataIntegrationQuery);
            List<DataIntegrationMemberPojo> dataIntegrationMemberPojoList = dataIntegrationQuery.getDataIntegrationMemberPojoList();
            if (CollectionUtils.isNotEmpty(dataIntegrationMemberPojoList)) {
                continue;
            }
            List<Long> memberIdLongList = dataIntegrationQuery.getMemberIds();
            if (CollectionUtils.isEmpty(memberIdLongList)) {
                continue;
            }
            if (dataIntegrationMemberPojoList == null) {
                dataIntegrationMemberPojoList = new ArrayList<>(16);
            }
            for (Long memberIdLong : memberIdLongList) {
                DataIntegrationMemberPojo dataIntegrationMemberPojo = new DataIntegrationMemberPojo();
                dataIntegrationMemberPojo.setMemberIdLong(memberIdLong);
                dataIntegrationMemberPojo.setDimensionNumberString(dataIntegrationQuery.getDimNumber());
                dataIntegrationMemberPojo.setScopeString(ObjUtils.getString(RangeEnum.ONLY.getIndex()));
                // The view passed to the cache is whatever viewMap holds for the dimension, which
                // is null when the map has no entry for it.
                Member member = imodelCacheHelper.getMember(dataIntegrationMemberPojo.getDimensionNumberString(), viewMap.get(dataIntegrationMemberPojo.getDimensionNumberString()), memberIdLong);
                dataIntegrationMemberPojo.setMemberNumberString(member.getNumber());
                dataIntegrationMemberPojoList.add(dataIntegrationMemberPojo);
            }
            dataIntegrationQuery.setMemberIds(null);
            dataIntegrationQuery.setDataIntegrationMemberPojoList(dataIntegrationMemberPojoList);
        }
        return newDataIntegrationQueryList;
    }


    /**
     *   获取 eb_integration 单据(集成方案)的维度与 eb_integration_map 映射的视图
     * @param schemeIds 方案ID
     * @return 方案ID -> (维度编码 -> 视图ID)
     */
    public static Map<Long, Map<String, Long>> getDataIntegrationSchemeViewMap(Set<Long> schemeIds, Map<Long, Map<String, Long>> mapCache) {

        // The result holds only schemes with at least one view; a scheme whose reader finds none
        // is left out rather than mapped to an empty map.
        Map<Long, Map<String, Long>> result = new HashMap<>(16);
        if (CollectionUtils.isEmpty(schemeIds)) {
            return result;
        }

        // 批量加载全部方案，按具体类型解析映射视图
        DynamicObject[] load = BusinessDataServiceHelper.load(schemeIds.toArray(), EntityMetadataCache.getDataEntityType("eb_integration"));
        if (load != null) {
            for (DynamicObject dynamicObject : load) {
                // 查询缓存，若缓存存在-跳过
                long id = dynamicObject.getLong("id");
                // mapCache is only read here: a non-empty cached map is used instead of reading
                // the scheme, and newly read maps are not written back to it.
                Map<String, Long> cache = mapCache.get(id);
                if (cache != null && !cache.isEmpty()) {
                    result.put(id, cache);
                    continue;
                }

                String type = dynamicObject.getString("type");
                // Output schemes are read by readOutPutSchemeView. Other types dispatch on
                // schemetype: "1" goes to readCusSchemeViewMap, "2" to readGlSchemeViewMap and "3"
                // to readBcmSchemeViewMap, while any other value yields no entry.
                if ("output".equals(type)) {// 输出方案
                    Map<String, Long> viewMap = readOutPutSchemeView(dynamicObject);
                    if (!viewMap.isEmpty()) {
                        result.put(dynamicObject.getLong("id"), viewMap);
                    }
                } else {
                    Object schemetype = dynamicObject.get("schemetype");
                    if ("1".equals(schemetype)) {
                        Map<String, Long> viewMap = readCusSchemeViewMap(dynamicObject);
                        if (!viewMap.isEmpty()) {
                            result.put(dynamicObject.getLong("id"), viewMap);
                        }
                    } else if ("2".equals(schemetype)) {
                        Map<String, Long> viewMap = readGlSchemeViewMap(dynamicObject);
                        if (!viewMap.isEmpty()) {
                            result.put(dynamicObject.getLong("id"), viewMap);
                        }
                    } else if ("3".equals(schemetype)) {
                        Map<String, Long> viewMap = readBcmSchemeViewMap(dynamicObject);
                        if (!viewMap.isEmpty()) {
                            result.put(dynamicObject.getLong("id"), viewMap);
                        }
                    }
                }
            }
        }

        return result;
    }

    public static Map<String, Long> readOutPutSchemeView(DynamicObject dynamicObject) {
        // Maps each dimension, keyed by its dimsource number, to the view id stored under "view"
        // in the member map's sourcesysinfo JSON. Rows without a member map, dimensions not
        // fetched by condition, and views that IDUtils treats as null are skipped. Example:
        // dimsource Entity with a condition range and sourcesysinfo {"view":123} gives Entity ->
        // 123.
        DynamicObjectCollection interangeentry = dynamicObject.getDynamicObjectCollection("dimmapentity");
        Map<String, Long> result = new HashMap<>(16);
        if (CollectionUtils.isNotEmpty(interangeentry)) {
            String name = dynamicObject.getString("name");
            //1. 获取到所有取值方式为条件取值的维度,返回list
            Set<String> userSchemeDim = getRangeDimNum(dynamicObject);
            for (DynamicObject object : interangeentry) {
                DynamicObject bcmdimmemmap = object.getDynamicObject("dimmembmap");
                if (bcmdimmemmap == null) {
                    continue;
                }

                // 维度在 userSchemeDim中
                String bcmdimtarnumber = object.getString("dimsource");
                if (!userSchemeDim.contains(bcmdimtarnumber)) {
                    continue;
                }

                String info = bcmdimmemmap.getString("sourcesysinfo");
                if (StringUtils.isNotEmpty(info)) {
                    Map<String, Object> map = JSON.parseObject(info, Map.class);
                    if (map.containsKey("view") && IDUtils.isNotNull((IDUtils.toLong(map.get("view"))))) {
                        result.put(bcmdimtarnumber, IDUtils.toLong(map.get("view")));
                    }
                }
            }
        }
        return result;
    }


    public static Map<String, Long> readCusSchemeViewMap(DynamicObject dynamicObject) {
        // Follows the same walk as readOutPutSchemeView, but keys by dimtarget and reads
        // targetsysinfo instead of sourcesysinfo.
        DynamicObjectCollection interangeentry = dynamicObject.getDynamicObjectCollection("dimmapentity");
        Map<String, Long> result = new HashMap<>(16);
        if (CollectionUtils.isNotEmpty(interangeentry)) {
            //1. 获取到所有取值方式为条件取值的维度,返回list
            Set<String> userSchemeDim = getRangeDimNum(dynamicObject);
            for (DynamicObject object : interangeentry) {
                DynamicObject bcmdimmemmap = object.getDynamicObject("dimmembmap");
                if (bcmdimmemmap == null) {
                    continue;
                }
                // 维度在 userSchemeDim中
                String bcmdimtarnumber = object.getString("dimtarget");
                if (!userSchemeDim.contains(bcmdimtarnumber)) {
                    continue;
                }

                String info = bcmdimmemmap.getString("targetsysinfo");
                if (StringUtils.isNotEmpty(info)) {
                    Map<String, Object> map = JSON.parseObject(info, Map.class);
                    if (map.containsKey("view") && IDUtils.isNotNull((IDUtils.toLong(map.get("view"))))) {
                        result.put(bcmdimtarnumber, IDUtils.toLong(map.get("view")));
                    }
                }
            }
        }
        return result;
    }

    public static Map<String, Long> readGlSchemeViewMap(DynamicObject dynamicObject) {
        // Each dimmapscheme_entry row holds a JSON list of dimension maps. Each map whose target
        // dimension is condition-based and not in View.NoViewDimNums has its eb_integration_map
        // record loaded to read the view from targetsysinfo. One load runs per qualifying map, and
        // a later map for the same dimension overwrites an earlier one.
        DynamicObjectCollection dynamicObjects = dynamicObject.getDynamicObjectCollection("dimmapscheme_entry");
        Map<String, Long> result = new HashMap<>(16);
        if (CollectionUtils.isNotEmpty(dynamicObjects)) {
            //1. 获取到所有取值方式为条件取值的维度,返回list
            Set<String> userSchemeDim = getRangeDimNum(dynamicObject);
            for (DynamicObject object : dynamicObjects) {
                String dimMemMapJson = object.getString("dimmemmapjson");
                // Rows with null JSON are skipped; an empty string still goes to the parser.
                if (dimMemMapJson != null) {
                    List<DataIntegrationDimMap> dimMapList = ObjectSerialUtil.parseObject(dimMemMapJson, new TypeReference<List<DataIntegrationDimMap>>() {
                    });

                    for (DataIntegrationDimMap dataIntegrationDimMap : dimMapList) {
                        if (!userSchemeDim.contains(dataIntegrationDimMap.getDimtarget()) || View.NoViewDimNums.contains(dataIntegrationDimMap.getDimtarget())) {
                            continue;
                        }
                        DynamicObject integrationMap = BusinessDataServiceHelper.loadSingle("eb_integration_map",
                                "targetsysinfo", new QFilter[]{new QFilter("id", "=", dataIntegrationDimMap.getDimmembmapid())});

                        if (integrationMap != null) {
                            String info = integrationMap.getString("targetsysinfo");
                            if (StringUtils.isNotEmpty(info)) {
                                Map<String, Object> map = JSON.parseObject(info, Map.class);
                                if (map.containsKey("view")
                                        && IDUtils.isNotNull(IDUtils.toLong(map.get("view")))
                                        && IDUtils.isNotNull((IDUtils.toLong(map.get("view"))))) {
                                    result.put(dataIntegrationDimMap.getDimtarget(), IDUtils.toLong(map.get("view")));
                                }
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    public static Map<String, Long> readBcmSchemeViewMap(DynamicObject dynamicObject) {
        // Follows the same pattern as readCusSchemeViewMap, but over bcmdimmapentity rows, keyed
        // by bcmdimtarnumber and reading the targetsysinfo of bcmdimmemmap.
        DynamicObjectCollection interangeentry = dynamicObject.getDynamicObjectCollection("bcmdimmapentity");
        Map<String, Long> result = new HashMap<>(16);
        if (CollectionUtils.isNotEmpty(interangeentry)) {
            //1. 获取到所有取值方式为条件取值的维度,返回list
            Set<String> userSchemeDim = getRangeDimNum(dynamicObject);
            //读BCM系统的视图
            for (DynamicObject object : interangeentry) {
                DynamicObject bcmdimmemmap = object.getDynamicObject("bcmdimmemmap");
                if (bcmdimmemmap == null) {
                    continue;
                }
                // 维度在 userSchemeDim中
                String bcmdimtarnumber = object.getString("bcmdimtarnumber");
                if (!userSchemeDim.contains(bcmdimtarnumber)) {
                    continue;
                }

                String info = bcmdimmemmap.getString("targetsysinfo");
                if (StringUtils.isNotEmpty(info)) {
                    Map<String, Object> map = JSON.parseObject(info, Map.class);
                    if (map.containsKey("view") && IDUtils.isNotNull((IDUtils.toLong(map.get("view"))))) {
                        result.put(bcmdimtarnumber, IDUtils.toLong(map.get("view")));
                    }
                }
            }
        }
        return result;
    }


    /**
     * @param queryList 查询条件
     * @return 过滤条件中的视图
     */
    public static Map<String, Long> resolveFilterViewInfo(List<DataIntegrationQuery> queryList) {
        // Collects dimension number -> view id for queries whose view id IDUtils treats as
        // non-null; a dimension listed twice keeps the later view. A null or empty list gives an
        // empty map.
        Map<String, Long> result = new HashMap<>(16);
        if (CollectionUtils.isEmpty(queryList)) {
            return result;
        }
        for (DataIntegrationQuery dataIntegrationQuery : queryList) {
            if (IDUtils.isNotNull(dataIntegrationQuery.getViewId())) {
                result.put(dataIntegrationQuery.getDimNumber(), dataIntegrationQuery.getViewId());
            }
        }
        return result;
    }

    public static Set<String> getRangeDimNum(DynamicObject dynamicObject) {
        // Returns the rangedimnum values of interangeentry rows whose rangegetvalway equals the
        // CONDITION value, in their stored case; other rows are ignored.
        DynamicObjectCollection range = dynamicObject.getDynamicObjectCollection("interangeentry");
        Set<String> userSchemeDim = new HashSet<>(16);
        for (DynamicObject object : range) {
            if (DataIntegrationGetValType.CONDITION.getVal().equals(object.getString("rangegetvalway"))) {
                userSchemeDim.add(object.getString("rangedimnum"));
            }
        }
        return userSchemeDim;
    }

    public static Set<Long> getViewErrorScheme(Set<Long> schemeIds,
                                               Map<Long, Map<String, Long>> schemViewMap,
                                               List<DataIntegrationQuery> queryList) {
        // viewErrorScheme 只要有一个子方案就不可以
        Set<Long> viewErrorScheme = new HashSet<>(16);
        // A scheme is flagged when any dimension has both a scheme view and a filter view and the
        // two differ. Example: scheme 7 maps Entity -> 10; a filter Entity -> 11 flags it, Entity
        // -> 10 does not, and a filter without Entity does not. If either map is empty, no check
        // runs and the result is empty.
        Map<String, Long> filterViewInfo = DataIntegrationService.resolveFilterViewInfo(queryList);
        // 1 方案的视图为空 跳过
        // 2 过滤条件中的视图
        if (schemViewMap != null &&
                !schemViewMap.isEmpty() &&
                !filterViewInfo.isEmpty()
        ) {
            for (Long schemeId : schemeIds) {
                // Schemes absent from the view map, or mapped to an empty map, have no view
                // constraint and are not flagged.
                if (!schemViewMap.containsKey(schemeId)) {
                    continue;
                }
                Map<String, Long> schemeView = schemViewMap.get(schemeId);
                if (schemeView.isEmpty()) {
                    continue;
                }
                log.info("filterViewInfo:{} ,schemeView:{} ", filterViewInfo, schemeView);
                for (Map.Entry<String, Long> dimView : schemeView.entrySet()) {
                    Long filterView = filterViewInfo.get(dimView.getKey());
                    // 只有视图都不为空并且对不上 则不可执行
                    if (
                            IDUtils.isNotNull(filterView) &&
                                    IDUtils.isNotNull(dimView.getValue()) &&
                                    !IDUtils.equals(dimView.getValue(), filterView)
                    ) {
                        viewErrorScheme.add(schemeId);
                    }
                }
            }
        }
        log.info("viewErrorScheme:{}", viewErrorScheme);
        return viewErrorScheme;
    }

    /*
        这里只对输入方案做检查
     */
    public static Map<String, Object> checkAccountAndPeriod(Set<Long> schemeIds, List<DataIntegrationQuery> queryList) {
        // Looks only at input schemes. It pools the condition-based dimension numbers,
        // lower-cased, across all given schemes, then decides whether Account and BudgetPeriod
        // lack members in the filter; the result stays empty unless an error applies.
        Map<String, Object> result = new HashMap<>(16);
        if (CollectionUtils.isNotEmpty(schemeIds)) {
            Set<String> dimNumberSet = new HashSet<>(16);
            DataIntegrationQueryService.getInstance().getDataIntegrationObjects(DataIntegrationType.INPUT, schemeIds, true).forEach(dataIntegration ->
                    dataIntegration.getIntegrationRanges().forEach(range -> {
                        // Only CONDITION ranges with a non-empty dimension number are counted.
                        if (range.getGetValType() == DataIntegrationGetValType.CONDITION) {
                            String dimNumber = range.getDimNumber();
                            if (StringUtils.isNotEmpty(dimNumber)) {
                                dimNumberSet.add(dimNumber.toLowerCase());
                            }
                        }
                    }));
            // 1. 检查条件中是否存在 SysDimensionEnum 的情况
            boolean accountEmpty = false;
            boolean periodEmpty = false;
            // With no filter, a dimension counts as empty whenever any scheme fetches it by
            // condition. With a filter, it also needs its query to be missing or to have no member
            // records.
            if (CollectionUtils.isEmpty(queryList)) {
                accountEmpty = dimNumberSet.contains(SysDimensionEnum.Account.getNumber().toLowerCase());
                periodEmpty = dimNumberSet.contains(SysDimensionEnum.BudgetPeriod.getNumber().toLowerCase());
            } else {
                DataIntegrationQuery accountQuery = queryList.stream().filter(x -> SysDimensionEnum.Account.getNumber().equalsIgnoreCase(x.getDimNumber())).findFirst().orElse(null);
                DataIntegrationQuery periodQuery = queryList.stream().filter(x -> SysDimensionEnum.BudgetPeriod.getNumber().equalsIgnoreCase(x.getDimNumber())).findFirst().orElse(null);
                accountEmpty = dimNumberSet.contains(SysDimensionEnum.Account.getNumber().toLowerCase())
                        && (accountQuery == null || CollectionUtils.isEmpty(accountQuery.getDataIntegrationMemberPojoList()));
                periodEmpty = dimNumberSet.contains(SysDimensionEnum.BudgetPeriod.getNumber().toLowerCase())
                        && (periodQuery == null || CollectionUtils.isEmpty(periodQuery.getDataIntegrationMemberPojoList()));
            }
            // Scheme types are only queried when at least one of the two dimensions is empty.
            if (accountEmpty || periodEmpty) {
                // 2. 根据sql判断一下类型
                DynamicObjectCollection dynamicObjects = QueryServiceHelper
                        .query("eb_integration"
                                , "id,schemetype"
                                , new QFilter("id", "in", schemeIds).toArray());
                Set hasBcm = new HashSet<>(16);
                Set hasGl = new HashSet<>(16);
                for (DynamicObject obj : dynamicObjects) {
                    String type = obj.getString("schemetype");
                    if (IntegrationSchemeType.BCM.getVal().equals(type)) {
                        hasBcm.add(obj.getLong("id"));
                    } else if (IntegrationSchemeType.GL.getVal().equals(type)) {
                        hasGl.add(obj.getLong("id"));
                    }
                }
                // 3. 拼接返回结果
                Set<String> schemeName = new HashSet<>(2);
                Set<String> dimName = new HashSet<>(2);
                Set<Long> needRemoveSchme = new HashSet<>(16);
                // Missing Account members block only GL schemes, while missing BudgetPeriod
                // members block both BCM and GL schemes. Example: GL scheme A and BCM scheme B,
                // with a filter that has Account members but no BudgetPeriod query, give
                // errorScheme {A, B}; the message names both scheme kinds and the period
                // dimension.
                if (accountEmpty && CollectionUtils.isNotEmpty(hasGl)) {
                    schemeName.add(ResManager.loadKDString("财务云-总账", "DataIntegrationDataService_22", "epm-eb-business"));
                    dimName.add(SysDimensionEnum.Account.getChineseName());
                    needRemoveSchme.addAll(hasGl);
                }
                if (periodEmpty) {
                    if (CollectionUtils.isNotEmpty(hasBcm)) {
                        schemeName.add(ResManager.loadKDString("企业绩效云-合并报表", "DataIntegrationDataService_21", "epm-eb-business"));
                        dimName.add(SysDimensionEnum.BudgetPeriod.getChineseName());
                        needRemoveSchme.addAll(hasBcm);
                    }
                    if (CollectionUtils.isNotEmpty(hasGl)) {
                        schemeName.add(ResManager.loadKDString("财务云-总账", "DataIntegrationDataService_22", "epm-eb-business"));
                        dimName.add(SysDimensionEnum.BudgetPeriod.getChineseName());
                        needRemoveSchme.addAll(hasGl);
                    }
                }
                // errorMsg and errorScheme are added together, and only when some scheme type
                // matched; otherwise the caller gets an empty map.
                if (CollectionUtils.isNotEmpty(schemeName) && CollectionUtils.isNotEmpty(dimName)) {
                    String errmsg = ResManager.loadResFormat("存在%1类型的采集方案，同步时%2维度的范围必选，请修改配置条件后再试。",
                            "DataIntegrationDataService_24",
                            "epm-eb-business",
                            String.join("、", schemeName), String.join("、", dimName));
                    result.put("errorMsg", errmsg);
                    result.put("errorScheme", needRemoveSchme);
                }
            }

        }

        return result;
    }
}
