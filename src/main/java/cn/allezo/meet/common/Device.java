/*
 * Holds a device id and display name, exposed through getters only.
 */
package cn.allezo.meet.common;

/**
 * 设备
 */
public class Device {

	private String device_id;
	private String device_name;

	public String getDevice_id() {
		return device_id;
	}

	public String getDevice_name() {
		return device_name;
	}
}
