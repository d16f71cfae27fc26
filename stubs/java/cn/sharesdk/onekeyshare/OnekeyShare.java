/*
 * Stand-in for ShareSDK's one-key share: lets the user pick QQ, Weibo or WeChat, runs the
 * customize callback for that platform, and hands the result to Android's own share
 * (ACTION_SEND). It posts nowhere.
 */
package cn.sharesdk.onekeyshare;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

import java.io.File;

public class OnekeyShare {

    private ShareContentCustomizeCallback callback;

    /**
     * This does nothing here. In ShareSDK it makes authorization skip the platform's own app and
     * use web authorization instead.
     */
    public void disableSSOWhenAuthorize() {
    }

    public void setShareContentCustomizeCallback(ShareContentCustomizeCallback callback) {
        this.callback = callback;
    }

    public void show(final Context context) {
        final Platform[] platforms = {new QQ(), new SinaWeibo(), new Wechat()};
        String[] names = new String[platforms.length];
        for (int i = 0; i < platforms.length; i++) {
            names[i] = platforms[i].getName();
        }
        new AlertDialog.Builder(context).setItems(names, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                share(context, platforms[which]);
            }
        }).show();
    }

    private void share(Context context, Platform platform) {
        Platform.ShareParams params = new Platform.ShareParams();
        if (callback != null) {
            callback.onShare(platform, params);
        }
        Intent send = new Intent(Intent.ACTION_SEND);
        if (params.getImagePath() != null) {
            send.setType("image/*");
            send.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(params.getImagePath())));
        } else {
            send.setType("text/plain");
        }
        if (params.getTitle() != null) {
            send.putExtra(Intent.EXTRA_SUBJECT, params.getTitle());
        }
        context.startActivity(Intent.createChooser(send, platform.getName()));
    }
}
