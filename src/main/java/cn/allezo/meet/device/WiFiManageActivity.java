/*
 * Lets the user change the camera's Wi-Fi SSID and password. The save click checks both fields and
 * packs them into the static WiFi_PWD as "ssid;password". It then starts CameraWiFiPwdThread,
 * which sends that value over AVAPIs, reads the reply and posts the result to mHandler. On the
 * main thread, mHandler closes the progress dialog and shows a failure toast. On success it
 * instead stores the SSID in the application and offers a dialog that returns to
 * CameraSetActivity.
 */
package cn.allezo.meet.device;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.allezo.camera.device.tool.AVAPIs;
import cn.allezo.meet.BaseApplication;
import cn.allezo.meet.R;
import cn.allezo.meet.activity.BaseActivity;
import cn.allezo.meet.device.util.SnapProgressDialog;

import java.util.regex.Pattern;

public class WiFiManageActivity extends BaseActivity {
	private static final String TAG = "WiFiManageActivity";
	
	private ImageView mIvBack;
	private TextView mTvTitle;
	private TextView mTvSava;
	private EditText mEtSSID;
	private EditText mEtPwd;
	private EditText mEtPwdOk;
	
	/**
	 * Kept in step with the SSID field by its text watcher. The save click overwrites it with the
	 * value actually sent, and the success branch stores that value in the application.
	 */
	private String ssid = "";
	
	/**
	 * Shared between the save click and the worker thread; for example, SSID "Cam_01" and password
	 * "abc12345" give "Cam_01;abc12345". It is written before start(), so the worker sees it when
	 * run begins.
	 */
	private static String WiFi_PWD = "";
	
	private SnapProgressDialog mProgressDialog;
	
	private BaseApplication mApplication;
	private AVAPIs mAvapIs;
	
	/**
	 * Built while the activity is constructed on the main thread, so dispatch runs there and may
	 * touch views. The worker sends what 1 for the success reply and 0 for any other reply.
	 */
	private Handler mHandler = new Handler()
	{
		@Override
		public void dispatchMessage(Message msg) {
			switch (msg.what) {
			case 0:
				stopProgressDialog();
				Toast.makeText(WiFiManageActivity.this, getString(R.string.set_failure),  Toast.LENGTH_SHORT).show();
				break;
				
			case 1:
				stopProgressDialog();
				// Remembering the sent SSID lets initView prefill it the next time this screen
				// opens.
				mApplication.WIFISSID = ssid;
				Toast.makeText(WiFiManageActivity.this, getString(R.string.set_success), Toast.LENGTH_SHORT).show();
				mApplication.ShowPromptDialog(WiFiManageActivity.this, getString(R.string.wifi_password_take_effect), getString(R.string.know), new BaseApplication.MessageCallBack() {
					
					@Override
					public void onMessageCallBackOK() {
						startActivity(new Intent(WiFiManageActivity.this, CameraSetActivity.class));
						finish();
					}

					@Override
					public void onMessageCallBackNO() {
						
					}
				});	
				break;
			}
		}
		
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wifi_mannage);
		
		mApplication = BaseApplication.getInstance();
		mAvapIs = mApplication.getAvapIs();
		
