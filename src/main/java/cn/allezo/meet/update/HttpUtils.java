/*
 * Queries the update server for app versions and downloads packages, all as asynchronous OkHttp
 * calls. Results reach the listener on OkHttp's worker thread. Both version queries share get(),
 * differing only in the Parser that turns the body into one AppBean. One parser reads a single app
 * record; the other searches the full list by package name. Any transport error, non-2xx status,
 * parse failure or missing match ends in onFailed.
 */
package cn.allezo.meet.update;

import cn.allezo.meet.common.WebserviceServer;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * 应用更新：查询更新服务器（系统属性 allezo.update.server，默认同 WebserviceServer.SERVER），下载安装包
 */
public class HttpUtils {

	private static final String UPDATE_SERVER = System.getProperty("allezo.update.server", WebserviceServer.SERVER);
	/**
	 * One shared client, so every call reuses its connection pool and threads.
	 */
	private static final OkHttpClient client = new OkHttpClient();

	/** 查询该应用的最新版本 */
	public static void checkAppUpdate(String packageName, final AppCheckListener listener) {
		get(UPDATE_SERVER + "/update/apps/" + packageName, new Parser() {
			@Override
			public AppBean parse(String json) {
				return new Gson().fromJson(json, AppBean.class);
			}
		}, listener);
	}

	/** 在服务器的应用列表中查找该应用 */
	public static void checkAppListUpdate(final String packageName, final AppCheckListener listener) {
		get(UPDATE_SERVER + "/update/apps", new Parser() {
			@Override
			public AppBean parse(String json) {
				for (AppBean app : new Gson().fromJson(json, AppBean[].class)) {
					if (packageName.equals(app.getPackageName())) {
						return app;
					}
				}
				// With no matching package the result is null, which get() reports as a failure.
				return null;
			}
		}, listener);
	}

	private interface Parser {
		AppBean parse(String json);
	}

	private static void get(String url, final Parser parser, final AppCheckListener listener) {
		client.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				listener.onFailed();
			}

			@Override
			public void onResponse(Call call, Response response) {
				AppBean app = null;
				// try-with-resources closes the body on every path, including error statuses.
				try (ResponseBody body = response.body()) {
					if (response.isSuccessful()) {
						app = parser.parse(body.string());
					}
				} catch (Exception e) {
					// Parse exceptions, such as malformed JSON, become a failure instead of
					// escaping the callback.
					app = null;
				}
				if (app == null) {
					listener.onFailed();
				} else {
					listener.onSuccess(app);
				}
			}
		});
	}

	/** 下载文件到 savePath，返回的 Call 可取消 */
	public static Call download(String url, final String savePath, final DownloadListener listener) {
		Call call = client.newCall(new Request.Builder().url(url).build());
		call.enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				listener.onFailed();
			}

			@Override
			public void onResponse(Call call, Response response) {
				File file = new File(savePath);
				try (ResponseBody body = response.body()) {
					if (!response.isSuccessful()) {
						throw new IOException("HTTP " + response.code());
					}
					// -1 when the server sends no length; progress then reports the done count
					// against -1.
					long total = body.contentLength();
					long done = 0;
					byte[] buffer = new byte[8192];
					InputStream in = body.byteStream();
					OutputStream out = new FileOutputStream(file);
					try {
						for (int len; (len = in.read(buffer)) != -1; ) {
							out.write(buffer, 0, len);
							done += len;
							// Fires after each read of up to 8192 bytes. A 20000-byte file might
							// report 8192, 16384 and then 20000.
							listener.onProgress(done, total);
						}
					} finally {
						out.close();
					}
					listener.onSuccess(savePath);
				} catch (IOException e) {
					// A failed or partial download, including one cancelled through the returned
					// call, removes the file so no truncated package remains.
					file.delete();
					listener.onFailed();
				}
			}
		});
		// Returned before the download finishes; cancelling it stops the transfer.
		return call;
	}
}
