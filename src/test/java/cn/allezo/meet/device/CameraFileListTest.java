/*
 * Checks the camera's remote file browser against a running CameraStandIn. It covers loop clips
 * listed newest first, paging, pull-to-refresh, the emergency tab, and downloading one clip into
 * the lock folder. Setup connects an AVAPIs, stores the device IP in DVConfig and clears the
 * application's grid items, which CameraFileListActivity fills; open polls that shared list until
 * it holds the expected count. Teardown closes the camera, so each test meets a fresh one.
 */
package cn.allezo.meet.device;

import static cn.allezo.meet.CameraStandIn.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.TransitionDrawable;
import android.view.View;

import cn.allezo.camera.device.tool.AVAPIs;
import cn.allezo.meet.BaseApplication;
import cn.allezo.meet.CameraStandIn;
import cn.allezo.meet.R;
import cn.allezo.meet.album.view.StickyGridHeadersGridView;
import cn.allezo.meet.device.adapter.FileListAdapter;
import cn.allezo.meet.device.data.DVConfig;
import cn.allezo.meet.device.entity.GridItem;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CameraFileListTest {

    private CameraStandIn camera;
    private AVAPIs avapIs;
    private final BaseApplication app = BaseApplication.getInstance();

    @Before
    public void connect() throws Exception {
        camera = new CameraStandIn();
        avapIs = CameraStandIn.connect();
        // The stored IP is where the activity sends its requests.
        new DVConfig(app).setDevIp(avapIs.IOCTL_GET_DeviceIp());
        CameraStandIn.phoneStorage();
        // Cleared so that open cannot pass on a list left by an earlier test.
        app.setGridItems(null);
    }

    @After
    public void disconnect() throws Exception {
        camera.close();
    }

    private CameraFileListActivity open(int count) throws Exception {
        CameraFileListActivity activity = Robolectric.buildActivity(CameraFileListActivity.class).setup().get();
        until(() -> app.getGridItems() != null && app.getGridItems().size() == count);
        return activity;
    }

    private static Object thumbnail(StickyGridHeadersGridView grid) {
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (grid.getChildAt(i).getTag() instanceof FileListAdapter.ViewHolder) {
                // Returns the first real cell's icon drawable, or null when no cell is laid out.
                return ((FileListAdapter.ViewHolder) grid.getChildAt(i).getTag()).mIcon.getDrawable();
            }
        }
        return null;
    }

    /** Milliseconds the UI thread spends on a refresh's delayed step. */
    private static long uiMillis() {
        long start = System.nanoTime();
        // Advances the main looper by 400 ms of virtual time and measures the real time this
        // takes; a refresh that waited on the camera here would push it past the 150 ms bound.
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        return (System.nanoTime() - start) / 1_000_000;
    }

    @Test
    public void loopClipsPageByPullAndRefreshWithNewRecordings() throws Exception {
        CameraFileListActivity activity = open(10);
        List<GridItem> items = app.getGridItems();
        // Names are compared as strings, so a first name greater than the second means newest
        // first.
        assertTrue(items.get(0).getName().compareTo(items.get(1).getName()) > 0);
        assertEquals("01:00", items.get(0).getDuration());
        assertTrue(items.get(0).getIconURL().startsWith("http://127.0.0.1:9000/loop_rec/rec_"));
        StickyGridHeadersGridView grid = activity.findViewById(R.id.loop_grid);
        // Glide fades from the placeholder to the thumbnail it fetched from port 9000
        until(() -> thumbnail(grid) instanceof TransitionDrawable);
        assertTrue(((TransitionDrawable) thumbnail(grid)).getDrawable(1) instanceof GlideBitmapDrawable);

        View loop = activity.findViewById(R.id.loop_pull_refresh);
        // A footer refresh loads the next page, taking the list from 10 to 12 items.
        activity.onFooterRefresh((cn.allezo.meet.device.view.PullToRefreshView) loop);
        assertTrue("the UI thread does not wait for the camera", uiMillis() < 150);
        until(() -> items.size() == 12);
        assertEquals(12, items.size());

        // Records for 1.5 s on the camera, producing one new loop clip.
        avapIs.avSendIOCtrl(0, avapIs.RECORD_START, "", 0);
        Thread.sleep(1500);
        avapIs.avSendIOCtrl(0, avapIs.RECORD_STOP, "", 0);
        String newest = items.get(0).getName();
        // Dragging from y 100 down to 600 triggers the header refresh, which adds the new clip at
        // the top.
        CameraStandIn.drag(loop, 100, 100, 100, 600);
        assertTrue("the UI thread does not wait for the camera", uiMillis() < 150);
        until(() -> items.size() == 13);
        assertTrue(items.get(0).getName().compareTo(newest) > 0);

        // A second pull with nothing new only toasts.
        CameraStandIn.drag(loop, 100, 100, 100, 600);
        until(() -> "No new clips for now".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("No new clips for now", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emergencyTabListsEventClipsAndDownloadsOneIntoLock() throws Exception {
        CameraFileListActivity activity = open(10);
        activity.getTabHost().setCurrentTab(1);
        // Tab 1 reloads the shared list with the three event clips.
        until(() -> app.getGridItems().size() == 3);
        List<GridItem> events = app.getGridItems();
        assertTrue(events.get(0).getVideoPath().startsWith("event_rec/"));

        String name = events.get(0).getName();
        File target = new File(app.getLockDir(), name);
        // Registers a frame at the download target, so a thumbnail can be taken from the clip once
        // it is saved.
        ShadowMediaMetadataRetriever.addFrame(target.getPath(), 1, Bitmap.createBitmap(160, 90, Bitmap.Config.ARGB_8888));
        activity.findViewById(R.id.tv_dev_video_file_select).performClick();
        StickyGridHeadersGridView grid = activity.findViewById(R.id.gsensor_grid);
        // Cells are tapped until the first event is selected; stopping there avoids a second tap
        // that would clear the selection.
        for (int i = 0; i < grid.getChildCount() && !events.get(0).getSelect(); i++) {
            if (grid.getChildAt(i).getTag() instanceof FileListAdapter.ViewHolder) {
                grid.performItemClick(grid.getChildAt(i), grid.getFirstVisiblePosition() + i, 0);
            }
        }
        assertTrue(events.get(0).getSelect());
        activity.findViewById(R.id.tv_dev_video_file_download).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        // The thumbnail name is the clip name up to its first dot plus .dat, for example rec_a.mp4
        // becomes rec_a.dat. It is written after the download, so it is the one waited on.
        File thumbnail = new File(app.getVidCacheDir(), name.substring(0, name.indexOf('.')) + ".dat");
        until(thumbnail::exists);
        assertTrue(target.exists());
        assertTrue(thumbnail.exists());
    }
}
