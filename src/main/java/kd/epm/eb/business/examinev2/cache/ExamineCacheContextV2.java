/*
 * Carries, for one version id, the list of cross-check DTOs and their ExamineCache as plain
 * mutable state. The list starts empty, and the setters replace the stored references with
 * whatever is passed, including null.
 */
package kd.epm.eb.business.examinev2.cache;

import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.common.examine.domain.ExamineDto;

public class ExamineCacheContextV2 {

    /**
     * 版本id
     */
    private String versionId;

    /**
     * 勾稽关系dto list
     */
    private List<ExamineDto> examineDtoList = new ArrayList<>(1);

    /**
     * 勾稽关系缓存
     */
    private ExamineCache examineCache;

    public String getVersionId() {
        return versionId;
    }

    public void setVersionId(String versionId) {
        this.versionId = versionId;
    }

    public List<ExamineDto> getExamineDtoList() {
        return examineDtoList;
    }

    public void setExamineDtoList(List<ExamineDto> examineDtoList) {
        this.examineDtoList = examineDtoList;
    }

    public ExamineCache getExamineCache() {
        return examineCache;
    }

    public void setExamineCache(ExamineCache examineCache) {
        this.examineCache = examineCache;
    }
}
