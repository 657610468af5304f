/*
 * Holds one model's enabled rules, filled by addExamine and read by id or by template. Each rule
 * is indexed by id and under every compile template and apply template it lists, so one rule can
 * appear in several template sets.
 */
package kd.epm.eb.business.examinev2.cache;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import kd.epm.eb.common.examine.domain.ExamineDto;

/**
 * The enabled rules of a model, by id and by the templates (for compiling and for applying) they
 * are bound to.
 */
public class ExamineCache {

    private final Long modelId;
    private final Map<Long, ExamineDto> examineById;
    private final Map<Long, Set<ExamineDto>> examineByTempId = new HashMap<>(16);
    private final Map<Long, Set<ExamineDto>> examineByApplyTempId = new HashMap<>(16);

    private ExamineCache(Long modelId, int size) {
        this.modelId = modelId;
        // The size hint only sets the initial capacity: 20 rules give 40, and anything up to 8
        // gives 16.
        this.examineById = new HashMap<>(Math.max(16, size * 2));
    }

    public static ExamineCache init(@NotNull Long modelId, int size) {
        return new ExamineCache(modelId, size);
    }

    public Long getModelId() {
        return modelId;
    }

    public void addExamine(ExamineDto examineDto) {
        // A null template list simply leaves the rule out of that index.
        examineById.put(examineDto.getId(), examineDto);
        if (examineDto.getDisTempIds() != null) {
            for (Long tempId : examineDto.getDisTempIds()) {
                examineByTempId.computeIfAbsent(tempId, k -> new LinkedHashSet<>(8)).add(examineDto);
            }
        }
        if (examineDto.getApplyTempIds() != null) {
            for (Long tempId : examineDto.getApplyTempIds()) {
                examineByApplyTempId.computeIfAbsent(tempId, k -> new LinkedHashSet<>(8)).add(examineDto);
            }
        }
    }

    public ExamineDto getExamineById(Long examineId) {
        return examineId == null ? null : examineById.get(examineId);
    }

    /**
     * The rules bound to a template for compiling; empty when none.
     */
    public Set<ExamineDto> getExamineByTempId(Long templateId) {
        Set<ExamineDto> examines = examineByTempId.get(templateId);
        // Returns a read-only view, so callers cannot change the cache; a null or unknown template
        // id gives an empty set.
        return examines == null ? Collections.<ExamineDto>emptySet() : Collections.unmodifiableSet(examines);
    }

    public Set<ExamineDto> getExamineByApplyTempId(Long templateId) {
        Set<ExamineDto> examines = examineByApplyTempId.get(templateId);
        return examines == null ? Collections.<ExamineDto>emptySet() : Collections.unmodifiableSet(examines);
    }
}
