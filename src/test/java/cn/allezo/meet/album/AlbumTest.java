/*
 * Exercises the phone-side album screens. It covers the picture grid's order and bulk delete, the
 * preview's paging, pinch zoom, rotation, share and delete, and the video tabs with deletion and
 * playback. Tests write small real JPEG files into the application's picture, video, lock and
 * cache directories, then build the activities and poll with until, because the grids fill after
 * setup returns. names and tapFirst look only at laid-out children tagged with a
 * FileManageAdapter.ViewHolder, so date headers and cells that are not rendered are never counted
 * or tapped.
 */
package cn.allezo.meet.album;

import static cn.allezo.meet.CameraStandIn.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.allezo.meet.BaseApplication;
import cn.allezo.meet.CameraStandIn;
import cn.allezo.meet.R;
import cn.allezo.meet.album.adapter.FileManageAdapter;
import cn.allezo.meet.album.view.ZoomImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AlbumTest {

    private final BaseApplication app = BaseApplication.getInstance();

    @Before
    public void storage() {
        CameraStandIn.phoneStorage();
    }

    private static File file(String dir, String name) throws Exception {
        File file = new File(dir, name);
        // Every file gets the same 64 by 36 black JPEG, even when its name ends in .mp4 or .dat;
        // playback length is supplied separately to the media player shadow.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(64, 36, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", file);
        return file;
    }

    /** File names of the grid's cells in order, headers left out. */
    private static List<String> names(GridView grid) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            TextView name = grid.getChildAt(i).findViewById(R.id.tv_pic_file_name);
            // Children without the name view, or tagged otherwise, such as headers, are skipped.
            if (name != null && grid.getChildAt(i).getTag() instanceof FileManageAdapter.ViewHolder) {
                names.add(name.getText().toString());
            }
        }
        return names;
    }

    private static void tapFirst(GridView grid) {
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (grid.getChildAt(i).getTag() instanceof FileManageAdapter.ViewHolder) {
                // The adapter position is the first visible position plus the child index.
                grid.performItemClick(grid.getChildAt(i), grid.getFirstVisiblePosition() + i, 0);
                return;
            }
        }
    }

    private Intent next() {
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void photosByDateNewestFirstThenSelectAllAndDelete() throws Exception {
        file(app.getPicDir(), "20261214080000.jpg");
        file(app.getPicDir(), "20261215093000.jpg");
        file(app.getPicDir(), "20261215101500.jpg");
        Activity activity = Robolectric.buildActivity(PictureManageActivity.class).setup().get();
        GridView grid = activity.findViewById(R.id.image_manage_list);
        until(() -> names(grid).size() == 3);
        // The grid lists the photos by name in descending order, so the largest digit string comes
        // first, whatever order the files were written in.
        assertEquals("[20261215101500.jpg, 20261215093000.jpg, 20261214080000.jpg]", names(grid).toString());

        // Options enters selection mode, check-all selects every photo, and settling lets the
        // selection apply before delete is pressed.
        activity.findViewById(R.id.tv_options).performClick();
        activity.findViewById(R.id.tv_checkall).performClick();
        CameraStandIn.settle(100);
        activity.findViewById(R.id.tv_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        View menu = activity.findViewById(R.id.ll_bottom_menu);
        // The bottom menu hides once the confirmed delete has finished, and the folder is then
        // empty.
        until(() -> menu.getVisibility() == View.GONE);
        assertEquals(0, new File(app.getPicDir()).list().length);
        // A rebuilt screen shows the empty-state view.
        activity = Robolectric.buildActivity(PictureManageActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_none_data).getVisibility());
    }

    @Test
    public void previewSwipesZoomsRotatesSharesAndDeletes() throws Exception {
        file(app.getPicDir(), "20261215093000.jpg");
        File newest = file(app.getPicDir(), "20261215101500.jpg");
        // The .nomedia file is present, yet the grid counts only two cells, so it is left out of
        // the list.
        new File(app.getPicDir(), ".nomedia").createNewFile();
        Activity manage = Robolectric.buildActivity(PictureManageActivity.class).setup().get();
        GridView grid = manage.findViewById(R.id.image_manage_list);
        until(() -> names(grid).size() == 2);
        // The first cell is the newest photo, and it opens the preview at position 0.
        tapFirst(grid);
        Intent open = next();
        assertEquals(PreviewImageActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(0, open.getIntExtra("position", -1));

        Activity preview = Robolectric.buildActivity(PreviewImageActivity.class, open).setup().get();
        TextView name = preview.findViewById(R.id.tv_file_name);
        assertEquals("20261215101500.jpg", name.getText().toString());
        ViewPager pager = preview.findViewById(R.id.pictrue_preview);
        // Paging to 1 switches the name label to the older photo; paging back restores the newest.
        pager.setCurrentItem(1);
        until(() -> "20261215093000.jpg".equals(name.getText().toString()));
        assertEquals("20261215093000.jpg", name.getText().toString());
        pager.setCurrentItem(0);
        until(() -> "20261215101500.jpg".equals(name.getText().toString()));

        ZoomImageView zoom = null;
        // Takes the pager's last child as the view to pinch; every child is cast, so all must be
        // ZoomImageView.
        for (int i = 0; i < pager.getChildCount(); i++) {
            zoom = (ZoomImageView) pager.getChildAt(i);
        }
        float before = zoom.getScale();
        long t = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        ids[1].id = 1;
        // First finger down at (60,100).
        zoom.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 60, 100, 0));
        // Finger spread per step: at the second finger's down event the fingers are about 283 px
        // apart ((60,100) to (260,300)), and by the last move they are about 467 px apart ((0,30)
        // to (320,370)), so the view should scale up.
        float[][] moves = {{60, 100, 260, 300}, {30, 70, 290, 330}, {10, 50, 310, 350}, {0, 30, 320, 370}};
        for (int step = 0; step < moves.length; step++) {
            MotionEvent.PointerCoords a = new MotionEvent.PointerCoords();
            MotionEvent.PointerCoords b = new MotionEvent.PointerCoords();
            a.x = moves[step][0];
            a.y = moves[step][1];
            b.x = moves[step][2];
            b.y = moves[step][3];
            // The first step is the second finger's down event: pointer index 1 is shifted into
            // the action bits. Later steps are moves, each 20 ms after the one before.
            int action = step == 0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) : MotionEvent.ACTION_MOVE;
            zoom.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * (step + 1), action, 2, ids,
                    new MotionEvent.PointerCoords[] {a, b}, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        assertTrue(zoom.getScale() > before);

        preview.findViewById(R.id.tv_file_editor).performClick();
        LinearLayout sheet = ShadowDialog.getLatestDialog().findViewById(R.id.lLayout_content);
        // The editor sheet's first entry rotates the preview by requesting landscape.
        sheet.getChildAt(0).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, preview.getRequestedOrientation());

        preview.findViewById(R.id.tv_file_editor).performClick();
        ((LinearLayout) ShadowDialog.getLatestDialog().findViewById(R.id.lLayout_content)).getChildAt(1).performClick();
        AlertDialog platforms = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(3, platforms.getListView().getAdapter().getCount());
        assertEquals("Wechat", platforms.getListView().getAdapter().getItem(2));
        shadowOf(platforms).clickOnItem(0);
        Intent chooser = next();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.fromFile(newest), send.getParcelableExtra(Intent.EXTRA_STREAM));

        preview.findViewById(R.id.tv_file_editor).performClick();
        ((LinearLayout) ShadowDialog.getLatestDialog().findViewById(R.id.lLayout_content)).getChildAt(2).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        assertFalse(newest.exists());
    }

    @Test
    public void videosInTheirTabsDeleteAndPlay() throws Exception {
        // Two loop clips, one locked clip, a cached .dat for the first loop clip, and a text file
        // in the video folder.
        File loop = file(app.getVidDir(), "rec_20261215093000_20261215093100.mp4");
        file(app.getVidDir(), "rec_20261215094000_20261215094100.mp4");
        file(app.getLockDir(), "rec_20261215095000_20261215095030.mp4");
        file(app.getVidCacheDir(), "rec_20261215093000_20261215093100.dat");
        new File(app.getVidDir(), "notes.txt").createNewFile();
        VideoManageActivity activity = Robolectric.buildActivity(VideoManageActivity.class).setup().get();
        GridView loops = activity.findViewById(R.id.play_local_video_listview);
        // The loop tab shows only the two .mp4 files, the larger name first.
        until(() -> names(loops).size() == 2);
        assertEquals("rec_20261215094000_20261215094100.mp4", names(loops).get(0));
        activity.getTabHost().setCurrentTab(1);
        GridView locked = activity.findViewById(R.id.play_local_gsensor_video_listview);
        until(() -> names(locked).size() == 1);
        activity.findViewById(R.id.tv_select).performClick();
        activity.findViewById(R.id.tv_check_all).performClick();
        CameraStandIn.settle(100);
        activity.findViewById(R.id.tv_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        View menu = activity.findViewById(R.id.ll_bottom_menu);
        until(() -> menu.getVisibility() == View.GONE);
        // Deleting on the locked tab empties only the lock folder; the video folder keeps its two
        // clips plus notes.txt.
        assertEquals(0, new File(app.getLockDir()).list().length);
        assertEquals(3, new File(app.getVidDir()).list().length);

        activity.getTabHost().setCurrentTab(0);
        tapFirst(loops);
        Intent open = next();
        assertEquals(VideoPlayActivity.class.getName(), open.getComponent().getClassName());
        // The intent's position indexes app.getFileList(), which the test uses to recover the
        // clip's path.
        String path = app.getFileList().get(open.getIntExtra("position", -1)).getFilepath();
        // the phone's decoder: the clip's length, as the platform player would read it
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(5000, 0));
        // The media info is registered before the player is built, so the total time can read 5000
        // ms as 00:05.
        VideoPlayActivity player = Robolectric.buildActivity(VideoPlayActivity.class, open).setup().get();
        CameraStandIn.surface(player.findViewById(R.id.surface_view), true);
        TextView total = player.findViewById(R.id.tv_total_time);
        until(() -> "00:05".equals(total.getText().toString()));
        assertEquals("00:05", total.getText().toString());
        // The first tap shows the play drawable; the second resumes, and the shadow player runs on
        // to the end, which brings the finished toast.
        player.findViewById(R.id.iv_play).performClick();
        assertEquals(R.drawable.preview_play_nomal, shadowOf(player.findViewById(R.id.iv_play).getBackground()).getCreatedFromResId());
        player.findViewById(R.id.iv_play).performClick();
        until(() -> "The video has finished".equals(CameraStandIn.toastText()));
        assertEquals("The video has finished", CameraStandIn.toastText());
        // Back starts VideoManageActivity instead of only finishing.
        player.findViewById(R.id.iv_back).performClick();
        assertEquals(VideoManageActivity.class.getName(), next().getComponent().getClassName());
        assertFalse(loop.getPath().isEmpty());
    }
}
