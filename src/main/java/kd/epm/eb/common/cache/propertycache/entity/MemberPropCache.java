/*
 * Reads one model's custom properties eagerly in the constructor: properties, then their values,
 * then member links, each query narrowed by the ids of the step before and skipped when that step
 * found nothing. Member links are indexed twice, by value and by member, so lookups go either way
 * without scanning. Lookups by dimension number resolve the dimension id through ModelCacheContext
 * on each call and keep only values whose property has that dimension id. The long number
 * "property!value" is split by getCustomPropertyValue and then matched by property and value
 * number.
 */
package kd.epm.eb.common.cache.propertycache.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.entity.property.CustomPropRelation;
import kd.epm.eb.common.entity.property.CustomProperty;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.entity.property.CustomPropertyUtils;

/**
 * The custom properties of a model's members: the properties of each dimension (eb_customproperty:
 * model, dimension, number, name), their values (eb_custompropertyvalue: property, number, name) and
 * which member has which value (eb_memberpropertyrel: memberid, propvalue). A property value is
 * named in ranges by the long number "property!value".
 */
public class MemberPropCache {

    private final Long modelId;
    /**
     * Kept in id order, since the query sorts by id; values below are likewise in id order.
     */
    private final Map<Long, CustomProperty> properties = new LinkedHashMap<>();
    private final Map<Long, CustomPropertyValue> values = new LinkedHashMap<>();
    /**
     * Both indexes are filled from the same member link row, so each link appears in each of them.
     */
    private final Map<Long, List<CustomPropRelation>> relationsByValue = new HashMap<>();
    /**
     * A LinkedHashSet keeps a member's values in the order read and drops a repeated link.
     */
    private final Map<Long, Set<Long>> valuesByMember = new HashMap<>();

    public MemberPropCache(Long modelId) {
        this.modelId = modelId;
        load();
    }

    private void load() {
        for (DynamicObject row : QueryServiceHelper.query("eb_customproperty", "id,number,name,dimension",
                new QFilter[]{new QFilter("model", "=", modelId)}, "id")) {
            CustomProperty p = new CustomProperty();
            p.setId(row.getLong("id"));
            p.setNumber(row.getString("number"));
            p.setName(row.getString("name"));
            p.setDimId(kd.epm.eb.common.utils.IDUtils.toLong(row.get("dimension")));
            properties.put(p.getId(), p);
        }
        // Without properties no value or link is read and every map stays empty.
        if (properties.isEmpty()) {
            return;
        }
        for (DynamicObject row : QueryServiceHelper.query("eb_custompropertyvalue", "id,number,name,property",
                new QFilter[]{new QFilter("property", "in", properties.keySet())}, "id")) {
            CustomPropertyValue v = new CustomPropertyValue();
            v.setId(row.getLong("id"));
            v.setNumber(row.getString("number"));
            v.setName(row.getString("name"));
            // The property is looked up among those already read; when none is found it stays null
            // and ofDim treats the value as belonging to no dimension.
            v.setProp(properties.get(kd.epm.eb.common.utils.IDUtils.toLong(row.get("property"))));
            values.put(v.getId(), v);
        }
        if (values.isEmpty()) {
            return;
        }
        for (DynamicObject row : QueryServiceHelper.query(CustomPropertyUtils.MEMBER_PROPERTY_ENTITY, "memberid,propvalue",
                new QFilter[]{new QFilter("propvalue", "in", values.keySet())})) {
            CustomPropRelation rel = new CustomPropRelation();
            rel.setMemberId(kd.epm.eb.common.utils.IDUtils.toLong(row.get("memberid")));
            rel.setPropValueId(kd.epm.eb.common.utils.IDUtils.toLong(row.get("propvalue")));
            relationsByValue.computeIfAbsent(rel.getPropValueId(), k -> new ArrayList<>()).add(rel);
            valuesByMember.computeIfAbsent(rel.getMemberId(), k -> new LinkedHashSet<>()).add(rel.getPropValueId());
        }
    }

    private Long dimId(String dimNumber) {
        Dimension d = ModelCacheContext.getOrCreate(modelId).getDimension(dimNumber);
        // Null when the model has no such dimension, which makes ofDim false so every lookup by
        // that number finds nothing.
        return d == null ? null : d.getId();
    }

    private boolean ofDim(CustomPropertyValue v, Long dimId) {
        return v.getProp() != null && dimId != null && dimId.equals(v.getProp().getDimId());
    }

    public CustomProperty getProperty(Long propId) {
        return properties.get(propId);
    }

    /** The property value with the id, when it belongs to the dimension. */
    public CustomPropertyValue getPropertyValue(String dimNumber, Long valueId) {
        CustomPropertyValue v = values.get(valueId);
        return v != null && ofDim(v, dimId(dimNumber)) ? v : null;
    }

