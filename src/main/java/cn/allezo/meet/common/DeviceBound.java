/*
 * Builds a user-to-device binding from a user id, a device id and name, and two hx id strings.
 * Fields are set one by one and have no getters.
 */
package cn.allezo.meet.common;

/**
 * 用户与设备的绑定
 */
public class DeviceBound {

	private String user_id;
	private String device_id;
	private String device_name;
	private String hx_main_id;
	private String hx_other_id;

	public void setUser_id(String user_id) {
		this.user_id = user_id;
	}

	public void setDevice_id(String device_id) {
		this.device_id = device_id;
	}

	public void setDevice_name(String device_name) {
		this.device_name = device_name;
	}

	public void setHx_main_id(String hx_main_id) {
		this.hx_main_id = hx_main_id;
	}

	public void setHx_other_id(String hx_other_id) {
		this.hx_other_id = hx_other_id;
	}
}
