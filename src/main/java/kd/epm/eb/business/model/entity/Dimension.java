package kd.epm.eb.business.model.entity;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.model.interfaces.IDimensionComponent;

/**
 * A preset dimension of a new model as read from its XML description: the attributes of the XML
 * element fill the fields of the same name, and the dimension becomes an epm_dimension object of
 * the model.
 */
public class Dimension implements IDimensionComponent {

    private static final long serialVersionUID = 1L;

    /**
     * Generated at construction, so every instance gets a new id, even one never saved.
     */
    private Long id = GlobalIdUtil.genGlobalLongId();
    private DynamicObject model;
    private String number;
    private String name;
    private String nameKey;
    private String shortnumber;
    private String dseq;
    private String membermodel;
    private String membertable;
    private String issysdimension;
    private String description;
    private String descriptionKey;
    /**
     * Defaults that stay unless the XML element sets these attributes.
     */
    private String status = "C";
    private String enable = "1";
    private DynamicObject creator;
    private DynamicObject modifier;
    private Date createtime;
    private Date modifytime;

    public Dimension(DynamicObject model) {
        this.model = model;
    }

    @Override
    public String getDynaEntityname() {
        return "epm_dimension";
    }

    /**
     * Stamps the current user and time as creator and modifier, then makes the dimension object.
     */
    @Override
    public DynamicObject initToDyna() {
        // A new user object with only its id set, enough to refer to the current user.
        this.creator = BusinessDataServiceHelper.newDynamicObject("bos_user");
        this.creator.set("id", UserUtils.getUserId());
        // Creator and modifier are the same object, and both times are the same instant.
        this.modifier = this.creator;
        // Set before the interface's default conversion runs, so they are in place when it builds
        // the object.
        this.createtime = this.modifytime = TimeServiceHelper.now();
        return IDimensionComponent.super.initToDyna();
    }

    @Override
    public String getDimensionNumber() {
        return number;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNameKey() {
        return nameKey;
    }

    public void setNameKey(String nameKey) {
        this.nameKey = nameKey;
    }
}
