/*
 * Holds one analysis report built from a template: the model it belongs to, its name and number,
 * the stored file, whether it has been saved, and the values picked for its member variables
 * grouped by key. The nested template record carries the template's own id, number, name,
 * description, model and business model.
 */
package kd.epm.eb.common.analysereport.pojo;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import kd.epm.eb.common.analysereport.pojo.var.MemberVarValObj;

public class AnalyseRptEntity {
    private Long fileId;
    /**
     * Starts as an empty LinkedHashMap, so keys come back in the order they were added; the setter
     * replaces it outright and may leave it null.
     */
    private Map<String, List<MemberVarValObj>> memberVarInfo = new LinkedHashMap<>();
    /**
     * A Long, so it may be null; the template carries its own model id apart from this one.
     */
    private Long modelId;
    private String rptName;
    private String rptNumber;
    private RptTemp rptTemp;
    /**
     * Defaults to false until set.
     */
    private boolean saved;

    public Long getFileId() {
        return fileId;
    }

    public void setFileId(Long fileId) {
        this.fileId = fileId;
    }

    /**
     * Returns the stored map itself, so changes made through it change the report.
     */
    public Map<String, List<MemberVarValObj>> getMemberVarInfo() {
        return memberVarInfo;
    }

    public void setMemberVarInfo(Map<String, List<MemberVarValObj>> memberVarInfo) {
        this.memberVarInfo = memberVarInfo;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public String getRptName() {
        return rptName;
    }

    public void setRptName(String rptName) {
        this.rptName = rptName;
    }

    public String getRptNumber() {
        return rptNumber;
    }

    public void setRptNumber(String rptNumber) {
        this.rptNumber = rptNumber;
    }

    public RptTemp getRptTemp() {
        return rptTemp;
    }

    public void setRptTemp(RptTemp rptTemp) {
        this.rptTemp = rptTemp;
    }

    public boolean isSaved() {
        return saved;
    }

    public void setSaved(boolean saved) {
        this.saved = saved;
    }


    /** The analysis report template a report is made from. */
    public static class RptTemp {
        /**
         * All template fields start as null and are only ever set through their setters.
         */
        private Long id;
        private String number;
        private String name;
        private String description;
        /**
         * Held apart from the report's modelId; nothing here keeps the two in step.
         */
        private Long modelid;
        private Long bizModelid;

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

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public Long getModelid() {
            return modelid;
        }

        public void setModelid(Long modelid) {
            this.modelid = modelid;
        }

        public Long getBizModelid() {
            return bizModelid;
        }

        public void setBizModelid(Long bizModelid) {
            this.bizModelid = bizModelid;
        }
    }
}
