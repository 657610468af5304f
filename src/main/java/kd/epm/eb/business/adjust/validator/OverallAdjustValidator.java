/*
 * Checks an overall budget adjustment before it goes on. For each row it appends to a caller-owned
 * StringBuilder a label for every empty dimension field, each label ending with an enumeration
 * comma. Custom dimensions are checked only when the row has an account, and only those that
 * belong to the account's dataset. The bill-head check needs six header fields to be filled, and
 * only then does it switch the source to respond to changes.
 */
package kd.epm.eb.business.adjust.validator;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.business.adjust.AdjustHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.DynamicInfoCollection;
import kd.epm.eb.common.utils.IDUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.jetbrains.annotations.NotNull;

public class OverallAdjustValidator extends AbstractAdjustValidator{

    public OverallAdjustValidator(@NotNull IAdjustValidatorSource source, @NotNull String operation) {
        super(source, operation);
    }

    /**
     * Checks the row's dimension fields in the order getEntityKeys(false) returns them. It only
     * appends to errorInfo and never clears it, so the caller owns the message and how it is
     * formatted.
     */
    @Override
    public void setErrorInfoForRowDim(DynamicObject row,StringBuilder errorInfo,DynamicInfoCollection customDims, int rowNum) {
        IModelCacheHelper modelCacheHelper = getSource().getModelCache(getModelId());
        List<String> entryEntityKeys = getEntityKeys(false);
        for (String dimKey : entryEntityKeys) {
            // Row fields carry an adj prefix, so key K is read as adjK. The contains tests below
            // run against this prefixed name and are case-sensitive.
            dimKey = "adj" + dimKey;
            Object val = row.get(dimKey);
            // A filled field produces no message; only null values go on to be labelled.
            if(val != null){
                continue;
            }
            // The branches are tested in order, so a key that contains more than one of these
            // substrings gets only the first matching label.
            if(dimKey.contains("Entity")){
                errorInfo.append(ResManager.loadKDString("预算组织、","OverallBudgetAdjustPlugin_4","epm-eb-formplugin",new Object[0]));
            }else if(dimKey.contains("Account")){
                errorInfo.append(ResManager.loadKDString("预算科目、","OverallBudgetAdjustPlugin_5","epm-eb-formplugin",new Object[0]));
            }else if(dimKey.contains("Metric")){
                errorInfo.append(ResManager.loadKDString("度量、","OverallBudgetAdjustPlugin_6","epm-eb-formplugin",new Object[0]));
            }else if(dimKey.contains("customdim")){
                // The custom dimensions a row needs depend on its account, so the account id is
                // read before any custom-dimension check.
                Long accountId = row.getLong("adjaccount.id");
                if(IDUtils.isNull(accountId)){
                    // 科目为空时不校验自定义维度
                    continue;
                }
                // The account member is looked up in the model cache. If it is not there, the
                // row's custom dimensions are skipped rather than reported.
                Member accountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), 0L, accountId);
                if(accountMember == null){
                    continue;
                }
                Long datasetId = accountMember.getDatasetId();
                // Narrows the custom dimensions to those configured for this model and the
                // account's dataset.
                DynamicInfoCollection rowCustomDims = AdjustHelper.getRowCustomDimInfo(customDims, getModelId(), datasetId);
                List<Object> customDimsCtrlKeys = rowCustomDims.getAllValOfOneProp("controlkey");
                // An empty custom field is reported only if its control key belongs to the
                // dataset. For example, an empty field that is not in this dataset's list adds
                // nothing.
                if(customDimsCtrlKeys.contains(dimKey)){
                    // Finds the display name of the dimension whose controlkey equals the field
                    // key and appends it as the label.
                    Object valOfOnePropByAnotherProp = rowCustomDims.getValOfOnePropByAnotherProp("name", "controlkey", dimKey);
                    errorInfo.append(valOfOnePropByAnotherProp).append('、');
                }
            }
        }
    }

    @Override
    public boolean billHeadOver() {
        DynamicObjectCollection budgetPeriods = (DynamicObjectCollection) getSource().getValue("budgetperiods");
        // Any null header field, or a null or empty budget period collection, ends the check at
        // once with false and leaves the source unchanged.
        if(getSource().getValue("bizmodel") == null
                || getSource().getValue("datatype") == null
                || CollectionUtils.isEmpty(budgetPeriods)
                || getSource().getValue("version") == null
                || getSource().getValue("changetype") == null
                || getSource().getValue("currency") == null){
            return false;
        }
        // Change response is turned on only after every required header field has been checked.
        getSource().setResponseTheChanged(true);
        return true;
    }
}
