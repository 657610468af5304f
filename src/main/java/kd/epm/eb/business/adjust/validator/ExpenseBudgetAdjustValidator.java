/*
 * Expense-budget variant of the adjust validator. It builds the missing-dimension message for a
 * row and checks that the bill head is complete, reading all values through the source.
 */
package kd.epm.eb.business.adjust.validator;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.common.model.DynamicInfoCollection;

import org.apache.commons.collections4.CollectionUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Description: 费用预算调整单校验
 */
public class ExpenseBudgetAdjustValidator extends AbstractAdjustValidator {

    public ExpenseBudgetAdjustValidator(@NotNull IAdjustValidatorSource source, @NotNull String operation) {
        super(source, operation);
    }

    @Override
    public void setErrorInfoForRowDim(DynamicObject row, StringBuilder errorInfo, DynamicInfoCollection customDims,
                               int rowNum) {

        // The control keys of the model's custom dimensions decide which custom fields may be
        // reported.
        List<Object> customDimsCtrlKeys = customDims.getAllValOfOneProp("controlkey");
        // Uses the EB key list, and each key is given the "adj" prefix to name the entry field.
        List<String> entryEntityKeys = getEntityKeys(true);

        for (String dimKey : entryEntityKeys) {
            dimKey = "adj" + dimKey;
            Object val = row.get(dimKey);

            // Only empty fields add text, and each label ends with the "、" separator.
            if (val == null) {

                // Matching is case-sensitive substring matching on the prefixed key.
                if (dimKey.contains("Entity") ) {
                    errorInfo.append( ResManager.loadKDString("预算组织、",
                            "OverallBudgetAdjustPlugin_4", "epm-eb-formplugin", new Object[0])  );

                }else  if (dimKey.contains("Account") ) {
                    errorInfo.append( ResManager.loadKDString("预算科目、",
                            "OverallBudgetAdjustPlugin_5", "epm-eb-formplugin", new Object[0])  );

                } else if (dimKey.contains("Metric") ) {
                    errorInfo.append( ResManager.loadKDString("度量、",
                            "OverallBudgetAdjustPlugin_6", "epm-eb-formplugin", new Object[0])  );

                }else{
                    // A custom field whose key is not a known control key is skipped with no
                    // message; a known one is reported by its dimension name.
                    if (customDimsCtrlKeys.contains(dimKey)) {
                        Object valOfOnePropByAnotherProp = customDims.getValOfOnePropByAnotherProp("name", "controlkey", dimKey);
                        errorInfo.append(valOfOnePropByAnotherProp).append("、");
                    }
                }
            }
        }
    }

    @Override
    public boolean billHeadOver() {
        // The head is complete only when year, version and currency are set and multperiod has at
        // least one row.
        DynamicObjectCollection periods = (DynamicObjectCollection)getSource().getValue("multperiod");
        if( getSource().getValue("year")!=null&&
                CollectionUtils.isNotEmpty(periods) &&
                getSource().getValue("version")!=null&&
                getSource().getValue("currency")!=null
                    ){
            // Asks the source to push changes back to the form before the check reports success.
            getSource().setResponseTheChanged(true);
            return true;
        }else{
            return false;
        }

    }


}
