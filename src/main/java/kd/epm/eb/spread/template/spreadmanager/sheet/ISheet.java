package kd.epm.eb.spread.template.spreadmanager.sheet;

public interface ISheet {
}
