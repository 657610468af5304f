package kd.epm.eb.common.utils.cache;

public interface ICache {
}
