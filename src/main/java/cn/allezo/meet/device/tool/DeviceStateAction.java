/*
 * Static relay that passes device status codes to a single registered listener, synchronously on
 * the calling thread; calls made before a listener is set are dropped.
 */
package cn.allezo.meet.device.tool;

public class DeviceStateAction {
    private static DeviceStateListener mListener;

    public static void SetDeviceStateActionListener(DeviceStateListener listener)
    {
        mListener = listener;
    }

    public static void ActionDeviceStateCallback(int status)
    {
        if(mListener == null)
        {
            return;
        }
        mListener.OnDeviceStateCallback(status);
    }

    public interface DeviceStateListener
    {
        void OnDeviceStateCallback(int status);
    }
}
