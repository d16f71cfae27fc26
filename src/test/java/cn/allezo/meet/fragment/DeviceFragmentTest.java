package cn.allezo.meet.fragment;

import static cn.allezo.meet.CameraStandIn.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.allezo.camera.device.tool.AVAPIs;
import cn.allezo.meet.BaseApplication;
import cn.allezo.meet.CameraStandIn;
import cn.allezo.meet.MainActivity;
import cn.allezo.meet.R;
import cn.allezo.meet.device.data.DVConfig;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DeviceFragmentTest {

    private final BaseApplication app = BaseApplication.getInstance();
    private AtomicInteger decoded;
    private CameraStandIn camera;
    private MainActivity activity;
    private View view;

    @Before
    public void launch() throws Exception {
        // Static flags are reset so a value left by an earlier test cannot leak into this one, and
        // the AVAPIs instance is set before MainActivity is built.
        camera = new CameraStandIn();
        CameraStandIn.phoneStorage();
        DeviceFragment.isGetVideoDataSuccess = false;
        BaseApplication.CAMERA_RECORD_STATE = false;
        app.setAvApIs(AVAPIs.IOCTL_Initialize());
        decoded = CameraStandIn.decoders();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        DeviceFragment fragment = (DeviceFragment) activity.getSupportFragmentManager().findFragmentByTag("TAG_DeviceFragment");
        view = fragment.getView();
        // Robolectric gives the preview SurfaceView no surface, so one is handed to it once the
        // fragment's view exists.
        CameraStandIn.surface(view.findViewById(R.id.sv_preview), true);
    }

    @After
    public void stop() throws Exception {
        camera.close();
    }

    private void connect() throws Exception {
        // Connecting takes two taps: the back button shows a dialog, and btn_consistent in that
        // latest dialog confirms it.
        view.findViewById(R.id.iv_back).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_consistent).performClick();
    }

    private void toast(String text) throws Exception {
        // Waits for the text, then asserts it, so a timeout fails with both the expected and the
        // latest toast text.
        until(() -> text.equals(CameraStandIn.toastText()));
        assertEquals(text, CameraStandIn.toastText());
    }

    private static int image(View view) {
        // Drawables are compared by the resource id Robolectric recorded when each was created.
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void connectStreamRecordSnapMicFullScreenAndWifiChange() throws Exception {
        CameraStandIn.wifi();
        connect();
        TextView fps = view.findViewById(R.id.tv_fps);
        // The connection completes asynchronously, and the fps label filling in marks it done.
        // After that the microphone icon and the saved record state of 1 are checked directly.
        until(() -> "1080P@30fps".equals(fps.getText().toString()));
        assertEquals("1080P@30fps", fps.getText().toString());
        assertEquals(R.drawable.camera_mic_on, image(view.findViewById(R.id.img_camera_mic_switch)));
        assertEquals(1, new DVConfig(app).getRecordState());
        until(() -> decoded.get() > 0);
        assertTrue(decoded.get() > 0);
        // Once frames decode, the placeholder background must be hidden.
        assertEquals(View.GONE, view.findViewById(R.id.bg_preview).getVisibility());

        view.findViewById(R.id.tv_camera_record).performClick();
        toast("Recording started");
        View label = view.findViewById(R.id.camera_recording_label);
        until(() -> label.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, label.getVisibility());
        // A bump while recording must raise the g-sensor event marker.
        CameraStandIn.bump();
        View event = view.findViewById(R.id.camera_recording_gsensor_event);
        until(() -> event.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, event.getVisibility());
        view.findViewById(R.id.tv_camera_record).performClick();
        toast("Recording stopped");

        view.findViewById(R.id.tv_camera_snap).performClick();
        toast("Saved to the album");
        // Exactly one photo is expected, named by fourteen digits followed by .jpg.
        String[] photos = new File(app.getPicDir()).list();
        assertEquals(1, photos.length);
        assertTrue(photos[0].matches("\\d{14}\\.jpg"));

        view.findViewById(R.id.img_camera_mic_switch).performClick();
        toast("Microphone off");
        assertEquals(R.drawable.camera_mic_off, image(view.findViewById(R.id.img_camera_mic_switch)));

        // Full screen hides both the fragment's title bar and MainActivity's radioGroup, and
        // iv_camera_live_back brings the title back.
        view.findViewById(R.id.img_screen_switch).performClick();
        assertEquals(View.GONE, view.findViewById(R.id.rl_live_title).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.radioGroup).getVisibility());
        view.findViewById(R.id.iv_camera_live_back).performClick();
        assertEquals(View.VISIBLE, view.findViewById(R.id.rl_live_title).getVisibility());

        // A network-change broadcast drops the live stream: the placeholder comes back and the
        // static success flag is cleared.
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        until(() -> view.findViewById(R.id.bg_preview).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, view.findViewById(R.id.bg_preview).getVisibility());
        assertTrue(!DeviceFragment.isGetVideoDataSuccess);
    }

    @Test
    public void aFailedTimeSyncAndAStreamTheCameraEndsCanBeRetried() throws Exception {
        CameraStandIn.wifi();
        connect();
        // Runs what is queued, then polls for up to 250 × 20 ms = 5 s until the main looper has
        // new work. This way the camera closes while the connection is under way rather than
        // before it starts.
        ShadowLooper.idleMainLooper();
        for (int i = 0; i < 250 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(20);
        }
        camera.close();
        toast("Wi-Fi error or unstable connection");
        camera = new CameraStandIn();
        connect();
        until(() -> decoded.get() > 0);
        assertTrue(decoded.get() > 0);

        // Closing ends the running stream. After a one-second settle a new camera is connected and
        // must deliver more than five frames beyond the count taken now, so frames left over from
        // the old stream cannot pass the check.
        camera.close();
        CameraStandIn.settle(1000);
        camera = new CameraStandIn();
        int before = decoded.get();
        connect();
        until(() -> decoded.get() > before + 5);
        assertTrue(decoded.get() > before + 5);
    }

    @Test
    public void withoutWifiEveryButtonAsksToConnectAndAStoppedCameraFails() throws Exception {
        // With no Wi-Fi, each button must show a new dialog (not the one latest before the click)
        // that offers btn_local. Cancelling closes it before the next button is tried.
        for (int id : new int[] {R.id.iv_set, R.id.tv_camera_list, R.id.tv_camera_record, R.id.tv_camera_snap}) {
            Dialog before = ShadowDialog.getLatestDialog();
            view.findViewById(id).performClick();
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog != before && dialog.isShowing());
            assertNotNull(dialog.findViewById(R.id.btn_local));
            dialog.findViewById(R.id.btn_cancel).performClick();
        }
        // With Wi-Fi given but the camera closed, connecting fails with the Wi-Fi error toast.
        CameraStandIn.wifi();
        camera.close();
        connect();
        toast("Wi-Fi error or unstable connection");
    }
}