		initView();
	}
	
	private void initView() {
		mIvBack = (ImageView) findViewById(R.id.back);
		mIvBack.setOnClickListener(new BackOnClick());
		mTvTitle = (TextView) findViewById(R.id.title);
		mTvTitle.setText(getString(R.string.modify_wifi_pwd));
		mTvSava = (TextView) findViewById(R.id.tv_select);
		mTvSava.setText(getString(R.string.sava));
		mTvSava.setOnClickListener(new SaveOnClick());
		
		mEtSSID = (EditText) findViewById(R.id.wifi_ssid);
		// Added before the prefill below so that setText also copies the stored SSID into ssid.
		mEtSSID.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				ssid = s.toString().trim();
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		// A stored SSID shorter than three characters is not shown; the save click can still fall
		// back to it.
		if(!mApplication.WIFISSID.equals("") && mApplication.WIFISSID.length() >= 3)
		{
			mEtSSID.setText(mApplication.WIFISSID);
			mEtSSID.setSelection(mApplication.WIFISSID.length());
		}
		
		
		mEtPwd = (EditText) findViewById(R.id.wifi_pwd);
		mEtPwdOk = (EditText) findViewById(R.id.wifi_pwd_ok);
	}
	
	class BackOnClick implements View.OnClickListener
	{
		@Override
		public void onClick(View v) {
			startActivity(new Intent(WiFiManageActivity.this, CameraSetActivity.class));
			finish();
		}
		
	}
	
	private class SaveOnClick implements View.OnClickListener
	{
		@Override
		public void onClick(View v) {
			// Checks run in order and stop at the first failure, each with its own toast: empty
			// password, mismatch, length 8 to 20, allowed characters, then SSID length and
			// characters.
			String tempSSID = mEtSSID.getText().toString().trim();
			String tempPwd = mEtPwd.getText().toString().trim();
			String tempPwdOk = mEtPwdOk.getText().toString().trim();
			if(tempPwd.equals("") || tempPwdOk.equals(""))
			{
				Toast.makeText(WiFiManageActivity.this, getString(R.string.enter_the_password),  Toast.LENGTH_SHORT).show();
				return;
			}
			
			if(tempPwd.equals("") && tempPwdOk.equals(""))
			{
				Toast.makeText(WiFiManageActivity.this, getString(R.string.enter_the_password),  Toast.LENGTH_SHORT).show();
				return;
			}
			
			if(!tempPwd.equals(tempPwdOk))
			{
				Toast.makeText(WiFiManageActivity.this, getString(R.string.wifi_password_checking),  Toast.LENGTH_SHORT).show();
				return;
			}
			
			if(tempPwd.length() < 8 || tempPwd.length() > 20)
			{
				Toast.makeText(WiFiManageActivity.this, getString(R.string.wifi_password_ok_format), Toast.LENGTH_SHORT).show();
				return;
			}
			
			if(!IsPassword(tempPwd)) 
			{
				Toast.makeText(WiFiManageActivity.this, getString(R.string.wifi_password_format), Toast.LENGTH_SHORT).show();
				return;
			}
			
			// An empty field keeps the stored SSID; if that is empty too, IsSSID rejects it
			// because it needs at least one character.
			if(tempSSID.equals(""))
			{
				ssid = mApplication.WIFISSID;
			}
			else
			{
				ssid = tempSSID;
			}
			
			if(ssid.length() > 24)
			{
				Toast.makeText(WiFiManageActivity.this, getString(R.string.wifi_ssid_length), Toast.LENGTH_SHORT).show();
				return;
			}
			
			if(!IsSSID(ssid))
			{
				Toast.makeText(WiFiManageActivity.this, getString(R.string.wifi_ssid_validation), Toast.LENGTH_SHORT).show();
				return;
			}
			
			WiFi_PWD = ssid + ";" + tempPwd;
			new CameraWiFiPwdThread().start();
			
		}
		
	}
	
	/*
	 * 密码8-20个字符，可使用字母、数字和下划线
	 */
	public static boolean IsPassword(CharSequence str) {
		// Pattern.matches needs the whole input to match, so "pass_word1" passes while "pass
		// word1" fails on the space.
		if(Pattern.matches("[A-Za-z0-9_]{8,20}", str)){
			return true;
		}
		return false;
	}
	
	/*
	 *账号1-24个字符，可使用字母、数字、下划线、括号和连字符
	 * */
	public static boolean IsSSID(CharSequence str) {
		// The hyphen at the end of the class is literal, so "Cam-(2)" passes and "My Cam" fails.
		if(Pattern.matches("[A-Za-z0-9_)(-]{1,24}", str)){
			return true;
		}
		return false;
	}
	
	private void startProgressDialog(){
		if (mProgressDialog == null){
			mProgressDialog = new SnapProgressDialog(this);
			mProgressDialog.setMessage(getString(R.string.being_loaded));
		}			
		mProgressDialog.show();		        
    }
	
	private void stopProgressDialog(){
		if (mProgressDialog != null){
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}		
	}
	
	private class CameraWiFiPwdThread extends Thread
	{
		/**
		 * The constructor runs on the creating thread, here the main thread inside the save click,
		 * so the dialog shows before the send starts.
		 */
		private CameraWiFiPwdThread()
		{
			startProgressDialog();
		}
		
		@Override
		public void run() {
			if(mAvapIs != null)
			{
				// Sends on channel 0 and waits 100 ms before reading the reply for the same
				// command.
				mAvapIs.avSendIOCtrl(0, mAvapIs.NET_SET_CAMERA_WIFI_PWD, WiFi_PWD, 0);	
				try {
					Thread.sleep(100);
				}catch (InterruptedException e) {
					e.printStackTrace();
				}
				String reply = mAvapIs.avRecvIOCtrl(0, mAvapIs.NET_SET_CAMERA_WIFI_PWD);
				// Only the exact reply string "115" posts success; every other reply posts 0.
				if(reply.equals("115"))
				{
					mHandler.sendEmptyMessage(1);
				}else
				{
					mHandler.sendEmptyMessage(0);
				}
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops pending results so a worker finishing after the screen closes shows no toast or
		// dialog.
		mHandler.removeCallbacksAndMessages(null);
	}
}
