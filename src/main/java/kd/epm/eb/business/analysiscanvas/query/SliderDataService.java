/*
 * Serves slider variable cards on an analysis canvas, in passes over the same card list.
 * buildQueryDim merges each card's wanted members into a QueryDto shared by cards with the same
 * model, dataset and view map. After the query runs, processQueryResult finds that same QueryDto
 * again and writes value, cell type and data type onto every variable. processChangeMember turns
 * edited detail values into cells, reconciles them with other cards' edits through a shared map
 * keyed by member string, and saves them to a sandbox. getCoverData collects each card's stored
 * change members into SaveDto objects.
 */
package kd.epm.eb.business.analysiscanvas.query;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.form.IFormView;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasConstants;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvasBox;
import kd.epm.eb.business.analysiscanvas.exception.AnalysisCanvasException;
import kd.epm.eb.business.analysiscanvas.model.BaseModel;
import kd.epm.eb.business.analysiscanvas.model.CustomItem;
import kd.epm.eb.business.analysiscanvas.model.DimensionModel;
import kd.epm.eb.business.analysiscanvas.model.MemberModel;
import kd.epm.eb.business.analysiscanvas.model.ModelHelper;
import kd.epm.eb.business.analysiscanvas.model.ValueDto;
import kd.epm.eb.business.analysiscanvas.model.VarModel;
import kd.epm.eb.business.analysiscanvas.model.VarRange;
import kd.epm.eb.business.analysiscanvas.query.dto.QueryDto;
import kd.epm.eb.business.analysiscanvas.query.dto.QueryDtoHelper;
import kd.epm.eb.business.analysiscanvas.query.dto.SaveDto;
import kd.epm.eb.business.bizrule.RuleFindService;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.olap.analysiscanvas.model.AnalysisCanvasDataset;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 滑块变量卡片的数据服务
 */
public class SliderDataService extends AbstractDataService implements IVarService {

    public SliderDataService(AnalysisCanvasBox canvasBox, IFormView formView) {
        super(canvasBox, formView);
    }

    /**
     * Each card is handled on its own. An AnalysisCanvasException marks only that card, with code
     * 1 when the exception carries none, and the remaining cards still contribute dims.
     */
    @Override
    public void buildQueryDim(List<CustomItem> itemList, List<CustomItem> filterItemList,
        List<QueryDto> dtoList, AnalysisCanvasConstants.OptType optType, JSONObject calcParam) {
        itemList.forEach(item -> {
            try {
                // 构造模型
                VarModel varModel = ModelHelper.getModel(item, VarModel.class);
                final Long modelId = IDUtils.toLong(varModel.getModel());
                final long datasetId = IDUtils.toLong(varModel.getDataset());
                IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
                // 获取筛选卡片上选中的筛选维度
                Map<String, String> filterDim = ModelHelper
                    .getFilterFromSelector(item.getId(), filterItemList);
                JSONObject dimensionViews = varModel.getDimensionViews();
                Map<String, Long> viewMap = getViewMap(dimensionViews);
                // The variable dimension maps to the set of every VarRange number, so vars
                // numbered A, B and A give {A, B}. The other dimensions are added by setOtherDim
                // from the card's dims and the selector.
                Map<String, Set<String>> queryDim = new HashMap<>(20);
                // varDim的变量维度
                Set<String> varDimMemSet = new HashSet<>(varModel.getVars().size());
                for (VarRange var : varModel.getVars()) {
                    varDimMemSet.add(var.getNum());
                }
                queryDim.put(varModel.getVarDim(), varDimMemSet);
                // 其余维度取选择器上选中的成员(或末节点)
                setOtherDim(varModel.getDims(), filterDim, queryDim);
                // The check runs before getQueryDto and mergeQueryDim, so a card that fails it
                // throws before anything is merged into the shared dtoList.
                checkQueryDim(queryDim, viewMap, modelCache, datasetId);
                QueryDto queryDto = QueryDtoHelper
                    .getQueryDto(modelId, datasetId, viewMap, dtoList);
                QueryDtoHelper.mergeQueryDim(queryDto, queryDim);
            } catch (AnalysisCanvasException e) {
                item.setCode(e.getCode() != null ? e.getCode() : 1);
                item.setMsg(e.getMessage());
            }
        });
    }

