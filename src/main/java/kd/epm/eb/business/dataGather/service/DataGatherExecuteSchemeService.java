/*
 * Turns execute scheme ids into DataGatherExecuteScheme objects for one model. Each scheme is
 * loaded with its project entries; each project's config is then loaded on its own, disabled or
 * missing configs are skipped, and the rest become collect schemes carrying dataset, target
 * currency, entity range, ledger source, dimension mappings and period mapping. When a hand-call
 * param is given, DataGatherGLDATAQueryService sets the ledger periods of each collect scheme
 * after it is built. Member mappings are loaded once per config and shared by every dimension row
 * that names them.
 */
package kd.epm.eb.business.dataGather.service;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.dataGather.entity.DataGatherCollectScheme;
import kd.epm.eb.business.dataGather.entity.DataGatherExecuteScheme;
import kd.epm.eb.business.dataGather.entity.DataGatherGL;
import kd.epm.eb.business.dataGather.entity.DataGatherGLMember;
import kd.epm.eb.business.dataGather.entity.DataGatherHandCallParam;
import kd.epm.eb.business.dataGather.entity.DataGatherMappingDim;
import kd.epm.eb.business.dataGather.entity.DataGatherMappingDimEntry;
import kd.epm.eb.business.dataGather.entity.DataGatherMappingMember;
import kd.epm.eb.business.dataGather.entity.DataGatherMappingMemberEntry;

/**
 * Builds the execute schemes of a gather run from their forms: the execute scheme
 * ("eb_collectionexecute") lists its collect projects in "entryentity.project"; each project
 * ("eb_collectionconfig") names its dataset, ledger source, organisation range and dimension
 * mappings, and each member mapping ("eb_collectmembermap") lists its lines.
 */
public class DataGatherExecuteSchemeService {

    /**
     * Created eagerly; the class has no instance fields, so callers sharing this instance share no
     * state through it.
     */
    private static final DataGatherExecuteSchemeService INSTANCE = new DataGatherExecuteSchemeService();

    public static DataGatherExecuteSchemeService getInstance() {
        return INSTANCE;
    }

    private DataGatherExecuteSchemeService() {
    }

    /**
     * Null or empty ids return an empty list without querying; ids that belong to another model
     * are dropped by the model filter, so the result can be shorter than the input.
     */
    public List<DataGatherExecuteScheme> getDataTransExcuteScheme(Long modelID, List<Long> excuteSchemeIds, DataGatherHandCallParam param) {
        List<DataGatherExecuteScheme> result = new ArrayList<>(DataGatherCommon.initSize);
        if (excuteSchemeIds == null || excuteSchemeIds.isEmpty()) {
            return result;
        }
        QFilter filter = new QFilter("id", "in", excuteSchemeIds);
        filter.and(new QFilter("model", "=", modelID));
        // Only the listed fields are loaded; entryentity.project brings each entry's project
        // reference, whose full config is read separately below.
        DynamicObject[] schemes = BusinessDataServiceHelper.load("eb_collectionexecute",
                "id,number,name,model,startdate,enddate,fetchperiod,entryentity.project", filter.toArray());
        for (DynamicObject scheme : schemes) {
            DataGatherExecuteScheme info = new DataGatherExecuteScheme();
            info.setID(scheme.getLong("id"));
            info.setNumber(scheme.getString("number"));
            info.setName(scheme.getString("name"));
            DynamicObject model = scheme.getDynamicObject("model");
            // With no model reference on the scheme, the requested modelID is used and the model
            // number stays null.
            info.setModelID(model == null ? modelID : model.getLong("id"));
            info.setModelNumber(model == null ? null : model.getString("number"));
            info.setStartDate(scheme.getDate("startdate"));
            info.setEndDate(scheme.getDate("enddate"));
            int fetchPeriod = scheme.getInt("fetchperiod");
            // A fetch period of 0 or less becomes 1, e.g. 0 gives 1 while 3 stays 3.
            info.setFetchPeriod(fetchPeriod <= 0 ? 1 : fetchPeriod);
            info.setHandCallParam(param);
            List<DataGatherCollectScheme> collectSchemes = new ArrayList<>(DataGatherCommon.initSize);
            for (DynamicObject entry : scheme.getDynamicObjectCollection("entryentity")) {
                DynamicObject project = entry.getDynamicObject("project");
                if (project == null) {
                    continue;
                }
                // One loadSingle per project entry, so a scheme with n projects costs n extra
                // reads.
                DynamicObject config = BusinessDataServiceHelper.loadSingle(project.getPkValue(), "eb_collectionconfig");
                // A missing config or one whose status is false is skipped, so a scheme can end up
                // with an empty collect scheme list and is still returned.
                if (config != null && config.getBoolean("status")) {
                    DataGatherCollectScheme collectScheme = buildCollectScheme(info.getModelID(), config, param);
                    // Without a hand-call param no ledger periods are set; when called, info
                    // already holds its dates and fetch period and the collect scheme is fully
                    // built.
                    if (param != null) {
                        DataGatherGLDATAQueryService.getInstance().setGlGatherPeriods(info, collectScheme, param);
                    }
                    collectSchemes.add(collectScheme);
                }
            }
            info.setCollectSchemeInfos(collectSchemes);
            result.add(info);
        }
        return result;
    }

