/*
 * Holds one budget control record as an ordered map from string keys to values, with typed getters
 * and setters over fixed keys. Plain fields sit under the FIELD_ constants. Dimension members, the
 * occupation period, the organisation and the accounting system are each flattened into three
 * keys: "<dimension number>.id", ".number" and ".name". The getters rebuild Member objects from
 * those keys. A few request fields live in a BgControlRecordExt object stored under the serial
 * JSON key, which is created on demand and serialized back to JSON on read. An attached BizModel,
 * kept outside the map, overrides the stored model id.
 */
package kd.epm.eb.control.impl.model;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.epm.eb.common.model.BgControlRecordExt;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.resource.ControlException;
import kd.epm.eb.common.utils.BgDimensionServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.StringUtils;

/**
 * Because the record is itself a LinkedHashMap, any code can put raw entries, and the typed
 * getters cast whatever is stored under their key.
 */
public class AbstractBgControlRecord extends LinkedHashMap<String, Object> {

    private static final long serialVersionUID = 6009665773823475181L;
    /**
     * These values are the literal map keys for the plain fields, so renaming one changes where
     * readers and writers of the map find the data.
     */
    public static final String FIELD_ID = "id";
    public static final String FIELD_MODELID = "modelid";
    public static final String FIELD_CREATOR = "creator";
    public static final String FIELD_CREATETIME = "createtime";
    public static final String FIELD_ENTITYNUMBER = "entitynumber";
    public static final String FIELD_BIZID = "bizid";
    public static final String FIELD_BIZNUMBER = "biznumber";
    public static final String FIELD_OPERATION = "operation";
    public static final String FIELD_AMOUNT = "amount";
    public static final String FIELD_SETRULE = "settingid";
    public static final String FIELD_REF_BIZID = "frefbizid";
    public static final String FIELD_REQORGUNIT = "reqorgunit";
    public static final String FIELD_REQACCOUNT = "reqaccount";
    public static final String FIELD_ENTRY = "entryid";
    public static final String FIELD_OCCPERIOD = "occperiod";
    public final static String FIELD_OCCTYPE = "occtype";
    public final static String FIELD_BGMEMBERJSON = "fbgmemberjson";
    public static final String FIELD_ISDEL = "isdel";
    /**
     * 执行承载字段
     */
    public static final String FIELD_REQUESTID = "requestId";

    public static final String FIELD_STATUS = "status";

    public static final String FIELD_WRITEOFFTYPE = "writeofftype";

    public static final String FIELD_REFENTRYID = "refentryid";
    public static final String FIELD_SERIALJSON = "serialtextjson";

    /*others*/
    private BizModel bizModel = null;

    /**
     * The model is kept in a field, not as a map entry, so it does not appear among the record's
     * keys or values.
     */
    public void setBizModel(BizModel bizModel) {
        this.bizModel = bizModel;
    }

    public BizModel getBizModel() {
        return this.bizModel;
    }

    /*Field*/

    public void setId(Long id) {
        this.put(FIELD_ID, id);
    }

    public Long getId() {
        // The getters cast directly, so a value put under this key through the raw map must
        // already be a Long, not an Integer or a String, or the cast fails.
        return (Long) this.get(FIELD_ID);
    }

    public void setModelId(Long id) {
        this.put(FIELD_MODELID, id);
    }

    /**
     * While a BizModel is attached, its id wins and a value stored with setModelId is not
     * returned.
     */
    public Long getModelId() {
        if (this.getBizModel() != null) {
            return this.getBizModel().getId();
        } else {
            return (Long) this.get(FIELD_MODELID);
        }
    }

    public void setCreator(Long creator) {
        this.put(FIELD_CREATOR, creator);
    }

    public Long getCreator() {
        return (Long) this.get(FIELD_CREATOR);
    }

    public void setCreateTime(Date date) {
        this.put(FIELD_CREATETIME, date);
    }

    public Date getCreateTime() {
        return (Date) this.get(FIELD_CREATETIME);
    }

    public void setEntityNumber(String entityNumber) {
        this.put(FIELD_ENTITYNUMBER, entityNumber);
    }

    public String getEntityNumber() {
        return (String) this.get(FIELD_ENTITYNUMBER);
    }

    public void setBizId(String bizId) {
        this.put(FIELD_BIZID, bizId);
    }

    public String getBizId() {
        return (String) this.get(FIELD_BIZID);
    }

    public void setRefBizId(String refBizId) {
        this.put(FIELD_REF_BIZID, refBizId);
    }

