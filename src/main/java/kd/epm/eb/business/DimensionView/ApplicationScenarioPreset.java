/*
 * Creates, for one budget model, the three preset application scenario rows of
 * eb_applicationscenario (compile, control, analysis) and returns their ids in preset order.
 * presetData reads the model's existing rows keyed by number and reuses the id of any preset
 * already there. It builds new rows only for the numbers that are missing and saves them in one
 * batch, so a second call for the same model inserts nothing.
 */
package kd.epm.eb.business.DimensionView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;

/**
 * @Description 应用场景预置数据：体系的预算编制、预算控制、预算分析三个场景。
 * 预算体系预置（BizModelPreset）把返回的场景 id 写入其场景分录。
 */
public class ApplicationScenarioPreset {

    private static final String ENTITY = "eb_applicationscenario";

    /**
     * 预置场景：编码与名称
     */
    private static String[][] presets() {
        // Names are loaded through ResManager on each call, so they follow the current language;
        // the number in column 0 is what matches an existing row.
        return new String[][]{
                {"EB_Compile", ResManager.loadKDString("预算编制", "ApplicationScenarioPreset_0", "epm-eb-business")},
                {"EB_Control", ResManager.loadKDString("预算控制", "ApplicationScenarioPreset_1", "epm-eb-business")},
                {"EB_Analysis", ResManager.loadKDString("预算分析", "ApplicationScenarioPreset_2", "epm-eb-business")}
        };
    }

    /**
     * 预置体系的应用场景，已预置过的场景沿用原 id。
     * @param modelId 模型ID
     * @return 预置场景的 id，按预置顺序；模型 id 为空时返回 null
     */
    public static List<Long> presetData(String modelId) {
        // A null or empty model id returns null rather than an empty list, so callers must check
        // for null.
        if (StringUtils.isEmpty(modelId)) {
            return null;
        }
        Long model = IDUtils.toLong(modelId);
        QFBuilder qfBuilder = new QFBuilder("model", "=", model);
        DynamicObjectCollection existRows = QueryServiceHelper.query(ENTITY, "id,number", qfBuilder.toArray());
        // If the model has two rows with the same number, the one read last wins here.
        Map<String, Long> existIds = new HashMap<>(existRows.size());
        for (DynamicObject row : existRows) {
            existIds.put(row.getString("number"), row.getLong("id"));
        }
        String[][] presets = presets();
        List<Long> ids = new ArrayList<>(presets.length);
        List<DynamicObject> save = new ArrayList<>(presets.length);
        // Example: if only EB_Control exists, with id 42, the result is [newId, 42, newId] and two
        // rows are saved.
        for (String[] preset : presets) {
            Long existId = existIds.get(preset[0]);
            if (existId != null) {
                ids.add(existId);
                continue;
            }
            long id = GlobalIdUtil.genGlobalLongId();
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            dynamicObject.set("id", id);
            dynamicObject.set("number", preset[0]);
            dynamicObject.set("name", preset[1]);
            dynamicObject.set("model", model);
            dynamicObject.set("source", "1");
            dynamicObject.set("creater", UserUtils.getUserId());
            dynamicObject.set("createdate", TimeServiceHelper.now());
            dynamicObject.set("modifier", UserUtils.getUserId());
            dynamicObject.set("modifydate", TimeServiceHelper.now());
            save.add(dynamicObject);
            ids.add(id);
        }
        // When every preset already exists, nothing is saved and only the existing ids are
        // returned.
        if (!save.isEmpty()) {
            SaveServiceHelper.save(save.toArray(new DynamicObject[0]));
        }
        return ids;
    }
}
