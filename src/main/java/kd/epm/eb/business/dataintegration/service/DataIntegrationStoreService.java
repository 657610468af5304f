/*
 * Copies data integration schemes and writes them as new platform records. copyScheme loads the
 * source schemes through DataIntegrationQueryService and gives each one a fresh global id and a
 * unique "copy" number and name. The schemes that pass are handed to saveIntegrationScheme. That
 * method builds one new dynamic object per scheme from its integration type's entity, fills the
 * shared header fields, and routes the object to a type-specific helper that fills extra fields
 * and entry rows. It then adds the range rows and saves everything in one batch. For custom
 * schemes, the helpers also derive the source or target object, the table name and the trigger id
 * from a plan built by DataIntegrationService.
 */
package kd.epm.eb.business.dataintegration.service;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.bailorg.entity.SimpleObject;
import kd.epm.eb.business.dataintegration.DataIntegrationOut;
import kd.epm.eb.business.dataintegration.entity.AbstractDataIntegration;
import kd.epm.eb.business.dataintegration.entity.BcmDataIntegration;
import kd.epm.eb.business.dataintegration.entity.DataIntegration;
import kd.epm.eb.business.dataintegration.entity.DataIntegrationDimMap;
import kd.epm.eb.business.dataintegration.entity.DataIntegrationMetricMap;
import kd.epm.eb.business.dataintegration.entity.DataIntegrationPlan;
import kd.epm.eb.business.dataintegration.entity.GLDataIntegration;
import kd.epm.eb.business.dataintegration.entity.GLMapCondition;
import kd.epm.eb.business.dataintegration.entity.IntegrationDimMapGroup;
import kd.epm.eb.business.dataintegration.entity.IntegrationRange;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.dataintegration.DataIntegrationGetValType;
import kd.epm.eb.common.dataintegration.DataIntegrationType;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * Stateless service reached only through getInstance; all work happens on arguments and the
 * objects it creates.
 */
public class DataIntegrationStoreService {

    /**
     * The holder class is loaded on the first getInstance call, so the JVM's class initialisation
     * creates the single instance lazily and only once.
     */
    private static class InnerClass {
        private static  DataIntegrationStoreService instance = new DataIntegrationStoreService();
    }

    public static DataIntegrationStoreService getInstance(){
        return DataIntegrationStoreService.InnerClass.instance;
    }

    /**
     * Private so that the holder's instance is the only one.
     */
    private DataIntegrationStoreService() {
        // do nothing
    }

