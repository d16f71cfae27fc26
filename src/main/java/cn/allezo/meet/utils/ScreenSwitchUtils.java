/*
 * Rotates the foreground screen to follow the accelerometer. init creates one shared instance,
 * which tracks the resumed activity through application lifecycle callbacks, and start and stop
 * attach it to or detach it from the sensor. Each reading is classed as portrait, landscape or
 * neither, and only a change from the last applied orientation is requested of the resumed
 * activity.
 */
package cn.allezo.meet.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;

/**
 * 跟随重力感应旋转屏幕：手机转到横屏或竖屏时，请求前台界面切到该方向
 */
public class ScreenSwitchUtils implements SensorEventListener {

	private static ScreenSwitchUtils mInstance;

	private final Context appContext;
	private final SensorManager sensorManager;
	private final Sensor sensor;
	private Activity resumedActivity;
	private boolean isPortrait = true;

	private ScreenSwitchUtils(Context context) {
		appContext = context.getApplicationContext();
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		((Application) appContext).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			public void onActivityResumed(Activity activity) {
				resumedActivity = activity;
			}

			public void onActivityPaused(Activity activity) {
				// Clears the field only if the pausing activity is the one recorded, so a newer
				// resumed activity is kept.
				if (resumedActivity == activity) {
					resumedActivity = null;
				}
			}

			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
			}

			public void onActivityStarted(Activity activity) {
			}

			public void onActivityStopped(Activity activity) {
			}

			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
			}

			public void onActivityDestroyed(Activity activity) {
			}
		});
	}

	/** 每个应用一个实例 */
	public static ScreenSwitchUtils init(Context context) {
		// A new instance is made when the application context differs from the stored one.
		if (mInstance == null || mInstance.appContext != context.getApplicationContext()) {
			mInstance = new ScreenSwitchUtils(context);
		}
		return mInstance;
	}

	/** 开始监听方向 */
	public void start() {
		sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
	}

	/** 停止监听方向 */
	public void stop() {
		sensorManager.unregisterListener(this);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		float x = event.values[0];
		float y = event.values[1];
		// 重力主要落在 x 轴为横屏，落在 y 轴为竖屏，之间的角度不切换
		boolean portrait;
		// One axis must exceed twice the other: x 9.8 and y 0.2 is landscape, while x 5 and y 6 is
		// neither and returns.
		if (Math.abs(y) > Math.abs(x) * 2) {
			portrait = true;
		} else if (Math.abs(x) > Math.abs(y) * 2) {
			portrait = false;
		} else {
			return;
		}
		// With no resumed activity, isPortrait stays unchanged, so a later reading applies the
		// turn.
		if (portrait != isPortrait && resumedActivity != null) {
			isPortrait = portrait;
			// Positive x selects landscape and negative x selects reverse landscape.
			resumedActivity.setRequestedOrientation(portrait ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
					: (x > 0 ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE));
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
