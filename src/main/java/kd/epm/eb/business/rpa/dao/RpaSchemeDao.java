/*
 * Loads, queries, updates, deletes and copies eb_rpa_scheme records, converting between the
 * DynamicObject form and the RpaScheme model. A single shared instance is reached through
 * getInstance. transToModel flattens references to ids and flattens the template and entity
 * entries to comma-joined numbers. packageDynamicObject goes the other way, either creating a new
 * object with a generated global id or loading the stored one. copyRpaScheme ties these together:
 * it clones the model, picks an unused copy name and number, then saves the header through the ORM
 * and inserts the entry rows by direct SQL inside one transaction.
 */
package kd.epm.eb.business.rpa.dao;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.rpa.RpaConstants;
import kd.epm.eb.business.rpa.entity.RpaScheme;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.collections4.CollectionUtils;

public class RpaSchemeDao {
    private static final Log log = LogFactory.getLog(RpaSchemeDao.class);
    private static final String ENTITY_NAME = "eb_rpa_scheme";
    private static final int MAX_NUMBER_COUNT = 50;

    private static class InnerClass{
        private static final RpaSchemeDao instance = new RpaSchemeDao();
    }

    public static RpaSchemeDao getInstance(){
        return RpaSchemeDao.InnerClass.instance;
    }

    private RpaSchemeDao(){ }

    public DynamicObject loadToDyObj(Long id) {
        return BusinessDataServiceHelper.loadSingleFromCache(id, ENTITY_NAME);
    }

    public RpaScheme loadToModel(Long id) {
        // Returns null when no record is found, before transToModel would dereference the
        // reference fields.
        DynamicObject dyObj = BusinessDataServiceHelper.loadSingleFromCache(id, ENTITY_NAME);
        if (dyObj == null) {
            return null;
        }
        return transToModel(dyObj);
    }




    public DynamicObjectCollection loadByModel(Long modelId) {
        QFilter qFilter = new QFilter("model", "=", modelId);
        return QueryServiceHelper.query(ENTITY_NAME, "id,name", new QFilter[]{qFilter});
    }

    /**
     * Uniqueness is scoped to one model, so the same number under another model does not count.
     */
    public boolean existsNumber(long modelId,String number) {
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and("number", "=", number);
        return QueryServiceHelper.exists(ENTITY_NAME, new QFilter[]{qFilter});
    }

    public boolean checkDataBelongToCurrentUser(List<Long> ids,Long currentUserId) {
        QFilter qFilter = new QFilter("id", "in", ids);
        DynamicObjectCollection data = QueryServiceHelper.query(ENTITY_NAME, "creater", new QFilter[]{qFilter});
        // allMatch is true on an empty result. Ids that match no record therefore pass, and so
        // does an empty id list.
        return data.stream().allMatch(p -> currentUserId.equals(p.getLong("creater")));
    }

    public DynamicObjectCollection queryStatus(List<Long> ids) {
        String selectFields = "id, status";
        QFilter qFilter = new QFilter("id", "in", ids);
        return QueryServiceHelper.query(ENTITY_NAME, selectFields, new QFilter[]{qFilter});
    }

    /**
     * A null status means any scheme referencing one of the integration ids counts; otherwise only
     * schemes in that status count.
     */
    public boolean checkRpaIntegrationByRef(List<Long> rpaIntegrationIds, RpaConstants.Status status) {
        QFilter qFilter = new QFilter("rpaintegration", "in", rpaIntegrationIds);
        if (status != null) {
            qFilter.and("status", "=", status.getValue());
        }
        return QueryServiceHelper.exists(ENTITY_NAME, new QFilter[]{qFilter});
    }

    public boolean checkEntityByRpaSchemeRef(DynamicObject[] dys) {
        // Entity ids come from every element, but the integration id is read from the first
        // element only. Callers must pass rows sharing one integration, and at least one row.
        List<Long> entityIds = Arrays.stream(dys).map(dy -> dy.getLong("entity.id")).collect(Collectors.toList());
        QFilter qFilter = new QFilter("entryentity.entity_id", "in", entityIds);
        qFilter.and(new QFilter("rpaintegration", "=", dys[0].getLong("rpainte.id")));
        return QueryServiceHelper.exists(ENTITY_NAME, qFilter.toArray());
    }

