/*
 * Reports download progress in bytes, then either one success with the saved path or one failure.
 * total is -1 when the length is unknown.
 */
package cn.allezo.meet.update;

/**
 * 下载进度和结果
 */
public interface DownloadListener {

	void onSuccess(String path);

	void onProgress(long progress, long total);

	void onFailed();
}
