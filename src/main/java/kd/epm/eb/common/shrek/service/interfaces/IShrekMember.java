package kd.epm.eb.common.shrek.service.interfaces;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.olap.dataSources.OlapConnection;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.shrek.domain.ShrekConfig;

/**
 * The members declared in cubes.
 */
public interface IShrekMember {

    /** The members declared in the dimension of the cube (in lower case when asked). */
    Set<String> getAllMembers(OlapConnection conn, String cube, String dimension, boolean lowerCase);

    /** Declares the members in the dimension of the cube (those not yet declared). */
    void alterMember(OlapConnection conn, String cube, String dimension, Set<String> memberNumbers);

    /** Fails when the connection is not open or there is no configuration. */
    void verifyElement(OlapConnection conn, ShrekConfig config);

    /**
     * Fails when there is no cube name.
     */
    void verifyCube(String cube);

    /**
     * Fails when there is no dimension.
     */
    void verifyDimensions(String dimension);

    /**
     * Fails when no member collection is given.
     */
    void verifyMembers(Collection<Member> members);

    /**
     * Of each dataset's cube: the members (of those given) of the dimension that are not declared as
     * they should be (missing, or with another storage than the configuration gives a non-leaf).
     */
    Map<String, Set<String>> verifyMemberFactors(IModelCacheHelper cache, List<Dataset> datasets, String dimension,
            Set<String> memberNumbers, boolean checkStorage, ShrekConfig config);
}
