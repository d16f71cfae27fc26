/*
 * Pairs a file id with a user id; both are only set here, never read.
 */
package cn.allezo.meet.common;

/**
 * 文件点赞
 */
public class FileGood {

	private String file_id;
	private String user_id;

	public void setFile_id(String file_id) {
		this.file_id = file_id;
	}

	public void setUser_id(String user_id) {
		this.user_id = user_id;
	}
}
