/*
 * Hosts the app's two tab fragments, switched by a bottom RadioGroup, and on every start checks a
 * remote service for a newer build that the user can download and install. The fragments list
 * keeps the DeviceFragment at index 0 and the MediaFragment at index 1, and showFragment relies on
 * that order to decide which one to hide. A tab change away from an active video session first
 * asks for confirmation through a custom dialog. Update checks, the download progress dialog,
 * orientation locking and the install retries after permission or settings screens all share the
 * dialog fields and the saved APK path.
 */
package cn.allezo.meet;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.allezo.meet.activity.BaseActivity;
import cn.allezo.meet.fragment.DeviceFragment;
import cn.allezo.meet.fragment.MediaFragment;
import cn.allezo.meet.service.NetworkCheckService;
import cn.allezo.meet.update.AppBean;
import cn.allezo.meet.update.AppCheckListener;
import cn.allezo.meet.update.Common;
import cn.allezo.meet.update.DownloadListener;
import cn.allezo.meet.update.HttpUtils;
import cn.allezo.meet.update.RequestPermission;
import cn.allezo.meet.utils.DialogStyle;
import cn.allezo.meet.utils.Logger;
import cn.allezo.meet.utils.NetworkUtil;
import cn.allezo.meet.utils.ScreenSwitchUtils;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;

public class MainActivity extends BaseActivity implements RadioGroup.OnCheckedChangeListener {
    private static final String TAG = MainActivity.class.getSimpleName();
    private RadioGroup radioGroup;
    private FragmentManager fragmentManager;
    /**
     * Tags passed to add() and later used with findFragmentByTag to reuse an already attached
     * fragment instead of adding a second copy.
     */
    private final String TAG_DeviceFragment = "TAG_DeviceFragment";
    private final String TAG_MediaFragment = "TAG_MediaFragment";
    private DeviceFragment deviceFragment;
    private MediaFragment mediaFragment;
    private NetWorkChangReceiver netWorkChangReceiver;
    /**
     * Fixed two-slot list: slot 0 always holds the current DeviceFragment and slot 1 the current
     * MediaFragment, replaced in place when a tag lookup comes back empty.
     */
    private List<Fragment> fragments = new ArrayList<>();
    private RadioButton recordBtn;
    private int backKeyCount;//记录点击返回键的次数
    private View view_divider_line;
    private ScreenSwitchUtils instance;
    /**
     * Reset on each onStart and claimed by whichever of the two update checks first reports a
     * higher version code, so at most one update dialog is posted per start.
     */
    private boolean isShowUpdate = false;
    /**
     * Kept so a newer update dialog can replace an old one and so onDestroy can dismiss it.
     */
    Dialog dialogUpdate = null;

    /**
     * initView must run before initData, because initData checks recordBtn and that fires the
     * listener registered in initView, which shows the first fragment.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        initView();
        initData();
        //十秒之后注册网络监听器
        new Handler().postDelayed(new Runnable() {
            public void run() {
                // The isFinishing guard stops the delayed task from registering a receiver on an
                // activity that is already closing; onDestroy tolerates the case where this never
                // ran.
                if (!isFinishing()) registerReceiver();
            }

        }, 10 * 1000);
    }

    /**
     * Empty body with no super call, so nothing, not even the framework's own fragment state, is
     * written to the bundle.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    private void initData() {
        deviceFragment = new DeviceFragment();
        mediaFragment = new MediaFragment();
        fragments.add(0, deviceFragment);
        fragments.add(1, mediaFragment);
        // Assigned before setChecked below, since the checked-change callback immediately uses
        // fragmentManager to look up and show the DeviceFragment.
        fragmentManager = getSupportFragmentManager();
        recordBtn = findViewById(R.id.recoderRb);
        recordBtn.setChecked(true);
        mappApplication = BaseApplication.getInstance();
        instance = ScreenSwitchUtils.init(getApplicationContext());
    }

    /**
     * Shows the tab bar and its divider again, undoing onLandscape.
     */
    public void onPortrait() {
        radioGroup.setVisibility(View.VISIBLE);
        view_divider_line.setVisibility(View.VISIBLE);
        Logger.e(TAG, "切竖屏");
    }

    /**
     * Hides the tab bar and divider with GONE, so they take no layout space in landscape.
     */
    public void onLandscape() {
        radioGroup.setVisibility(View.GONE);
        view_divider_line.setVisibility(View.GONE);
        Logger.e(TAG, "切横屏");
    }