    public String getRefBizId() {
        return (String) this.get(FIELD_REF_BIZID);
    }

    public void setBizNumber(String bizNumber) {
        this.put(FIELD_BIZNUMBER, bizNumber);
    }

    public String getBizNumber() {
        return (String) this.get(FIELD_BIZNUMBER);
    }

    public void setOperation(String operation) {
        this.put(FIELD_OPERATION, operation);
    }

    public String getOperation() {
        return (String) this.get(FIELD_OPERATION);
    }

    public void setEntryId(String entryId) {
        // An empty or null entry id is ignored, which leaves any earlier value in place instead of
        // clearing it.
        if(StringUtils.isEmpty(entryId)) {
            return;
        }

        this.put(FIELD_ENTRY, entryId);
    }

    public String getEntryId() {
        Object entryId = this.get(FIELD_ENTRY);
        // When the key is absent this returns "" rather than null, and a non-string stored value
        // is converted with String.valueOf.
        return entryId != null ? String.valueOf(entryId) : "";
    }

    public Long getOccPeriodId() {
        // The occupation period is stored as the three flat keys that setOccPeriod writes and
        // getOccPeriod reads back.
        return (Long) this.get("occperiod.id");
    }

    public String getOccPeriodNumber() {
        return (String) this.get("occperiod.number");
    }

    public String getOccPeriodName() {
        return (String) this.get("occperiod.name");
    }

    public void setOccPeriod(Member occPeriod) {
        // A null period is ignored and leaves any previously stored period keys untouched.
        if (occPeriod == null) {
            return;
        }
        this.put("occperiod.id", occPeriod.getId());
        this.put("occperiod.number", occPeriod.getNumber());
        this.put("occperiod.name", occPeriod.getName());
    }

    public Member getOccPeriod() {
        Long occPeriodId = getOccPeriodId();

        // A period needs a positive id. For example, a stored id of 0 yields null, whereas
        // getReqOrgUnit and getReqAccount accept any non-null id.
        if (occPeriodId != null && occPeriodId > 0) {
            Member occPeriod = new Member(occPeriodId);
            occPeriod.setNumber(this.getOccPeriodNumber());
            occPeriod.setName(this.getOccPeriodName());
            return occPeriod;
        }

        return null;
    }

    /**
     * 设置主业务组织
     */
    public void setReqOrgUnit(Member reqOrgUnit) {
        if (reqOrgUnit == null) {
            return;
        }
        this.put("reqorgunit.id", reqOrgUnit.getId());
        this.put("reqorgunit.number", reqOrgUnit.getNumber());
        this.put("reqorgunit.name", reqOrgUnit.getName());
    }

    /**
     * 设置主业务组织
     */
    public void setReqOrgUnit(Map<String, Object> reqOrgUnit) {
        if (reqOrgUnit == null) {
            return;
        }
        // The map's id value is copied as is, so getReqOrgUnitId can only cast it if the caller
        // supplied a Long.
        this.put("reqorgunit.id", reqOrgUnit.get("id"));
        this.put("reqorgunit.number", reqOrgUnit.get("number"));
        this.put("reqorgunit.name", reqOrgUnit.get("name"));
    }

    /**
     * 获取主业务组织
     */
    public Member getReqOrgUnit() {
        Long reqOrgUnitId = getReqOrgUnitId();
        if (reqOrgUnitId != null) {
            Member reqOrgUnit = new Member(reqOrgUnitId);
            reqOrgUnit.setNumber(this.getReqOrgUnitNumber());
            reqOrgUnit.setName(this.getReqOrgUnitName());
            return reqOrgUnit;
        } else {
            return null;
        }
    }

    public Long getReqOrgUnitId() {
        return (Long) this.get("reqorgunit.id");
    }

    /**
     * 获取主业务组织编码
     */
    public String getReqOrgUnitNumber() {
        return (String) this.get("reqorgunit.number");
    }

    /**
     * 获取主业务组织名称
     */
    public String getReqOrgUnitName() {
        return (String) this.get("reqorgunit.name");
    }

    /**
     * 设置主业务核算体系
     */
    public void setReqAccount(Member reqAccount) {
        if (reqAccount == null) {
            return;
        }
        this.put("reqaccount.id", reqAccount.getId());
        this.put("reqaccount.number", reqAccount.getNumber());
        this.put("reqaccount.name", reqAccount.getName());
    }

