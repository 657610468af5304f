// Stand-in for the host platform's type kd.bos.metadata.entity.commonfield.ComboField.
package kd.bos.metadata.entity.commonfield;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.property.ComboProp;

/** A drop-down field's design: its choices and whether free text may be typed. */
public class ComboField extends Field<ComboProp> {

    private boolean editable = true;
    private List<ComboItem> items = new ArrayList<>();

    @Override
    public String getType() {
        return "combo";
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public List<ComboItem> getItems() {
        return items;
    }

    public void setItems(List<ComboItem> items) {
        this.items = items == null ? new ArrayList<ComboItem>() : items;
    }
}
