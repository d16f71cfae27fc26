/*
 * Static relay that passes image frames, with their size, timestamp and remain value, to one
 * registered listener; frames arriving while no listener is set are dropped.
 */
package cn.allezo.meet.device.tool;

/**
 * 获取回来的图像数据
 */

public class ActionMedia {
    private static ActionMedia.OnMediaListener mListener;

    public static void ActionMediaListener(byte[] buff, int width, int height, long timeStamp, int remain){
        if (mListener != null){
            mListener.onMediaData(buff, width, height, timeStamp, remain);
        }
    }

    public static void setOnMediaListener(ActionMedia.OnMediaListener listener){
        // Replaces any earlier listener; passing null stops delivery.
        mListener = listener;
    }

    public interface OnMediaListener{
        void onMediaData(byte[] buff, int width, int height, long timeStamp, int remain);
    }
}
