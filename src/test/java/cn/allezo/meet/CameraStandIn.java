/*
 * Starts a camera process for the tests and offers static helpers that act out the phone and the
 * outside world under Robolectric. A test creates one in try-with-resources, so close ends the
 * process. The helpers set up storage, Wi-Fi, sensors, decoders, surfaces and services, drive
 * touch and orientation, and let worker-thread answers reach the main thread through settle and
 * until.
 */
package cn.allezo.meet;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import cn.allezo.camera.device.tool.AVAPIs;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the camera stand-in (stubs/camera) as its own process, on a fresh SD card folder. Its
 * static helpers play the phone's part for the tests and the start: storage, Wi-Fi, sensor,
 * decoders, surfaces, services and touch.
 */
public class CameraStandIn implements AutoCloseable {

    /**
     * The camera's own process; its stdout and stderr are merged into one input stream.
     */
    private final Process process;
    /**
     * A temporary folder passed to the camera as its SD card, new for each instance.
     */
    public final File sd;

    public CameraStandIn() throws Exception {
        sd = Files.createTempDirectory("camera-sd").toFile();
        // Uses the running JVM's java to launch the source file directly, with a path relative to
        // the working directory.
        String java = System.getProperty("java.home") + "/bin/java";
        process = new ProcessBuilder(java, "stubs/camera/DashCamera.java", sd.getPath()).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
        // Blocks until the first line arrives; any other first line, or the end of output, stops
        // the process and fails construction.
        String line = out.readLine();
        if (line == null || !line.startsWith("camera ready")) {
            process.destroy();
            throw new IllegalStateException("camera stand-in did not start: " + line);
        }
    }

    /**
     * Keeps the phone's external storage where BaseApplication.SDCARDPATH, fixed at class load,
     * points: Robolectric gives each test a new one, a phone has one. Each test starts with empty
     * app folders.
     */
    public static void phoneStorage() {
        // The parent of SDCARDPATH becomes the external storage root, so paths built from
        // SDCARDPATH land under it.
        File storage = new File(BaseApplication.SDCARDPATH).getParentFile();
        storage.mkdirs();
        File[] folders = new File(BaseApplication.SDCARDPATH).listFiles();
        // Deletes only the files one level inside each app folder; entries directly in SDCARDPATH
        // are plain files whose listFiles is null, so the loop skips them.
        for (int i = 0; folders != null && i < folders.length; i++) {
            File[] files = folders[i].listFiles();
            for (int j = 0; files != null && j < files.length; j++) {
                files[j].delete();
            }
        }
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        // Recreates any missing app folders under the storage just set.
        BaseApplication.getInstance().CreateDevFilePath();
    }

    /** Joins the app to the camera as SplashActivity and DeviceFragment do. */
    public static AVAPIs connect() {
        AVAPIs avapIs = AVAPIs.IOCTL_Initialize();
        // Stored on the application so that app code uses this same instance.
        BaseApplication.getInstance().setAvApIs(avapIs);
        avapIs.Add_Device(BaseApplication.DEVICE_ID);
        return avapIs;
    }

