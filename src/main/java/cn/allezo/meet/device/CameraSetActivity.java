/*
 * Builds the camera settings screen as a sectioned list and turns row taps and toggle commands
 * into control requests sent to the device through the application's shared AVAPIs instance. Each
 * request runs on its own worker thread. The thread's constructor shows a shared progress dialog,
 * then its run method sends a command on channel 0, waits, reads the reply and posts a result code
 * to mHandler. The handler runs on the main thread, updates DVConfig and the adapter, shows a
 * toast and closes the dialog. Some rows instead open another screen or a dialog, and navigating
 * away finishes this activity.
 */
package cn.allezo.meet.device;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.allezo.camera.device.tool.AVAPIs;
import cn.allezo.meet.BaseApplication;
import cn.allezo.meet.R;
import cn.allezo.meet.activity.BaseActivity;
import cn.allezo.meet.device.adapter.CameraSetAdapter;
import cn.allezo.meet.device.data.DVConfig;
import cn.allezo.meet.device.util.SnapProgressDialog;
import cn.allezo.meet.utils.Logger;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The adapter reports toggle switches back through OnCommand, registered in onCreate.
 */
public class CameraSetActivity extends BaseActivity implements CameraSetAdapter.CommandListener {
	
	private static final String TAG = "CameraSetActivity";

	private ListView mListView;

	private AVAPIs mAvapIs; // 接口

	/**
	 * Each title becomes a separator row, so the list positions used below depend on this array's
	 * order and length.
	 */
	private String[] mSectionTitles = new String[] { "录像和录音", "设备的设置" };

	private CameraSetAdapter mAdapter;

	private DVConfig mConfig;
	/**
	 * One dialog is shared by every worker thread; it is built lazily in startProgressDialog and
	 * dropped in stopProgressDialog.
	 */
	private SnapProgressDialog mProgressDialog;

