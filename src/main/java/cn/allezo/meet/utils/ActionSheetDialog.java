/*
 * Builds a bottom sheet of tappable text rows above a cancel row. builder inflates the layout and
 * creates the dialog, addSheetItem queues rows, and show turns the queue into views and displays
 * it. builder must run before every other call, because the setters and show use the dialog and
 * the container it creates. Each row reports its 1-based position to its own listener and then
 * closes the sheet.
 */
package cn.allezo.meet.utils;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.allezo.meet.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 底部弹出的选项菜单
 */
public class ActionSheetDialog {

	private final Context context;
	private Dialog dialog;
	private LinearLayout lLayout_content;
	private final List<SheetItem> sheetItemList = new ArrayList<SheetItem>();

	public ActionSheetDialog(Context context) {
		this.context = context;
	}

	public ActionSheetDialog builder() {
		View view = LayoutInflater.from(context).inflate(R.layout.view_actionsheet, null);
		lLayout_content = (LinearLayout) view.findViewById(R.id.lLayout_content);
		view.findViewById(R.id.txt_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel only dismisses; no item listener is called.
				dialog.dismiss();
			}
		});
		dialog = new Dialog(context, R.style.ActionSheetDialogStyle);
		dialog.setContentView(view);
		Window window = dialog.getWindow();
		// Pins the window to the bottom left; with the full width set below, it spans the bottom
		// edge.
		window.setGravity(Gravity.LEFT | Gravity.BOTTOM);
		window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		return this;
	}

	public ActionSheetDialog setCancelable(boolean cancel) {
		dialog.setCancelable(cancel);
		return this;
	}

	public ActionSheetDialog setCanceledOnTouchOutside(boolean cancel) {
		dialog.setCanceledOnTouchOutside(cancel);
		return this;
	}

	/**
	 * @param listener 点击回调，参数为选项序号（从 1 开始）
	 */
	public ActionSheetDialog addSheetItem(String strItem, SheetItemColor color, OnSheetItemClickListener listener) {
		// Rows are stored in the order they are added and only become views in show.
		sheetItemList.add(new SheetItem(strItem, color, listener));
		return this;
	}

	public void show() {
		for (int i = 0; i < sheetItemList.size(); i++) {
			// Positions are 1-based: the third item added reports 3.
			final int index = i + 1;
			final SheetItem sheetItem = sheetItemList.get(i);
			TextView textView = new TextView(context);
			textView.setText(sheetItem.name);
			textView.setTextSize(18);
			textView.setGravity(Gravity.CENTER);
			textView.setTextColor(context.getResources().getColor(sheetItem.color.color));
			textView.setBackgroundResource(R.drawable.actionsheet_middle_selector);
			float density = context.getResources().getDisplayMetrics().density;
			// Converts 48 dp to pixels, so a density of 2.0 gives rows 96 px tall.
			textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (48 * density)));
			textView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The listener runs before the dismiss, while the dialog is still showing.
					sheetItem.itemClickListener.onClick(index);
					dialog.dismiss();
				}
			});
			lLayout_content.addView(textView);
		}
		dialog.show();
	}

	public interface OnSheetItemClickListener {
		void onClick(int which);
	}

	private static class SheetItem {
		final String name;
		final SheetItemColor color;
		final OnSheetItemClickListener itemClickListener;

		SheetItem(String name, SheetItemColor color, OnSheetItemClickListener itemClickListener) {
			this.name = name;
			this.color = color;
			this.itemClickListener = itemClickListener;
		}
	}

	public enum SheetItemColor {
		/**
		 * Holds a color resource id, which show resolves to a color when it builds the row.
		 */
		Gray(R.color.actionsheet_gray);

		final int color;

		SheetItemColor(int color) {
			this.color = color;
		}
	}
}
