package cn.allezo.meet.common;

/**
 * 用户的设备信息
 */
public class DeviceAllInfo {
}
