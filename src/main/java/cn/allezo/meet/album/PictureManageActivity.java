/*
 * Lists photo files from the application's picture directory in a grid grouped by capture day,
 * opens a tapped photo in the preview screen, and offers a multi-select delete mode.
 * getPicThumbnail turns each file name into date and time fields, sorts the entries and gives each
 * day a section number before handing mItems to the grid adapter. The click handlers share the
 * item list, each entry's select flag and EditorMode, and select flags only matter while
 * EditorMode is on. Deletion runs on DeleteThread, which reports progress and the removed entries
 * back through mHandler, so the list and views change on the UI thread.
 */
package cn.allezo.meet.album;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.allezo.meet.BaseApplication;
import cn.allezo.meet.R;
import cn.allezo.meet.activity.BaseActivity;
import cn.allezo.meet.album.adapter.FileManageAdapter;
import cn.allezo.meet.album.entity.FileEntity;
import cn.allezo.meet.album.view.StickyGridHeadersGridView;
import cn.allezo.meet.device.util.ScreenUtil;
import cn.allezo.meet.utils.DialogStyle;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

//相片管理
public class PictureManageActivity extends BaseActivity
{
	private BaseApplication mApplication;
	private StickyGridHeadersGridView mGridView;
	private FileManageAdapter mAdapter;
	private TextView mTvNoneData;
	private ProgressBar mProgressBar;// 删除文件进度条
	private LinearLayout ll_bottom_menu;
	private boolean EditorMode; // 是否编辑模式（显示多选框）
	private TextView mOptions, tv_checkall;
	private List<FileEntity> mItems = new ArrayList<FileEntity>();
	/**
	 * Next section number to hand out; it is static, so its value carries over to later instances
	 * of this activity.
	 */
	private static int section = 1;
	/**
	 * Maps each display date string to the section number it was given, so entries from the same
	 * day share one header.
	 */
	private Map<String, Integer> sectionMap = new HashMap<String, Integer>();
	private DialogStyle mDialogStyle = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_manage);
		mApplication = BaseApplication.getInstance();
		initView();
		// getPicThumbnail also creates the grid adapter, so initView must run first to look up
		// mGridView.
		getPicThumbnail();// 获取缩略图
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		ll_bottom_menu.setBackgroundColor(getResources().getColor(R.color.black));
	}

	// 初始化控件
	private void initView()
	{

		TextView title = (TextView) findViewById(R.id.file_manage_title);
		title.setText(getString(R.string.native_pic));

		mGridView = (StickyGridHeadersGridView) findViewById(R.id.image_manage_list);
		mGridView.setOnItemClickListener(new PicGridItemOnClick());
		mTvNoneData = (TextView) findViewById(R.id.tv_none_data);

		ImageView back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(new BackOnClick());

		// 底部菜单自定义布局
		ll_bottom_menu = (LinearLayout) findViewById(R.id.ll_bottom_menu);
		TextView tv_delete = (TextView) findViewById(R.id.tv_delete);
		tv_delete.setOnClickListener(new DeleteOnClick());

		tv_checkall = (TextView) findViewById(R.id.tv_checkall);
		tv_checkall.setOnClickListener(new CheckAllOnClick());

		mOptions = (TextView) findViewById(R.id.tv_options);
		mOptions.setOnClickListener(new SelectOnClick());

	}

	// 返回按钮事件
	private class BackOnClick implements android.view.View.OnClickListener
	{

		@Override
		public void onClick(View v)
		{
			finish();
		}

	}

	private class CheckAllOnClick implements android.view.View.OnClickListener
	{

		@Override
		public void onClick(View v)
		{
			// If every entry is already selected, all are cleared; otherwise all are set. The
			// adapter then redraws the check marks and the label follows the new state.
			if (IsAllSelect())
			{
				setAllSelect(false);
			}
			else
			{
				setAllSelect(true);
			}
			mAdapter.notifyDataSetChanged();
			ChageAllSelectShow();
		}

	}

	private class DeleteOnClick implements android.view.View.OnClickListener
	{

		@Override
		public void onClick(View v)
		{
			// At least one entry must be selected; otherwise only a toast shows and no dialog
			// opens.
			if (!isSelectItem())
			{
				Toast.makeText(PictureManageActivity.this, getString(R.string.not_select), Toast.LENGTH_SHORT).show();
				return;
			}
			ShowMessageDialog(PictureManageActivity.this, getString(R.string.mine_prompt), getString(R.string.mine_isdelete), getString(R.string.ok), getString(R.string.cancel),
					new BaseApplication.MessageCallBack()
					{
						@Override
						public void onMessageCallBackOK()
						{
							// Constructing DeleteThread opens the progress dialog on the calling
							// thread before start() launches the file work.
							new DeleteThread().start();
						}

						@Override
						public void onMessageCallBackNO()
						{

						}

					});

		}

	}

	private class SelectOnClick implements android.view.View.OnClickListener
	{

		@Override
		public void onClick(View v)
		{
			// Editor mode cannot be entered while there are no photos.
			if (mItems == null || mItems.size() == 0)
			{
				return;
			}
			EditorMode = !EditorMode;
			if (EditorMode)
			{
				ShowDeleteWidget(true);
			}
			else
			{
				ShowDeleteWidget(false);
			}
		}

	}

	// 判断是否有选中项
	private boolean isSelectItem()
	{
		boolean value = false;
		if (mItems == null || mItems.size() == 0)
		{
			return value;
		}
		value = false;
		// Scans every entry and returns true if any one is selected; a null or empty list gives
		// false.
		for (int i = 0; i < mItems.size(); i++)
		{
			if (mItems.get(i).isSelect())
			{
				value = true;
			}
		}

		return value;
	}

	// 设置底部菜单显示与否,true:显示，false不显示。
	private void ShowDeleteWidget(boolean flag)
	{
		ll_bottom_menu.setVisibility(flag == true ? View.VISIBLE : View.GONE);
		mOptions.setText(getString(flag == true ? R.string.mine_cancel : R.string.mine_select));
		tv_checkall.setText(R.string.check_all);

		mAdapter.SetEditorModel(flag);
		mAdapter.notifyDataSetChanged();

		// Leaving editor mode clears every select flag, so re-entering starts with nothing chosen.
		if (!flag)
		{
			if (mItems != null && mItems.size() != 0)
			{
				for (int i = 0; i < mItems.size(); i++)
				{
					mItems.get(i).setSelect(false);
				}
			}
		}
	}

	// 显示或隐藏“没有照片”提示
	private void ShowNoneDataText(boolean flag)
	{
		mTvNoneData.setVisibility(flag == true ? View.VISIBLE : View.GONE);
	}

	// 获取照片目录下所有照片文件
	private void getPicThumbnail()
	{
		// listFiles returns null when the directory is missing or unreadable; then nothing is
		// added and the empty-data text shows.
		File[] files = new File(mApplication.getPicDir()).listFiles();
		if (null != files)
		{
			for (File file : files)
			{

				FileEntity entity = new FileEntity();
				String filepath = file.getPath();

				String name = file.getName();
				if (name.indexOf(".") < 14)
				{
					continue;
				}
				// The name must start with 14 digits before its first dot, read as yyyyMMddHHmmss:
				// chars 0-3 year, 4-5 month, 6-7 day, 8-9 hour, 10-11 minute, 12-13 second. A name
				// with no dot, or a shorter stem, is not listed.
				String year = name.substring(0, name.indexOf(".")).substring(0, 4);
				String month = name.substring(0, name.indexOf(".")).substring(4, 6);
				String day = name.substring(0, name.indexOf(".")).substring(6, 8);

				// The day string joins year, month and day with localized suffix strings. It
				// serves both as the shown date and as the key that groups entries into sections.
				String date = year + getString(R.string.years) + month + getString(R.string.month) + day + getString(R.string.day);

				String hour = name.substring(0, name.indexOf(".")).substring(8, 10);
				String minute = name.substring(0, name.indexOf(".")).substring(10, 12);
				String second = name.substring(0, name.indexOf(".")).substring(12, 14);
				entity.setFileTime(hour + ":" + minute + ":" + second);

				entity.setDate(date);
				entity.setDateSequence(date + "-" + hour + ":" + minute + ":" + second);
				entity.setName(name);
				entity.setFilepath(filepath);
				mItems.add(entity);
			}
		}

		// 将Item排序
		Collections.sort(mItems, new FileEntity());

		// 设置每个Item所属区
		for (FileEntity item : mItems)
		{
			String date = item.getDate();
			// Numbers are given in the order each date first appears in the sorted list: with
			// dates A, A, B and section at 1, the entries get 1, 1, 2 and section ends at 3.
			if (!sectionMap.containsKey(date))
			{
				item.setSection(section);
				sectionMap.put(date, section);
				section++;
			}
			else
			{
				item.setSection(sectionMap.get(date));
			}
		}
		mAdapter = new FileManageAdapter(PictureManageActivity.this, mItems, ScreenUtil.ScreenWidth(PictureManageActivity.this),
				ScreenUtil.ScreenHeight(PictureManageActivity.this), mGridView, true);
		mGridView.setAdapter(mAdapter);

		// The empty-data text is only ever switched on, here at load and after a delete leaves no
		// entries.
		if (mItems.size() == 0)
		{
			ShowNoneDataText(true);
		}

	}


	// 点击图片，进入预览大图界面
	private class PicGridItemOnClick implements android.widget.AdapterView.OnItemClickListener
	{

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			if (EditorMode)
			{
				// In editor mode the tapped cell's check icon is swapped directly through its
				// ViewHolder instead of refreshing the whole adapter, and the check-all label is
				// updated to match.
				FileManageAdapter.ViewHolder holder = (FileManageAdapter.ViewHolder) view.getTag();
				if (mItems.get(position).isSelect())
				{
					holder.iv_icon_select.setBackgroundResource(R.drawable.icon_item_not_select);
					mItems.get(position).setSelect(false);
				}
				else
				{
					holder.iv_icon_select.setBackgroundResource(R.drawable.icon_item_select);
					mItems.get(position).setSelect(true);
				}
				ChageAllSelectShow();
			}
			else
			{
				// Outside editor mode the list is handed over through the application object and
				// the preview opens at the tapped index. This activity then finishes, and the
				// preview starts a new one when the user goes back.
				mApplication.setFileList(mItems);

				Intent intent = new Intent();
				intent.putExtra("position", position);
				intent.setClass(PictureManageActivity.this, PreviewImageActivity.class);
				startActivity(intent);
				finish();
			}
		}

	}
	

	private void initProgressDialog()
	{
		// Builds and shows the progress dialog used while deleting and fills mProgressBar, which
		// mHandler's progress messages then update.
		LayoutInflater inflater = getLayoutInflater();
		View view = inflater.inflate(R.layout.progress_dialog, null);
		mDialogStyle = new DialogStyle(PictureManageActivity.this, 0, 0, view, R.style.dialog_style);
		mDialogStyle.setOnKeyListener(new DialogInterface.OnKeyListener()
		{
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
			{
				// Returning false leaves every key, back included, to the dialog's default
				// handling.
				return false;
			}
		});
		mProgressBar = (ProgressBar) mDialogStyle.findViewById(R.id.mProgressBar);

		LinearLayout ll_cancel = (LinearLayout) mDialogStyle.findViewById(R.id.ll_cancel);
		ll_cancel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View e)
			{
				// Cancel only closes the dialog; a running DeleteThread carries on and still sends
				// its messages.
				mDialogStyle.dismiss();
			}
		});

		TextView message = (TextView) mDialogStyle.findViewById(R.id.tv_message);
		message.setText(getString(R.string.deleting_files));

		TextView progressNum = (TextView) mDialogStyle.findViewById(R.id.tv_progress_num);
		progressNum.setVisibility(View.GONE);

		mDialogStyle.show();

	}

	// 0：更新删除进度；1：删除完成，退出编辑模式
	private Handler mHandler = new Handler()
	{
		// The handler is created with the activity on the main thread, so these cases run on the
		// UI thread. 0 sets progress from arg1; 1 removes the deleted entries in obj, closes the
		// dialog and leaves editor mode.
		@Override
		public void dispatchMessage(Message msg)
		{
			switch (msg.what)
			{
			case 0:
				mProgressBar.setProgress(msg.arg1);
				break;
			case 1:
				mItems.removeAll((List<?>) msg.obj);
				mDialogStyle.dismiss();
				ShowDeleteWidget(false);
				EditorMode = false;
				if (mItems.size() == 0)
				{
					ShowNoneDataText(true);
				}
				break;
			}
		};
	};

	private class DeleteThread extends Thread
	{

		/**
		 * The constructor runs on the thread that creates the object, not on the new thread, so
		 * the dialog is built and shown before run() begins.
		 */
		private DeleteThread()
		{
			initProgressDialog();
		}

		@Override
		public void run()
		{
			if (mItems == null || mItems.size() <= 0)
			{
				return;
			}
			int num = 0;
			List<FileEntity> deleted = new ArrayList<FileEntity>();
			for (int i = 0; i < mItems.size(); i++)
			{
				if (mItems.get(i).isSelect())
				{
					// A missing file or a failed delete leaves the entry out of deleted, so it
					// stays in the grid.
					boolean isSuccess = deleteFileByUrl(mItems.get(i).getFilepath());
					if (isSuccess)
					{
						// Only deleted entries are removed, by message 1 on the UI thread, as the
						// grid's adapter reads this list. Entries that failed to delete stay
						// selected.
						deleted.add(mItems.get(i));
					}

					// One progress message goes out per selected entry, whether or not the delete
					// succeeded. Each carries how many entries were handled before it: 0 for the
					// first, 1 for the second.
					Message msg = Message.obtain();
					msg.what = 0;
					msg.arg1 = num;
					mHandler.sendMessage(msg);
					num++;
				}
			}
			mHandler.obtainMessage(1, deleted).sendToTarget();
		}
	}

	// 删除文件
	public static boolean deleteFileByUrl(String url)
	{

		// Returns true only when the file existed and File.delete succeeded; a missing path gives
		// false.
		boolean isDelete = false;

		File file = new File(url);
		if (file.exists())
		{
			isDelete = file.delete();
		}

		return isDelete;
	}

	private boolean IsAllSelect()
	{
		boolean flag = false;
		if (mItems == null || mItems.size() == 0)
		{
			return false;
		}

		// An empty list gives false. Otherwise the loop stops at the first unselected entry, so
		// true means every entry is selected.
		for (int i = 0; i < mItems.size(); i++)
		{
			if (!mItems.get(i).isSelect())
			{
				return false;
			}
			flag = true;
		}
		return flag;
	}

	private void setAllSelect(boolean check)
	{
		if (mItems == null || mItems.size() == 0)
		{
			return;
		}
		for (int i = 0; i < mItems.size(); i++)
		{
			mItems.get(i).setSelect(check);
		}
	}

	private void ChageAllSelectShow()
	{
		// The cancel label shows only while every entry is selected, so deselecting a single one
		// switches it back.
		if (IsAllSelect())
		{
			tv_checkall.setText(R.string.cancel_check_all);
		}
		else
		{
			tv_checkall.setText(R.string.check_all);
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Drops any progress or completion messages still queued, so none of them run against this
		// finished activity's views.
		mHandler.removeCallbacksAndMessages(null);
	}
}