    /**
     * 复制方案
     * @param modelId
     * @param type
     * @param schemeIds
     * @return
     */
    public int copyScheme(Long modelId, DataIntegrationType type, List<Long> schemeIds, StringBuilder msg) {
        // A missing model id or an empty id list returns 0 without touching msg. The model id only
        // scopes the name and number uniqueness lookup; copies keep the model id read from the
        // source scheme.
        if(IDUtils.isEmptyLong(modelId) || CollectionUtils.isEmpty(schemeIds))
            return 0;

        DataIntegrationQueryService queryService = DataIntegrationQueryService.getInstance();
        List<AbstractDataIntegration> dataIntegrationObjects = queryService.getDataIntegrationObjects(type, schemeIds,false);

        if(CollectionUtils.isNotEmpty(dataIntegrationObjects)){

            Set<String> existNames = new HashSet<>(16);
            Set<String> existNumbers = new HashSet<>(16);

            // Fills both sets with the scheme names and numbers already used in the model, so
            // copies avoid them.
            queryService.getExistSchemeNamesOrNumbers(modelId, existNames, existNumbers);

            // One id per loaded scheme, consumed in load order. A scheme that is later skipped has
            // still taken its id, because setId runs before the length checks.
            long[] ids = GlobalIdUtil.genGlobalLongIds(dataIntegrationObjects.size());

            int i = 0;

            Set<String> overMaxLengthSchemeNames = new HashSet<>(16);
            Set<String> overMaxLengthSchemeNumbers = new HashSet<>(16);

            List<AbstractDataIntegration> copySchemes = new ArrayList<>(10);
            for (AbstractDataIntegration dataIntegrationObject : dataIntegrationObjects) {
                String number = dataIntegrationObject.getNumber();
                String name   = dataIntegrationObject.getName();

                dataIntegrationObject.setId(ids[i++]);
                // The number is derived first. If it is too long, the name is never checked, so
                // each skipped scheme appears in exactly one of the two skip sets.
                String copySchemeNumber = getCopySchemeName(existNumbers, number);
                if(copySchemeNumber == null) {
                	overMaxLengthSchemeNumbers.add(number);
                	continue;
                }
                String copySchemeName = getCopySchemeName(existNames, name);
                if(copySchemeName == null) {
                	overMaxLengthSchemeNames.add(name);
                	continue;
                }
                // Number and name are overwritten only after both candidates are valid, so a
                // skipped scheme's fields stay unchanged apart from its id.
                dataIntegrationObject.setNumber(copySchemeNumber);
                dataIntegrationObject.setName(copySchemeName);
                copySchemes.add(dataIntegrationObject);
            }
            
            // Each message lists the original values joined by commas. HashSet order is not
            // defined, so the listed order can vary.
            if(overMaxLengthSchemeNumbers.size() > 0) {
            	msg.append(ResManager.loadResFormat("已跳过编码超长的方案“%1”。","","epm-eb-formplugin",StringUtils.join(overMaxLengthSchemeNumbers.toArray(),",")));
            }
            if(overMaxLengthSchemeNames.size() > 0) {
            	msg.append(ResManager.loadResFormat("已跳过名称超长的方案“%1”。","","epm-eb-formplugin",StringUtils.join(overMaxLengthSchemeNames.toArray(),",")));
            }

            // The return value is the number of copies built and saved, which excludes skipped
            // schemes; msg carries the skip reasons.
            return saveIntegrationScheme(copySchemes);
        }
        // 复制的方案不存在！
        return 0;
    }

