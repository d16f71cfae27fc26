/*
 * Adds, once, a full-width view as tall as the system status bar to the activity's decor view, and
 * shows or hides it; its background is set separately.
 */
package cn.allezo.meet.utils;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * 沉浸式状态栏：在半透明状态栏下方放一层着色视图
 */
public class SystemStatusManager {

	private final Activity activity;
	private View statusBarTintView;

	public SystemStatusManager(Activity activity) {
		this.activity = activity;
	}

	public void setStatusBarTintEnabled(boolean enabled) {
		if (enabled && statusBarTintView == null) {
			ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
			statusBarTintView = new View(activity);
			int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
			// When the system dimen is missing, the id is 0 and the view is 0 px tall.
			int height = id > 0 ? activity.getResources().getDimensionPixelSize(id) : 0;
			statusBarTintView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, height));
			decorView.addView(statusBarTintView);
		}
		if (statusBarTintView != null) {
			// Disabling hides the view with GONE rather than removing it; setStatusBarTintResource
			// does nothing until the view is enabled the first time.
			statusBarTintView.setVisibility(enabled ? View.VISIBLE : View.GONE);
		}
	}

	public void setStatusBarTintResource(int res) {
		if (statusBarTintView != null) {
			statusBarTintView.setBackgroundResource(res);
		}
	}
}
