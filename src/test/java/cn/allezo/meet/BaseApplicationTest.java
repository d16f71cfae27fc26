/*
 * Checks BaseApplication and BaseActivity under Robolectric: the version and storage folders, the
 * custom toast layout, the message, prompt and card dialogs, and that a version check does nothing
 * while the network flag is 0. The shared callBack appends each dialog answer to answers, so the
 * order of button clicks can be checked as one list.
 */
package cn.allezo.meet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import cn.allezo.meet.activity.BaseActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BaseApplicationTest {

    /**
     * Collects callback results in call order; JUnit makes a new test instance, and so a new list,
     * for each test.
     */
    private final List<String> answers = new ArrayList<String>();

    private final BaseApplication.MessageCallBack callBack = new BaseApplication.MessageCallBack() {
        @Override
        public void onMessageCallBackOK() {
            answers.add("ok");
        }

        @Override
        public void onMessageCallBackNO() {
            answers.add("no");
        }
    };

    @Test
    public void applicationFromManifestKnowsItsVersionAndMakesTheFolders() {
        BaseApplication app = BaseApplication.getInstance();
        assertEquals("2.0.7", app.getVersion());
        // Creates the folders here, before each path is checked to be a directory.
        app.CreateDevFilePath();
        for (String dir : new String[] {app.getPicDir(), app.getVidDir(), app.getLockDir(), app.getVidCacheDir(),
                app.getDownLoadDir(), app.getShareDir(), app.gettThumbnailDir()}) {
            assertTrue(dir, new File(dir).isDirectory());
        }
    }

    @Test
    public void toastShowsTheTextInItsLayout() {
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        activity.showToast("hello");
        // The toast uses a custom view, so the text is read from its TextViewInfo child rather
        // than from the toast's own text.
        TextView text = (TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.TextViewInfo);
        assertEquals("hello", text.getText().toString());
    }

    @Test
    public void messageDialogAnswersEachButtonAndCloses() {
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        activity.ShowMessageDialog(activity, "title", "message", "yes", "no", callBack);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("message", ((TextView) dialog.findViewById(R.id.tv_message)).getText().toString());
        // The cancel button must both close the dialog and call onMessageCallBackNO.
        dialog.findViewById(R.id.cancle).performClick();
        assertFalse(dialog.isShowing());

        activity.ShowPromptDialog(activity, "saved", "fine", callBack);
        dialog = ShadowDialog.getLatestDialog();
        assertEquals("fine", ((TextView) dialog.findViewById(R.id.tv_dialog_ok)).getText().toString());
        // Tapping the button that shows the passed label calls onMessageCallBackOK, which gives
        // the order no, then ok.
        dialog.findViewById(R.id.tv_dialog_ok).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("[no, ok]", answers.toString());

        activity.ShowCardInfoDialog(activity, "29.7 GB", "10.2 GB", "12", "98%");
        dialog = ShadowDialog.getLatestDialog();
        // Only the remaining-life field is checked; the other values are passed but not asserted.
        assertEquals("98%", ((TextView) dialog.findViewById(R.id.sdcard_lifttime)).getText().toString());
    }

    @Test
    public void versionCheckWaitsForTheNetworkFlag() {
        // 0 is not the value 2 that marks the server as reachable, so neither listener method may
        // run.
        cn.allezo.meet.utils.NetworkUtil.setConnFlag(0);
        BaseApplication.getInstance().VersionUpdateTask(new BaseApplication.OnUpdateCheckListener() {
            @Override
            public void isNewestVerison() {
                answers.add("newest");
            }

            @Override
            public void getVersionInfo(cn.allezo.meet.common.VersionInfo versionInfo) {
                answers.add("newer");
            }
        }, "");
        // Runs all posted main-thread work, so any callback would have happened before the empty
        // check.
        ShadowLooper.idleMainLooper();
        assertTrue(answers.isEmpty());
    }
}
