/*
 * Reads the default display's size in pixels through an Activity and switches its window in and
 * out of full-screen mode. The switch sets or clears FLAG_FULLSCREEN and FLAG_LAYOUT_NO_LIMITS
 * together, so the two flags stay in step.
 */
package cn.allezo.meet.device.util;

import android.app.Activity;
import android.view.WindowManager;

public class ScreenUtil {

    /**
     * 获取屏幕宽度
     * @param activity
     * @return
     */
    public static int ScreenWidth(Activity activity){
        return activity.getWindowManager().getDefaultDisplay().getWidth();
    }

    /**
     * 获取屏幕高度
     * @param activity
     * @return
     */
    public static int ScreenHeight(Activity activity){
        return activity.getWindowManager().getDefaultDisplay().getHeight();
    }

    /**
     * 设置是否全屏
     * @param activity
     */
    public static void isStateShow(Activity activity, boolean isFullScreen) {
        if (isFullScreen) {
            // The edited attributes are handed back through setAttributes so the window applies
            // the new fullscreen flag.
            WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
            lp.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            activity.getWindow().setAttributes(lp);
            // FLAG_LAYOUT_NO_LIMITS lets the window extend past the screen decorations; the else
            // branch clears it along with FLAG_FULLSCREEN to undo full-screen mode.
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        } else {
            WindowManager.LayoutParams attr = activity.getWindow().getAttributes();
            attr.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
            activity.getWindow().setAttributes(attr);
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }
    }
}