    /**
     * 保存自定义接口方案
     * @param dataIntegrationObjects
     */
    public int saveIntegrationScheme(List<AbstractDataIntegration> dataIntegrationObjects) {
        // Returns how many objects were built. A null or empty list returns 0 and saves nothing.
        int count = 0;
        if(CollectionUtils.isNotEmpty(dataIntegrationObjects)){
            List<DynamicObject> objectList = new ArrayList<>(10);

            for (AbstractDataIntegration dataIntegration : dataIntegrationObjects) {
                DataIntegrationType integrationType = dataIntegration.getIntegrationType();

                // The entity comes from each scheme's own integration type, so one call can mix
                // scheme types while still saving them in a single batch.
                DynamicObject newObject = BusinessDataServiceHelper.newDynamicObject(integrationType.getEntityName());

                newObject.set("id", dataIntegration.getId());
                newObject.set("number", dataIntegration.getNumber());
                newObject.set("name", dataIntegration.getName());
                // New records are always written with status false, whatever the source scheme's
                // status was.
                newObject.set("status",false);
                newObject.set("type",integrationType.getVal());

                // 模型ID
                newObject.set("modelid",dataIntegration.getModelid());
                // 数据集ID
                newObject.set("datasetid",dataIntegration.getDatasetid());
                // 切入业务模型
                newObject.set("bizmodel",dataIntegration.getBizModelId());
                // 执行方案
                newObject.set("executescheme",dataIntegration.getExecuteSchemeId());

                // Only INPUT-type schemes store their scheme kind, the incremental or full value
                // from getScheme.
                if(integrationType == DataIntegrationType.INPUT) {
                    // 档案定制接入方案，存储增量或全量
                    newObject.set("schemetype",dataIntegration.getScheme().getVal());
                }

                // DataIntegrationOut is tested before DataIntegration because it is passed where a
                // DataIntegration is expected, so it is a subtype. Both branches reach the same
                // helper, which then checks for the output case itself.
                if(dataIntegration instanceof DataIntegrationOut) {
                    saveCusSchemeSpecialInfo((DataIntegrationOut) dataIntegration, newObject);
                } else if(dataIntegration instanceof DataIntegration) {
                    saveCusSchemeSpecialInfo((DataIntegration) dataIntegration, newObject);
                } else if(dataIntegration instanceof GLDataIntegration) {
                   saveGLSchemeSpecialInfo((GLDataIntegration) dataIntegration, newObject);
                } else if(dataIntegration instanceof BcmDataIntegration) {
                   saveBCMSchemeSpecialInfo((BcmDataIntegration) dataIntegration, newObject);
                }

                // 取值范围
                DynamicObjectCollection interRange = newObject.getDynamicObjectCollection("interangeentry");
                // Clears the range entry collection before rows are added, as every helper does
                // with its collections, so each record holds only this scheme's rows.
                interRange.clear();
                List<IntegrationRange> integrationRanges = dataIntegration.getIntegrationRanges();
                if(CollectionUtils.isNotEmpty(integrationRanges)){
                    for (IntegrationRange integrationRange : integrationRanges) {

                        DynamicObject range = interRange.addNew();
                        DataIntegrationGetValType getValType = integrationRange.getGetValType();
                        List<MemberCondition> rangeMembers = integrationRange.getRangeMembers();
                        range.set("rangedimnum", integrationRange.getDimNumber());
                        range.set("rangegetvalway", getValType.getVal());
                        // Member conditions are serialised to JSON only for the SCHEME fetch way
                        // with a non-empty member list. Other rows keep only the dimension number
                        // and fetch way.
                        if(getValType == DataIntegrationGetValType.SCHEME
                                && CollectionUtils.isNotEmpty(rangeMembers)){
                            range.set("rangememrangejson", SerializationUtils.toJsonString(rangeMembers));
                        }
                    }
                }

                objectList.add(newObject);
                count++;
            }

            if(objectList.size() > 0) {
                // All records go to SaveServiceHelper in one call after the loop, not one save per
                // scheme.
                SaveServiceHelper.save(objectList.toArray(new DynamicObject[0]));
            }
        }

        return count;
    }

    /**
     * 保存集成平台方案
     * @param dataIntegration
     * @param newObject
     */
    private void saveBCMSchemeSpecialInfo(BcmDataIntegration dataIntegration, DynamicObject newObject) {
        // 预算源模型
        newObject.set("srcmodel",dataIntegration.getSrcModelId());
        // 源组织视图
        newObject.set("srcorgview",dataIntegration.getSrcOrgViewId());
        // 源组织
        DynamicObjectCollection sourceOrgMembers = newObject.getDynamicObjectCollection("srcrangememrecord");
        // Each source organisation becomes one row whose fbasedataid holds the member's id.
        sourceOrgMembers.clear();
        List<SimpleObject> srcRangeMembers = dataIntegration.getSrcRangeMembers();
        if(CollectionUtils.isNotEmpty(srcRangeMembers)){
            for (SimpleObject srcRangeMember : srcRangeMembers) {
                DynamicObject srcMem = sourceOrgMembers.addNew();
                srcMem.set("fbasedataid",srcRangeMember.getId());
            }
        }

        // 维度映射
        DynamicObjectCollection dimMapEntry = newObject.getDynamicObjectCollection("bcmdimmapentity");
        dimMapEntry.clear();
        // Each first-level dimension map becomes one row holding the source dimension, the fixed
        // source value, the target dimension, the member map id and the fixed target member.
        List<DataIntegrationDimMap> firstDimMap = dataIntegration.getFirstDimMap();
        if(CollectionUtils.isNotEmpty(firstDimMap)) {
            for (DataIntegrationDimMap dataIntegrationDimMap : firstDimMap) {
                DynamicObject dimEntry = dimMapEntry.addNew();

                dimEntry.set("bcmdimsourcenumber",dataIntegrationDimMap.getDimsource());
                dimEntry.set("bcmpointsourcemem",dataIntegrationDimMap.getSourceFixVal());
                dimEntry.set("bcmdimtarnumber",dataIntegrationDimMap.getDimtarget());
                dimEntry.set("bcmdimmemmap",dataIntegrationDimMap.getDimmembmapid());
                dimEntry.set("bcmpointtarmem",dataIntegrationDimMap.getDimmembnum());
            }
        }
    }

