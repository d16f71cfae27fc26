/*
 * Stand-in for the Wi-Fi dash camera itself (a device, which can't be had here). Run it with
 *   java stubs/camera/DashCamera.java [sd-card-folder]
 * It answers the MediaClient stand-in's commands on DVR_CAMERA_PORT (default 9003: one
 * connection a command, "<type> <length>\n<data>", answered by the reply), streams frames on
 * 9002 and serves its SD card over HTTP on 9000, all on DVR_CAMERA_HOST (default 127.0.0.1).
 * Settings, recording flag, clock and Wi-Fi name and password live in memory; the SD card is a
 * folder, filled at start with clips of the last hour. Type 0 is the library's ping; type 255
 * stands for a G-sensor bump, which locks the recording under way.
 */
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.imageio.ImageIO;

public class DashCamera {

    static final String MARKER = "HZ2!%6";
    static final String NAME = "yyyyMMddHHmmss";
    static final int PAGE = 10;

    final String host;
    final File sd;
    // settings, in DEVICE_STATUS_GET's terms
    int resolution, clipMinutes, timeStamp, sound, gsensor, volume, frequency, lockShare, videoOut, parking;
    String ssid = "DVR-0001", password = "12345678";
    boolean card = true, recording, locked, streaming;
    long clockOffset, recordStart;
    // playback: the clip the next 9002 connection plays, and where
    String playPath;
    volatile int playSecond;
    volatile boolean paused;
    volatile int playGeneration;

    DashCamera(String host, File sd) {
        this.host = host;
        this.sd = sd;
        defaults();
    }

    void defaults() {
        resolution = 0;
        clipMinutes = 1;
        timeStamp = 1;
        sound = 1;
        gsensor = 2;
        volume = 5;
        frequency = 5;
        lockShare = 30;
        videoOut = 0;
        parking = 0;
    }

    long now() {
        return System.currentTimeMillis() + clockOffset;
    }

    static String name(long time) {
        return new SimpleDateFormat(NAME).format(new Date(time));
    }

    /** Empties the card, then a dozen one-minute loop clips and three emergency clips of the last hour. */
    void fill() throws IOException {
        empty();
        long hourAgo = now() - 3600_000L;
        for (int i = 0; i < 12; i++) {
            long start = hourAgo + i * 300_000L;
            addClip("loop_rec", start, start + 60_000L);
        }
        for (int i = 0; i < 3; i++) {
            long start = hourAgo + 100_000L + i * 1_200_000L;
            addClip("event_rec", start, start + 30_000L);
        }
    }

    void empty() {
        for (String folder : new String[] {"loop_rec", "event_rec", "photo"}) {
            File[] files = new File(sd, folder).listFiles();
            for (int i = 0; files != null && i < files.length; i++) {
                files[i].delete();
            }
        }
    }