    /**
     * 初始化控件
     */
    private void initView() {
        radioGroup = findViewById(R.id.radioGroup);
        radioGroup.setOnCheckedChangeListener(this);
        view_divider_line = findViewById(R.id.view_divider_line);
    }

    private void registerReceiver() {
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // Only reached from the delayed task in onCreate, so registration happens once, ten
        // seconds after creation.
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        if (netWorkChangReceiver == null) {
            netWorkChangReceiver = new NetWorkChangReceiver();
        }
        registerReceiver(netWorkChangReceiver, filter);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pairs with instance.start() in onStart, so the screen switch helper runs only while the
        // activity is visible.
        instance.stop();
        Logger.e(TAG, "MainActivity   onStop");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger.e(TAG, "MainActivity   onPause");
    }

    @Override
    protected void onStart() {
        super.onStart();
        instance.start();
        Logger.e(TAG, "MainActivity   onStart");

        if (NetworkUtil.isNetWorkConnected(this)) {
            // Clearing the flag here lets a fresh start show the update prompt again even if one
            // was shown before.
            isShowUpdate = false;
            final String packageName = BaseApplication.getAppContext().getPackageName();
            HttpUtils.checkAppUpdate(packageName, new AppCheckListener() {
                @Override
                public void onSuccess(final AppBean result) {
                    Log.d("Check", "remote app version:" + result.getVersionName());
                    // Compares integer version codes, not names; an equal or lower remote code
                    // does nothing, and the flag stays false for the other check.
                    if (result.getVersionCode() > Common.getAppVersionCode(MainActivity.this)) {
                        if (!isShowUpdate) {
                            isShowUpdate = true;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showUpdateDialog(result.getBuildUpdateDescription(), result.getVersionName(), result.getDownloadURL());
                                }
                            });
                        }
                    }

                }

                @Override
                public void onFailed() {
                    Log.d("Check", "app check update fail !");
                }
            });
            // Second, independent lookup with the same handling; the shared isShowUpdate flag
            // keeps the two from both opening a dialog.
            HttpUtils.checkAppListUpdate(packageName, new AppCheckListener() {
                @Override
                public void onSuccess(final AppBean result) {
                    Log.d("Check", "remote app version:" + result.getVersionName());
                    if (result.getVersionCode() > Common.getAppVersionCode(MainActivity.this)) {
                        if (!isShowUpdate) {
                            isShowUpdate = true;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showUpdateDialog(result.getBuildUpdateDescription(), result.getVersionName(), result.getDownloadURL());
                                }
                            });
                        }
                    }
                }

                @Override
                public void onFailed() {
                    Log.d("Check", "app check update fail !");
                }
            });
        }
        // Asked on every start, whether or not the network is up; the result lands in
        // onRequestPermissionsResult.
        RequestPermission.requestReadAndWrite(this);

    }

    @Override
    protected void onResume() {
        super.onResume();
        radioGroup.setBackgroundColor(getResources().getColor(R.color.black));
        Logger.e(TAG, "MainActivity   onResume");
    }

    /**
     * The recoderRb tab shows the DeviceFragment. The carRb tab shows the MediaFragment, but only
     * after confirmation when DeviceFragment.isGetVideoDataSuccess is set.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (checkedId) {
            case R.id.carRb:
                deviceFragment = (DeviceFragment) fragmentManager.findFragmentByTag(TAG_DeviceFragment);
                if (deviceFragment == null) {
                    // Replacing the slot in place rather than appending keeps the index 0 and
                    // index 1 order that showFragment depends on.
                    fragments.remove(0);
                    deviceFragment = new DeviceFragment();
                    fragments.add(0, deviceFragment);
                }
                if (DeviceFragment.isGetVideoDataSuccess) {
                    showCustomDialgo(this, getString(R.string.prompt), getString(R.string.disconnect_device), getString(R.string.alert_dialog_ok), getString(R.string.alert_dialog_cancel), new BaseApplication.MessageCallBack() {
                        @Override
                        public void onMessageCallBackOK() {
                            // Closes the device preview thread before switching, so the hidden
                            // DeviceFragment does not keep the session running.
                            deviceFragment.closePrewThread();
                            mediaFragment = (MediaFragment) fragmentManager.findFragmentByTag(TAG_MediaFragment);
                            if (mediaFragment == null) {
                                fragments.remove(1);
                                mediaFragment = new MediaFragment();
                                fragments.add(1, mediaFragment);
                            }
                            showFragment(mediaFragment, TAG_MediaFragment, 1);
                        }

                        @Override
                        public void onMessageCallBackNO() {
                            // Rechecking recordBtn fires this listener again with recoderRb, which
                            // shows the DeviceFragment again, so the tabs and the visible fragment
                            // stay in step.
                            recordBtn.setChecked(true);
                        }
                    });
                } else {
                    mediaFragment = (MediaFragment) fragmentManager.findFragmentByTag(TAG_MediaFragment);
                    if (mediaFragment == null) {
                        fragments.remove(1);
                        mediaFragment = new MediaFragment();
                        fragments.add(1, mediaFragment);
                    }
                    showFragment(mediaFragment, TAG_MediaFragment, 1);
                }
                break;
            case R.id.recoderRb:
                deviceFragment = (DeviceFragment) fragmentManager.findFragmentByTag(TAG_DeviceFragment);
                if (deviceFragment == null) {
                    fragments.remove(0);
                    deviceFragment = new DeviceFragment();
                    fragments.add(0, deviceFragment);

                }
                showFragment(deviceFragment, TAG_DeviceFragment, 0);

                break;
        }


    }

    /**
     * The context must be an Activity, because it is cast to inflate the layout. Both buttons call
     * the matching callback method, if any, and then dismiss. A null callback just closes the
     * dialog.
     */
    private void showCustomDialgo(Context context, String title, String message, String confirmButton, String cancelButton, final BaseApplication.MessageCallBack messageCallBack) {
        View dialogView = ((Activity) context).getLayoutInflater().inflate(R.layout.dialog_confirm, null);
        final DialogStyle mDialogStyle = new DialogStyle(context, 0, 0, dialogView, R.style.dialog);
        LinearLayout ll_text = mDialogStyle.findViewById(R.id.ll_text);
        ll_text.setBackground(getResources().getDrawable(R.drawable.dialog_radius_tx_light));
        TextView tv_title = mDialogStyle.findViewById(R.id.tv_title);
        TextView tv_message = mDialogStyle.findViewById(R.id.tv_message);
        TextView confirm = mDialogStyle.findViewById(R.id.confirm);
        TextView cancle = mDialogStyle.findViewById(R.id.cancle);
        tv_title.setText(title);
        tv_message.setText(message);
        confirm.setText(confirmButton);
        cancle.setText(cancelButton);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (null != messageCallBack) {
                    messageCallBack.onMessageCallBackOK();
                }
                mDialogStyle.dismiss();
            }
        });
        cancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (null != messageCallBack) {
                    messageCallBack.onMessageCallBackNO();
                }
                mDialogStyle.dismiss();
            }
        });
        mDialogStyle.show();
    }

    /**
     * removeIndex names the fragment being shown. Removing that position from [0, 1] leaves the
     * other index, and that fragment gets hidden. Example: showing the MediaFragment with
     * removeIndex 1 leaves [0], so fragments.get(0), the DeviceFragment, is hidden. A fragment not
     * yet added is added under its tag in R.id.container; otherwise it is only shown.
     */
    private void showFragment(Fragment fragment, String fragmentTag, int removeIndex) {
        FragmentTransaction transaction;
        List<Integer> fraIndexList = new ArrayList<>();
        fraIndexList.add(0, 0);
        fraIndexList.add(1, 1);
        // remove(int) removes by position here; with the list [0, 1] position and value match, so
        // either reading gives the same result.
        fraIndexList.remove(removeIndex);
        if (!fragment.isAdded()) {
            transaction = fragmentManager.beginTransaction();
            transaction.hide(fragments.get(fraIndexList.get(0))).add(R.id.container, fragment, fragmentTag).commit();
        } else {
            transaction = fragmentManager.beginTransaction();
            transaction.hide(fragments.get(fraIndexList.get(0))).show(fragment).commit();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // unregisterReceiver throws if the activity was destroyed before the ten-second delay
        // registered the receiver, so the failure is only logged.
        try {
            unregisterReceiver(netWorkChangReceiver);
        } catch (Exception e) {
            Logger.e(TAG, "<<<==unregisterReceiver failure==>>>");
        }
        if (dialogUpdate != null) dialogUpdate.dismiss();
        if (progressDialog != null) progressDialog.dismiss();
        Logger.e(TAG, "MainActivity   onDestroy");
    }


    /**
     * Static, so it holds no reference to the activity. Each connectivity broadcast resets the
     * connection flag and restarts NetworkCheckService with the receiving context.
     */
    static class NetWorkChangReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.d(TAG, "<<<==网络状态改变==>>>");
            NetworkUtil.setConnFlag(0);
            Intent startIntent = new Intent(context, NetworkCheckService.class);
            context.startService(startIntent);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // The first press shows a toast and schedules a reset 1200 ms later. A second
                // press before that reset sees a count of 2 and finishes. Example: presses at 0 ms
                // and 800 ms close the activity; presses at 0 ms and 1500 ms only show the toast
                // twice.
                backKeyCount++;
                if (backKeyCount == 1) {
                    showToast(getResources().getString(R.string.once_again_exit));
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            backKeyCount = 0;
                            cancleToast();
                        }

                    }, 1200);
                } else {
                    this.finish();
                }
                // BACK is always consumed here, so the superclass never handles it and the
                // activity closes only through finish().
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    private void showUpdateDialog(String description, String versionName, final String url) {
        // The dialog is posted from a network callback and may arrive after the activity started
        // closing; showing a dialog then is skipped.
        if (isFinishing()) return;
        // Dismissing and clearing any earlier dialog means only the newest prompt is visible and
        // referenced.
        if (dialogUpdate != null) {
            dialogUpdate.dismiss();
            dialogUpdate = null;
        }
        // Not cancelable, so only the two buttons close it; the download button starts downloadAPP
        // with a fixed file name in Common.getLocalDir().
        dialogUpdate = new AlertDialog.Builder(this)
                .setTitle("检测到新版本" + versionName)
                .setMessage(description)
                .setCancelable(false)
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton("下载", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        downloadAPP(url, Common.getLocalDir().getAbsolutePath() + "/HiHZ.apk");
                    }
                })
                .create();
        dialogUpdate.show();
    }

    ProgressDialog progressDialog;

    private void downloadAPP(String url, String savePath) {
        // Only a dialog still on screen is dismissed before a new one is created.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("提示");
        progressDialog.setMessage("正在下载\n请等待...");
        progressDialog.setCancelable(false);
        progressDialog.setProgress(0);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Holds the current orientation for the length of the download; success, failure and the
        // cancel button each put SCREEN_ORIENTATION_USER back.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        // The returned call is kept final so the cancel button added later can abort this
        // download.
        final okhttp3.Call call = HttpUtils.download(url, savePath, new DownloadListener() {
            @Override
            public void onSuccess(final String path) {
                Log.d(TAG, " download app success:" + path);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Stored in a field so the permission and settings paths below can retry
                        // the install with the same file.
                        newApkPath = path;
                        Common.installApk(newApkPath);
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                });

            }

            @Override
            public void onProgress(long progress, long total) {
                // Scales both values by the same steps so the bar and its label share one unit.
                // Example: total 5,242,880 and progress 2,621,440 become 5120 and 2560 KB, then 5
                // and 2 MB with integer division, shown as 2/5 MB.
                String unit = "Bytes";
                if (total > 1024) {
                    progress /= 1024;
                    total /= 1024;
                    unit = "KB";
                }
                if (total > 1024) {
                    progress /= 1024;
                    total /= 1024;
                    unit = "MB";
                }
                // The casts to int are safe for the bar because the sizes have already been scaled
                // down to KB or MB.
                progressDialog.setMax((int) total);
                progressDialog.setProgress((int) progress);
                progressDialog.setProgressNumberFormat("%1d/%2d " + unit);
            }

            @Override
            public void onFailed() {
                Log.e(TAG, "download app failed !");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                        if (progressDialog != null && progressDialog.isShowing()) {
                            // The dialog stays open with a failure message, so the user closes it
                            // with the cancel button.
                            progressDialog.setMessage("下载失败");
                        }
                    }
                });
            }
        });
        // Added after download() so the button can capture the call; cancelling aborts the
        // request, restores the orientation and closes the dialog.
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (call != null) {
                    call.cancel();
                }
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                dialog.dismiss();
            }
        });
        progressDialog.show();
    }

    /**
     * Set only on a successful download and read by the install retries below.
     */
    String newApkPath;

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case RequestPermission.READ_AND_WRITE_REQUEST_CODE:
                // A denied storage request is only logged; no other step reacts to it here.
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Log.e(TAG, " GRANT READ_AND_WRITE_REQUEST_CODE FAIL ! ");
                }
                break;
            case 10000:
                // On a grant for request code 10000 the saved APK is installed; otherwise the
                // unknown app sources settings screen opens, and its result returns under 10001.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Common.installApk(newApkPath);
                } else {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                    startActivityForResult(intent, 10001);
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Retries the install after returning from that settings screen, whatever resultCode it
        // reports.
        if (requestCode == 10001) {
            Common.installApk(newApkPath);
        }
    }
}
