package kd.epm.eb.business.dataintegration.entity;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.business.dataintegration.entity.syssetting.SysSettingInfo;
import kd.epm.eb.business.easupgrade.utils.EASDataIntegrationUtil;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.dataintegration.DataIntegrationType;
import kd.epm.eb.common.dataintegration.IntegrationSchemeType;

/**
 * A member map (eb_integration_map) made ready for lookups: for each source field, the source
 * value (joined with its reference value by "。.&.。" when the map uses a reference field) to the
 * target member's number and name.
 */
public class MemberMapPPO implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String refField;
    private boolean checkSourceField;
    /** source field -> source value -> (target number, target name) */
    private Map<String, Map<String, Pair<String, String>>> memberMapBySField = new HashMap<>(4);
    /** all fields together */
    private Map<String, Pair<String, String>> memberMap = new HashMap<>(16);

    public static MemberMapPPO of(DynamicObject obj) {
        MemberMapPPO ppo = new MemberMapPPO();
        ppo.id = obj.getLong("id");
        DataIntegrationType type = DataIntegrationType.getTypeByVal(obj.getString("type"));
        IntegrationSchemeType scheme = IntegrationSchemeType.getTypeByVal(obj.getString("schemetype"));
        // A stored scheme type that matches nothing is read as a custom scheme.
        if (scheme == null) {
            scheme = IntegrationSchemeType.CUSTOM;
        }
        SysSettingInfo sourceSetting = EASDataIntegrationUtil.desSysSetting(obj.getString("sourcesysinfo"), scheme);
        // refField stays null unless a source setting was read and it uses a reference field.
        if (sourceSetting != null && sourceSetting.isUseRefField()) {
            ppo.refField = sourceSetting.findRefFieldVal();
        }
        // Decides whether getTargetVal looks at one field's values or at all fields together.
        ppo.checkSourceField = EASDataIntegrationUtil.showBizFieldCol(sourceSetting);
        ppo.memberMapBySField = EASDataIntegrationUtil.parserMemberMap(obj, type, scheme, sourceSetting);
        // All fields are merged into one map. When two fields list the same source value, the one
        // iterated later wins.
        for (Map<String, Pair<String, String>> fieldMap : ppo.memberMapBySField.values()) {
            ppo.memberMap.putAll(fieldMap);
        }
        return ppo;
    }

    public Long getId() {
        return id;
    }

    public String getRefField() {
        return refField;
    }

    public boolean isCheckSourceField() {
        return checkSourceField;
    }

    public Map<String, Pair<String, String>> getMemberMap() {
        return memberMap;
    }

    public Map<String, Pair<String, String>> getMemberMapBySField(String sourceField) {
        Map<String, Pair<String, String>> map = memberMapBySField.get(sourceField);
        // An unknown field gives the shared immutable empty map. Adding to it throws
        // UnsupportedOperationException.
        return map == null ? Collections.<String, Pair<String, String>>emptyMap() : map;
    }

    /**
     * The source values the map lists for the field (all fields when fields are not told apart).
     */
    public Set<String> getTargetVal(String sourceField) {
        Map<String, Pair<String, String>> map = checkSourceField ? getMemberMapBySField(sourceField) : memberMap;
        Set<String> values = new HashSet<>(map.size());
        for (String key : map.keySet()) {
            // The reference part is cut off: a key of "A。.&.。R" gives "A", and a key without the
            // separator is kept whole.
            int split = key.indexOf("。.&.。");
            values.add(split < 0 ? key : key.substring(0, split));
        }
        return values;
    }

    /**
     * The target member's name (or number) that a value maps to; null when it is not mapped.
     */
    public String getMemberMapVal(String sourceVal, boolean useName) {
        // Always looks in the merged map, whatever checkSourceField says. When the map uses a
        // reference field, the key must carry the joined reference value too.
        Pair<String, String> target = memberMap.get(sourceVal);
        if (target == null) {
            return null;
        }
        // p1 holds the target number, p2 the target name.
        return useName ? target.p2 : target.p1;
    }
}
