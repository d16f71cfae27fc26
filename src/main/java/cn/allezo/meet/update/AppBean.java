/*
 * Describes one app on the update server: package name, version name and code, update notes and
 * download address. Gson fills it from JSON in HttpUtils, and it has no setters.
 */
package cn.allezo.meet.update;

/**
 * 更新服务器上的应用版本
 */
public class AppBean {

	private String packageName;
	private String versionName;
	private int versionCode;
	private String buildUpdateDescription;
	private String downloadURL;

	public String getPackageName() {
		return packageName;
	}

	public String getVersionName() {
		return versionName;
	}

	public int getVersionCode() {
		return versionCode;
	}

	public String getBuildUpdateDescription() {
		return buildUpdateDescription;
	}

	public String getDownloadURL() {
		return downloadURL;
	}
}
