/*
 * Shows a list of choices for one device setting, chosen by the "item" extra, and sends the tapped
 * choice to the camera. Each tap starts a worker thread. The thread's constructor shows the
 * progress dialog. Its run() skips the device call when the choice already matches the stored
 * value (message 100). Otherwise it sends the IO control command, waits 200 ms, reads the reply
 * and posts message 0–3 with the choice on success, or 99 on failure. The Handler applies these on
 * the main thread: it saves the value in DVConfig, shows a toast, refreshes the adapter and closes
 * the dialog. The back key and the back icon both open CameraSetActivity and finish.
 */
package cn.allezo.meet.device;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import cn.allezo.meet.device.adapter.CommonAdapter;
import cn.allezo.meet.device.data.DVConfig;
import cn.allezo.meet.device.util.SnapProgressDialog;
import cn.allezo.meet.utils.Logger;

/**
 * 设备常用设置列表界面（视频分辨率、视频时长、G-Sensor、电源频率）
 */
public class SetCommonActivity extends BaseActivity
{
    private ListView mListView;
    /**
     * Option labels from the "data" extra, one row per entry; the tapped row's position becomes
     * the value handed to a setting thread.
     */
    private String[] mData;
    private CommonAdapter mAdapter;
    /**
     * Selector from the "item" extra: ListItemOnClick maps 1 to resolution, 2 to video time, 10 to
     * G-Sensor and 7 to frequency, and any other value makes taps do nothing.
     */
    private int mItem;
    private String mTitle;
    private TextView mTitleView;
    private AVAPIs mAvapIs;
    private DVConfig mConfig;
    private SnapProgressDialog mProgressDialog;
    