    /**
     * The model, dataset and view map are derived exactly as in buildQueryDim so that getQueryDto
     * returns the same dto that received this card's dims and now holds the results.
     */
    @Override
    public void processQueryResult(List<CustomItem> itemList, List<CustomItem> filterItemList,
        List<QueryDto> dtoList, AnalysisCanvasConstants.OptType optType, JSONObject calcParam) {
        itemList.forEach(item -> {
            // 已打错误标识的不处理
            if (!item.isSuccess()) {
                return;
            }
            VarModel varModel = ModelHelper.getModel(item, VarModel.class);
            Long modelId = IDUtils.toLong(varModel.getModel());
            Long datasetId = IDUtils.toLong(varModel.getDataset());
            // 获取筛选卡片上选中的筛选维度
            Map<String, String> filterDim = ModelHelper
                .getFilterFromSelector(item.getId(), filterItemList);
            JSONObject dimensionViews = varModel.getDimensionViews();
            Map<String, Long> viewMap = getViewMap(dimensionViews);
            QueryDto queryDto = QueryDtoHelper
                .getQueryDto(modelId, datasetId, viewMap, dtoList);
            Map<MembersKey, BGCell> queryResult = queryDto.getQueryResult();
            // 获取除变量维度外固定的维度成员
            Map<String, String> fixMemberMap = genFixMemberMap(varModel.getDims(), filterDim);
            // 记录关联刷新构件关联的方案
            setRelQueryFixMember(optType, fixMemberMap, calcParam);
            // 写值
            processModelResult(varModel, fixMemberMap, queryResult);
            // 更新model
            ModelHelper.updateModel(item, varModel);
        });
    }

    /**
     * Fills v, ct and dt on every VarRange of the card. queryCellMap starts from the fixed members
     * and keeps them across iterations; only the variable dimension entry changes per variable,
     * and fillMissMember adds default members for any dataset dimension still absent.
     */
    private void processModelResult(BaseModel baseModel, Map<String, String> fixMemberMap,
        Map<MembersKey, BGCell> queryResult) {
        VarModel varModel = (VarModel) baseModel;
        JSONObject dimensionViews = varModel.getDimensionViews();
        Map<String, Long> viewMap = getViewMap(dimensionViews);
        long modelId = IDUtils.toLong(varModel.getModel());
        long datasetId = IDUtils.toLong(varModel.getDataset());
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        modelCache.getBusModelByDataSet(datasetId);
        modelCache.getViewsByDataSetIncludeBase(datasetId);
        List<Dimension> allDims = modelCache.getDimensionList(datasetId);
        List<String> sortedDimList = allDims.stream().map(BaseCache::getNumber)
            .collect(Collectors.toList());
        // 变量维度成员通过Vars的num字段指定
        Map<String, String> queryCellMap = new HashMap<>(fixMemberMap);
        for (VarRange var : varModel.getVars()) {
            queryCellMap.put(varModel.getVarDim(), var.getNum());
            // 填充缺失维度成员为默认成员
            fillMissMember(queryCellMap, sortedDimList, modelCache);
            // 获取单元格数据
            Object value = getCellValue(modelCache, queryCellMap, sortedDimList, queryResult);
            var.setV(value);

            // 单元格类型：1明细，0非明细，命中业务规则再加4
            int cellType = 1;
            // 维度成员中是否有非明细成员，存在则为非明细单元格
            for (Map.Entry<String, String> entry : queryCellMap.entrySet()) {
                String dimNumber = entry.getKey();
                String memNumber = entry.getValue();
                Long viewId = viewMap.get(dimNumber);
                Member member = modelCache.getMember(dimNumber, viewId, memNumber);
                if (!member.isLeaf()) {
                    cellType = 0;
                    break;
                }
            }
            // 判断单元格是否在业务规则判定范围内
            RuleDto ruleDto = RuleFindService.getInstance()
                .findRuleByCell(modelId, datasetId, viewMap, queryCellMap);
            if (ruleDto != null) {
                cellType += 4;
            }
            var.setCt(cellType);

            // 数据单元格数据类型
            String dimNumber = SysDimensionEnum.Metric.getNumber();
            // The metric member is read after fillMissMember, so it comes from the fixed members
            // or the default filled in for the metric dimension.
            String memNumber = queryCellMap.get(SysDimensionEnum.Metric.getNumber());
            Long viewId = viewMap.get(dimNumber);
            Member metricMember = modelCache.getMember(dimNumber, viewId, memNumber);
            var.setDt(metricMember.getDatatype());
        }
    }

