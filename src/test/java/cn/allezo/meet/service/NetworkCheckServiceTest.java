package cn.allezo.meet.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import cn.allezo.meet.BaseApplication;
import cn.allezo.meet.CameraStandIn;
import cn.allezo.meet.R;
import cn.allezo.meet.VendorStandIn;
import cn.allezo.meet.activity.UpdateActivity;
import cn.allezo.meet.common.VersionInfo;
import cn.allezo.meet.utils.NetworkUtil;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class NetworkCheckServiceTest {

    private final Application app = (Application) BaseApplication.getAppContext();

    /** Starts the check as a launch does and waits until it has stopped itself. */
    private Intent check() throws Exception {
        // The flag is reset to 0 first, so after the call it shows only what that run set.
        NetworkUtil.setConnFlag(0);
        CameraStandIn.runService(new Intent(app, NetworkCheckService.class));
        Intent started = null;
        // Polls for up to 100 × 50 ms = 5 s for the service to start an activity. A null result
        // means it opened none in that time.
        for (int i = 0; i < 100 && started == null; i++) {
            Thread.sleep(50);
            started = shadowOf(app).getNextStartedActivity();
        }
        return started;
    }

    @Test
    public void reachableServerWithNewerVersionOpensUpdateUntilSkipped() throws Exception {
        try (VendorStandIn server = new VendorStandIn("stubs/webservice")) {
            Intent started = check();
            assertEquals(2, NetworkUtil.getConnFlag());
            assertEquals(UpdateActivity.class.getName(), started.getComponent().getClassName());
            VersionInfo info = (VersionInfo) started.getSerializableExtra("versionInfo");
            assertEquals("2.1.0", info.getVersion());

            UpdateActivity activity = Robolectric.buildActivity(UpdateActivity.class, started).setup().get();
            assertEquals("2.1.0", ((TextView) activity.findViewById(R.id.version)).getText().toString());
            assertEquals(3, ((ListView) activity.findViewById(R.id.listview)).getAdapter().getCount());
            // Tapping check and then cancle finishes the screen and stores 2.1.0 as the version
            // not to update to.
            activity.findViewById(R.id.check).performClick();
            activity.findViewById(R.id.cancle).performClick();
            assertTrue(activity.isFinishing());
            assertEquals("2.1.0", BaseApplication.getInstance().getUnUpdatVersion());

            // The server is still reached (flag 2), so the null comes from the stored skip, not
            // from a failed request.
            assertNull("a skipped version is not offered again", check());
            assertEquals(2, NetworkUtil.getConnFlag());
        }
    }

    @Test
    public void updateDeletesAPackageNotSignedLikeTheApp() throws Exception {
        try (VendorStandIn server = new VendorStandIn("stubs/webservice")) {
            Intent started = check();
            ActivityController<UpdateActivity> controller = Robolectric.buildActivity(UpdateActivity.class, started).setup();
            UpdateActivity activity = controller.get();
            activity.findViewById(R.id.update).performClick();
            // The update completes asynchronously, so the loop idles the main looper every 20 ms,
            // for up to 4 s, to let posted results run.
            for (int i = 0; i < 200 && !activity.isFinishing(); i++) {
                Thread.sleep(20);
                ShadowLooper.idleMainLooper();
            }
            assertTrue(activity.isFinishing());
            // The package file must be gone from the storage root, and no activity may have been
            // started for it.
            assertFalse(new File(BaseApplication.SDCARDPATH, "CarKit.apk").exists());
            assertNull("nothing goes to the installer", shadowOf(app).getNextStartedActivity());
        }
    }

    @Test
    public void nothingNewerOrNoServerOpensNothing() throws Exception {
        File data = Files.createTempDirectory("vendor").toFile();
        // A release list with one tab-separated entry at version 2.0.7, plus a 10-byte package.
        // The server is reachable, but the test expects nothing newer to be found.
        Files.write(new File(data, "releases.txt").toPath(), "WIFICAR-MEET\tcn.allezo.meet\t15\t2.0.7\tFirst\n".getBytes());
        Files.write(new File(data, "app.apk").toPath(), new byte[10]);
        try (VendorStandIn server = new VendorStandIn(data.getPath())) {
            assertNull(check());
            assertEquals(2, NetworkUtil.getConnFlag());
        }
        // Once the server is closed, the check still opens nothing, but the flag no longer reads
        // 2, which marks the server as not reached.
        assertNull(check());
        assertNotEquals(2, NetworkUtil.getConnFlag());
    }
}