    void addClip(String folder, long start, long end) throws IOException {
        String base = folder + "/rec_" + name(start) + "_" + name(end);
        File clip = new File(sd, base + ".mp4");
        clip.getParentFile().mkdirs();
        // Each clip holds only a 24-byte ftyp box followed by zeros, 4096 bytes in all, with no
        // video in it, where a real camera writes playable footage. The jpg beside it is one flat
        // colour.
        byte[] body = new byte[4096];
        byte[] box = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0, 'i', 's', 'o', 'm', 'm', 'p', '4', '1'};
        System.arraycopy(box, 0, body, 0, box.length);
        Files.write(clip.toPath(), body);
        image(new File(sd, base + ".jpg"), 160, 90, new Color(0x30 + (int) (start / 60_000 % 8) * 0x18, 0x60, 0xA0));
    }

    static void image(File file, int width, int height, Color color) throws IOException {
        file.getParentFile().mkdirs();
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, width, height);
        g.dispose();
        ImageIO.write(image, "jpg", file);
    }

    /** Clip paths in a folder, newest first. */
    List<String> clips(String folder) {
        List<String> list = new ArrayList<String>();
        String[] names = card ? new File(sd, folder).list() : null;
        if (names != null) {
            for (String n : names) {
                if (n.startsWith("rec_") && n.endsWith(".mp4")) {
                    list.add(folder + "/" + n);
                }
            }
        }
        Collections.sort(list, Collections.reverseOrder());
        return list;
    }

    static String endOf(String path) {
        return path.substring(path.lastIndexOf('_') + 1, path.lastIndexOf('.'));
    }

    static long secondsOf(String path) throws ParseException {
        String n = path.substring(path.lastIndexOf('/') + 5, path.lastIndexOf('.'));
        SimpleDateFormat f = new SimpleDateFormat(NAME);
        return (f.parse(n.substring(15)).getTime() - f.parse(n.substring(0, 14)).getTime()) / 1000;
    }

    String page(String folder, String data) {
        List<String> list = clips(folder);
        int page = Math.max(1, Integer.parseInt(data.trim()));
        StringBuilder reply = new StringBuilder();
        int from = (page - 1) * PAGE, count = 0;
        for (int i = from; i < list.size() && i < from + PAGE; i++, count++) {
            reply.append(list.get(i)).append(';');
        }
        return reply.append("list:").append(count).append(':').append(list.size()).toString();
    }

    String refresh(String folder, String endTime) {
        List<String> list = clips(folder);
        String shown = "";
        List<String> newer = new ArrayList<String>();
        for (String path : list) {
            int order = endOf(path).compareTo(endTime.trim());
            if (order == 0) {
                shown = path;
            } else if (order > 0) {
                newer.add(0, path);
            }
        }
        StringBuilder reply = new StringBuilder(shown).append(';');
        for (String path : newer) {
            reply.append(path).append(';');
        }
        return reply.append("refresh:").append(newer.size()).append(':').append(newer.size()).toString();
    }

    String status() {
        long used = 0;
        for (String folder : new String[] {"loop_rec", "event_rec", "photo"}) {
            File[] files = new File(sd, folder).listFiles();
            for (int i = 0; files != null && i < files.length; i++) {
                used += files[i].length();
            }
        }
        // The card size, firmware version and last two fields are fixed values here, where a real
        // camera reports its own card. Free space is this fixed size less the bytes of the three
        // folders' files, counted in whole MiB.
        int size = card ? 30436 : 0;
        long free = card ? size - used / (1024 * 1024) : 0;
        String clock = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(now()));
        return String.join(",", "" + resolution, "0", "" + clipMinutes, "" + timeStamp, "" + sound, "" + gsensor,
                "" + volume, "" + size, clock, "v1.0.3", host, "" + frequency, "" + lockShare, "" + videoOut,
                "" + parking, MARKER, "" + free, card ? "12" : "0", card ? "98" : "0");
    }

    static int flag(String data) {
        int value = Integer.parseInt(data.trim());
        if (value != 0 && value != 1) {
            throw new NumberFormatException(data);
        }
        return value;
    }

    synchronized String command(int type, String data) throws Exception {
        switch (type) {
            case 0: return "1";
            case 160: streaming = true; return "1";
            case 175: streaming = false; return "1";
            case 161:
                if (!card) return "3";
                if (recording) return "2";
                recording = true;
                locked = false;
                recordStart = now();
                return "1";
            case 162:
                if (!card) return "3";
                if (!recording) return "2";
                recording = false;
                addClip(locked ? "event_rec" : "loop_rec", recordStart, Math.max(now(), recordStart + 1000));
                return "1";
            case 255: locked = recording; return "1";
            case 163: {
                if (!card) return "3";
                String path = "photo/" + name(now()) + ".jpg";
                image(new File(sd, path), 320, 180, new Color(0x40, 0x90, 0x50));
                return path;
            }
            case 172: {
                String t = data.trim();
                SimpleDateFormat f = new SimpleDateFormat(t.contains("-") ? "yyyy-MM-dd HH:mm:ss" : NAME);
                clockOffset = f.parse(t).getTime() - System.currentTimeMillis();
                return "1";
            }
            case 179:
                if (!data.endsWith(".mp4") || !card || !new File(sd, data).isFile()) return "-2,0,0";
                playPath = data;
                playSecond = 0;
                paused = false;
                return resolution == 0 ? "0,1920,1080" : "0,1280,720";
            case 209: {
                int colon = data.lastIndexOf(':');
                String path = colon < 0 ? "" : data.substring(0, colon);
                if (!path.equals(playPath)) return "9";
                int second = Integer.parseInt(data.substring(colon + 1).trim());
                if (second < 0 || second > secondsOf(path)) return "9";
                playSecond = second;
                playGeneration++;
                paused = false;
                return "8";
            }
            case 210: paused = !paused; return "1";
            case 217: playPath = null; playGeneration++; return "1";
            case 181: {
                int minutes = Integer.parseInt(data.trim());
                if (minutes != 1 && minutes != 3 && minutes != 5) return "0";
                clipMinutes = minutes;
                return "1";
            }
            case 182: timeStamp = flag(data); return "1";
            case 183: {
                int value = Integer.parseInt(data.trim());
                if (value < 0 || value > 3) return "0";
                gsensor = value;
                return "1";
            }
            case 185:
                if (!card) return "83";
                empty();
                card = false;
                recording = false;
                return "70";
            case 186: defaults(); return "1";
            case 187: {
                int hz = Integer.parseInt(data.trim());
                if (hz != 50 && hz != 60) return "0";
                frequency = hz / 10;
                return "1";
            }
            case 188: {
                int share = Integer.parseInt(data.trim());
                if (share < 30 || share > 50) return "0";
                lockShare = share;
                return "1";
            }
            case 190: sound = flag(data); return "1";
            case 192: return status();
            case 194: return page("loop_rec", data);
            case 211: return page("event_rec", data);
            case 197: {
                int value = Integer.parseInt(data.trim());
                if (value < 0 || value > 2) return "0";
                resolution = value;
                return "1";
            }
            case 208: return "1";
            case 214: {
                String[] pair = data.split(";", 2);
                if (pair.length != 2 || pair[0].isEmpty() || pair[1].length() < 8) return "0";
                ssid = pair[0];
                password = pair[1];
                return "115";
            }
            case 215: return refresh("loop_rec", data);
            case 216: return refresh("event_rec", data);
            case 218: videoOut = flag(data); return "1";
            case 219: parking = flag(data); return "1";
            default: return "0";
        }
    }

    void serveCommand(Socket socket) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            StringBuilder head = new StringBuilder();
            for (int c; (c = in.read()) != '\n'; ) {
                if (c < 0) return;
                head.append((char) c);
            }
            String[] parts = head.toString().trim().split(" ");
            byte[] data = new byte[Integer.parseInt(parts[1])];
            in.readFully(data);
            String reply;
            try {
                reply = command(Integer.parseInt(parts[0]), new String(data, StandardCharsets.UTF_8));
            } catch (Exception e) {
                reply = "0";
            }
            s.getOutputStream().write(reply.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // the library went away: nothing to answer
        }
    }

    static void frame(OutputStream out, int type, int duration, long time, int state, int size) throws IOException {
        // A frame's payload is zeros apart from two fixed bytes, so it carries no picture, unlike
        // a real camera's stream.
        byte[] f = new byte[32 + size];
        put(f, 4, size);
        put(f, 12, duration);
        put(f, 16, (int) time);
        put(f, 20, (int) (time >>> 32));
        f[25] = (byte) type;
        f[27] = (byte) state;
        if (size > 5) {
            f[35] = 1;
            f[36] = 0x65;
        }
        out.write(f);
        out.flush();
    }

    static void put(byte[] b, int at, int value) {
        for (int i = 0; i < 4; i++) {
            b[at + i] = (byte) (value >>> (8 * i));
        }
    }

    void serveStream(Socket socket) {
        try (Socket s = socket) {
            byte[] request = new byte[8];
            new DataInputStream(s.getInputStream()).readFully(request);
            if (!Arrays.equals(Arrays.copyOf(request, 4), "SZBZ".getBytes(StandardCharsets.US_ASCII))) return;
            OutputStream out = s.getOutputStream();
            String path;
            synchronized (this) {
                path = playPath;
            }
            if (path != null) {
                long length = secondsOf(path) * 1000;
                int generation = -1;
                long time = 0;
                while (path.equals(playPath)) {
                    if (generation != playGeneration) {
                        generation = playGeneration;
                        time = playSecond * 1000L;
                    }
                    if (paused || time >= length) {
                        Thread.sleep(40);
                        continue;
                    }
                    // Playback sends the same blank frames, timed from playSecond, and never reads
                    // the clip file's own bytes.
                    frame(out, 1, 40, time, 0, 800);
                    time += 40;
                    Thread.sleep(40);
                }
                return;
            }
            long start = System.currentTimeMillis();
            while (streaming) {
                int state;
                synchronized (this) {
                    state = recording ? (locked ? 110 : 111) : 0;
                }
                frame(out, 1, 33, System.currentTimeMillis() - start, state, 1200);
                Thread.sleep(33);
            }
        } catch (Exception e) {
            // the app closed the stream
        }
    }

    interface Handler {
        void serve(Socket socket);
    }

    void listen(int port, Handler handler) throws IOException {
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getByName(host), port));
        Thread accept = new Thread(() -> {
            while (true) {
                try {
                    Socket socket = server.accept();
                    new Thread(() -> handler.serve(socket)).start();
                } catch (IOException e) {
                    return;
                }
            }
        });
        accept.start();
    }

    public static void main(String[] args) throws Exception {
        String host = System.getenv().getOrDefault("DVR_CAMERA_HOST", "127.0.0.1");
        int port = Integer.parseInt(System.getenv().getOrDefault("DVR_CAMERA_PORT", "9003"));
        File sd = new File(args.length > 0 ? args[0] : "target/camera-sd");
        DashCamera camera = new DashCamera(host, sd);
        camera.fill();

        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName(host), 9000), 0);
        http.createContext("/", exchange -> {
            File file = new File(sd, exchange.getRequestURI().getPath().substring(1));
            boolean found = camera.card && file.isFile() && file.getCanonicalPath().startsWith(sd.getCanonicalPath());
            byte[] body = found ? Files.readAllBytes(file.toPath()) : new byte[0];
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        http.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        http.start();
        camera.listen(9002, camera::serveStream);
        camera.listen(port, camera::serveCommand);
        System.out.println("camera ready on " + host + " (commands " + port + ", stream 9002, http 9000), card " + sd);
    }
}