    /**
     * 设置主业务核算体系
     */
    public void setReqAccount(Map<String, Object> reqAccount) {
        if (reqAccount == null) {
            return;
        }
        // As with the organisation overload, the supplied id must be a Long for getReqAccountId
        // and getReqAccount to read it back.
        this.put("reqaccount.id", reqAccount.get("id"));
        this.put("reqaccount.number", reqAccount.get("number"));
        this.put("reqaccount.name", reqAccount.get("name"));
    }

    /**
     * 获取主业务核算体系
     */
    public Member getReqAccount() {
        Long reqAccountId = getReqAccountId();
        if (reqAccountId != null) {
            Member reqAccount = new Member(reqAccountId);
            reqAccount.setNumber(this.getReqAccountNumber());
            reqAccount.setName(this.getReqAccountName());
            return reqAccount;
        } else {
            return null;
        }
    }

    public Long getReqAccountId() {
        return (Long) this.get("reqaccount.id");
    }

    /**
     * 获取主业务核算体系编码
     */
    public String getReqAccountNumber() {
        return (String) this.get("reqaccount.number");
    }

    /**
     * 获取主业务核算体系名称
     */
    public String getReqAccountName() {
        return (String) this.get("reqaccount.name");
    }

    public void setMember(Member member) {
        // A member is keyed by its dimension number. For example, member 5 of dimension "Entity"
        // gives "Entity.id"=5, "Entity.number" and "Entity.name". A member without a dimension
        // number is reported through ControlException instead.
        if (member != null && member.getDimension() != null && !StringUtils.isEmpty(member.getDimension().getNumber())) {
            this.put(member.getDimension().getNumber() + ".id", member.getId());
            this.put(member.getDimension().getNumber() + ".number", member.getNumber());
            this.put(member.getDimension().getNumber() + ".name", member.getName());
        } else {
            ControlException.errorNoExistRecordMember();
        }
    }

    public void setMemberId(String dimNumber, Long memberId) {
        // Only the id key is written, so getMember(String) then returns a member whose number and
        // name are null, or whatever was stored earlier.
        this.put(dimNumber + ".id", memberId);
    }

    public void setMember(Dimension dimension, Map<String, Object> member) {
        if (dimension == null || member == null) {
            ControlException.errorNoExistRecordMember();
        } else {
            // Every entry is copied with the dimension prefix. For example, {"id":7,"number":"A"}
            // under "Account" becomes "Account.id" and "Account.number", and extra keys are copied
            // too.
            Iterator<Map.Entry<String, Object>> iter = member.entrySet().iterator();
            Map.Entry<String, Object> entry = null;
            while (iter.hasNext()) {
                entry = iter.next();
                this.put(dimension.getNumber() + "." + entry.getKey(), entry.getValue());
            }
        }
    }

    public void setAmount(BigDecimal amount) {
        this.put(FIELD_AMOUNT, amount);
    }

    public BigDecimal getAmount() {
        return (BigDecimal) this.get(FIELD_AMOUNT);
    }

    public void setSetting(Long ruleId) {
        this.put(FIELD_SETRULE, ruleId);
    }

    public Long getSetting() {
        return (Long) this.get(FIELD_SETRULE);
    }

    public void setIsDel(Boolean del) {
        this.put(FIELD_ISDEL, del);
    }

    public Boolean isDel() {
        // A record with no delete flag counts as not deleted.
        if (this.get(FIELD_ISDEL) == null) {
            return Boolean.FALSE;
        }
        return (Boolean) this.get(FIELD_ISDEL);
    }

    public void setRequestId(String requestId) {
        // A null request id is stored as "". getRequestId therefore returns "" after a null set,
        // but null if the field was never set.
        if (requestId == null) {
            this.put(FIELD_REQUESTID, "");
            return;
        }
        this.put(FIELD_REQUESTID, requestId);
    }

    public String getRequestId() {
        return (String) this.get(FIELD_REQUESTID);
    }

    public void setStatus(String statusValue) {
        this.put(FIELD_STATUS, statusValue);
    }

    public String getStatus() {
        return (String) this.get(FIELD_STATUS);
    }

    public void setWriteOffType(String writeofftype) {
        // Null is normalised to "" here and in the getter, so getWriteOffType never returns null.
        if (writeofftype == null) {
            this.put(FIELD_WRITEOFFTYPE, "");
            return;
        }
        this.put(FIELD_WRITEOFFTYPE, writeofftype);
    }

