/*
 * Asks at run time for external storage read and write, with one system request covering both, and
 * only when either is missing.
 */
package cn.allezo.meet.update;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * 运行时权限申请
 */
public class RequestPermission {

	public static final int READ_AND_WRITE_REQUEST_CODE = 10003;

	/** 申请外部存储读写权限 */
	public static void requestReadAndWrite(Activity activity) {
		// Before API 23 these permissions are granted at install time, and checkSelfPermission
		// does not exist.
		if (Build.VERSION.SDK_INT < 23) {
			return;
		}
		String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
		for (String permission : permissions) {
			if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
				activity.requestPermissions(permissions, READ_AND_WRITE_REQUEST_CODE);
				return;
			}
		}
	}
}
