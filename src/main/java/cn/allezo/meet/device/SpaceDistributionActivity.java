/*
 * Lets the user enter a local storage allocation value and sends it to the camera. Save trims the
 * text and requires an integer from 30 to 50 inclusive. It then starts SpaceDisThread, whose
 * constructor shows the progress dialog. The thread sends NET_LOCK_FILE_SIZE with the text as
 * typed and makes up to three attempts. The Handler stores the value in DVConfig and shows a
 * success toast on message 0, or a failure toast on 99.
 */
package cn.allezo.meet.device;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.regex.Pattern;

import cn.allezo.camera.device.tool.AVAPIs;
import cn.allezo.meet.BaseApplication;
import cn.allezo.meet.R;
import cn.allezo.meet.activity.BaseActivity;
import cn.allezo.meet.device.data.DVConfig;
import cn.allezo.meet.device.util.SnapProgressDialog;

/**
 * 本地存储分配设置
 */
public class SpaceDistributionActivity extends BaseActivity {

    private  static final String TAG = "SpaceDistributionActivity";
    private TextView mTvTitle;
    private TextView mTvSelect;
    private ImageView mIvBack;
    private BaseApplication mApplication;
    private AVAPIs mAvapIs;
    private DVConfig mConfig;
    private SnapProgressDialog mProgressDialog;
    private EditText mSpace;
    /**
     * Trimmed text from the last save tap; it is sent as typed, so "+40" or "040" reaches the
     * device unchanged.
     */
    private String mValue;
    private Handler mHandler = new Handler()
    {
        @Override
        public void dispatchMessage(Message msg)
        {
            switch (msg.what) {
                case 0:
                    // obj holds the exact string that was sent, and that string is what DVConfig
                    // stores.
                    String value = (String)msg.obj;
                    mConfig.setSDCardDistribution(value);
                    stopProgressDialog();
                    Toast.makeText(SpaceDistributionActivity.this, getString(R.string.set_success), Toast.LENGTH_LONG).show();
                    break;
                case 99:
                    Toast.makeText(SpaceDistributionActivity.this, getString(R.string.set_failure), Toast.LENGTH_LONG).show();
                    stopProgressDialog();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.space_distribution);
        mApplication = BaseApplication.getInstance();
        mAvapIs = mApplication.getAvapIs();
        mConfig = new DVConfig(this);
        initView();
    }

    private void initView() {
        mIvBack = (ImageView) findViewById(R.id.back);
        mIvBack.setOnClickListener(new BackOnClick());
        mTvTitle = (TextView) findViewById(R.id.title);
        mTvTitle.setText(getString(R.string.space_title));

        mTvSelect = (TextView) findViewById(R.id.tv_select);
        mTvSelect.setText(getString(R.string.save));
        mTvSelect.setOnClickListener(new SavaOnClick());

        mSpace = (EditText)findViewById(R.id.et_space);
    }

    /**
     * 判断是否为整数
     * @param str 传入的字符串
     * @return 是整数返回true,否则返回false
     */
    public static boolean isInteger(String str) {
        // The pattern reduces to an optional sign followed by zero or more digits, so "12" and
        // "-7" match but so do "" and a lone "+", which callers reject separately.
        Pattern pattern = Pattern.compile("^[-+]?(([0-9]+)(([0-9]+))?|(([0-9]+))?)$");
        if(!pattern.matcher(str).matches()){
            return false;
        }
        return true;
    }

    private void startProgressDialog()
    {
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
            mProgressDialog = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops results that arrive after the screen is gone, so the handler never touches a
        // destroyed activity.
        mHandler.removeCallbacksAndMessages(null);
    }

    class BackOnClick implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(SpaceDistributionActivity.this, CameraSetActivity.class);
            startActivity(intent);
            finish();
        }
    }

    class SavaOnClick implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            mValue = mSpace.getText().toString().trim();
            // Empty input has to be rejected here because isInteger would accept it.
            if (mValue.equals("")) {
                Toast.makeText(SpaceDistributionActivity.this, getString(R.string.space_format), Toast
                        .LENGTH_SHORT).show();
                return;
            }

            //不是整数
            if (!isInteger(mValue)) {
                Toast.makeText(SpaceDistributionActivity.this, getString(R.string.space_format), Toast
                        .LENGTH_SHORT).show();
                return;
            }

            int value;
            try {
                value = Integer.parseInt(mValue);
            } catch (NumberFormatException e) {
                // A bare sign, or a number past int's range, is out of range as well.
                value = 0;
            }
            // Example: "40" passes and is sent; "-5" passes isInteger but parses to -5 and is
            // refused; "+" parses to 0 and is refused.
            if (value >= 30 && value <= 50) {
                new SpaceDisThread(mValue).start();
            } else {
                Toast.makeText(SpaceDistributionActivity.this, getString(R.string.space_format), Toast
                        .LENGTH_SHORT).show();
                return;
            }
        }
    }

    class SpaceDisThread extends Thread {
        private String str;
        public SpaceDisThread(String str) {
            // Shown from the click thread before start(), and closed only through the Handler.
            startProgressDialog();
            this.str = str;
        }

        @Override
        public void run() {
            // Up to three attempts: each sends, waits 200 ms and reads the reply; a reply of
            // exactly "1" posts 0 with the string and stops.
            for (int i = 0; i < 3 ; i++) {
                mAvapIs.avSendIOCtrl(0, mAvapIs.NET_LOCK_FILE_SIZE, str, 0);
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                String rs = mAvapIs.avRecvIOCtrl(0, mAvapIs.NET_LOCK_FILE_SIZE);
                if (rs != null && rs.equals("1")) {
                    Message msg = Message.obtain();
                    msg.what = 0;
                    msg.obj = str;
                    mHandler.sendMessage(msg);
                    break;
                } else {
                    // Only the third failure posts 99, so a save yields at most one failure toast.
                    if (i == 2) {
                        mHandler.sendEmptyMessage(99);
                        break;
                    }
                    try {
                        // Pause before the next attempt; the worst case is three 200 ms waits plus
                        // two 500 ms pauses, 1.6 s plus call time.
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
