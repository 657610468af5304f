package kd.epm.eb.common.shrek.controller;

public class EbShrekOlapServiceHelper {
}
