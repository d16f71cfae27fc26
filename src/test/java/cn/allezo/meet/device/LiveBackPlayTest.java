package cn.allezo.meet.device;

import static cn.allezo.meet.CameraStandIn.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.allezo.camera.device.tool.AVAPIs;
import cn.allezo.meet.BaseApplication;
import cn.allezo.meet.CameraStandIn;
import cn.allezo.meet.R;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LiveBackPlayTest {

    private CameraStandIn camera;
    private AVAPIs avapIs;
    private AtomicInteger decoded;

    @Before
    public void connect() throws Exception {
        camera = new CameraStandIn();
        avapIs = CameraStandIn.connect();
        decoded = CameraStandIn.decoders();
    }

    @After
    public void disconnect() throws Exception {
        camera.close();
    }

    private LiveBackPlayActivity play(String path) {
        Intent intent = new Intent(BaseApplication.getAppContext(), LiveBackPlayActivity.class).putExtra("path", path);
        LiveBackPlayActivity activity = Robolectric.buildActivity(LiveBackPlayActivity.class, intent).setup().get();
        // Robolectric gives a SurfaceView no surface, so the preview is handed one after setup()
        // has built the activity.
        CameraStandIn.surface(activity.findViewById(R.id.sv_preview), true);
        return activity;
    }

    private static String text(LiveBackPlayActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void clipPlaysPausesResumesAndSeeks() throws Exception {
        avapIs.avSendIOCtrl(0, avapIs.FILE_LIST, "1", 0);
        // The reply lists paths separated by semicolons, and only the first is played.
        String path = avapIs.avRecvIOCtrl(0, avapIs.FILE_LIST).split(";")[0];
        LiveBackPlayActivity activity = play(path);
        assertEquals("01:00", text(activity, R.id.tv_total_time));
        SeekBar seekBar = activity.findViewById(R.id.mediacontroller_progress);
        // Waits until playback has moved on. A progress of 1 is expected to read 00:01 on the
        // current-time label, while the total already reads 01:00.
        until(() -> seekBar.getProgress() >= 1);
        assertTrue(decoded.get() > 0);
        assertEquals("00:01", text(activity, R.id.tv_current_time));

        // The same button toggles: the first click pauses and shows the play drawable, and the
        // second resumes and shows the stop drawable.
        activity.findViewById(R.id.iv_play).performClick();
        assertEquals(R.drawable.preview_play_nomal, shadowOf(activity.findViewById(R.id.iv_play).getBackground()).getCreatedFromResId());
        activity.findViewById(R.id.iv_play).performClick();
        assertEquals(R.drawable.preview_stop_nomal, shadowOf(activity.findViewById(R.id.iv_play).getBackground()).getCreatedFromResId());

        // setProgress alone is not a user drag, so the listener's onStopTrackingTouch is called as
        // a release would be. Playback jumps to 40 and runs on, so the label reads 00:4x.
        seekBar.setProgress(40);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        until(() -> seekBar.getProgress() > 40);
        assertTrue(text(activity, R.id.tv_current_time).startsWith("00:4"));
    }

    @Test
    public void clipTheCameraCannotOpenToasts() throws Exception {
        play("loop_rec/rec_20200101000000_20200101000100.mp4");
        until(() -> "The camera could not open the file".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("The camera could not open the file", ShadowToast.getTextOfLatestToast());

        // With the camera closed, the same path fails with a different toast, and the wait
        // indicator must be hidden again.
        camera.close();
        LiveBackPlayActivity activity = play("loop_rec/rec_20200101000000_20200101000100.mp4");
        until(() -> "Could not get the file".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Could not get the file", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.iv_camera_wait).getVisibility());
    }
}
