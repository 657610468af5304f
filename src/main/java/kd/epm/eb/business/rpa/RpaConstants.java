package kd.epm.eb.business.rpa;

public class RpaConstants {

    private RpaConstants() {
    }
}
