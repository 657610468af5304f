/*
 * Mutable carrier for one account member exchanged during sync, with no logic of its own: each
 * getter and setter reads or writes a single field unchanged.
 */
package kd.epm.eb.business.apiservice.entity;

/**
 * 外部同步的科目成员：编码、名称、上级，以及同步时补齐的 id、长编码、级次、序号和科目属性。
 */
public class AcountMemberDto {

    /**
     * Every field uses a boxed or reference type, so all of them, including id, parentId, level
     * and seq, start as null, and null means not yet filled.
     */
    private Long id;

    private String number;

    private String name;

    /**
     * parentNumber and parentId describe the same parent, one by code and one by id; nothing in
     * this class keeps them consistent.
     */
    private String parentNumber;

    private Long parentId;

    private String longNumber;

    private Integer level;

    private Integer seq;

    /**
     * aggoprt, accountType and drcrdirect are plain strings whose values this class never checks.
     */
    private String aggoprt;

    private String accountType;

    private String drcrdirect;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getParentNumber() {
        return parentNumber;
    }

    public void setParentNumber(String parentNumber) {
        this.parentNumber = parentNumber;
    }

    public Long getParentId() {
        return parentId;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    public String getLongNumber() {
        return longNumber;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    public Integer getLevel() {
        return level;
    }

    public void setLevel(Integer level) {
        this.level = level;
    }

    public Integer getSeq() {
        return seq;
    }

    public void setSeq(Integer seq) {
        this.seq = seq;
    }

    public String getAggoprt() {
        return aggoprt;
    }

    public void setAggoprt(String aggoprt) {
        this.aggoprt = aggoprt;
    }

    public String getAccountType() {
        return accountType;
    }

    public void setAccountType(String accountType) {
        this.accountType = accountType;
    }

    public String getDrcrdirect() {
        return drcrdirect;
    }

    public void setDrcrdirect(String drcrdirect) {
        this.drcrdirect = drcrdirect;
    }
}