    public String getWriteOffType() {
        if (this.get(FIELD_WRITEOFFTYPE) == null) {
            return "";
        }
        return (String) this.get(FIELD_WRITEOFFTYPE);
    }
    public void setRefEntryId(String refEntryId) {
        // The ref entry id follows the same rule, so null is stored and read back as "".
        if (refEntryId == null) {
            this.put(FIELD_REFENTRYID, "");
            return;
        }
        this.put(FIELD_REFENTRYID, refEntryId);
    }

    public String getRefEntryId() {
        if (this.get(FIELD_REFENTRYID) == null) {
            return "";
        }
        return (String) this.get(FIELD_REFENTRYID);
    }
    public void setSerialJson(String serialJson){
        // The string is parsed into a BgControlRecordExt object before it is stored. An empty
        // string is ignored and keeps any existing extension object.
        if(StringUtils.isNotEmpty(serialJson)){
            this.put(FIELD_SERIALJSON,JSONUtils.parse(serialJson,BgControlRecordExt.class));
        }
    }

    /**
     * This returns the stored extension when the key holds one. Otherwise, if create is true, a
     * new empty extension replaces whatever was under the key. If create is false, it returns
     * null.
     */
    protected BgControlRecordExt getExt(boolean create){
        Object obj = this.get(FIELD_SERIALJSON);
        if(obj instanceof BgControlRecordExt){
            return (BgControlRecordExt)obj;
        }else if(create){
            BgControlRecordExt ext = new BgControlRecordExt();
            this.put(FIELD_SERIALJSON,ext);
            return ext;
        }else{
            return null;
        }
    }

    public Long getApplierId(){
        BgControlRecordExt ext = getExt(false);
        return ext==null?null:ext.getApplierId();
    }
    public void setApplierId(Long applierId){
        // A new extension is created only to hold a non-null id. Clearing writes null through to
        // an existing extension and does not create one just to store nothing.
        if(IDUtils.isNotNull(applierId)){
            getExt(true).setApplierId(applierId);
        }else{
            BgControlRecordExt ext = getExt(false);
            if(ext != null) {
                ext.setApplierId(applierId);
            }
        }
    }

    public String getReqEntBaseData(){
        BgControlRecordExt ext = getExt(false);
        return ext==null?null:ext.getOrgBaseData();
    }
    public void setReqEntBaseData(String baseData){
        // The same rule applies: only a non-empty value creates the extension, and an empty value
        // is written only into an extension that already exists.
        if(StringUtils.isNotEmpty(baseData)){
            getExt(true).setOrgBaseData(baseData);
        }else{
            BgControlRecordExt ext = getExt(false);
            if(ext != null) {
                ext.setOrgBaseData(baseData);
            }
        }
    }

    public String getReqAccBaseData(){
        BgControlRecordExt ext = getExt(false);
        return ext==null?null:ext.getAccountBaseData();
    }
    public void setReqAccBasedata(String baseData){
        // The accounting-system base data follows the same create-on-non-empty rule as the
        // organisation base data.
        if(StringUtils.isNotEmpty(baseData)){
            getExt(true).setAccountBaseData(baseData);
        }else{
            BgControlRecordExt ext = getExt(false);
            if(ext != null) {
                ext.setAccountBaseData(baseData);
            }
        }
    }

    public Long getReqEntId(){
        BgControlRecordExt ext = getExt(false);
        return ext==null?null:ext.getReqOrgId();
    }
    public void setReqEntId(Long reqOrgId){
        // The id is checked with IDUtils.isNotNull, so only ids that pass that check create an
        // extension.
        if(IDUtils.isNotNull(reqOrgId)){
            getExt(true).setReqOrgId(reqOrgId);
        }else{
            BgControlRecordExt ext = getExt(false);
            if(ext != null) {
                ext.setReqOrgId(reqOrgId);
            }
        }
    }
    public Long getReqAccId(){
        BgControlRecordExt ext = getExt(false);
        return ext==null?null:ext.getReqaccountId();
    }
    public void setReqAccId(Long reqaccountId){
        // The account id uses the same create-only-when-set pattern as the other extension fields.
        if(IDUtils.isNotNull(reqaccountId)){
            getExt(true).setReqaccountId(reqaccountId);
        }else{
            BgControlRecordExt ext = getExt(false);
            if(ext != null) {
                ext.setReqaccountId(reqaccountId);
            }
        }
    }
    public String getSerialJson(){
        Object obj = this.get(FIELD_SERIALJSON);
        // A missing key gives "". A stored string is returned unchanged, and any other object is
        // serialized with JSONUtils, so the result reflects the extension setters.
        if(obj == null) return "";

        if(obj instanceof String){
            return (String) obj;
        }else{
            return JSONUtils.toString(obj);
        }
    }