    /**
     * 保存总账接口方案
     * @param dataIntegration
     * @param newObject
     */
    private void saveGLSchemeSpecialInfo(GLDataIntegration dataIntegration, DynamicObject newObject) {
        // 获取数据方式
        newObject.set("getdatatype",dataIntegration.getGetDataType().getVal());
        // 分析模型
        newObject.set("calculatemodel",dataIntegration.getCalculateModel());
        // 分析视图
        newObject.set("calculateview",dataIntegration.getCalculateView());
        // 分析组织
        DynamicObjectCollection calOrgs = newObject.getDynamicObjectCollection("calculateorgmem");
        // Analysis organisations are stored the same way as the BCM source members: one row per
        // member id.
        calOrgs.clear();
        List<SimpleObject> calculateOrgMembers = dataIntegration.getCalculateOrgMembers();
        if(CollectionUtils.isNotEmpty(calculateOrgMembers)){
            for (SimpleObject calculateOrgMember : calculateOrgMembers) {
                DynamicObject mem = calOrgs.addNew();
                mem.set("fbasedataid",calculateOrgMember.getId());
            }
        }
        // 科目类型
        newObject.set("accounttable", dataIntegration.getAccountTable());
        //账簿类型
        newObject.set("accountbooktype", dataIntegration.getAccountBookType());
        // 期间
        newObject.set("calculateperiodtype", dataIntegration.getCalculatePeriodType());
        // 分析币别
        newObject.set("currency", dataIntegration.getCurrencyIdStr());
        // 包含现金流量
        newObject.set("includecepl", dataIntegration.isIncludeCEPL());

        // 维度映射方案
        DynamicObjectCollection dimMapSchemes = newObject.getDynamicObjectCollection("dimmapscheme_entry");
        // Each dimension map group becomes one row with its title and level.
        dimMapSchemes.clear();
        List<IntegrationDimMapGroup> dimMapGroups = dataIntegration.getDimMapGroups();
        if(CollectionUtils.isNotEmpty(dimMapGroups)) {
            for (IntegrationDimMapGroup dimMapGroup : dimMapGroups) {
                DynamicObject mapScheme = dimMapSchemes.addNew();
                // 方案标题
                mapScheme.set("mapschemetitle",dimMapGroup.getTitle());
                // 方案层级
                mapScheme.set("mapschemelevel",dimMapGroup.getLevel());
                // 命中条件，转成Json存
                List<GLMapCondition> condition = dimMapGroup.getCondition();
                // Conditions and member maps are stored as JSON strings, and only when non-empty,
                // so an empty list leaves the field unset instead of holding an empty array.
                if(CollectionUtils.isNotEmpty(condition)) {
                    mapScheme.set("dimmapconditionjson",SerializationUtils.toJsonString(condition));
                }
                // 成员映射配置，转成Json存
                List<DataIntegrationDimMap> memberMaps = dimMapGroup.getMemberMaps();
                if(CollectionUtils.isNotEmpty(memberMaps)){
                    mapScheme.set("dimmemmapjson",SerializationUtils.toJsonString(memberMaps));
                }
            }
        }
    }

