/*
 * Handles the field that selects which kind of reference a multi-type reference field holds. It
 * reuses ComboCol's conversion and then checks the result against the type map on
 * ItemClassTypeProp.
 */
package kd.epm.eb.business.billimpexp.col;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.ItemClassTypeProp;

/**
 * 多类别基础资料的类型列（ItemClassTypeProp）：值为引用的基础资料标识，按下拉列处理；
 * 导入时须是类型字段登记的基础资料类型之一。ItemClassCol 按它确定引用的基础资料类型。
 */
public class ItemClassTypeCol extends ComboCol {

    @Override
    public Object checkAndConverData(Object val) {
        Object result = super.checkAndConverData(val);
        if (result != null && getProp() instanceof ItemClassTypeProp) {
            ItemClassTypeProp typeProp = (ItemClassTypeProp) getProp();
            // The check runs only when the type map exists; its keys are the accepted values, and
            // a value that is missing there raises an error.
            if (typeProp.getItemTypes() != null && !typeProp.getItemTypes().containsKey(result.toString())) {
                throwError(ResManager.loadResFormat("基础资料类型%1不存在。", "ItemClassTypeCol_1", "epm-eb-business",
                        new Object[]{result}));
            }
        }
        return result;
    }
}
