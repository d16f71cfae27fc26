/*
 * Runs the vendor web service as a separate java process on port 18080, serving a given data
 * folder. The constructor waits for the process's ready line; hold pauses and resumes it, and
 * close ends it, so it belongs in try-with-resources.
 */
package cn.allezo.meet;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/** Starts the vendor web service stand-in (stubs/webservice) on the port the tests point at. */
public class VendorStandIn implements AutoCloseable {

    private final Process process;

    public VendorStandIn(String dataFolder) throws Exception {
        String java = System.getProperty("java.home") + "/bin/java";
        // Launches the single source file directly; merging stderr into stdout makes a startup
        // error the first line read below.
        process = new ProcessBuilder(java, "stubs/webservice/VendorServer.java", "18080", dataFolder)
                .redirectErrorStream(true).start();
        // Blocks until the first line arrives; the result is null if the process exits without
        // printing anything.
        String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
        if (line == null || !line.startsWith("vendor server ready")) {
            process.destroy();
            throw new IllegalStateException("vendor stand-in did not start: " + line);
        }
    }

    /** Holds the server's answers until it is let go, as a slow network would. */
    public void hold(boolean held) throws Exception {
        // STOP and CONT signals freeze and resume the whole process; waitFor makes the signal land
        // before the method returns.
        new ProcessBuilder("sh", "-c", "kill -" + (held ? "STOP " : "CONT ") + process.pid()).start().waitFor();
    }

    @Override
    public void close() throws Exception {
        process.destroy();
        // Waiting for the exit frees the port before the next server starts.
        process.waitFor();
    }
}
