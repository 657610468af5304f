package kd.epm.eb.common.shrek.service.interfaces;

public interface IShrekMember {
}
