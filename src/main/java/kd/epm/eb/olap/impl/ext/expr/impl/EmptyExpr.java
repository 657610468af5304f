package kd.epm.eb.olap.impl.ext.expr.impl;

import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.olap.api.metadata.IKDCell;

/**
 * What the parser gives for a text that is no analysis function: it reads nothing and has no
 * value, and the caller evaluates the text as a plain formula instead.
 */
public class EmptyExpr extends AbstractAnalyseExpr {

    @Override
    public Map<String, Set<String>> getMetas() {
        // Null rather than an empty map.
        return null;
    }

    @Override
    public Object calc(MembersKey key, Map<MembersKey, IKDCell> dataMap, Map<String, Integer> dimIndexMap) {
        // Always null, for any key.
        return null;
    }
}
