/*
 * Wraps a native camera client behind one shared object: IOCTL_Initialize builds it once, which
 * loads the native library and initialises it, and later calls go straight to static native
 * methods. Add_Device stores the device serial, registers it with fixed credentials and starts a
 * background thread. That thread polls the device state every two seconds and reports each reading
 * to DeviceStateAction. Del_Device stops that thread and removes the device. Video start and stop,
 * frame and audio reads, and control commands all use the stored serial. Video and audio arriving
 * through the static callbacks are forwarded to the registered DevCallback.
 */
package cn.allezo.camera.device.tool;

import cn.allezo.meet.device.tool.DevCallback;
import cn.allezo.meet.device.tool.DeviceStateAction;
import cn.allezo.meet.utils.Logger;

public class AVAPIs {
	/**
	 * Command codes kept as public instance fields, so they are read through an AVAPIs object; the
	 * values are all distinct but not in numeric order, for example 211 sits among the 19x codes.
	 */
	public int STREAMOUT_ENABEL = 160;
	public int CLOSEAMOUT_ENABEL = 175;
	public int RECORD_START = 161; 
	public int RECORD_STOP = 162;
	public int SNAPSHOT = 163;
	public int SOUND_RECORD_START = 164;
	public int SOUND_RECORD_STOP = 165;
	public int POWER_ON = 166;
	public int POWER_OFF = 167;
	public int IR_CUT_ON = 168;
	public int IR_CUT_OFF = 169;
	public int GPS_ON = 170;
	public int GPS_OFF = 171;
	public int DATE_TIME_SET = 172;
	public int SECONDE_STREAM_RES = 173;
	/**
	 * 设备状态
	 */
	public int DEVICE_STATUS_GET = 192;
	public int GPS_INFO_GET = 193;
	public int FILE_LIST = 194;
	public int GSENSOR_VIDEO_FILE = 211;
	public int FILE_SIZE = 195;
	public int PICTRUE_QUALITY = 196;
	public int SET_VIDEO_RESOLUTION = 197;
	public int SET_PRIMARY_STREAMOUT_BITRATE = 198;
	public int SET_RECORD_TIME = 199;
	public int GET_SNAPSHOT_FILE = 200;
	public int GET_IP_ADDRESS = 201;
	public int DELETE_FILE = 202;
	/**
	 * 获取图片列表
	 */
	public int NET_GET_DEV_PICLIST = 204;
	/**
	 * 关闭设备服务
	 */
	public int NET_CLOSE_DEVICE_SERVICE = 208;
	public int NET_PLAYBACK_SEEK = 209;
	public int NET_PLAYBACK_PAUSE = 210;
	/**
	 * 视频流传输
	 */
	public int NET_GET_VIDEO_STREAM = 179;
	public int NET_CLOSE_VIDEO_STREAM = 180;
	public int NET_SET_DEV_VIDEO_TIME = 181;
	/**
	 * 设置OSD中显示的文字
	 */
	public int NET_SET_DEV_OSD = 182;
	/**
	 * 重力感应灵敏度设置
	 */
	public int NET_SET_DEV_G_SENSOR = 183;
	/**
	 * 录音的音量
	 */
	public int NET_SET_DEV_VOLUME = 184;
	
	public int NET_FORMAT_SDCARD = 185;
	
	public int NET_RESET_DEFAULT = 186;
	/**
	 *与电网的隔离频率
	 */
	public int NET_POWER_FREQUENCY = 187;
	/***
	 * 设置视频文件大小
	 */
	public int NET_LOCK_FILE_SIZE = 188;
	public int NET_RECODE_VOLUE = 190;
	public int NET_WDR = 191;
	
	public int NET_SENDCMD_STARTDEVSERVICE = 212;
	
