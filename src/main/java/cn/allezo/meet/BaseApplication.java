/*
 * Serves as the process-wide application object: it holds shared state that screens read and write
 * through getters and setters, such as the device connection, file lists, grid items and small
 * caches. It also builds the shared toast and dialog views, the app's folders under external
 * storage, and the stored login fields. onCreate must run first, because it fills instance,
 * applicationContext and the preferences that most methods use. Version checks and login run on
 * their own worker threads and report back through a listener or a Handler. Activities added with
 * addDestoryActivity are later all finished together by destoryActivity.
 */
package cn.allezo.meet;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cn.allezo.camera.device.tool.AVAPIs;
import cn.allezo.meet.album.entity.FileEntity;
import cn.allezo.meet.album.entity.FileInfoEntity;
import cn.allezo.meet.common.VersionInfo;
import cn.allezo.meet.device.entity.GridItem;
import cn.allezo.meet.utils.DialogStyle;
import cn.allezo.meet.utils.Logger;
import cn.allezo.meet.utils.NetworkUtil;
import cn.allezo.meet.utils.loader.ImageLoader;
import cn.allezo.meet.webservice.WebwerviceClient;

import com.google.gson.Gson;
import com.mob.MobSDK;
import com.squareup.leakcanary.LeakCanary;
import com.squareup.leakcanary.RefWatcher;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class BaseApplication extends Application{
	
	/**
	 * Leak watcher returned by LeakCanary.install in onCreate; it stays null in the analyzer
	 * process because onCreate returns before installing it.
	 */
	private RefWatcher refWatcher;
	
	private AVAPIs mAvapIs;
	private String devIp;
	private Toast toast;
	private TextView tv;
	public boolean isLogin;
	private Context applicationContext;
	
	public boolean isDownLoading =false;
	private Drawable appreciate_dra;
	private Drawable appreciateByme_dra;
	/**
	 * Process-wide mutable flags and values held in static fields, so every screen sees the same
	 * copy; they start from these defaults on each process start.
	 */
	public static String DEVICE_ID = "Demo";
	public static String WIFISSID = "";
	public static boolean CAMERA_CDCARD_STATE = false;
	public static boolean CAMERA_RECORD_STATE = false;
	public static boolean STARTSERVICE = false;
	public static boolean CLOSE_FILE = false;
	/**
	 * Small in-memory caches keyed by string that clearCach empties; they are not persisted and
	 * are lost when the process ends.
	 */
	private HashMap<String, String[]> appreciateHashMap = new HashMap<String, String[]>();
	private HashMap<String, String> lookHashMap = new HashMap<String, String>();
	private HashMap<String, String> publishHashMap = new HashMap<String, String>(); 
	
	/**
	 * Preferences file "save", opened in onCreate, holding the phone number, password and nick
	 * name; every accessor of those fields needs onCreate to have run first.
	 */
	private SharedPreferences sp;
	
	private int currentIndex;
	
	/** 图像加载 */
	private ImageLoader imageLoader;
	
	/**
	 * Handler message codes; login sends FLAG_CONNECT_FAILURE after all of its tries fail, and
	 * success uses what code 1 instead.
	 */
	public static final int FLAG_FAILURE = 0;
	
	public static final int FLAG_CONNECT_FAILURE = 4;
	
	private String phoneNum;
	
	
	/**
	 * Root of the app's storage folders, computed once when the class loads; every getXxxDir
	 * method and CheckExternalStorage appends a subfolder name to it.
	 */
	public static final String SDCARDPATH = Environment.getExternalStorageDirectory().toString()+"/samdv";
	
	private String sortOrder;
	
	private List<FileEntity> mEntity;
	
	private FileInfoEntity mFileInfoEntity;
	
	private boolean isDownLoad;
	
	private int VideoType;
	
	private List<GridItem>mItems;
	
	private HashMap<Integer, Boolean> mHashMap =null;

	
	private OnNetWorkConnectionListener connectionListener;
	
	public final  String IMAGE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/allezo/";
	private Bitmap bitmap;
	
	  private final String TAG = BaseApplication.class.getSimpleName();
	  
	  /**
	   * Fixed arguments sent to WebwerviceClient.findVersion; a reply equal to NEWEST_VERSION
	   * means the installed build is current.
	   */
	  private final String TYPE_CODE = "APP_FLAG";
	  private final String CLIENT_ID = "WIFICAR-MEET";
	  private final String NEWEST_VERSION = "0";
	  
	  /**
	   * Activities registered through addDestoryActivity, kept until destoryActivity finishes them
	   * and empties the list.
	   */
	  private  List<Activity> activityList = new LinkedList<Activity>();
	  
	  /**
	   * Set in onCreate and returned by getInstance and getAppContext; it stays null in the
	   * analyzer process.
	   */
	  private static BaseApplication instance;

	  public boolean isFristNotWifiNotiy = true;
	  long lastClick;
	  
	public BaseApplication() {
		
	}

	/**
	 * Reaches the watcher through the context's application object, so any Context from this
	 * process works; the cast fails if the application class is a different one.
	 */
	public static RefWatcher  getRefWatcher(Context context){
		BaseApplication  app = (BaseApplication)context.getApplicationContext();
		return app.refWatcher;
	}
	@Override
	public void onCreate() {
		super.onCreate();
		// The LeakCanary analyzer process returns here, before instance, the preferences or MobSDK
		// are set up.
		if (LeakCanary.isInAnalyzerProcess(this)) {
			// This process is dedicated to LeakCanary for heap analysis.
			// You should not init your app in this process.
			return;
		}
		// Install the leak watcher before any other setup, so leaks in later setup are tracked
		// too.
		refWatcher = LeakCanary.install(this);
		
		instance = this;
		applicationContext = this;
		sp = applicationContext.getSharedPreferences("save", 0);

		MobSDK.init(this);
	}

	public boolean getIsDownLoad() {
		return isDownLoad;
	}

	public void setIsDownLoad(boolean isDownLoad) {
		this.isDownLoad = isDownLoad;
	}

	/**
	 * 设置文件列表
	 * @param mEntity
	 */
	public void setFileList(List<FileEntity> mEntity) {
		this.mEntity = mEntity;
	}

	/**
	 * 获取文件列表
	 * @return
	 */
	public List<FileEntity> getFileList() {
		// Create an empty list on first read and keep it, so later reads return the same list that
		// callers may have filled.
		if (mEntity == null) {
			mEntity = new ArrayList<FileEntity>();
			return mEntity;
		}
		return mEntity;
	}

	public static BaseApplication getInstance() {
		if (instance==null) {
			instance=new BaseApplication();
		}
		return instance;
	}

	public void setAvApIs(AVAPIs avapIs) {
        mAvapIs = avapIs;
	}

	public AVAPIs getAvapIs() {
		return mAvapIs;
	}
	
	public void setDevIp(String devIp) {
        this.devIp = devIp;
	}
	
	public String getDevIp() {
		return devIp;
	}
	/**
	 * 显示通用的Toast
	 * @param text
	 */
	public void showToast(String text) {
		// Inflate the custom toast view only once, then reuse the same Toast and TextView, so a
		// new call replaces the text instead of queueing a second toast.
		if (toast == null || tv == null) {
			LayoutInflater layoutInflater = (LayoutInflater) applicationContext.getSystemService(applicationContext.LAYOUT_INFLATER_SERVICE);
			View toastView = layoutInflater.inflate(R.layout.toast, null);
		    tv = (TextView) toastView.findViewById(R.id.TextViewInfo);
			toast = new Toast(applicationContext);
			toast.setView(toastView);
			toast.setDuration(Toast.LENGTH_SHORT);
		}
		tv.setText(text);
		toast.show();
	}
	
	public void cancleToast() {
		if (toast != null) {
			toast.cancel();
		}
	}
	/**
	 * 消息对话框
	 */
	public void ShowMessageDialog(Context context, String title, String message, String ok, String cancel, final MessageCallBack messageCallBack) {
		//弹出确认dialog
		LayoutInflater layoutInflater =((Activity) context).getLayoutInflater();
		View layoutView = layoutInflater.inflate(R.layout.dialog_confirm, null);
		final DialogStyle mDialogStyle=new DialogStyle(context, 0, 0, layoutView, R.style.dialog);						
		
		TextView tvTitle = (TextView) mDialogStyle.findViewById(R.id.tv_title);
		TextView tvMessage = (TextView) mDialogStyle.findViewById(R.id.tv_message);
		TextView tvConfirm = (TextView) mDialogStyle.findViewById(R.id.confirm);
		TextView tvCancel = (TextView) mDialogStyle.findViewById(R.id.cancle);
		tvTitle.setText(title);
		tvMessage.setText(message);
		tvConfirm.setText(ok);
		tvCancel.setText(cancel);
					
		tvConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (messageCallBack != null) {
					messageCallBack.onMessageCallBackOK();
				}
				mDialogStyle.dismiss();						
			}
		});
		tvCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (messageCallBack != null) {
					messageCallBack.onMessageCallBackNO();
				}
				mDialogStyle.dismiss();						
			}
		});
		mDialogStyle.show();
	}
	
	/**
	 * 提示对话框
	 */
	public void ShowPromptDialog(Context context, String message, String ok, final MessageCallBack messageCallBack) {
		// Same pattern as ShowMessageDialog with one button: the context must be an Activity, and
		// a null callback just dismisses the dialog.
		LayoutInflater layoutInflater =((Activity) context).getLayoutInflater();
		View layoutView = layoutInflater.inflate(R.layout.dialog_prompt, null);
		final DialogStyle mDialogStyle=new DialogStyle(context, 0, 0, layoutView, R.style.dialog);						
		
		TextView tvMessage = (TextView) mDialogStyle.findViewById(R.id.tv_message);
		TextView tvOk = (TextView) mDialogStyle.findViewById(R.id.tv_dialog_ok);
		tvMessage.setText(message);
		tvOk.setText(ok);
		tvOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (messageCallBack != null) {
					messageCallBack.onMessageCallBackOK();
				}
				mDialogStyle.dismiss();						
			}
		});
		
		mDialogStyle.show();
	}
	
	public String getPhoneNum() {
		
		// Load from preferences when the field is null or empty; an empty stored value leaves it
		// empty, so preferences are read again on every call.
		if (phoneNum == null || phoneNum.equals("")) {

			this.phoneNum =  sp.getString("phoneNum", "");
			return phoneNum;
		}
		return phoneNum;
	}
	
	public void ShowCardInfoDialog(Context context,String total,String free,String write,String Lifetime){
		
		// Fills the four card fields with the given strings as they come, with no formatting; no
		// button listeners are set here.
		LayoutInflater layoutInflater =((Activity) context).getLayoutInflater();
		View layoutView = layoutInflater.inflate(R.layout.sdcard_info, null);
		final DialogStyle dialogStyle=new DialogStyle(context, 0, 0, layoutView, R.style.dialog);
		
		TextView tv = (TextView) layoutView.findViewById(R.id.sdcard_total);
		tv.setText(total);
		TextView tv2 = (TextView) layoutView.findViewById(R.id.sdcard_free);
		tv2.setText(free);
		TextView tv3 = (TextView) layoutView.findViewById(R.id.sdcard_write);
		tv3.setText(write);
		TextView tv4 = (TextView) layoutView.findViewById(R.id.sdcard_lifttime);
		tv4.setText(Lifetime);
		
		dialogStyle.show();
		
	}
	
	public String getDownLoadDir(){
		return SDCARDPATH+"/DownLoad";
	}
	public String getVidDir(){
		return SDCARDPATH+"/VID";
	}
	
	public String getLockDir(){
		return SDCARDPATH+"/Lock";
	}
	
	public String getPicDir(){
		return SDCARDPATH+"/PIC";
	}
	public String getVidCacheDir(){
		return SDCARDPATH+"/Cache";
	}
	
	public String getShareDir(){
		return SDCARDPATH+"/Share";
	}
	
	public String gettThumbnailDir(){
		return SDCARDPATH+"/Thumbnail";
	}

	/**
	 * An empty path returns false without touching the file system; otherwise it reports whether
	 * the path exists.
	 */
	private Boolean checkFilePathExists(String filePath) {
		if (filePath.equals("") && filePath.length() == 0) {
			return false;
		}
		File file = new File(filePath);
		return file.exists();
	}

	/**
	 * 创建软件数据文件相关目录
	 */
	public void CreateDevFilePath() {

		// The root must exist before the subfolders, because createFilePath uses mkdir, which
		// makes one level only and fails if the parent is missing.
		if (!checkFilePathExists(SDCARDPATH)) {
			createFilePath(SDCARDPATH);
		}
		CheckExternalStorage();
	}

	private void CheckExternalStorage() {
		
		// Create each subfolder only if it is missing; the boolean returned by createFilePath is
		// ignored, so a failed mkdir is not reported.
		if (!checkFilePathExists(SDCARDPATH + "/PIC")) {//图片
			createFilePath(SDCARDPATH + "/PIC");
		}
		if (!checkFilePathExists(SDCARDPATH + "/VID")) {//视频
			createFilePath(SDCARDPATH + "/VID");
		}
		if (!checkFilePathExists(SDCARDPATH + "/Cache")) {//缓存
			createFilePath(SDCARDPATH + "/Cache");
		}
		if (!checkFilePathExists(SDCARDPATH + "/Share")) {//分享
			createFilePath(SDCARDPATH + "/Share");
		}
		if (!checkFilePathExists(SDCARDPATH + "/DownLoad")) {//下载
			createFilePath(SDCARDPATH + "/DownLoad");
		}
		
		if (!checkFilePathExists(SDCARDPATH + "/Thumbnail")) {//缩略图
			createFilePath(SDCARDPATH + "/Thumbnail");
		}
		
		if (!checkFilePathExists(SDCARDPATH + "/Lock")) {//锁定文件夹
			createFilePath(SDCARDPATH + "/Lock");
		}
		
	}
	
	

	private Boolean createFilePath(String filePath) {
		if (filePath.equals("") && filePath.length() == 0) {
			return false;
		}
		File file = new File(filePath);
		return file.mkdir();
	}
	
	public FileInfoEntity getFileInfoEntity() {
		return mFileInfoEntity;
	}

	public void setFileInfoEntity(FileInfoEntity mFileInfoEntity) {
		this.mFileInfoEntity = mFileInfoEntity;
	}

	public void setVideoType(int type) {
		VideoType = type;
	}
	public int getVideoType() {
		return VideoType;
	}

	public List<GridItem> getGridItems() {
		return mItems;
	}

	public void setGridItems(List<GridItem> mItems) {
		this.mItems = mItems;
	}
	
	public HashMap<Integer, Boolean> getParameter() {
		return mHashMap;
	}

	public void setParameter(HashMap<Integer, Boolean> mHashMap) {
		this.mHashMap = mHashMap;
	}
	
	/**
	 * 获取指定文件夹下的所有文件
	 * @param dirPath
	 * @return
	 */
	public File[] getFileList(String dirPath) {
		File file = new File(dirPath);
		// File.listFiles returns null when the path is not a directory or cannot be read, so
		// callers must check for null as well as for an empty array.
		return file.listFiles();
	}
	
	public void setNetWorkConnectionListener(OnNetWorkConnectionListener onNetWorkConnectionListener) {
		this.connectionListener = onNetWorkConnectionListener;
	}
	
	public OnNetWorkConnectionListener getNetWorkConnectionListener() {
		return connectionListener;
	}
	
	public ImageLoader getLoader() {
		// Build the loader on first use with the application context, then share that one
		// instance.
		if (imageLoader == null) {
			imageLoader = ImageLoader.build(applicationContext);
		}
		
		return imageLoader;
	}
	
	public void removeCach() {
		// Build the image URL from the stored phone number, used on both sides of the underscore,
		// and evict that entry from the loader's cache.
		String httpUrl = "http://203.0.113.10:8080/synfirst/images/" + getPhoneNum() +"_"+getPhoneNum()+".jpg";
		getLoader().removeCach(httpUrl);
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}
	
	/**
	 * 版本更新检测
	 * @param onUpdateCheckListener
	 */
	public void VersionUpdateTask(final OnUpdateCheckListener onUpdateCheckListener, final String ignoreVersion) {
		Logger.d(TAG, "<<<==VersionUpdateTask==>>>");
		// Do nothing unless NetworkUtil reports the connection flag 2; no callback fires in that
		// case.
		if (NetworkUtil.getConnFlag() != 2) {
			Logger.d(TAG, "<<<==网络未连接==>>>");
			return;
		}
		// The web call runs on a new thread, so both listener methods are called on that worker
		// thread, not on the main thread.
		new Thread() {
			public void run() {
				WebwerviceClient client = new WebwerviceClient();
				String jsonString = client.findVersion(TYPE_CODE, CLIENT_ID, getVersion());
				if (jsonString == null) {
					Logger.d(TAG, "<<<==检查版本升级 result返回null==>>>");
					return;
				}
				// A reply equal to "0" means the installed version is current; any other non-null
				// reply is parsed by Gson as VersionInfo JSON.
				if (jsonString.equals(NEWEST_VERSION)) {
					if (onUpdateCheckListener != null) {
						// 当前已经是最新版本
						onUpdateCheckListener.isNewestVerison();
					}
					return;
				}
				// 有新版本，把json转化为对象
				Gson g = new Gson();
				VersionInfo ob = new VersionInfo();
				ob = g.fromJson(jsonString, ob.getClass());
				// 不提示更新
				if (ignoreVersion != null && ignoreVersion.equals(ob.getVersion())) {
					Logger.d(TAG, "<<<==当前为不提示更新版本==>>>");
					return;
				}
				if (onUpdateCheckListener != null) {
					onUpdateCheckListener.getVersionInfo(ob);
				}
			};
		}.start();
	}
	
	/**
	 * 保存选择不提示更新 版本信息
	 * @param version
	 */
	public void saveUnUpdatVersion(String version) {
		// Stored in its own "Version" preferences file, apart from "save"; commit writes
		// synchronously before returning.
		SharedPreferences sPreferences = applicationContext.getSharedPreferences("Version", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sPreferences.edit();
		editor.putString("UnUpdatVersion", version);
		editor.commit();
	}
	
	public String getUnUpdatVersion() {
		SharedPreferences sPreferences = applicationContext.getSharedPreferences("Version", Context.MODE_PRIVATE);
		return sPreferences.getString("UnUpdatVersion", "");
	}

	/**
	 *  版本更新检查接口
	 */
	public static interface OnUpdateCheckListener {
		// 当前已经是最新版本
		public void isNewestVerison();

		// 当前有新版本
		public void getVersionInfo(VersionInfo versionInfo);

	}
	/**
	 * 获取本地的版本号
	 * @return
	 */
	public String getVersion() {
		// Falls back to this string resource when the package lookup throws, so the result is
		// never the raw exception.
		String version = applicationContext.getResources().getString(R.string.Version_number_is_wrong);
		
		PackageManager manager = applicationContext.getPackageManager();
		try {
			PackageInfo info = manager.getPackageInfo(applicationContext.getPackageName(), 0);
			version = info.versionName;
			Logger.d(TAG, "version"+version);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return version;
	}
	public void setPhoneNum(String phoneNum) {
		
		this.phoneNum = phoneNum;
		// Keep the field and the preferences in step, so getPhoneNum returns the new value without
		// reading the file again.
		sp.edit().putString("phoneNum", phoneNum).commit();
	}
	
	public void setPassword(String pwd) {
		sp.edit().putString("pwd", pwd).commit();
	}
	
	public String getPassword() {
		String pwd = sp.getString("pwd", "");
		return pwd;
	}
	public void setNickName(String nickName) {
		sp.edit().putString("nickName", nickName).commit();
	}
	
	public String getNickName() {
		String nickName = sp.getString("nickName", "");
		return nickName;
	}
	
	/**
	 * 用于服务端登入
	 * @param phoneNum
	 * @param pwd
	 * @param handler
	 */
	public void login(final String phoneNum, final String pwd, final Handler handler) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String id = null;
				// Try up to three times, stopping at the first non-null id; for example, a null
				// reply followed by "42" ends after two tries.
				for (int i = 0; id == null && i < 3; i++) {
					id = new WebwerviceClient().login(phoneNum, pwd,null);
				}
				if (id == null) {
					// Every try returned null, so the handler receives FLAG_CONNECT_FAILURE (4).
					handler.sendEmptyMessage(FLAG_CONNECT_FAILURE);
				}else {
					Message msg = handler.obtainMessage(1);
					// Success sends what 1 with the id as a Long; Long.parseLong needs the reply
					// to be a decimal number.
					msg.obj = Long.parseLong(id);
					handler.sendMessage(msg);
				}	
			}
		}).start();
	}
	
	/**
	 * 网络回调
	 *
	 */
	public static interface OnNetWorkConnectionListener {
		public void isNetWorkConnected();
	}
	
	/**
	 * dialog 事件回调
	 *
	 */
	public static interface MessageCallBack {
		public void onMessageCallBackOK();
		public void onMessageCallBackNO();
	}
	
	public void setAppreciateCach(String key, String[] appreciate) {
		appreciateHashMap.put(key, appreciate);
	}
	
	public HashMap<String, String[]> getAppreciateCach() {
		return appreciateHashMap;	
	}
	
	public void setLookCach(String key, String lookId) {
		lookHashMap.put(key, lookId);
	}
	
	public String getLookCach(String key) {
		// A missing key gives "" rather than null, so callers can compare the result without a
		// null check.
		if (lookHashMap.containsKey(key)) {
			return lookHashMap.get(key);
		}else {
			return "";
		}
	}
	
	public void setPublichCach(String key, String publishId) {
		publishHashMap.put(key, publishId);
	}
	
	public String getPublichCach(String key) {
		// Same lookup as getLookCach: a missing key returns an empty string.
		if (publishHashMap.containsKey(key)) {
			return publishHashMap.get(key);
		}else {
			return "";
		}
	}
	
	/**
	 * Empties all three in-memory caches together.
	 */
	public void clearCach() {
		lookHashMap.clear();
		publishHashMap.clear();
		appreciateHashMap.clear();
	}
	
	public int getCurrentIndex() {
		return currentIndex;
	}
	public void setCurrentIndex(int currentIndex) {
		this.currentIndex = currentIndex;
	}
	public String getSortOrder() {
		return sortOrder;
	}
	
	public void setSortOrder(String sortOrder) {
		this.sortOrder = sortOrder;
	}
	
	public void addDestoryActivity(Activity activity) {
		activityList.add(activity);
	}
	
	public void destoryActivity() {
		// Finish every registered activity, then clear the list so none is finished twice and none
		// is held after it closes.
		for (Activity activity : activityList) {
			activity.finish();
		}
		activityList.clear();
	}
	public static Context getAppContext(){
		// Returns the stored instance, which is null until onCreate has run.
		return instance;
	}
}
