package kd.epm.eb.spread.template.spreadmanager.sheet;

public class ECell {
}
