// Stand-in for the host platform's view of an open form (implementation of kd.bos.form.IFormView).
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.mvc.cache.PageCache;

/**
 * A plain open page: it holds its show parameter, data model, controls and page cache, and
 * records the notices, forms, visibility and enable changes it is asked for.
 */
public class FormView implements IFormView {

    private static final Map<String, IFormView> VIEWS = new ConcurrentHashMap<>();

    private final FormShowParameter formShowParameter;
    private final String pageId;
    private IDataModel model;
    private IFormView parentView;
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<Class<?>, Object> services = new HashMap<>();
    private final List<ViewNotice> notices = new ArrayList<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final Map<String, Boolean> enable = new HashMap<>();
    private final List<String> updatedKeys = new ArrayList<>();
    private Object returnData;
    private boolean closed;

    public FormView(FormShowParameter formShowParameter, IDataModel model) {
        this.formShowParameter = formShowParameter == null ? new FormShowParameter() : formShowParameter;
        if (this.formShowParameter.getPageId() == null) {
            this.formShowParameter.setPageId(UUID.randomUUID().toString().replace("-", ""));
        }
        this.pageId = this.formShowParameter.getPageId();
        this.model = model;
        services.put(IClientViewProxy.class, new ClientViewProxy());
        VIEWS.put(pageId, this);
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public String getEntityId() {
        return model != null && model.getDataEntityType() != null ? model.getDataEntityType().getName()
                : formShowParameter.getFormId();
    }

    @Override
    public String getFormId() {
        return formShowParameter.getFormId();
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    public void setModel(IDataModel model) {
        this.model = model;
    }

    @Override
    public IPageCache getPageCache() {
        return new PageCache(pageId);
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    /** Puts a control on the page under its key. */
    public void addControl(Control control) {
        control.setView(this);
        controls.put(control.getKey(), control);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.get(key);
    }

    public <T> void putService(Class<T> type, T service) {
        services.put(type, service);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        return (T) services.get(type);
    }

    @Override
    public IFormView getParentView() {
        if (parentView == null && formShowParameter.getParentPageId() != null) {
            return VIEWS.get(formShowParameter.getParentPageId());
        }
        return parentView;
    }

    public void setParentView(IFormView parentView) {
        this.parentView = parentView;
    }

    @Override
    public IFormView getView(String pageId) {
        return pageId == null ? null : VIEWS.get(pageId);
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        if (parameter.getParentPageId() == null) {
            parameter.setParentPageId(pageId);
        }
        shownForms.add(parameter);
    }

    /** The forms this page was asked to open, in order. */
    public List<FormShowParameter> getShownForms() {
        return new ArrayList<>(shownForms);
    }

    private void notice(String kind, String message) {
        notices.add(new ViewNotice(kind, message));
    }

    @Override
    public void showTipNotification(String message) {
        notice("tip", message);
    }

    /**
     * The duration is ignored and only the text is recorded. The platform view uses the duration
     * to set how long the notice stays on screen.
     */
    @Override
    public void showTipNotification(String message, Integer duration) {
        notice("tip", message);
    }

    @Override
    public void showSuccessNotification(String message) {
        notice("success", message);
    }

    /**
     * The duration is ignored here as well, while the platform view uses it to set how long the
     * notice stays shown.
     */
    @Override
    public void showSuccessNotification(String message, Integer duration) {
        notice("success", message);
    }

    @Override
    public void showErrorNotification(String message) {
        notice("error", message);
    }

    @Override
    public void showMessage(String message) {
        notice("message", message);
    }

    @Override
    public void showErrMessage(String errorCode, String message) {
        notice("error", errorCode == null ? message : errorCode + ": " + message);
    }

    /** The notices this page was asked to show, in order. */
    public List<ViewNotice> getNotices() {
        return new ArrayList<>(notices);
    }

    @Override
    public void setVisible(Boolean value, String... keys) {
        for (String k : keys) {
            visible.put(k, value);
        }
    }

    /** Whether a control was last set visible; true when never set. */
    public boolean isVisible(String key) {
        Boolean v = visible.get(key);
        return v == null || v;
    }

    @Override
    public void setEnable(Boolean value, String... keys) {
        for (String k : keys) {
            enable.put(k, value);
        }
    }

    /** Whether a control was last set enabled; true when never set. */
    public boolean isEnable(String key) {
        Boolean v = enable.get(key);
        return v == null || v;
    }

    @Override
    public void updateView() {
        updatedKeys.add("");
    }

    @Override
    public void updateView(String key) {
        updatedKeys.add(key);
    }

    public List<String> getUpdatedKeys() {
        return new ArrayList<>(updatedKeys);
    }

    @Override
    public void close() {
        closed = true;
        VIEWS.remove(pageId);
        PageCache.release(pageId);
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void returnDataToParent(Object value) {
        this.returnData = value;
    }

    public Object getReturnData() {
        return returnData;
    }
}
