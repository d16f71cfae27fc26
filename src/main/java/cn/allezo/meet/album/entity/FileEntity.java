/*
 * Holds one local album file: display name, path, date and time text for headers and labels, a
 * grouping section number and a selection flag. It is also its own comparator. It orders by
 * dateSequence as plain text in reverse, so newest-first holds only if that text sorts
 * chronologically.
 */
package cn.allezo.meet.album.entity;

import java.util.Comparator;

/**
 * 本地相册文件，按 dateSequence 新的在前排序
 */
public class FileEntity implements Comparator<FileEntity> {

	private String name;
	private String filepath;
	private String date;
	private String fileTime;
	private String dateSequence;
	private int section;
	private boolean select;

	@Override
	public int compare(FileEntity lhs, FileEntity rhs) {
		// The arguments are swapped to give descending order, so "b" sorts before "a".
		return rhs.getDateSequence().compareTo(lhs.getDateSequence());
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getFilepath() {
		return filepath;
	}

	public void setFilepath(String filepath) {
		this.filepath = filepath;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getFileTime() {
		return fileTime;
	}

	public void setFileTime(String fileTime) {
		this.fileTime = fileTime;
	}

	public String getDateSequence() {
		return dateSequence;
	}

	public void setDateSequence(String dateSequence) {
		this.dateSequence = dateSequence;
	}

	public int getSection() {
		return section;
	}

	public void setSection(int section) {
		this.section = section;
	}

	public boolean isSelect() {
		return select;
	}

	public void setSelect(boolean select) {
		this.select = select;
	}
}
