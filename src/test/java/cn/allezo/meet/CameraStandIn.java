package cn.allezo.meet;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;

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

    @Override
    public void close() throws Exception {
        process.destroy();
        process.waitFor();
    }
}
