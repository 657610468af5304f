package kd.epm.eb.business.quote;

import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * A reference check registered by class name for a kind of resource: it finds, for each checked
 * member, the ids of the resources that refer to it.
 */
public interface ICustomQuoteCheck {

    /**
     * @param checkQuote the members checked
     * @param checkParam the registration (resource type, entity, table, main table, class, field,
     *                   primary key field, check type)
     * @return member id -> ids of the resources referring to it
     */
    Map<Long, Set<Long>> getResourceMap(@NotNull CheckQuote checkQuote, @NotNull Object[] checkParam);
}
