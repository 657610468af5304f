/*
 * Loads one template's data-table configuration by template id and turns the stored column JSON
 * into TableColumn objects with fastjson.
 */
package kd.epm.eb.business.applytemplate.config.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.applyTemplate.entity.ApplyTemplateTableCfgEntity;
import kd.epm.eb.common.applyTemplate.entity.dto.TableColumn;

import com.alibaba.fastjson.JSON;

import org.apache.commons.lang3.StringUtils;

/**
 * 申请模板的数据表配置 eb_applytemplate_tablecfg：每个模板一行，记录模板数据表名 tablename
 * 和表的列定义 columnjson（TableColumn 的 JSON 数组）。
 */
public class ApplyTemplateTableCfgService {

    private static final String ENTITY = "eb_applytemplate_tablecfg";

    /**
     * Each call builds a new instance; the service holds no state.
     */
    public static ApplyTemplateTableCfgService getInstance() {
        return new ApplyTemplateTableCfgService();
    }

    private ApplyTemplateTableCfgService() {
    }

    /**
     * 读取模板的数据表配置；模板没有表配置时返回一个没有表名、没有列的配置。
     */
    public ApplyTemplateTableCfgEntity getTableCfgByTemplateId(long templateId) {
        ApplyTemplateTableCfgEntity entity = new ApplyTemplateTableCfgEntity();
        DynamicObject cfg = QueryServiceHelper.queryOne(ENTITY, "id,tablename,columnjson",
                new QFilter[]{new QFilter("applytemplateid", "=", templateId)});
        // Without a configuration row, the entity keeps a null table name and null JSON but still
        // gets an empty, non-null column list.
        if (cfg == null) {
            entity.setColumnList(new ArrayList<>(0));
            return entity;
        }
        String columnJson = cfg.getString("columnjson");
        entity.setTablename(cfg.getString("tablename"));
        entity.setColumnjson(columnJson);
        // A null or empty JSON string gives an empty list; malformed JSON makes JSON.parseArray
        // throw.
        List<TableColumn> columns = StringUtils.isEmpty(columnJson) ? new ArrayList<>(0)
                : JSON.parseArray(columnJson, TableColumn.class);
        entity.setColumnList(columns);
        return entity;
    }
}
