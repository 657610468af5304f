/*
 * Runs as a plain main outside the test framework. It makes user 1001 current, saves a model and
 * three dimensions, presets the business model, then loads it back and prints each view entry.
 * Each save fills in the id that the next step reads, so the order of the steps matters.
 */
package kd.epm.eb.example;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.dataset.BizModelPreset;

/**
 * Does the host platform's part, and no more: a current user, a small model with three dimensions in the
 * platform stand-in's store, then the preset of the model's default business model through its entry
 * point, and what it saved.
 */
public class HostExample {

    public static void main(String[] args) {
        RequestContext.getOrCreate().setCurrUserId(1001L);
        DynamicObject model = BusinessDataServiceHelper.newDynamicObject("epm_model");
        model.set("number", "BudgetModel");
        model.set("name", "Budget model");
        SaveServiceHelper.save(new DynamicObject[]{model});
        // The id is read after the save that assigns it, and the dimensions below need it as their
        // model.
        long modelId = model.getLong("id");

        // Maps each dimension id to the view id handed to the preset: Entity to 5000, Account to
        // 5001, Period to 5002.
        Map<Long, Long> viewMap = new HashMap<>();
        String[] numbers = {"Entity", "Account", "Period"};
        for (int i = 0; i < numbers.length; i++) {
            DynamicObject dimension = BusinessDataServiceHelper.newDynamicObject("epm_dimension");
            dimension.set("number", numbers[i]);
            dimension.set("name", numbers[i]);
            dimension.set("model", modelId);
            // dseq gives the dimensions the order 1, 2, 3, as listed.
            dimension.set("dseq", i + 1);
            SaveServiceHelper.save(new DynamicObject[]{dimension});
            viewMap.put(dimension.getLong("id"), 5000L + i);
        }

        // Only the view map carries data built here; the other arguments are fixed values.
        BizModelPreset.presetData(String.valueOf(modelId), Collections.singletonList(900L), viewMap, new HashMap<>(), false);

        // Loads every business model of this model together with its view entries, so that what
        // the preset saved can be printed.
        DynamicObject[] bizModels = BusinessDataServiceHelper.load("eb_businessmodel", "id,number,model,viewentry.dimension,viewentry.view",
                new QFilter[]{new QFilter("model", "=", modelId)});
        for (DynamicObject bizModel : bizModels) {
            System.out.println("business model " + bizModel.getString("number") + " of model " + modelId);
            for (DynamicObject row : bizModel.getDynamicObjectCollection("viewentry")) {
                // A dimension row without a view prints without the arrow part.
                DynamicObject view = row.getDynamicObject("view");
                System.out.println("  dimension " + row.getDynamicObject("dimension").getPkValue()
                        + (view == null ? "" : " -> default view " + view.getPkValue()));
            }
        }
    }
}
