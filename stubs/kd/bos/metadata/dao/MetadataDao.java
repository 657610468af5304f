// Stand-in for the host platform's type kd.bos.metadata.dao.MetadataDao.
package kd.bos.metadata.dao;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;

/**
 * The metadata registry. Each number (form, entity or app) gets one id, the same whatever the
 * category asked with, as a form and the entity it edits share their number. Runtime metadata is
 * made on first read and kept.
 */
public class MetadataDao {

    private static final AtomicLong SEQ = new AtomicLong(100000L);
    private static final Map<String, String> ID_BY_NUMBER = new ConcurrentHashMap<>();
    private static final Map<String, String> NUMBER_BY_ID = new ConcurrentHashMap<>();
    private static final Map<String, AbstractMetadata> METAS = new ConcurrentHashMap<>();

    public static String getIdByNumber(String number, MetaCategory category) {
        if (number == null) {
            return null;
        }
        // Any unknown number gets a new id here; the platform only finds ids of stored metadata.
        return ID_BY_NUMBER.computeIfAbsent(number, n -> {
            String id = "META" + SEQ.incrementAndGet();
            NUMBER_BY_ID.put(id, n);
            return id;
        });
    }

    public static String getNumberById(String id) {
        return id == null ? null : NUMBER_BY_ID.get(id);
    }

    /** The runtime metadata of the id: a FormMetadata for Form, an EntityMetadata for Entity. */
    public static AbstractMetadata readRuntimeMeta(String id, MetaCategory category) {
        String number = getNumberById(id);
        if (number == null) {
            throw new IllegalArgumentException("no metadata with id " + id);
        }
        return METAS.computeIfAbsent(category + "/" + id, k -> {
            AbstractMetadata meta;
            if (category == MetaCategory.Form) {
                FormMetadata form = new FormMetadata();
                form.setEntityId(id);
                meta = form;
            } else {
                meta = new EntityMetadata(number);
            }
            meta.setId(id);
            meta.setKey(number);
            return meta;
        });
    }

    /** Registers (or replaces) runtime metadata, e.g. an entity with its operations. */
    public static void saveRuntimeMeta(AbstractMetadata meta, MetaCategory category) {
        String id = getIdByNumber(meta.getKey(), category);
        meta.setId(id);
        METAS.put(category + "/" + id, meta);
    }
}
