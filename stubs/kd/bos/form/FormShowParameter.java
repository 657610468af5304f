// Stand-in for the host platform's type kd.bos.form.FormShowParameter.
package kd.bos.form;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;

/** What a form is opened with: form id, caption, custom parameters, open style, callback. */
public class FormShowParameter implements Serializable {
    private static final long serialVersionUID = 1L;

    private String formId;
    private String caption;
    private String pageId;
    private String parentPageId;
    private String parentFormId;
    private String appId;
    private String permissionItemId;
    private boolean showTitle = true;
    private boolean hasRight;
    private OperationStatus status = OperationStatus.ADDNEW;
    private final OpenStyle openStyle = new OpenStyle();
    private CloseCallBack closeCallBack;
    private Map<String, Object> customParams = new LinkedHashMap<>();
    private FormConfig formConfig;
    private final List<String> custPlugins = new ArrayList<>();

    /**
     * Builds the show parameter from a map: formId, caption, appId, pageId, status, and
     * customParams (a map) or every other key as a custom parameter. The kind of parameter follows
     * the form's model type (a list, a bill, or else a base-data record).
     */
    @SuppressWarnings("unchecked")
    public static FormShowParameter createFormShowParameter(Map<String, Object> params) {
        Object formId = params == null ? null : params.get("formId");
        String modelType = formId == null ? null : FormMetadataCache.getFormConfig(formId.toString()).getModelType();
        FormShowParameter p;
        if ("ListModel".equals(modelType)) {
            p = new kd.bos.list.ListShowParameter();
        } else if ("BillFormModel".equals(modelType)) {
            p = new kd.bos.bill.BillShowParameter();
        } else if ("DynamicFormModel".equals(modelType)) {
            p = new FormShowParameter();
        } else {
            p = new kd.bos.base.BaseShowParameter();
        }
        if (params == null) {
            return p;
        }
        for (Map.Entry<String, Object> e : params.entrySet()) {
            String k = e.getKey();
            Object v = e.getValue();
            if ("formId".equalsIgnoreCase(k)) {
                p.setFormId(v == null ? null : v.toString());
            } else if ("caption".equalsIgnoreCase(k)) {
                p.setCaption(v == null ? null : v.toString());
            } else if ("appId".equalsIgnoreCase(k)) {
                p.setAppId(v == null ? null : v.toString());
            } else if ("pageId".equalsIgnoreCase(k)) {
                p.setPageId(v == null ? null : v.toString());
            } else if ("status".equalsIgnoreCase(k) && v != null) {
                p.setStatus(v instanceof OperationStatus ? (OperationStatus) v : OperationStatus.valueOf(v.toString()));
            } else if ("customParams".equalsIgnoreCase(k) && v instanceof Map) {
                p.getCustomParams().putAll((Map<String, Object>) v);
            } else {
                p.setCustomParam(k, v);
            }
        }
        return p;
    }

    /** The form settings to open with instead of the registered ones. */
    public FormConfig getFormConfig() {
        return formConfig;
    }

    public void setFormConfig(FormConfig formConfig) {
        this.formConfig = formConfig;
    }

    /** Attaches one more plugin (class name) to the form opened. */
    public void addCustPlugin(String className) {
        custPlugins.add(className);
    }

    public List<String> getCustPlugins() {
        return custPlugins;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getParentPageId() {
        return parentPageId;
    }

    public void setParentPageId(String parentPageId) {
        this.parentPageId = parentPageId;
    }

    public String getParentFormId() {
        return parentFormId;
    }

    public void setParentFormId(String parentFormId) {
        this.parentFormId = parentFormId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getPermissionItemId() {
        return permissionItemId;
    }

    public void setPermissionItemId(String permissionItemId) {
        this.permissionItemId = permissionItemId;
    }

    public boolean isShowTitle() {
        return showTitle;
    }

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    public boolean isHasRight() {
        return hasRight;
    }

    public void setHasRight(boolean hasRight) {
        this.hasRight = hasRight;
    }

    public OperationStatus getStatus() {
        return status;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParams(Map<String, Object> customParams) {
        this.customParams = customParams == null ? new HashMap<String, Object>() : new LinkedHashMap<>(customParams);
    }

    @SuppressWarnings("unchecked")
    public <T> T getCustomParam(String key) {
        return (T) customParams.get(key);
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }
}
