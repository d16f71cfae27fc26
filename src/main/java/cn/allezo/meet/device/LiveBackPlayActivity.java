/*
 * Plays back a recorded file from a camera device. It asks the device over AVAPIs for the file's
 * state and resolution, sets up a hardware decoder on the SurfaceView's surface, then opens a TCP
 * connection and reads headed frames. SocketThread queues video frames for VideoMediaThread and
 * hands type-7 frames to SamMedia; audio returned through AudioData is queued for AudioMediaThread
 * and written to an AudioTrack. Worker threads post numbered messages to the main-thread Handler,
 * which updates the UI, opens the connection or tears playback down. mStartDecodeThread gates both
 * players, while mPause and the lock object suspend them.
 */
package cn.allezo.meet.device;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.allezo.camera.device.tool.AVAPIs;
import cn.allezo.camera.device.tool.SamMedia;
import cn.allezo.meet.BaseApplication;
import cn.allezo.meet.R;
import cn.allezo.meet.activity.BaseActivity;
import cn.allezo.meet.device.entity.VideoInfo;
import cn.allezo.meet.device.util.ScreenUtil;
import cn.allezo.meet.utils.Logger;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Registered as SamMedia's audio callback at the end of onCreate and unregistered first thing in
 * onDestroy.
 */
public class LiveBackPlayActivity extends BaseActivity implements
		SamMedia.AudioCallBack{

	private static final String TAG = LiveBackPlayActivity.class.getSimpleName();
	private BaseApplication mApplication;
	private AVAPIs mAvapIs;
	//请求接入点参数
	private final static int dstPort = 9002;
	private Socket mSocket = null;
	/**
	 * Gate read by both player threads. clearBuf clears it; SocketThread sets it once enough
	 * frames are buffered, message 3 sets it after a seek or at end of stream, and
	 * VideoMediaThread clears it on reaching the last second.
	 */
	private boolean mStartDecodeThread;
	/**
	 * Each entry is a 16-byte head (8-byte timestamp, 4-byte type, 4-byte duration, all
	 * little-endian) followed by the frame payload, as built in SocketThread.
	 */
	private ConcurrentLinkedQueue<byte[]> mRecordQueue = null;
	/**
	 * PCM chunks received through AudioData, drained by AudioMediaThread into mAudioTrack.
	 */
	private ConcurrentLinkedQueue<byte[]> mAudioQueue = null;
	private int mVideoCurrentTime,mVideoDurationTime;
	private int mRemainTime=6;
	private SocketThread mSocketThread;
	private Handler mThreadHandler;
	private String mPath;
	private TextView mCurrentTimeTv, mTotalTimeTv;
	private ImageView mBack,mPlayBtn;
	private LinearLayout mBottomMennu;
	private SurfaceView mSurfaceView;
	private SeekBar mSeekBar;
	private ImageView mWaitImg;
	private VideoMediaThread mVideoMediaThread;
	private int SeekDirection = 1;
	/**
	 * While true, both player threads block on object. PlayOnClick toggles it, message 3 clears it
	 * and onPause sets it.
	 */
	private boolean mPause;
	private boolean mIsPlay;
	Object mObject = new Object();
	/**
	 * Monitor shared by both player threads and the two resume paths (message 3 and PlayOnClick),
	 * which call notifyAll on it.
	 */
	final Object object = new Object();

	private VideoInfo mInfo;
	/**
	 * Keeps onCreate's setup loop polling. Failure messages, onPause and the end of the single
	 * setup attempt clear it.
	 */
	private boolean isInitEnd = true;
	/**
	 * Set by message 0 when the device reports state "0"; the setup loop waits for it before
	 * creating the decoder.
	 */
	private boolean isFileInfo;
	/**
	 * Set by a player thread as it enters the paused wait and cleared by message 3. The seek
	 * listener ignores seeks while paused until both threads are waiting.
	 */
	private boolean mVideoWait;
	private boolean mAudioWait;
	/**
	 * Set in onDestroy, so a SocketThread whose run starts afterwards returns without connecting.
	 */
	private boolean mOpendSocket;
	//硬解
	private SamMedia mSamMedia;
	private Surface mSurface;
	int f1,f2;
	long time1,time2;
	int frameLen1,frameLen2;


	/**
	 * Built on the main thread in a field initializer, so every case runs on the UI thread. Codes:
	 * 0 file info, 1 first frame decoded, 2 progress in seconds, 3 resume after a seek or end of
	 * stream, 4 failure, 5 open the stream, 99 tear down.
	 */
	@SuppressLint("HandlerLeak") private Handler mHandler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			switch (msg.what) {
				case 0:
					// Set true once the device has answered the file request; onPause sets it
					// false after sending the close command.
					BaseApplication.CLOSE_FILE = true;
					VideoInfo temp = (VideoInfo) msg.obj;
					// Any negative state shows a toast and ends the setup loop, so no decoder and
					// no connection are created.
					if (temp.VideoState.equals("-2")) {
						Toast.makeText(LiveBackPlayActivity.this, getString(R.string.device_failed_opend_file), Toast.LENGTH_SHORT).show();
						stopWaitAnimation();
						isInitEnd = false;
					}else if (temp.VideoState.equals("-3")) {
						Toast.makeText(LiveBackPlayActivity.this, getString(R.string.device_failed_file_info), Toast.LENGTH_SHORT).show();
						stopWaitAnimation();
						isInitEnd = false;
					}else if (temp.VideoState.equals("-4")) {
						Toast.makeText(LiveBackPlayActivity.this, getString(R.string.device_operation_failure), Toast.LENGTH_SHORT).show();
						stopWaitAnimation();
						isInitEnd = false;
					}else if (temp.VideoState.equals("0")) {
						mInfo = temp;
						isFileInfo = true;
					}
				break;
				case 1:
					stopWaitAnimation();
					break;
				case 2:
					// arg1 is in whole seconds: multiplied by 1000 for the mm:ss formatter, and
					// used directly as the seek bar position because the bar's maximum is also in
					// seconds.
					String time = getVideoTime(msg.arg1 * 1000);
					mCurrentTimeTv.setText(time);
					mSeekBar.setProgress(msg.arg1);
					break;
				case 3:
					// Drops whatever is queued and starts both players at once, without waiting
					// for the 60-frame buffer.
					clearBuf();
					mStartDecodeThread = true;
					if (mPause) {
						mPlayBtn.setBackgroundResource(R.drawable.preview_stop_nomal);
							{
								// The wait flags are reset under the same lock the players wait
								// on, so the seek listener sees them running again.
								synchronized (object){
									object.notifyAll();
									mPause = false;
									mAudioWait = false;
									mVideoWait = false;
								}
							}
					}

					break;
				case 4:
					Toast.makeText(LiveBackPlayActivity.this,getString(R.string.failed_to_get_file),Toast.LENGTH_SHORT).show();
					stopWaitAnimation();
					isInitEnd = false;
					break;
				case 5:
					startSocket();
					break;
				// Posted by SocketThread on any exception whose text lacks "Socket closed".
				case 99:
					stopSocket();
					delMedia();
					mApplication.destoryActivity();
					break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.live_back_play);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		mApplication = BaseApplication.getInstance();
		mAvapIs = mApplication.getAvapIs();
		mRecordQueue = new ConcurrentLinkedQueue<>();
		mAudioQueue = new ConcurrentLinkedQueue<>();

		// The track plays 8000 Hz mono 16-bit PCM in streaming mode, with a buffer four times the
		// platform minimum; it is created once and released in delMedia.
		buf_size = AudioTrack.getMinBufferSize(8000,AudioFormat.CHANNEL_CONFIGURATION_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		if (mAudioTrack == null) {
			mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, buf_size * 4,
                    AudioTrack.MODE_STREAM);
		}

		Intent intent = getIntent();
		if (intent != null) {
			mPath = intent.getStringExtra("path");
		}

		// Must run before initView, which uses the duration for the seek bar maximum and the
		// total-time label.
		mVideoDurationTime = getVideoTotalTime(mPath);
		initView();
		// Polls every 50 ms until both the file info (message 0) and the surface (surfaceChanged)
		// are present, then makes one decoder attempt. Success posts message 5 so the socket opens
		// from the main thread; failure shows the error text via post because this is a worker
		// thread.
		new Thread() {
			public void run() {

				while (isInitEnd) {
					SleepThread(50);
					if (isFileInfo&&mSurface!=null) {
						int ret = initMedia(GetStream(mInfo.VideoWidth, mInfo.VideoHeight));
						if (ret != -1) {
							mHandler.sendEmptyMessage(5);
						}else {
							mTvPlayErro.post(new Runnable() {
								@Override
								public void run() {
									mTvPlayErro.setVisibility(View.VISIBLE);
								}
							});
						}
						isInitEnd = false;
					}
				}
			}
		}.start();
		// The constructor runs here on the main thread and starts the wait animation before the
		// request is sent.
		new VideoInfoThread().start();

		SamMedia.setAudioCallBack(this);
	}
	private TextView mTvPlayErro;

	@SuppressLint("CutPasteId")
	private void initView() {
		mBottomMennu = (LinearLayout) findViewById(R.id.bottom_menu);
		mBottomMennu.getBackground().setAlpha(140);

		mBack = (ImageView) findViewById(R.id.iv_camera_live_back);
		mBack.setOnClickListener(new BackOnClick());

		mSurfaceView = (SurfaceView) findViewById(R.id.sv_preview);
		mSurfaceView.getHolder().addCallback(mCallback);
		mSurfaceView.setOnClickListener(new LiveOnClick());


		mSeekBar = (SeekBar) findViewById(R.id.mediacontroller_progress);
		mSeekBar.setOnSeekBarChangeListener(mSeekBarChangeListener);
		// The bar counts whole seconds, e.g. a 140000 ms duration gives a maximum of 140.
		mSeekBar.setMax(mVideoDurationTime / 1000);

		mPlayBtn = (ImageView) findViewById(R.id.iv_play);
		mPlayBtn.setOnClickListener(new PlayOnClick());


		mWaitImg = (ImageView) findViewById(R.id.iv_camera_wait);
		mCurrentTimeTv = (TextView) findViewById(R.id.tv_current_time);
		mCurrentTimeTv.setText("00:00");
		mTotalTimeTv = (TextView) findViewById(R.id.tv_total_time);
		mTotalTimeTv.setText(getVideoTime(mVideoDurationTime));

		mTvPlayErro = (TextView) findViewById(R.id.id_tv_paly_error);
	}

	/**
	 * SurfaceView生命周期回调接口
	 */
	private SurfaceHolder.Callback mCallback = new SurfaceHolder.Callback() {

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			// Both players start with the surface but idle in 33 ms sleeps until
			// mStartDecodeThread is set.
			startVideoMedia();
			startAudioMedia();
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            // The surface is captured here rather than in surfaceCreated; the setup loop waits for
            // it to be non-null.
            mSurface = holder.getSurface();
		}
		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
            mSurface = null;

			// Interrupts come first so threads blocked in object.wait() or a sleep wake up;
			// clearing their run flags afterwards lets their loops exit.
			MandatoryStopSocket();
			MandatoryStopVideoMedia();
			MandatoryStopAudioMedia();

			stopSocket();
			stopVideoMedia();
			stopAudioMedia();

			clearBuf();
			delMedia();
		}
	};
	//硬解视频
	private int initMedia(int stream){
		// A resolution that GetStream does not know initializes no decoder and counts as failed.
		int error = -1;
		// The decoder is built at most once; a later call leaves error at -1 and returns it.
		if (mSamMedia == null) {
			mSamMedia = new SamMedia();
			if (stream == 0){
				// The stream index is passed to initVideo as its last argument, together with the
				// matching resolution.
				error = mSamMedia.initVideo(mSurface,1920,1080,null,0);
				mSamMedia.initAudio();
			}else if (stream == 1){
				error = mSamMedia.initVideo(mSurface,1280,720,null,1);
				mSamMedia.initAudio();
			}else if (stream == 2){
				error = mSamMedia.initVideo(mSurface,848,480,null,2);
				mSamMedia.initAudio();
			}
		}
		return error;
	}

	private void delMedia() {
		if (mSamMedia != null)
			mSamMedia.releaseVideo();

		if (mAudioTrack != null)
			mAudioTrack.release();
	}


	/**
	 * Width and height must match one of three resolution pairs exactly as strings; e.g.
	 * "1280","720" gives 1; anything else gives -1.
	 */
	private int GetStream(String mVideoWidth, String mVideoHeight) {
		if (mVideoWidth.equals("1920") && mVideoHeight.equals("1080")) {
			return 0;
		} else if (mVideoWidth.equals("1280") && mVideoHeight.equals("720")) {
			return 1;
		} else if (mVideoWidth.equals("848") && mVideoHeight.equals("480")) {
			return 2;
		} else {
			return -1;
		}
	}
	/**
	 * 启动视频解码线程
	 */
	private void startVideoMedia() {
		if (mVideoMediaThread == null) {
			mVideoMediaThread = new VideoMediaThread();
			mVideoMediaThread.startVideoMediaThread();
			mVideoMediaThread.start();
		}
	}

	/**
	 * 关闭视频解码线程
	 */
	private void stopVideoMedia() {
		if (mVideoMediaThread != null) {
			// Only clears the run flag; the thread finishes its current pass before its loop
			// exits.
			mVideoMediaThread.stopVideoMediaThread();
			mVideoMediaThread = null;
		}
	}

	/**
	 * 强制关闭视频解码线程
	 */
	private void MandatoryStopVideoMedia() {
		if (mVideoMediaThread != null)
			mVideoMediaThread.interrupt();
	}

	private void startAudioMedia() {
		if (mAudioMediaThread == null) {
			mAudioMediaThread = new AudioMediaThread();
			mAudioMediaThread.startAudioMediaThread();
			mAudioMediaThread.start();
		}

	}

	private void stopAudioMedia() {
		if (mAudioMediaThread != null) {
			mAudioMediaThread.stopAudioMediaThread();
			mAudioMediaThread = null;
		}
	}

	private void MandatoryStopAudioMedia() {
		if (mAudioMediaThread != null)
			mAudioMediaThread.interrupt();
	}


	/**
	 * 对销毁方法进行监听
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
        SamMedia.setAudioCallBack(null);
        mHandler.removeCallbacksAndMessages(null);
		// Set before the threads are stopped so a SocketThread that has not yet entered run does
		// not connect.
		mOpendSocket = true;

		MandatoryStopSocket();
		MandatoryStopVideoMedia();
		MandatoryStopAudioMedia();

		stopSocket();
		stopVideoMedia();
		stopAudioMedia();

	    clearBuf();
        delMedia();
		// Closing the socket unblocks SocketThread's read. SocketThread skips message 99 for
		// exceptions whose text contains "Socket closed".
		if (mSocket != null){
			try {
				mSocket.shutdownInput();
				mSocket.shutdownOutput();
				mSocket.close();
			} catch (Exception e) {
            }
		}

	}
	private void startSocket() {
		if (mSocketThread == null) {
			mSocketThread = new SocketThread();
			mSocketThread.startSocketThread();
			mSocketThread.start();
		}
	}

	private void stopSocket() {
		if (mSocketThread != null) {
			mSocketThread.stopSocketThread();
			mSocketThread = null;
		}
	}
	private void MandatoryStopSocket() {
		if (mSocketThread != null)
			mSocketThread.interrupt();
	}

	private AnimationDrawable animationDrawable;
	/**
	 * At most one animation runs at a time. It is called from the thread constructors, which run
	 * on the main thread, so the view is touched only there.
	 */
	private void startWaitAnimation() {
		if (animationDrawable == null) {
			mWaitImg.setVisibility(View.VISIBLE);
			animationDrawable = (AnimationDrawable) mWaitImg.getBackground();
			animationDrawable.start();
		}
	}

	private void stopWaitAnimation() {
		if (animationDrawable != null) {
			animationDrawable.stop();
			mWaitImg.setVisibility(View.GONE);
			animationDrawable = null;
		}
	}
	/**
	 * The interrupt is swallowed; callers rely on their run flags to decide whether to stop.
	 */
	private void SleepThread(long time) {
		try {
			Thread.sleep(time);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Besides emptying both queues it lowers the decode gate, so the players idle until it is
	 * raised again.
	 */
	private void clearBuf() {
		if (mAudioQueue != null) {
			mAudioQueue.clear();
		}
		if (mRecordQueue != null) {
			mRecordQueue.clear();
		}
        mStartDecodeThread = false;
	}

	/**
	 * Little-endian: bytes 0x10,0x27,0x00,0x00 at offset give 0x2710 = 10000.
	 */
	private int ByteToInt(byte[] b, int offset) {
		return (b[offset] & 0x000000ff) | (b[offset + 1] << 8 & 0x0000ff00) | (b[offset + 2] << 16 & 0x00ff0000) | (b[offset + 3] << 24 & 0xff000000);
	}

	/**
	 * Reads b[0..7] little-endian: b[7] ends up as the most significant byte.
	 */
	public long bytes2Long(byte[] b) {
		long a = 0;
		for (int i = 8; i > 0; i--) {
			a = a << 8 | b[i - 1] & 0xff;
		}
		return a;
	}

	/**
	 * Inverse of bytes2Long: least significant byte first, using arithmetic shifts, so negative
	 * values fill with 0xff.
	 */
	private byte[] getBytesLong(long x) {
		long temp = x;
		byte[] b = new byte[8];
		for (int i = 0; i < 8; i++) {
			b[i] = new Long(temp & 0xff).byteValue();
			temp = temp >> 8;
		}
		return b;
	}

	/**
	 * Four little-endian bytes of x, matching what ByteToInt reads back.
	 */
	private byte[] getBytesInt(int x) {
		byte[] bb = new byte[4];
		int temp = x;
		for (int i = 0; i < 4; i++) {
			bb[i] = Integer.valueOf(temp & 0xff).byteValue();
			temp = temp >> 8;
		}

		return bb;
	}

	public byte[] byteMerger(byte[] bt1, byte[] bt2) {
		byte[] bt3 = new byte[bt1.length + bt2.length];
		System.arraycopy(bt1, 0, bt3, 0, bt1.length);
		System.arraycopy(bt2, 0, bt3, bt1.length, bt2.length);
		return bt3;
	}

    private int getVideoTotalTime(String path) {
		// Takes the file name, drops everything up to the first '_' after index 0 and everything
		// from the first '.', then splits the rest on '_' into start and end stamps. Each stamp is
		// expected to be 14 characters, with the minute at indices 10–11 and the second at 12–13.
		// Hours are not read.
		String s = path.substring(path.lastIndexOf("/") + 1, path.length());
		s = s.substring(s.indexOf('_', 1) + 1, s.indexOf("."));
        String[] s1 = s.split("_");
        int mStartMinute = Integer.parseInt(s1[0].substring(10, (s1[0].length() - 2)));
        int mStartSecond = Integer.parseInt(s1[0].substring(12, (s1[0].length())));
        int mEndMinute = Integer.parseInt(s1[1].substring(10, (s1[1].length() - 2)));
        int mEndSecond = Integer.parseInt(s1[1].substring(12, (s1[1].length())));

        // Borrows across units. Start 58:50 and end 01:10: the second becomes 70 and the minute 0,
        // then the minute becomes 60, giving ((60-58)*60 + (70-50))*1000 = 140000 ms.
        if (mEndSecond < mStartSecond) {
            mEndSecond += 60;
            mEndMinute -= 1;
        }
        if (mEndMinute < mStartMinute) {
            mEndMinute += 60;
        }
		int mTotalTime = ((mEndMinute - mStartMinute) * 60 + (mEndSecond - mStartSecond)) * 1000;
		return mTotalTime;
	}

       @SuppressLint("SimpleDateFormat")
    private String getVideoTime(long time) {
		   // There is no hour field: 140000 ms shows "02:20", and 3725000 ms shows "02:05".
		   SimpleDateFormat sdr = new SimpleDateFormat("mm:ss");
		   // A length, not a time of day, so the phone's zone must not shift it.
		   sdr.setTimeZone(TimeZone.getTimeZone("UTC"));
		   String total = sdr.format(time);
		   return total;
       }

	@Override
	protected void onResume() {
		super.onResume();
	}
    @Override
    protected void onPause() {
        super.onPause();
        // Stops the setup loop, suspends the players and tells the device to close the file,
        // waiting for its reply, before finishing the activity.
        isInitEnd = false;
		mPause = true;
        mAvapIs.avSendIOCtrl(0, mAvapIs.NET_PLAYBACK_FILE_CLOSE, "", 0);
        mAvapIs.avRecvIOCtrl(0, mAvapIs.NET_PLAYBACK_FILE_CLOSE);
        BaseApplication.CLOSE_FILE = false;
        finish();
    }

	/**
	 * Appends to outputFile through a new buffered stream on every call, replacing the stream
	 * field each time.
	 */
	public void getFileFromBytes(byte[] b, File outputFile) {

		try {
			FileOutputStream fstream = new FileOutputStream(outputFile, true);
			stream = new BufferedOutputStream(fstream);
			stream.write(b);
			stream.flush();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	File outputFile = new File(Environment.getExternalStorageDirectory().getAbsoluteFile() + "/outputBuffLog.h264");
	BufferedOutputStream stream = null;

	/**
	 * Appends to inputFile rather than the file argument; longOffSet only sets the buffer size.
	 */
	public void getFileFromBytes1(byte[] b, File file, int longOffSet) {

		try {
			FileOutputStream fstream1 = new FileOutputStream(inputFile, true);
			stream1 = new BufferedOutputStream(fstream1, longOffSet);
			stream1.write(b);
			stream1.flush();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	File inputFile = new File(Environment.getExternalStorageDirectory().getAbsoluteFile() + "/inputBuffLog.h264");
	BufferedOutputStream stream1 = null;



	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mSocket != null) {
				try {
					mSocket.shutdownInput();
					mSocket.shutdownOutput();
					mSocket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private class SocketThread extends Thread {
		private boolean isRuning;

		SocketThread() {
			startWaitAnimation();
		}

		void startSocketThread() {
            isRuning = true;
		}

		void stopSocketThread() {
            isRuning = false;
		}

		@Override
		public void run() {
			try {
				if (mOpendSocket){
					return;
				}
				if (mSocket == null) {
					// Connects on first run only. The fixed eight-byte request must be written
					// before any frames arrive.
					mSocket = new Socket(mAvapIs.IOCTL_GET_DeviceIp(), dstPort);
					OutputStream tmpOut=mSocket.getOutputStream();
					tmpOut.write(0x53);
					tmpOut.write(0x5A);
					tmpOut.write(0x42);
					tmpOut.write(0x5A);
					tmpOut.write(0x00);
					tmpOut.write(0x00);
					tmpOut.write(0x00);
					tmpOut.write(0x00);
					tmpOut.flush();
					DataInputStream tmpInput = new DataInputStream(mSocket.getInputStream());

					// Each frame starts with a 32-byte header: size at offset 4, duration at 12,
					// timestamp at 16–23, type in byte 25.
					int len = 32;
					int nFrameSize;
					int nFrameDuration;
					int nFrameType;

					byte[] chunkheadBytes = new byte[len];
					int chunkHeadReadOff = 0;
					int chunkHeadRead = 0;
					int frameOff = 0;

					byte[] timestamp = new byte[8];
					long timestamp1;
					while (true) {

						//读头部
						chunkHeadRead = tmpInput.read(chunkheadBytes, chunkHeadReadOff, 32 - chunkHeadReadOff);
						if (chunkHeadRead == -1) {
							mHandler.sendEmptyMessage(3);
							Logger.e(TAG, " head input stream is return -1");
							return;
						}
						chunkHeadReadOff += chunkHeadRead;
						if (chunkHeadReadOff == 32){
							chunkHeadReadOff = 0;
						}else {
							if (isRuning) {
								continue;
							}
						}
						nFrameSize = ByteToInt(chunkheadBytes, 4);
						nFrameDuration = ByteToInt(chunkheadBytes, 12);
						nFrameType = chunkheadBytes[25] & 0xFF;
						System.arraycopy(chunkheadBytes,16,timestamp,0,8);
						timestamp1 = bytes2Long(timestamp);

						// A negative size would make the buffer allocation fail, so the frame is
						// rejected and the error goes through the catch below.
						if (nFrameSize < 0) {
							throw new IOException("Invalid frame size: " + nFrameSize);
						}
						// Starts at no more than 8192 bytes and grows only when full. For a
						// 20000-byte frame: 8192, then 16384, then 20000. For a zero-size frame,
						// the zero-length read returns 0 and the loop ends at once.
						byte[] frameBuffer = new byte[Math.min(nFrameSize, 8192)];
						while (true) {
							//readFrame
							if (frameOff == frameBuffer.length && frameOff < nFrameSize) {
								frameBuffer = Arrays.copyOf(frameBuffer, (int) Math.min(nFrameSize, frameBuffer.length * 2L));
							}
							int temp = tmpInput.read(frameBuffer, frameOff, frameBuffer.length - frameOff);
							if (temp == -1) {
								return;
							}
							frameOff += temp;
							if (frameOff == nFrameSize){
								frameOff = 0;
								break;
							}else {
								if (isRuning) {
									continue;
								}
							}
							if (!isRuning) {
								return;
							}
						}
						// Rebuilds a 16-byte head (timestamp, type, duration) in front of the
						// payload; VideoMediaThread strips it using the same offsets.
						byte[] mbyte_timestamp = getBytesLong(timestamp1);
						byte[] bbnFrameType = getBytesInt(nFrameType);
						byte[] bbnFrameDuration = getBytesInt(nFrameDuration);
						byte[] head = byteMerger(byteMerger(mbyte_timestamp,bbnFrameType),bbnFrameDuration);
						byte[] frame = byteMerger(head, frameBuffer);
						// Frames of size 1 or type 0 are read to keep the stream aligned but are
						// neither queued nor decoded.
						if (nFrameSize != 1 && nFrameType != 0) {
							switch (nFrameType) {
								case 7:
									mSamMedia.OnEncodeAudio(frameBuffer);
									break;
								default:
									mRecordQueue.add(frame);
									break;
							}

							// Playback starts once 60 video frames are queued, or at once for
							// files under six seconds; mRemainTime becomes 0 when the parsed
							// duration is also under six seconds.
							if (!mStartDecodeThread) {
								if (getVideoTotalTime(mPath) / 1000<6) {
									if (mVideoDurationTime / 1000 < 6){
										mRemainTime=0;
									}
									mStartDecodeThread = true;
								}else {
									if (mRecordQueue.size() >= 60) {
										mStartDecodeThread = true;
									}
								}

							}
						}
						if (!isRuning) {
							return;
						}
					}

				}

			} catch (Exception e) {
				Log.e(TAG,"DevUser###:"+e.toString());
				// Any other failure posts 99, which stops the stream, releases the decoder and
				// track, and calls destroyActivity.
				if (e.toString().indexOf("Socket closed") == -1) {
					mHandler.sendEmptyMessage(99);
				}
			}
		}
	}

	private class AudioMediaThread extends Thread {

		private boolean isRuning;

		void startAudioMediaThread() {
			isRuning = true;
		}

		void stopAudioMediaThread() {
			isRuning = false;
		}

		@Override
		public void run() {
			if (mAudioTrack != null)
				mAudioTrack.play();
			while (isRuning){
				if (mPause) {
					synchronized (object){
						mAudioWait = true;
						try {
							// Rechecked under the lock, so a resume between the check and the wait is not lost.
							if (mPause) object.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			if (mStartDecodeThread) {
				byte[] frameBuffer = mAudioQueue.poll();
				if (frameBuffer != null && mAudioTrack != null) {
					// An 8 ms pause before each write spaces the chunks out.
					SleepThread(8);
					mAudioTrack.write(frameBuffer, 0, frameBuffer.length);
				}
			} else {
				SleepThread(33);
			}
			}
			Logger.e(TAG,"AudioMediaThread" +"   over");
		}

	}
	int countFrame = 0;
	private class VideoMediaThread extends Thread {

		private boolean isRuning;

		void startVideoMediaThread() {
			isRuning = true;
		}

		void stopVideoMediaThread() {
			isRuning = false;
		}

		@Override
		public void run() {
            byte[] timeLong = new byte[8];
			byte[] fameType = new byte[4];
			byte[] fameSize = new byte[4];
			long frameTime1,frameTime2 = 0;
			int fType;
			int fSize;
			while (isRuning) {
				if (mPause){
					synchronized (object){
						mVideoWait = true;
						try {
							// Rechecked under the lock, so a resume between the check and the wait is not lost.
							if (mPause) object.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				if (mStartDecodeThread && mSamMedia != null) {
					byte[] frameBuffer = mRecordQueue.poll();
					if (frameBuffer != null&&mSamMedia!=null) {
						// The head layout is the one SocketThread builds; bytes 12–15 carry the
						// frame duration.
						System.arraycopy(frameBuffer,0,timeLong,0,timeLong.length);
						System.arraycopy(frameBuffer,8,fameType,0,fameType.length);
						System.arraycopy(frameBuffer,12,fameSize,0,fameSize.length);
						frameTime1 = bytes2Long(timeLong);
						fType = ByteToInt(fameType,0);
						fSize = ByteToInt(fameSize,0);

						int offSet = 16;
						int length = frameBuffer.length - offSet;
						byte[] tempBuffer = new byte[length];
						System.arraycopy(frameBuffer,offSet,tempBuffer,0,tempBuffer.length);

						// Only the payload after the 16-byte head goes to the decoder. Message 1
						// hides the wait animation once frames flow.
						mSamMedia.OnEncodeVideo(tempBuffer, tempBuffer.length);
						mHandler.sendEmptyMessage(1);
						// frameTime2 is the last reported timestamp, and timestamps divided by
						// 1000 are used as seconds on the seek bar. Last 5000 and new 6100 give 5
						// < 6, so second 6 is posted. A smaller timestamp, for example after
						// seeking back, resets frameTime2 without posting.
						if (frameTime2 == 0) {
							frameTime2 = frameTime1;
						}
						long time1 = frameTime2 / 1000;
						long time2 = frameTime1 / 1000;
						if (time1 > time2) {
							frameTime2 = frameTime1;
						}
						time1 = frameTime2 / 1000;
						if (time1 < time2) {
							frameTime2 = frameTime1;
							Message msg = Message.obtain();
							msg.what = 2;
							msg.arg1 = (int) time2;
							mHandler.sendMessage(msg);
						}
						// Reaching the last second lowers the gate, so the players idle.
						if (time2 == mVideoDurationTime / 1000) {
							mStartDecodeThread = false;
							continue;
						}
						// A 32 ms pause between frames paces video at about 31 frames per second.
						SleepThread(32);
					}
					// Marks that decoding has run; the seek listener ignores seeks until then.
					mIsPlay = true;
				} else {
					SleepThread(33);
				}
			}
		}
	}

	private class VideoInfoThread extends Thread {

		private VideoInfoThread() {
			startWaitAnimation();
		}

		@Override
		public void run() {
			// Asks the device for the file's info. Each of the two attempts waits 1500 ms before
			// reading and 500 ms after a miss.
			mAvapIs.avSendIOCtrl(0, mAvapIs.NET_GET_VIDEO_STREAM, mPath, 0);
			int j;
			int attempts = 2;
			int delay = 1500;
			for (j = 0; j < attempts; j++) {

				SleepThread(delay);
				String path = mAvapIs.avRecvIOCtrl(0, mAvapIs.NET_GET_VIDEO_STREAM);
				if (path == null ) {
					continue;
				}
				String[] sArray;
				// A usable reply has exactly three comma-separated fields, state, width and
				// height; e.g. "0,1280,720" leads to message 0 and stream index 1.
				if (path.contains(",")) {
					sArray = path.split(",");
					if ( sArray.length== 3) {
						VideoInfo info = new VideoInfo();
						info.VideoState = sArray[0];
						info.VideoWidth = sArray[1];
						info.VideoHeight = sArray[2];
						Message msg = Message.obtain();
						msg.what = 0;
						msg.obj = info;
						mHandler.sendMessage(msg);
						return;
					}
				}

				if (j >= attempts) {
					mHandler.sendEmptyMessage(2);
					break;
				}
				SleepThread(500);
				continue;
			}
			// Both attempts went unanswered or unreadable.
			mHandler.sendEmptyMessage(4);
		}
	}

	private class SeekVideoThread extends Thread {

		private int progress = 0;

		SeekVideoThread(int progress) {
			startWaitAnimation();
			this.progress = progress;

		}
		@Override
		public void run() {

			int i = 0;
			int attempts = 5;
			while (i < attempts) {
				// The request carries the path and the target second joined by ':'. Up to five
				// tries, 300 ms apart.
				mAvapIs.avSendIOCtrl(0, mAvapIs.NET_PLAYBACK_SEEK, mPath + ":" + progress, 0);
				SleepThread(300);
				String startPlay = mAvapIs.avRecvIOCtrl(0, mAvapIs.NET_PLAYBACK_SEEK);
				// "8" confirms the seek: message 3 is posted one second later to resume playback.
				// "9" and five unanswered tries post message 4.
				if (startPlay != null && startPlay.equals("8")) {
					mRemainTime = mVideoDurationTime/1000 - progress;
					mHandler.sendEmptyMessageDelayed(3, 1000);
					break;
				} else if (startPlay != null && startPlay.equals("9")) {
					mHandler.sendEmptyMessage(4);
					break;
			}
				if (++i == attempts) {
					mHandler.sendEmptyMessage(4);
				}
		}
		}
	}
	private int buf_size;
	private AudioTrack mAudioTrack;
	private AudioMediaThread mAudioMediaThread;

	@Override
    public void AudioData(byte[] data) {
		if (data == null){
			return;
		}
		mAudioQueue.add(data);
    }


	/**
	 * Returns true when a socket exists, is open and connected, and neither direction has been
	 * shut down.
	 */
	private boolean isAlive() {
		if (mSocket != null) {
			if (!mSocket.equals(null)) {
				if (!mSocket.isClosed()) {
					if (mSocket.isConnected()) {
						if (!mSocket.isInputShutdown()) {
							if (!mSocket.isOutputShutdown()) {
								return true;
							}
						}
					}
				}
			}
		}
		return false;
	}

	private class LiveOnClick implements View.OnClickListener {


		@Override
		public void onClick(View arg0) {
			// Toggles the bottom menu and the status bar in opposite directions.
			if (mBottomMennu.getVisibility() == View.VISIBLE) {
				mBottomMennu.setVisibility(View.GONE);
				ScreenUtil.isStateShow(LiveBackPlayActivity.this, true);//显示状态栏
			} else {
				mBottomMennu.setVisibility(View.VISIBLE);
				ScreenUtil.isStateShow(LiveBackPlayActivity.this, false);//不显示状态栏
			}
		}
	}

	private class BackOnClick implements View.OnClickListener {

		@Override
		public void onClick(View arg0) {
			finish();
		}
	}

	private class PlayOnClick implements View.OnClickListener {

		@Override
		public void onClick(View arg0) {
			// Resuming wakes the players waiting on object. The same device command is sent for
			// both pause and resume, from a worker thread so the 300 ms wait stays off the UI
			// thread.
			mPause = ! mPause;
			if ( mPause) {
				mPlayBtn.setBackgroundResource(R.drawable.preview_play_nomal);//显示按钮背景为播放按钮
			} else {
				mPlayBtn.setBackgroundResource(R.drawable.preview_stop_nomal);
					synchronized (object){
						object.notifyAll();
					}
			}
            new Thread() {
				@Override
				public void run() {
					mAvapIs.avSendIOCtrl(0, mAvapIs.NET_PLAYBACK_PAUSE, "", 0);
					try {
						sleep(300);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					mAvapIs.avRecvIOCtrl(0, mAvapIs.NET_PLAYBACK_PAUSE);
				}
			}.start();
		}
	}

	private SeekBar.OnSeekBarChangeListener mSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onStopTrackingTouch(SeekBar seekbar) {

			// A seek made while paused is ignored until both players are waiting; otherwise
			// playback would resume while a thread is still running.
			if ( mPause&&!mAudioWait&&!mVideoWait){
				return;
			}
			SeekTemp = mSeekBar.getProgress();
			if (!mIsPlay){
				return;
			}
			// Clearing before the device confirms the seek stops both players, so no frames from
			// the old position play.
			clearBuf();
			int progress = seekbar.getProgress();
			mCurrentTimeTv.setText(getVideoTime(progress * 1000));
			SeekVideoThread mSeekVideoThread = new SeekVideoThread(progress);
			mSeekVideoThread.start();

		}

		@Override
		public void onStartTrackingTouch(SeekBar seekbar) {
		}

		@Override
		public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
		}
	};

	/**
	 * 存放临时值
	 */
	int SeekTemp = 0;
}
