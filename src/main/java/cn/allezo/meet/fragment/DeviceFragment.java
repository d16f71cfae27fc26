/*
 * Streams live video from a camera device over Wi-Fi into a SurfaceView and sends it record,
 * snapshot, microphone and time-sync commands through the application's AVAPIs object. Connecting
 * is a chain of worker threads that report back to the main thread only through numbered mHandler
 * messages: DeviceStateThread posts 21, SynchronousSystemTime posts 20, LinkCameraTask posts 23,
 * and getVideoData then starts streaming. SocketThread reads framed data from a TCP socket into
 * mRecordQueue, and DecodingThread drains it at a paced rate into SamMedia. OpenLabelThread turns
 * the status byte saved from each frame header into record-indicator messages. releaseVideoData
 * stops all of these threads, and a Wi-Fi change or a destroyed surface calls it.
 */
package cn.allezo.meet.fragment;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.allezo.camera.device.tool.AVAPIs;
import cn.allezo.camera.device.tool.SamMedia;
import cn.allezo.meet.BaseApplication;
import cn.allezo.meet.MainActivity;
import cn.allezo.meet.R;
import cn.allezo.meet.device.CameraFileListActivity;
import cn.allezo.meet.device.CameraSetActivity;
import cn.allezo.meet.device.data.DVConfig;
import cn.allezo.meet.device.util.BitmapUtil;
import cn.allezo.meet.device.util.ScreenUtil;
import cn.allezo.meet.device.util.SnapProgressDialog;
import cn.allezo.meet.utils.AlertDialog;
import cn.allezo.meet.utils.Logger;

import java.io.DataInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/***
 * 播放实时采集的视频数据
 */
public class DeviceFragment extends Fragment {

	private final static String TAG = "DeviceFragment";
	/**
	 * Keys for initMedia's resolution switch; getVideoData always passes the low-definition key,
	 * so the decoder is set up for 848x480 whatever the device reports.
	 */
	private static final String LIVE_HIGH_DEFINITION_IMAGE = "0";
	private static final String LIVE_LOW_DEFINITION_IMAGE = "1";
	private static final String LIVE_MIDDLE_DEFINITION_IMAGE = "2";
	/**
	 * TCP port of the raw video stream opened by SocketThread; snapshots are fetched over HTTP on
	 * port 9000 instead.
	 */
	private static final int PORT = 9002;
	/**
	 * Status byte taken from offset 27 of the latest frame header by SocketThread and polled by
	 * OpenLabelThread; 111 and 110 pick messages 3 and 12. releaseVideoData resets it to 99, which
	 * falls into the label thread's default branch and posts message 4.
	 */
	private static int SHOW_RECORD_LABLE = 99;
	private static final String path = "samdv/";
	/**
	 * Shared cached pool for LinkCameraTask and startRecordTask, so these tasks get their own
	 * threads instead of queueing one after another.
	 */
	private static ExecutorService FULL_TASK_EXECUTOR = Executors.newCachedThreadPool();
	/**
	 * Static, so it outlives a single fragment instance; set by message 23, cleared by
	 * closePrewThread. It gates every device button and decides whether surfaceCreated restarts
	 * the stream.
	 */
	public static boolean isGetVideoDataSuccess;
	private Socket mSocket = null;
	/**
	 * Frame bodies handed from SocketThread (producer) to DecodingThread (consumer); a concurrent
	 * queue because the two threads touch it without locks. It has no size bound and
	 * releaseVideoData does not clear it.
	 */
	private ConcurrentLinkedQueue<byte[]> mRecordQueue = null;
	private SamMedia samMedia = null;
	private startRecordTask mRecordTask = null;
	/**
	 * When false, DecodingThread still decodes but never posts message 2, so the wait animation
	 * and preview cover stay as they are.
	 */
	public boolean isDeviceFragment = true;
	private int clickFlag = 0;
	private View mView;

	private ImageView camera_recording_label;
	private ImageView camera_recording_gsensor_event;
	private TextView tv_camera_record;   //录像
	private TextView tv_camera_snap;      //拍照
	private TextView tv_fps;
	private ImageView img_camera_mic_switch;
	private ImageView img_screen_switch;
	private ImageView img_full_screen_snap;
	private ImageView img_full_screen_record;
	private ImageView iv_camera_live_back;
	private ImageView iv_camera_wait;
	private ImageView iv_snap_pictrue_client;
	private RelativeLayout rl_live_title;
	private RelativeLayout rl_preview;
	private FrameLayout fl_full_screen;
	private FrameLayout mPreviewBG;
	private SurfaceView mSurfaceView;
	private Surface mSurface;
	private DVConfig mConfig;
	private AnimationDrawable animationDrawable;
	private SnapProgressDialog mProgressDialog;
	private AVAPIs mAvapIs;
	private BaseApplication mApplication;
	private SynchronousSystemTime mSystemTime;
	private SocketThread mSocketThread;
	private DeviceStateThread mDeviceStateThread;
	private OpenLabelThread mOpenLabelThread;
	private DecodingThread mDecodingThread;
	/**
	 * MediaDecoding is set by SocketThread once a frame is queued and tells DecodingThread to
	 * start polling; IsSleep makes SocketThread drop complete frames; IsShowState limits message 2
	 * to once per DecodingThread run.
	 */
	private boolean MediaDecoding;
	private boolean IsSleep;
	private boolean IsShowState;

	/**
	 * Time in milliseconds of the last Wi-Fi network-state broadcast, used to drop broadcasts that
	 * come within one second of the previous one.
	 */
	private double lastTime;
	/**
	 * Updated only by the connectivity broadcast: true whenever the active network is any
	 * available Wi-Fi network.
	 */
	private boolean isWiFiConnection;

	private SoundPool picSp;
	private int picNum;
	/**
	 * True while the preview is in landscape full-screen layout; the toggle button flips it and
	 * onConfigurationChanged overwrites it.
	 */
	private boolean ScreenState;