    public void updateStatus(RpaConstants.Status status, List<Long> pkIds) {
        long currUserId = RequestContext.get().getCurrUserId();
        Date now = TimeServiceHelper.now();
        // Only id and the three changed fields are loaded. Ids with no record are simply absent
        // from objs.
        DynamicObject[] objs = BusinessDataServiceHelper.load(ENTITY_NAME, "id,status,modifier,modifytime", new QFilter[]{new QFilter("id", "in", pkIds)});
        for (DynamicObject obj : objs) {
            obj.set("status", status.getValue());
            obj.set("modifier", currUserId);
            obj.set("modifytime", now);
        }
        SaveServiceHelper.save(objs);
    }

    public void deleteById(List<Long> Ids) {
        // Uses the same pattern as the other writes: the transaction is marked for rollback and
        // the error is rethrown as a KDBizException carrying only the message.
        try (TXHandle tx = TX.required()) {
            try {
                DeleteServiceHelper.delete(ENTITY_NAME, new QFilter[]{new QFilter("id", "in", Ids)});
            } catch (Throwable e) {
                tx.markRollback();
                throw new KDBizException(e.getMessage());
            }
        }
    }

    public void copyRpaScheme(Long id) {

        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(id, ENTITY_NAME);

        // Entries are taken from the loaded object because transToModel keeps only their numbers,
        // not their ids and seq.
        DynamicObjectCollection templateList = (DynamicObjectCollection) dynamicObject.get("entrytemplate");
        DynamicObjectCollection entityList = (DynamicObjectCollection) dynamicObject.get("entryentity");
        RpaScheme oldModel = transToModel(dynamicObject);
        RpaScheme newModel = new RpaScheme();
        try {
            // BeanUtils takes the destination first, so newModel receives oldModel's properties.
            BeanUtils.copyProperties(newModel, oldModel);
        } catch (IllegalAccessException | InvocationTargetException e) {
            log.error(e.getMessage(),e);
            throw new KDBizException(e.getMessage());
        }
        Set<String> numberSet = new HashSet<>(16);
        Set<String> nameSet = new HashSet<>(16);

        // The search term is cut to at most 44 characters. Names and numbers of the matched rows
        // fill the two sets getCopyName checks against, so nameSet holds only names of rows
        // matched by number.
        String filterNumber = oldModel.getNumber().length() > 44 ? oldModel.getNumber().substring(0, 44) : oldModel.getNumber();
        QFilter qfilter = new QFilter("number", "ftlike", filterNumber);

        try (DataSet allData = QueryServiceHelper.queryDataSet(this.getClass().getName(), ENTITY_NAME, "name, number", new QFilter[]{qfilter}, null)) {
            while(allData.hasNext()){
                Row row = allData.next();
                numberSet.add(row.getString("number"));
                nameSet.add(row.getString("name"));
            }
        }


        RequestContext requestContext = RequestContext.get();
        Date now = TimeServiceHelper.now();
        // The copy is disabled, gets the current user and one timestamp for both the create and
        // modify fields, and has its robot and process cleared. Its id is reset to 0 before
        // packageDynamicObject runs.
        newModel.setId(0L);
        newModel.setName(getCopyName(oldModel.getName(),nameSet));
        newModel.setNumber(getCopyName(oldModel.getNumber(),numberSet));
        newModel.setStatus(RpaConstants.Status.DISABLE.getValue());
        newModel.setCreater(requestContext.getCurrUserId());
        newModel.setCreateTime(now);
        newModel.setModifier(requestContext.getCurrUserId());
        newModel.setModifyTime(now);
        newModel.setRpaRobot(null);
        newModel.setRpaProcess(null);

        DynamicObject newDynObj = packageDynamicObject(newModel);
        // The new id is read back from the packaged object so the entry rows can reference it.
        Long newRpaSchemeId = newDynObj.getLong("id");

        // Entry rows go straight into the two entry tables by SQL, not through the ORM object. All
        // three writes share one transaction, so a failure in either batch also rolls back the
        // saved header.
        String templateSql = "insert into t_eb_rpa_scheme_template (fid, fentryid, fseq, ftemplate) VALUES(?,?,?,?)";
        String entitySql = "insert into t_eb_rpa_scheme_entity (fid, fentryid, fseq, fentity) VALUES(?,?,?,?)";

        List<Object[]> templateObject = packageObjects(templateList, newRpaSchemeId, "template");
        List<Object[]> entityObject = packageObjects(entityList, newRpaSchemeId, "entity");

        try (TXHandle tx = TX.required()) {
            try {
                SaveServiceHelper.save(new DynamicObject[]{newDynObj});
                if (CollectionUtils.isNotEmpty(templateObject)) {
                    DB.executeBatch(BgBaseConstant.epm, templateSql, templateObject);
                }
                if (CollectionUtils.isNotEmpty(entityObject)) {
                    DB.executeBatch(BgBaseConstant.epm, entitySql, entityObject);
                }
            } catch (Throwable e) {
                tx.markRollback();
                log.error(e.getMessage(),e);
                throw new KDBizException(e.getMessage());
            }
        }
    }

