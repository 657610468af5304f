/*
 * Extends the single reference column to multi-select fields. The value is a collection of rows,
 * and each row's fbasedataid holds one referenced record. It reuses the parent's number/name
 * properties and its findBaseData lookup for every element.
 */
package kd.epm.eb.business.billimpexp.col;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.epm.eb.common.Pair;

/**
 * 多选基础资料列：值为多行引用（每行的 fbasedataid 为引用的基础资料）。导出为以逗号连接的编码、名称，
 * 导入时按逗号拆开逐个找到基础资料。
 */
public class MulBaseDataCol extends BaseDataCol {

    private static final String REF_KEY = "fbasedataid";

    @Override
    protected Object getVal2Show(Object val) {
        if (val instanceof DynamicObjectCollection) {
            List<String> numbers = new ArrayList<>(8);
            List<String> names = new ArrayList<>(8);
            for (DynamicObject row : (DynamicObjectCollection) val) {
                DynamicObject ref = row.getDynamicObject(REF_KEY);
                // Rows without a referenced record are skipped in both lists, so the numbers and
                // names stay aligned by position.
                if (ref != null) {
                    numbers.add(ref.getString(getNumberProp()));
                    names.add(ref.getString(getNameProp()));
                }
            }
            // Two rows referring to A/Alpha and B/Beta give the pair ("A,B", "Alpha,Beta").
            return new Pair<String, String>(String.join(",", numbers), String.join(",", names));
        }
        return super.getVal2Show(val);
    }

    @Override
    protected void setVal2Obj(Object val, DynamicObject dyObj) {
        DynamicObjectCollection rows = dyObj.getDynamicObjectCollection(getRealKey());
        // Existing rows are removed first, so import replaces the selection instead of adding to
        // it.
        rows.clear();
        // Splits on both the ASCII comma and the full-width comma; empty pieces, as in "A,,B", are
        // skipped.
        for (String number : val.toString().split("[,，]")) {
            if (number.trim().isEmpty()) {
                continue;
            }
            DynamicObject row = rows.addNew();
            // Each trimmed piece is a String, so the lookup always matches on number, never on id.
            row.set(REF_KEY, findBaseData(number.trim()));
        }
    }
}
