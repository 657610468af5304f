/*
 * Finds or creates the shared QueryDto for a model, dataset and view map combination, and merges
 * requested dimension members into it. This lets several components share one query instead of
 * issuing their own.
 */
package kd.epm.eb.business.analysiscanvas.query.dto;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * QueryDto 列表的查找与合并：同一模型、数据集和视图只查一次。
 */
public final class QueryDtoHelper {

    private QueryDtoHelper() {
    }

    /**
     * 找到模型、数据集、视图都相同的 QueryDto，没有则新建并加入列表。
     */
    public static QueryDto getQueryDto(Long modelId, Long datasetId, Map<String, Long> viewMap, List<QueryDto> dtoList) {
        // A null view map is matched as an empty one, so null and empty requests share one DTO.
        Map<String, Long> views = viewMap == null ? new HashMap<>(0) : viewMap;
        // Locking on the list makes the find-or-add step atomic for callers that share the list,
        // so two callers cannot add equal DTOs.
        synchronized (dtoList) {
            for (QueryDto dto : dtoList) {
                if (Objects.equals(dto.getModelId(), modelId) && Objects.equals(dto.getDatasetId(), datasetId)
                        && Objects.equals(dto.getViewMap(), views)) {
                    return dto;
                }
            }
            // The view map is copied, so later changes to the caller's map do not alter the key
            // this DTO is matched by.
            QueryDto dto = new QueryDto(modelId, datasetId, new HashMap<>(views));
            dtoList.add(dto);
            return dto;
        }
    }

    /**
     * 把要查询的维度成员并入 QueryDto。
     */
    public static void mergeQueryDim(QueryDto queryDto, Map<String, Set<String>> queryDim) {
        if (queryDim == null) {
            return;
        }
        Map<String, Set<String>> target = queryDto.getQueryDim();
        queryDim.forEach((dimNumber, members) -> {
            // A dimension whose member set is null still gets an empty set entry.
            Set<String> set = target.computeIfAbsent(dimNumber, k -> new HashSet<>(16));
            if (members != null) {
                set.addAll(members);
            }
        });
    }
}
