/*
 * Lists the recordings held on a connected device in two tabs, loop videos and emergency videos,
 * and downloads one chosen file to the phone. Pages of file entries are requested over the AVAPIs
 * control channel as text replies, which are split on ";" into entries and on ":" for the current
 * and total counts. Each entry becomes a GridItem through getVideoGridItemByUrl, and items are
 * grouped into sections by date through sectionMap and sectionGsensorMap. Pulling up appends the
 * next page and pulling down prepends newer entries. A download runs DownNetFile on a worker
 * thread that reports to mHandler, and the shared isDownLoading flag in the application stops it.
 */
package cn.allezo.meet.device;

import android.annotation.SuppressLint;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import cn.allezo.camera.device.tool.AVAPIs;
import cn.allezo.meet.BaseApplication;
import cn.allezo.meet.R;
import cn.allezo.meet.album.view.StickyGridHeadersGridView;
import cn.allezo.meet.device.adapter.FileListAdapter;
import cn.allezo.meet.device.data.DVConfig;
import cn.allezo.meet.device.entity.GridItem;
import cn.allezo.meet.device.view.PullToRefreshView;
import cn.allezo.meet.utils.DialogStyle;
import cn.allezo.meet.utils.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CameraFileListActivity extends TabActivity implements
		StickyGridHeadersGridView.OnHeaderClickListener,
		PullToRefreshView.OnHeaderRefreshListener,
		PullToRefreshView.OnFooterRefreshListener {
	private static final String TAG = "CameraFileListActivity";

	private BaseApplication mApplication = null;
	private TabHost tabHost;
	private DVConfig mConfig = null;

	private static final String path = "samdv/";
	private String fileName = "";
	/**
	 * Download staging directory. DownNetFile writes each file here first, and mHandler's success
	 * case then renames it into the video, lock or picture directory.
	 */
	private String pathName = Environment
			.getExternalStorageDirectory().toString() + "/" + path
			+ "DownLoad/";
	private String downUrl = "";
	private InputStream inputStream;
	private OutputStream outputStream;
	private URLConnection connection;
	/**
	 * Running count of bytes written, which mHandler's progress case divides by FileLength. The
	 * success and stop cases reset it to 0.
	 */
	private int DownFileLength;
	/**
	 * Value of URLConnection.getContentLength for the current download, which is -1 when the
	 * server does not send a length.
	 */
	private int FileLength;

	/**
	 * Result of the last read. After the download loop, a negative value means the stream ended
	 * (message 2), and anything else means the loop was stopped (message 3).
	 */
	int numread = 0;
	private int progress;

	private AVAPIs mAvapIs = null;
	/**
	 * Non-null only while the repeat-send thread runs. startCloseServiceThread creates it on
	 * download confirm, and mHandler's end cases or onDestroy clear it.
	 */
	private CloseDeviceServiceThread mCloseDeviceServiceThread;

	// 当前第几组，一共几组
	private int mCurrentNum = 0, mTotalNum = 0;
	/**
	 * Counts come from fields 1 and 2 of the reply split on ":", for the loop tab and this
	 * emergency pair alike. Once current reaches total, a footer refresh sends no request.
	 */
	private int mGsensorCurrentNum = 0, mGsensorTotalNum = 0;

	// 当前页码
	private int mPages = 1;
	/**
	 * Page numbers are sent as decimal text with the list request. They start at 1, and
	 * onFooterRefresh raises them before each next-page attempt.
	 */
	private int mGsensorPages = 1;
	/**
	 * Next section number to hand out for each tab. Being static, these counters keep counting for
	 * the whole process, across new instances of this activity.
	 */
	private static int section = 1;
	private static int gsensor_section = 1;
	// 记录区块列号
	private Map<String, Integer> sectionMap = new HashMap<String, Integer>();
	/**
	 * Maps a formatted date to its section number, so every item of the same day shares one
	 * header. Each tab has its own map.
	 */
	private Map<String, Integer> sectionGsensorMap = new HashMap<String, Integer>();
	/**
	 * Position of the last tapped loop item. The download worker reads it to pick the URL from
	 * items.
	 */
	private static int SelectIndex;
	/**
	 * Position of the last tapped emergency item, read by the download worker when the video type
	 * is 1.
	 */
	private static int GsensorSelectIndex;
	/**
	 * A cached pool lets both list tasks run at once instead of queuing on AsyncTask's default
	 * serial executor.
	 */
	private static ExecutorService FULL_TASK_EXECUTOR = Executors
			.newCachedThreadPool();

	/**
	 * True while one item in the current tab is marked. The download button refuses to act when it
	 * is false.
	 */
	private boolean isSelect;
	/**
	 * Video type captured by the download worker: 0 for loop, 1 for emergency, otherwise pictures.
	 * mHandler's success case uses it to choose the destination directory, so a tab change during
	 * the download does not alter it.
	 */
	private static int VideoType = 0;
	private static boolean isStartTimer = false;

	/**
	 * Loop-tab items in display order. The same list object is handed to the adapter and to the
	 * application, so changes show after notifyDataSetChanged.
	 */
	private LinkedList<GridItem> items = new LinkedList<GridItem>();
	/**
	 * Emergency-tab items, which are filled only after that tab is first opened.
	 */
	private LinkedList<GridItem> mGsensorGridItems = new LinkedList<GridItem>();
	private StickyGridHeadersGridView mLoopGridView;
	private StickyGridHeadersGridView mGsensorGiedView;
	private FileListAdapter mGroupGridAdapter;
	private FileListAdapter mGsensorGroupGridAdapter;

	private RelativeLayout rl_camera_file_not_data;
	private TextView tv_camera_file_not_data;

	private TextView tv_dev_file_list_title;
	private TextView tv_dev_video_file_download;
	private TextView tv_dev_video_file_select;

	private ImageButton camera_dev_file_list_back;
	private ImageView iv_read_file_wait;

	/**
	 * Selection mode, shared by both tabs. While it is on, taps mark an item instead of playing
	 * it, and a tab change turns it off.
	 */
	private boolean isEditorMode;
	private boolean first_in;
	private int screenWidth;
	private int screenHeight;

	private PullToRefreshView mLoopPullToRefreshView;
	private PullToRefreshView mGsensorPullToRefreshView;

	private GetCameraLoopVideoTask mCameraLoopVideoTask = null;
	private GetCameraGsensorVideoTask mCameraGsensorVideoTask = null;
	private CheckDeviceState mCheckDeviceState;

	private boolean firstTime_gsensorTabClick = true;// 第一次点击GSensor表格
	private ImageView iv_file_list_wait;
	/**
	 * Non-null exactly while the wait animation runs, which lets start and stop ignore repeated
	 * calls.
	 */
	private AnimationDrawable animationDrawable;
	private RelativeLayout rl_file_list_wait_bg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The screen size is read before super.onCreate and later passed to each FileListAdapter
		// for sizing cells.
		Display display = getWindowManager().getDefaultDisplay();
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camera_file_list);
		// 保持屏幕常亮
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		mApplication = BaseApplication.getInstance();
		mAvapIs = mApplication.getAvapIs();
		// TabChangeListener switches this to 1 on the emergency tab, and the download worker reads
		// it to choose which list and index to use.
		mApplication.setVideoType(0); // 默认点击的是回看视频

		mConfig = new DVConfig(this);

		// Tab order is relied on everywhere: getCurrentTab 0 means loop and 1 means emergency.
		// Each tab's content is the pull-refresh view that wraps its grid.
		tabHost = getTabHost();
		tabHost.addTab(tabHost.newTabSpec("tab1")
				.setIndicator(
						getResources().getString(R.string.camera_loop_video))
				.setContent(R.id.loop_pull_refresh));
		tabHost.addTab(tabHost
				.newTabSpec("tab2")
				.setIndicator(
						getResources().getString(R.string.camera_emergency_video))
				.setContent(R.id.gsensor_pull_refresh));
		tabHost.setCurrentTab(0);

		iv_read_file_wait = (ImageView) findViewById(R.id.iv_read_file_wait);

		mLoopGridView = (StickyGridHeadersGridView) findViewById(R.id.loop_grid);
		mGsensorGiedView = (StickyGridHeadersGridView) findViewById(R.id.gsensor_grid);
		mLoopGridView.setOnItemClickListener(new LoopGridViewItemEvent()); // Item事件
		mGsensorGiedView.setOnItemClickListener(new GsensorGridViewItemEvent());

		mLoopPullToRefreshView = (PullToRefreshView) findViewById(R.id.loop_pull_refresh);
		mGsensorPullToRefreshView = (PullToRefreshView) findViewById(R.id.gsensor_pull_refresh);

		tv_dev_file_list_title = (TextView) findViewById(R.id.tv_dev_file_list_title);
		tv_dev_video_file_select = (TextView) findViewById(R.id.tv_dev_video_file_select);
		tv_dev_video_file_select.setOnClickListener(new VideoFileSelectEvent());

		camera_dev_file_list_back = (ImageButton) findViewById(R.id.camera_dev_file_list_back);
		camera_dev_file_list_back.setOnClickListener(new CameraFileListEvent());

		tv_dev_video_file_download = (TextView) findViewById(R.id.tv_dev_video_file_download);
		tv_dev_video_file_download.setOnClickListener(new DownVideoFileEvent());
		iv_file_list_wait = (ImageView) findViewById(R.id.iv_file_list_wait);
		rl_file_list_wait_bg = (RelativeLayout) findViewById(R.id.rl_file_list_wait_bg);

		rl_camera_file_not_data = (RelativeLayout) findViewById(R.id.rl_camera_file_not_data);
		tv_camera_file_not_data = (TextView) findViewById(R.id.tv_camera_file_not_data);

		// One listener serves both pull views. The callbacks branch on the current tab rather than
		// on the view passed in.
		mLoopPullToRefreshView.setOnHeaderRefreshListener(this);
		mLoopPullToRefreshView.setOnFooterRefreshListener(this);
		mGsensorPullToRefreshView.setOnHeaderRefreshListener(this);
		mGsensorPullToRefreshView.setOnFooterRefreshListener(this);
		updateTabStyle(tabHost);
		tabHost.setOnTabChangedListener(new TabChangeListener());

		// Only the loop list is fetched at start. The emergency list waits for the first switch to
		// its tab.
		if (mCameraLoopVideoTask == null) {
			mCameraLoopVideoTask = new GetCameraLoopVideoTask();
			mCameraLoopVideoTask.executeOnExecutor(FULL_TASK_EXECUTOR);
		}
	}

	/**
	 * Only a tab change hides the empty-state layout, and only when that tab's list has items.
	 */
	private void ShowNotAvailable(boolean IsShow) {
		rl_camera_file_not_data.setVisibility(IsShow ? View.VISIBLE : View.GONE);
	}

	private void setTitle(String str) {
		tv_dev_file_list_title.setText(str);
	}

	/**
	 * The background layer and the frame animation come and go together. A second start while
	 * running does nothing until stopWaitAnimation clears the field.
	 */
	private void startWaitAnimation() {
		if (animationDrawable == null) {
			rl_file_list_wait_bg.setVisibility(View.VISIBLE);
			animationDrawable = (AnimationDrawable) iv_file_list_wait
					.getBackground();
			animationDrawable.start();
		}
	}

	private void stopWaitAnimation() {
		if (animationDrawable != null) {
			rl_file_list_wait_bg.setVisibility(View.GONE);
			animationDrawable.stop();
			animationDrawable = null;
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Each time the activity becomes visible, leftover staging files are removed, unless a
		// download is running.
		cleanDownLoadFile();

	}

	@Override
	protected void onResume() {
		super.onResume();
		// startCheckDeviceThread creates a thread only when none exists, so repeated resumes start
		// one at most.
		startCheckDeviceThread();
		tv_dev_video_file_download.setBackgroundColor(getResources().getColor(
				R.color.black));
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clearing the flag makes a running DownNetFile loop end after its current read.
		mApplication.isDownLoading = false;
		stopCheckDeviceThread();
		if (mDialogStyle != null) {
			mDialogStyle.cancel();
			mDialogStyle = null;
		}
		stopCloseServiceThread();
		// Drops progress and result messages queued so far, so they do not reach views of the
		// destroyed activity.
		mHandler.removeCallbacksAndMessages(null);
	}

	/***************************************************************************************
	 * 进度条显示 下载文件
	 **************************************************************************************/
	private TextView tv_progress_num;
	ProgressBar mProgressBar;

	/**
	 * Runs on the UI thread before the download worker starts, so mProgressBar and tv_progress_num
	 * exist by the time the first progress message arrives. Both the back key and the cancel text
	 * clear isDownLoading. The worker then stops after its current read and posts message 3, which
	 * cancels the dialog and removes the partial file.
	 */
	private void initDownLoadProgressDialog() {
		View contentView = getLayoutInflater().inflate(
				R.layout.progress_dialog_confirm, null);
		mDialogStyle = new DialogStyle(this, 0, 0, contentView, R.style.dialog1);
		mDialogStyle.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				switch (keyCode) {
				case KeyEvent.KEYCODE_BACK: // 按返回键时
					mApplication.isDownLoading = false;
					break;
				}
				// Returning false leaves the back key to the dialog's own handling, so the dialog
				// still closes.
				return false;
			}
		});
		mProgressBar = (ProgressBar) mDialogStyle
				.findViewById(R.id.mProgressBar);
		// The maximum of 100 matches the whole-number percent computed in mHandler's progress
		// case.
		mProgressBar.setMax(100);

		TextView tv_cancel = (TextView) mDialogStyle
				.findViewById(R.id.tv_cancel);
		tv_cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				mApplication.isDownLoading = false;
				mDialogStyle.dismiss();
			}
		});

		TextView tv_message = (TextView) mDialogStyle
				.findViewById(R.id.tv_message);
		tv_message.setText(getString(R.string.downloading_video_mobile_phones));

		tv_progress_num = (TextView) mDialogStyle
				.findViewById(R.id.tv_progress_num);
		// The percent text stays hidden until the first progress message makes it visible.
		tv_progress_num.setVisibility(View.GONE);
		mDialogStyle.show();
	}

	/***************************************************************************************
	 * 关闭设备网络线程
	 **************************************************************************************/
	private void startCloseServiceThread() {
		// The null check keeps a single repeat-send thread per download. The flag is set before
		// start so the run loop is entered at all.
		if (mCloseDeviceServiceThread == null) {
			mCloseDeviceServiceThread = new CloseDeviceServiceThread();
			mCloseDeviceServiceThread.startCloseDeviceServiceThread();
			mCloseDeviceServiceThread.start();
		}
	}

	private void stopCloseServiceThread() {
		if (mCloseDeviceServiceThread != null) {
			mCloseDeviceServiceThread.stopCloseDeviceServiceThread();
			mCloseDeviceServiceThread = null;
		}
	}

	/**
	 * Repeats one cycle while its flag is set: send NET_CLOSE_DEVICE_SERVICE, wait 200 ms, read
	 * the reply for the same command, then wait 5 seconds. After stopCloseDeviceServiceThread, the
	 * loop ends at its next test, so one cycle of up to about 5.2 seconds may still finish.
	 */
	private class CloseDeviceServiceThread extends Thread {
		private boolean isRuning;

		/**
		 * Must be called before start(). Otherwise run sees false and returns at once.
		 */
		public void startCloseDeviceServiceThread() {
			isRuning = true;
		}

		public void stopCloseDeviceServiceThread() {
			isRuning = false;
		}

		@Override
		public void run() {
			while (isRuning) {
				mAvapIs.avSendIOCtrl(0, mAvapIs.NET_CLOSE_DEVICE_SERVICE, "", 0);
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				mAvapIs.avRecvIOCtrl(0, mAvapIs.NET_CLOSE_DEVICE_SERVICE);
				try {
					Thread.sleep(5000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Sleeps in one-second steps until stopCheckDeviceState clears its flag. It is started from
	 * onResume and stopped in onDestroy.
	 */
	class CheckDeviceState extends Thread {
		private boolean isRuning;

		public void startCheckDeviceState() {
			isRuning = true;
		}

		public void stopCheckDeviceState() {
			isRuning = false;
		}

		@Override
		public void run() {
			while (isRuning) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

	}

	public void isShowDownLoadWidget(boolean IsShow) {
		tv_dev_video_file_download.setVisibility(IsShow ? View.VISIBLE
				: View.GONE);
	}

	/**
	 * Sets the mark on every item of the given list and then redraws through the adapter. The
	 * adapter may be null because the emergency adapter exists only after that tab's first
	 * successful load.
	 */
	public void isAllSelect(boolean IsSelect, LinkedList<GridItem> items,
			FileListAdapter mGroupGridAdapter) {
		for (int i = 0; i < items.size(); i++) {
			items.get(i).setSelect(IsSelect);
		}
		if (mGroupGridAdapter != null)
			mGroupGridAdapter.notifyDataSetChanged();
	}

	/**
	 * Progress dialog, non-null while a download dialog exists. mHandler's success and stop cases
	 * and onDestroy dismiss it and null it.
	 */
	DialogStyle mDialogStyle = null;

	/**
	 * Builds a thumbnail for a downloaded video. It grabs a frame, writes it as name.dat.temp in
	 * the video cache directory, and re-decodes that file downsampled through
	 * compressImageFromFile. The result is written to name.dat and the temp file is deleted. For
	 * example, /v/clip.mp4 gives cache/clip.dat.temp and then cache/clip.dat.
	 */
	private class GetVideoThumbnailThread extends Thread {
		String filePath = "";
		String picName = "";

		GetVideoThumbnailThread(String filePath) {
			this.filePath = filePath;
		}

		@Override
		public void run() {
			super.run();
			MediaMetadataRetriever media = new MediaMetadataRetriever();
			Bitmap bitmap = null;
			try {
				media.setDataSource(filePath);
				// getFrameAtTime returns null when no frame can be taken, and that case only logs
				// below.
				bitmap = media.getFrameAtTime();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				Logger.e(TAG, "IllegalArgumentException");
			} catch (RuntimeException e) {
				e.printStackTrace();
				Logger.e(TAG, "RuntimeException");
			} finally {
				try {
					media.release();
				} catch (IOException | RuntimeException e) {
					e.printStackTrace();
					Logger.e(TAG, "RuntimeException");
				}
			}
			if (bitmap != null) {
				picName = mApplication.getVidCacheDir()
						+ "/"
						+ filePath.substring(filePath.lastIndexOf('/') + 1,
								filePath.indexOf('.')) + ".dat.temp";
				File file = new File(picName);
				OutputStream outStream = null;
				FileOutputStream out = null;
				try {
					outStream = new FileOutputStream(file);
					// PNG is lossless, so the quality argument 0 has no effect on the output.
					bitmap.compress(Bitmap.CompressFormat.PNG, 0, outStream);
					outStream.flush();
					outStream.close();
					// 对缩略图压缩处理
					File f = new File(picName.substring(0,
							picName.lastIndexOf(".")));
					// f is picName without its last extension, for example clip.dat from
					// clip.dat.temp.
					out = new FileOutputStream(f);
					compressImageFromFile(picName).compress(
							Bitmap.CompressFormat.PNG, 0, out);
					out.flush();
					out.close();
					File mFile = new File(picName);
					if (!mFile.delete()) {
						Logger.e(TAG, "删除缩略图失败");
					}
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					// Also when writing or decoding fails partway.
					try {
						if (outStream != null) outStream.close();
						if (out != null) out.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			} else {
				Logger.e(TAG, "Bitmap is null ");
			}

		}

	}

	/** 第一次获取回看视频 并且有 底部刷新 属性 */
	private class GetCameraLoopVideoTask extends
			AsyncTask<Void, Void, String> {
		/**
		 * Runs on the UI thread before the request, so the wait animation covers the whole load.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			startWaitAnimation();
		}

		@Override
		protected String doInBackground(Void... params) {
			try {
				Logger.e(TAG, "第一次获取循环录像   doInBackground  休眠一秒");
				Thread.sleep(1000);
				Logger.e(TAG, "第一次获取循环录像   doInBackground  休眠一秒后");
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if (mAvapIs != null) {
				// Sends page mPages once, then reads up to four times with 200 ms before each
				// read. It returns the first reply containing "mp4", or else the last reply read,
				// which may be null or empty.
				mAvapIs.avSendIOCtrl(0, mAvapIs.FILE_LIST, mPages + "", 0);
				String result = "";
				for (int j = 0; j <= 3; j++) {
					sleeps(200);
					result = mAvapIs.avRecvIOCtrl(0, mAvapIs.FILE_LIST);
					Logger.e(TAG, "第一次获取循环录像   doInBackground  result:"+result);
					if ((result != null && result.contains("mp4")) || j > 3) {
						return result;
					}
				}
				return result;
			}
			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			Logger.e(TAG, "第一次获取循环录像   onPostExecute  result:"+result);
			// Entries come first, separated by ";", and the first piece containing ":" carries the
			// counts. Example: "a.mp4;b.mp4;n:3:10" splits on ":" into ["a.mp4;b.mp4;n", "3",
			// "10"], giving current 3 and total 10. It splits on ";" into three pieces, and the
			// loop stops at the third.
			if (result != null && !result.equals("") && result.contains("mp4")) {
				String[] recvs = result.split(":");
				// A missing or non-numeric field keeps the earlier value instead of failing.
				mCurrentNum = parseReplyNumber(recvs, 1, mCurrentNum);
				mTotalNum = parseReplyNumber(recvs, 2, mTotalNum);
				String[] fileUrls = result.split(";");
				int i = 0;

				while ((i < fileUrls.length) && (!fileUrls[i].contains(":"))) {

					GridItem item = getVideoGridItemByUrl(fileUrls[i]);
					// Entries that getVideoGridItemByUrl cannot parse come back null and are
					// skipped.
					if (item != null)
						items.add(item);

					i++;
				}
				// Walks the whole list, not only new items. Example with section at 1 and dates
				// D1, D1, D2: the items get sections 1, 1, 2, and section ends at 3.
				ListIterator<GridItem> listIterator = items.listIterator();
				while (listIterator.hasNext()) {
					// 设置区块号
					GridItem item1 = listIterator.next();
					String date = item1.getDate();
					if (!sectionMap.containsKey(date)) {
						item1.setSection(section);
						sectionMap.put(date, section);
						section++;
					} else {
						item1.setSection(sectionMap.get(date));
					}
				}
				// The adapter is created only here on first load. Later refreshes change the same
				// list and call notifyDataSetChanged on this adapter.
				mGroupGridAdapter = new FileListAdapter(
						CameraFileListActivity.this, items, screenWidth,
						screenHeight, mLoopGridView);
				mLoopGridView.setAdapter(mGroupGridAdapter);
				// The application always holds whichever tab's list was loaded or refreshed last.
				mApplication.setGridItems(items);
				stopWaitAnimation();
			} else {
				stopWaitAnimation();
				// The empty state stays visible until a tab change finds items in that tab.
				ShowNotAvailable(true);
				Toast.makeText(CameraFileListActivity.this,
						getString(R.string.temporarily_no_data),
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/** 第一次获取Gsensor视频 并且有 底部刷新 属性 */
	private class GetCameraGsensorVideoTask extends
			AsyncTask<Void, Void, String> {
		/**
		 * Unlike the loop task, this one waits no extra second before the request.
		 */
		@Override
		protected void onPreExecute() {
			startWaitAnimation();
		}

		@Override
		protected String doInBackground(Void... params) {
			if (mAvapIs != null) {
				// Same polling as the loop task: up to four reads, 200 ms apart. A reply counts
				// only if it contains both "event_rec" and "mp4".
				mAvapIs.avSendIOCtrl(0, mAvapIs.GSENSOR_VIDEO_FILE,
						mGsensorPages + "", 0);
				String result = "";
				for (int i = 0; i <= 3; i++) {
					sleeps(200);
					result = mAvapIs.avRecvIOCtrl(0, mAvapIs.GSENSOR_VIDEO_FILE);
					Logger.e(TAG," Gsensor File List:" + result);
					if ((result != null && result.contains("event_rec") && result
							.contains("mp4")) || i > 3) {
						return result;
					}
				}
				return result;
			}
			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// A null reply and a reply lacking either marker both show the empty state. The wait
			// animation is stopped in every case.
			if (result != null) {
				if (result.contains("event_rec") && result.contains("mp4")) {
					String[] recvs = result.split(":");
					mGsensorCurrentNum = parseReplyNumber(recvs, 1, mGsensorCurrentNum);
					mGsensorTotalNum = parseReplyNumber(recvs, 2, mGsensorTotalNum);
					String[] fileUrls = result.split(";");
					int i = 0;

					while ((i < fileUrls.length) && (!fileUrls[i].contains(":"))) {

						GridItem item = getVideoGridItemByUrl(fileUrls[i]);
						if (item != null)
							mGsensorGridItems.add(item);

						i++;
					}
					ListIterator<GridItem> listIterator = mGsensorGridItems
							.listIterator();
					while (listIterator.hasNext()) {
						// 设置区块号
						GridItem item1 = listIterator.next();
						String date = item1.getDate();
						if (!sectionGsensorMap.containsKey(date)) {
							item1.setSection(gsensor_section);
							sectionGsensorMap.put(date, gsensor_section);
							gsensor_section++;
						} else {
							item1.setSection(sectionGsensorMap.get(date));
						}
					}
					mGsensorGroupGridAdapter = new FileListAdapter(
							CameraFileListActivity.this, mGsensorGridItems,
							screenWidth, screenHeight, mGsensorGiedView);
					mGsensorGiedView.setAdapter(mGsensorGroupGridAdapter);
					mApplication.setGridItems(mGsensorGridItems);
				} else {
					ShowNotAvailable(true);
				}
			} else {
				ShowNotAvailable(true);
			}
			stopWaitAnimation();
		}
	}

	@Override
	public void onHeaderClick(AdapterView<?> parent, View view, long row_id) {
	}

	/********************** 视频文件下载 ***************************/
	private class DownVideoFileEvent implements View.OnClickListener {
		/**
		 * Acts only when an item is marked. After confirmation it refuses while isDownLoading is
		 * set. Otherwise it starts the repeat-send thread and the progress dialog on the UI
		 * thread, then downloads on a new worker thread.
		 */
		@Override
		public void onClick(View v) {
			if (isSelect) {
				mApplication.ShowMessageDialog(CameraFileListActivity.this,
								getString(R.string.mine_prompt),
								getString(R.string.whether_download),
								getString(R.string.confirm),
								getString(R.string.cancel),
								new BaseApplication.MessageCallBack() {

									@Override
									public void onMessageCallBackOK() {
										if (mApplication.isDownLoading) {
											Toast.makeText(
													CameraFileListActivity.this,
													getString(R.string.testing_have_files_download),
													Toast.LENGTH_SHORT).show();
											return;
										}

										startCloseServiceThread();
										initDownLoadProgressDialog();

										new Thread(new Runnable() {
											@Override
											public void run() {

												// Sets the application's download state through its
												// setter. The isDownLoading field itself is set
												// inside DownNetFile once the connection is open.
												mApplication.setIsDownLoad(true);
												VideoType = mApplication
														.getVideoType();
												// The type was set by the last tab change: 0 reads
												// items at SelectIndex and 1 reads mGsensorGridItems
												// at GsensorSelectIndex.
												if (VideoType == 0) { // 回看
													String Url = items.get(
															SelectIndex)
															.getDownVideoURL();
													DownNetFile(Url);
												} else if (VideoType == 1) { // 紧急
													String Url = mGsensorGridItems
															.get(GsensorSelectIndex)
															.getDownVideoURL();
													DownNetFile(Url);
												}
											}

										}).start();

									}

									@Override
									public void onMessageCallBackNO() {

									}
								});
			} else {
				Toast.makeText(CameraFileListActivity.this,
						getString(R.string.please_select_file),
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/************************** 视频文件勾选 *****************************/
	private class VideoFileSelectEvent implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Toggles selection mode for the current tab and does nothing when that tab's list is
			// empty. Leaving the mode clears every mark, resets isSelect and hides the download
			// button.
			switch (tabHost.getCurrentTab()) {
			case 0:
				if (items == null || items.size() == 0) {
					return;
				}
				if (!isEditorMode) {
					isShowDownLoadWidget(true);
					tv_dev_video_file_select.setText(getString(R.string.mine_cancel));
					isEditorMode = true;
				} else {
					isAllSelect(false, items, mGroupGridAdapter);
					tv_dev_video_file_select.setText(getString(R.string.mine_select));
					isEditorMode = false;
					isSelect = false;
					isShowDownLoadWidget(false);
				}
				break;
			case 1:
				if (mGsensorGridItems == null || mGsensorGridItems.size() == 0) {
					return;
				}
				if (!isEditorMode) {
					isShowDownLoadWidget(true);
					tv_dev_video_file_select.setText(getString(R.string.mine_cancel));
					isEditorMode = true;
				} else {
					isAllSelect(false, mGsensorGridItems, mGsensorGroupGridAdapter);
					tv_dev_video_file_select.setText(getString(R.string.mine_select));
					isEditorMode = false;
					isSelect = false;
					isShowDownLoadWidget(false);
				}
				break;
			}

		}
	}

	/********************** 返回键 ***********************/
	private class CameraFileListEvent implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			first_in = true;
			finish();
		}
	}

	/** 回看视频网格 视频点击事件 */
	private class LoopGridViewItemEvent implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The index is recorded on every tap, in selection mode or not.
			SelectIndex = position;
			FileListAdapter.ViewHolder holder = (FileListAdapter.ViewHolder) view.getTag();
			// At most one item is marked at a time: any earlier mark is cleared before the tapped
			// one is handled, by the mark it had before.
			boolean marked = items.get(position).getSelect();
			if (isSelect)
				isAllSelect(false, items, mGroupGridAdapter);
			if (isEditorMode) {
				if (marked) {
					// Only the tapped cell is updated directly. Other cells lose their marks
					// through notifyDataSetChanged in isAllSelect. Example: item 2 is marked and
					// item 5 is tapped; the marks clear, item 5 was unmarked, so it becomes marked
					// and isSelect is true. Tapping 5 again unmarks it and sets isSelect false.
					holder.mIcon.setColorFilter(null);
					holder.iv_icon_select.setVisibility(View.GONE);
					items.get(position).setSelect(false);
					isSelect = false;
				} else {
					holder.mIcon.setColorFilter(Color.parseColor("#77000000"));
					holder.iv_icon_select.setVisibility(View.VISIBLE);
					items.get(position).setSelect(true);
					isSelect = true;
				}
			} else {
				// While BaseApplication.CLOSE_FILE is set, taps outside selection mode open
				// nothing.
				if (BaseApplication.CLOSE_FILE)
					return;
				first_in = true;
				mApplication.setVideoType(0); // 回看
				String videoUrl = items.get(position).getVideoPath();
				String title = items.get(position).getName();
				Intent intent = new Intent(CameraFileListActivity.this,
						LiveBackPlayActivity.class);
				// The player receives the position and the device-relative path of the entry.
				intent.putExtra("position", position);
				intent.putExtra("path", items.get(position).getVideoPath());
				startActivity(intent);
			}

		}
	}

	/** 紧急视频网格 视频点击事件 */
	private class GsensorGridViewItemEvent implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Same marking and playback rules as the loop grid, applied to mGsensorGridItems and
			// GsensorSelectIndex.
			FileListAdapter.ViewHolder holder = (FileListAdapter.ViewHolder) view.getTag();
			boolean marked = mGsensorGridItems.get(position).getSelect();
			if (isSelect)
				isAllSelect(false, mGsensorGridItems, mGsensorGroupGridAdapter);
			GsensorSelectIndex = position;
			if (isEditorMode) {
				if (marked) {
					holder.mIcon.setColorFilter(null);
					holder.iv_icon_select.setVisibility(View.GONE);
					mGsensorGridItems.get(position).setSelect(false);
					isSelect = false;
				} else {
					holder.mIcon.setColorFilter(Color.parseColor("#77000000"));
					holder.iv_icon_select.setVisibility(View.VISIBLE);
					mGsensorGridItems.get(position).setSelect(true);
					isSelect = true;
				}
			} else {
				if (BaseApplication.CLOSE_FILE)
					return;
				first_in = true;
				mApplication.setVideoType(1);// 紧急
				String videoUrl = mGsensorGridItems.get(position)
						.getDownVideoURL();
				String title = mGsensorGridItems.get(position).getName();
				Intent intent = new Intent(CameraFileListActivity.this,
						LiveBackPlayActivity.class);
				intent.putExtra("position", position);
				intent.putExtra("path", mGsensorGridItems.get(position)
						.getVideoPath());
				startActivity(intent);
			}
		}
	}

	/**
	 * Formats a length in milliseconds as minutes and seconds. For example, 100000 gives "01:40".
	 * Hours are not shown, so 3700000 also gives "01:40".
	 */
	@SuppressLint("SimpleDateFormat")
	private String getVideoTime(long msecond) {
		SimpleDateFormat formatter = new SimpleDateFormat("mm:ss");
		// A length, not a time of day, so the phone's zone must not shift it.
		formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
		String date = formatter.format(msecond);
		return date;
	}

	/**
	 * Derives a length from the file name. The text between the first "_" after index 0 and the
	 * first "." holds two stamps joined by "_". In each stamp, characters 10 and 11 are minutes
	 * and the rest from 12 are seconds, which matches a 14-character stamp. The result is in
	 * milliseconds. A name that does not fit throws, and getVideoGridItemByUrl catches that.
	 */
	protected int getVideoTotalTime(String path) {
		int second = 0;
		path = path.substring(path.lastIndexOf("/") + 1, path.length()); // 取文件名
		String s = path.substring(path.indexOf('_', 1) + 1,
				path.indexOf("."));
		String[] time = s.split("_");
		int min_S = Integer.parseInt(time[0].substring(10,
				time[0].length() - 2));
		int second_S = Integer.parseInt(time[0].substring(12,
				time[0].length()));
		int min_D = Integer.parseInt(time[1].substring(10,
				time[1].length() - 2));
		int second_D = Integer.parseInt(time[1].substring(12,
				time[1].length()));
		// Borrowing across the minute and the hour. Example: start 58:50, end 01:10 gives seconds
		// 70 and minutes 0, then minutes 60. That is (60-58)*60 + (70-50) = 140 s.
		if (second_D < second_S) {
			second_D += 60;
			min_D -= 1;
		}
		if (min_D < min_S) {
			min_D += 60;
		}
		// Example: stamps ending 0530 and 0710 give seconds 70 and minute 6. That is (6-5)*60 + 40
		// = 100 s, or 100000 ms.
		second = ((min_D - min_S) * 60 + (second_D - second_S)) * 1000;
		return second;
	}

	/**
	 * Pull-up loads the next page of the current tab after a 300 ms delay. The counters are
	 * checked on the UI thread, and the request runs on a worker thread.
	 */
	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		// 判断当前选项卡
		if (tabHost.getCurrentTab() == 0) {
			mPages += 1;
			// View.postDelayed runs this on the UI thread. The requests and their 200 ms waits run
			// on a worker thread, and what they bring is shown on the UI thread.
			mLoopPullToRefreshView.postDelayed(new Runnable() {
				@Override
				public void run() {
					// When every file is already listed, the footer closes without a request.
					if (mCurrentNum >= mTotalNum) {
						mLoopPullToRefreshView.onFooterRefreshComplete();

						return;
					}
					new Thread() {
						@Override
						public void run() {
							// Up to four attempts, each resending the page request, waiting 200 ms
							// and reading once. The first reply containing "mp4" is shown and the
							// thread returns. After the fourth miss only the footer is closed.
							for (int i = 0; i < 4; i++) {
								mAvapIs.avSendIOCtrl(0, mAvapIs.FILE_LIST, mPages + "",
										0);
								try {
									Thread.sleep(200);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								String result = mAvapIs.avRecvIOCtrl(0,
										mAvapIs.FILE_LIST);
								if (result != null && !result.equals("")
										&& result.contains("mp4")) {
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											String[] recvs = result.split(":");
											// Here field 1 is added to the running count, while
											// the first load assigns it. Total is replaced.
											// Example: current 20 and a reply field of 20 give 40;
											// once that reaches the total, further pulls stop
											// early.
											mCurrentNum += parseReplyNumber(recvs, 1, 0);
											mTotalNum = parseReplyNumber(recvs, 2, mTotalNum);
											String[] fileUrls = result.split(";");
											int j = 0;

											while ((j < fileUrls.length)
													&& (!fileUrls[j].contains(":"))) {

												GridItem item = getVideoGridItemByUrl(fileUrls[j]);
												// Next-page entries go to the end of the list, after
												// the items already shown.
												if (item != null)
													items.add(item);
												j++;
											}
											ListIterator<GridItem> listIterator = items
													.listIterator();
											while (listIterator.hasNext()) {
												// 设置区块号
												GridItem item = listIterator.next();
												String ss = item.getDate();
												if (!sectionMap.containsKey(ss)) {
													item.setSection(section);
													sectionMap.put(ss, section);
													section++;
												} else {
													item.setSection(sectionMap.get(ss));
												}
											}
											mGroupGridAdapter.notifyDataSetChanged();
											mLoopPullToRefreshView.onFooterRefreshComplete();
											// 添加到公共类中
											mApplication.setGridItems(items);
										}
									});
									return;
								} else if (i == 3) {
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											mLoopPullToRefreshView.onFooterRefreshComplete();
										}
									});
								}
							}
						}
					}.start();
				}
			}, 300);
		} else if (tabHost.getCurrentTab() == 1) {
			// The emergency tab also raises its page before the delayed check.
			mGsensorPages += 1;
			mGsensorPullToRefreshView.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (mGsensorCurrentNum >= mGsensorTotalNum) {
						mGsensorPullToRefreshView.onFooterRefreshComplete();
						return;
					}
					new Thread() {
						@Override
						public void run() {
							// Only two attempts here. The footer closes after the second miss,
							// whether the reply was null or lacked the markers.
							for (int i = 0; i < 2; i++) {
								mAvapIs.avSendIOCtrl(0, mAvapIs.GSENSOR_VIDEO_FILE,
										mGsensorPages + "", 0);
								try {
									Thread.sleep(200);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								String result = mAvapIs.avRecvIOCtrl(0,
										mAvapIs.GSENSOR_VIDEO_FILE);
								if (result != null) {
									if (result.contains("event_rec")
											&& result.contains("mp4")) {
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												String[] recvs = result.split(":");
												// Unlike the loop tab, both counts are assigned from
												// the reply, not added.
												mGsensorCurrentNum = parseReplyNumber(recvs, 1,
														mGsensorCurrentNum);
												mGsensorTotalNum = parseReplyNumber(recvs, 2,
														mGsensorTotalNum);
												String[] fileUrls = result.split(";");
												int j = 0;

												while ((j < fileUrls.length)
														&& (!fileUrls[j].contains(":"))) {

													GridItem item = getVideoGridItemByUrl(fileUrls[j]);
													if (item != null)
														mGsensorGridItems.add(item);
													j++;
												}
												ListIterator<GridItem> listIterator = mGsensorGridItems
														.listIterator();
												while (listIterator.hasNext()) {
													// 设置区块号
													GridItem item = listIterator.next();
													String ss = item.getDate();
													if (!sectionGsensorMap.containsKey(ss)) {
														item.setSection(gsensor_section);
														sectionGsensorMap
																.put(ss, gsensor_section);
														gsensor_section++;
													} else {
														item.setSection(sectionGsensorMap
																.get(ss));
													}
												}
												mGsensorGroupGridAdapter.notifyDataSetChanged();
												mGsensorPullToRefreshView
														.onFooterRefreshComplete();
												mApplication.setGridItems(mGsensorGridItems);
											}
										});
										return;
									} else if (i == 1) {
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												mGsensorPullToRefreshView
														.onFooterRefreshComplete();
											}
										});
									}
								} else if (i == 1) {
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											mGsensorPullToRefreshView.onFooterRefreshComplete();
										}
									});
								}
							}
						}
					}.start();
				}
			}, 300);
		}
	}

	/**
	 * Pull-down asks the device for entries newer than the first item, sending that item's
	 * end-time text as the argument. An empty list, or a first item without an end time, ends at
	 * once with a toast.
	 */
	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		// 判断当前选项卡
		if (tabHost.getCurrentTab() == 0) {
			mLoopPullToRefreshView.postDelayed(new Runnable() {
				@Override
				public void run() {
					String first_item_name = items.isEmpty() ? null : items
							.getFirst().getEndTime();
					Logger.e(TAG, "First Name:" + first_item_name);
					if (first_item_name == null
							|| first_item_name.equals("")) {
						Toast.makeText(CameraFileListActivity.this,
								getString(R.string.refresh_the_abnormal),
								Toast.LENGTH_SHORT).show();
						mLoopPullToRefreshView.onHeaderRefreshComplete();
						return;
					}
					new Thread() {
						@Override
						public void run() {
							// After the request, replies are polled 200 ms apart. A null reply
							// closes the header at once. At most five reads happen, because the
							// fifth miss (i == 4) reports failure and returns.
							mAvapIs.avSendIOCtrl(0, mAvapIs.NET_FILE_LIST_REFRESH,
									first_item_name, 0);
							if (mAvapIs != null) {
								for (int i = 0; i <= 5; i++) {
									sleeps(200);
									String result = mAvapIs.avRecvIOCtrl(0,
											mAvapIs.NET_FILE_LIST_REFRESH);
									if (result == null) {
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												mLoopPullToRefreshView.onHeaderRefreshComplete();
											}
										});
										return;
									}
									Logger.e(TAG, "FileLisRefresh = " + result);
									if (result != null && !result.equals("")
											&& result.contains("mp4")) {
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												int new_file_size = parseReplyNumber(
														result.split(":"), 2, 0);
												String[] fileUrls = result.split(";");
												// Exactly two pieces means only a leading piece and
												// the count piece came back, so there are no new
												// entries.
												if (fileUrls.length == 2) {
													Toast.makeText(
															CameraFileListActivity.this,
															getString(R.string.temporarily_no_data),
															Toast.LENGTH_SHORT).show();
													mLoopPullToRefreshView
															.onHeaderRefreshComplete();
													return;
												}
												int j = 0;
												while ((j < fileUrls.length)
														&& (!fileUrls[j].contains(":"))) {
													// Piece 0 is never added. Each later piece is pushed
													// with addFirst, so new entries go before the old
													// ones in reverse of reply order. Example: pieces
													// [p0, a, b, counts] give b, a, then the old items.
													if (j != 0) {
														GridItem item = getVideoGridItemByUrl(fileUrls[j]);
														if (item != null)
															items.addFirst(item);

													}
													j++;
												}
												// New dates get the next, higher section numbers
												// even though their items now sit first in the list.
												ListIterator<GridItem> listIterator = items
														.listIterator();
												while (listIterator.hasNext()) {
													// 设置区块号
													GridItem item = listIterator.next();
													String ss = item.getDate();
													if (!sectionMap.containsKey(ss)) {
														item.setSection(section);
														sectionMap.put(ss, section);
														section++;
													} else {
														item.setSection(sectionMap.get(ss));
													}
												}
												mGroupGridAdapter.notifyDataSetChanged();
												mApplication.setGridItems(items);
												mLoopPullToRefreshView.onHeaderRefreshComplete();
											}
										});
										return;
									} else if (i == 4) {
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												Toast.makeText(
														CameraFileListActivity.this,
														getString(R.string.failure),
														Toast.LENGTH_SHORT).show();
												mLoopPullToRefreshView.onHeaderRefreshComplete();
											}
										});
										return;
									}
								}

							}
						}
					}.start();

				}
			}, 300);
		} else if (tabHost.getCurrentTab() == 1) {
			mGsensorPullToRefreshView.postDelayed(new Runnable() {
				@Override
				public void run() {
					String first_item_name = mGsensorGridItems.isEmpty() ? null
							: mGsensorGridItems.getFirst().getEndTime();
					Logger.e(TAG, "Gsensor First Name:" + first_item_name);
					if (first_item_name == null
							|| first_item_name.equals("")) {
						Toast.makeText(CameraFileListActivity.this,
								getString(R.string.refresh_the_abnormal),
								Toast.LENGTH_SHORT).show();
						mGsensorPullToRefreshView.onHeaderRefreshComplete();
						return;
					}
					new Thread() {
						@Override
						public void run() {
							// Emergency refresh uses its own command, with the same argument and
							// the same parsing as the loop tab.
							mAvapIs.avSendIOCtrl(0, mAvapIs.NET_LOCK_FIST_REFRESH,
									first_item_name, 0);

							if (mAvapIs != null) {
								// Null replies do not end this loop early. The fifth miss reports
								// failure.
								for (int j = 0; j <= 5; j++) {
									sleeps(200);
									String result = mAvapIs.avRecvIOCtrl(0,
											mAvapIs.NET_LOCK_FIST_REFRESH);
									Logger.e(TAG, "File List Refresh = " + result);
									if (result != null && !result.equals("")
											&& result.contains("mp4")) {
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												int new_file_size = parseReplyNumber(
														result.split(":"), 2, 0);
												String[] fileUrls = result.split(";");
												if (fileUrls.length == 2) {
													Toast.makeText(
															CameraFileListActivity.this,
															getString(R.string.temporarily_no_data),
															Toast.LENGTH_SHORT).show();
													mGsensorPullToRefreshView
															.onHeaderRefreshComplete();
													return;
												}
												int i = 0;
												while ((i < fileUrls.length)
														&& (!fileUrls[i].contains(":"))) {
													if (i != 0) {
														GridItem item = getVideoGridItemByUrl(fileUrls[i]);
														if (item != null)
															mGsensorGridItems.addFirst(item);
													}
													i++;
												}
												ListIterator<GridItem> listIterator = mGsensorGridItems
														.listIterator();
												while (listIterator.hasNext()) {
													// 设置区块号
													GridItem item = listIterator.next();
													String ss = item.getDate();
													if (!sectionGsensorMap.containsKey(ss)) {
														item.setSection(gsensor_section);
														sectionGsensorMap
																.put(ss, gsensor_section);
														gsensor_section++;
													} else {
														item.setSection(sectionGsensorMap
																.get(ss));
													}
												}
												mGsensorGroupGridAdapter.notifyDataSetChanged();
												mApplication.setGridItems(mGsensorGridItems);
												mGsensorPullToRefreshView
														.onHeaderRefreshComplete();
											}
										});
										break;
									} else if (j == 4) {
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												Toast.makeText(
														CameraFileListActivity.this,
														getString(R.string.failure),
														Toast.LENGTH_SHORT).show();
												mGsensorPullToRefreshView
														.onHeaderRefreshComplete();
											}
										});
										break;
									}

								}
							}
							// The loop exits by break, so this completion also follows the success
							// and failure branches.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									mGsensorPullToRefreshView.onHeaderRefreshComplete();
								}
							});
						}
					}.start();
				}
			}, 300);
		}
	}

	/**
	 * Restyles the tabs, then sets the title and application video type for the selected tab. The
	 * empty state is hidden only when that tab has items and is otherwise left as it was.
	 * Selection mode ends with marks cleared in both lists.
	 */
	private class TabChangeListener implements TabHost.OnTabChangeListener {
		@Override
		public void onTabChanged(String tabId) {
			updateTabStyle(tabHost);
			switch (tabHost.getCurrentTab()) {
			case 0:
				setTitle(getString(R.string.camera_loop_video));
				mApplication.setVideoType(0); // 回看
				if (items.size() != 0) {
					ShowNotAvailable(false);
				}
				if (isEditorMode) {
					isAllSelect(false, items, mGroupGridAdapter);
					isAllSelect(false, mGsensorGridItems,
							mGsensorGroupGridAdapter);
					tv_dev_video_file_select.setText(getString(R.string.mine_select));
					isEditorMode = false;
					isSelect = false;
					isShowDownLoadWidget(false);
				}
				break;
			case 1:
				// The flag is cleared even if the request then finds nothing, so later visits
				// depend on pull refreshes.
				if (firstTime_gsensorTabClick) {
					mCameraGsensorVideoTask = new GetCameraGsensorVideoTask();
					mCameraGsensorVideoTask
							.executeOnExecutor(FULL_TASK_EXECUTOR);
					firstTime_gsensorTabClick = false;
					Logger.e(TAG, "第一次点击紧急视频，请求数据");
				}
				setTitle(getString(R.string.camera_emergency_video));
				mApplication.setVideoType(1); // 紧急
				if (mGsensorGridItems.size() != 0) {
					ShowNotAvailable(false);
				}

				if (isEditorMode) {
					isAllSelect(false, items, mGroupGridAdapter);
					isAllSelect(false, mGsensorGridItems,
							mGsensorGroupGridAdapter);
					tv_dev_video_file_select.setText(getString(R.string.mine_select));
					isEditorMode = false;
					isSelect = false;
					isShowDownLoadWidget(false);
				}
				break;
			}
		}
	}

	private void SetTextColor(int id, TextView tv) {
		ColorStateList colorList = getBaseContext().getResources()
				.getColorStateList(id);
		if (colorList != null) {
			tv.setTextColor(colorList);
		}
	}

	/**
	 * Each tab indicator must be a RelativeLayout whose title uses RelativeLayout.LayoutParams, or
	 * the casts throw ClassCastException. The selected tab's title turns green and the others
	 * gray.
	 */
	@SuppressWarnings("deprecation")
	private void updateTabStyle(TabHost tabHost) {
		TabWidget tabWidget = tabHost.getTabWidget();
		for (int i = 0; i < tabWidget.getChildCount(); i++) {
			// 去除选项卡背景
			((RelativeLayout) tabHost.getTabWidget().getChildAt(i))
					.setBackground(null);
			TextView tv = (TextView) tabWidget.getChildAt(i).findViewById(
					android.R.id.title);
			tv.setTextSize(15);
			// 去除下边滚动条
			tabWidget.setStripEnabled(false);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tv
					.getLayoutParams();
			// Passing 0 removes the bottom-alignment rule, and -1 is RelativeLayout.TRUE, so the
			// title is centred.
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
			params.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
			if (tabHost.getCurrentTab() == i) {// 选中
				tv.setTextColor(this.getResources().getColor(
						R.color.sm_text_green));
			} else {// 不选中
				tv.setTextColor(this.getResources().getColor(
						R.color.sm_text_gray));
			}
		}
	}

	/**
	 * Runs on a worker thread and reports only through mHandler: 1 after each written chunk, 2
	 * when the stream ends, 3 when the flag stops it, and 4 on any exception. Message 4 closes the
	 * activity.
	 */
	private void DownNetFile(String Url) {
		try {
			connection = new URL(Url).openConnection();
			int readtimeout = connection.getReadTimeout();
			if (readtimeout == 5) {
				Logger.d(TAG, "当前网络有问题");
				return;
			}
			// The staged file takes the last path segment of the URL as its name, through
			// getFileName.
			downUrl = pathName + getFileName(Url);
			inputStream = connection.getInputStream();
			outputStream = new FileOutputStream(downUrl);
			byte[] buffer = new byte[1024 * 4];
			// Read once before the loop, so progress is relative to the length the server
			// declared.
			FileLength = connection.getContentLength();
			mHandler.sendEmptyMessage(0);
			int downlength = 0;
			// The flag is set once before the loop and tested at the bottom of each pass. A clear
			// made during a read stops the loop with numread still non-negative, which leads to
			// message 3.
			mApplication.isDownLoading = true;
			do {
				numread = inputStream.read(buffer);
				downlength += numread;
				progress = (int) (((float) downlength / FileLength) * 100);
				if (numread != -1) {
					outputStream.write(buffer, 0, numread);
					DownFileLength += numread;
					mHandler.sendEmptyMessage(1);
				} else {
					mApplication.isDownLoading = false;
					break;
				}
			} while (mApplication.isDownLoading);
			if (numread < 0) {
				mHandler.sendEmptyMessage(2);
			} else {
				mHandler.sendEmptyMessage(3);
			}
			inputStream.close();
			outputStream.flush();
			outputStream.close();

		} catch (MalformedURLException e) {
			e.printStackTrace();
			Logger.e(TAG,"#########MalformedURLException###########"+e.toString());
			mHandler.sendEmptyMessage(4);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			Logger.e(TAG, "#########FileNotFoundException###########"+e.toString());
			mHandler.sendEmptyMessage(4);
		} catch (IOException e) {
			e.printStackTrace();
			mHandler.sendEmptyMessage(4);
			Logger.e(TAG,"#########IOException###########"+e.toString());
		} finally {
			// Also when a read or write fails partway.
			try {
				if (inputStream != null) inputStream.close();
				if (outputStream != null) outputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The handler is built while the activity is constructed on the main thread, so its messages
	 * run there and may touch views. Each case is keyed by msg.what.
	 */
	private Handler mHandler = new Handler() {
		public void dispatchMessage(Message msg) {
			switch (msg.what) {
			case 0:
				break;
			case 1:
				// The float division keeps the fraction before truncation. Example: 2599 of 10000
				// bytes gives 25.99, shown as 25%.
				int results = (int) (((float) DownFileLength / FileLength) * 100);
				mProgressBar.setProgress(results);
				tv_progress_num.setVisibility(View.VISIBLE);
				tv_progress_num.setText(results + "%");
				break;
			case 2:
				stopCloseServiceThread();
				Toast.makeText(CameraFileListActivity.this,
						getString(R.string.download_successful),
						Toast.LENGTH_SHORT).show();
				if (!downUrl.equals("") || downUrl != null) {
					// Moves the staged file into the directory for the captured video type and
					// keeps its name. Example: staging/clip.mp4 becomes the video directory's
					// /clip.mp4.
					String oldPath = downUrl;
					if (VideoType == 0) // 回看
						downUrl = mApplication.getVidDir()
								+ downUrl.substring(downUrl.lastIndexOf('/'));
					else if (VideoType == 1) // 紧急
						downUrl = mApplication.getLockDir()
								+ downUrl.substring(downUrl.lastIndexOf('/'));
					else
						downUrl = mApplication.getPicDir()
								+ downUrl.substring(downUrl.lastIndexOf('/'));
					File newFile = new File(oldPath);
					newFile.renameTo(new File(downUrl));
					// Records the thumbnail name for the new file, including the leading slash.
					// Example: "/clip.dat", the same name GetVideoThumbnailThread writes into the
					// cache directory.
					mConfig.setDownLoadNewVidFile(downUrl.substring(downUrl
							.lastIndexOf("/"), downUrl.lastIndexOf("."))
							+ ".dat");
				}

				if (mDialogStyle != null) {
					mDialogStyle.dismiss();
					mDialogStyle = null;
					DownFileLength = 0;
					FileLength = 0;
				}
				// Thumbnails are made only for video types, from the file at its new location.
				if (VideoType != 2)
					// 获取视频缩略图。
					new GetVideoThumbnailThread(downUrl).start();
				downUrl = "";
				break;
			case 3:
				stopCloseServiceThread();
				// isDownLoading is already false when message 3 arrives, so cleanDownLoadFile
				// deletes the partial staged file.
				cleanDownLoadFile();
				if (mDialogStyle != null) {
					mDialogStyle.cancel();
					mDialogStyle = null;
				}
				DownFileLength = 0;
				FileLength = 0;
				Toast.makeText(CameraFileListActivity.this,
						getString(R.string.download_stop), Toast.LENGTH_SHORT)
						.show();
				break;
			case 4:
				stopCloseServiceThread();
				Toast.makeText(CameraFileListActivity.this,
						getString(R.string.download_failure),
						Toast.LENGTH_SHORT).show();
				// Any download exception ends the activity after the toast.
				finish();
				break;
			case 5:
				isStartTimer = true;
				break;
			case 7:
				// Carries a raw emergency list reply in msg.obj and handles it the same way
				// GetCameraGsensorVideoTask.onPostExecute does.
				String result = (String) msg.obj;
				if (result != null) {
					if (result.contains("event_rec") && result.contains("mp4")) {
						String[] recvs = result.split(":");
						mGsensorCurrentNum = parseReplyNumber(recvs, 1,
								mGsensorCurrentNum);
						mGsensorTotalNum = parseReplyNumber(recvs, 2,
								mGsensorTotalNum);
						String[] fileUrls = result.split(";");
						int i = 0;
						while ((i < fileUrls.length)
								&& (!fileUrls[i].contains(":"))) {
							GridItem item = getVideoGridItemByUrl(fileUrls[i]);
							if (item != null)
								mGsensorGridItems.add(item);
							i++;
						}
						ListIterator<GridItem> listIterator = mGsensorGridItems
								.listIterator();
						while (listIterator.hasNext()) {
							// 设置区块号
							GridItem item = listIterator.next();
							String ss = item.getDate();
							if (!sectionGsensorMap.containsKey(ss)) {
								item.setSection(gsensor_section);
								sectionGsensorMap.put(ss, gsensor_section);
								gsensor_section++;
							} else {
								item.setSection(sectionGsensorMap.get(ss));
							}
						}
						mGsensorGroupGridAdapter = new FileListAdapter(
								CameraFileListActivity.this, mGsensorGridItems,
								screenWidth, screenHeight, mGsensorGiedView);
						mGsensorGiedView.setAdapter(mGsensorGroupGridAdapter);
						mApplication.setGridItems(mGsensorGridItems);
					} else {
						ShowNotAvailable(true);
					}
				} else {
					ShowNotAvailable(true);
				}
				stopWaitAnimation();
				break;
			case 6:
				Toast.makeText(CameraFileListActivity.this,
						getString(R.string.network_disconnected),
						Toast.LENGTH_SHORT).show();
				finish();
				break;
			}

		};
	};

	/**
	 * The first decode reads only the bounds. The second decodes with a sample size taken from the
	 * longer side against 480 wide or 800 high. Example: 1920x1080 gives 1920/480 = 4. 1080x1920
	 * gives (int) 2.4 = 2. A square image takes neither branch and keeps 1.
	 */
	private Bitmap compressImageFromFile(String srcPath) {
		BitmapFactory.Options newOpts = new BitmapFactory.Options();
		newOpts.inJustDecodeBounds = true;// 只读边,不读内容
		Bitmap bitmap = BitmapFactory.decodeFile(srcPath, newOpts);

		newOpts.inJustDecodeBounds = false;
		int w = newOpts.outWidth;
		int h = newOpts.outHeight;
		float hh = 800f;// 设置高度为800f
		float ww = 480f;// 设置宽度为480f
		// 缩放比.由于是固定比例缩放,只用高或者宽其中一个数据进行计算即可
		int be = 1;
		if (w > h && w > ww) {// 如果宽度大的话根据宽度固定大小缩放
			be = (int) (newOpts.outWidth / ww);
		} else if (w < h && h > hh) {// 如果高度高的话根据高度固定大小缩放
			be = (int) (newOpts.outHeight / hh);
		}
		if (be <= 0)
			be = 1;
		newOpts.inSampleSize = be;// 设置缩放比例
		newOpts.inPreferredConfig = Bitmap.Config.ARGB_8888;
		newOpts.inPurgeable = true;
		newOpts.inInputShareable = true;
		bitmap = BitmapFactory.decodeFile(srcPath, newOpts);// 重新读入图片
		return bitmap;
	}

	/**
	 * Skipped while a download runs, so the file being written is kept. The directory is created
	 * if missing, and each file listed in it is then deleted.
	 */
	private void cleanDownLoadFile() {
		if (!mApplication.isDownLoading) { // 没有正在下载时清理下载目录
			File dir = new File(mApplication.getDownLoadDir());
			if (!dir.exists())
				dir.mkdirs();
			File[] filepath = mApplication.getFileList(mApplication
					.getDownLoadDir());
			if (filepath != null && filepath.length > 0) {
				for (int i = 0; i < filepath.length; i++) {
					File f = new File(filepath[i].getPath());
					if (f.exists()) {
						f.delete();
					}
				}
			}
		}
	}

	/**
	 * Back clears the download flag, so a running download stops after its current read, and then
	 * closes the activity.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			first_in = true;
			mApplication.isDownLoading = false;
			finish();
			return false;
		default:
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Returns the text after the last '/' and falls back to "tmp" when that is blank. Example:
	 * ".../a/clip.mp4" gives "clip.mp4" and ".../a/" gives "tmp". With no '/', the whole string is
	 * returned.
	 */
	private String getFileName(String pathandname) {

		int start = pathandname.lastIndexOf('/');
		String name = pathandname.substring(start + 1);

		if ("".equals(name.trim())) {
			name = "tmp";
		}
		return name;
	}

	private void startCheckDeviceThread() {
		if (mCheckDeviceState == null) {
			mCheckDeviceState = new CheckDeviceState();
			mCheckDeviceState.startCheckDeviceState();
			mCheckDeviceState.start();
		}
	}

	private void stopCheckDeviceThread() {
		if (mCheckDeviceState != null) {
			mCheckDeviceState.stopCheckDeviceState();
			mCheckDeviceState = null;
		}
	}

	/**
	 * An interrupt is only printed, and the caller carries on as if the full time had passed.
	 */
	private void sleeps(long time) {
		try {
			Thread.sleep(time);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Any problem gives the fallback instead of an exception. Example with ["x", "3", "abc"]:
	 * index 1 gives 3, while index 2 and index 5 give the fallback.
	 */
	private int parseReplyNumber(String[] fields, int index, int fallback) {
		if (fields == null || index < 0 || index >= fields.length) {
			return fallback;
		}
		try {
			return Integer.parseInt(fields[index]);
		} catch (NumberFormatException e) {
			return fallback;
		}
	}

	/**
	 * The entry is a device-relative path. Any out-of-range substring or non-numeric stamp,
	 * including those inside getVideoTotalTime, returns null so callers skip the entry.
	 */
	private GridItem getVideoGridItemByUrl(String url) {
		GridItem videoGridItem = new GridItem();
		try {
			String fileName = url.substring(url.lastIndexOf("/") + 1, url.length()); // 取文件名
			String dateString = fileName.substring(fileName.indexOf("_") + 1,
					fileName.lastIndexOf("_")); // 取视频录制时间
			String endTime = fileName.substring(fileName.lastIndexOf("_") + 1,
					fileName.lastIndexOf("."));
			// Example name "R_00000000101500_00000000102000.mp4": the start stamp is the part
			// between the underscores, the end time is "00000000102000", and the length is 15:00
			// to 20:00, which gives "05:00".
			String duration = getVideoTime(getVideoTotalTime(url)); // 取视频总时间
			String DvIP = mConfig.getDevIp();
			// Both URLs swap the entry's extension and point at port 9000 of the device address
			// stored in DVConfig: .jpg for the thumbnail and .mp4 for the video.
			String videoDownUrl = "http://" + DvIP + ":9000/"
					+ url.substring(0, url.lastIndexOf(".")) + ".jpg";// 缩略图 URL
			String videoUrl = "http://" + DvIP + ":9000/"
					+ url.substring(0, url.lastIndexOf(".")) + ".mp4";// 文件 URL
			videoGridItem.setDuration(duration); // 设置 Item视频总时间
			videoGridItem.setIconURL(videoDownUrl); // 设置 Item视频缩略图
			videoGridItem.setDownVideoURL(videoUrl);
			videoGridItem.setVideoPath(url);
			// Fixed offsets in the start stamp: characters 0 to 8 are joined with the localized
			// year, month and day words into the section date. Characters 8 to 14 become H:M:S.
			String year = dateString.substring(0, 4);
			String month = dateString.substring(4, 6);
			String day = dateString.substring(6, 8);
			String date = year + getString(R.string.years) + month
					+ getString(R.string.month) + day + getString(R.string.day);
			String time = dateString.substring(8, 10) + ":"
					+ dateString.substring(10, 12) + ":"
					+ dateString.substring(12, 14);
			videoGridItem.setName(fileName);
			videoGridItem.setDate(date); // 设置 Item 视频文件创建时间(年月日)
			videoGridItem.setTime(time); // 设置 Item 视频文件创建时间(时分秒)
			videoGridItem.setEndTime(endTime); // 设置 Item 加载更多时最后一个视频文件参数
		} catch (IndexOutOfBoundsException e) {
			Logger.e(TAG, "Malformed file entry: " + url);
			return null;
		} catch (NumberFormatException e) {
			Logger.e(TAG, "Malformed file entry: " + url);
			return null;
		}
		return videoGridItem;
	}
}
