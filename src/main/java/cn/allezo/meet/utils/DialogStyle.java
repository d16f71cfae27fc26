/*
 * A dialog with a given theme and content view whose window width and height, in pixels, replace
 * the theme's values only when above zero; zero or negative keeps the existing size.
 */
package cn.allezo.meet.utils;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * 自定义样式的对话框：宽高为 0 时按内容大小显示
 */
public class DialogStyle extends Dialog {

	public DialogStyle(Context context, int width, int height, View layout, int style) {
		super(context, style);
		setContentView(layout);
		Window window = getWindow();
		WindowManager.LayoutParams params = window.getAttributes();
		if (width > 0) {
			params.width = width;
		}
		if (height > 0) {
			params.height = height;
		}
		window.setAttributes(params);
	}
}