    /**
     * totalChangeMembers is shared by all cards in the list, so a card processed later sees the
     * cells already written by earlier cards. Each card's model is written back after its edits
     * are handled.
     */
    @Override
    public void processChangeMember(List<CustomItem> itemList, List<CustomItem> filterItemList,
        Map<String, ValueDto> calcChangeMembers) {
        itemList.forEach(item -> {
            VarModel varModel = ModelHelper.getModel(item, VarModel.class);
            processItemChangeMember(item.getId(), varModel, filterItemList, calcChangeMembers);
            ModelHelper.updateModel(item, varModel);
        });
    }

    /**
     * Collects this card's edited detail values into cells, drops any that lose to a later edit
     * recorded in totalChangeMembers, and publishes the rest to that shared map. The card's stored
     * change members are then re-added unless another card wrote the same cell. The result is
     * grouped and saved to the sandbox, which also runs the rule chain.
     */
    private void processItemChangeMember(String itemId, VarModel varModel,
        List<CustomItem> filterItemList, Map<String, ValueDto> totalChangeMembers) {
        Long modelId = IDUtils.toLong(varModel.getModel());
        Long datasetId = IDUtils.toLong(varModel.getDataset());
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        List<Dimension> allDims = modelCache.getDimensionList(datasetId);
        List<String> sortedDimList = allDims.stream().map(BaseCache::getNumber)
            .collect(Collectors.toList());
        // 获取筛选卡片上选中的筛选维度
        Map<String, String> filterDim = ModelHelper.getFilterFromSelector(itemId, filterItemList);
        String varDim = varModel.getVarDim();
        // If two dims name the same dimension, the later entry wins.
        Map<String, DimensionModel> modelDimMap = varModel.getDims().stream()
            .collect(Collectors.toMap(DimensionModel::getDim, v -> v, (o1, o2) -> o2));
        // 相同单元格只保留最后一次修改的值
        Map<String, Set<String>> queryDim = new HashMap<>(20);
        Map<MembersKey, ValueDto> currChangeMap = new HashMap<>(varModel.getVars().size());
        varModel.getVars().forEach(var -> {
            // Only cells with ct exactly 1 are writable here. A leaf cell covered by a rule has ct
            // 5 and is skipped, as is any variable without a value.
            if (var.getCt() == null || var.getCt() != 1 || var.getV() == null) {
                return;
            }
            // 只处理修改过的值,并将修改标识恢复为未修改
            if (BooleanUtils.isNotTrue(var.getC())) {
                return;
            }
            var.setC(Boolean.FALSE);
            // Members are listed in dataset dimension order. The variable dimension takes the
            // variable's number, modelled dims take their first member or the selector's, and all
            // other dims take the dimension's none member.
            Map<String, String> memberMap = new LinkedHashMap<>(allDims.size());
            for (Dimension dim : allDims) {
                String dimNumber = dim.getNumber();
                String memNumber;
                // 取变量带的成员
                if (dimNumber.equals(varDim)) {
                    memNumber = var.getNum();
                } else {
                    // 模型带的成员
                    DimensionModel dimModel = modelDimMap.get(dimNumber);
                    if (dimModel != null) {
                        // getS为真时取模型带的首个成员,否则取选择器上选中的成员
                        if (dimModel.getS()) {
                            MemberModel member = dimModel.getMems().get(0);
                            memNumber = member.getNum();
                        } else {
                            memNumber = filterDim.get(dimNumber);
                        }
                    } else {
                        // 其他维度取默认成员
                        Dimension dimension = modelCache.getDimension(dimNumber);
                        memNumber = dimension.getNoneNumber();
                    }
                }
                memberMap.put(dimNumber, memNumber);
            }
            // 获取成员权限及校验使用
            memberMap.forEach((key, value) -> {
                Set<String> queryMemSet = queryDim.computeIfAbsent(key, v -> new HashSet<>(8));
                queryMemSet.add(value);
            });
            // 按维度排序
            MembersKey membersKey = transToMembersKey(memberMap, sortedDimList, modelCache);
            ValueDto valueDto = totalChangeMembers.get(getMemberKeyStr(membersKey.getKeys()));
            // 已有更晚修改的值则跳过
            if (valueDto != null && valueDto.getT() != null && var.getT() < valueDto.getT()) {
                return;
            }
            // 获取视图
            currChangeMap.put(membersKey,
                new ValueDto(var.getV(), var.getT(),
                    ModelHelper.getViewMap(varModel.getDimensionViews(), sortedDimList, modelCache,
                        datasetId)));
        });
        // Only entries returned by filterPermWrite are published to totalChangeMembers and merged
        // into the card's changeMembers. Skipped entries are not saved.
        Map<MembersKey, ValueDto> changeMap = filterPermWrite(datasetId, currChangeMap, modelCache,
                sortedDimList);
        // 记录所有写过值的记录
        if (MapUtils.isNotEmpty(changeMap)) {
            changeMap.forEach((key, value) -> {
                totalChangeMembers.put(getMemberKeyStr(key.getKeys()), value);
            });
            // 合并新旧change-members
            List<Map<String, Object>> changeMembers = mergeChangeMembers(changeMap, sortedDimList,
                varModel.getChangeMembers(), modelCache);
            varModel.setChangeMembers(changeMembers);
        }
        // Stored change members are replayed so the save carries the card's earlier edits too. _v
        // is the value, _t the time (0 when missing) and _vw the views.
        if (CollectionUtils.isNotEmpty(varModel.getChangeMembers())) {
            varModel.getChangeMembers().forEach(memberMap -> {
                MembersKey membersKey = transToMembersKey(memberMap, sortedDimList, modelCache);
                if (!changeMap.containsKey(membersKey)) {
                    // 其他卡片写过的跳过
                    if (totalChangeMembers.containsKey(getMemberKeyStr(membersKey.getKeys()))) {
                        return;
                    }
                    changeMap.put(membersKey,
                        new ValueDto(memberMap.get("_v"),
                            Long.parseLong(memberMap
                                .getOrDefault("_t", 0L).toString()),
                            ModelHelper.getViewMap(
                                memberMap.get("_vw"), sortedDimList,
                                modelCache, datasetId)));
                    // Missing dimensions in a stored entry fall back to the dimension's none
                    // member, matching how fresh edits are keyed above.
                    for (Dimension dim : allDims) {
                        String dimNumber = dim.getNumber();
                        // 以上面map的成员为准,没有的补默认
                        Object memNumber = memberMap.get(dimNumber);
                        if (memNumber == null) {
                            Dimension dimension = modelCache.getDimension(dimNumber);
                            memNumber = dimension.getNoneNumber();
                        }
                        Set<String> queryMemSet =
                            queryDim.computeIfAbsent(dimNumber, s -> new HashSet<>(8));
                        queryMemSet.add(memNumber.toString());
                    }
                }
            });
        }
        if (MapUtils.isEmpty(changeMap)) {
            return;
        }
        // 转换成cell
        Map<Long, Pair<List<BGCell>, Map<String, Long>>> changeCells = buildChangeCell(changeMap, sortedDimList);
        if (MapUtils.isEmpty(changeCells)) {
            return;
        }
        // 获取画布数据集
        AnalysisCanvasDataset canvasDataset = getAnalysisCubeId(canvasBox.getCanvasId(), canvasBox.getId(), datasetId);
        changeCells.forEach((key, pair) -> {
            saveToSandboxAndExecuteRuleChain(modelId, datasetId, canvasDataset, pair.getLeft(), pair.getRight());
        });
    }

    /**
     * The SaveDto list is shared by all cards, and buildCoverData appends each card's stored
     * change members to it.
     */
    @Override
    public List<SaveDto> getCoverData(List<CustomItem> itemList, List<CustomItem> filterItemList) {
        List<SaveDto> saveDtoList = new ArrayList<>(4);
        itemList.forEach(item -> {
            VarModel varModel = ModelHelper.getModel(item, VarModel.class);
            buildCoverData(varModel.getModel(), varModel.getDataset(),
                varModel.getChangeMembers(), saveDtoList);
        });
        return saveDtoList;
    }
}
