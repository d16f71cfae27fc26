/*
 * Plays the host around a real launch. start() resolves the launcher and opens it, then runs
 * tap(), a settle, follow() and print() for each tap word. Shared state: the back stack in
 * screens, front as its last activity, an identity set of SurfaceViews given a surface, and a
 * count of printed toasts. Only open() and follow() change the stack, and both keep front in step
 * with it. follow() repeats until a pass changes nothing. Names resolve through id(), view() and
 * row(), which search the front screen's showing dialogs before the screen.
 */
package cn.allezo.meet;

import android.app.Activity;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsSeekBar;
import android.widget.CompoundButton;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the camera and web service stand-ins and launches the app as Android does, from
 * the manifest's launcher activity. It does the host's part only, Android's and the user's: it
 * runs the services the app starts, keeps the back stack of the screens the app opens, gives the
 * phone's hardware (Wi-Fi, accelerometer, decoders, surfaces, the platform player's and the media
 * retriever's reading of a clip), takes the user's taps from -Dtaps (see README), and after each
 * prints the screen in front with its texts, its dialogs, new toasts and the intents handed on to
 * other apps. At the end it draws the screen to target/screen.png.
 * Run with: mvn -q -Pstart test [-Dtaps=id_agree,carRb]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    /**
     * The same application instance the app uses, so storage folders and package data match.
     */
    private final BaseApplication app = BaseApplication.getInstance();
    /** The back stack, the screen in front last. */
    private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
    /** The SurfaceViews that have a surface now. */
    private final Set<SurfaceView> surfaces = Collections.newSetFromMap(new IdentityHashMap<SurfaceView, Boolean>());
    /**
     * The activity of the last controller in screens. tap(), view(), dialogs() and frame() all act
     * on it, so it must be reset whenever the stack changes.
     */
    private Activity front;
    /**
     * How many of the app's shown toasts print() has already written, so each toast prints once.
     */
    private int toasts;
    private CameraStandIn camera;

    @Test
    public void start() throws Exception {
        try (CameraStandIn camera = new CameraStandIn(); VendorStandIn server = new VendorStandIn("stubs/webservice")) {
            this.camera = camera;
            CameraStandIn.phoneStorage();
            CameraStandIn.accelerometer();
            CameraStandIn.decoders();
            // Finds the manifest's MAIN/LAUNCHER activity in this package and uses the first
            // match. The same intent serves a later launch tap.
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
            List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(launch, 0);
            launch.setClassName(app, launchers.get(0).activityInfo.name);
            open(launch);
            follow();
            print();
            // Without -Dtaps the split yields one empty word, which is skipped, so only the launch
            // is printed. Each tap gets two seconds of settling before follow(), so the app's
            // reaction has run.
            for (String tap : System.getProperty("taps", "").split(",")) {
                if (tap.isEmpty()) {
                    continue;
                }
                System.out.println("tap: " + tap);
                tap(tap, launch);
                CameraStandIn.settle(2000);
                follow();
                print();
            }
            // The picture is of whatever screen is in front after the last tap.
            Bitmap bitmap = frame();
            File png = new File("target/screen.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screen drawn to " + png.getPath());
        }
    }

    /** The user's part: one tap word (README). */
    private void tap(String tap, Intent launch) throws Exception {
        // Words are matched in order: exact words first, then forms split on ':' such as wait:ms,
        // tab:n, pull-down:id and seek:id:percent, then id=text, then list:n or list:n:child, and
        // finally a bare id, which is clicked. For example, wait:500 settles for 500 ms.
        String[] word = tap.split(":");
        if (tap.equals("launch")) {
            open(launch);
        } else if (tap.equals("back")) {
            KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
            KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
            // Back goes to the latest showing dialog of the front screen, if there is one, and
            // otherwise to the activity. Both down and up are sent because back acts when the key
            // comes up.
            List<Dialog> dialogs = dialogs();
            if (!dialogs.isEmpty()) {
                dialogs.get(dialogs.size() - 1).dispatchKeyEvent(down);
                dialogs.get(dialogs.size() - 1).dispatchKeyEvent(up);
            } else {
                front.dispatchKeyEvent(down);
                front.dispatchKeyEvent(up);
            }
        } else if (tap.equals("wifi")) {
            CameraStandIn.wifi();
        } else if (tap.equals("wifi-change")) {
            app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        } else if (tap.equals("bump")) {
            CameraStandIn.bump();
        } else if (tap.startsWith("tilt-")) {
            // tilt-land passes true, and any other tilt- word passes false.
            CameraStandIn.tilt(tap.equals("tilt-land"));
        } else if (word[0].equals("wait")) {
            CameraStandIn.settle(Long.parseLong(word[1]));
        } else if (word[0].equals("tab")) {
            ((TabActivity) front).getTabHost().setCurrentTab(Integer.parseInt(word[1]));
            // Tab-content visibility is redone for the new current tab.
            tabs();
        } else if (word[0].equals("pull-down") || word[0].equals("pull-up")) {
            View view = view(word[1]);
            float x = view.getWidth() / 2f;
            // Drags down the view's middle column, from 20% to 80% of its height for pull-down and
            // the reverse for pull-up. For example, a 1000-px list is dragged from y=200 to y=800.
            float top = view.getHeight() * 0.2f;
            float bottom = view.getHeight() * 0.8f;
            CameraStandIn.drag(view, x, word[0].equals("pull-down") ? top : bottom, x, word[0].equals("pull-down") ? bottom : top);
        } else if (word[0].equals("swipe")) {
            View view = view(word[1]);
            // A swipe runs right to left across the middle, from 90% to 10% of the width.
            CameraStandIn.drag(view, view.getWidth() * 0.9f, view.getHeight() / 2f, view.getWidth() * 0.1f, view.getHeight() / 2f);
        } else if (word[0].equals("double-tap")) {
            View view = view(word[1]);
            long t = SystemClock.uptimeMillis();
            // Two down/up pairs 150 ms apart, each up 50 ms after its down, so a gesture detector
            // sees two quick taps.
            for (long at : new long[] {t, t + 150}) {
                view.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, view.getWidth() / 2f, view.getHeight() / 2f, 0));
                view.dispatchTouchEvent(MotionEvent.obtain(at, at + 50, MotionEvent.ACTION_UP, view.getWidth() / 2f, view.getHeight() / 2f, 0));
            }
        } else if (word[0].equals("seek")) {
            AbsSeekBar bar = (AbsSeekBar) view(word[1]);
            // Aims at the given percent of the track between the paddings. With padding 10 on each
            // side, a width of 220 and seek:bar:50, x = 10 + 200 × 50 / 100 = 110. A drag that
            // starts and ends on that spot acts as a touch there.
            float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * Integer.parseInt(word[2]) / 100f;
            CameraStandIn.drag(bar, x, bar.getHeight() / 2f, x, bar.getHeight() / 2f);
        } else if (tap.contains("=")) {
            // Splits at the first '=' so the text may itself contain '='. The field is focused
            // first, as typing into it would do.
            TextView field = (TextView) view(tap.substring(0, tap.indexOf('=')));
            field.requestFocus();
            field.setText(tap.substring(tap.indexOf('=') + 1));
        } else if (word.length > 1) {
            // list:n:child clicks a child of the n-th row. A row of an AbsListView is clicked
            // through performItemClick with its adapter position and id, so item listeners fire,
            // and rows of other layouts are clicked directly.
            View row = row((ViewGroup) view(word[0]), Integer.parseInt(word[1]));
            if (word.length > 2) {
                find(row, id(word[2])).performClick();
            } else if (!(row.getParent() instanceof AbsListView)) {
                row.performClick();
            } else {
                AbsListView list = (AbsListView) row.getParent();
                int position = list.getPositionForView(row);
                list.performItemClick(row, position, list.getAdapter().getItemId(position));
            }
        } else {
            view(tap).performClick();
        }
    }

    private int id(String name) {
        int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
        // getIdentifier returns 0 for an unknown name, so names missing from the app are looked up
        // among the platform's ids, such as button1.
        return id != 0 ? id : app.getResources().getIdentifier(name, "id", "android");
    }

    /** The view named: in the front screen's dialogs first, the latest first, then in the screen. */
    private View view(String name) {
        int id = id(name);
        List<Dialog> dialogs = dialogs();
        // The latest dialog is searched first, as it is the window on top.
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            View view = find(dialogs.get(i).getWindow().getDecorView(), id);
            if (view != null) {
                return view;
            }
        }
        View view = find(front.getWindow().getDecorView(), id);
        // Only a miss everywhere is an error, and the message names the front screen that was
        // searched.
        if (view == null) {
            throw new IllegalArgumentException("no view " + name + " on " + front.getClass().getSimpleName());
        }
        return view;
    }

    /** A view with the id, one that shows first. */
    private static View find(View root, int id) {
        List<View> found = new ArrayList<>();
        // All matches are gathered because a layout may reuse an id, for example in hidden tab
        // contents or list rows. The first one showing wins; failing that, the first in tree
        // order; failing that, null.
        collect(root, view -> view.getId() == id, found);
        for (View view : found) {
            if (view.isShown()) {
                return view;
            }
        }
        return found.isEmpty() ? null : found.get(0);
    }

    private static void collect(View view, Predicate<View> wanted, List<View> found) {
        if (wanted.test(view)) {
            found.add(view);
        }
        // The walk is depth-first and pre-order, so a parent comes before its children and earlier
        // siblings before later ones.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), wanted, found);
        }
    }

    /**
     * The n-th row or cell of a list or grid from the first one showing, headers not counted,
     * scrolled into view; of another layout, its n-th child that shows.
     */
    private View row(ViewGroup group, int n) throws Exception {
        // n counts from 1: row(group, 1) is the first counted row.
        int count = 0;
        if (!(group instanceof AbsListView)) {
            for (int i = 0; i < group.getChildCount(); i++) {
                if (group.getChildAt(i).isShown() && ++count == n) {
                    return group.getChildAt(i);
                }
            }
            throw new IllegalArgumentException("no row " + n);
        }
        AbsListView list = (AbsListView) group;
        // Walks adapter positions from the first visible one. When a position lies past the last
        // visible one, the list is scrolled with setSelection and settled so it lays that position
        // out. The child index is then the position minus the new first visible position.
        for (int position = list.getFirstVisiblePosition(); position < list.getCount(); position++) {
            if (position > list.getLastVisiblePosition()) {
                list.setSelection(position);
                CameraStandIn.settle(200);
            }
            View row = list.getChildAt(position - list.getFirstVisiblePosition());
            // a header: a position the adapter disables (the sticky grids' headers and fillers), or
            // a row with a view whose id names a header (the settings list's sections)
            List<View> header = new ArrayList<>();
            // Ids below 1 are skipped, which leaves out views with no id.
            collect(row, view -> view.getId() > 0 && app.getResources().getResourceEntryName(view.getId()).contains("header"), header);
            // count rises only for counted rows, so with a header at position 0, row(list, 1)
            // returns position 1.
            if (list.getAdapter().isEnabled(position) && header.isEmpty() && ++count == n) {
                return row;
            }
        }
        throw new IllegalArgumentException("no row " + n);
    }

    /** Android's part: opens a screen of this app on top of the back stack. */
    @SuppressWarnings("unchecked")
    private void open(Intent intent) throws Exception {
        // The current front is paused and stopped before the new one is created, so at most one
        // screen is resumed.
        if (!screens.isEmpty()) {
            screens.peekLast().pause().stop();
        }
        // The class comes from the intent's component, so only explicit intents can be opened.
        // setup() takes the new activity through create, start and resume.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        screens.addLast(Robolectric.buildActivity(type, intent).setup());
        front = screens.peekLast().get();
        tabs();
        surfaces();
        // The settle lets work the new screen posted while starting run before anything reads it.
        CameraStandIn.settle(1000);
    }

    /**
     * Android's part after each step: runs the services the app started, opens the screens it
     * started, closes the finished ones (the one under comes back), turns the screen as asked and
     * gives each SurfaceView that shows a surface.
     */
    private void follow() throws Exception {
        // Repeats until a whole pass starts no service, opens no screen and closes none, so chains
        // of starts are carried through in one call.
        for (boolean moved = true; moved; ) {
            moved = false;
            // a frame at each end of a pass: a scroll that ends in one frame is cleaned up in the next
            frame();
            hardware();
            // Each started service is run and given two seconds. Screens it starts are picked up
            // by the next loop of the same pass.
            for (Intent service; (service = shadowOf(app).getNextStartedService()) != null; moved = true) {
                CameraStandIn.runService(service);
                CameraStandIn.settle(2000);
            }
            for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; moved = true) {
                // Only explicit intents for this package open screens. All others are printed as
                // handed on.
                if (next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) {
                    open(next);
                } else {
                    System.out.println(" hands on: " + next);
                }
            }
            // Iterates over a copy because finished screens are removed from the deque inside the
            // loop.
            for (ActivityController<? extends Activity> screen : new ArrayList<>(screens)) {
                if (screen.get().isFinishing()) {
                    boolean top = screen == screens.peekLast();
                    screens.remove(screen);
                    // A finished screen below the top is already stopped, so it is only destroyed.
                    // The top one goes through pause and stop first, and the one under it is
                    // restarted and resumed to become the front.
                    if (!top) {
                        screen.destroy();
                    } else {
                        screen.pause().stop().destroy();
                        if (!screens.isEmpty()) {
                            screens.peekLast().restart().resume();
                        }
                    }
                    moved = true;
                }
            }
            if (!screens.isEmpty()) {
                // Applies the top screen's requested orientation and resets front, which the steps
                // above may have changed.
                CameraStandIn.turnAsRequested(screens.peekLast());
                front = screens.peekLast().get();
            }
            surfaces();
            frame();
        }
    }

    /** The display's part: draws a frame of the screen in front (scrolls and animations go on). */
    private Bitmap frame() {
        View screen = front.getWindow().getDecorView();
        // Width and height are kept at least 1 because Bitmap.createBitmap rejects zero sizes,
        // which a decor view has before its first layout.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(screen.getWidth(), 1), Math.max(screen.getHeight(), 1), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Android's TabHost shows the current tab's content only (Robolectric's shadow of it, each). */
    private void tabs() {
        if (!(front instanceof TabActivity)) {
            return;
        }
        TabHost host = ((TabActivity) front).getTabHost();
        // The shadow keeps the specs in a private tabSpecs field, which is read by reflection. A
        // spec's content is shown only when it is the current spec.
        for (TabHost.TabSpec spec : ReflectionHelpers.<List<TabHost.TabSpec>>getField(shadowOf(host), "tabSpecs")) {
            View content = front.findViewById(shadowOf(spec).getContentViewId());
            content.setVisibility(spec == shadowOf(host).getCurrentTabSpec() ? View.VISIBLE : View.GONE);
        }
    }

    /** The display's part: a SurfaceView has a surface while its screen is in front and it shows. */
    private void surfaces() {
        List<View> shown = new ArrayList<>();
        if (!screens.isEmpty()) {
            // With no screens, nothing is collected, so every surface given before is taken away.
            collect(front.getWindow().getDecorView(), view -> view instanceof SurfaceView, shown);
        }
        for (SurfaceView view : new ArrayList<>(surfaces)) {
            // A surface is withdrawn when its view has left the front screen or stopped showing. A
            // view gets one when it starts to show, and add returning false prevents a second
            // notice for a view that already has one.
            if (!shown.contains(view) || !view.isShown()) {
                surfaces.remove(view);
                CameraStandIn.surface(view, false);
            }
        }
        for (View view : shown) {
            if (view.isShown() && surfaces.add((SurfaceView) view)) {
                CameraStandIn.surface((SurfaceView) view, true);
            }
        }
    }

    /**
     * The phone's decoders read the camera's clips once they are downloaded into VID/ or Lock/:
     * the media retriever gets a first frame, the platform player the clip's length, from the
     * start and end times in its name (rec_yyyyMMddHHmmss_yyyyMMddHHmmss.mp4).
     */
    private void hardware() throws Exception {
        SimpleDateFormat time = new SimpleDateFormat("yyyyMMddHHmmss");
        Bitmap first = Bitmap.createBitmap(160, 90, Bitmap.Config.ARGB_8888);
        first.eraseColor(0xFF3A6EA5);
        for (String folder : new String[] {"loop_rec", "event_rec"}) {
            String[] clips = new File(camera.sd, folder).list();
            for (int i = 0; clips != null && i < clips.length; i++) {
                // Splitting on '_' and '.' must give four parts (prefix, start, end, extension).
                // For example, rec_20200101000000_20200101000100.mp4 gives a length of 60000 ms.
                String[] parts = clips[i].split("[_.]");
                if (!clips[i].endsWith(".mp4") || parts.length != 4) {
                    continue;
                }
                int length = (int) (time.parse(parts[2]).getTime() - time.parse(parts[1]).getTime());
                // Each clip is registered under both the VID and Lock folders. hardware() runs on
                // every pass of follow(), so clips the camera adds later are covered too.
                for (String dir : new String[] {app.getVidDir(), app.getLockDir()}) {
                    String path = dir + "/" + clips[i];
                    ShadowMediaMetadataRetriever.addFrame(path, 1, first);
                    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(length, 0));
                }
            }
        }
    }

    /** The front screen's own dialogs that show, in the order they were shown. */
    private List<Dialog> dialogs() {
        List<Dialog> dialogs = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            Context context = dialog.getContext();
            // A dialog's context may be a wrapper, such as a themed one. Unwrapping until an
            // Activity is reached tells which screen owns the dialog.
            while (!(context instanceof Activity) && context instanceof ContextWrapper) {
                context = ((ContextWrapper) context).getBaseContext();
            }
            // Only showing dialogs of the front activity count, and a dialog listed twice is kept
            // once.
            if (dialog.isShowing() && context == front && !dialogs.contains(dialog)) {
                dialogs.add(dialog);
            }
        }
        return dialogs;
    }

    private void print() {
        if (screens.isEmpty()) {
            System.out.println("the app is closed");
        } else {
            System.out.println("on screen: " + front.getClass().getName());
            texts(front.getWindow().getDecorView());
            for (Dialog dialog : dialogs()) {
                System.out.println(" dialog:");
                texts(dialog.getWindow().getDecorView());
            }
        }
        List<Toast> shown = shadowOf(app).getShownToasts();
        // toasts advances past each toast it prints, so later calls print only new ones.
        for (; toasts < shown.size(); toasts++) {
            System.out.println(" toast: " + CameraStandIn.toastText(shown.get(toasts)));
        }
    }

    private void texts(View view) {
        // Invisible or gone views are skipped together with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // CompoundButton is tested first because it is also a TextView, and it prints as [x] or [
        // ] before its text. Plain text views with empty text print nothing.
        if (view instanceof CompoundButton) {
            System.out.println("  [" + (((CompoundButton) view).isChecked() ? "x" : " ") + "] " + ((TextView) view).getText());
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
