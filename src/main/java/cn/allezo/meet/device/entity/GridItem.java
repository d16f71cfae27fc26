/*
 * Holds one entry in a recorder's file list: name, date, start and end times, duration, icon
 * address, video download address, local video path, grouping section and selection flag. Every
 * field is a plain string, int or flag with a matching getter and setter. Nothing is derived or
 * checked here.
 */
package cn.allezo.meet.device.entity;

/**
 * 记录仪文件列表项
 */
public class GridItem {

	private String name;
	private String date;
	private String time;
	private String endTime;
	private String duration;
	private String iconURL;
	private String downVideoURL;
	private String videoPath;
	private int section;
	private boolean select;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getEndTime() {
		return endTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	public String getDuration() {
		return duration;
	}

	public void setDuration(String duration) {
		this.duration = duration;
	}

	public String getIconURL() {
		return iconURL;
	}

	public void setIconURL(String iconURL) {
		this.iconURL = iconURL;
	}

	public String getDownVideoURL() {
		return downVideoURL;
	}

	public void setDownVideoURL(String downVideoURL) {
		this.downVideoURL = downVideoURL;
	}

	public String getVideoPath() {
		return videoPath;
	}

	public void setVideoPath(String videoPath) {
		this.videoPath = videoPath;
	}

	public int getSection() {
		return section;
	}

	public void setSection(int section) {
		this.section = section;
	}

	/**
	 * This accessor is named getSelect, not isSelect as in FileEntity, so callers must use this
	 * form.
	 */
	public boolean getSelect() {
		return select;
	}

	public void setSelect(boolean select) {
		this.select = select;
	}
}
