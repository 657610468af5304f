/*
 * Holds a ranking function's number and its three steps, and converts those steps to and from the
 * single JSON text they are stored in. setStepData fills all three steps from that text, and
 * getStepDataStr writes them back under the same step numbers. getStepDataContainer lists the
 * steps by step kind for callers that handle them generically.
 */
package kd.epm.eb.common.analysereport.pojo.functions;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.epm.eb.common.analysereport.constants.FunctionStepEnum;
import kd.epm.eb.common.analysereport.pojo.functions.steps.MemberFilter;
import kd.epm.eb.common.analysereport.pojo.functions.steps.ShowLayout;
import kd.epm.eb.common.analysereport.pojo.functions.steps.SortWay;

/**
 * A ranking function: filter members, order them, show the first ones. Its steps are stored together as one
 * JSON object keyed by step number ({@link FunctionStepEnum}).
 */
public class OrderFunction extends Function {
    private String number;
    private MemberFilter memberFilter;
    private SortWay sortWay;
    private ShowLayout showLayout;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public MemberFilter getMemberFilter() {
        return memberFilter;
    }

    public void setMemberFilter(MemberFilter memberFilter) {
        this.memberFilter = memberFilter;
    }

    public SortWay getSortWay() {
        return sortWay;
    }

    public void setSortWay(SortWay sortWay) {
        this.sortWay = sortWay;
    }

    public ShowLayout getShowLayout() {
        return showLayout;
    }

    public void setShowLayout(ShowLayout showLayout) {
        this.showLayout = showLayout;
    }

    /** Reads the steps from their stored JSON. */
    public void setStepData(String stepDataStr) {
        // A null or blank string is read as an empty object, so every step below falls back to a
        // new default instance and no step field is null after this call.
        JSONObject json = stepDataStr == null || stepDataStr.trim().isEmpty() ? new JSONObject() : JSON.parseObject(stepDataStr);
        JSONObject filter = json.getJSONObject(FunctionStepEnum.MEMBERFILTER.getNumber());
        JSONObject sort = json.getJSONObject(FunctionStepEnum.SORTWAY.getNumber());
        JSONObject show = json.getJSONObject(FunctionStepEnum.SHOWLAYOUT.getNumber());
        // A missing step becomes a default object. For example, the text {} leaves memberFilter
        // with an empty member range list and a null filter condition.
        this.memberFilter = filter == null ? new MemberFilter() : filter.toJavaObject(MemberFilter.class);
        this.sortWay = sort == null ? new SortWay() : sort.toJavaObject(SortWay.class);
        this.showLayout = show == null ? new ShowLayout() : show.toJavaObject(ShowLayout.class);
    }

    /** The step of that kind. */
    public Object getStepData(FunctionStepEnum step) {
        // The whole container is built again on each call. A step kind that is not put into it, or
        // the field layout kind when showLayout is null, gives null.
        return getStepDataContainer().get(step);
    }

    /** All steps by kind. */
    public Map<FunctionStepEnum, Object> getStepDataContainer() {
        Map<FunctionStepEnum, Object> steps = new LinkedHashMap<>(4);
        steps.put(FunctionStepEnum.MEMBERFILTER, memberFilter);
        steps.put(FunctionStepEnum.SORTWAY, sortWay);
        steps.put(FunctionStepEnum.SHOWLAYOUT, showLayout);
        // The field layout step has no field of its own. It is the list inside showLayout, listed
        // as a fourth kind, and it is left out when showLayout is null.
        if (showLayout != null) {
            steps.put(FunctionStepEnum.FIELDLAYOUT, showLayout.getFieldLayoutList());
        }
        return steps;
    }

    /** The steps as the JSON they are stored in. */
    public String getStepDataStr() {
        // Only three steps are written. The field layouts travel inside the show layout's JSON, so
        // setStepData reads them back along with it.
        Map<String, Object> json = new LinkedHashMap<>(4);
        json.put(FunctionStepEnum.MEMBERFILTER.getNumber(), memberFilter);
        json.put(FunctionStepEnum.SORTWAY.getNumber(), sortWay);
        json.put(FunctionStepEnum.SHOWLAYOUT.getNumber(), showLayout);
        return JSON.toJSONString(json);
    }
}