    /**
     * 获取摄像头录像状态
     */
    public int NET_GET_RECORD_STATE = 213;
    /**
     * 设置Wi-Fi密码
     */
    public int NET_SET_CAMERA_WIFI_PWD = 214;
    /**
     * 文件列表
     */
    public int NET_FILE_LIST_REFRESH = 215;
    /**
     * 锁定文件列表
     */
    public int NET_LOCK_FIST_REFRESH = 216;
    /**
     * 关闭回放文件
     */
    public int NET_PLAYBACK_FILE_CLOSE = 217;
	/**
	 * 设置CVBS模式
	 */
    public int NET_CVBS_CTRL = 218;
	/**
	 * 设置停车监控模式
	 */
	public int NET_PARKING_MONITOR_CTRL = 219;
	
	
	/**
	 * Created lazily by IOCTL_Initialize; the polling thread also reads device state through this
	 * field.
	 */
	private static AVAPIs instance = null;

	// 回放回调，此处不做处理
	public static void onBackPlayCallback(byte[] frameData, int w, byte[] pts, int h) {
	}

	/**
	 * Forwards audio to the registered DevCallback. Because devCallback is static, audio arriving
	 * before AVAPIsRegisterCallback is dropped, and one registration serves every instance.
	 */
	public static void OnPlayAduio(byte[] audio, int length) {
		if (devCallback != null) {
			devCallback.AudioCallback(audio, length);
		}
	}

	/**
	 * Passes the frame bytes, size, dimensions, time and state unchanged to the registered
	 * DevCallback, and drops them when none is set.
	 */
	public static void OnVideoCallback(byte[] videoData, int size,int width, int height, int videoTime, int Vstate) {
		if (devCallback != null) {
			devCallback.VideoCallback(videoData, size, width, height, videoTime, Vstate);
		}
	}

	/**
	 * Last state recorded by the polling thread; -1 until the first poll.
	 */
	private int devState = -1;
	private static DevCallback devCallback;
	private GetDevState getDevState = null;
	private String TAG = "AVAPIs";
	/**
	 * Serial stored by Add_Device; while it is empty, avInitialize and avDeInitialize return -1
	 * without calling native code.
	 */
	private String deviceId = "";

	/**
	 * The library must load before jniInit, because a native method called before its library is
	 * loaded throws UnsatisfiedLinkError.
	 */
	public AVAPIs() {
		System.loadLibrary("MediaClient");
		Logger.i("MediaClient","Loaded library!\n");
		jniInit();
	}
	
	/**
	 * Builds the object only on the first call, so the library is loaded and initialised once and
	 * later calls get the same object.
	 */
	public static AVAPIs IOCTL_Initialize() {
		if(instance == null) {
			Logger.i("MediaClient","Create client instance!\n");
			instance = new AVAPIs();
		}
		return instance;
	}
	public int IOCTL_DeInitialize() {
		return jniDeinit();
	}
	public String IOCTL_Get_Version() {
		return jniGetVersion();
	}
	public void AVAPIsRegisterCallback(DevCallback devcallback) {
		AVAPIs.devCallback = devcallback;
	}
	public String IOCTL_GET_DeviceIp() {
		return jniGetDeviceIPAddress();
	}
	public String searchLanDevice() {
		return jniSearchLanDevice();
	}
	/**
	 * The polling thread starts only if none is running, so a repeated call replaces deviceId but
	 * keeps one thread, which then polls the new serial.
	 */
	public void Add_Device(String serialNumber) {
		this.deviceId = serialNumber;
		jniAddDevice(this.deviceId,"admin","admin");
		if(getDevState == null) {
			getDevState = new GetDevState();
			getDevState.setIsRun(true);
			getDevState.start();
		}
	}
	/**
	 * Clearing isRun lets the polling loop exit after its current sleep, up to two seconds later.
	 * Dropping the reference lets a later Add_Device start a fresh thread.
	 */
	public int Del_Device(String serialNumber) {
		if(getDevState != null) {
			getDevState.setIsRun(false);
			getDevState = null;
		}
		return jniDelDevice(deviceId);
	}
	public int GetDeviceState(String serialNumber) {
		return jniGetDeviceState(serialNumber);
	}
	/**
	 * Starts video for the stored device with the fixed arguments 18 and 1; returns -1 if no
	 * device has been added.
	 */
	public int avInitialize(int channel) {
		
		if(deviceId.equals("")){
			
			return -1;
			
		}else{
			return jniStartVideo(deviceId,18,1);
		}
	}
	public int avDeInitialize() {
		if(deviceId.equals("")){
			return -1;
		}else{
			return jniStopVideo(deviceId,1);
		}
	}
	public int avRecvFrameData(int channel,byte[] out_buf,int out_buf_size,byte[] out_frame_info,int out_frame_info_size,long[] out_frame_count) {
		return jniavRecvFrameData(out_buf,out_frame_count);
	}
	public int avRecvAudioData(int channel,byte[] out_buf,int out_buf_size,byte[] out_frame_info,int out_frame_info_size,int[] out_frame_count) {
		return jniavRecvAudioData(out_buf);
	}
	/**
	 * Sends a command of type nIOCtrlType with its string payload to the stored device and returns
	 * the native result.
	 */
	public int avSendIOCtrl(int channel,int nIOCtrlType,String sbuf,int buf_size) {
		return jniSetIOCtrl(deviceId,nIOCtrlType,sbuf,buf_size);
	}

