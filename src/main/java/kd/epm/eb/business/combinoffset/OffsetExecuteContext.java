/*
 * Holds the per-run state of an offset execution: the parameters, the business model and dimension
 * views (both loaded lazily), and caches that translate member numbers to ids and back.
 * getMembIdFromCache checks the per-dimension number map first and only on a miss calls
 * queryMemberInfo, caching an exact single match in both directions; cacheMemb fills the same two
 * maps directly. The account direction map is built from allAccounts on the first getAccountDCMap
 * call, so accounts must be added before then. Most getters hand out the live collections, which
 * callers fill and share.
 */
package kd.epm.eb.business.combinoffset;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.AccountMember;
import kd.epm.eb.common.ebcommon.common.Pair;
import kd.epm.eb.common.enums.StorageTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.QFBuilder;

public class OffsetExecuteContext {

    private OffsetExecuteParam param;
    /**
     * 业务模型对象
     */
    private DynamicObject busModelObject = null;

    /**
     * 对所有维度选择的成员范围
     */
    private Map<String, Pair<String, String[]>> scopes = new HashMap<>(16);
    
    /**
     * 成员number-id转换缓存<br>
     * k-dimensionNumber v-<memberNumber, memberId>
     */
    private Map<String,Map<String,Long>> numberIdMapped = new HashMap<>(16);

    /**
     * memberId和number转换
     */
    private Map<Long,String> id2NumberMap = new HashMap<>(16);
    
    /**
     * 用了自定义维度
     */
    private List<String> userDefineDims = new ArrayList<>(16);

    /**
     * 存储事务类型的属性属性动态属性名<br> k-成员number v-对应的动态属性名
     */
    private Map<String,String> fieldMapped = new HashMap<>(16);

    /**
     * 适用规则涉及的所有科目<br>
     */
    private Set<AccountMember> allAccounts = new HashSet<>(16);


    /**
     * 存储所有科目的借贷方向，避免重复查询<br>
     */
    private Map<Long,Integer> accountDCMap = null;

    /**
     * 按照维度存储每个维度用到的视图<br>
     * k-维度number v-视图id
     */
    private Map<String,Long> dimemsionViews = null;

    private Map<String, String> orgNum2LongNum = new HashMap<>();

    private Map<String, String> org2InterOrgMap = new HashMap<>(16);

    private Set<String> leafOrgNumbers = new HashSet<>(16);
    
    public OffsetExecuteContext(OffsetExecuteParam param) {
        this.param = param;
    }

    /**
     * Registers a member in both maps. A repeat number in the same dimension overwrites its id.
     * id2NumberMap is keyed by id alone, across all dimensions, so a repeat id overwrites its
     * number.
     */
    public void cacheMemb(String dimNumber ,String membNumber,Long id) {
        Map<String, Long> map;
        if(this.numberIdMapped.containsKey(dimNumber)) {
            map = this.numberIdMapped.get(dimNumber);
        } else {
            map = new HashMap<>(16);
            this.numberIdMapped.put(dimNumber, map);
        }
        this.id2NumberMap.put(id,membNumber);
        map.put(membNumber,id);
    }

    /**
     * Null or empty numbers return null without a query. A miss queries the database, and the
     * result is cached only when exactly one row comes back. With zero or several rows, null is
     * returned and nothing is stored, so the same unknown number is queried again on every call.
     */
    public Long getMembIdFromCache(String dimNumber,String membNumber) {

        if(membNumber==null||membNumber.isEmpty()) {
            return null;
        }
        Map<String, Long> numberIdMapped = this.getNumberIdMapped().get(dimNumber);
        if(numberIdMapped==null) {
            numberIdMapped=new HashMap<>();
            this.getNumberIdMapped().put(dimNumber,numberIdMapped);
        }
        if(numberIdMapped.containsKey(membNumber)) {
            return numberIdMapped.get(membNumber);
        } else {
            List<Pair<String,Long>> pairs = queryMemberInfo(param.getModelID(), dimNumber, new String[] {membNumber});
            // For accounts, queryMemberInfo drops shared-storage rows, so only the non-shared copy
            // of an account number counts toward the single-match test.
            if(pairs != null && pairs.size() == 1) {
                numberIdMapped.put(pairs.get(0).p1, pairs.get(0).p2);
                this.getId2NumberMap().put(pairs.get(0).p2,pairs.get(0).p1);
                return pairs.get(0).p2;
            }
            return null;
        }
    }

