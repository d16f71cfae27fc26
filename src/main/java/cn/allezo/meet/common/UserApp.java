/*
 * Holds a user id, readable through its getter only.
 */
package cn.allezo.meet.common;

/**
 * 用户
 */
public class UserApp {

	private String user_id;

	public String getUser_id() {
		return user_id;
	}
}
