/*
 * Saves a four-node tree in dimension 9601 and one node in dimension 9602 of the same model. Nodes
 * are read with QueryTreenodeHelper.getallnode, and queryAllParentNodeList walks up from a leaf.
 * Nodes come back as string maps with id, parentid and longnumber, so ids are compared as strings.
 */
package kd.epm.eb.business.servicehelper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The nodes of a dimension tree and the ancestors of a node. */
class QueryTreenodeHelperTest {

    /**
     * All nodes share model 9600; the dimension argument is what separates the two trees.
     */
    private static DynamicObject node(long id, long parent, String longNumber, long dimension) {
        DynamicObject node = BusinessDataServiceHelper.newDynamicObject("epm_accountmembertree");
        node.set("id", id);
        node.set("parent", parent);
        node.set("longnumber", longNumber);
        node.set("dimension", dimension);
        node.set("model", 9600L);
        return node;
    }

    @Test
    void ancestorsAreFoundNearestFirst() {
        SaveServiceHelper.save(new DynamicObject[]{
                node(9611L, 0L, "root", 9601L),
                node(9612L, 9611L, "root!A", 9601L),
                node(9613L, 9612L, "root!A!A1", 9601L),
                node(9614L, 9611L, "root!B", 9601L),
                node(9615L, 0L, "other", 9602L)});

        // The three-argument form filters by dimension and model, giving the four nodes of 9601;
        // the two-argument form at the end filters by model only and returns all five.
        List<Map<String, String>> tree = QueryTreenodeHelper.getallnode("epm_accountmembertree", 9601L, 9600L);
        assertEquals(4, tree.size());
        Map<String, String> leaf = tree.stream().filter(m -> "9613".equals(m.get("id"))).findFirst().get();
        assertEquals("9612", leaf.get("parentid"));
        assertEquals("root!A!A1", leaf.get("longnumber"));

        // From 9613 the walk follows parentid to 9612 and then 9611, appending each to the passed
        // list nearest first and stopping after root 9611.
        assertEquals(Arrays.asList("9612", "9611"),
                QueryTreenodeHelper.queryAllParentNodeList("9613", new ArrayList<>(), tree));
        assertEquals(5, QueryTreenodeHelper.getallnode("epm_accountmembertree", 9600L).size());
    }
}