    /** The phone's hardware decoders, as the device provides them; counts the video frames decoded. */
    public static AtomicInteger decoders() {
        AtomicInteger decoded = new AtomicInteger();
        // Each input buffer the AVC decoder handles counts as one frame and is copied unchanged to
        // the output; buffers are 64 KiB.
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024, (in, out) -> {
            decoded.incrementAndGet();
            out.put(in);
        }));
        // Audio passes through without being counted.
        ShadowMediaCodec.addDecoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
        return decoded;
    }

    /** The phone joins a Wi-Fi network and says so. */
    public static void wifi() throws InterruptedException {
        Context app = BaseApplication.getAppContext();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Makes the active network a connected Wi-Fi network, so NetworkUtil.isNetWorkConnected
        // returns true.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The broadcast lets registered receivers react; settle(100) then runs the looper for
        // three 20 ms rounds.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        settle(100);
    }

    /** The phone's accelerometer. */
    public static void accelerometer() {
        SensorManager sensors = (SensorManager) BaseApplication.getAppContext().getSystemService(Context.SENSOR_SERVICE);
        // Must be called before ScreenSwitchUtils.init, which looks up the default accelerometer
        // only once, in its constructor.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
    }

    /** The accelerometer reads the phone held upright or turned on its side. */
    public static void tilt(boolean landscape) {
        SensorManager sensors = (SensorManager) BaseApplication.getAppContext().getSystemService(Context.SENSOR_SERVICE);
        // Gravity falls mostly on x or on y. In ScreenSwitchUtils, 9.8 exceeds twice 0.2, so
        // landscape requests LANDSCAPE, since x is positive, and upright requests PORTRAIT.
        float[] gravity = landscape ? new float[] {9.8f, 0.2f, 0.5f} : new float[] {0.2f, 9.8f, 0.5f};
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Delivered only to listeners registered at that moment, so ScreenSwitchUtils.start must
        // already have run.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, gravity).build());
    }

    /** The road's part: the camera's G-sensor fires, which locks the recording under way. */
    public static void bump() throws IOException {
        // Host and port can be overridden by environment variables.
        String host = System.getenv().getOrDefault("DVR_CAMERA_HOST", "127.0.0.1");
        int port = Integer.parseInt(System.getenv().getOrDefault("DVR_CAMERA_PORT", "9003"));
        try (Socket socket = new Socket(host, port)) {
            socket.getOutputStream().write("255 0\n".getBytes(StandardCharsets.UTF_8));
            // Waits for one reply byte, so the camera has taken the command before this returns.
            socket.getInputStream().read();
        }
    }

    /** The screen turns when the activity asks for the other orientation (a configuration change). */
    public static void turnAsRequested(ActivityController<? extends Activity> controller) {
        int requested = controller.get().getRequestedOrientation();
        // The sensor variants count too; any other request, such as unspecified, matches neither
        // and turns nothing.
        boolean landscape = requested == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                || requested == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
                || requested == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
        boolean portrait = requested == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                || requested == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
                || requested == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
        int now = controller.get().getResources().getConfiguration().orientation;
        // Turns only when the current configuration differs, so a repeated call does nothing.
        if (landscape && now != Configuration.ORIENTATION_LANDSCAPE || portrait && now != Configuration.ORIENTATION_PORTRAIT) {
            // The qualifiers change the resources first; configurationChange then delivers the
            // change to the activity, recreating it unless it handles the change itself.
            RuntimeEnvironment.setQualifiers(landscape ? "+land" : "+port");
            controller.configurationChange();
            // a screen that the change recreates is shown and laid out like any other
            if (!controller.get().getWindow().getDecorView().isAttachedToWindow()) {
                controller.visible();
            }
        }
    }

    /** The display's part: the surface of a SurfaceView is created (and sized) or destroyed. */
    public static void surface(SurfaceView view, boolean created) {
        ShadowSurfaceView.FakeSurfaceHolder fake = shadowOf(view).getFakeSurfaceHolder();
        // Backed by a SurfaceTexture, so getSurface returns an actual Surface object.
        Surface surface = new Surface(new SurfaceTexture(false));
        SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(CameraStandIn.class.getClassLoader(), new Class<?>[] {SurfaceHolder.class},
                (proxy, method, args) -> method.getName().equals("getSurface") ? surface : method.invoke(fake, args));
        // Iterates over a copy, so callbacks that register or remove callbacks while running don't
        // break the loop.
        for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(fake.getCallbacks())) {
            if (created) {
                callback.surfaceCreated(holder);
                // Sizes are at least 1, so a view not yet laid out still reports a positive size.
                callback.surfaceChanged(holder, PixelFormat.RGBA_8888, Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1));
            } else {
                callback.surfaceDestroyed(holder);
            }
        }
    }

    /** Runs a service the app started, as Android does: creates it and calls onStartCommand. */
    @SuppressWarnings("unchecked")
    public static void runService(Intent intent) throws ClassNotFoundException {
        // The intent must name its component; the service class is loaded from that name.
        Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        // Uses flags 0 and start id 1.
        Robolectric.buildService(type, intent).create().startCommand(0, 1);
    }

    /** A finger drawn across the view, in its own coordinates, through its touch events. */
    public static void drag(View view, float fromX, float fromY, float toX, float toY) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        // Eight evenly spaced moves, 10 ms apart. From (0,0) to (80,40), the first move is at
        // (10,5) and the last at (80,40), followed by UP at t+90.
        for (int step = 1; step <= 8; step++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * step, MotionEvent.ACTION_MOVE,
                    fromX + (toX - fromX) * step / 8, fromY + (toY - fromY) * step / 8, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 90, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    /** The latest toast's text, BaseApplication's own toast layout included. */
    public static String toastText() {
        return toastText(ShadowToast.getLatestToast());
    }

    /** A toast's text, BaseApplication's own toast layout included. */
    public static String toastText(Toast toast) {
        if (toast == null) {
            // With no toast at all, the result is null.
            return null;
        }
        View info = toast.getView() == null ? null : toast.getView().findViewById(R.id.TextViewInfo);
        // Falls back to the text that Robolectric's shadow stored for a plain toast.
        return info != null ? ((TextView) info).getText().toString() : ReflectionHelpers.<String>getField(shadowOf(toast), "text");
    }

    /** Runs the main looper for a while, as the phone would while nothing is asked of it. */
    public static void settle(long millis) throws InterruptedException {
        // Each round idles the looper for 20 ms and sleeps 20 ms of real time; settle(100) makes
        // three rounds, at i 0, 40 and 80.
        for (long i = 0; i < millis; i += 40) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }

    /** Runs the main looper until done holds, as the phone would while worker threads answer. */
    public static void until(BooleanSupplier done) throws InterruptedException {
        // Runs at most 400 rounds, about 8 s of sleep, and returns without failing if done never
        // holds.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        // A final idle runs whatever the last answer posted.
        ShadowLooper.idleMainLooper();
    }

    @Override
    public void close() throws Exception {
        // Waits for the process to end, so checks after the try block see the camera gone.
        process.destroy();
        process.waitFor();
    }
}
