package kd.epm.eb.common.gridfilter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

/**
 * A list that offers a common filter: the columns that can be filtered on, taken from the fields of its entity
 * that the list registers.
 */
public interface CommonFilter {

    /** The filter columns: field name ("fieldName") and title ("fieldCaption"). */
    List<Map<String, Object>> getCommonFilterColumns();

    /** The fields of the entity offered in the filter. */
    Set<String> getRegistField(String entityNumber);

    /** The filter columns of the registered fields of the entity, in the order of its fields. */
    default List<Map<String, Object>> getFilterFields(MainEntityType entityType) {
        List<Map<String, Object>> columns = new ArrayList<>(16);
        // A null entity gives an empty list, never null.
        if (entityType == null) {
            return columns;
        }
        Set<String> fields = getRegistField(entityType.getName());
        for (IDataEntityProperty property : entityType.getProperties()) {
            // A null registered set offers every field. Only a non-null set filters, and an empty
            // set offers none.
            if (fields != null && !fields.contains(property.getName())) {
                continue;
            }
            // LinkedHashMap keeps fieldName before fieldCaption.
            Map<String, Object> column = new LinkedHashMap<>(4);
            column.put("fieldName", property.getName());
            // Falls back to the field name when the field has no display name.
            column.put("fieldCaption", property.getDisplayName() == null ? property.getName() : property.getDisplayName().getLocaleValue());
            columns.add(column);
        }
        return columns;
    }
}
