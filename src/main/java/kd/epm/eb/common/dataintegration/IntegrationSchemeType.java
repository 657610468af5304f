package kd.epm.eb.common.dataintegration;

public enum IntegrationSchemeType {
    BCM,
    CUSTOM,
    EB,
    GL;
}
