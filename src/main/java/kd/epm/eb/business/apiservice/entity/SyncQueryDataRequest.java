/*
 * Query request holding a model code and, for each dimension code, the set of member codes to
 * read.
 */
package kd.epm.eb.business.apiservice.entity;

import java.util.Map;
import java.util.Set;

/**
 * 数据查询请求：体系编码与各维度要查询的成员编码。
 */
public class SyncQueryDataRequest {

    private String modelNumber;

    /**
     * Unlike the sync requests, this map has no default and stays null until set.
     */
    private Map<String, Set<String>> queryInfo;

    public String getModelNumber() {
        return modelNumber;
    }

    public void setModelNumber(String modelNumber) {
        this.modelNumber = modelNumber;
    }

    public Map<String, Set<String>> getQueryInfo() {
        return queryInfo;
    }

    public void setQueryInfo(Map<String, Set<String>> queryInfo) {
        this.queryInfo = queryInfo;
    }
}
