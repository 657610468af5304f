package kd.epm.eb.common.dataintegration;

public enum DataIntegrationType {
    INPUT,
    OUTPUT;
}
