/*
 * Base screen for the app's activities. onCreate hides the title bar, makes the status bar
 * translucent and tinted, and caches the application singleton that every toast and dialog helper
 * here forwards to. Subclasses must call super.onCreate before setContentView and before using
 * those helpers, because the title feature request and the cached reference are set there. onStop
 * cancels any pending toast.
 */
package cn.allezo.meet.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Window;
import android.view.WindowManager;

import cn.allezo.meet.BaseApplication;
import cn.allezo.meet.utils.SystemStatusManager;

public class BaseActivity extends FragmentActivity {

    /**
     * Null until onCreate runs, and each helper below dereferences it.
     */
    protected BaseApplication mappApplication;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setTranslucentStatus(this);
        mappApplication=BaseApplication.getInstance();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cancels the application's toast so it does not stay on screen once this activity is
        // hidden.
        cancleToast();
    }

    public void showToast(String msg){
        mappApplication.showToast(msg);
    }
    public void cancleToast(){
        mappApplication.cancleToast();
    }
    public void ShowMessageDialog(Context context, String title, String mess, String ok, String cancel, BaseApplication.MessageCallBack callBack){
        mappApplication.ShowMessageDialog(context,title,mess,ok,cancel,callBack);
    }
    public void ShowPromptDialog(Context context, String title, String mess, BaseApplication.MessageCallBack callBack){
        mappApplication.ShowPromptDialog(context, title, mess, callBack);
    }
    public void ShowCardInfoDialog(Context context, String signalInfo, String operators, String iccid, String msisdn){
        mappApplication.ShowCardInfoDialog(context, signalInfo, operators, iccid, msisdn);
    }

    public void setTranslucentStatus(Activity activity) {
        if (Build.VERSION.SDK_INT >= 19) {
            Window window = activity.getWindow();
            WindowManager.LayoutParams params = window.getAttributes();
            // ORs the flag in so that flags already set on the window are kept.
            params.flags = (WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | params.flags);
            window.setAttributes(params);
        }
        SystemStatusManager statusManager = new SystemStatusManager(activity);
        statusManager.setStatusBarTintEnabled(true);
        statusManager.setStatusBarTintResource(0);
    }
}
