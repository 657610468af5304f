// Stand-in for the outside expense product's bill metadata: the types of its bills (fields, entries, operations)
// as the host's metadata gives them, read from bill-types.json beside this file; the host's EntityMetadataCache
// asks here for an entity it does not know.
package standin.expense;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.commons.io.IOUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.lang.Lang;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.operation.Operation;

public final class ExpenseBillTypes {

    private static JSONObject types;

    private ExpenseBillTypes() {
    }

    /** The type of an expense bill (its operations registered as its entity metadata); null for any other entity. */
    public static MainEntityType typeOf(String number) {
        JSONObject bill = types().getJSONObject(number);
        if (bill == null) {
            return null;
        }
        MainEntityType type = new MainEntityType(number);
        addFields(type, bill.getJSONObject("fields"));
        for (Map.Entry<String, Object> e : bill.getJSONObject("entries").entrySet()) {
            JSONObject entry = (JSONObject) e.getValue();
            EntryType rows = new EntryType(e.getKey());
            rows.setParent(type);
            addFields(rows, entry.getJSONObject("fields"));
            EntryProp prop = new EntryProp(e.getKey(), rows);
            prop.setDisplayName(new LocaleString(Lang.zh_CN.name(), entry.getString("name")));
            type.addProperty(prop);
        }
        EntityMetadata meta = new EntityMetadata(number);
        for (Map.Entry<String, Object> op : bill.getJSONObject("operations").entrySet()) {
            meta.getRootEntity().getOperations().add(
                    new Operation(op.getKey(), new LocaleString(Lang.zh_CN.name(), op.getValue().toString()), op.getKey()));
        }
        MetadataDao.saveRuntimeMeta(meta, MetaCategory.Entity);
        return type;
    }

    private static void addFields(kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type, JSONObject fields) {
        for (Map.Entry<String, Object> f : fields.entrySet()) {
            DynamicSimpleProperty prop = new DynamicSimpleProperty(f.getKey(), Object.class, null);
            prop.setDisplayName(new LocaleString(Lang.zh_CN.name(), f.getValue().toString()));
            type.addProperty(prop);
        }
    }

    private static synchronized JSONObject types() {
        if (types == null) {
            try (InputStream in = ExpenseBillTypes.class.getResourceAsStream("bill-types.json")) {
                types = in == null ? new JSONObject() : JSON.parseObject(IOUtils.toString(in, StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new IllegalStateException("cannot read bill-types.json: " + e.getMessage(), e);
            }
        }
        return types;
    }
}
