/*
 * Static helpers for self-update. They read the installed version code, provide the download
 * directory, and hand a downloaded package to the system installer.
 */
package cn.allezo.meet.update;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import cn.allezo.meet.BaseApplication;

import java.io.File;

/**
 * 应用更新的公共方法
 */
public class Common {

	public static int getAppVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// A missing package reports 0, so any positive published code compares as newer.
			return 0;
		}
	}

	/** 安装包保存目录 */
	public static File getLocalDir() {
		File dir = new File(BaseApplication.getInstance().getDownLoadDir());
		// mkdirs returns false when the folder already exists, so its result is not a failure
		// signal.
		dir.mkdirs();
		return dir;
	}

	/** 交给系统安装程序 */
	public static void installApk(String path) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Started from the application context rather than an activity, hence the new-task flag
		// above.
		intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
		BaseApplication.getAppContext().startActivity(intent);
	}
}
