/*
 * Reads, adds and checks member declarations held in the in-process OlapCube registry. The
 * connection arguments are not used here: all work goes through OlapCube.get and OlapCube.exists.
 * The verify methods throw KDBizException on missing input. verifyMemberFactors finds each
 * dataset's cube through ShrekOlapUtils.getCubeNumber and compares its declarations with the given
 * member numbers and with the storage type the configuration implies.
 */
package kd.epm.eb.common.shrek.service.impl;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.exception.KDBizException;
import kd.bos.olap.dataSources.MemberMetadataItem;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.OlapCube;
import kd.bos.olap.metadata.MemberStorageTypes;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.shrek.domain.ShrekConfig;
import kd.epm.eb.common.shrek.service.interfaces.IShrekMember;
import kd.epm.eb.common.shrek.util.ShrekOlapUtils;

/**
 * The members declared in the in-process cubes.
 */
public class ShrekMember implements IShrekMember {

    @Override
    public Set<String> getAllMembers(OlapConnection conn, String cube, String dimension, boolean lowerCase) {
        // A LinkedHashSet keeps the cube's member order and drops duplicates, such as two names
        // that differ only in case when lowerCase is set.
        Set<String> names = new LinkedHashSet<>();
        // A cube that does not exist gives an empty set instead of an error.
        if (!OlapCube.exists(cube)) {
            return names;
        }
        for (MemberMetadataItem item : OlapCube.get(cube).getMembers(dimension)) {
            // Locale.ROOT makes lower-casing independent of the server locale, so "I" always
            // becomes "i", even under a Turkish locale.
            names.add(lowerCase ? item.getName().toLowerCase(Locale.ROOT) : item.getName());
        }
        return names;
    }

    @Override
    public void alterMember(OlapConnection conn, String cube, String dimension, Set<String> memberNumbers) {
        OlapCube olapCube = OlapCube.get(cube);
        // Null numbers are skipped, and members already declared are left untouched, so a repeated
        // call adds nothing twice and keeps any storage type set earlier.
        for (String number : memberNumbers) {
            if (number != null && olapCube.getMember(dimension, number) == null) {
                olapCube.putMember(dimension, new MemberMetadataItem(number));
            }
        }
    }

    @Override
    public void verifyElement(OlapConnection conn, ShrekConfig config) {
        if (conn == null || config == null) {
            throw new KDBizException("cube connection or configuration missing");
        }
    }

    @Override
    public void verifyCube(String cube) {
        if (cube == null || cube.isEmpty()) {
            throw new KDBizException("cube missing");
        }
    }

    @Override
    public void verifyDimensions(String dimension) {
        if (dimension == null || dimension.isEmpty()) {
            throw new KDBizException("dimension missing");
        }
    }

    @Override
    public void verifyMembers(Collection<Member> members) {
        if (members == null) {
            throw new KDBizException("members missing");
        }
    }

    @Override
    public Map<String, Set<String>> verifyMemberFactors(IModelCacheHelper cache, List<Dataset> datasets, String dimension,
            Set<String> memberNumbers, boolean checkStorage, ShrekConfig config) {
        // Keyed by dataset number, in dataset order. Only datasets with at least one wrong member
        // appear, so an empty map means every dataset passed.
        Map<String, Set<String>> errors = new LinkedHashMap<>();
        for (Dataset ds : datasets) {
            String cube = ShrekOlapUtils.getCubeNumber(ds);
            // A missing cube leaves olapCube null, which marks every given number of that dataset
            // as wrong.
            OlapCube olapCube = OlapCube.exists(cube) ? OlapCube.get(cube) : null;
            Set<String> wrong = new LinkedHashSet<>();
            for (String number : memberNumbers) {
                MemberMetadataItem item = olapCube == null ? null : olapCube.getMember(dimension, number);
                if (item == null) {
                    wrong.add(number);
                    continue;
                }
                // The storage check runs only when it is asked for and a configuration is given;
                // otherwise being declared is enough.
                if (checkStorage && config != null) {
                    Member m = cache.getMember(dimension, 0L, number);
                    // A member unknown to the cache, or a leaf, must be Stored, while a non-leaf
                    // must match the configuration's default. For example, under the EB
                    // configuration a non-leaf declared Stored is reported as wrong.
                    MemberStorageTypes expected = m == null || m.isLeaf() ? MemberStorageTypes.Stored : config.getDefaultStorageType();
                    // A declaration with no storage type counts as Stored.
                    MemberStorageTypes actual = item.getStorageType() == null ? MemberStorageTypes.Stored : item.getStorageType();
                    if (expected != actual) {
                        wrong.add(number);
                    }
                }
            }
            if (!wrong.isEmpty()) {
                errors.put(ds.getNumber(), wrong);
            }
        }
        return errors;
    }
}