    /**
     * The model id is used only to resolve the entity range; param goes on to the period mapping.
     */
    private DataGatherCollectScheme buildCollectScheme(Long modelId, DynamicObject config, DataGatherHandCallParam param) {
        DataGatherCollectScheme scheme = new DataGatherCollectScheme();
        scheme.setID(config.getLong("id"));
        scheme.setNumber(config.getString("number"));
        scheme.setName(config.getString("name"));
        DynamicObject dataset = config.getDynamicObject("dataset");
        scheme.setDatasetId(dataset == null ? null : dataset.getLong("id"));
        DynamicObject currency = config.getDynamicObject("currency");
        scheme.setTargetCurrencyNumber(currency == null ? null : currency.getString("number"));
        // A null or empty range gives an empty org set; otherwise the organisations from
        // DataCollectionService.getEntityRang are kept in a HashSet, which drops duplicates.
        String entityRange = config.getString("entityrang");
        Set<String> orgs = new HashSet<>(DataGatherCommon.initSize);
        if (entityRange != null && !entityRange.isEmpty()) {
            orgs.addAll(DataCollectionService.getEntityRang(entityRange, modelId));
        }
        scheme.setMixOrgs(orgs);
        scheme.setGlGather(buildGlGather(config));
        DataGatherMappingDim mappingDim = new DataGatherMappingDim();
        mappingDim.setDimMemberMapping(buildDimMappings(config));
        // The period mapping starts as an empty ordered map before
        // DataGatherPeriodsBGM.setPeriodMapping runs with the config and the possibly null param.
        mappingDim.setPeriodMapping(new LinkedHashMap<>(DataGatherCommon.initSize));
        DataGatherPeriodsBGM.getInstance().setPeriodMapping(mappingDim, config, param);
        scheme.setDimMpping(mappingDim);
        return scheme;
    }

    private DataGatherGL buildGlGather(DynamicObject config) {
        DataGatherGL gl = new DataGatherGL();
        // Each reference id is null when the config has no such reference.
        gl.setAccountTableID(refId(config, "accounttable"));
        gl.setBookType(refId(config, "booktype"));
        gl.setCurrencyID(refId(config, "glcurrency"));
        List<DataGatherGLMember> orgs = new ArrayList<>(DataGatherCommon.initSize);
        DynamicObjectCollection glOrgs = config.getDynamicObjectCollection("glorgs");
        if (glOrgs != null) {
            // Each glorgs row carries its organisation in fbasedataid; rows without one are
            // dropped, and an absent collection leaves an empty org list.
            for (DynamicObject row : glOrgs) {
                DynamicObject org = row.getDynamicObject("fbasedataid");
                if (org != null) {
                    DataGatherGLMember member = new DataGatherGLMember();
                    member.setId(org.getLong("id"));
                    member.setNumber(org.getString("number"));
                    member.setName(org.getString("name"));
                    orgs.add(member);
                }
            }
        }
        gl.setGlOrgs(orgs);
        return gl;
    }

