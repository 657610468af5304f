/*
 * Plain mutable bean with no logic. Every field is a reference type and starts as null, so callers
 * must check for null before unboxing sequence, sum or affectrow. Predecessors and successors are
 * held as single strings, not id collections, so their format is whatever the code that fills them
 * uses.
 */
package kd.epm.eb.business.bizrule.entity;

import java.util.Date;

/**
 * 业务规则一次执行中某条规则的明细日志（eb_rule_instance_detail 的一行）：前继、后继、关联模板、同步标志、执行序号、执行说明、执行范围、数据量、影响行数、结果示例、推送状态与数据范围。
 */
public class RuleExecLogDetail {

    private Long logId;

    private Long ruleId;

    /**
     * Stored as one string; this class neither splits nor checks it.
     */
    private String predecessors;

    private String successors;

    private Date createtime;

    private String reltemplate;

    /**
     * A string rather than a boolean, so any value the caller stores is kept as it is.
     */
    private String issyn;

    /**
     * Boxed, so an unset order is null, not 0.
     */
    private Integer sequence;

    private String executelog;

    private String exescope;

    /**
     * Boxed Long; reading it into a long without a null check fails when it is unset.
     */
    private Long sum;

    /**
     * Boxed Integer; it stays null until the caller records a count.
     */
    private Integer affectrow;

    private String resultexample;

    private String pushstatus;

    private String datascope;

    public Long getLogId() {
        return logId;
    }

    public void setLogId(Long logId) {
        this.logId = logId;
    }

    public Long getRuleId() {
        return ruleId;
    }

    public void setRuleId(Long ruleId) {
        this.ruleId = ruleId;
    }

    public String getPredecessors() {
        return predecessors;
    }

    public void setPredecessors(String predecessors) {
        this.predecessors = predecessors;
    }

    public String getSuccessors() {
        return successors;
    }

    public void setSuccessors(String successors) {
        this.successors = successors;
    }

    public Date getCreatetime() {
        return createtime;
    }

    public void setCreatetime(Date createtime) {
        this.createtime = createtime;
    }

    public String getReltemplate() {
        return reltemplate;
    }

    public void setReltemplate(String reltemplate) {
        this.reltemplate = reltemplate;
    }

    public String getIssyn() {
        return issyn;
    }

    public void setIssyn(String issyn) {
        this.issyn = issyn;
    }

    public Integer getSequence() {
        return sequence;
    }

    public void setSequence(Integer sequence) {
        this.sequence = sequence;
    }

    public String getExecutelog() {
        return executelog;
    }

    public void setExecutelog(String executelog) {
        this.executelog = executelog;
    }

    public String getExescope() {
        return exescope;
    }

    public void setExescope(String exescope) {
        this.exescope = exescope;
    }

    public Long getSum() {
        return sum;
    }

    public void setSum(Long sum) {
        this.sum = sum;
    }

    public Integer getAffectrow() {
        return affectrow;
    }

    public void setAffectrow(Integer affectrow) {
        this.affectrow = affectrow;
    }

    public String getResultexample() {
        return resultexample;
    }

    public void setResultexample(String resultexample) {
        this.resultexample = resultexample;
    }

    public String getPushstatus() {
        return pushstatus;
    }

    public void setPushstatus(String pushstatus) {
        this.pushstatus = pushstatus;
    }

    public String getDatascope() {
        return datascope;
    }

    public void setDatascope(String datascope) {
        this.datascope = datascope;
    }
}