    public String getWriteOffTypeOrDefault() {
        String getWriteOffType = getWriteOffType();
        // getWriteOffType never returns null, so startsWith is always safe here. Any value with
        // the prefix, such as "writeoffscheme_x", collapses to "writeoffscheme". An empty value
        // defaults to "Occupation", and all other values pass through.
        if (getWriteOffType.startsWith("writeoffscheme")) {
            return "writeoffscheme";
        } else if (StringUtils.isEmpty(getWriteOffType)) {
            return "Occupation";
        }
        return getWriteOffType;
    }


    /*维度成员获取*/

    public Member getMember(Dimension dimension) {
        // A missing dimension or dimension number is reported through ControlException, and null
        // is returned.
        if (dimension == null || StringUtils.isEmpty(dimension.getNumber())) {
            ControlException.errorGetRecordMemberDimensionNull();
            return null;
        }
        Member member = this.getMember(dimension.getNumber());

        if (member == null) {
            // When the record has no member for the dimension and the helper finds user-defined
            // dimension data, the helper's none member is used instead.
            if (BgDimensionServiceHelper.hasUserDefinedDimension(dimension)) {
                member = BgDimensionServiceHelper.getNoneMember(dimension);
            }
        }

        if (member == null) {
            ControlException.errorGetRecordMemberNull(dimension.getNumber());
            return null;
        }
        // The returned member always carries the requested dimension, whether it was rebuilt from
        // the record's keys or obtained from the helper.
        member.setDimension(dimension);
        return member;
    }

    public Member getMember(String dimensionNumber) {
        if (StringUtils.isEmpty(dimensionNumber)) {
            ControlException.errorGetRecordMemberDimensionNull();
        }
        // Only the id key decides whether a member exists. The number and name keys are read as
        // they are and may be null.
        Long memberId = (Long) this.get(dimensionNumber + ".id");
        if (memberId != null) {
            Member member = new Member(memberId);
            member.setNumber((String) this.get(dimensionNumber + ".number"));
            member.setName((String) this.get(dimensionNumber + ".name"));
            return member;
        }
        return null;
    }

    public String getMemberNumber(String dimensionNumber) {
        if (StringUtils.isEmpty(dimensionNumber)) {
            ControlException.errorGetRecordMemberDimensionNull();
        }
        return (String) this.get(dimensionNumber + ".number");
    }

    public Long getMemberId(String dimensionNumber) {
        if (StringUtils.isEmpty(dimensionNumber)) {
            ControlException.errorGetRecordMemberDimensionNull();
        }
        return (Long) this.get(dimensionNumber + ".id");
    }

    public Map<String, String> getMembers(Collection<Dimension> dimensions) {
        if (dimensions == null || dimensions.isEmpty()) {
            return new HashMap<>();
        }

        // Each dimension is resolved through getMember(Dimension), so the none-member fallback
        // applies. Dimensions that share a number overwrite each other in the result.
        Map<String, String> members = Maps.newHashMapWithExpectedSize(dimensions.size());

        for (Dimension dimension : dimensions) {
            members.put(dimension.getNumber(), this.getMember(dimension).getNumber());
        }
        return members;
    }

    public void removeMember(String dimensionNumber) {
        if (StringUtils.isEmpty(dimensionNumber)) {
            ControlException.errorRemoveRecordMember();
        }
        // Only the three standard keys are removed. Other prefixed keys copied by
        // setMember(Dimension, Map) stay in the record.
        this.remove(dimensionNumber + ".id");
        this.remove(dimensionNumber + ".name");
        this.remove(dimensionNumber + ".number");
    }

    public void setOccType(String occType) {
        this.put(FIELD_OCCTYPE, occType);
    }

    public String getOccType() {
        // A missing occupation type reads as "" rather than null.
        if (this.get(FIELD_OCCTYPE) != null) {
            return (String) this.get(FIELD_OCCTYPE);
        }
        return "";
    }

    public void setBgMemberJson(String bgMemberJson) {
        this.put(FIELD_BGMEMBERJSON, bgMemberJson);
    }

    public String getBgMemberJson() {
        // A missing budget member JSON reads as "", so callers can test it for emptiness without a
        // null check.
        if (this.get(FIELD_BGMEMBERJSON) != null) {
            return (String) this.get(FIELD_BGMEMBERJSON);
        }
        return "";
    }
}
