package kd.epm.eb.business.quote;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.utils.IDUtils;

/**
 * Builds the reference records a resource makes.
 */
public class QuoteBuilder {

    /**
     * Holds only static builders and is not instantiated.
     */
    private QuoteBuilder() {
    }

    /**
     * The references of a resource to the views it uses (dimension number -> view id); dimensions
     * the model lacks and empty views give none.
     */
    public static List<MemberQuoteDao> buildView(Long modelId, Long datasetId, Map<String, Long> viewMap,
                                                 MemberQuoteResourceEnum resource, long resourceId, IModelCacheHelper modelCache) {
        // Sized for one record per view entry.
        List<MemberQuoteDao> quotes = new ArrayList<>(viewMap == null ? 0 : viewMap.size());
        if (viewMap == null) {
            return quotes;
        }
        for (Map.Entry<String, Long> entry : viewMap.entrySet()) {
            // The key is a dimension number. A model without that dimension gives null, and the
            // entry is skipped. So is a view id that IDUtils counts as null.
            Dimension dimension = modelCache.getDimension(entry.getKey());
            if (dimension == null || IDUtils.isNull(entry.getValue())) {
                continue;
            }
            // Each record ties the resource to one view of one dimension, stored with member type
            // VIEW.
            quotes.add(new MemberQuoteDao(modelId, datasetId, dimension.getId(), entry.getValue(), MemberTypeEnum.VIEW,
                    resource, resourceId));
        }
        return quotes;
    }
}
