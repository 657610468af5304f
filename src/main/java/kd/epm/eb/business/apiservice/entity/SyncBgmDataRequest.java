/*
 * Request body for syncing budget data into one dataset of a model, identified by model code and
 * dataset code, plus data rows each held as a string-to-string map.
 */
package kd.epm.eb.business.apiservice.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 按业务模型（数据集）同步预算数据的请求：体系编码、数据集编码与数据行。
 */
public class SyncBgmDataRequest {

    private String modelNumber;

    private String bizModelNumber;

    /**
     * Starts as an empty list, but setDatas can replace it with null.
     */
    private List<Map<String, String>> datas = new ArrayList<>();

    public String getModelNumber() {
        return modelNumber;
    }

    public void setModelNumber(String modelNumber) {
        this.modelNumber = modelNumber;
    }

    public String getBizModelNumber() {
        return bizModelNumber;
    }

    public void setBizModelNumber(String bizModelNumber) {
        this.bizModelNumber = bizModelNumber;
    }

    public List<Map<String, String>> getDatas() {
        return datas;
    }

    public void setDatas(List<Map<String, String>> datas) {
        this.datas = datas;
    }
}