    private List<DataGatherMappingDimEntry> buildDimMappings(DynamicObject config) {
        List<DataGatherMappingDimEntry> result = new ArrayList<>(DataGatherCommon.initSize);
        // A config with no dimmapentry rows gets an empty mapping list.
        DynamicObjectCollection rows = config.getDynamicObjectCollection("dimmapentry");
        if (rows == null) {
            return result;
        }
        // Keyed by mapping id and local to this config, so rows naming the same member mapping
        // load it once and share one object, while another config loads its own copy.
        Map<Long, DataGatherMappingMember> memberMappings = new LinkedHashMap<>(DataGatherCommon.initSize);
        for (DynamicObject row : rows) {
            DataGatherMappingDimEntry entry = new DataGatherMappingDimEntry();
            DynamicObject dimension = row.getDynamicObject("dimension");
            entry.setDimKeyNumber(dimension == null ? null : dimension.getString("number"));
            entry.setDimKeyName(dimension == null ? null : dimension.getString("name"));
            entry.setSourceFieldTable(row.getString("sourcefieldtable"));
            entry.setSourceFieldID(row.getLong("sourcefieldid"));
            entry.setSourceFieldName(row.getString("sourcefieldname"));
            DynamicObject defaultMember = row.getDynamicObject("defaultmember");
            // With no default member the id is 0 and the number null.
            entry.setDimDefaultID(defaultMember == null ? 0L : defaultMember.getLong("id"));
            entry.setDimDefaultNumber(defaultMember == null ? null : defaultMember.getString("number"));
            DynamicObject memberMapping = row.getDynamicObject("membermapping");
            // 0 stands for no member mapping; such rows keep their mapping id of 0 and get no
            // mapping object.
            Long mappingId = memberMapping == null ? 0L : memberMapping.getLong("id");
            entry.setDimMappingID(mappingId);
            if (mappingId != 0L) {
                entry.setMemberMapping(memberMappings.computeIfAbsent(mappingId, this::loadMemberMapping));
            }
            result.add(entry);
        }
        return result;
    }

    /**
     * The three lists are attached before the null check, so a mapping whose form cannot be loaded
     * still has three empty lists rather than nulls.
     */
    private DataGatherMappingMember loadMemberMapping(Long mappingId) {
        DataGatherMappingMember mapping = new DataGatherMappingMember();
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(mappingId, "eb_collectmembermap");
        List<DataGatherMappingMemberEntry> plain = new ArrayList<>(DataGatherCommon.initSize);
        List<DataGatherMappingMemberEntry> first = new ArrayList<>(DataGatherCommon.initSize);
        List<DataGatherMappingMemberEntry> last = new ArrayList<>(DataGatherCommon.initSize);
        mapping.setMemberMappingEntry(plain);
        mapping.setMemberMappingEntryFirst(first);
        mapping.setMemberMappingEntryLast(last);
        if (obj == null) {
            return mapping;
        }
        DynamicObject dimension = obj.getDynamicObject("dimension");
        // The name of the referenced dimension, or the mapping's own name when no dimension is
        // referenced.
        mapping.setDimKeyName(dimension == null ? obj.getString("name") : dimension.getString("name"));
        mapping.setBusinessBaseData(obj.getString("businessbasedata"));
        mapping.setBusinessBaseDataExt(obj.getString("businessbasedataext"));
        mapping.setUseMoreBussData(obj.getBoolean("usemorebussdata"));
        mapping.setUseAssistData(obj.getBoolean("useassistdata"));
        for (DynamicObject row : obj.getDynamicObjectCollection("entryentity")) {
            DataGatherMappingMemberEntry entry = new DataGatherMappingMemberEntry();
            entry.setBusinessBaseData(row.getString("businessbasedata"));
            entry.setBusinessMemberID(row.getLong("businessmemberid"));
            entry.setBusinessMemberNumber(row.getString("businessmembernumber"));
            entry.setBusinessMemberName(row.getString("businessmembername"));
            String ext = row.getString("businessmembernumberext");
            entry.setBusinessMemberNumberExt(ext == null ? "" : ext);
            entry.setScope(row.getInt("scope"));
            DynamicObject dimMember = row.getDynamicObject("dimmember");
            entry.setDimMemberNumber(dimMember == null ? row.getString("dimmembernumber") : dimMember.getString("number"));
            // "1" puts a line before the others, "2" after them; the rest keep their order.
            String position = row.getString("position");
            // Comparing from the constant side lets a null position through; null or any value
            // other than "1" and "2" goes to the plain list. For rows with positions "2", "" and
            // "1", one lands in each of last, plain and first, and each list keeps the form's row
            // order.
            if ("1".equals(position)) {
                first.add(entry);
            } else if ("2".equals(position)) {
                last.add(entry);
            } else {
                plain.add(entry);
            }
        }
        return mapping;
    }

    /**
     * Returns null when the reference is absent, else the referenced object's id.
     */
    private static Long refId(DynamicObject obj, String key) {
        DynamicObject ref = obj.getDynamicObject(key);
        return ref == null ? null : ref.getLong("id");
    }
}
