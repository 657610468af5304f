/*
 * Collects the outcome of checking one examine: its id, number and definition, the overall result,
 * the dimension and member maps, and the result items found. Callers can add items one at a time
 * through addExamineCheckResultItem instead of building the list themselves. Every setter stores
 * the reference it is given.
 */
package kd.epm.eb.common.examine.domain.report;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.epm.eb.common.examine.domain.ExamineDto;
import kd.epm.eb.common.examine.enums.ExamineCheckResultEnum;

public class ExamineCheckResultForExamine {
    private List<String> diffDimensions;
    private ExamineCheckResultEnum examineCheckResultEnum;
    /**
     * Starts as an empty list, so a new object can be read or added to without a null check.
     */
    private List<ExamineCheckResultItem> examineCheckResultItemList = new ArrayList<>(16);
    private ExamineDto examineDto;
    private Long examineId;
    /**
     * Maps strings to sets of strings; it is null until set, and no method here fills it.
     */
    private Map<String,Set<String>> memberKeyUsedDimMap;
    private Map<String,String> sameMembers;
    private String examineNumber;

    public List<String> getDiffDimensions() {
        return diffDimensions;
    }

    public void setDiffDimensions(List<String> diffDimensions) {
        this.diffDimensions = diffDimensions;
    }

    public ExamineCheckResultEnum getExamineCheckResultEnum() {
        return examineCheckResultEnum;
    }

    public void setExamineCheckResultEnum(ExamineCheckResultEnum examineCheckResultEnum) {
        this.examineCheckResultEnum = examineCheckResultEnum;
    }

    public List<ExamineCheckResultItem> getExamineCheckResultItemList() {
        return examineCheckResultItemList;
    }

    /**
     * A null argument is accepted; the getter then returns null until the next item is added.
     */
    public void setExamineCheckResultItemList(List<ExamineCheckResultItem> examineCheckResultItemList) {
        this.examineCheckResultItemList = examineCheckResultItemList;
    }

    public ExamineDto getExamineDto() {
        return examineDto;
    }

    public void setExamineDto(ExamineDto examineDto) {
        this.examineDto = examineDto;
    }

    public Long getExamineId() {
        return examineId;
    }

    public void setExamineId(Long examineId) {
        this.examineId = examineId;
    }

    public Map<String,Set<String>> getMemberKeyUsedDimMap() {
        return memberKeyUsedDimMap;
    }

    public void setMemberKeyUsedDimMap(Map<String,Set<String>> memberKeyUsedDimMap) {
        this.memberKeyUsedDimMap = memberKeyUsedDimMap;
    }

    public Map<String,String> getSameMembers() {
        return sameMembers;
    }

    public void setSameMembers(Map<String,String> sameMembers) {
        this.sameMembers = sameMembers;
    }

    public String getExamineNumber() {
        return examineNumber;
    }

    public void setExamineNumber(String examineNumber) {
        this.examineNumber = examineNumber;
    }

    public void addExamineCheckResultItem(ExamineCheckResultItem item) {
        // Creates the list again on demand, so adding after setExamineCheckResultItemList(null)
        // starts a new list instead of failing.
        if (examineCheckResultItemList == null) {
            examineCheckResultItemList = new ArrayList<>(16);
        }
        examineCheckResultItemList.add(item);
    }
}
