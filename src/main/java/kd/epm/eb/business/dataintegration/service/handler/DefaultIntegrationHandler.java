package kd.epm.eb.business.dataintegration.service.handler;

import kd.epm.eb.business.dataintegration.entity.context.IntegrationContext;
import kd.epm.eb.business.dataintegration.entity.context.IntegrationCusContext;
import kd.epm.eb.common.Pair;

/**
 * 默认集成类 各处理步骤均为空实现
 */
public class DefaultIntegrationHandler extends DataIntegrationHandler{

    /**
     * 读取数据
     *
     * @param globalContext 全局上下文
     * @param cusContext    子类上下文
     * @return boolean 是否读取成功
     */
    @Override
    public boolean readData(IntegrationContext globalContext, IntegrationCusContext cusContext) {
        // Reading always reports success, so processing continues into the other steps, which do
        // nothing here.
        return true;
    }

    /**
     * 开始转换数据
     *
     * @param globalContext 全局上下文
     * @param cusContext    子类上下文
     */
    @Override
    public void convertData(IntegrationContext globalContext, IntegrationCusContext cusContext) {

    }

    /**
     * 将数据保存到中间表
     *
     * @param globalContext  全局上下文
     * @param cusContext     子类上下文
     * @param schemeNumber   方案number
     */
    @Override
    public void saveData(IntegrationContext globalContext, IntegrationCusContext cusContext,String schemeNumber){

    }



    /**
     * 获取字段值
     *
     * @param row      行数据
     * @param param    上下文
     * @param fieldStr 字段名称
     * @return key-value 字段对
     */
    @Override
    Pair<String, String> getFieldValue(Object row, IntegrationCusContext param, String fieldStr) {
        // This always returns null, so getFieldValueNotNull yields an empty value for every field.
        return null;
    }
}
