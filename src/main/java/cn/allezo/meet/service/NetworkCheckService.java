/*
 * Runs one check per start command on a new background thread. It requests the ping address and
 * stores the outcome as the shared connection flag. It then notifies the application's network
 * listener if one is registered and, when the server answered, asks the application to check for a
 * newer version. A found version opens the update screen. Each run stops only its own start id, so
 * a later start keeps the service alive until its run ends.
 */
package cn.allezo.meet.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import cn.allezo.meet.BaseApplication;
import cn.allezo.meet.activity.UpdateActivity;
import cn.allezo.meet.common.VersionInfo;
import cn.allezo.meet.common.WebserviceServer;
import cn.allezo.meet.utils.Logger;
import cn.allezo.meet.utils.NetworkUtil;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 网络检测服务：检测服务器是否可以访问，可以访问时检查版本更新
 */
public class NetworkCheckService extends Service {

	private static final String TAG = NetworkCheckService.class.getSimpleName();

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		new Thread() {
			public void run() {
				// Stores 2 when the ping returns HTTP 200 and BaseApplication.FLAG_FAILURE
				// otherwise. The same 2 gates the version check below.
				NetworkUtil.setConnFlag(isServerReachable() ? 2 : BaseApplication.FLAG_FAILURE);
				Logger.d(TAG, "<<<==connFlag:" + NetworkUtil.getConnFlag() + "==>>>");
				BaseApplication application = BaseApplication.getInstance();
				if (application.getNetWorkConnectionListener() != null) {
					// Called on this background thread, so the listener must not touch views
					// directly.
					application.getNetWorkConnectionListener().isNetWorkConnected();
				}
				if (NetworkUtil.getConnFlag() == 2) {
					application.VersionUpdateTask(new BaseApplication.OnUpdateCheckListener() {
						@Override
						public void isNewestVerison() {
						}

						@Override
						public void getVersionInfo(VersionInfo versionInfo) {
							Intent update = new Intent(NetworkCheckService.this, UpdateActivity.class);
							update.putExtra("versionInfo", versionInfo);
							// A service has no task of its own, so starting an activity from it
							// needs this flag.
							update.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(update);
						}
					}, application.getUnUpdatVersion());
				}
				stopSelf(startId);
			}
		}.start();
		// Not restarted if the process is killed; the check then waits for the next start.
		return START_NOT_STICKY;
	}

	private boolean isServerReachable() {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(WebserviceServer.imgPingUrl).openConnection();
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(5000);
			// Only 200 counts as reachable. A connect or read wait over 5 s throws and also
			// returns false.
			int code = connection.getResponseCode();
			connection.disconnect();
			return code == HttpURLConnection.HTTP_OK;
		} catch (Exception e) {
			Logger.e(TAG, "<<<==server not reachable:" + e + "==>>>");
			return false;
		}
	}
}