    /**
     * Builds one parameter array per entry in the column order fid, fentryid, fseq and then
     * ftemplate or fentity. Each array holds the new scheme id, a freshly generated global id, the
     * source seq and the referenced template or entity id. Any type other than "template" is
     * treated as entity.
     */
    private List<Object[]> packageObjects(DynamicObjectCollection data, Long newRpaSchemeId, String type) {
        List<Object[]> objs = new ArrayList<>(data.size());
        long[] id = GlobalIdUtil.genGlobalLongIds(data.size());
        Object[] obj;
        for (int i = 0; i < data.size(); i++) {
            obj = new Object[4];
            obj[0] = newRpaSchemeId;
            obj[1] = id[i];
            obj[2] = data.get(i).getLong("seq");
            if (type.equals("template")) {
                obj[3] = data.get(i).get("template.id");
            } else {
                obj[3] = data.get(i).get("entity.id");
            }
            objs.add(obj);
        }
        return objs;
    }

    /**
     * Candidates are name+"copy", then name+"copy1", "copy2" and so on, for at most nameSet.size()
     * tries. The first candidate not in the set is returned. Example: name "A" with set
     * {"A","Acopy"} gives "Acopy" taken at i=0, then "Acopy1" free at i=1. With an empty set the
     * loop never runs and the empty string is returned.
     */
    private String getCopyName(String name, Set<String> nameSet) {
        String copyName = "";
        for(int i = 0; i < nameSet.size(); ++i) {
            StringBuilder appendName = new StringBuilder("copy");
            StringBuilder preName = new StringBuilder(name);
            if (i > 0) {
                appendName.append(i);
            }

            // When name plus suffix is longer than 50, the name is cut to 50 minus the suffix
            // length. Example: a 48-character name with "copy1" keeps 45 characters plus the
            // 5-character suffix, giving exactly 50.
            copyName = name.length() + appendName.length() > MAX_NUMBER_COUNT ? preName.substring(0, MAX_NUMBER_COUNT - appendName.length()) + appendName : preName.append(appendName).toString();
            if (!nameSet.contains(copyName)) {
                break;
            }
        }
        return copyName;
    }

