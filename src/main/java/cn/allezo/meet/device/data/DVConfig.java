/*
 * Persists device settings and status values in the app's default SharedPreferences, one key per
 * setting, so they survive restarts. Each getter reads its key with a fixed fallback when nothing
 * was stored: 0 for ints, an empty string for strings, and true for the MAC-abnormal flag. Each
 * setter writes through one shared Editor and commits immediately, which writes to storage
 * synchronously before returning. restoreDefaultValue resets most keys in a single commit.
 * DVConfig instances built from the same app read and write the same underlying preference file.
 */
package cn.allezo.meet.device.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class DVConfig {

    /**
     * These strings are the stored preference keys; renaming one makes values saved earlier
     * unreachable under the new name. The two download keys use lowercase names, unlike the rest.
     */
    private String DV_RESOLUTION = "DV_RESOLUTION";
    private String DV_VIDEO = "DV_VIDEO";
    private String DV_VIDEO_TIME = "DV_VIDEO_TIME";
    private String DV_OSD = "DV_OSD";
    private String DV_RECORDING = "DV_RECORDING";
    private String DV_GSENSOR = "DV_GSENSOR";
    private String DV_VOLUME = "DV_VOLUME";
    private String DV_SDCARD_SPACE = "DV_SDCARD_SPACE";
    private String DV_SETTIME = "DV_SETTIME";
    private String DV_VERSION = "DV_VERSION";
    private String DV_DEV_IP = "DV_DEV_IP";
    private String DV_DEV_FREQUENCY = "DV_DEV_FREQUENCY";
    private String DV_DEV_CVBS = "DV_DEV_CVBS";
    private String DV_DEV_SPACE_DISTRIBUTION = "DV_DEV_SPACE_DISTRIBUTION";
    private String DV_DEV_MAC_ADDRESS = "DV_DEV_MAC_ADDRESS";
    private String DV_DEV_MAC_ABNORMAL = "DV_DEV_MAC_ABNORMAL";
    private String DV_DOWNLOAD_NEW_PIC_FILE = "download_new_pic_file";
    private String DV_DOWNLOAD_NEW_DIV_FILE = "download_new_vid_file";
    private String DV_WIFI_PWD = "DV_WIFI_PWD";
    private String DV_PARKING_MONITOR = "DV_PARKING_MONITOR";

    private String DV_SDCARD_FREE = "DV_SDCARD_FREE";
    private String DV_SDCARD_WRITE = "DV_SDCARD_WRITE";
    private String DV_SDCARD_LIFETIME = "DV_SDCARD_LIFETIME";


    /**
     * Both objects are obtained once in the constructor; the editor is reused by every setter and
     * by restoreDefaultValue.
     */
    private SharedPreferences mPreference;
    private SharedPreferences.Editor mEditor;

    public DVConfig(Context context) {
        mPreference = PreferenceManager.getDefaultSharedPreferences(context);
        mEditor = mPreference.edit();
    }


    /***
     * 获取视频分辨率
     * */
    public int getVideoResolution() {
        // Returns 0 until a resolution has been saved, and again after restoreDefaultValue.
        return mPreference.getInt(DV_RESOLUTION, 0);
    }

    /***
     * 设置视频分辨率
     * */
    public void setVideoResolution(int resolution) {
        mEditor.putInt(DV_RESOLUTION, resolution);
        // commit writes synchronously and returns a success flag, which every setter in this class
        // ignores.
        mEditor.commit();
    }

    /***
     * 获取视频状态
     * */
    public int getVideoState() {
        return mPreference.getInt(DV_VIDEO, 0);
    }

    /***
     * 设置视频状态
     * */
    public void setVideoState(int state) {
        mEditor.putInt(DV_VIDEO, state);
        mEditor.commit();
    }

    /***
     * 获取视频时长
     * */
    public int getVideoTime() {
        return mPreference.getInt(DV_VIDEO_TIME, 0);
    }

    /***
     * 设置视频时长
     * */
    public void setVideoTime(int time) {
        mEditor.putInt(DV_VIDEO_TIME, time);
        mEditor.commit();
    }

    /***
     * 获取OSD状态
     * */
    public int getOSDState() {
        return mPreference.getInt(DV_OSD, 0);
    }

    /***
     * 设置OSD状态
     * */
    public void setOSDState(int state) {
        mEditor.putInt(DV_OSD, state);
        mEditor.commit();
    }

    /***
     * 获取后台录像状态
     * */
    public int getRecordState() {
        return mPreference.getInt(DV_RECORDING, 0);
    }

    /***
     * 设置后台录像状态
     * */
    public void setRecordState(int state) {
        mEditor.putInt(DV_RECORDING, state);
        mEditor.commit();
    }

    /***
     * 获取G—Sensor状态
     * */
    public int getG_sensorState() {
        return mPreference.getInt(DV_GSENSOR, 0);
    }

    /***
     * 设置G—Sensor状态
     * */
    public void setG_sensorState(int state) {
        mEditor.putInt(DV_GSENSOR, state);
        mEditor.commit();
    }

    /***
     * 获取音量设置
     * */
    public int getVolume() {
        return mPreference.getInt(DV_VOLUME, 0);
    }

    /***
     * 设置音量
     * */
    public void setVolume(int volume) {
        // Values outside 0..10 are replaced by 5 rather than clamped. For example, 12 and -1 both
        // store 5, while 0 and 10 are kept. restoreDefaultValue writes 0 directly without going
        // through this check.
        if (volume > 10 || volume < 0) volume = 5;
        mEditor.putInt(DV_VOLUME, volume);
        mEditor.commit();
    }

    /***
     * 获取SD卡空间
     * */
    public int getSDCardSpace() {
        return mPreference.getInt(DV_SDCARD_SPACE, 0);
    }

    /***
     * 设置SD卡空间
     * */
    public void setSDCardSpace(String space) {
        // Integer.parseInt throws NumberFormatException for null, empty or non-numeric text such
        // as "12.5", or for values beyond int range. The exception stops the put from running, so
        // the previous value stays.
        mEditor.putInt(DV_SDCARD_SPACE, Integer.parseInt(space));
        mEditor.commit();
    }

    /***
     * 获取SD卡剩余空间
     * */
    public int getSDCardFree() {
        return mPreference.getInt(DV_SDCARD_FREE, 0);
    }

    /***
     * 设置SD卡剩余空间
     * */
    public void setSDCardFree(String free) {
        // Same parsing rule as setSDCardSpace: the text must be a plain integer. For example,
        // "2048" stores 2048, while " 2048" with a leading space throws.
        mEditor.putInt(DV_SDCARD_FREE, Integer.parseInt(free));
        mEditor.commit();
    }

    /***
     * 获取SD卡写速度
     * */
    public int getSDCardWrite() {
        return mPreference.getInt(DV_SDCARD_WRITE, 0);
    }

    /***
     * 设置SD卡写速度
     * */
    public void setSDCardWrite(String write) {
        mEditor.putInt(DV_SDCARD_WRITE, Integer.parseInt(write));
        mEditor.commit();
    }

    /***
     * 获取SD卡写寿命
     * */
    public int getSDCardLifeTime() {
        return mPreference.getInt(DV_SDCARD_LIFETIME, 0);
    }

    /***
     * 设置SD卡写寿命
     * */
    public void setSDCardLifeTime(String lifetime) {
        mEditor.putInt(DV_SDCARD_LIFETIME, Integer.parseInt(lifetime));
        mEditor.commit();
    }

    /***
     * 获取设备时间
     * */
    public String getSetTime() {
        // An empty string means no time has been saved yet.
        return mPreference.getString(DV_SETTIME, "");
    }

    /***
     * 设置设备时间
     * */
    public void setSetTime(String date) {
        mEditor.putString(DV_SETTIME, date);
        mEditor.commit();
    }

    /***
     * 获取软件版本
     * */
    public String getVersion() {
        return mPreference.getString(DV_VERSION, "");
    }

    /***
     * 设置软件版本
     * */
    public void setVersion(String version) {
        mEditor.putString(DV_VERSION, version);
        mEditor.commit();
    }

    /***
     * 获取设备IP
     * */
    public String getDevIp() {
        return mPreference.getString(DV_DEV_IP, "");
    }

    /***
     * 设置设备IP
     * */
    public void setDevIp(String ip) {
        mEditor.putString(DV_DEV_IP, ip);
        mEditor.commit();
    }

    /***
     * 获取最新下载的照片名称
     * */
    public String getDownLoadNewPicFile() {
        // The value is stored under a lowercase key, not a DV_ prefixed one.
        return mPreference.getString(DV_DOWNLOAD_NEW_PIC_FILE, "");
    }

    /***
     * 设置最新下载的照片名称
     * */
    public void setDownLoadNewPicFile(String file) {
        mEditor.putString(DV_DOWNLOAD_NEW_PIC_FILE, file);
        mEditor.commit();
    }

    /***
     * 获取最新下载的视频名称
     * */
    public String getDownLoadNewVidFile() {
        return mPreference.getString(DV_DOWNLOAD_NEW_DIV_FILE, "");
    }

    /***
     * 设置最新下载的视频名称
     * */
    public void setDownLoadNewVidFile(String file) {
        mEditor.putString(DV_DOWNLOAD_NEW_DIV_FILE, file);
        mEditor.commit();
    }


    /***
     * 获取CVBS状态
     * */
    public int getCVBSState() {
        return mPreference.getInt(DV_DEV_CVBS, 0);
    }

    /***
     * 配置CVBS状态
     * */
    public void setCVBSState(int state) {
        mEditor.putInt(DV_DEV_CVBS, state);
        mEditor.commit();
    }

    /***
     * 获取频率
     * */
    public int getDevFrequency() {
        return mPreference.getInt(DV_DEV_FREQUENCY, 0);
    }

    /***
     * 配置频率
     * */
    public void setDevFrequency(int fr) {
        mEditor.putInt(DV_DEV_FREQUENCY, fr);
        mEditor.commit();
    }

    /***
     * Mac address configuring
     * */
    public void setMacAddress(String macAddress) {
        mEditor.putString(DV_DEV_MAC_ADDRESS, macAddress);
        mEditor.commit();

    }

    /***
     * 获取Mac address
     * */
    public String getMacAddress() {
        return mPreference.getString(DV_DEV_MAC_ADDRESS, "");
    }

    /***
     * 配置Mac是否存在异常
     * */
    public void setMacAbnormal(Boolean isAbnormal) {
        // A null Boolean throws NullPointerException when it is unboxed for putBoolean.
        mEditor.putBoolean(DV_DEV_MAC_ABNORMAL, isAbnormal);
        mEditor.commit();
    }

    /***
     * 获取Mac状态
     * */
    public boolean getMacAbnormal() {
        // Defaults to true, so a device whose MAC state was never saved reads as abnormal;
        // restoreDefaultValue writes the same true.
        return mPreference.getBoolean(DV_DEV_MAC_ABNORMAL, true);
    }

    /***
     *获取SD卡空间分配
     * */
    public String getSDCardDistribution() {
        return mPreference.getString(DV_DEV_SPACE_DISTRIBUTION, "");
    }

    /***
     *设置SD卡空间分配
     * */
    public void setSDCardDistribution(String distribution) {
        mEditor.putString(DV_DEV_SPACE_DISTRIBUTION, distribution);
        mEditor.commit();
    }


    /***
     * 获取WiFi密码
     * */
    public String getWiFiPwd() {
        return mPreference.getString(DV_WIFI_PWD, "");
    }

    /***
     *设置WiFi密码
     * */
    public void setWiFiPwd(String pwd) {
        mEditor.putString(DV_WIFI_PWD, pwd);
        mEditor.commit();
    }


    /***
     *  停车监控开关
     * */
    public void setParkingMonitor(int state) {
        mEditor.putInt(DV_PARKING_MONITOR, state);
        mEditor.commit();
    }

    /***
     *  获取停车监控开关
     * */
    public int getParkingMonitor() {
        // Returns 0 when unset; restoreDefaultValue does not reset this key.
        return mPreference.getInt(DV_PARKING_MONITOR, 0);
    }


    /***
     * 恢复默认设置
     * */
    public void restoreDefaultValue() {
        // All puts land in the shared editor and are written by the single commit at the end, so
        // the reset is applied as one batch. The keys for CVBS state, version, WiFi password and
        // parking monitor are not written here and keep their stored values.
        mEditor.putInt(DV_RESOLUTION, 0);
        mEditor.putInt(DV_VIDEO, 0);
        mEditor.putInt(DV_VIDEO_TIME, 0);
        mEditor.putInt(DV_OSD, 0);
        mEditor.putInt(DV_RECORDING, 0);
        mEditor.putInt(DV_GSENSOR, 0);
        mEditor.putInt(DV_VOLUME, 0);
        mEditor.putInt(DV_SDCARD_SPACE, 0);
        mEditor.putInt(DV_SDCARD_FREE, 0);
        mEditor.putInt(DV_SDCARD_WRITE, 0);
        mEditor.putInt(DV_SDCARD_LIFETIME, 0);
        mEditor.putString(DV_SETTIME, "");
        mEditor.putString(DV_DEV_IP, "");
        mEditor.putString(DV_DOWNLOAD_NEW_PIC_FILE, "");
        mEditor.putString(DV_DOWNLOAD_NEW_DIV_FILE, "");
        mEditor.putInt(DV_DEV_FREQUENCY, 0);
        mEditor.putString(DV_DEV_MAC_ADDRESS, "");
        // The MAC flag resets to true to match the getter's fallback, while the other resets use 0
        // or an empty string.
        mEditor.putBoolean(DV_DEV_MAC_ABNORMAL, true);
        mEditor.putString(DV_DEV_SPACE_DISTRIBUTION, "");
        mEditor.commit();
    }


}
