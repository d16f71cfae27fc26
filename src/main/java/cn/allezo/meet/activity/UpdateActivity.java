/*
 * Screen that offers an app update described by a VersionInfo passed in the launching intent. It
 * shows the version, a readable size and the release notes, then either dismisses, optionally
 * remembering the skipped version, or downloads the APK. The download runs in an AsyncTask that
 * writes to CarKit.apk under BaseApplication.SDCARDPATH, reports a percentage into a
 * non-cancelable progress dialog, and watches a cancel flag set by the dialog's cancel button.
 * Only an uncancelled file whose package name and signatures match the installed app goes to the
 * package installer, and the activity finishes in every outcome once the task ends.
 */
package cn.allezo.meet.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.allezo.meet.BaseApplication;
import cn.allezo.meet.R;
import cn.allezo.meet.common.VersionInfo;
import cn.allezo.meet.utils.DialogStyle;
import cn.allezo.meet.utils.Logger;
import cn.allezo.meet.utils.NetworkUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class UpdateActivity extends BaseActivity {

    private TextView tv_progress_num;
    private ListView listView;
    private TextView versionTx, sizeTx;
    private Button updateBtn;
    private CheckBox checkBox;
    private ImageView cancleImg;
    private String description = "";

    private VersionInfo versionInfo;
    private String version;
    private String url;
    private String size;
    private final String TAG = "UpdateActivity";

    /**
     * 标志：取消下载
     */
    private boolean flag_cancle_download;
    /**
     * Set only when the read loop reaches end of stream, not when it stops on cancel.
     */
    private boolean flag_download_complete;

    /******************************** 文件保存信息 *********************************/
    private final File mFile = Environment.getExternalStorageDirectory();
    private final String mFileName = "CarKit.apk";
    ProgressBar mProgressBar;// 进度显示条
    DialogStyle mDialogStyle = null;

    private List<String> list = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger.d(TAG, "<<<==onCreate==>>>");
        Bundle data = getIntent().getExtras();
        // Without extras there is no VersionInfo to show, so the screen closes before any layout
        // is inflated.
        if(data == null){
            finish();
            Logger.d(TAG, "<<<bundle==null==>>>");
            return;
        }

        setContentView(R.layout.activity_update);
        initView();

        versionInfo = (VersionInfo) data.getSerializable("versionInfo");
        version = versionInfo.getVersion();
        Logger.d(TAG, "version:" + version);
        url = versionInfo.getVersion_url();
        // version_size must be a decimal byte count, since Long.parseLong throws
        // NumberFormatException otherwise; bytes2kb turns it into text such as 1.5MB.
        size = bytes2kb(Long.parseLong(versionInfo.getVersion_size()));
        description = versionInfo.getDescription();

        initData();
        /**
         * 当前无网络连接，直接返回
         */
        if (NetworkUtil.getConnFlag() != 2) {
            finish();
            return;
        }
    }

    private void initData() {
        versionTx.setText(version);
        sizeTx.setText(size);

        // split takes a regular expression, here the literal characters /r/n. A description a/r/nb
        // gives the rows a and b, and text without that sequence gives a single row.
        list = Arrays.asList(description.split("/r/n"));
        listView.setAdapter(new UpgradeContentAdapter(list, this));
    }

    private void initView() {
        versionTx = (TextView) findViewById(R.id.version);
        sizeTx = (TextView) findViewById(R.id.size);
        listView = (ListView) findViewById(R.id.listview);
        checkBox = (CheckBox) findViewById(R.id.check);
        updateBtn = (Button) findViewById(R.id.update);
        cancleImg = (ImageView) findViewById(R.id.cancle);
        cancleImg.setOnClickListener(OnCancleListener);
        updateBtn.setOnClickListener(OnOkListener);
    }


    final View.OnClickListener OnCancleListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // With the box checked, the offered version is passed to saveUnUpdatVersion before
            // closing; unchecked, the screen just closes.
            if (checkBox.isChecked()) {
                mappApplication.saveUnUpdatVersion(version);
            }
            finish();
        }
    };

    final View.OnClickListener OnOkListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // 首先判断网络是否连接正常，不正常给出提示
            if (NetworkUtil.getConnFlag() != 2) {
                showToast(getResources().getString(R.string.network_not_connected));
                return;
            }

            // Each tap starts a new download task with its own progress dialog.
            new DownloadFileAsync().execute(url);
        }
    };

    /**
     * 下载文件异步过程
     *
     */
    private class DownloadFileAsync extends AsyncTask<String, String, File> {
        File resultFile = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Logger.d(TAG, "onPreExecute");
            initDownLoadProgressDialog();
        }


        @Override
        protected File doInBackground(String... urls) {
            // Any exception, from a bad URL to a failed write, becomes a null result, which
            // onPostExecute treats like a rejected file.
            try {
                return downloadFile(urls[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            Logger.d(TAG, "当前下载进度：" + values[0]);
            // Values are the integer percentages built in downloadFile.
            mProgressBar.setProgress(Integer.parseInt(values[0]));
            tv_progress_num.setText(values[0] + "%");
            tv_progress_num.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(File result) {
            super.onPostExecute(result);
            // onDestroy sets mDialogStyle to null and can run before the task ends, for instance
            // after the cancel button finished the activity, so it is checked before dismissing.
            if (mDialogStyle != null && mDialogStyle.isShowing()) {
                mDialogStyle.dismiss();
            }
            flag_download_complete = false;
            // 安装下载好的文件
            if (result != null) {
                installApk(result);
            }
            // Reached on success, cancel and failure alike, so the screen does not stay open after
            // the task ends.
            finish();
        }

        File downloadFile(String dlUrl) throws Exception {
            // Without mounted external storage nothing is downloaded and null is returned.
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                URL url = new URL(dlUrl);
                HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
                // Limits only connection setup to 5000 ms.
                httpURLConnection.setConnectTimeout(5000);

                // 只有返回200时才下载
                if (httpURLConnection.getResponseCode() == 200) {
                    // getContentLength gives -1 when the server sends no length, and the progress
                    // check below skips that case.
                    long lenghtOfFile = httpURLConnection.getContentLength();
                    Logger.d(TAG, "lenghtOfFile is:" + lenghtOfFile);
                    InputStream is = httpURLConnection.getInputStream();
                    File file = new File(BaseApplication.SDCARDPATH, mFileName);
                    if (!file.exists()) {
                        file.createNewFile();
                    }
                    // FileOutputStream truncates, so a previous CarKit.apk is overwritten rather
                    // than appended to.
                    FileOutputStream fos = new FileOutputStream(file);
                    BufferedInputStream bis = new BufferedInputStream(is);
                    byte[] buffer = new byte[1024];
                    int len;
                    long total = 0;

                    try {
                        // The read happens before the cancel flag is tested, so after a cancel at
                        // most one more buffer is read but not written.
                        while ((len = bis.read(buffer)) != -1 && !flag_cancle_download) {
                            fos.write(buffer, 0, len);
                            total += len;
                            Logger.d(TAG, "total is:" + total);

                            // 长度未知时无法计算进度
                            if (lenghtOfFile > 0) {
                                // For example, 512 of 2048 bytes gives 512*100/2048 = 25;
                                // multiplying before dividing keeps integer precision.
                                publishProgress(String.valueOf((total * 100) / lenghtOfFile));
                            }
                        }
                        if (len == -1) {
                            flag_download_complete = true;
                        }
                    } finally {
                        // Also when a read or write fails partway.
                        fos.close();
                        bis.close();
                        is.close();
                    }

                    // A cancelled or foreign-signed file is deleted, so no partial or rejected APK
                    // remains.
                    if (!flag_cancle_download && isSignedLikeThisApp(file)) {
                        return file;
                    } else {
                        if (file != null) {
                            file.delete();
                        }
                        return null;
                    }
                }
            }
            return null;
        }
    }

    private class UpgradeContentAdapter extends BaseAdapter {

        private List<String> list;
        private Context context;

        public UpgradeContentAdapter(List<String> list, Context context) {
            this.list = list;
            this.context = context;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView tv = new TextView(UpdateActivity.this);
            tv.setText(list.get(position));
            tv.setTextColor(getResources().getColor(R.color.black));
            return tv;
        }
    }

    /**
     * 初始化下载提示框
     */
    private void initDownLoadProgressDialog() {

        View view = getLayoutInflater().inflate(R.layout.progress_dialog_confirm, null);
        mDialogStyle = new DialogStyle(this, 0, 0, view, R.style.downloadDialog);
        // Returning false leaves key events unconsumed; with setCancelable(false) below, Back
        // still does not close the dialog.
        mDialogStyle.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return false;
            }
        });
        mDialogStyle.setCancelable(false);
        mProgressBar = (ProgressBar) mDialogStyle
                .findViewById(R.id.mProgressBar);
        // The bar runs from 0 to 100 to match the percentages published by downloadFile.
        mProgressBar.setMax(100);
        ((TextView) (mDialogStyle.findViewById(R.id.tv_cancel)))
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        mDialogStyle.dismiss();
                        // The background loop sees this flag on its next iteration, stops writing
                        // and deletes the file.
                        flag_cancle_download = true;

                        finish();
                    }
                });
        ((TextView) (mDialogStyle.findViewById(R.id.tv_message)))
                .setText(R.string.update_message);
        tv_progress_num = (TextView) mDialogStyle
                .findViewById(R.id.tv_progress_num);
        // Hidden until the first progress update, which never comes when the content length is
        // unknown.
        tv_progress_num.setVisibility(View.GONE);

        mDialogStyle.show();

    }

    private boolean isSignedLikeThisApp(File apk) {
        PackageManager pm = getPackageManager();
        // Reads the package name and signatures from the downloaded archive without installing it.
        PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        if (archive == null || archive.signatures == null || archive.signatures.length == 0
                || !getPackageName().equals(archive.packageName)) {
            return false;
        }
        try {
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            // Arrays.equals compares signature by signature in order, so the archive must carry
            // exactly the installed app's set.
            return Arrays.equals(installed.signatures, archive.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            // Not finding this app's own package counts as a mismatch.
            return false;
        }
    }

    protected void installApk(File apkUri) {
        Intent intent = new Intent();
        // 执行动作
        intent.setAction(Intent.ACTION_VIEW);
        // NEW_TASK lets the installer run in its own task while this activity finishes right
        // after.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(Uri.fromFile(apkUri),
                "application/vnd.android.package-archive");
        startActivity(intent);
    }

    /**
     * @param size bytes
     * @return value
     */
    public static String bytes2kb(long size) {
        BigDecimal filesize = new BigDecimal(size);
        BigDecimal megabyte = new BigDecimal(1024 * 1024);
        // For example, 1572864 bytes divides to 1.50 MB, which is above 1 and gives 1.5MB. Exactly
        // 1048576 gives 1.0, which is not above 1, so it falls through to 1024.0KB.
        float returnValue = filesize.divide(megabyte, 2, BigDecimal.ROUND_UP)
                .floatValue();
        if (returnValue > 1) {
            return (returnValue + "MB");
        }
        BigDecimal kilobyte = new BigDecimal(1024);
        // For example, 500 bytes is 0.488... KB, which rounds up at two decimals to 0.49 and gives
        // 0.49KB.
        returnValue = filesize.divide(kilobyte, 2, BigDecimal.ROUND_UP)
                .floatValue();

        return (returnValue + "KB");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Logger.d(TAG, "<<<==onStop==>>>");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Dismissing here keeps the dialog from outliving the activity, and the null tells
        // onPostExecute the dialog is gone.
        if (mDialogStyle != null) {
            mDialogStyle.dismiss();
            mDialogStyle = null;
        }
        Logger.d(TAG, "<<<==onDestroy==>>>");
    }


}
