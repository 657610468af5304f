package kd.epm.eb.common.shrek.service;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import kd.bos.exception.KDBizException;
import kd.bos.olap.dataSources.MemberMetadataItem;
import kd.bos.olap.dataSources.MetadataItem;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.OlapCube;
import kd.bos.olap.metadata.MemberStorageTypes;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.shrek.service.impl.ShrekMember;
import kd.epm.eb.common.shrek.service.interfaces.IShrekMember;
import kd.epm.eb.common.shrek.util.ShrekParamUtils;

/**
 * The services that keep the cubes' members and dimensions declared.
 */
public final class ShrekServiceFactory {

    /**
     * Shared instances; none of these classes keeps any state.
     */
    public static final IShrekMember SHREK_MEMBER = new ShrekMember();
    public static final StoredCalc STOREDCALC = new StoredCalc();
    public static final DynamicCalc DYNAMIC_CALC = new DynamicCalc();
    public static final ShrekDimension SHREK_DIMENSION = new ShrekDimension();

    private ShrekServiceFactory() {
    }

    /**
     * Gets the member's declaration, or declares it when it is missing. Callers then change only
     * its storage type.
     */
    private static MemberMetadataItem item(OlapCube cube, String dimension, String number) {
        MemberMetadataItem item = cube.getMember(dimension, number);
        if (item == null) {
            item = new MemberMetadataItem(number);
            cube.putMember(dimension, item);
        }
        return item;
    }

    /**
     * Members whose values are stored.
     */
    public static final class StoredCalc {

        private StoredCalc() {
        }

        /** Declares the members as stored in the dimension of the cube. */
        public void syncStoredCalc(OlapConnection conn, String cube, String dimension, Collection<Member> members) {
            OlapCube olapCube = OlapCube.get(cube);
            for (Member m : members) {
                // Every given member ends up Stored, leaves and parents alike.
                item(olapCube, dimension, m.getNumber()).setStorageType(MemberStorageTypes.Stored);
            }
        }
    }

    /**
     * Members whose values are computed from their children when read.
     */
    public static final class DynamicCalc {

        private DynamicCalc() {
        }

        /**
         * Only checks that a connection is given.
         */
        public void verifyElement(OlapConnection conn) {
            if (conn == null) {
                throw new KDBizException("cube connection missing");
            }
        }

        public void verifyDimensions(String dimension) {
            SHREK_MEMBER.verifyDimensions(dimension);
        }

        public void verifyMembers(Collection<Member> members) {
            SHREK_MEMBER.verifyMembers(members);
        }

        /**
         * Adds the declaration of the member to the items: a leaf is stored, a non-leaf computed when
         * read (and also stored when the cube keeps computed values of the entity dimension).
         */
        public void syncDynamicCalc(String dimension, Member member, boolean isAccount, Set<String> existMembers,
                List<MetadataItem> items, ShrekParamUtils.CubeParams cubeParams) {
            // A new item that is only added to the list; the cube is not touched here. For
            // example: a leaf becomes Stored. A parent with levels "2" becomes
            // DynamicCalcAndStore. A parent with null params becomes DynamicCalc.
            MemberMetadataItem item = new MemberMetadataItem(member.getNumber());
            if (member.isLeaf()) {
                item.setStorageType(MemberStorageTypes.Stored);
            } else if (cubeParams != null && cubeParams.hasDynamicStore()) {
                item.setStorageType(MemberStorageTypes.DynamicCalcAndStore);
            } else {
                item.setStorageType(MemberStorageTypes.DynamicCalc);
            }
            items.add(item);
        }

        /** Declares the members of the dimension of the cube: leaves stored, the others computed when read. */
        public void syncDynamicCalc(Model model, OlapConnection conn, String cube, String dimension, Collection<Member> members) {
            OlapCube olapCube = OlapCube.get(cube);
            for (Member m : members) {
                // Unlike the list overload, a parent never becomes DynamicCalcAndStore here.
                item(olapCube, dimension, m.getNumber()).setStorageType(m.isLeaf() ? MemberStorageTypes.Stored : MemberStorageTypes.DynamicCalc);
            }
        }
    }

    /**
     * The dimensions of cubes.
     */
    public static final class ShrekDimension {

        private ShrekDimension() {
        }

        public boolean existDimension(OlapConnection conn, String cube, String dimension) {
            // False when the cube does not exist; it is not made by this check.
            return OlapCube.exists(cube) && OlapCube.get(cube).getDimensionNames().contains(dimension);
        }
    }
}
