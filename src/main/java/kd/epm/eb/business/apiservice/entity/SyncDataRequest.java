/*
 * Request body for syncing budget data at model level: the model code and the rows to write, each
 * row a map of string keys to string values.
 */
package kd.epm.eb.business.apiservice.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 预算数据同步请求：体系编码与数据行（维度编码->成员编码，value 为数值）。
 */
public class SyncDataRequest {

    private String modelNumber;

    /**
     * Empty by default, so a request without rows yields an empty list rather than null unless
     * setDatas sets null.
     */
    private List<Map<String, String>> datas = new ArrayList<>();

    public String getModelNumber() {
        return modelNumber;
    }

    public void setModelNumber(String modelNumber) {
        this.modelNumber = modelNumber;
    }

    public List<Map<String, String>> getDatas() {
        return datas;
    }

    public void setDatas(List<Map<String, String>> datas) {
        this.datas = datas;
    }
}
