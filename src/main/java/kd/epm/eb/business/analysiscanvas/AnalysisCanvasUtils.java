/*
 * Static helpers for canvas cells and stored canvas data. checkPermRead checks that the current
 * user may read every dimension member of a cell, and getCellRule finds the rule that applies to a
 * cell. compressData and unCompressData gzip and Base64-encode text behind a prefix marker,
 * controlled by a configuration switch.
 */
package kd.epm.eb.business.analysiscanvas;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.util.ConfigurationUtil;
import kd.epm.eb.business.bizrule.RuleFindService;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.ebSpread.util.GZIPUtils;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.collections4.CollectionUtils;

/***
 * 画布工具类
 */
public class AnalysisCanvasUtils {

    /**
     * Read once when the class loads and defaults to true when the setting is absent.
     */
    private static final boolean ANALYSIS_CANVAS_COMPRESS = ConfigurationUtil.getBoolean("epm.eb.formplugin.analysiscanvas.compress", true);

    /**
     * Marker placed before compressed text, which lets unCompressData tell compressed values apart
     * from plain ones.
     */
    private static final String PREFIX = "base64";

    /**
     * 联动计算校验用户有无该单元格的读权限
     *
     * @param modelId    模型ID
     * @param datasetId  账套ID
     * @param memberInfo 联动计算or跳转单元格信息
     * @param viewMap    视图
     * @return 是否有权限
     */
    public static boolean checkPermRead(long modelId, long datasetId, Map<String, String> memberInfo, Map<String, Long> viewMap) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        long bizCtrlRangeId = modelCache.getBusModelByDataSet(datasetId);
        Map<String, Set<String>> permissionMap = Maps.newHashMapWithExpectedSize(16);
        for (String dimNumber : memberInfo.keySet()) {
            Long viewId = MapUtils.isNotEmpty(viewMap) ? viewMap.get(dimNumber) : Long.valueOf(0L);
            Set<String> permMemberNumbers = DimMembPermHelper.getPermMembNumbers(dimNumber, modelId, bizCtrlRangeId, viewId, DimMembPermType.READ, true);
            permissionMap.put(dimNumber, permMemberNumbers);
        }

        for (Map.Entry<String, String> entry : memberInfo.entrySet()) {
            String dimNumber = entry.getKey();
            String memNumber = entry.getValue();
            Set<String> permMembNumbers = permissionMap.get(dimNumber);
            // permissionMap holds a key for every dimension in memberInfo, so a null here comes
            // only from a null set returned by the permission helper.
            if (permMembNumbers == null) {
                // 维度为空时，未识别成员数据
                continue;
            }
            // Intersecting with a one-element set works as a membership test for memNumber.
            Set<String> hasPermSet = Sets.intersection(Sets.newHashSet(memNumber), permMembNumbers);
            if (CollectionUtils.isEmpty(hasPermSet)) {
                throw new KDBizException(ResManager.loadResFormat("当前用户没有 %1 维度的成员读取权限。", "AnalysisService_21", "epm-eb-business", dimNumber));
            }

        }
        return true;
    }


    public static RuleDto getCellRule(long modelId, long datasetId, Map<String, Long> viewMap, Map<String, String> memberInfo) {
        return RuleFindService.getInstance().findRuleByCell(modelId, datasetId, viewMap, memberInfo);
    }


    /**
     * 压缩数据
     *
     * @param propsData 数据
     */
    public static String compressData(String propsData) {
        // When compression is switched off, the text is stored as is; unCompressData returns
        // unprefixed text unchanged.
        if (!ANALYSIS_CANVAS_COMPRESS) {
            return propsData;
        }
        byte[] bb;
        try {
            bb = Base64.getEncoder().encode(GZIPUtils.compress(propsData));
        } catch (Exception e) {
            throw new KDBizException(e.getMessage());
        }
        // Base64 output is ASCII, so converting it with the default charset keeps the characters
        // unchanged.
        return PREFIX + new String(bb);
    }

    /**
     * 解压数据
     */
    public static String unCompressData(String item) {
        // Text without the prefix is returned as is, so both compressed and plain stored values
        // can be read back.
        if (item.startsWith(PREFIX)) {
            byte[] bs = item.substring(PREFIX.length()).getBytes(StandardCharsets.UTF_8);
            return new String(GZIPUtils.uncompress(Base64.getDecoder().decode(bs)));
        }
        return item;
    }

}
