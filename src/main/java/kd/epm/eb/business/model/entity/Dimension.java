package kd.epm.eb.business.model.entity;

public class Dimension {
}