    /**
     * Runs on the main looper, so the worker threads route every UI and DVConfig update through
     * it. Codes 0–3 carry the new value in arg1 for resolution, video time, G-Sensor and
     * frequency; 99 means the reply was not "1"; 100 means nothing changed.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void dispatchMessage(Message msg)
        {
            switch(msg.what){
                // Sent when the choice equals the stored value, so only the dialog closes and no
                // toast appears.
                case 100:
                    stopProgressDialog();
                    break;
                case 99:
                    Toast.makeText(SetCommonActivity.this, getString(R.string.set_failure), Toast.LENGTH_SHORT).show();
                    stopProgressDialog();
                    break;
                case 0:
                    int enable = msg.arg1;
                    mConfig.setVideoResolution(enable);
                    Toast.makeText(SetCommonActivity.this, getString(R.string.set_success), Toast.LENGTH_SHORT).show();
                    //分辨率设置成功后，刷新列表
                    mAdapter.notifyDataSetChanged();
                    stopProgressDialog();
                    break;
                case 1:
                    enable = msg.arg1;
                    mConfig.setVideoTime(enable);
                    Toast.makeText(SetCommonActivity.this, getString(R.string.set_success), Toast.LENGTH_SHORT).show();
                    mAdapter.notifyDataSetChanged();
                    stopProgressDialog();
                    break;
                case 2:
                    enable = msg.arg1;
                    mConfig.setG_sensorState(enable);
                    Toast.makeText(SetCommonActivity.this, getString(R.string.set_success), Toast.LENGTH_SHORT).show();
                    mAdapter.notifyDataSetChanged();
                    stopProgressDialog();
                    break;
                case 3:
                    enable = msg.arg1;
                    // arg1 here is already 5 or 6, as recoded by SetFrequencyThread, not the list
                    // position.
                    mConfig.setDevFrequency(enable);
                    Toast.makeText(SetCommonActivity.this, getString(R.string.set_success), Toast.LENGTH_SHORT).show();
                    mAdapter.notifyDataSetChanged();
                    stopProgressDialog();
                    break;
            }
        }
    };
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.set_common);
        mAvapIs = BaseApplication.getInstance().getAvapIs();
        mConfig = new DVConfig(this);
        // initData must run before the adapter is built because it fills mData, mItem and mTitle.
        initData();
        initView();
        if(mData != null){
            mAdapter = new CommonAdapter(this, mData, mItem);
            mListView.setAdapter(mAdapter);
        }
        mTitleView.setText(mTitle);
    }
    
    private void initView()
    {
        mListView = (ListView) findViewById(R.id.lv_set_conmon);
        mListView.setOnItemClickListener(new ListItemOnClick());
        mTitleView = (TextView)findViewById(R.id.title);
        ImageView ivBack = (ImageView)findViewById(R.id.back);
        ivBack.setOnClickListener(new BackOnClick());
    }
    
    private void initData(){
        Intent intent = getIntent();
        if(intent != null){
            mTitle = intent.getStringExtra("title");
            // Defaults to 0, which matches no case in ListItemOnClick, so the list then ignores
            // taps.
            mItem = intent.getIntExtra("item", 0);
            mData = getIntent().getExtras().getStringArray("data");
        }
    }
    
    private void startProgressDialog()
    {
        // The dialog is created lazily and dropped in stopProgressDialog, so each operation gets a
        // fresh instance.
        if(mProgressDialog == null){
            mProgressDialog = new SnapProgressDialog(this);
            mProgressDialog.setMessage(getString(R.string.being_loaded));
        }
        mProgressDialog.show();
    }
    
    private void stopProgressDialog()
    {
        if(mProgressDialog != null){
            mProgressDialog.dismiss();
            // Nulling lets the next startProgressDialog build a new dialog, and makes a second
            // stop call do nothing.
            mProgressDialog = null;
        }
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        switch(keyCode)
        {
        // Back goes explicitly to CameraSetActivity rather than the previous stack entry; other
        // keys fall through to default handling.
        case KeyEvent.KEYCODE_BACK:
            Intent intent = new Intent(this, CameraSetActivity.class);
            startActivity(intent);
            finish();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    protected void onDestroy()
    {
        // Worker threads may still post after the screen closes; clearing the queue keeps their
        // results from reaching the handler.
        super.onDestroy();
        //释放消息队列
        mHandler.removeCallbacksAndMessages(null);
    }
    
    //设置分辨率线程
    private class SetResolutionThread extends Thread{
        private int enable;
        /**
         * The constructor runs on the click thread, so the dialog is shown on the UI thread before
         * start(); it is closed only through the Handler.
         */
        SetResolutionThread(int enable){
            startProgressDialog();
            this.enable = enable;
        }
        @Override
        public void run()
        {
            // Comparing with the stored DVConfig value avoids a device round trip when the user
            // taps the current choice.
            if(enable == mConfig.getVideoResolution()){
                mHandler.sendEmptyMessage(100);
                return;
            }
            // The position is sent as its decimal string, e.g. position 2 becomes "2"; every call
            // in this class uses channel argument 0.
            mAvapIs.avSendIOCtrl(0, mAvapIs.SET_VIDEO_RESOLUTION, enable + "", 0);
            try
            {
                // A fixed pause between send and receive; an interrupt only logs, and the receive
                // still happens.
                Thread.sleep(200);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
            String result = mAvapIs.avRecvIOCtrl(0, mAvapIs.SET_VIDEO_RESOLUTION);
            Logger.d("SetCommonActivity", "SetResolutionThread     result= " + result); //1成功
            // Only the exact reply "1" counts as success; null or any other text posts 99.
            if(result != null && result.equals("1")){
                Message msg = Message.obtain();
                msg.what = 0;
                msg.arg1 = enable;
                mHandler.sendMessage(msg);
            }else{
                mHandler.sendEmptyMessage(99);
            }
        }
    }
    
    //设置时长线程
    private class SetVideoTimeThread extends Thread{
        private int enable;
        SetVideoTimeThread(int enable){
            startProgressDialog();
            this.enable = enable;
        }
        @Override
        public void run()
        {
            // The list position is translated to the device value: 0→"1", 1→"3", 2→"5"; a position
            // outside 0–2 leaves an empty string.
            String sendValue = "";
            switch(enable){
                case 0:
                    sendValue = "1";
                    break;
                case 1:
                    sendValue = "3";
                    break;
                case 2:
                    sendValue = "5";
                    break;
            }
            // Compares the position, not the translated value, which matches what the handler
            // stores (arg1 = enable), so DVConfig keeps video time as a list position.
            if(enable == mConfig.getVideoTime()){
                mHandler.sendEmptyMessage(100);
                return;
            }
            mAvapIs.avSendIOCtrl(0, mAvapIs.NET_SET_DEV_VIDEO_TIME, sendValue, 0);
            try
            {
                Thread.sleep(200);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
            String result = mAvapIs.avRecvIOCtrl(0, mAvapIs.NET_SET_DEV_VIDEO_TIME);
            Logger.d("SetCommonActivity", "SetVideoTimeThread     result= " + result); //1成功
            if(result != null && result.equals("1")){
                Message msg = Message.obtain();
                msg.what = 1;
                msg.arg1 = enable;
                mHandler.sendMessage(msg);
            }else{
                mHandler.sendEmptyMessage(99);
            }
        }
    }
    
