package kd.epm.eb.business.examinev2;

public class PanelEnvironment {
}
