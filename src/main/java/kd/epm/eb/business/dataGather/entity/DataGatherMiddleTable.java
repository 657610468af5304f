/*
 * Carries one ledger balance row through a gather run: the ledger-side values it was read with,
 * the model dimension members it is mapped to, and the outcome of that mapping. It is a plain
 * serializable bean with no logic of its own. Its getters return exactly the references that were
 * set, so lists and maps handed out are shared with the caller rather than copied.
 */
package kd.epm.eb.business.dataGather.entity;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * One general-ledger balance row on its way into the gather middle table: the source values, the mapped model dimensions and whether the mapping succeeded.
 */
public class DataGatherMiddleTable implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long model;
    private Long excuteschemeId;
    private Long collectschemeId;
    /**
     * Typed Object, as are the organisation, assistant group and amount fields, so any value type
     * may be stored and readers must convert it themselves; serializing the row also writes these
     * values, so they must be serializable too.
     */
    private Object glAccount;
    private String glAccountNumber;
    private String glAccountName;
    private String dc;
    private Object glOrg;
    private String glOrgNumber;
    private String glOrgName;
    /**
     * A wrapped Long, so an unset period reads as null and unboxing it into a long throws a
     * NullPointerException.
     */
    private Long glPeriod;
    private Object assZuHeID;
    /**
     * The getter returns this same list object, so adding to or removing from it changes this row.
     */
    private List<DataGatherGLTypeRange> glRowMembers;
    private Object debitfor;
    private Object creditfor;
    private Object value;
    /**
     * Kept as a String rather than a boolean, so null, empty and any other text are all possible
     * values; readers must compare the text themselves.
     */
    private String isSuc;
    /**
     * Text form of the dimension members; DataGatherCommon.conform2Str produces such text as JSON
     * from an ordered map, giving an empty string when the map is null.
     */
    private String ebDimInfo;
    /**
     * A LinkedHashMap keeps dimension order: DataGatherCommon.getDimValuesLinkedHashMap builds one
     * in the model's dimension order and leaves out dimensions without a value, and
     * getDimValueByDimOrd reads it back position by position, with null for a missing key.
     */
    private LinkedHashMap<String, String> ebDimMap;

    public Long getModel() {
        return model;
    }

    public void setModel(Long model) {
        this.model = model;
    }

    public Long getExcuteschemeId() {
        return excuteschemeId;
    }

    public void setExcuteschemeId(Long excuteschemeId) {
        this.excuteschemeId = excuteschemeId;
    }

    public Long getCollectschemeId() {
        return collectschemeId;
    }

    public void setCollectschemeId(Long collectschemeId) {
        this.collectschemeId = collectschemeId;
    }

    public Object getGlAccount() {
        return glAccount;
    }

    public void setGlAccount(Object glAccount) {
        this.glAccount = glAccount;
    }

    public String getGlAccountNumber() {
        return glAccountNumber;
    }

    public void setGlAccountNumber(String glAccountNumber) {
        this.glAccountNumber = glAccountNumber;
    }

    public String getGlAccountName() {
        return glAccountName;
    }

    public void setGlAccountName(String glAccountName) {
        this.glAccountName = glAccountName;
    }

    public String getDc() {
        return dc;
    }

    public void setDc(String dc) {
        this.dc = dc;
    }

    public Object getGlOrg() {
        return glOrg;
    }

    public void setGlOrg(Object glOrg) {
        this.glOrg = glOrg;
    }

    public String getGlOrgNumber() {
        return glOrgNumber;
    }

    public void setGlOrgNumber(String glOrgNumber) {
        this.glOrgNumber = glOrgNumber;
    }

    public String getGlOrgName() {
        return glOrgName;
    }

    public void setGlOrgName(String glOrgName) {
        this.glOrgName = glOrgName;
    }

    public Long getGlPeriod() {
        return glPeriod;
    }

    public void setGlPeriod(Long glPeriod) {
        this.glPeriod = glPeriod;
    }

    public Object getAssZuHeID() {
        return assZuHeID;
    }

    public void setAssZuHeID(Object assZuHeID) {
        this.assZuHeID = assZuHeID;
    }

    public List<DataGatherGLTypeRange> getGlRowMembers() {
        return glRowMembers;
    }

    public void setGlRowMembers(List<DataGatherGLTypeRange> glRowMembers) {
        this.glRowMembers = glRowMembers;
    }

    public Object getDebitfor() {
        return debitfor;
    }

    public void setDebitfor(Object debitfor) {
        this.debitfor = debitfor;
    }

    public Object getCreditfor() {
        return creditfor;
    }

    public void setCreditfor(Object creditfor) {
        this.creditfor = creditfor;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public String getIsSuc() {
        return isSuc;
    }

    public void setIsSuc(String isSuc) {
        this.isSuc = isSuc;
    }

    public String getEbDimInfo() {
        return ebDimInfo;
    }

    public void setEbDimInfo(String ebDimInfo) {
        this.ebDimInfo = ebDimInfo;
    }

    /**
     * Returns the stored map itself, so a put through it changes this row's members.
     */
    public LinkedHashMap<String, String> getEbDimMap() {
        return ebDimMap;
    }

    public void setEbDimMap(LinkedHashMap<String, String> ebDimMap) {
        this.ebDimMap = ebDimMap;
    }
}
