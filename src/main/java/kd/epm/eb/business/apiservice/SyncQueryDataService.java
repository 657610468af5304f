/*
 * Reads money values from a model's OLAP cube for the member numbers in a JSON request and returns
 * them as flat maps. query turns the request into a SelectCommandInfo with one filter per model
 * dimension. It then reads matching cells through a ShrekOlapReader closed by try-with-resources.
 * cellToMap keys each cell's member numbers by dimension number and adds the cell's value.
 */
package kd.epm.eb.business.apiservice;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.epm.eb.business.apiservice.entity.SyncQueryDataRequest;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.FacTabFieldDefEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.shrek.controller.ShrekOlapReader;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.olap.api.base.IKDValue;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.impl.metadata.KDCell;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 预算数据同步查询服务类
 *
 */
public class SyncQueryDataService {

    private static class InnerClass {
        private static SyncQueryDataService instance = new SyncQueryDataService();
    }

    public static SyncQueryDataService getInstance() {
        return InnerClass.instance;
    }

    private SyncQueryDataService() {

    }

    private static final Log log = LogFactory.getLog(SyncQueryDataService.class);

    public List<Map<String, String>> query(String json) {
        log.info("param:" + json);
        SyncQueryDataRequest request = JSON.parseObject(json, SyncQueryDataRequest.class);

        DynamicObject model = SyncCommonService.getInstance().getModelObj(request.getModelNumber());
        long modelId = model.getLong("id");
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);

        List<Dimension> dimensions = modelCache.getDimensionList();
        // Maps each dimension number to the member numbers wanted for it; every dimension except
        // Scenario and Process must have a non-empty entry.
        Map<String, Set<String>> queryInfo = request.getQueryInfo();


        SelectCommandInfo sci = new SelectCommandInfo();

        for (Dimension dim : dimensions) {
            String dimNumber = dim.getNumber();
            Set<String> members = queryInfo.get(dimNumber);

            // Scenario and Process are pinned to NoScenario and IRpt, the members the budget sync
            // writes, and any request entries for them are ignored.
            if (SysDimensionEnum.Scenario.getNumber().equals(dimNumber)) {
                sci.addFilter(dimNumber, new String[] {"NoScenario"});
                continue;
            }
            if (SysDimensionEnum.Process.getNumber().equals(dimNumber)) {
                sci.addFilter(dimNumber, new String[] {"IRpt"});
                continue;
            }
            if (CollectionUtils.isEmpty(members)) {
                throw new KDBizException(ResManager.loadResFormat("维度成员为空：%1。", "SyncBudgetDataService_05", "epm-eb-business", dimNumber));
            }
            sci.addFilter(dimNumber, members.toArray(new String[members.size()]));
        }
        // Only the money measure is read, and result dimensions follow the model's dimension
        // numbers.
        sci.addMeasures(new String[] {FacTabFieldDefEnum.FIELD_MONEY.getField()});
        sci.setDimensions(Arrays.asList(modelCache.getDimensionNums()));

        List<IKDCell> cells = new ArrayList<>(10);
        try (ShrekOlapReader reader = ShrekOlapServiceHelper.queryReader(modelCache.getModelobj(), sci, new LogStats(getClass().getSimpleName()))) {
            int count = 0;
            while (reader.hasNext()) {
                Object[] row = reader.next();
                IKDCell cell = KDCell.of(row);
                if (cell == null) {
                    continue;
                }
                // At most 10000 non-null cells are allowed. The 10001st clears the list and
                // throws, and the catch below rethrows that exception wrapped in the outer
                // message, with its text appended.
                if (++count > 10000) {
                    cells.clear();
                    throw new KDBizException(ResManager.loadKDString("数据超过10000条", "SyncBudgetDataService_06", "epm-eb-business"));
                }
                cells.add(cell);
            }
        } catch (Exception e) {
            log.error(e);
            throw new KDBizException(ResManager.loadResFormat("数据保存异常。%1", "SyncBudgetDataService_03", "epm-eb-business", e.getMessage()));
        }

        return cellToMap(cells, dimensions);

    }

    /**
     * IKDCell转换为Map
     */
    private List<Map<String, String>> cellToMap(List<IKDCell> cells, List<Dimension> dimensionList) {

        List<Map<String, String>> list = new ArrayList<>(16);

        for (IKDCell cell : cells) {
            Map<String, String> cellMap = new LinkedHashMap<>(16);
            String[] number = cell.getMeta().getNumber();
            // Position i of the cell's member numbers is stored under the i-th dimension of the
            // model list. LinkedHashMap keeps that order with value last, and a null value becomes
            // an empty string. Example: members [E1, A1] for dimensions D1, D2 and value 100 give
            // {D1: E1, D2: A1, value: 100}.
            for (int i = 0; i < dimensionList.size(); i++) {
                String srcDimNumber = dimensionList.get(i).getNumber();
                cellMap.put(srcDimNumber, number[i]);
            }
            IKDValue value = cell.getValue();
            cellMap.put("value", value == null ? "" : value.toString());
            list.add(cellMap);
        }

        return list;

    }

}