    /**
     * 保存字段：
     *  源系统
     *  目标系统
     *        单值指标
     *  维度映射
     *  目标对象
     *  主主键字段
     *   eas 模型
     *   eas 单据状态数据处理方式
     * @param dataIntegration
     * @param newObject
     */
    private void saveCusSchemeSpecialInfo(DataIntegration dataIntegration, DynamicObject newObject) {
        // These three header fields are written for both input and output custom schemes.
        newObject.set("srcsinglemetric", dataIntegration.getSrcsinglemetric());
        newObject.set("targetsys", dataIntegration.getTargetsysId());
        newObject.set("sourcesys", dataIntegration.getSourcesysId());

        // 维度映射字段
        DynamicObjectCollection dimMapEntry = newObject.getDynamicObjectCollection("dimmapentity");
        dimMapEntry.clear();
        // 维度映射表格
        List<DataIntegrationDimMap> dimMapGroups = dataIntegration.getFirstDimMap();
        if (CollectionUtils.isNotEmpty(dimMapGroups)) {
            for (DataIntegrationDimMap dimMapGroup : dimMapGroups) {
                DynamicObject mapInfo = dimMapEntry.addNew();
                // 源系统中维度编码
                mapInfo.set("dimsource", dimMapGroup.getDimsource());
                // Output rows also store the source dimension name and write dimattr as "name" or
                // "number" from the source-field flag. The row's member value goes to fixedmember
                // for output rows and to dimmember for input rows.
                if (dataIntegration instanceof DataIntegrationOut) {
                    // 目标系统有源系统的维度名称
                    mapInfo.set("dimsourcename", dimMapGroup.getDimsourcename());
                    // 是否使用源字段名称
                    mapInfo.set("dimattr", dimMapGroup.isUseSourceFieldName() ? "name" : "number");
                    // 单值转换字段
                    mapInfo.set("fixedmember", dimMapGroup.getDimmember());
                } else {
                    mapInfo.set("dimmember", dimMapGroup.getDimmember());
                }
                // 目标系统维度编码和目标系统维度名称
                mapInfo.set("dimtarget", dimMapGroup.getDimtarget());
                mapInfo.set("dimtargetname",dimMapGroup.getDimtargetname());
                // 维度成员映射id, 目标维度成员编码
                mapInfo.set("dimmembmap",dimMapGroup.getDimmembmapid());
                mapInfo.set("dimmembnum",dimMapGroup.getDimmembnum());
            }
        }
        // For output schemes, the rows in dimMapEntry must be complete before
        // reBuildCusOutputSchemeTableRouter runs, because the plan is computed from those rows.
        if (dataIntegration instanceof DataIntegrationOut) {
            DataIntegrationOut dataIntegrationOut = (DataIntegrationOut) dataIntegration;
            // 主键字段，出型预算方案维护时，要提供出型主主键结构元素（必须），参考：
            //定制接口区分场景：1、当前行请填写“目标对象”的单据头主键结构元素（制单部门/制单人等就不是主键结构元素）
            //2、其它场景：请填写当前行“目标对象”的单据体主键结构元素
            newObject.set("pkfield", dataIntegrationOut.getMainPkField());

            // eas 单据状态，数据处理方式
            newObject.set("easmodel", dataIntegrationOut.getEasModelNumber());
            // Together with easmodel, this stores how the output scheme handles document status,
            // as given by the scheme.
            newObject.set("easeditstatus", dataIntegrationOut.getEasEditStatus());

            // 目标对象
            newObject.set("targetobj", dataIntegrationOut.getTargetobjId());

            // 出型的额外处理逻辑
            reBuildCusOutputSchemeTableRouter(newObject, dimMapEntry, dataIntegrationOut);
        } else {
            // 源对象
            newObject.set("sourceobj", dataIntegration.getSourceobjId());
            // 重新计算目标对象，接口标识表名，单据触发器id
            reBuildCusInputSchemeTableRouter(dataIntegration, newObject);

            // 源系统指标类型， 只有在入型才有
            newObject.set("srcmetrictype", dataIntegration.getSrcmetrictype());
            // 指标映射字段
            List<DataIntegrationMetricMap> metMapList = dataIntegration.getMetMapList();
            // The metric map collection is cleared and refilled only when the scheme has metric
            // maps. With none, the collection is left untouched.
            if (CollectionUtils.isNotEmpty(metMapList)) {
                DynamicObjectCollection metricEntity = newObject.getDynamicObjectCollection("metricmapentity");
                metricEntity.clear();
                for (DataIntegrationMetricMap metricMap : metMapList) {
                    DynamicObject metricEntry = metricEntity.addNew();
                    metricEntry.set("metricsource", metricMap.getMetricsource());
                    metricEntry.set("metrictargetname", metricMap.getMetrictargetname());
                    metricEntry.set("metrictarget", metricMap.getMetrictarget());
                }
            }
        }
    }

