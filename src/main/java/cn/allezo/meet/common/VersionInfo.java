/*
 * Carries a published version's number, download address, size text and description. Being
 * Serializable, it can go into an intent extra, as the network check service does.
 */
package cn.allezo.meet.common;

import java.io.Serializable;

/**
 * 版本信息（findVersion 返回的 JSON）
 */
public class VersionInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String version;
	private String version_url;
	private String version_size;
	private String description;

	public String getVersion() {
		return version;
	}

	public String getVersion_url() {
		return version_url;
	}

	public String getVersion_size() {
		return version_size;
	}

	public String getDescription() {
		return description;
	}
}
