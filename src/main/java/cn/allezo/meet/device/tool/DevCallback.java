/*
 * Callbacks for raw audio buffers, video frames with size and timestamp, and device state codes.
 */
package cn.allezo.meet.device.tool;

public interface DevCallback {
    void AudioCallback(byte[] aBuf, int aLen);

    void VideoCallback(byte[] vBuf, int w, int h, int vbufLen, long timeStamp, int head);

    void DevStateCallback(int status);
}
