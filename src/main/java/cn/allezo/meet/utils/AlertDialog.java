/*
 * Shows a three-button prompt from the connection_alertdialog layout. builder inflates the layout,
 * finds the title and buttons, and creates the dialog, so it must come first: every other method
 * uses those fields. Each setter attaches a caller's listener to one button, and that button
 * closes the dialog after its listener runs.
 */
package cn.allezo.meet.utils;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import cn.allezo.meet.R;

/**
 * 连接记录仪提示框：手机 Wi-Fi 设置、连接、取消
 */
public class AlertDialog {

	private final Context context;
	private Dialog dialog;
	private TextView txt_title;
	private TextView btn_local;
	private TextView btn_consistent;
	private TextView btn_cancel;

	public AlertDialog(Context context) {
		this.context = context;
	}

	public AlertDialog builder() {
		View view = LayoutInflater.from(context).inflate(R.layout.connection_alertdialog, null);
		txt_title = (TextView) view.findViewById(R.id.txt_title);
		btn_local = (TextView) view.findViewById(R.id.btn_local);
		btn_consistent = (TextView) view.findViewById(R.id.btn_consistent);
		btn_cancel = (TextView) view.findViewById(R.id.btn_cancel);
		dialog = new Dialog(context, R.style.dialog);
		dialog.setContentView(view);
		return this;
	}

	/** 标题为空时显示默认提示 */
	public AlertDialog setTitle(String title) {
		// A null or empty title leaves the text the layout already shows.
		if (!TextUtils.isEmpty(title)) {
			txt_title.setText(title);
		}
		return this;
	}

	/** 打开手机 Wi-Fi 设置 */
	public AlertDialog setPositiveButton(View.OnClickListener listener) {
		return setButton(btn_local, listener);
	}

	/** 连接记录仪 */
	public AlertDialog setPositiveButton1(View.OnClickListener listener) {
		return setButton(btn_consistent, listener);
	}

	/** 取消 */
	public AlertDialog setPositiveButton2(View.OnClickListener listener) {
		return setButton(btn_cancel, listener);
	}

	/**
	 * The listener is called directly, so it must not be null; a button never passed here gets no
	 * listener from this class.
	 */
	private AlertDialog setButton(TextView button, final View.OnClickListener listener) {
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onClick(v);
				dialog.dismiss();
			}
		});
		return this;
	}

	public void show() {
		dialog.show();
	}
}