    /**
     * Reference fields are dereferenced without null checks, so rpaintegration, model, bizmodel,
     * datatype, version, period, creater and modifier must all be set. Entries are flattened to
     * numbers, so templates T1 and T2 become "T1,T2".
     */
    private RpaScheme transToModel(DynamicObject dynamicObject) {
        RpaScheme model = new RpaScheme();
        model.setId(dynamicObject.getLong("id"));
        model.setRpaInteId(dynamicObject.getDynamicObject("rpaintegration").getLong("id"));
        model.setNumber(dynamicObject.getString("number"));
        model.setName(dynamicObject.getString("name"));
        model.setStatus(dynamicObject.getString("status"));
        model.setModelId(dynamicObject.getDynamicObject("model").getLong("id"));
        model.setBizModelId(dynamicObject.getDynamicObject("bizmodel").getLong("id"));
        model.setDataTypeId(dynamicObject.getDynamicObject("datatype").getLong("id"));
        model.setVersionId(dynamicObject.getDynamicObject("version").getLong("id"));
        model.setPeriodId(dynamicObject.getDynamicObject("period").getLong("id"));
        model.setDescription(dynamicObject.getString("description"));
        model.setRpaProcess(dynamicObject.getString("rpaprocess"));
        model.setRpaRobot(dynamicObject.getString("rparobot"));
        model.setExportPath(dynamicObject.getString("exportpath"));
        model.setInstallPath(dynamicObject.getString("installpath"));
        model.setFileName(dynamicObject.getString("filename"));
        model.setFileType(dynamicObject.getString("filetype"));
        model.setSheetName(dynamicObject.getString("sheetname"));
        model.setCreateIni(dynamicObject.getString("createini"));
        model.setCreater(dynamicObject.getDynamicObject("creater").getLong("id"));
        model.setCreateTime(dynamicObject.getDate("createtime"));
        model.setModifier(dynamicObject.getDynamicObject("modifier").getLong("id"));
        model.setModifyTime(dynamicObject.getDate("modifytime"));

        DynamicObjectCollection templateList = (DynamicObjectCollection) dynamicObject.get("entrytemplate");
        DynamicObjectCollection entityList = (DynamicObjectCollection) dynamicObject.get("entryentity");

        List<String> templates = templateList.stream().map(template -> template.getString("template.number")).collect(Collectors.toList());
        List<String> entityS = entityList.stream().map(entity -> entity.getString("entity.number")).collect(Collectors.toList());
        model.setTemplate(String.join(",", templates));
        model.setEntity(String.join(",", entityS));

        return model;
    }

    /**
     * Creator and create time are written only on a new object, so a loaded object keeps its
     * stored values. The model's template and entity strings are never written back.
     */
    private DynamicObject packageDynamicObject(RpaScheme model) {
        Long id = model.getId();
        DynamicObject dynamicObject;
        if (IDUtils.isNull(id)) {
            id = GlobalIdUtil.genGlobalLongId();
            dynamicObject = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
            dynamicObject.set("creater", model.getCreater());
            dynamicObject.set("createtime", model.getCreateTime());
        } else {
            dynamicObject = BusinessDataServiceHelper.loadSingle(id, ENTITY_NAME);
        }
        // Id is set in both branches. For a new object it is the generated global id that
        // copyRpaScheme reads back.
        dynamicObject.set("id", id);
        dynamicObject.set("rpaintegration", model.getRpaInteId());
        dynamicObject.set("number", model.getNumber());
        dynamicObject.set("name", model.getName());
        dynamicObject.set("status", model.getStatus());
        dynamicObject.set("model", model.getModelId());
        dynamicObject.set("bizmodel", model.getBizModelId());
        dynamicObject.set("description", model.getDescription());
        dynamicObject.set("datatype", model.getDataTypeId());
        dynamicObject.set("version", model.getVersionId());
        dynamicObject.set("period", model.getPeriodId());
        dynamicObject.set("rpaprocess", model.getRpaProcess());
        dynamicObject.set("rparobot", model.getRpaRobot());
        dynamicObject.set("exportpath", model.getExportPath());
        dynamicObject.set("installpath", model.getInstallPath());
        dynamicObject.set("createini", model.getCreateIni());
        dynamicObject.set("filename", model.getFileName());
        dynamicObject.set("filetype", model.getFileType());
        dynamicObject.set("sheetname", model.getSheetName());
        dynamicObject.set("modifier", model.getModifier());
        dynamicObject.set("modifytime", model.getModifyTime());
        return dynamicObject;
    }
}