	/**
	 * Both sizes are measured once in onCreateView, in the orientation at that moment;
	 * FullScreenSwitch swaps them to size the landscape preview.
	 */
	private int mScreenWidth;
	private int mScrrenHeight;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Logger.e(TAG, " 333333333 DeviceFragment    =====================onCreateView");
		mApplication = BaseApplication.getInstance();
		mView = inflater.inflate(R.layout.live_camera, container, false);
		mScreenWidth = ScreenUtil.ScreenWidth(getActivity());
		mScrrenHeight = ScreenUtil.ScreenHeight(getActivity());
		Logger.e(TAG, "mScreenWidth=" + mScreenWidth + ",mScrrenHeight" + mScrrenHeight);
		initView(mView);
		return mView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Logger.e(TAG, " 333333333 DeviceFragment    =====================onActivityCreated");
		// Keep-screen-on is set on the host window and is not cleared anywhere in this class.
		getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		mAvapIs = mApplication.getAvapIs();
		mRecordQueue = new ConcurrentLinkedQueue<>();
		picSp = new SoundPool(10, AudioManager.STREAM_SYSTEM, 5);
		picNum = picSp.load(getActivity(), R.raw.camera_focus, 1);
		mConfig = new DVConfig(getActivity());
		IntentFilter mFilter = new IntentFilter();
		mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		mFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		getActivity().registerReceiver(mBroadcastReceiver, mFilter);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE && isVisible()) {
			ScreenState = true;
			FullScreenSwitch(ScreenState);
		} else {
			ScreenState = false;
			FullScreenSwitch(ScreenState);
		}
		Logger.d(TAG, "onConfigurationChanged   是否全屏  ScreenState==" + ScreenState +",DeviceFragment.this.isVisible()=" + DeviceFragment.this.isVisible());
	}

	@Override
	public void onStart() {
		super.onStart();
		// The surface callback is attached on each start; surfaceCreated then decides whether
		// streaming resumes.
		mSurfaceView = (SurfaceView) mView.findViewById(R.id.sv_preview);
		mSurfaceView.getHolder().addCallback(mCallback);
		Logger.e(TAG, " 333333333 DeviceFragment    =====================onStart");
	}

	@Override
	public void onResume() {
		super.onResume();
		rl_live_title.setBackgroundColor(getResources().getColor(R.color.black));
		Logger.e(TAG, " 333333333 DeviceFragment    =====================onResume");
	}

	@Override
	public void onPause() {
		super.onPause();
		Logger.e(TAG, " 333333333 DeviceFragment    =====================onPause");
	}

	@Override
	public void onStop() {
		super.onStop();
		Logger.e(TAG, " 333333333 DeviceFragment    =====================onStop");
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		Logger.e(TAG, " 333333333 DeviceFragment    =====================onDestroyView");
		mHandler.removeCallbacksAndMessages(null);
		picSp.release();
		BaseApplication.getRefWatcher(getActivity()).watch(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Logger.e(TAG, " 333333333 DeviceFragment    =====================onDestroy");
		if (mBroadcastReceiver != null) {
			getActivity().unregisterReceiver(mBroadcastReceiver);
		}
	}

	/**
	 * Binds every view and wires the click handlers; the portrait and full-screen snap buttons
	 * share SnapOnClick, and the two record buttons share CmdRecordOnClick.
	 */
	private void initView(View mView) {
		iv_camera_wait = (ImageView) mView.findViewById(R.id.iv_camera_wait);
		tv_camera_record = (TextView) mView.findViewById(R.id.tv_camera_record);
		tv_camera_snap = (TextView) mView.findViewById(R.id.tv_camera_snap);
		TextView tv_camera_list = (TextView) mView.findViewById(R.id.tv_camera_list);
		tv_fps = (TextView) mView.findViewById(R.id.tv_fps);
		iv_snap_pictrue_client = (ImageView) mView.findViewById(R.id.iv_snap_pictrue_client);
		camera_recording_label = (ImageView) mView.findViewById(R.id.camera_recording_label);
		camera_recording_gsensor_event = (ImageView) mView.findViewById(R.id.camera_recording_gsensor_event);
		// Tag "0" means the blinking record label is hidden; messages 3 and 12 flip it on each
		// call, so a 500 ms poll gives an on/off blink.
		camera_recording_label.setTag("0");
		((ImageView) mView.findViewById(R.id.iv_set)).setOnClickListener(new setOnClick());
		((ImageView) mView.findViewById(R.id.iv_back)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showConnectDialog();
			}
		});

		rl_live_title = (RelativeLayout) mView.findViewById(R.id.rl_live_title);
		rl_preview = (RelativeLayout) mView.findViewById(R.id.rl_preview);
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) rl_preview.getLayoutParams();
		params.width = mScreenWidth;
		// 16:9 preview from the screen width, with integer division: a 1080 px wide screen gives a
		// height of 1080 * 9 / 16 = 607.
		params.height = mScreenWidth * 9 / 16;
		rl_preview.setLayoutParams(params);
		rl_preview.setVisibility(View.VISIBLE);
		Logger.e(TAG, "rl_preview    params.width=" + params.width + ",rl_preview" + (rl_preview.getWidth()));
		fl_full_screen = (FrameLayout) mView.findViewById(R.id.fl_full_screen);
		img_screen_switch = (ImageView) mView.findViewById(R.id.img_screen_switch);
		img_screen_switch.setOnClickListener(new FullScreenSwitchOnClick());
		tv_camera_list.setOnClickListener(new FileListOnClick());
		tv_camera_record.setOnClickListener(new CmdRecordOnClick());
		tv_camera_snap.setOnClickListener(new SnapOnClick());
		img_camera_mic_switch = (ImageView) mView.findViewById(R.id.img_camera_mic_switch);
		img_camera_mic_switch.setOnClickListener(new RecordSwitchOnClick());
		iv_camera_live_back = (ImageView) mView.findViewById(R.id.iv_camera_live_back);
		mPreviewBG = (FrameLayout) mView.findViewById(R.id.bg_preview);
		ImageButton imgbtn_preview = (ImageButton) mView.findViewById(R.id.imgbtn_preview);
		mPreviewBG.setOnClickListener(new PreviewBgOnClick());
		imgbtn_preview.setOnClickListener(new PreviewBgOnClick());
		iv_camera_live_back.setOnClickListener(new FullBackOnClick());
		img_full_screen_snap = (ImageView) mView.findViewById(R.id.img_full_screen_snap);
		img_full_screen_snap.setOnClickListener(new SnapOnClick());
		img_full_screen_record = (ImageView) mView.findViewById(R.id.img_full_screen_record);
		img_full_screen_record.setOnClickListener(new CmdRecordOnClick());
	}

	/**
	 * Two kinds of broadcast: connectivity changes only refresh the Wi-Fi flag and saved SSID,
	 * while Wi-Fi state changes tear the preview down.
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo mNetworkInfo = connectivityManager.getActiveNetworkInfo();
				if (mNetworkInfo != null && mNetworkInfo.isAvailable()
						&& mNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
					isWiFiConnection = true;
					// getSSID wraps a readable network name in double quotes, and the substring
					// drops the first and last characters to remove them.
					BaseApplication.WIFISSID = getWiFiName().substring(1,getWiFiName().length()-1);
				} else {
					isWiFiConnection = false;
				}
			} else if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
				Logger.e(TAG, " wifi change");
				// Debounce: a broadcast within 1000 ms of the previous one is ignored, and
				// lastTime still moves on. With broadcasts at t, t+400 and t+1500, the second is
				// dropped and the third passes, since 1500 - 400 = 1100.
				double currentTime = System.currentTimeMillis();
				boolean tooSoon = currentTime - lastTime < 1000;
				lastTime = currentTime;
				if (tooSoon) return;
				Logger.e(TAG, " wifi change                   2222222222222222222");
				// Any Wi-Fi state change that passes the debounce stops the whole stream and
				// resets the preview, even if the same network reconnects.
				closePrewThread();
				Logger.e(TAG, " wifi change                   333333333333333333333");
			}
		}
	};

	private String getWiFiName() {
		WifiManager mWifiManager = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
		// Returns an empty string when the Wi-Fi manager has no connection info.
		return wifiInfo != null? wifiInfo.getSSID() : "";
	}

	/**
	 * SamMedia renders into this surface, so the stream exists only between surfaceCreated and
	 * surfaceDestroyed.
	 */
	private SurfaceHolder.Callback mCallback = new SurfaceHolder.Callback() {

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			// Cleared first so nothing started later gets the old surface; releaseVideoData then
			// frees the decoder that was drawing into it.
			mSurface = null;
			releaseVideoData();
			hidenPreviewLable();
			Logger.e(TAG, "surfaceDestroyed       ");
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			mSurface = holder.getSurface();
			Logger.e(TAG, "surfaceCreated        mSurface = holder.getSurface();");
			// Only a device link that already succeeded is resumed automatically, for example when
			// returning to the app; otherwise the user must reconnect through the dialog.
			if (DeviceFragment.isGetVideoDataSuccess) getVideoData();
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int i, int i1, int i2) { }
	};

	/**
	 * Keeps the portrait record button and the full-screen record icon in the same state; the
	 * handler calls it on every label poll.
	 */
	private void switchRecordUIStatus(boolean status) {
		if (status) {
			tv_camera_record.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_record_on), null, null);
			tv_camera_record.setText(getString(R.string.stop_the_video));
			img_full_screen_record.setImageResource(R.drawable.ic_full_screen_record_on);
		} else {
			tv_camera_record.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_record_off), null, null);
			tv_camera_record.setText(getString(R.string.start_the_video));
			img_full_screen_record.setImageResource(R.drawable.ic_full_screen_record_off);
		}
	}

	private void showRecordLable(boolean isVisible) {
		camera_recording_label.setVisibility(isVisible ? View.VISIBLE : View.GONE);
	}

	/**
	 * Changes visibility only when going between VISIBLE and GONE; an INVISIBLE icon is left as it
	 * is.
	 */
	private void showRecordGsensorEvent(boolean isVisible) {
		if (camera_recording_gsensor_event.getVisibility() == View.VISIBLE && !isVisible) {
			camera_recording_gsensor_event.setVisibility(View.GONE);
		} else if (camera_recording_gsensor_event.getVisibility() == View.GONE && isVisible) {
			camera_recording_gsensor_event.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Creates a decoder only when none exists, so a later call with another key does nothing until
	 * delMedia runs. A key outside the three cases creates the object without calling initVideo.
	 */
	private void initMedia(String resolution) {
		if (samMedia == null) {
			samMedia = new SamMedia();
			switch (resolution) {
				case LIVE_LOW_DEFINITION_IMAGE:
					samMedia.initVideo(mSurface, 848, 480, null, 2);
					break;
				case LIVE_MIDDLE_DEFINITION_IMAGE:  //720P   1280 * 720
					samMedia.initVideo(mSurface, 1280, 720, null, 1);
					break;
				case LIVE_HIGH_DEFINITION_IMAGE:  //1080P  1920 * 1080
					samMedia.initVideo(mSurface, 1920, 1080, null, 0);
					break;

			}


		}
	}

	/**
	 * Releases the decoder and drops the reference; DecodingThread reads samMedia into a local
	 * first, so a frame in progress keeps working on the old object.
	 */
	private void delMedia() {
		if (samMedia != null) {
			samMedia.releaseVideo();
			samMedia = null;
		}
	}

	private class FullScreenSwitchOnClick implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			ScreenState = !ScreenState;
			FullScreenSwitch(ScreenState);
		}
	}

	/**
	 * Landscape builds new params with the portrait-measured sizes swapped: on a 1080x1920 screen
	 * the preview becomes 1920 wide by 1080 high. Portrait goes back to the 16:9 size from
	 * initView. Both branches cast the host to MainActivity, so another host activity throws
	 * ClassCastException.
	 */
	private void FullScreenSwitch(boolean ScreenState) {
		if (ScreenState) {
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(mScrrenHeight, mScreenWidth);
			rl_preview.setLayoutParams(params);
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			rl_live_title.setVisibility(View.GONE);
			ScreenUtil.isStateShow(getActivity(), true);
			iv_camera_live_back.setVisibility(View.VISIBLE);
			img_full_screen_snap.setVisibility(View.VISIBLE);
			fl_full_screen.setVisibility(View.VISIBLE);
			img_camera_mic_switch.setBackground(null);
			img_screen_switch.setBackground(null);
			((MainActivity) getActivity()).onLandscape();
		} else {
			rl_live_title.setVisibility(View.VISIBLE);
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) rl_preview.getLayoutParams();
			params.width = mScreenWidth;
			params.height = mScreenWidth * 9 / 16;
			rl_preview.setLayoutParams(params);
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			ScreenUtil.isStateShow(getActivity(), false);
			iv_camera_live_back.setVisibility(View.GONE);
			img_full_screen_snap.setVisibility(View.GONE);
			fl_full_screen.setVisibility(View.GONE);
			img_camera_mic_switch.setBackgroundResource(R.drawable.round_back_bg);
			img_screen_switch.setBackgroundResource(R.drawable.round_back_bg);
			((MainActivity) getActivity()).onPortrait();
		}
		Logger.d(TAG, "FullScreenSwitch   是否全屏  enable==" + ScreenState);
	}

	private class setOnClick implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			// Device settings and the file list open only after a successful link and while Wi-Fi
			// is up; otherwise the connect dialog is shown.
			if (!DeviceFragment.isGetVideoDataSuccess || !isConnectDeviceWifi()) {
				showConnectDialog();
			} else {

				startActivity(new Intent(getActivity(), CameraSetActivity.class));
			}
		}
	}

	private class FileListOnClick implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			if (!DeviceFragment.isGetVideoDataSuccess || !isConnectDeviceWifi()) {
				showConnectDialog();
			} else {
				startActivity(new Intent(getActivity(), CameraFileListActivity.class));
			}
		}
	}

	private class RecordSwitchOnClick implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			if (DeviceFragment.isGetVideoDataSuccess && isConnectDeviceWifi()) {
				boolean enable;
				// The requested mic state is the opposite of the stored one: stored 0 asks the
				// device to turn recording on. mConfig changes only when message 10 confirms it.
				if (mConfig.getRecordState() == 0) {
					enable = true;
				} else {
					enable = false;
				}
				if (mConfig.getRecordState() == 0) {
					Logger.e(TAG, "Mic State:off");
					new RecordThread(enable).start();
				} else {
					Logger.e(TAG, "Mic State:on");
					new RecordThread(enable).start();
				}
			} else {
				showConnectDialog();
			}

		}
	}

	private class CmdRecordOnClick implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			if (DeviceFragment.isGetVideoDataSuccess && isConnectDeviceWifi()) {
				// The shared record flag, kept in step with the device by messages 3, 4 and 12,
				// decides whether this click asks to stop or to start.
				if (BaseApplication.CAMERA_RECORD_STATE) {
					mRecordTask = new startRecordTask(false);
					mRecordTask.executeOnExecutor(FULL_TASK_EXECUTOR);
				} else {
					mRecordTask = new startRecordTask(true);
					mRecordTask.executeOnExecutor(FULL_TASK_EXECUTOR);
				}
			} else {
				showConnectDialog();
			}
		}
	}

	private class PreviewBgOnClick implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			// Hides the cover over the preview only when a link exists.
			if (DeviceFragment.isGetVideoDataSuccess && isConnectDeviceWifi()) {
				mPreviewBG.setVisibility(View.GONE);
			} else {
				showConnectDialog();
			}
		}
	}

	///  拍照

	private class SnapOnClick implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			if (DeviceFragment.isGetVideoDataSuccess && isConnectDeviceWifi()) {
				new SnapThread().start();
			} else {
				showConnectDialog();
			}
		}
	}

	private class FullBackOnClick implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			// Restores the portrait layout directly; the ScreenState field is not changed here.
			FullScreenSwitch(false);
		}
	}


	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			switch (msg.what) {
				// Posted once by DecodingThread when frames start coming in: the wait animation
				// stops and the cover is removed.
				case 2:
					stopWaitAnimation();
					Logger.e(TAG, "Handler    2  // 3. 开始解码后，不需要显示预览 progressdialog 了");
					mPreviewBG.setVisibility(View.GONE);
					break;
				case 3:
					// Message 3 comes from status 111: it blinks the label, marks the device as
					// recording and hides the G-sensor icon.
					if (camera_recording_label.getTag().equals("0")) {
						showRecordLable(true);
						camera_recording_label.setTag("1");
					} else {
						showRecordLable(false);
						camera_recording_label.setTag("0");
					}
					BaseApplication.CAMERA_RECORD_STATE = true;
					switchRecordUIStatus(true);
					showRecordGsensorEvent(false);
					break;
				case 4:
					// Any other status: not recording, so the label is hidden and its tag reset so
					// the next blink starts from "on".
					BaseApplication.CAMERA_RECORD_STATE = false;
					switchRecordUIStatus(false);
					showRecordLable(false);
					camera_recording_label.setTag("0");
					showRecordGsensorEvent(false);
					break;
				case 5:
					// downUrl is set only after DownNetFile built a path; the thumbnail is scaled
					// to 300x150 and given a 5 px white frame, and message 9 hides it 1.5 s later.
					if (!downUrl.equals("")) {
						Bitmap srcBitmap = BitmapUtil.getImageThumbnail(downUrl, 300, 150);
						int frameColor = 0xffffffff;
						Bitmap newBitmap = BitmapUtil.bitmapCombine(srcBitmap, 5, 5, frameColor);
						iv_snap_pictrue_client.setVisibility(View.VISIBLE);
						iv_snap_pictrue_client.setImageBitmap(newBitmap);
					}
					mApplication.showToast(getString(R.string.saved_photo_album));
					stopProgressDialog();
					mHandler.sendEmptyMessageDelayed(9, 1500);
					break;
				case 6:    //拍照失败
					stopProgressDialog();
					mApplication.showToast(getString(R.string.snap_failure));
					img_full_screen_snap.setImageResource(R.drawable.ic_full_screen_snap_off);
					tv_camera_snap.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_snap_off), null, null);
					break;
				case 7:    //照片保存失败
					mApplication.showToast(getString(R.string.save_album_failed));
					stopProgressDialog();
					break;
				case 8:    //加载快照
					iv_snap_pictrue_client.setVisibility(View.VISIBLE);
					Bitmap bitmap = (Bitmap) msg.obj;
					iv_snap_pictrue_client.setImageBitmap(bitmap);
					break;
				case 9:
					stopProgressDialog();
					iv_snap_pictrue_client.setVisibility(View.GONE);
					img_full_screen_snap.setImageResource(R.drawable.ic_full_screen_snap_off);
					tv_camera_snap.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_snap_off), null, null);
					break;
				case 10:    //手机端，问设备录音设置
					// arg1 is the state RecordThread asked for, stored only because the device
					// answered "1".
					int record = msg.arg1;
					mConfig.setRecordState(record);
					stopProgressDialog();
					if (mConfig.getRecordState() == 0) {
						img_camera_mic_switch.setImageResource(R.drawable.camera_mic_off);
						mApplication.showToast(getString(R.string.stop_mic_record));
					} else {
						img_camera_mic_switch.setImageResource(R.drawable.camera_mic_on);
						mApplication.showToast(getString(R.string.start_mic_record));
					}
					Logger.e(TAG, "handler   显示    录音设置  record==" + record);
					break;
				case 11:
					stopProgressDialog();
					break;
				case 12:   //收到状态是加锁视频
					// Message 12 comes from status 110: the same blink as message 3, but the
					// G-sensor icon is shown.
					if (camera_recording_label.getTag().equals("0")) {
						showRecordLable(true);
						camera_recording_label.setTag("1");
					} else {
						showRecordLable(false);
						camera_recording_label.setTag("0");
					}
					BaseApplication.CAMERA_RECORD_STATE = true;
					switchRecordUIStatus(true);
					showRecordGsensorEvent(true);
					break;
				case 20:   //2.2     同步时间完毕，开始获取设备数据
					// Third step: time sync succeeded, so the device configuration is fetched
					// next.
					new LinkCameraTask().executeOnExecutor(FULL_TASK_EXECUTOR);
					Logger.e(TAG, "Handler    20  //2.2     同步时间完毕，开始获取设备数据");
					break;
				case 21:
					// Second step: the device answered as linked. The time-sync thread starts, and
					// the state thread, which already left its loop, has its reference dropped.
					startSynchronousSystemTimeThread();
					stopDeviceStateThread();
					Logger.e(TAG, "Handler    21  //2.1    获取设备状态成功，说明连接正确，开始同步时间");
					break;
				case 23:   //连接设备成功，开始解码，开始获取视频流  2.3
					isGetVideoDataSuccess = true;
					// Only 0 is labelled 1080P; any other stored value, including 2 and 99, shows
					// 720P, and the "@30fps" text is fixed rather than read from the device.
					String resolution = mConfig.getVideoResolution() == 0 ? "1080P" : "720P";

					tv_fps.setVisibility(View.VISIBLE);
					tv_fps.setText(resolution + "@30fps");     //帧率
					mPreviewBG.setVisibility(View.GONE);
					if (mConfig.getRecordState() == 0) {
						img_camera_mic_switch.setImageResource(R.drawable.camera_mic_off);
					} else {
						img_camera_mic_switch.setImageResource(R.drawable.camera_mic_on);
					}
					// Last step of the link chain: streaming starts only after the configuration
					// has been parsed and stored.
					getVideoData();
					stopProgressDialog();
					Logger.e(TAG, "Handler    23  //2.3     获取设备数据成功，可以开始传输视频流");
					break;
				case 25:    //wifi不对，去连接后返回回来执行
					// Posted 2000 ms after the Wi-Fi picker returns; by then the receiver has had
					// time to update isWiFiConnection.
					if (isConnectDeviceWifi()) {   //2.1
						startDeviceStateThread(0);
					} else {
						stopProgressDialog();
						mApplication.showToast(getString(R.string.not_connect_device_wifi));
					}
					Logger.e(TAG, "Handler    25  //wifi不对，去连接后返回回来执行	");
					break;
				case 99:  //三、发送视频流命令，返回null,说明连接断开了。不能开始接收视频流
					mApplication.showToast(getString(R.string.connect_unstable));
					Logger.e(TAG, "Handler    99   //三、发送视频流命令，返回null,说明连接断开了。不能开始接收视频流");
					stopProgressDialog();
					break;
				case 100:
					Logger.e(TAG, "Handler    100  //3.   SocketThread 获取视频数据失败");
					mApplication.showToast(getString(R.string.connect_unstable));
					stopProgressDialog();
					break;
				case 101:
					mApplication.showToast(getString(R.string.connect_unstable));
					stopProgressDialog();
					break;
				case 109:   //2.1    获取设备状态失败，提示用户
					// Posted by both DeviceStateThread and SynchronousSystemTime on failure, so
					// both are stopped and the chain ends here.
					mApplication.showToast(getString(R.string.wifi_error_or_connect_unstable));
					Logger.e(TAG, "Handler    109  //2.1    获取设备状态失败，连接异常，提示用户");
					stopDeviceStateThread();
					stopSynchronousSystemTimeThread();
					stopProgressDialog();
					break;
			}
		}
	};

	/**
	 * Snapshots are written to a "PIC" folder under "samdv/" on external storage; the folder is
	 * not created here, so a missing folder makes the FileOutputStream throw and posts message 7.
	 */
	private String pathName = Environment.getExternalStorageDirectory().toString() + "/" + path + "PIC/";
	/**
	 * Written on SnapThread's thread and read by message 5 on the handler thread.
	 */
	private String downUrl = "";
	int numread = 0;

	/**
	 * Runs on SnapThread: copies the HTTP response into pathName in 4 KB chunks, posts 5 on
	 * success and 7 on any IOException, and closes both streams in finally.
	 */
	private void DownNetFile(String url) {
		InputStream mInputStream = null;
		OutputStream mOutputStream = null;
		try {
			URL mUrl = new URL(url);
			URLConnection mConnection = mUrl.openConnection();
			if (mConnection.getReadTimeout() == 5) return;

			downUrl = pathName + getFileName(url);
			mInputStream = mConnection.getInputStream();
			mOutputStream = new FileOutputStream(downUrl);
			byte[] bytes = new byte[4 * 1024];
			while ((numread = mInputStream.read(bytes)) != -1) {
				mOutputStream.write(bytes, 0, numread);
			}
			mHandler.sendEmptyMessage(5);
			mOutputStream.flush();
		} catch (IOException e) {
			e.printStackTrace();
			mHandler.sendEmptyMessage(7);
		} finally {
			try {
				if (mInputStream != null) mInputStream.close();
				if (mOutputStream != null) mOutputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private String getFileName(String url) {
		// Keeps everything after the last slash: a URL ending in /photo/x.jpg gives x.jpg, and one
		// ending in a slash gives "tmp".
		int index = url.lastIndexOf('/');
		String temp = url.substring(index + 1);
		if ("".equals(temp.trim())) {
			temp = "tmp";
		}
		return temp;
	}

	/**
	 * The null check lets repeated calls start the animation only once; the wait image's
	 * background must be an AnimationDrawable or the cast throws.
	 */
	private void startWaitAnimation() {
		if (animationDrawable == null) {
			iv_camera_wait.setVisibility(View.VISIBLE);
			animationDrawable = (AnimationDrawable) iv_camera_wait.getBackground();
			animationDrawable.start();
		}
	}

	private void stopWaitAnimation() {
		if (animationDrawable != null) {
			animationDrawable.stop();
			iv_camera_wait.setVisibility(View.GONE);
			animationDrawable = null;
		}
	}


	private class SocketThread extends Thread {

		private boolean isRunning;

		/**
		 * isRunning is set before start() and only cleared by stopSocket; clearing it does not
		 * unblock a read in progress, which ends only when ClosePreviewThread closes the socket.
		 */
		void startSocketThread() {
			isRunning = true;
		}

		void stopSocketThread() {
			isRunning = false;
		}

		@Override
		public void run() {
			try {
				if (mSocket == null) {
					// The stream socket is opened only while mSocket is null, and only
					// ClosePreviewThread resets it. A SocketThread that finds it already set skips
					// the receive loop, clears MediaDecoding and has that socket closed.
					mSocket = new Socket(mAvapIs.IOCTL_GET_DeviceIp(), PORT);
					// 32 KB receive buffer and Nagle off; then an eight-byte request of four ASCII
					// letters and four zero bytes starts the stream.
					mSocket.setReceiveBufferSize(1024 * 32);
					mSocket.setTcpNoDelay(true);
					OutputStream outputStream = mSocket.getOutputStream();
					outputStream.write('S');
					outputStream.write('Z');
					outputStream.write('B');
					outputStream.write('Z');
					outputStream.write(0);
					outputStream.write(0);
					outputStream.write(0);
					outputStream.write(0);
					outputStream.flush();
					DataInputStream dataInputStream = new DataInputStream(mSocket.getInputStream());
					// Each frame is a 32-byte header and then a body of the length stored in the
					// header. Short reads add up through start: reads of 20 and then 12 bytes
					// reach 32, reset start to 0 and parse the header.
					byte[] head = new byte[32];
					int len;
					int start = 0;
					receive:
					while (true) {
						len = dataInputStream.read(head, start, 32 - start);
						if (len == -1) {
							Logger.e(TAG, " head input stream is return -1");
							return;
						}
						start += len;
						if (start == 32) {
							start = 0;
						} else if (isRunning) {
							continue;
						}
						// 32 字节帧头：第 4 字节起为帧长度，第 27 字节为录像状态
						int headlen = ByteToInt(head, 4);
						SHOW_RECORD_LABLE = head[27] & 0xFF;
						// A negative length becomes an IOException, so the catch posts message 100
						// and finally tears the stream down.
						if (headlen < 0) {
							throw new IOException("invalid frame length: " + headlen);
						}
						// 按实际收到的数据逐步扩大缓冲区
						byte[] b = new byte[Math.min(headlen, 1024 * 32)];
						int bodyStart = 0;
						while (true) {
							if (bodyStart == b.length && b.length < headlen) {
								// Worked growth for a 100000-byte body: 32768, then 65536, then
								// min(100000, 131072) = 100000. The long multiply keeps the
								// doubling from overflowing int.
								b = Arrays.copyOf(b, (int) Math.min(headlen, (long) b.length * 2));
							}
							len = dataInputStream.read(b, bodyStart, b.length - bodyStart);
							if (len == -1) {
								Logger.e(TAG, " video input stream is return -1");
								return;
							}
							bodyStart += len;
							// A complete body is queued unless it is exactly 2048 bytes long or
							// IsSleep is set. Each frame gets a new array, which matters because
							// the queued array now belongs to DecodingThread.
							if (bodyStart == headlen) {
								if (headlen != 2048 && !IsSleep) {
									MediaDecoding = true;
									mRecordQueue.add(b);
								}
								bodyStart = 0;
							} else if (isRunning) {
								continue;
							}
							// A stop request takes effect between frames, or as soon as a partial
							// body read returns.
							if (!isRunning) {
								Logger.e(TAG, "stopSocket     isRunning置false,执行完毕          停止接收视频流");
								break receive;
							}
							break;
						}
					}
				}
				// Reached after a stop request, or at once when a socket was already open.
				MediaDecoding = false;
				Logger.e(TAG, "stopSocket    停止接收视频流");
			} catch (Exception e) {
				e.printStackTrace();
				// Closing the socket from ClosePreviewThread makes a blocked read throw "Socket
				// closed"; that case is expected and shows no message.
				if (!e.toString().contains("Socket closed")) {
					mHandler.sendEmptyMessage(100);
				}
			} finally {
				// Not stopped by stopSocket: the device ended the stream or a read failed. The
				// socket is closed and this thread let go, so a later startSocket receives again.
				if (isRunning && mSocketThread == this) {
					mSocketThread = null;
					new ClosePreviewThread().start();
				}
			}
		}
	}

	/**
	 * Little-endian decode of four bytes. The masks are needed because Java bytes are signed: byte
	 * 0xFF is -1, and (-1 << 0) & 0xFF gives 255, not -1.
	 */
	private int ByteToInt(byte[] b, int index) {
		int value = 0;
		value |= (b[index + 0] << 0) & 0x000000FF;
		value |= (b[index + 1] << 8) & 0x0000FF00;
		value |= (b[index + 2] << 16) & 0x00FF0000;
		value |= (b[index + 3] << 24) & 0xFF000000;
		return value;
	}

	private void sleeps(long ms) {
		// An interrupt is logged and swallowed, so callers cannot be cut short by interrupting the
		// thread.
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same start/stop pattern as the other worker threads: the field holds at most one live
	 * reference, and stopping only clears a flag, so an old thread can still post one more message
	 * after its 500 ms sleep.
	 */
	private void startShowLabelThread() {
		if (mOpenLabelThread == null) {
			mOpenLabelThread = new OpenLabelThread();
			mOpenLabelThread.startOpenLabelThread();
			mOpenLabelThread.start();
		}
	}

	private void stopShowLabelThread() {
		if (mOpenLabelThread != null) {
			mOpenLabelThread.stopOpenLabelThread();
			mOpenLabelThread = null;
		}
	}

	private class OpenLabelThread extends Thread {

		private boolean isRunning;

		void startOpenLabelThread() {
			isRunning = true;
		}

		void stopOpenLabelThread() {
			isRunning = false;
		}

		@Override
		public void run() {
			// Polls the saved status every 500 ms and posts 3, 12 or 4, even when the value has
			// not changed since the last poll.
			while (isRunning) {
				if (SHOW_RECORD_LABLE == 111) {
					mHandler.sendEmptyMessage(3);
					sleeps(500);
				} else if (SHOW_RECORD_LABLE == 110) {
					mHandler.sendEmptyMessage(12);
					sleeps(500);
				} else {
					mHandler.sendEmptyMessage(4);
					sleeps(500);
				}
			}
		}
	}

	private class DecodingThread extends Thread {

		private boolean isRunning;

		void startDecodingThread() {
			isRunning = true;
		}

		void stopDecodingThread() {
			isRunning = false;
		}

		@Override
		public void run() {
			// The first frame is taken at once; after that a frame is taken only when the wait
			// since the last one is long enough.
			boolean first = true;
			long lastTime = 0;
			while (isRunning) {
				if (MediaDecoding) {
					if (!IsShowState && isDeviceFragment) {
						IsShowState = true;
						mHandler.sendEmptyMessage(2);
					}
					byte[] buffer;
					if (first) {
						lastTime = System.nanoTime();
						buffer = mRecordQueue.poll();
						first = false;
					} else {
						int num = mRecordQueue.size();
						long currentTime = System.nanoTime();
						// 队列越长，解码间隔越短
						if (currentTime - lastTime < (1000 / (30 + (num / 3))) * 1000000) {
							sleeps(2);
							continue;
						}
						buffer = mRecordQueue.poll();
						lastTime = currentTime;
						first = false;
					}
					// poll returns null on an empty queue, and that tick is skipped even though
					// lastTime has already advanced. samMedia is read once, because delMedia on
					// the UI thread may null it while this thread is still winding down.
					SamMedia media = samMedia;
					if (buffer != null && media != null) {
						media.OnEncodeVideo(buffer, buffer.length);
					}
				} else {
					// Idle polling at about 30 checks a second until SocketThread sets
					// MediaDecoding.
					sleeps(33);
				}
			}
			Logger.e(TAG, "stopDecoding    停止解码线程");
			// Cleared when the thread ends, so the next DecodingThread posts message 2 again.
			IsShowState = false;
		}
	}

	/**
	 * IsSleep is cleared first so frames are kept. The decoder is set up with the current surface
	 * before any frames can come. The stream command thread starts the socket only after the
	 * device acknowledges. The decoding and label threads start at once and wait until frames
	 * arrive.
	 */
	private void getVideoData() {
		IsSleep = false;
		initMedia(LIVE_LOW_DEFINITION_IMAGE);
		new SendStreamCmdThread().start();     //开始接收视频流
		startDecoding();
		startShowLabelThread();
		tv_fps.setVisibility(View.VISIBLE);
	}

	/**
	 * MediaDecoding and IsSleep are set before delMedia so the socket thread stops queuing and the
	 * decoder stops feeding. ClosePreviewThread runs last: it sends the close command and closes
	 * the socket, which unblocks a SocketThread waiting in read.
	 */
	private void releaseVideoData() {
		Logger.d(TAG, "releaseVideoData");
		IsSleep = true;
		MediaDecoding = false;
		delMedia();
		stopSocket();
		stopDecoding();
		stopShowLabelThread();
		// Back to 99 so a later label thread starts from the not-recording branch.
		SHOW_RECORD_LABLE = 99;
		stopDeviceStateThread();
		stopSynchronousSystemTimeThread();
		stopProgressDialog();
		stopWaitAnimation();
		new ClosePreviewThread().start();  //停止推监流
	}

	/**
	 * 关闭预览：停止视频流并复位预览界面，与 Wi-Fi 变化时相同
	 */
	public void closePrewThread() {
		// Clearing the flag first stops surfaceCreated from resuming on its own and makes the
		// buttons show the connect dialog.
		isGetVideoDataSuccess = false;
		releaseVideoData();
		hidenPreviewLable();
		switchRecordUIStatus(false);
	}

	private void hidenPreviewLable() {
		// Puts the cover back and hides the record label, frame-rate text and G-sensor icon.
		mPreviewBG.setVisibility(View.VISIBLE);
		camera_recording_label.setVisibility(View.GONE);
		tv_fps.setVisibility(View.GONE);
		showRecordGsensorEvent(false);
	}

	private class SynchronousSystemTime extends Thread {

		private boolean isRunning;

		private SynchronousSystemTime() {
			super();
			// The constructor runs on the thread that calls startSynchronousSystemTimeThread (the
			// handler), which is why the dialog is updated here and not in run.
			setProgressDialogMeg(getString(R.string.synchronization_system_time));
		}

		void startSynchronousSystemTimeThread() {
			isRunning = true;
		}

		void stopSynchronousSystemTimeThread() {
			isRunning = false;
		}

		@Override
		public void run() {
			super.run();
			int retry = 0;
			// At most four attempts run, because the loop breaks when retry reaches 4, before the
			// retry < 5 bound matters. After four failures message 109 reports it, and the sequence
			// does not go on to LinkCameraTask.
			while (isRunning && retry < 5) {
				// Sends the phone's local time as yyyyMMddHHmmss, waits 200 ms, then reads the
				// reply; "1" means the device took it and message 20 continues the chain.
				mAvapIs.avSendIOCtrl(0, mAvapIs.DATE_TIME_SET, getSystemTime(), 0);
				sleepThread(200);
				String timeSync = mAvapIs.avRecvIOCtrl(0, mAvapIs.DATE_TIME_SET);
				if (timeSync != null) {
					if (timeSync.equals("1")) {
						mHandler.sendEmptyMessage(20);
						break;
					} else {
						retry += 1;
						if (retry != 4) sleepThread(200);
						else break;
					}
				} else {
					retry += 1;
					if (retry != 4) sleepThread(200);
					else break;
				}
			}
			// Four failed replies, null or not "1", leave retry at 4 and post 109. A stop request
			// before that leaves retry below 4, so no message is sent.
			if (retry == 4) mHandler.sendEmptyMessage(109);
		}
	}

	private String getSystemTime() {
		// Fourteen digits, year first, 24-hour clock, in the phone's default time zone.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		Date date = new Date();
		return simpleDateFormat.format(date);
	}

	private void startSynchronousSystemTimeThread() {
		// Only one time-sync thread at a time; stopping just clears its flag, so it finishes the
		// attempt in progress.
		if (mSystemTime == null) {
			mSystemTime = new SynchronousSystemTime();
			mSystemTime.startSynchronousSystemTimeThread();
			mSystemTime.start();
		}
	}

	private void stopSynchronousSystemTimeThread() {
		if (mSystemTime != null) {
			mSystemTime.stopSynchronousSystemTimeThread();
			mSystemTime = null;
		}
	}

	private class LinkCameraTask extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {
			setProgressDialogMeg(getString(R.string.get_device_info));
		}

		@Override
		protected String doInBackground(Void... params) {
			// Up to five requests 100 ms apart; a reply counts only if it contains both ':' and
			// '-'. Otherwise the last reply, possibly null, is returned and onPostExecute checks
			// it again.
			String paramsStr = "";
			if (mAvapIs != null) {
				for (int i = 0; i < 5 && !this.isCancelled(); i++) {
					mAvapIs.avSendIOCtrl(0, mAvapIs.DEVICE_STATUS_GET, " ", 0);
					sleepThread(100);
					paramsStr = mAvapIs.avRecvIOCtrl(0, mAvapIs.DEVICE_STATUS_GET);
					Logger.e(TAG, "device info :" + paramsStr);
					if (paramsStr != null && paramsStr.contains(":") && paramsStr.contains("-")) {
						return paramsStr;
					}
				}
			}
			return paramsStr;
		}

		@Override
		protected void onPostExecute(String result) {
			if (this.isCancelled()) return;
			if (result != null && result.contains(":") && result.contains("-")) {
				try {     //获取设备配置数据成功
					mApplication.showToast(getString(R.string.connection_is_successful));
					// The reply is comma-separated and must have at least 19 fields. Fewer fields,
					// or a non-numeric field 6 or 11 parsed in SetCamParameters, throw and end in
					// the connection-failure toast.
					String[] paramsArray = result.split(",");
					String Vtsize = paramsArray[0];
					String Smalltsize = paramsArray[1];
					String TStime = paramsArray[2];
					String OSD = paramsArray[3];
					String Volume = paramsArray[4];
					String G_sensor = paramsArray[5];
					String Recode = paramsArray[6];
					String Cardvolume = paramsArray[7];
					String state = paramsArray[8];
					String Soft_Version = paramsArray[9];
					String Vip = paramsArray[10];
					String Video_Frame = paramsArray[11];
					String Split = paramsArray[12];
					String Cvbs = paramsArray[13];
					String Park_Monitor = paramsArray[14];
					String flag = paramsArray[15];
					String sd_free = paramsArray[16];
					String sd_Frequency = paramsArray[17];
					String sd_LifeValue = paramsArray[18];
					// Field 15 must equal a fixed marker string; any other value stops the link
					// with a toast and streaming never starts.
					if (!flag.equals("HZ2!%6")) {
						mApplication.showToast(getString(R.string.flag_haizhen));
						stopProgressDialog();
						return;
					}
					SetCamParameters(Vtsize, Smalltsize, TStime, OSD, Volume, G_sensor, Recode, Cardvolume,
							state, Soft_Version, Vip, Video_Frame, Split, Cvbs, Park_Monitor,
							sd_free, sd_Frequency, sd_LifeValue);
					// Card present unless the capacity field is exactly "0".
					BaseApplication.CAMERA_CDCARD_STATE = !Cardvolume.equals("0");   //修改sd卡状态
					mHandler.sendEmptyMessage(23);   //获取设备数据成功
				} catch (Exception e) {
					e.printStackTrace();
					mApplication.showToast(getString(R.string.connection_is_failure));  //连接失败
					stopProgressDialog();
				}
			} else {
				mApplication.showToast(getString(R.string.connection_is_failure));
				stopProgressDialog();
			}
		}
	}

	private void SetCamParameters(String vtsize, String smalltsize, String tStime, String OSD,
								  String Volume, String G_sensor, String Recode,
								  String cardvolume, String state, String soft_Version, String vip,
								  String video_Frame, String split, String cvbs,
								  String Park_Monitor, String sd_free, String sd_Frequency,
								  String sd_LifeValue) {

		// Field 0 becomes the stored resolution index 0, 1 or 2; any other value stores 99, which
		// message 23 labels as 720P.
		switch (vtsize) {                 //视频尺寸
			case "0":     //1080 * 1920
				mConfig.setVideoResolution(0);
				break;
			case "1":     //720  * 1280
				mConfig.setVideoResolution(1);
				break;
			case "2":      //VGA  640 * 480
				mConfig.setVideoResolution(2);
				break;
			default:
				mConfig.setVideoResolution(99);
				break;
		}
		// Only 1, 3 and 5 minutes map to indexes 0, 1 and 2; any other value leaves the stored
		// setting unchanged, and so does an unknown G-sensor level below.
		switch (tStime) {                //TS录制时间(分钟)
			case "1":
				mConfig.setVideoTime(0);
				break;
			case "3":
				mConfig.setVideoTime(1);
				break;
			case "5":
				mConfig.setVideoTime(2);
				break;
		}
		// For these on/off fields only "0" means off, so any other text, even empty, stores 1.
		if (OSD.equals("0"))        //关闭OSD
			mConfig.setOSDState(0);
		else
			mConfig.setOSDState(1);

		if (Volume.equals("0"))    //关闭录音功能
			mConfig.setRecordState(0);
		else
			mConfig.setRecordState(1);

		switch (G_sensor) {              //G_Sensor
			case "0":     //关闭
				mConfig.setG_sensorState(0);
				break;
			case "1":
				mConfig.setG_sensorState(1);
				break;
			case "2":
				mConfig.setG_sensorState(2);
				break;
			case "3":
				mConfig.setG_sensorState(3);
				break;
		}
		if (cvbs.equals("0")) {
			mConfig.setCVBSState(0);   //CVBS关闭
		} else {
			mConfig.setCVBSState(1);  //CVBS打开
		}
		if (Park_Monitor.equals("0")) {
			mConfig.setParkingMonitor(0);   //停车监控关闭
		} else {
			mConfig.setParkingMonitor(1); //停车监控打开
		}
		// Fields 4 and 6 differ: field 4 sets the mic recording state, and field 6 is parsed as
		// the speaker volume. A parse error here leaves the settings above already stored.
		mConfig.setVolume(Integer.parseInt(Recode));  //设备扬声器音量
		mConfig.setSDCardSpace(cardvolume);           //设备sd卡容量
		mConfig.setSDCardFree(sd_free);                //sd卡剩余容量
		mConfig.setSDCardWrite(sd_Frequency);
		mConfig.setSDCardLifeTime(sd_LifeValue);    //SD卡剩余寿命
		mConfig.setSDCardDistribution(split);   //SD卡容量分配
		mConfig.setSetTime(state);    //设置时间
		mConfig.setVersion(soft_Version);  //设备版本号
		mConfig.setDevIp(vip);          //设备的局域网ip
		mConfig.setDevFrequency(Integer.parseInt(video_Frame));   //视频帧率
	}

	/**
	 * Reuses the one dialog when it exists and shows it again with the new text;
	 * stopProgressDialog dismisses it and drops the reference, so the next call builds a new one.
	 */
	private void setProgressDialogMeg(String msg) {
		if (mProgressDialog == null) {
			mProgressDialog = new SnapProgressDialog(getActivity());
			mProgressDialog.setMessage(msg);
		} else {
			mProgressDialog.setMessage(msg);
		}
		mProgressDialog.show();
	}


	/**
	 * Unlike setProgressDialogMeg, an existing dialog keeps its current message.
	 */
	private void startProgressDialog() {
		if (mProgressDialog == null) {
			mProgressDialog = new SnapProgressDialog(getActivity());
			mProgressDialog.setMessage(getString(R.string.being_loaded));
		}
		mProgressDialog.show();
	}

	private void stopProgressDialog() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}

	private class RecordThread extends Thread {
		boolean enable;

		RecordThread(boolean enable) {
			super();
			// Runs on the clicking thread, so the dialog appears before run starts.
			startProgressDialog();
			this.enable = enable;
		}

		@Override
		public void run() {
			// Sends the requested mic state, waits 200 ms and reads the reply. Only "1" updates
			// the state through message 10; any other reply posts 11, which only closes the
			// dialog.
			mAvapIs.avSendIOCtrl(0, mAvapIs.NET_RECODE_VOLUE, enable ? "1" : "0", 0);
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			String s = mAvapIs.avRecvIOCtrl(0, mAvapIs.NET_RECODE_VOLUE);
			if (s != null && s.equals("1")) {
				Message message = Message.obtain();    //录音 设置   1
				message.what = 10;
				message.arg1 = enable ? 1 : 0;
				mHandler.sendMessage(message);
				Logger.e(TAG, "录音 设置  enable==" + enable);
			} else {
				mHandler.sendEmptyMessage(11);
			}
		}
	}

	private class startRecordTask extends AsyncTask<Void, Void, String> {

		private boolean isRecord;

		startRecordTask(boolean isRecord) {
			this.isRecord = isRecord;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			startProgressDialog();
		}

		@Override
		protected String doInBackground(Void... params) {
			// Up to five tries 200 ms apart; only replies "1", "2" and "3" end the loop, and
			// anything else is sent again. Five misses return null, shown as the set-failure
			// toast.
			String paramsStr = null;
			if (isRecord) {
				for (int i = 0; i < 5; i++) {
					mAvapIs.avSendIOCtrl(0, mAvapIs.RECORD_START, "", 0);
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					paramsStr = mAvapIs.avRecvIOCtrl(0, mAvapIs.RECORD_START);
					if (paramsStr != null) {
						switch (paramsStr) {
							case "1":
								return paramsStr;
							case "2":
								return paramsStr;
							case "3":
								return paramsStr;
						}
					}
				}
			} else {
				for (int i = 0; i < 5; i++) {
					mAvapIs.avSendIOCtrl(0, mAvapIs.RECORD_STOP, "", 0);
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					paramsStr = mAvapIs.avRecvIOCtrl(0, mAvapIs.RECORD_STOP);
					if (paramsStr != null) {
						switch (paramsStr) {
							case "1":
								return paramsStr;
							case "2":
								return paramsStr;
							case "3":
								return paramsStr;
						}
					}
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Only a toast is shown here; the record UI changes when the next frame header status
			// reaches OpenLabelThread.
			if (result != null) {
				switch (result) {
					case "1":
						if (isRecord) {
							mApplication.showToast(getString(R.string.start_video));
						} else {
							mApplication.showToast(getString(R.string.stop_video));
						}
						break;
					case "2":
						mApplication.showToast(getString(R.string.set_failure));
						break;
					case "3":
						mApplication.showToast(getString(R.string.tf_card_not_detected));
						break;
				}
			} else {
				mApplication.showToast(getString(R.string.set_failure));
			}
			stopProgressDialog();
		}
	}

	private class SnapThread extends Thread {

		/**
		 * The constructor runs on the clicking thread: it plays the shutter sound, shows the
		 * dialog and switches both snap icons on; message 5, 6 or 9 switches them back.
		 */
		private SnapThread() {

			picSp.play(picNum, 1, 1, 0, 0, 1);
			startProgressDialog();
			tv_camera_snap.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_snap_on), null, null);
			img_full_screen_snap.setImageResource(R.drawable.ic_full_screen_snap_on);
		}

		@Override
		public void run() {
			if (mAvapIs != null) {
				// One snapshot command, then up to five reads. Each read waits 300 ms, and failed
				// reads before the last also wait 500 ms. About 5 x 300 + 4 x 500 = 3500 ms pass
				// before message 6.
				mAvapIs.avSendIOCtrl(0, mAvapIs.SNAPSHOT, "", 0);
				for (int i = 0; i < 5; i++) {
					sleeps(300);
					String paramsStr = mAvapIs.avRecvIOCtrl(0, mAvapIs.SNAPSHOT);
					Logger.e(TAG, "snap path:" + paramsStr);
					// A reply counts when it contains ".jpg"; it is used as a path under the
					// device's HTTP server on port 9000.
					if (paramsStr != null && !paramsStr.equals("") && paramsStr.contains(".jpg")) {
						final String urlString = "http://" + mAvapIs.IOCTL_GET_DeviceIp() + ":9000/" + paramsStr;    //http下载快照
						Logger.e(TAG, "拍照 url   urlString==" + urlString);
						DownNetFile(urlString);
						return;
					} else {
						if (i < 4) {
							sleeps(500);
						} else {
							mHandler.sendEmptyMessage(6);//拍照失败
							return;
						}
					}
				}
			} else {
				mHandler.sendEmptyMessage(6);
			}
		}
	}

	/**
	 * Called from SendStreamCmdThread's thread, while SocketThread's finally and stopSocket on the
	 * main thread also write mSocketThread.
	 */
	private void startSocket() {
		if (mSocketThread == null) {
			mSocketThread = new SocketThread();
			mSocketThread.startSocketThread();
			mSocketThread.start();
		}
	}

	/**
	 * Only clears the flag and the reference; the socket itself is closed by ClosePreviewThread.
	 */
	private void stopSocket() {
		if (mSocketThread != null) {
			mSocketThread.stopSocketThread();
			mSocketThread = null;
		}
	}

	private void startDecoding() {
		if (mDecodingThread == null) {
			mDecodingThread = new DecodingThread();
			mDecodingThread.startDecodingThread();
			mDecodingThread.start();
		}
	}

	private void stopDecoding() {
		if (mDecodingThread != null) {
			mDecodingThread.stopDecodingThread();
			mDecodingThread = null;
		}
	}

	private class SendStreamCmdThread extends Thread {

		private SendStreamCmdThread() {
			super();
			// Runs on the thread that creates the object, so the wait animation starts before the
			// command is sent.
			startWaitAnimation();
		}

		@Override
		public void run() {
			if (mAvapIs != null) {
				mAvapIs.avSendIOCtrl(0, mAvapIs.STREAMOUT_ENABEL, "1", 0);
				sleeps(100);
				String status = mAvapIs.avRecvIOCtrl(0, mAvapIs.STREAMOUT_ENABEL);
				// A null reply means no answer from the device (message 99); any non-null reply,
				// whatever its text, starts the socket thread.
				if (status == null) {
					mHandler.sendEmptyMessage(99);   //返回null,说明连接断开了。不能开始接收视频流
				} else {
					startSocket();   //开始接收视频流
				}
			} else {
				mHandler.sendEmptyMessage(99);
			}
		}
	}

	private class ClosePreviewThread extends Thread {

		@Override
		public void run() {
			// The handle is fetched again if it was never set; the close command is sent even when
			// no socket is open.
			if (mAvapIs == null) {
				mAvapIs = mApplication.getAvapIs();
			}
			mAvapIs.avSendIOCtrl(0, mAvapIs.CLOSEAMOUT_ENABEL, "", 0);
			// Shuts down both directions and then closes in finally, so mSocket is reset even if
			// shutdown throws; a null mSocket is what lets the next SocketThread open a new
			// socket.
			if (mSocket != null) {
				try {
					try {
						mSocket.shutdownInput();
						mSocket.shutdownOutput();
					} finally {
						// Also when the peer has already closed or reset the connection.
						mSocket.close();
						mSocket = null;
					}
					Logger.e(TAG, "   关闭预览    mSocket置空");
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 2017 is the request code used for the Wi-Fi picker in showConnectDialog; the result code
		// is ignored, and message 25 rechecks Wi-Fi 2000 ms later.
		if (requestCode == 2017) {
			startProgressDialog();
			mHandler.sendEmptyMessageDelayed(25, 2000);   //wifi不对，去连接后返回回来执行
			Logger.e(TAG, "连接wifi,返回      onActivityResult");
		}
	}

	/**
	 * 设备未连接WiFi提示对话框
	 */
	private void showConnectDialog() {
		// Three buttons: one opens the system Wi-Fi picker; one starts streaming again if a link
		// already succeeded, or else starts the full link chain at DeviceStateThread; the third
		// has an empty handler.
		new AlertDialog(getActivity())
				.builder()
				.setTitle("")
				.setPositiveButton(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.setAction("android.net.wifi.PICK_WIFI_NETWORK");
						startActivityForResult(intent, 2017);
					}
				})
				.setPositiveButton1(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (!isConnectDeviceWifi()) {
							mApplication.showToast(getString(R.string.not_connect_unpreviewable));
						} else {
							if (isGetVideoDataSuccess) {
								getVideoData();
							} else {
								startDeviceStateThread(0);
							}
						}
					}
				})
				.setPositiveButton2(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
					}
				}).show();
	}

	private boolean isConnectDeviceWifi() {
		// Only reports whether any Wi-Fi network is active; the network name is not compared with
		// the device.
		return isWiFiConnection;
	}

	private void startDeviceStateThread(int flag) {
		// The constructor shows the "connecting" dialog on the calling thread; a second call while
		// a thread exists only updates clickFlag.
		clickFlag = flag;
		if (mDeviceStateThread == null) {
			mDeviceStateThread = new DeviceStateThread();
			mDeviceStateThread.startDeviceStateThread();
			mDeviceStateThread.start();
		}
	}

	private void stopDeviceStateThread() {
		if (mDeviceStateThread != null) {
			mDeviceStateThread.stopDeviceStateThread();
			mDeviceStateThread = null;
		}
	}

	private class DeviceStateThread extends Thread {

		boolean isRunning;

		private DeviceStateThread() {
			super();
			setProgressDialogMeg(getString(R.string.are_connected_devices));
			isRunning = false;
		}

		void startDeviceStateThread() {
			isRunning = true;
		}

		void stopDeviceStateThread() {
			isRunning = false;
		}

		@Override
		public void run() {
			int num = 0;
			while (isRunning) {    //获取设备状态
				if (mAvapIs == null) {
					mAvapIs = mApplication.getAvapIs();
				}
				Logger.e(TAG, "mAvapIs==" + String.valueOf(mAvapIs));
				Logger.e(TAG, "mApplication==" + String.valueOf(mApplication));
				Logger.e(TAG, "mApplication.DEVICE_ID==" + BaseApplication.DEVICE_ID);
				// Registers the device ID on every attempt before asking for its state, then waits
				// 1000 ms. State 1 posts 21 and ends the loop.
				mAvapIs.Add_Device(BaseApplication.DEVICE_ID);

				int linkSte = mAvapIs.GetDeviceState(BaseApplication.DEVICE_ID);
				sleepThread(1000);
				Logger.e(TAG, "linkSte:" + linkSte);
				if (linkSte == 1) {          //连接成功，同步时间
					mHandler.sendEmptyMessage(21);
					break;
				} else {
					// num is checked before it is incremented, so six failed attempts, about six
					// seconds, pass before message 109.
					if (num == 5) {
						mHandler.sendEmptyMessage(109);
						break;
					}
					num++;
				}
			}
		}
	}

	private void sleepThread(long time) {
		// Same as sleeps: an interrupt is logged and the thread carries on.
		try {
			Thread.sleep(time);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

}
