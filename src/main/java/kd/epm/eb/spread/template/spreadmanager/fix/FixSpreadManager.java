package kd.epm.eb.spread.template.spreadmanager.fix;

public class FixSpreadManager {
}
