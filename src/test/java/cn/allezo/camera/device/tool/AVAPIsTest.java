/*
 * Drives the AVAPIs library end to end against the camera process that CameraStandIn starts. It
 * adds the device, exchanges IO control requests and replies, reads from the stream port and
 * fetches a thumbnail over HTTP. The ask helper pairs each send with a receive for the same
 * command. The test checks that the camera's answers follow the state left by earlier requests,
 * and that nothing answers once the camera process is closed.
 */
package cn.allezo.camera.device.tool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.allezo.meet.CameraStandIn;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AVAPIsTest {

    /**
     * Sends on channel 0 and reads the reply to the same command; null means no reply came.
     */
    private String ask(AVAPIs avapIs, int command, String data) {
        avapIs.avSendIOCtrl(0, command, data, 0);
        return avapIs.avRecvIOCtrl(0, command);
    }

    @Test
    public void cameraAnswersThroughTheLibraryAndStreams() throws Exception {
        AVAPIs avapIs = AVAPIs.IOCTL_Initialize();
        String clip;
        try (CameraStandIn camera = new CameraStandIn()) {
            avapIs.Add_Device("Demo");
            assertEquals(1, avapIs.GetDeviceState("Demo"));
            assertEquals("127.0.0.1", avapIs.IOCTL_GET_DeviceIp());

            String[] status = ask(avapIs, avapIs.DEVICE_STATUS_GET, " ").split(",");
            assertEquals(19, status.length);
            assertEquals("HZ2!%6", status[15]);
            assertNull("a reply is read once", avapIs.avRecvIOCtrl(0, avapIs.DEVICE_STATUS_GET));

            // A first start answers 1 and a repeated start answers 2; stop behaves the same way.
            assertEquals("1", ask(avapIs, avapIs.RECORD_START, ""));
            assertEquals("2", ask(avapIs, avapIs.RECORD_START, ""));
            assertEquals("1", ask(avapIs, avapIs.RECORD_STOP, ""));
            assertEquals("2", ask(avapIs, avapIs.RECORD_STOP, ""));
            String page = ask(avapIs, avapIs.FILE_LIST, "2");
            assertTrue(page, page.endsWith("list:3:13"));
            // The first entry of page 1 names a clip, and its .jpg name is fetched below.
            clip = ask(avapIs, avapIs.FILE_LIST, "1").split(";")[0];

            assertEquals("1", ask(avapIs, avapIs.NET_SET_DEV_G_SENSOR, "3"));
            // Field 5 of the status reply reflects the value just set.
            assertEquals("3", ask(avapIs, avapIs.DEVICE_STATUS_GET, " ").split(",")[5]);

            assertEquals("1", ask(avapIs, avapIs.STREAMOUT_ENABEL, "1"));
            try (Socket socket = new Socket(avapIs.IOCTL_GET_DeviceIp(), 9002)) {
                OutputStream out = socket.getOutputStream();
                out.write(new byte[] {'S', 'Z', 'B', 'Z', 0, 0, 0, 0});
                DataInputStream in = new DataInputStream(socket.getInputStream());
                byte[] head = new byte[32];
                in.readFully(head);
                // Bytes 4 to 7 of the 32-byte header form a little-endian length, so 00 10 00 00
                // gives 4096; that many bytes are read before the next header.
                int length = (head[4] & 0xFF) | (head[5] & 0xFF) << 8 | (head[6] & 0xFF) << 16 | (head[7] & 0xFF) << 24;
                assertEquals(1, head[25]);
                in.readFully(new byte[length]);
                in.readFully(head);
                assertEquals(1, head[25]);
            }

            String thumbnail = "http://127.0.0.1:9000/" + clip.replace(".mp4", ".jpg");
            HttpURLConnection connection = (HttpURLConnection) new URL(thumbnail).openConnection();
            assertEquals(200, connection.getResponseCode());
            InputStream body = connection.getInputStream();
            assertArrayEquals(new byte[] {(byte) 0xFF, (byte) 0xD8}, new byte[] {(byte) body.read(), (byte) body.read()});
            body.close();

            assertEquals("70", ask(avapIs, avapIs.NET_FORMAT_SDCARD, ""));
            assertEquals("3", ask(avapIs, avapIs.RECORD_START, ""));
        }
        // Once the camera process has ended, the device is no longer in state 1 and requests get
        // no reply.
        assertNotEquals(1, avapIs.GetDeviceState("Demo"));
        assertNull(ask(avapIs, avapIs.DEVICE_STATUS_GET, " "));
    }
}
