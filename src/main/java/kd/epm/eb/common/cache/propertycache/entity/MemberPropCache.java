package kd.epm.eb.common.cache.propertycache.entity;

public class MemberPropCache {
}
