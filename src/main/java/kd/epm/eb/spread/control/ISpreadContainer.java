package kd.epm.eb.spread.control;

public interface ISpreadContainer {
}
