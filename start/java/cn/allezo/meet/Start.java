package cn.allezo.meet;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the camera and web service stand-ins and launches the app as Android does, from
 * the manifest's launcher activity, following each screen it opens. It does the host's part only:
 * it prints the screen in front and its visible texts, and draws it to target/screen.png.
 * The user's taps come from -Dtaps: view id names, "back" for the back key, "launch" to open the
 * app again from the launcher. Run with: mvn -q -Pstart test [-Dtaps=id_agree,carRb]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        try (CameraStandIn camera = new CameraStandIn(); VendorStandIn server = new VendorStandIn("stubs/webservice")) {
            CameraStandIn.phoneStorage();
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("cn.allezo.meet");
            List<ResolveInfo> launchers = BaseApplication.getAppContext().getPackageManager().queryIntentActivities(launch, 0);
            Class<?> launcher = Class.forName(launchers.get(0).activityInfo.name);
            Activity front = follow(show(launcher, launch));
            for (String tap : System.getProperty("taps", "").split(",")) {
                if (tap.isEmpty()) {
                    continue;
                }
                System.out.println("tap: " + tap);
                if (tap.equals("launch")) {
                    front = show(launcher, launch);
                } else if (tap.equals("back")) {
                    front.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                    CameraStandIn.settle(2000);
                    print(front);
                } else {
                    int id = front.getResources().getIdentifier(tap, "id", front.getPackageName());
                    Dialog dialog = ShadowDialog.getLatestDialog();
                    View target = dialog != null && dialog.isShowing() && dialog.findViewById(id) != null
                            ? dialog.findViewById(id) : front.findViewById(id);
                    target.performClick();
                    CameraStandIn.settle(2000);
                    print(front);
                }
                front = follow(front);
            }
            View screen = front.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            File png = new File("target/screen.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screen drawn to " + png.getPath());
        }
    }

    /** Shows each screen the app starts, as Android would. */
    private Activity follow(Activity front) throws Exception {
        for (Intent next; (next = shadowOf(BaseApplication.getInstance()).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null) {
                front = show(Class.forName(next.getComponent().getClassName()), next);
            } else {
                System.out.println("hands on: " + next);
            }
        }
        return front;
    }

    @SuppressWarnings("unchecked")
    private Activity show(Class<?> type, Intent intent) throws Exception {
        Activity activity = Robolectric.buildActivity((Class<Activity>) type, intent).setup().get();
        CameraStandIn.settle(2000);
        print(activity);
        return activity;
    }

    private void print(Activity activity) {
        System.out.println("on screen: " + activity.getClass().getName() + (activity.isFinishing() ? " (closed)" : ""));
        texts(activity.getWindow().getDecorView());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println(" dialog:");
            texts(dialog.getWindow().getDecorView());
        }
        String toast = CameraStandIn.toastText();
        if (toast != null) {
            System.out.println(" toast: " + toast);
        }
    }

    private void texts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
