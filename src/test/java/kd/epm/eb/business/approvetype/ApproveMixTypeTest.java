/*
 * Saves a model with a business model, dataset, template catalog tree, two templates and one apply
 * template. It then drives the approval type that ApproveTypeUtils.getApproveType returns for code
 * 0, against a form view holding a tree and two labels. loadTree must fill temp_tree and
 * label_temp_all from the stored data. bindAllocateRecord must write the name and allocation sign
 * of an allocated row into the form model. The controls are added to the view under the keys the
 * assertions read, before getApproveType runs.
 */
package kd.epm.eb.business.approvetype;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static kd.epm.eb.TestStore.save;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeView;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.approvetype.aproveAuditType.ApproveBaseType;

/** The approval-type page of the template audit type: its template tree and its allocated rows. */
class ApproveMixTypeTest {

    /**
     * Gives the control its key, registers it on the view, and returns it with its own type, so
     * the test reads the same instance the approval type writes to.
     */
    private static <T extends Control> T control(FormView view, T control, String key) {
        control.setKey(key);
        view.addControl(control);
        return control;
    }

    @Test
    void templateTreeAndAllocatedApplyTemplate() {
        DynamicObject model = save("epm_model", "number", "AMT", "name", "AMT");
        long m = model.getLong("id");
        long biz = save("eb_businessmodel", "model", m, "number", "BM").getLong("id");
        long ds = save("eb_dataset", "model", m, "businessmodel", biz, "number", "DS").getLong("id");
        // The root catalog has parent 0; C1 and C2 sit under it with sequences 1 and 2.
        long root = save("eb_templatecatalog", "model", m, "number", "root", "name", "root", "parent", 0L).getLong("id");
        long c1 = save("eb_templatecatalog", "model", m, "number", "C1", "name", "Cat1", "parent", root, "sequence", 1).getLong("id");
        save("eb_templatecatalog", "model", m, "number", "C2", "name", "Cat2", "parent", root, "sequence", 2);
        // Both templates sit in C1 but differ in status: B for T1 and A for T2.
        save("eb_templateentity", "model", m, "dataset", ds, "number", "T1", "name", "Tmp1", "templatecatalog", c1, "templatestatus", "B");
        save("eb_templateentity", "model", m, "dataset", ds, "number", "T2", "name", "Tmp2", "templatecatalog", c1, "templatestatus", "A");
        // The apply template hangs under its own root catalog at level 1, with status 1.
        long ar = save("eb_applytemplatelog", "model", m, "number", "AR", "name", "ApplyRoot", "parent", 0L, "level", 1).getLong("id");
        long at = save("eb_applytemplate", "model", m, "dataset", ds, "number", "AT1", "name", "Apply1", "templatetype", ar,
                "templatestatus", "1").getLong("id");

        FormDataModel dataModel = new FormDataModel("eb_approvaltypeentity");
        // The form model carries the model object, and the view is built on that form model.
        dataModel.setValue("model", model);
        FormView view = new FormView(null, dataModel);
        TreeView tree = control(view, new TreeView(), "temp_tree");
        Label all = control(view, new Label(), "label_temp_all");
        control(view, new Label(), "label_temp_focus");
        ApproveBaseType type = ApproveTypeUtils.getInstance().getApproveType("0", view, dataModel);

        type.loadTree(biz);
        // The budget branch is the first child of the first root node. Under it only C1 is listed;
        // C2, which holds no templates, is not. C1's first child is T1, shown as number and name.
        TreeNode budget = tree.getNodes().get(0).getChildren().get(0);
        assertEquals(Arrays.asList("C1 Cat1"), budget.getChildren().stream().map(TreeNode::getText).collect(Collectors.toList()));
        assertEquals("T1 Tmp1", budget.getChildren().get(0).getChildren().get(0).getText());
        // label_temp_all is set to the text 2.
        assertEquals("2", all.getText());

        // an allocated apply template (type "1", as the tree marks it)
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("eb_approvaltypeentity");
        // The row carries the loaded apply template object and template type 1.
        row.set("applytemplate", BusinessDataServiceHelper.loadSingle(at, "eb_applytemplate"));
        row.set("templatetype", "1");
        type.bindAllocateRecord(Arrays.asList(row), m);
        assertEquals("Apply1", dataModel.getValue("tempname", 0));
        // The sign joins template id, type and 0 with exclamation marks, so an id of 5 would give
        // 5!1!0.
        assertEquals(at + "!1!0", dataModel.getValue("allocatesign", 0));
    }
}