    /**
     * 通过维度映射计算出接口配置信息，
     * 保存到单据头中
     * 源对象标识，接口标识表名，单据触发器id
     *
     * @param dataIntegrationOut
     */
    public void reBuildCusOutputSchemeTableRouter(DynamicObject newObject, DynamicObjectCollection dimMapEntry, DataIntegrationOut dataIntegrationOut) {
        // Builds an output plan from the scheme's ids, the dimension map rows just written, the
        // single-value metric and the main key field. The plan then supplies the header's source
        // object, table name and trigger id, so sourceobj is derived and not copied from the
        // scheme.
        DataIntegrationPlan plan = DataIntegrationService.getInstance().createOutPlan(dataIntegrationOut.getId(),
                dataIntegrationOut.getModelid(),
                dataIntegrationOut.getDatasetid(),
                dataIntegrationOut.getSourcesysId(),
                dataIntegrationOut.getTargetobjId(),
                dimMapEntry,
                dataIntegrationOut.getSrcsinglemetric(),
                dataIntegrationOut.getMainPkField());

        // 源对象标识
        newObject.set("sourceobj", plan.getSrcObjId());
        // 接口标识
        newObject.set("tablename", plan.getTableName());
        // 单据触发器
        newObject.set("triggerid", plan.getTriggerId());
    }

    /**
     * 重新计算目标对象，接口标识表名，单据触发器id
     *
     * @param dataIntegration
     * @param newObject
     */
    public void reBuildCusInputSchemeTableRouter(DataIntegration dataIntegration, DynamicObject newObject) {
        // For input schemes the plan is built from the source object and the target system, and it
        // supplies the target object, table name and trigger id written below.
        DataIntegrationPlan plan = DataIntegrationService.getInstance().createPlan(dataIntegration.getId(),
                dataIntegration.getModelid(),
                dataIntegration.getDatasetid(),
                dataIntegration.getSourceobjId(),
                dataIntegration.getTargetsysId());

        // This target object comes from the plan, not from the scheme passed in.
        newObject.set("targetobj", plan.getTargetObjId());
        newObject.set("tablename", plan.getTableName());
        newObject.set("triggerid", plan.getTriggerId());
    }

    public void deleteCusIntegrationSchemeTableRouter(List<Long> schemeIds) {
        // Deletes the eb_integration_router records whose scheme field matches any of the given
        // ids.
        DeleteServiceHelper.delete("eb_integration_router", new QFilter("scheme", "in", schemeIds).toArray());
    }

    /**
     * 查找复制方案的名称，确保名称唯一
     * @param existNames	方案名称集合
     * @param name			原始方案名称
     * @return				衍生复制方案名称，超过50个字符时返回null
     */
    private String getCopySchemeName(Set<String> existNames, String name) {
        // Tries "copy" first, then "copy1", "copy2" and so on until the candidate is not in the
        // set. For example, with "Acopy" and "Acopy1" taken, name "A" gives "Acopy2". The set
        // itself is never updated.
        String copyName = name + "copy";
        int i = 1;
        while (existNames.contains(copyName)){
            copyName = name + "copy" + (i++);
        }
        // The length limit is checked only after a free candidate is found. A 46-character name
        // gives 50 characters with "copy" and passes, but needs 51 with "copy1" and returns null.
        if(copyName.length() > 50) {
        	return null;
        }
        return copyName;
    }
}
