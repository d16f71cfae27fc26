/*
 * Startup screen that initialises the camera API object and the device file path in the
 * application, then routes on two inputs. One is whether the user has agreed before, stored as
 * isAgree in the private SAVE preferences; the other is whether the locale country differs from
 * cn. Without stored agreement the user must tap agree, which opens MainActivity and records the
 * choice, or disagree, which just closes the screen. On every path it resets the network flag to
 * 0, starts NetworkCheckService and clears the cache.
 */
package cn.allezo.meet.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import cn.allezo.camera.device.tool.AVAPIs;
import cn.allezo.meet.BaseApplication;
import cn.allezo.meet.MainActivity;
import cn.allezo.meet.R;
import cn.allezo.meet.service.NetworkCheckService;
import cn.allezo.meet.utils.NetworkUtil;

public class SplashActivity extends BaseActivity implements View.OnClickListener {

    private BaseApplication mApplication;
    private AVAPIs mAvapIs;
    private SharedPreferences spf;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        mApplication = BaseApplication.getInstance();
        // The returned API object is handed to the application through setAvApIs.
        mAvapIs = AVAPIs.IOCTL_Initialize();
        mApplication.setAvApIs(mAvapIs);
        mappApplication.CreateDevFilePath();

        TextView agreeBtn = (TextView) findViewById(R.id.id_agree);
        TextView degreeBtn = (TextView) findViewById(R.id.id_degree);

        spf = getSharedPreferences("SAVE",MODE_PRIVATE);
        // isJump() is true when the locale country is not "cn".
        boolean isJump = isJump();
        boolean isAgree = spf.getBoolean("isAgree",false);
        // First run: only the agree and disagree buttons act. With agreement stored and isJump
        // false, the splash image shows for 2000 ms before MainActivity opens.
        if(!isAgree){
            agreeBtn.setOnClickListener(this);
            degreeBtn.setOnClickListener(this);
        }else if(!isJump){
            findViewById(R.id.id_ll_main).setVisibility(View.GONE);
            findViewById(R.id.id_iv_splash).setVisibility(View.VISIBLE);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // A screen that a turn has replaced leaves the opening to its successor.
                    if (isDestroyed()) return;
                    startActivity(new Intent(SplashActivity.this,MainActivity.class));
                    SplashActivity.this.finish();
                }
            },2000L);
        }

        NetworkUtil.setConnFlag(0);
        startService(new Intent(this, NetworkCheckService.class));
        /* 清理缓存 */
        mappApplication.removeCach();

        // Agreement stored and isJump true: MainActivity opens at once, with no splash delay.
        if(isJump && isAgree){
            // Runs after the service start and cache clear above, so those still happen when this
            // screen closes at once.
            startActivity(new Intent(this,MainActivity.class));
            this.finish();
        }
    }

    private boolean isJump(){
        String country;
        // Android N and later read the first entry of the configuration's locale list; older
        // versions use the single locale field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            country = getResources().getConfiguration().getLocales().get(0).getCountry();
        } else {
            country = getResources().getConfiguration().locale.getCountry();
        }
        return !"cn".equalsIgnoreCase(country);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed, so before agreeing the only way to leave is the disagree button.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.id_agree:
                startActivity(new Intent(SplashActivity.this,MainActivity.class));
                // The flag is written only on agree; disagreeing leaves it false, so the next
                // launch shows the buttons again.
                spf.edit().putBoolean("isAgree",true).apply();
                SplashActivity.this.finish();
                break;
            case R.id.id_degree:
                this.finish();
                break;
        }
    }
}