	@SuppressLint("UseSparseArrays")
	@Override  
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camera_set);
		initView();
		
		// Every thread below talks to the device through this instance on channel 0.
		mAvapIs = BaseApplication.getInstance().getAvapIs();
		mAdapter = new CameraSetAdapter(this);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new SetListOnItemClick());
		mAdapter.setCommandListener(this);

		// 添加设置项
		int length = mSectionTitles.length;
		// The loop produces 17 rows: separator 0, items 1 to 4, separator 5, items 6 to 16. The
		// click positions in SetListOnItemClick and the cmd values in OnCommand (3, 4, 8, 14) all
		// fall on item rows of this layout, so adding or removing a row shifts them.
		for (int i = 0; i < length; i++) {
			mAdapter.addSeparatorItem(mSectionTitles[i]);
			if (i == 0) {
				mAdapter.addItem("");
				mAdapter.addItem("");
				mAdapter.addItem("");
				mAdapter.addItem("");
			} else if (i == 1) {
				mAdapter.addItem("");
				mAdapter.addItem("");
				mAdapter.addItem("");
				mAdapter.addItem("");
				mAdapter.addItem("");
				mAdapter.addItem("");
				mAdapter.addItem("");
				mAdapter.addItem("");
				mAdapter.addItem("");
				mAdapter.addItem("");
				mAdapter.addItem("");
			}
		}
		// The handler and click listener read and write this config, so it must exist before any
		// row can be tapped.
		mConfig = new DVConfig(this);
	}

	private void initView() {
		mListView = (ListView) findViewById(R.id.lv_camera_set);
		// 标题
		((TextView) findViewById(R.id.title))
				.setText(getString(R.string.set_title));
		((ImageView) findViewById(R.id.back)).setOnClickListener(new BackOnClick());
	}

	/**
	 * Opens SetCommonActivity with the section title, the item tag that identifies the setting (1,
	 * 2, 7 or 10 here), and the option labels in a bundle. It then finishes this screen.
	 */
	private void FormatExtendStorage(String section, int tag, String[] data) {
		Intent intent = new Intent();
		intent.putExtra("title", section);
		intent.putExtra("item", tag);
		Bundle bundle = new Bundle();
		bundle.putStringArray("data", data);
		intent.putExtras(bundle);
		intent.setClass(this, SetCommonActivity.class);
		startActivity(intent);
		finish();
	}

	@Override
	public void OnCommand(int cmd, boolean open) {
		// Each case starts a worker thread whose constructor shows the progress dialog at once;
		// unknown cmd values do nothing.
		switch (cmd) {
		case 3: // OSD时间戳
			new OsdThread(open).start();
			break;
		case 4: // 录像时录音
			new RecordThread(open).start();
			break;
		case 8: // 视频输出
			new CvbsThread(open).start();
			break;
		case 14: // 停车监控
			new ParkingMonitorThread(open).start();
			break;
		default:
			break;
		}
	}

	/**
	 * Toggles the OSD timestamp; RecordThread, CvbsThread and ParkingMonitorThread repeat this
	 * pattern with their own command code and handler code.
	 */
	private class OsdThread extends Thread {
		boolean open;

		OsdThread(boolean open) {
			// The constructor runs on the caller's thread, normally the UI thread, so the dialog
			// is shown before the worker starts.
			startProgressDialog();
			this.open = false;
			this.open = open;
		}

		@Override
		public void run() {
			mAvapIs.avSendIOCtrl(0, mAvapIs.NET_SET_DEV_OSD, open ? "1" : "0",
					0);
			try {
				// Gives the device 200 ms to answer before the reply is read; an interrupt only
				// cuts the wait short.
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			String re = mAvapIs.avRecvIOCtrl(0, mAvapIs.NET_SET_DEV_OSD);
			// Only the reply "1" counts as success; null or any other text posts 99, the generic
			// failure.
			if (re != null && re.equals("1")) {
				Message msg = Message.obtain();
				msg.what = 0;
				// arg1 carries the requested state (1 on, 0 off), and the config is changed only
				// after the device confirms it.
				msg.arg1 = open ? 1 : 0;
				mHandler.sendMessage(msg);
			} else {
				mHandler.sendEmptyMessage(99);
			}
		}
	}

	/**
	 * Same send, wait and read sequence for audio while recording; success posts code 1.
	 */
	private class RecordThread extends Thread {
		boolean open;

		RecordThread(boolean open) {
			startProgressDialog();
			this.open = false;
			this.open = open;
		}

		@Override
		public void run() {
			mAvapIs.avSendIOCtrl(0, mAvapIs.NET_RECODE_VOLUE, open ? "1" : "0",
					0);
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			String re = mAvapIs.avRecvIOCtrl(0, mAvapIs.NET_RECODE_VOLUE);
			if (re != null && re.equals("1")) {
				Message msg = Message.obtain();
				msg.what = 1;
				msg.arg1 = open ? 1 : 0;
				mHandler.sendMessage(msg);
			} else {
				mHandler.sendEmptyMessage(99);
			}
		}
	}

	/**
	 * Same sequence for video output; success posts code 5.
	 */
	private class CvbsThread extends Thread {
		boolean open;

		CvbsThread(boolean open) {
			startProgressDialog();
			this.open = false;
			this.open = open;
		}

		@Override
		public void run() {
			mAvapIs.avSendIOCtrl(0, mAvapIs.NET_CVBS_CTRL, open ? "1" : "0", 0);
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			String re = mAvapIs.avRecvIOCtrl(0, mAvapIs.NET_CVBS_CTRL);
			if (re != null && re.equals("1")) {
				Message msg = Message.obtain();
				msg.what = 5;
				msg.arg1 = open ? 1 : 0;
				mHandler.sendMessage(msg);
			} else {
				mHandler.sendEmptyMessage(99);
			}
		}
	}

	/**
	 * Same sequence for parking monitoring; success posts code 6.
	 */
	private class ParkingMonitorThread extends Thread {
		boolean open;

		ParkingMonitorThread(boolean open) {
			startProgressDialog();
			this.open = false;
			this.open = open;
		}

		@Override
		public void run() {
			mAvapIs.avSendIOCtrl(0, mAvapIs.NET_PARKING_MONITOR_CTRL, open ? "1" : "0", 0);
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			String re = mAvapIs.avRecvIOCtrl(0, mAvapIs.NET_PARKING_MONITOR_CTRL);
			if (re != null && re.equals("1")) {
				Message msg = Message.obtain();
				msg.what = 6;
				msg.arg1 = open ? 1 : 0;
				mHandler.sendMessage(msg);
			} else {
				mHandler.sendEmptyMessage(99);
			}
		}
	}
	
	/**
	 * Created while the activity is being constructed, so it is bound to the main thread's looper
	 * and may touch views and the dialog.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			// Codes 0, 1, 5 and 6 store a confirmed toggle; 2 is the format result, 3 the time
			// sync, 4 the factory reset, and 99 a failure from any thread.
			switch (msg.what) {
			case 0: // OSD中时间戳
				// 0：关， 1：开
				mConfig.setOSDState(msg.arg1);
				mAdapter.notifyDataSetChanged();
				stopProgressDialog();
				break;
			case 1: // 录像时录音
				mConfig.setRecordState(msg.arg1);
				mAdapter.notifyDataSetChanged();
				stopProgressDialog();
				break;
			case 2: // 格式化SD卡
				// FormatTFCardThread posts code 2 only with obj "70", so this branch shows the
				// success text; any other value would show the failure text.
				if (msg.obj.equals("70")) {
					Toast.makeText(
							CameraSetActivity.this,
							CameraSetActivity.this
									.getString(R.string.format_success),
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(
							CameraSetActivity.this,
							CameraSetActivity.this
									.getString(R.string.format_failure),
							Toast.LENGTH_SHORT).show();
				}
				stopProgressDialog();
				break;
			case 3: // 同步时间
				Toast.makeText(
						CameraSetActivity.this,
						CameraSetActivity.this.getString(R.string.set_success),
						Toast.LENGTH_SHORT).show();
				stopProgressDialog();
				break;
			case 4: // 恢复出厂设置
				Toast.makeText(
						CameraSetActivity.this,
						CameraSetActivity.this.getString(R.string.set_success),
						Toast.LENGTH_SHORT).show();
				// Both toasts are queued, so the reboot notice appears after the success notice.
				Toast.makeText(
						CameraSetActivity.this,
						CameraSetActivity.this
								.getString(R.string.device_reboot),
						Toast.LENGTH_SHORT).show();
				stopProgressDialog();
				// The local config is reset to its defaults only after the device has answered,
				// and then the screen closes.
				mConfig.restoreDefaultValue();
				finish();
				break;
			case 5: // 视频输出状态
				mConfig.setCVBSState(msg.arg1);
				mAdapter.notifyDataSetChanged();
				stopProgressDialog();
				break;
			case 6: // 停车监控状态
				mConfig.setParkingMonitor(msg.arg1);
				mAdapter.notifyDataSetChanged();
				stopProgressDialog();
				break;
			case 99:
				stopProgressDialog();
				Toast.makeText(
						CameraSetActivity.this,
						CameraSetActivity.this.getString(R.string.set_failure),
						Toast.LENGTH_SHORT).show();
				break;
			}
		}

	};

	/**
	 * If another request is still pending, the existing dialog is shown again rather than a second
	 * one created.
	 */
	private void startProgressDialog() {
		if (mProgressDialog == null) {
			mProgressDialog = new SnapProgressDialog(this);
			mProgressDialog.setMessage(getString(R.string.being_loaded));
		}
		mProgressDialog.show();
	}

	private void stopProgressDialog() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			// Clearing the field makes the next call build a new dialog. When two requests overlap
			// they share one dialog, and the first reply closes it.
			mProgressDialog = null;
		}
	}

	/**
	 * 返回
	 */
	private class BackOnClick implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			finish();
		}
	}

	/**
	 * 设置列表监听
	 * 
	 */
	private class SetListOnItemClick implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Positions follow the 17-row layout built in onCreate; separators and toggle rows
			// fall through to default.
			switch (position) {
			case 1: //视频分辨率设置
				String videoSet = getString(R.string.video_resolution);
				String[] vdata = new String[] { getString(R.string.resolution1080p), getString(R.string.resolution720p) };
				FormatExtendStorage(videoSet, 1, vdata);
				break;
			case 2: //视频分段设置
				String segmentation = getString(R.string.video_segmentation);
				String[] segmentationData = new String[] { getString(R.string.one_min), getString(R.string.three_min),  getString(R.string.five_min)};
				FormatExtendStorage(segmentation, 2, segmentationData);
				break;
			case 6: // 设置WiFi
				Intent intent = new Intent(CameraSetActivity.this, WiFiManageActivity.class);
				startActivity(intent);
				finish();
				break;
			case 7: //工频设置(电源频率)
				String powerFrequency = getString(R.string.power_frequency);
				String[] powerData = new String[] { getString(R.string.frequency_50), getString(R.string.frequency_60) };
				FormatExtendStorage(powerFrequency, 7, powerData);
				break;
			case 9: // SD卡信息
				// A value of 128 or less is shown as a GB size alone; for example 32 gives "32
				// GB". A larger value is read as MB and shown with free space, write count and
				// remaining life percent.
				if (mConfig.getSDCardSpace() <= 128) {
					ShowPromptDialog(CameraSetActivity.this, mConfig.getSDCardSpace() + " GB", getString(R.string.ok), null);
				} else {
					ShowCardInfoDialog(CameraSetActivity.this, mConfig.getSDCardSpace() + " MB", mConfig.getSDCardFree() + " MB", mConfig.getSDCardWrite() + " 次", mConfig.getSDCardLifeTime() + " %");
				}
				break;
			case 10: //G-Sensor设置
				String gsensor = getString(R.string.gsensor);
				String[] gsensorData = new String[] { getString(R.string.close), getString(R.string.high), getString(R.string.middle), getString(R.string.low) };
				FormatExtendStorage(gsensor, 10, gsensorData);
				break;
			case 11:
				// Formatting asks for confirmation first; the thread starts only when OK is
				// chosen.
				ShowMessageDialog(CameraSetActivity.this, getString(R.string.mine_prompt), 
						getString(R.string.formatting_sdcard), getString(R.string.ok), getString(R.string.cancel), new BaseApplication.MessageCallBack() {
					@Override
					public void onMessageCallBackOK() {
							// 发送格式化TF卡命令
							new FormatTFCardThread().start();
					}

					@Override
					public void onMessageCallBackNO() {
					}
				});
				break;
			case 12: //同步时间
				// 发送同步时间命令
				new SynchronousTimeThread().start();
				break;
			case 13: // 恢复默认值
				ShowMessageDialog(CameraSetActivity.this, getString(R.string.mine_prompt), getString(R.string.default_value), getString(R.string.ok), getString(R.string.cancel), new BaseApplication.MessageCallBack() {
					@Override
					public void onMessageCallBackOK() {
							// 发送恢复出厂设置命令
							new RestoreDefaultThread().start();
					}

					@Override
					public void onMessageCallBackNO() {
					}
				});
				break;
			case 15: // 当前应用版本
				ShowMessageDialog(CameraSetActivity.this, getString(R.string.current_version),  BaseApplication.getInstance().getVersion(), getString(R.string.ok), getString(R.string.cancel), new BaseApplication.MessageCallBack() {
					@Override
					public void onMessageCallBackOK() {
							
					}

					@Override
					public void onMessageCallBackNO() {
					}
				});
				break;
			case 16: // 系统版本信息
				// Shows the version string held in DVConfig, not the app version from row 15.
				ShowPromptDialog(CameraSetActivity.this, mConfig.getVersion(), getString(R.string.ok), null);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * 格式化TF卡
	 * 
	 */
	private class FormatTFCardThread extends Thread {
		private FormatTFCardThread() {
			startProgressDialog();
		}

		@Override
		public void run() {
			// count is the number of finished attempts. The loop sends at most 20 requests: after
			// the 20th, count reaches 20 and the loop breaks. With 1.5 s between send and read,
			// that is about 30 s at most.
			int count = 0;
			String result = null;
			while (count <= 20) {
				mAvapIs.avSendIOCtrl(0, mAvapIs.NET_FORMAT_SDCARD, "", 0);
				try {
					Thread.sleep(1500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				result = mAvapIs.avRecvIOCtrl(0, mAvapIs.NET_FORMAT_SDCARD);
				// "70" means success and "83" means failure; null or any other reply sends the
				// request again.
				if (result != null && result.equals("70")) {
					Logger.d(TAG, "<<<<==result return 70==>>>>");
					Message msg = Message.obtain();
					msg.what = 2;
					msg.obj = result;
					mHandler.sendMessage(msg);
					break;
				} else if (result != null && result.equals("83")) {
					Logger.d(TAG, "<<<<==result return 83==>>>>");
					mHandler.sendEmptyMessage(99);
					break;
				}
				count++;
				// 最多尝试20次
				if (count == 20) {
					mHandler.sendEmptyMessage(99);
					Logger.d(TAG, "<<<<==count==20==>>>>");
					break;
				}
			}
			Logger.d(TAG, "<<<<==break while=>>>>");
		}
	}

	/**
	 * 恢复默认值
	 * 
	 */
	private class RestoreDefaultThread extends Thread {
		private RestoreDefaultThread() {
			startProgressDialog();
		}

		@Override
		public void run() {
			mAvapIs.avSendIOCtrl(0, mAvapIs.NET_RESET_DEFAULT, "", 0);
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			String result = mAvapIs.avRecvIOCtrl(0, mAvapIs.NET_RESET_DEFAULT);
			// Any non-null reply counts as success; only a missing reply posts 99.
			if (result == null) {
				mHandler.sendEmptyMessage(99);
				return;
			}
			mHandler.sendEmptyMessage(4);
		}
	}

	/**
	 * 同步时间
	 * 
	 */
	private class SynchronousTimeThread extends Thread {
		private SynchronousTimeThread() {
			startProgressDialog();
		}

		@Override
		public void run() {
			// Uses the phone's current local time in a 19-character pattern as the command
			// payload.
			SimpleDateFormat format = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss");
			String data = format.format(new Date());
			Log.e(TAG, "data:" + data);
			mAvapIs.avSendIOCtrl(0, mAvapIs.DATE_TIME_SET, data, 0);
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			String re = mAvapIs.avRecvIOCtrl(0, mAvapIs.DATE_TIME_SET);
			// As with the toggles, only "1" counts as success; code 3 shows a success toast.
			if (re != null && re.equals("1")) {
				Message msg = Message.obtain();
				msg.what = 3;
				mHandler.sendMessage(msg);
			} else {
				mHandler.sendEmptyMessage(99);
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// Finishes the screen directly instead of passing the key to the default handling.
		case KeyEvent.KEYCODE_BACK:
			finish();
			return false;

		default:
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	/** 释放资源 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops queued results so that none is dispatched after destruction; the dialog is then
		// dismissed if one is still open.
		mHandler.removeCallbacksAndMessages(null);
		stopProgressDialog();
	}
}
