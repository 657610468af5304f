/*
 * Holds one dimension member's fields as a plain object. A global long id is generated as soon as
 * the object is built, and status and enable start as "C" and "1". initToDyna fills the creator,
 * modifier and both timestamps, which have no setters.
 */
package kd.epm.eb.business.model.entity;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.UserUtils;

public class DimensionMember {
    /**
     * Each new instance draws a fresh id from GlobalIdUtil, and setId replaces it.
     */
    private Long id = GlobalIdUtil.genGlobalLongId();
    private String name;
    private String nameKey;
    private String number;
    private Object dimension;
    private Object model;
    private String status = "C";
    private String enable = "1";
    private DynamicObject creator;
    private DynamicObject modifier;
    private Date createtime;
    private Date modifytime;

    /**
     * Call this before reading the creator, modifier or time getters, since until then they return
     * null. Creator and modifier are one shared bos_user object that holds only the current user's
     * id. Both times get the same single now() value.
     */
    public void initToDyna(){
        this.creator = BusinessDataServiceHelper.newDynamicObject("bos_user");
        this.creator.set("id", UserUtils.getUserId());
        this.modifier = this.creator;
        this.createtime = this.modifytime = TimeServiceHelper.now();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }


    public void setNameKey(String nameKey) {
        this.nameKey = nameKey;
    }

    public String getNameKey() {
        return nameKey;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public Object getDimension() {
        return dimension;
    }

    public void setDimension(Object dimension) {
        this.dimension = dimension;
    }

    public Object getModel() {
        return model;
    }

    public void setModel(Object model) {
        this.model = model;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

	public String getStatus() {
		return status;
	}
	
	public String getEnable() {
		return enable;
	}

	public DynamicObject getCreator() {
		return creator;
	}

	public DynamicObject getModifier() {
		return modifier;
	}

	public Date getCreatetime() {
		return createtime;
	}

	public Date getModifytime() {
		return modifytime;
	}
}
