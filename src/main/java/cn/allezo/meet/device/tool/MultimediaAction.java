/*
 * Static relay that hands video frames and audio buffers to one shared listener, synchronously on
 * the caller's thread. Both paths check the same field, so setting null silences both streams at
 * once.
 */
package cn.allezo.meet.device.tool;

public class MultimediaAction {
    private static MultimediaListener mListener;

    public static void ActionMultimediaVideoCallback(byte[] vBuf, int w, int h, int vbufLen, long timeStamp, int head)
    {
        if(mListener == null)
        {
            return;
        }
        mListener.OnMultimediaVideoCallback(vBuf, w, h, vbufLen, timeStamp, head);
    }

    public static void ActionMultimediaAudioCallback(byte[] aBuf, int aLen)
    {
        if(mListener == null)
        {
            return;
        }
        mListener.OnMultimediaAudioCallback(aBuf, aLen);
    }

    public static void SetMultimediaActionListener(MultimediaListener listener)
    {
        // A later call replaces the earlier listener, because both streams share this one slot.
        mListener = listener;
    }

    public interface MultimediaListener
    {
        void OnMultimediaVideoCallback(byte[] vBuf, int w, int h, int vbufLen, long timeStamp, int head);
        void OnMultimediaAudioCallback(byte[] aBuf, int aLen);
    }
}
