package kd.epm.eb.spread.template.afix.multisetting;

public interface IMultiAreaSetting {
}
