// Stand-in for the host platform's type kd.bos.entity.EntityMetadataCache.
package kd.bos.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;

/**
 * The runtime entity types, by entity number. A type is made the first time its number is asked
 * for and learns its properties from the values set on its objects; one not registered beforehand
 * is an outside product's bill when that product's stand-in knows it, else a base-data type whose
 * number and name are in "number" and "name".
 */
public class EntityMetadataCache {

    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String entityNumber) {
        if (entityNumber == null || entityNumber.isEmpty()) {
            throw new IllegalArgumentException("entity number is empty");
        }
        return TYPES.computeIfAbsent(entityNumber, n -> {
            MainEntityType outside = standin.expense.ExpenseBillTypes.typeOf(n);
            return outside != null ? outside : new BasedataEntityType(n);
        });
    }

    /** The entity type whose metadata id is given (ids come from MetadataDao). */
    public static MainEntityType getDataEntityTypeById(String metadataId) {
        String number = MetadataDao.getNumberById(metadataId);
        if (number == null) {
            throw new IllegalArgumentException("no entity with metadata id " + metadataId);
        }
        return getDataEntityType(number);
    }

    /** Registers (or replaces) the type of an entity, e.g. a bill type with its own properties. */
    public static void putDataEntityType(MainEntityType type) {
        TYPES.put(type.getName(), type);
        MetadataDao.getIdByNumber(type.getName(), MetaCategory.Entity);
    }

    public static boolean contains(String entityNumber) {
        return entityNumber != null && TYPES.containsKey(entityNumber);
    }
}