    //设置G-Sensor线程
    private class SetGsensorThread extends Thread{
        private int enable;
        SetGsensorThread(int enable){
            startProgressDialog();
            this.enable = enable;
        }
        @Override
        public void run()
        {
            if(enable == mConfig.getG_sensorState()){
                mHandler.sendEmptyMessage(100);
                return;
            }
            // Like resolution, the G-Sensor position is sent unchanged as a string.
            mAvapIs.avSendIOCtrl(0, mAvapIs.NET_SET_DEV_G_SENSOR, enable + "",0);
            try
            {
                Thread.sleep(200);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
            String result = mAvapIs.avRecvIOCtrl(0, mAvapIs.NET_SET_DEV_G_SENSOR);
            Logger.d("SetCommonActivity", "SetGsensorThread     result= " + result); //1成功
            if(result != null && result.equals("1")){
                Message msg = Message.obtain();
                msg.what = 2;
                msg.arg1 = enable;
                mHandler.sendMessage(msg);
            }else{
                mHandler.sendEmptyMessage(99);
            }
        }
    }
    
    //设置频率线程
    private class SetFrequencyThread extends Thread{
        private int enable;
        SetFrequencyThread(int enable){
            startProgressDialog();
            this.enable = enable;
        }
        @Override
        public void run()
        {
            // Position 0 sends "50" and position 1 sends "60".
            String value = "";
            switch (enable) {
                case 0:
                    value = "50";
                    break;
                case 1:
                    value = "60";
                    break;
            }
            // enable is recoded to 5 or 6, and that code is both compared with getDevFrequency and
            // stored through the handler, so DVConfig holds 5/6 rather than positions; any
            // position other than 0 becomes 6.
            if(enable == 0){
                enable = 5;
            }else{
                enable = 6;
            }
            if(enable == mConfig.getDevFrequency()){
                mHandler.sendEmptyMessage(100);
                return;
            }
            mAvapIs.avSendIOCtrl(0, mAvapIs.NET_POWER_FREQUENCY, value,0);
            try
            {
                Thread.sleep(200);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
            String result = mAvapIs.avRecvIOCtrl(0, mAvapIs.NET_POWER_FREQUENCY);
            Logger.d("SetCommonActivity", "SetFrequencyThread     result= " + result); //1成功
            if(result != null && result.equals("1")){
                Message msg = Message.obtain();
                msg.what = 3;
                msg.arg1 = enable;
                mHandler.sendMessage(msg);
            }else{
                mHandler.sendEmptyMessage(99);
            }
        }
    }
    
    /**
     * Each tap starts a new thread for the setting selected by mItem, with the row position as its
     * value.
     */
    private class ListItemOnClick implements AdapterView.OnItemClickListener{
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view,
                                int position, long id)
        {
            //开启线程去获取结果，放回结果通过Handler对象再传回结果
            switch(mItem){
                case 1:
                    new SetResolutionThread(position).start();
                    break;
                case 2:
                    new SetVideoTimeThread(position).start();
                    break;
                case 10:
                    new SetGsensorThread(position).start();
                    break;
                case 7:
                    new SetFrequencyThread(position).start();
                    break;
            }
        }
    }
    
    private class BackOnClick implements View.OnClickListener{
        @Override
        public void onClick(View v)
        {
            // Same navigation as the back key: open the settings screen and finish this one.
            Intent intent = new Intent(SetCommonActivity.this, CameraSetActivity.class);
            startActivity(intent);
            finish();
        }
    }
}
