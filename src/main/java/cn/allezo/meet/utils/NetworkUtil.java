/*
 * Holds a process-wide connection flag that other code sets and reads, and reports whether the
 * system has a connected active network.
 */
package cn.allezo.meet.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络状态工具：connFlag 为 2 时表示服务器可以访问
 */
public class NetworkUtil {

	/**
	 * volatile so that a value set on one thread is seen by readers on other threads.
	 */
	private static volatile int connFlag = 0;

	public static int getConnFlag() {
		return connFlag;
	}

	public static void setConnFlag(int flag) {
		connFlag = flag;
	}

	public static boolean isNetWorkConnected(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