	/**
	 * The playback buffer methods pass straight through to native code and keep no state in this
	 * class.
	 */
	public int avPlaybackBufferCreate(int buflen, int playersize) {
		return jniPlaybackBufferCreate(buflen, playersize);
	}
	
	public int avPlaybackBufferPut(byte[] buf) {
		return jniPlaybackBufferPut(buf);
	}

	public int avPlaybackBufferGet() {
		return jniPlaybackBufferGet();
	}
	
	public void avPlaybackBufferReset() {
		jniPlaybackBufferReset();

	}
	
	public void avPlaybackBufferDestroy() {
		jniPlaybackBufferDestroy();
	}

	/**
	 * Logs at error level on every call, then returns the native reply for the stored device, with
	 * timeout passed through.
	 */
	public String avRecvIOCtrl(int channelIndex, int timeout) {
		Logger.e(TAG, "1###############avRecvIOCtrl=================\n");
		return jniGetIOCtrl(deviceId,timeout);
	}

	private native static void jniInit();
	private native static int jniAddDevice(String deviceId,String userID, String password);
	private native static int jniDelDevice(String deviceId);
	private native static int jniGetDeviceState(String deviceId);
	private native static String jniGetIOCtrl(String deviceId, int timeout);
	private native static int jniStartVideo(String deviceId, int cmd, int index);
	private native static int jniStopVideo(String deviceId, int cmd);
	private native static int jniavRecvFrameData(byte[] frame, long[] frameCount);
	private native static int jniavRecvAudioData(byte[] audio);
	private static native String jniGetDeviceIPAddress();
	private static native int jniDeinit();
	private static native int jniGetDeviceStatus(String deviceId, int retry, byte[] recvbuf, int Value);
	private static native int jniSetIOCtrl(String deviceId, int ioType, String data, int dataSize);
	private static native String jniGetVersion();
	private static native String jniSearchLanDevice();
	private static native int jniPlaybackBufferCreate(int buflen, int playersize);
	private static native void jniPlaybackBufferDestroy();
	private static native int jniPlaybackBufferGet();
	private static native int jniPlaybackBufferPut(byte[] buf);
	private static native void jniPlaybackBufferReset();

	/**
	 * Started by Add_Device and runs until setIsRun(false). It reads state through the shared
	 * instance, not through its own enclosing object.
	 */
	private class GetDevState extends Thread{
		
		/**
		 * Volatile, so a false written by Del_Device on another thread is seen by the loop.
		 */
		private volatile Boolean isRun = false;
	
		public void setIsRun(Boolean isRun) {
			this.isRun = isRun;
		}
		@Override
		public void run() {
			super.run();
			// Each pass reports the state to DeviceStateAction whether or not it changed, then
			// records it in devState; readings 1, 1, 0 give three callbacks. An interrupt during
			// sleep is printed and the loop goes on.
			while (isRun) {
				int devStateTemp = instance.GetDeviceState(deviceId);
				DeviceStateAction.ActionDeviceStateCallback(devStateTemp);
				if(devState != devStateTemp){
					devState = devStateTemp;
				}
				try {
					sleep(2000L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
}
