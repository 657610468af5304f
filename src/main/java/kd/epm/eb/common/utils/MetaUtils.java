package kd.epm.eb.common.utils;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * Field lengths of entities from their metadata.
 */
public final class MetaUtils {

    private MetaUtils() {
    }

    /**
     * The maximum length of the entity's text field; when the metadata sets none, Integer.MAX_VALUE, so a text
     * cut to this length (SQL left(text, n)) keeps the whole value and the column's own length applies.
     */
    public static int getMetaLength(String entity, String field) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        IDataEntityProperty p = type == null ? null : type.getProperties().get(field);
        // Only text properties with a positive maximum count. Other property types, an unknown
        // entity or an unknown field give Integer.MAX_VALUE.
        if (p instanceof kd.bos.entity.property.TextProp && ((kd.bos.entity.property.TextProp) p).getMaxLenth() > 0) {
            return ((kd.bos.entity.property.TextProp) p).getMaxLenth();
        }
        return Integer.MAX_VALUE;
    }

    /** Whether the value fits the field's length (always, when the field sets none). */
    public static boolean verifyMetaLength(String entity, String field, String value) {
        int max = getMetaLength(entity, field);
        // A null value always passes.
        return max <= 0 || value == null || value.length() <= max;
    }
}
