// Stand-in for the host platform's type kd.bos.form.field.ComboEdit.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

/** Edits a field chosen from a drop-down list. */
public class ComboEdit extends FieldEdit {

    private List<ComboItem> comboItems = new ArrayList<>();

    public List<ComboItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems == null ? new ArrayList<ComboItem>() : comboItems;
    }
}