    /** The value (by number) of the dimension's property (by number). */
    public CustomPropertyValue getPropertyValue(String dimNumber, String propNumber, String valueNumber) {
        Long dimId = dimId(dimNumber);
        for (CustomPropertyValue v : values.values()) {
            // A linear scan in id order; the first value matching dimension, property number and
            // value number wins.
            if (ofDim(v, dimId) && v.getProp().getNumber().equals(propNumber) && v.getNumber().equals(valueNumber)) {
                return v;
            }
        }
        return null;
    }

    /** The value of the property (by number) that the member (by number) has. */
    public CustomPropertyValue getPropertyValueByMemNumber(String dimNumber, String propNumber, String memberNumber) {
        Dimension dim = ModelCacheContext.getOrCreate(modelId).getDimension(dimNumber);
        Member member = dim == null ? null : dim.getMember(memberNumber);
        if (member == null) {
            return null;
        }
        // Matches on property number only and returns the first of the member's values in reading
        // order.
        for (Long valueId : valuesByMember.getOrDefault(member.getId(), new LinkedHashSet<>())) {
            CustomPropertyValue v = values.get(valueId);
            if (v != null && v.getProp() != null && v.getProp().getNumber().equals(propNumber)) {
                return v;
            }
        }
        return null;
    }

    public List<CustomPropertyValue> getPropertyValuesByDim(Long dimId) {
        List<CustomPropertyValue> list = new ArrayList<>();
        for (CustomPropertyValue v : values.values()) {
            if (ofDim(v, dimId)) {
                list.add(v);
            }
        }
        return list;
    }

    /** Which member has which value, for the values of the dimension's properties. */
    public List<CustomPropRelation> getPropRelations(String dimNumber) {
        Long dimId = dimId(dimNumber);
        List<CustomPropRelation> list = new ArrayList<>();
        for (Map.Entry<Long, List<CustomPropRelation>> e : relationsByValue.entrySet()) {
            CustomPropertyValue v = values.get(e.getKey());
            if (v != null && ofDim(v, dimId)) {
                list.addAll(e.getValue());
            }
        }
        return list;
    }

    /** The members (as they stand in the view) that have the value. */
    public List<Member> getMembersByPropValues(Long dimId, Long viewId, Long valueId) {
        List<Member> list = new ArrayList<>();
        IModelCacheHelper cache = ModelCacheContext.getOrCreate(modelId);
        Dimension dim = cache.getDimension(dimId);
        if (dim == null) {
            return list;
        }
        // Each linked member id is looked up in the given view of the dimension; ids not found
        // there are skipped.
        for (CustomPropRelation rel : relationsByValue.getOrDefault(valueId, new ArrayList<>())) {
            Member m = dim.getMember(viewId, rel.getMemberId());
            if (m != null) {
                list.add(m);
            }
        }
        return list;
    }

    /** The numbers of the members that have the value named by the long number "property!value". */
    public Set<String> getRefMembersByLongNumber(String dimNumber, String longNumber) {
        Set<String> numbers = new LinkedHashSet<>();
        CustomPropertyValue v = getCustomPropertyValue(this, dimNumber, longNumber);
        if (v == null) {
            return numbers;
        }
        // The property's dimension id is passed with view id 0L.
        for (Member m : getMembersByPropValues(v.getProp().getDimId(), 0L, v.getId())) {
            numbers.add(m.getNumber());
        }
        return numbers;
    }

    public static List<Member> getMembersByPropValues(IModelCacheHelper cache, MemberPropCache propCache, Long viewId,
            CustomPropertyValue value) {
        // A null value or one without a property yields an empty list.
        if (value == null || value.getProp() == null) {
            return new ArrayList<>();
        }
        return propCache.getMembersByPropValues(value.getProp().getDimId(), viewId, value.getId());
    }

    /** The value named by the long number "property!value" in the dimension. */
    public static CustomPropertyValue getCustomPropertyValue(MemberPropCache propCache, String dimNumber, String longNumber) {
        if (longNumber == null) {
            return null;
        }
        // The value number is what follows the last '!', the property number the segment just
        // before it. Example: "Region!East" gives property "Region", value "East"; "A!Region!East"
        // gives "A!Region", cut after its last '!' to "Region". "!East" (i is 0) or a string with
        // no '!' (i is -1) gives null.
        int i = longNumber.lastIndexOf('!');
        if (i <= 0) {
            return null;
        }
        String propNumber = longNumber.substring(0, i);
        int j = propNumber.lastIndexOf('!');
        if (j >= 0) {
            propNumber = propNumber.substring(j + 1);
        }
        return propCache.getPropertyValue(dimNumber, propNumber, longNumber.substring(i + 1));
    }
}
