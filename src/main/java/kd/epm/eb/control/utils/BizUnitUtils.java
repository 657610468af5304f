/*
 * Works out which budget business models apply to a control request, and gives field names for
 * business documents. queryModel loads the models for a business date and fills their control
 * dimensions. It also stores each model's start version in the parameter's data manager.
 * filterModel then keeps only the models whose control version has a row in t_eb_controlversionorg
 * for the document's organization. The other methods map entity numbers to item types and field
 * names, and load item rows by id.
 */
package kd.epm.eb.control.utils;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.resource.ControlException;
import kd.epm.eb.common.utils.CacheServiceHelper;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.control.face.IControlParameter;
import kd.epm.eb.control.impl.model.BgControlData;

/**
 * 业务体系
 */
public class BizUnitUtils {

    private final static Log log = LogFactory.getLog(BizUnitUtils.class);

    /**
     * Only queryModel reads this parameter; it writes start versions into the parameter's data
     * manager.
     */
    private IControlParameter parameter;

    public BizUnitUtils(IControlParameter parameter){
        this.parameter = parameter;
    }

    protected IControlParameter getParameter() {
        return parameter;
    }

    protected void setParameter(IControlParameter parameter) {
        this.parameter = parameter;
    }

    /**
     * 加载业务体系
     * @param bizTime
     */
    public Collection<BizModel> queryModel(final Date bizTime) {
        return queryModel(bizTime, false);
    }

    /**
     * 查询业务体系
     * @param bizTime
     * @param isCheckControlVersion
     * @return
     */
    public Collection<BizModel> queryModel(final Date bizTime, final boolean isCheckControlVersion) {
        // Returns null, not an empty collection, so callers must check for null.
        if (this.getParameter() == null || bizTime == null) {
            return null;
        }

        // 获取预算业务体系
        Collection<BizModel> models = CacheServiceHelper.queryCacheByScenVer(bizTime);
        if (models == null || models.isEmpty()) {
            ControlException.notControlVersion();
            return null;
        }
        // 填充管控维度
        BgControlUtils.queryControlDimension(models);
        // 判断是用预算引擎还是EB预算
        BgControlUtils.checkBusinessModel(models);
        // 记录各业务体系的起始版本
        for (BizModel bizModel : models) {
            // A model without an id ends the loop and returns null. Start versions already stored
            // for earlier models stay in the map.
            if (bizModel == null || bizModel.getId() == null) {
                ControlException.erorrOther(ResManager.loadKDString("预算体系ID为空或不存在，请检查。", "BizUnitUtils_0", "epm-eb-business", new Object[0]));
                return null;
            }
            // The key is BgControlUtils.getSVKey of the model, so two models giving the same key
            // keep only the later start version.
            this.getParameter().getDataManager().getScenVersion()
                    .put(BgControlUtils.getSVKey(bizModel), bizModel.getStartVersion());
        }
        return models;
    }

    /**
     * 过滤业务体系
     * @param bizModels
     * @param controlData
     * @return
     */
    public Collection<BizModel> filterModel(Collection<BizModel> bizModels, BgControlData controlData
            ) {
        // Without a business organization there is nothing to match, so the input is returned
        // unfiltered.
        if (bizModels == null || bizModels.isEmpty() || controlData == null
                || controlData.getBizOrgUnit() == null) {
            return bizModels;
        }
        BizModel bizModel = (BizModel) bizModels.toArray()[0];
        // The query is skipped only for exactly one model that is EB by model and has control
        // manager id 0.
        if (bizModels.size() == 1 && bizModel.isEBByModel() && bizModel.getControlManagerId() == 0L) {
            return bizModels;
        }
        SqlBuilder sql = new SqlBuilder();
        sql.append("select distinct fcontrolversionid from t_eb_controlversionorg where ");
        sql.appendIn("fcontrolversionid", bizModels.stream().map(BizModel::getControlManagerId).collect(Collectors.toList()));
        sql.append(" and ");
        Set<Long> parentIds = controlData.getParentIds();
        // If parent ids are present, any of them may match the organization range; otherwise only
        // the business organization's own id is matched.
        if (parentIds != null && !parentIds.isEmpty()) {
            sql.appendIn("forgrange", new ArrayList<>(parentIds));
        } else {
            sql.append("forgrange = ?", controlData.getBizOrgUnit().getOrgId());
        }

        Set<Long> ctrlManagerIds = Sets.newHashSetWithExpectedSize(bizModels.size());
        // A null DataSet leaves ctrlManagerIds empty, so every model is filtered out.
        try (DataSet ds = DB.queryDataSet("queryControlOrgRange", BgBaseConstant.epm, sql)) {
            if (ds != null) {
                for (Row row : ds) {
                    ctrlManagerIds.add(row.getLong("fcontrolversionid"));
                }
            }
        }

        List<BizModel> filters = Lists.newArrayListWithCapacity(bizModels.size());
        for (BizModel model : bizModels) {
            // Example: for models with control manager ids 10 and 20, where only 10 has a row, the
            // first model is kept and the second is logged by number.
            if (ctrlManagerIds.contains(model.getControlManagerId())) {
                filters.add(model);
            } else {
                log.info("budget-control-log : filter-model:" + model.getNumber());
            }
        }
        return filters;
    }


    /**获取业务数据的费用项目字段的类型
     *
     * @param entityNumber
     * @return
     */
    public String getBizItemType(String entityNumber){
        if(StringUtils.isEmpty(entityNumber)) {
          return null;
        }
        String bizItemType = null;
        // Only entity numbers starting with er_ map to an item type; any other number gives null.
        if(entityNumber.startsWith("er_")) {
            // 费用项目
            bizItemType = "er_expenseitemedit";
        }
        return bizItemType;
    }



    /**获取单据编号字段
     *
     * @param entityNumber
     * @return
     */
    public String getBillNumberField(String entityNumber) {
        // Every input gets billno, including null and er_ numbers.
        String field = "billno";
        if(entityNumber == null) {
            return field ;
        }
        if(entityNumber.startsWith("er_")) {
            field = "billno";
        }
        return field;
    }

    /**查询费用项目单据体数据
     *
     * @param entityNumber
     * @param ids
     * @return
     */
    public  Map<Object, DynamicObject> queryBizItem(String entityNumber, Set<Long> ids){
        Map<Object, DynamicObject> objectMap = new HashMap<>();
        // No entity number or no ids gives an empty map, not null.
        if(StringUtils.isEmpty(entityNumber) || ids ==null || ids.isEmpty()) {
            return objectMap;
        }
        QFBuilder builder = new QFBuilder();
        builder.add(new QFilter("id", "in", ids));
        // The loaded rows carry only id, name, number and longnumber, and the map returned is the
        // one from the cache helper.
        return BusinessDataServiceHelper.loadFromCache(entityNumber,  "id, name, number, longnumber",builder.toArrays());
    }

}