    /**
     * Filters by model id and by the given numbers, then picks the member-tree entity from the
     * dimension number. Returns (number, id) pairs in query order, or an empty list when nothing
     * matches. Nothing is cached here.
     */
    public List<Pair<String,Long>> queryMemberInfo(Long modelId,String dimNumber,String[] membNumber) {
        String selectFields = "id, number";
        QFBuilder qfbuilder = new QFBuilder();
        qfbuilder.add("model.id", "=", modelId);
        qfbuilder.add("number", "in", membNumber);

        if(SysDimensionEnum.Account.getNumber().equals(dimNumber)) {
            qfbuilder.add("storagetype", "!=", StorageTypeEnum.SHARE.getOIndex());
        }

        String entity = "";
        if (SysDimensionEnum.Account.getNumber().equals(dimNumber)) {
            entity = "epm_accountmembertree";
        } else if (SysDimensionEnum.Entity.getNumber().equals(dimNumber)) {
            entity = "epm_entitymembertree";
        } else if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber)) {
            entity = "epm_bperiodmembertree";
        } else if (SysDimensionEnum.ChangeType.getNumber().equals(dimNumber)) {
            entity = "epm_changetypemembertree";
        } else if (SysDimensionEnum.Currency.getNumber().equals(dimNumber)) {
            entity = "epm_currencymembertree";
        } else if (SysDimensionEnum.AuditTrail.getNumber().equals(dimNumber)) {
            entity = "epm_audittrialmembertree";
        } else if (SysDimensionEnum.InternalCompany.getNumber().equals(dimNumber)) {
            entity = "epm_icmembertree";
        } else if (SysDimensionEnum.DataType.getNumber().equals(dimNumber)) {
            entity = "epm_datatypemembertree";
        } else if (SysDimensionEnum.Version.getNumber().equals(dimNumber)) {
            entity = "epm_versionmembertree";
        } else if (SysDimensionEnum.Metric.getNumber().equals(dimNumber)) {
            entity = "epm_metricmembertree";
        } else {
            // Any dimension number not matched above is treated as user-defined. The extra
            // dimension.number filter keeps only members of that one custom dimension.
            entity = "epm_userdefinedmembertree";
            qfbuilder.add("dimension.number", "=", dimNumber);
        }
        DynamicObjectCollection doc = QueryServiceHelper.query(entity, selectFields, qfbuilder.toArray());
        List<Pair<String,Long>> pairs = new ArrayList<>(16);
        doc.forEach(e -> {
            pairs.add(Pair.onePair(e.getString("number"), Long.valueOf(e.getLong("id"))));
        });
        return pairs;
    }

    
    /**
     * Reads only the cache: ids never passed through cacheMemb or getMembIdFromCache give null,
     * and no query is made.
     */
    public String id2Number(Long id) {
        return this.id2NumberMap.get(id);
    }


    public Map<String,Map<String,Long>> getNumberIdMapped() {
        return this.numberIdMapped;
    }
    
    public Map<Long, String> getId2NumberMap() {
        return this.id2NumberMap;
    }

    public OffsetExecuteParam getParam() {
        return param;
    }

    public Set<AccountMember> getAllAccounts() {
        return allAccounts;
    }

    /**
     * Built once from allAccounts, mapping account id to direction. Accounts added to allAccounts
     * after the first call are not reflected, and a repeat id keeps the last direction seen.
     */
    public Map<Long, Integer> getAccountDCMap() {
        if(accountDCMap==null) {
            accountDCMap =new HashMap<>(this.allAccounts.size());
            for (AccountMember accountMember : allAccounts) {
                accountDCMap.put(accountMember.getId(), accountMember.getDirection());
            }
        }
        return accountDCMap;
    }

    public Map<String, String> getFieldMapped() {
        return fieldMapped;
    }

    public void setFieldMapped(Map<String, String> fieldMapped) {
        this.fieldMapped = fieldMapped;
    }

    public List<String> getUserDefineDims() {
        return userDefineDims;
    }

    public void setUserDefineDims(List<String> userDefineDims) {
        this.userDefineDims = userDefineDims;
    }

    public Map<String, String> getOrgNum2LongNum() {
        return orgNum2LongNum;
    }

    public Map<String, String> getOrg2InterOrgMap() {
        return org2InterOrgMap;
    }

    public Set<String> getLeafOrgNumbers() {
        return leafOrgNumbers;
    }

    public void setLeafOrgNumbers(Set<String> leafOrgNumbers) {
        this.leafOrgNumbers = leafOrgNumbers;
    }

    /**
     * Loaded on first use from the model cache, using the param's model id and business model id.
     * A null result is not remembered, so the lookup repeats on the next call.
     */
    public Map<String,Long> getDimemsionViews() {
        if(dimemsionViews==null) {
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(param.getModelID());
            dimemsionViews = modelCache.getViewsByBusModel(param.getBusmodelID());
        }
        return dimemsionViews;
    }

    /**
     * Replaces any scope already stored for the same dimension number.
     */
    public void addScope(String dimNum,Pair<String,String[]> scope) {
        this.scopes.put(dimNum, scope);
    }

    public Map<String,Pair<String,String[]>> getScopes() {
        return scopes;
    }
    
    /**
     * Loaded once from the cache of the eb_businessmodel entity by the param's business model id;
     * later calls return the same object.
     */
    public DynamicObject getBusModelObject() {
        if(busModelObject==null) {
            busModelObject = BusinessDataServiceHelper.loadSingleFromCache(this.param.getBusmodelID(), "eb_businessmodel");
        }
        return busModelObject;
    }
}
