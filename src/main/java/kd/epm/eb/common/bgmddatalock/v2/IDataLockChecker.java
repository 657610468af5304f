package kd.epm.eb.common.bgmddatalock.v2;

public interface IDataLockChecker {
}
