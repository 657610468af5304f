/*
 * Converts enum fields between the stored item value and the text in the sheet, using the
 * ComboProp item list for both directions.
 */
package kd.epm.eb.business.billimpexp.col;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;

/**
 * 下拉列：导出为枚举值（showTitle 时为枚举名称），导入时接受枚举值或枚举名称。
 */
public class ComboCol extends ExcelCol {

    private boolean showTitle;

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    public boolean isShowTitle() {
        return showTitle;
    }

    @Override
    protected Object getVal2Show(Object val) {
        // The title is used only when showTitle is set and the field really is a ComboProp. If no
        // item matches, or the matching item has no name, the raw value string is written.
        if (showTitle && getProp() instanceof ComboProp) {
            for (ValueMapItem item : ((ComboProp) getProp()).getComboItems()) {
                if (item.getValue() != null && item.getValue().equals(val.toString())) {
                    return item.getName() == null ? item.getValue() : item.getName().getLocaleValue();
                }
            }
        }
        return val.toString();
    }

    @Override
    public Object checkAndConverData(Object val) {
        // checkString trims the input, turns blank into null, and returns text even when the cell
        // held a number.
        Object result = checkString(val);
        if (result == null || !(getProp() instanceof ComboProp)) {
            return result;
        }
        String text = result.toString();
        // Each item is checked by value first, then by localized name. Either match stores the
        // item value, so "Y" and its display name give the same result.
        for (ValueMapItem item : ((ComboProp) getProp()).getComboItems()) {
            if (text.equals(item.getValue())) {
                return item.getValue();
            }
            if (item.getName() != null && text.equals(item.getName().getLocaleValue())) {
                return item.getValue();
            }
        }
        // A field with no items defined accepts any text as it is.
        if (((ComboProp) getProp()).getComboItems().isEmpty()) {
            return text;
        }
        throwError(ResManager.loadResFormat("枚举值%1不存在。", "ComboCol_1", "epm-eb-business", new Object[]{text}));
        return null;
    }
}
