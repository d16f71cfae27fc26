/*
 * Drives the app's launch and main-screen flows under Robolectric. It covers the splash agreement
 * gate, tab switching with the album entries and the disconnect prompt, the back-twice exit, the
 * full-screen live view in landscape, and the update check against the vendor server process.
 * Before each test, phone storage is prepared, the static video-data flag is cleared and a freshly
 * initialized AVAPIs is handed to the application, because all three are process-wide and would
 * otherwise carry over between tests. Started activities are read one at a time through next(), so
 * assertions must follow the order in which the code under test starts them.
 */
package cn.allezo.meet;

import static cn.allezo.meet.CameraStandIn.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import cn.allezo.camera.device.tool.AVAPIs;
import cn.allezo.meet.activity.SplashActivity;
import cn.allezo.meet.album.PictureManageActivity;
import cn.allezo.meet.album.VideoManageActivity;
import cn.allezo.meet.fragment.DeviceFragment;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The application singleton, whose shadow queues every activity start made during a test.
     */
    private final BaseApplication app = BaseApplication.getInstance();

    @Before
    public void phone() {
        CameraStandIn.phoneStorage();
        // Static and shared by all tests; the tab test sets it to true, so it is reset here.
        DeviceFragment.isGetVideoDataSuccess = false;
        app.setAvApIs(AVAPIs.IOCTL_Initialize());
    }

    private Intent next() {
        // Removes and returns the oldest queued start, or null when nothing was started since the
        // last call.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void firstLaunchAsksAgreementThenGoesStraightOn() throws Exception {
        // The picture folder is removed first, so the directory check after the splash shows that
        // the splash creates it again.
        new File(BaseApplication.SDCARDPATH, "PIC").delete();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // On a launch with no stored agreement, the agreement panel is visible and the splash
        // image is hidden.
        assertEquals(View.VISIBLE, splash.findViewById(R.id.id_ll_main).getVisibility());
        assertEquals(View.GONE, splash.findViewById(R.id.id_iv_splash).getVisibility());
        assertTrue(new File(app.getPicDir()).isDirectory());
        // Declining finishes the splash without starting any activity.
        splash.findViewById(R.id.id_degree).performClick();
        assertTrue(splash.isFinishing());
        assertNull(next());

        // A second splash is built; agreeing starts MainActivity and finishes the splash.
        splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        splash.findViewById(R.id.id_agree).performClick();
        assertEquals(MainActivity.class.getName(), next().getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // A third launch starts MainActivity with no click at all, which shows that the agreement
        // is kept between launches.
        CameraStandIn.settle(100);
        splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), next().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void tabsAlbumEntriesDisconnectPromptAndBackTwice() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The device tab is the one shown first, and setup asks for permissions with request code
        // 10003.
        DeviceFragment device = (DeviceFragment) activity.getSupportFragmentManager().findFragmentByTag("TAG_DeviceFragment");
        assertTrue(device.isVisible());
        assertEquals(10003, shadowOf(activity).getLastRequestedPermission().requestCode);

        activity.findViewById(R.id.carRb).performClick();
        // The media fragment is added after the click rather than during it, so its tag is polled
        // for.
        until(() -> activity.getSupportFragmentManager().findFragmentByTag("TAG_MediaFragment") != null);
        View media = activity.getSupportFragmentManager().findFragmentByTag("TAG_MediaFragment").getView();
        media.findViewById(R.id.pic_folder).performClick();
        assertEquals(PictureManageActivity.class.getName(), next().getComponent().getClassName());
        media.findViewById(R.id.video_folder).performClick();
        assertEquals(VideoManageActivity.class.getName(), next().getComponent().getClassName());

        activity.findViewById(R.id.recoderRb).performClick();
        // With video data marked as received, leaving the device tab must first ask to disconnect.
        DeviceFragment.isGetVideoDataSuccess = true;
        activity.findViewById(R.id.carRb).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals("Disconnect from the camera?", ((TextView) ask.findViewById(R.id.tv_message)).getText().toString());
        // Cancelling keeps the recorder tab checked, so the tab switch is undone.
        ask.findViewById(R.id.cancle).performClick();
        assertTrue(activity.<android.widget.RadioButton>findViewById(R.id.recoderRb).isChecked());
        activity.findViewById(R.id.carRb).performClick();
        // Confirming disconnects: the flag is cleared and the device fragment is hidden.
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        until(() -> !device.isVisible());
        assertFalse(DeviceFragment.isGetVideoDataSuccess);
        assertFalse(device.isVisible());

        // The first back press only toasts; a second one finishes the activity.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("Press back again to exit", CameraStandIn.toastText());
        assertFalse(activity.isFinishing());
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void turningThePhoneToLandscapePutsTheLiveViewFullScreen() throws Exception {
        // The accelerometer is set up before the activity exists; tilting afterwards makes the
        // activity request landscape.
        CameraStandIn.accelerometer();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        CameraStandIn.tilt(true);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        // Robolectric does not rotate by itself, so the requested orientation is applied through
        // the controller; after that the live title bar and the tab group are gone.
        CameraStandIn.turnAsRequested(controller);
        View device = activity.getSupportFragmentManager().findFragmentByTag("TAG_DeviceFragment").getView();
        assertEquals(View.GONE, device.findViewById(R.id.rl_live_title).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.radioGroup).getVisibility());
    }

    @Test
    public void newerAppOnTheUpdateServerOffersDownloadAndInstalls() throws Exception {
        try (VendorStandIn server = new VendorStandIn("stubs/webservice")) {
            // Stopping the server process keeps the first activity's update request unanswered
            // until after that activity has finished.
            server.hold(true);
            Robolectric.buildActivity(MainActivity.class).setup().get().finish();
            server.hold(false);
            CameraStandIn.settle(2000);
            // Even once the server runs again and work settles, the finished activity shows no
            // offer.
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
            Robolectric.buildActivity(MainActivity.class).setup();
            // A fresh activity gets the answer and shows the offer, whose title names version
            // 2.1.0.
            until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("检测到新版本2.1.0", shadowOf(offer).getTitle().toString());
            // Accepting downloads the package and starts an ACTION_VIEW intent for an APK file
            // that exists on disk.
            offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            until(() -> shadowOf(app).peekNextStartedActivity() != null);
            Intent install = next();
            assertEquals(Intent.ACTION_VIEW, install.getAction());
            assertEquals("application/vnd.android.package-archive", install.getType());
            assertTrue(new File(install.getData().getPath()).isFile());
        }
        File data = Files.createTempDirectory("vendor").toFile();
        // The second server serves a one-line, tab-separated release list naming 2.0.7, the
        // version the settings screen shows for the app, together with a ten-byte package.
        Files.write(new File(data, "releases.txt").toPath(), "WIFICAR-MEET\tcn.allezo.meet\t15\t2.0.7\tFirst\n".getBytes());
        Files.write(new File(data, "app.apk").toPath(), new byte[10]);
        // Cleared so that the earlier offer cannot be mistaken for a new one.
        ShadowAlertDialog.reset();
        try (VendorStandIn server = new VendorStandIn(data.getPath())) {
            Robolectric.buildActivity(MainActivity.class).setup();
            CameraStandIn.settle(3000);
            // With no newer release listed, no offer appears.
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
        }
    }
}
