package cn.allezo.meet;

import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import cn.allezo.camera.device.tool.AVAPIs;

import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowToast;

/** Starts the camera stand-in (stubs/camera) as its own process, on a fresh SD card folder. */
public class CameraStandIn implements AutoCloseable {

    private final Process process;
    public final File sd;

    public CameraStandIn() throws Exception {
        sd = Files.createTempDirectory("camera-sd").toFile();
        String java = System.getProperty("java.home") + "/bin/java";
        process = new ProcessBuilder(java, "stubs/camera/DashCamera.java", sd.getPath()).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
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
        File storage = new File(BaseApplication.SDCARDPATH).getParentFile();
        storage.mkdirs();
        File[] folders = new File(BaseApplication.SDCARDPATH).listFiles();
        for (int i = 0; folders != null && i < folders.length; i++) {
            File[] files = folders[i].listFiles();
            for (int j = 0; files != null && j < files.length; j++) {
                files[j].delete();
            }
        }
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        BaseApplication.getInstance().CreateDevFilePath();
    }

    /** Joins the app to the camera as SplashActivity and DeviceFragment do. */
    public static AVAPIs connect() {
        AVAPIs avapIs = AVAPIs.IOCTL_Initialize();
        BaseApplication.getInstance().setAvApIs(avapIs);
        avapIs.Add_Device(BaseApplication.DEVICE_ID);
        return avapIs;
    }

    /** The phone's hardware decoders, as the device provides them; counts the video frames decoded. */
    public static AtomicInteger decoders() {
        AtomicInteger decoded = new AtomicInteger();
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024, (in, out) -> {
            decoded.incrementAndGet();
            out.put(in);
        }));
        ShadowMediaCodec.addDecoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
        return decoded;
    }

    /** The latest toast's text, BaseApplication's own toast layout included. */
    public static String toastText() {
        Toast toast = ShadowToast.getLatestToast();
        View info = toast == null || toast.getView() == null ? null : toast.getView().findViewById(R.id.TextViewInfo);
        return info != null ? ((TextView) info).getText().toString() : ShadowToast.getTextOfLatestToast();
    }

    /** Runs the main looper for a while, as the phone would while nothing is asked of it. */
    public static void settle(long millis) throws InterruptedException {
        for (long i = 0; i < millis; i += 40) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }

    /** Runs the main looper until done holds, as the phone would while worker threads answer. */
    public static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper();
    }

    @Override
    public void close() throws Exception {
        process.destroy();
        process.waitFor();
    }
}
