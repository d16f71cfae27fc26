/*
 * Centred loading dialog with an animated image and a message line, sized to half the screen
 * width. The public constructor applies the custom theme through the private one, inflates the
 * layout and fixes its width. The loading animation starts whenever window focus changes.
 * setMessage returns the dialog so calls can be chained.
 */
package cn.allezo.meet.device.util;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.view.Display;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.allezo.meet.R;

public class SnapProgressDialog extends Dialog {

    public SnapProgressDialog(Context context){
        // The themed super constructor runs first, and setContentView must come before
        // findViewById so the views exist.
        this(context, R.style.SnapCustomProgressDialog);
        setContentView(R.layout.customprogressdialog);
        if(this.getWindow() != null){
            this.getWindow().getAttributes().gravity = Gravity.CENTER;
        }
        LinearLayout ll_progressDialg = (LinearLayout)findViewById(R.id.ll_progressDialg);
        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point screenSize = new Point();
        display.getSize(screenSize);
        // Example: a screen 1080 pixels wide gives a box 540 pixels wide, while its height wraps
        // the content.
        ll_progressDialg.setLayoutParams(new FrameLayout.LayoutParams((int)(screenSize.x * 0.5), LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    private SnapProgressDialog(Context context, int theme){
        super(context, theme);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // The image's background must be an AnimationDrawable or the cast throws; start is called
        // on both focus gain and loss.
        ImageView loadingImageView = (ImageView) findViewById(R.id.SnaploadingImageView);
        AnimationDrawable animationDrawable = (AnimationDrawable)(loadingImageView.getBackground());
        animationDrawable.start();
    }

    public SnapProgressDialog setMessage(String strMessage){
        // A missing message view is tolerated. Returning this lets the caller chain the call, for
        // example before show().
        TextView tvMsg = (TextView)findViewById(R.id.id_tv_loadingmsg);
        if (tvMsg != null){
            tvMsg.setText(strMessage);
        }
        return this;
    }

    public SnapProgressDialog setTile(String strTitle){
        return this;
    }

}
