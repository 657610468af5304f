/*
 * Rewrites the display text of row dimension members in a slice of entryentity1 rows when the
 * member show type changes, and refreshes the row dimension property values for the new type. For
 * each row and each row dimension control key, the stored member id is resolved through the
 * dataset's views. The part of the _text field rendered in the old show type is replaced with the
 * new rendering, and the matching property cells are reset. Tasks cover disjoint half-open row
 * ranges and count down a shared latch when done.
 */
package kd.epm.eb.business.executeanalyse.runtask;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.executeanalyse.ExecuteAnalyseUtil;
import kd.epm.eb.common.applybill.MemberShowType;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.StringUtils;

public class UpdateRowShowTypeTask implements Runnable {
    private IFormView formView = null;
    private IModelCacheHelper modelCacheHelper = null;
    /**
     * Here the half-open range indexes grid rows directly, with no mapping array.
     */
    private int startIndex = 0;
    private int endIndex = 0;
    private CountDownLatch countDownLatch = null;
    private int curThreadIndex = 0;
    /**
     * The format currently rendered in the _text fields, which is searched for and replaced.
     */
    private MemberShowType curShowType = null;
    /**
     * The target format, used for both member text and property values.
     */
    private MemberShowType showType = null;
    /**
     * Maps each row dimension control key to its dimension number, which also keys viewMap and
     * dimProperties.
     */
    private Map<String, String> rowDimKeyMap = null;
    private Map<String, List<PropertyObj>> dimProperties = null;
    private Long dataSetId = null;
    private static final Log log = LogFactory.getLog(UpdateRowShowTypeTask.class);

    public UpdateRowShowTypeTask(IFormView formView, IModelCacheHelper modelCacheHelper, CountDownLatch countDownLatch,
                                 Map<String, String> rowDimKeyMap, Map<String, List<PropertyObj>> dimProperties,
                                 MemberShowType curShowType, MemberShowType showType,
                                 int startIndex, int endIndex, int curThreadIndex, Long dataSetId) {
        this.formView = formView;
        this.modelCacheHelper = modelCacheHelper;
        this.countDownLatch = countDownLatch;
        this.rowDimKeyMap = rowDimKeyMap;
        this.curShowType = curShowType;
        this.showType = showType;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
        this.curThreadIndex = curThreadIndex;
        this.dimProperties = dimProperties;
        this.dataSetId = dataSetId;
    }

    @Override
    public void run() {
        ExecuteAnalyseUtil instance = ExecuteAnalyseUtil.getInstance();
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelCacheHelper.getModelobj().getId());
        Map<String, Long> viewMap = modelCacheHelper.getViewsByDataSet(dataSetId);
        // Any exception, such as a non-numeric member id, ends the task for its remaining rows. It
        // is logged, and the latch is still counted down.
        try {
            for (int i = startIndex; i < endIndex; i++) {
                for (Map.Entry<String, String> entry : rowDimKeyMap.entrySet()) {
                    String controlKey = entry.getKey();
                    String dimNumber = entry.getValue();
                    DynamicObject rowEntity = formView.getModel().getEntryRowEntity("entryentity1", i);
                    DataEntityPropertyCollection properties = rowEntity.getDataEntityType().getProperties();
                    String memberObj = rowEntity.getString(controlKey);
                    // Rows with no member in this column keep their text and properties.
                    if (StringUtils.isEmpty(memberObj)) {
                        continue;
                    }
                    Member member = modelCacheHelper.getMember(dimNumber, viewMap.get(dimNumber), Long.valueOf(Long.parseLong(memberObj)));
                    if (member == null) {
                        continue;
                    }

                    // Converted to the model Member type that getMemberShowValue takes.
                    kd.epm.eb.common.model.Member member1 = kd.epm.eb.common.model.Member.loadFormCache(member);
                    String showValue = rowEntity.getString(controlKey + "_text");
                    // Only the substring rendered in the old show type is swapped, so any other
                    // text in the cell is kept. If the old rendering is not found, the text stays
                    // unchanged.
                    showValue = showValue.replace(instance.getMemberShowValue(member1, curShowType),
                            instance.getMemberShowValue(member1, showType));
                    rowEntity.set(controlKey + "_text", showValue);


                    if (dimProperties == null) {
                        continue;
                    }
                    List<PropertyObj> propertyObjs = dimProperties.get(dimNumber);
                    if (CollectionUtils.isEmpty(propertyObjs)) {
                        continue;
                    }
                    // Values are looked up by member number and written only when the row has the
                    // matching rowdimprop_ field.
                    for (PropertyObj propertyObj : propertyObjs) {
                        String propertyControlKey = "rowdimprop_" + propertyObj.getId();
                        CustomPropertyValue propertyValue = memberPropCache
                                .getPropertyValueByMemNumber(dimNumber, propertyObj.getNumber(), member.getNumber());
                        if (propertyValue == null || !properties.containsKey(propertyControlKey)) {
                            continue;
                        }
                        String dimPropShowValue = instance.getDimPropShowValue(propertyValue, showType);
                        rowEntity.set(propertyControlKey, dimPropShowValue);
                    }
                }
            }
        } catch (Exception e) {
            String errInfo = "updateRowShowTypeProPool-%s: %s";
            log.error(String.format(errInfo, curThreadIndex, Arrays.toString(e.getStackTrace())));
        } finally {
            // Counted down on both success and failure, so the awaiting thread is released for
            // this slice.
            countDownLatch.countDown();
        }
    }

}
