/*
 * Defines the fields every entry column shares: identity (key, title, type, sort), display (width,
 * scale, style, group title, freeze and visibility flags) and input rules (must-input, enable and
 * enum options). Subclasses add kind-specific data. Jackson's type annotations on the class let a
 * list declared as BaseColumn be read back into the right subclass.
 */
package kd.epm.eb.common.applytemplatecolumn;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * A column of an apply template's entry. The column kind is stored in "type" (a {@link ColumnEnum} name), which
 * picks the subclass when the column list is read back from JSON.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "type", visible = true,
        defaultImpl = BaseColumn.class)
@JsonSubTypes({
        // Each subtype name equals a ColumnEnum constant name. Because the type id is an existing,
        // visible property, the same "type" value both picks the subclass and is set into the type
        // field, and a missing or unlisted value falls back to a plain BaseColumn.
        @JsonSubTypes.Type(value = CalculateColumn.class, name = "Cal"),
        @JsonSubTypes.Type(value = DimensionColumn.class, name = "Dimension"),
        @JsonSubTypes.Type(value = DimensionDataColumn.class, name = "DimensionData"),
        @JsonSubTypes.Type(value = FixedValueColumn.class, name = "FixedValue"),
        @JsonSubTypes.Type(value = MeasureColumn.class, name = "Measure"),
        @JsonSubTypes.Type(value = NumberColumn.class, name = "NumberC"),
        @JsonSubTypes.Type(value = RelationDimensionColumn.class, name = "RelationDimension"),
        @JsonSubTypes.Type(value = RelationValueColumn.class, name = "RelationValue"),
        @JsonSubTypes.Type(value = RowDimensionColumn.class, name = "RowDimension"),
        @JsonSubTypes.Type(value = TextColumn.class, name = "Text"),
        @JsonSubTypes.Type(value = DateColumn.class, name = "Date")
})
public class BaseColumn {
    private String baseEntityId;
    private String bizPlanTabKey;
    private String category;
    // The options for a combo-style column, stored as platform ComboItem entries; the field is
    // null until set.
    private List<kd.bos.form.field.ComboItem> enumdata;
    // fieldtype is a FieldTypeEnum and is separate from type, which is the field that picks the
    // column subclass.
    private FieldTypeEnum fieldtype;
    private String grouptitle;
    private boolean ismustinput;
    private boolean ispullfrommodel;
    private String key;
    // scale is an int, so an omitted value reads as 0 rather than null, unlike width, which is an
    // Integer and can stay null.
    private int scale;
    // style may be null; a ColumnStyle holds only a back color and a hyperlink flag.
    private ColumnStyle style;
    private String title;
    // type is written out through getType, and that property is where the type id comes from when
    // the column list is serialized.
    private ColumnEnum type;
    private Integer width;
    // enable, baseVisible and customVisible start true, while the other flags start false, so JSON
    // that omits them leaves those defaults in place.
    private boolean enable = true;
    // finalVisible is a separate flag; nothing in this class derives it from baseVisible or
    // customVisible.
    private boolean finalVisible;
    private boolean freeze;
    private boolean ignoreDB;
    private boolean baseVisible = true;
    private boolean customVisible = true;
    private int sort;

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    public String getBizPlanTabKey() {
        return bizPlanTabKey;
    }

    public void setBizPlanTabKey(String bizPlanTabKey) {
        this.bizPlanTabKey = bizPlanTabKey;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public List<kd.bos.form.field.ComboItem> getEnumdata() {
        return enumdata;
    }

    public void setEnumdata(List<kd.bos.form.field.ComboItem> enumdata) {
        this.enumdata = enumdata;
    }

    public FieldTypeEnum getFieldtype() {
        return fieldtype;
    }

    public void setFieldtype(FieldTypeEnum fieldtype) {
        this.fieldtype = fieldtype;
    }

    public String getGrouptitle() {
        return grouptitle;
    }

    public void setGrouptitle(String grouptitle) {
        this.grouptitle = grouptitle;
    }

    // The boolean getters are named getIs... rather than is..., so the bean property names stay
    // ismustinput and ispullfrommodel, matching the fields.
    public boolean getIsmustinput() {
        return ismustinput;
    }

    public void setIsmustinput(boolean ismustinput) {
        this.ismustinput = ismustinput;
    }

    public boolean getIspullfrommodel() {
        return ispullfrommodel;
    }

    public void setIspullfrommodel(boolean ispullfrommodel) {
        this.ispullfrommodel = ispullfrommodel;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public ColumnStyle getStyle() {
        return style;
    }

    public void setStyle(ColumnStyle style) {
        this.style = style;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public ColumnEnum getType() {
        return type;
    }

    public void setType(ColumnEnum type) {
        this.type = type;
    }

    public Integer getWidth() {
        return width;
    }

    public void setWidth(Integer width) {
        this.width = width;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public boolean isFinalVisible() {
        return finalVisible;
    }

    public void setFinalVisible(boolean finalVisible) {
        this.finalVisible = finalVisible;
    }

    public boolean isFreeze() {
        return freeze;
    }

    public void setFreeze(boolean freeze) {
        this.freeze = freeze;
    }

    public boolean isIgnoreDB() {
        return ignoreDB;
    }

    public void setIgnoreDB(boolean ignoreDB) {
        this.ignoreDB = ignoreDB;
    }

    public boolean isBaseVisible() {
        return baseVisible;
    }

    public void setBaseVisible(boolean baseVisible) {
        this.baseVisible = baseVisible;
    }

    public boolean isCustomVisible() {
        return customVisible;
    }

    public void setCustomVisible(boolean customVisible) {
        this.customVisible = customVisible;
    }

    public int getSort() {
        return sort;
    }

    public void setSort(int sort) {
        this.sort = sort;
    }

}
