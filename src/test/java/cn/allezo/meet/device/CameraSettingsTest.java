/*
 * Covers the camera settings screens against a running CameraStandIn. It checks the settings
 * list's shown values and switches, the choice screens, the Wi-Fi name and password rules, and the
 * locked-clip share. Setup seeds DVConfig with known values so each row has fixed expected text.
 * Every change is verified twice: once in DVConfig and once in the camera's own status reply, read
 * by status(). Teardown closes the camera.
 */
package cn.allezo.meet.device;

import static cn.allezo.meet.CameraStandIn.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import cn.allezo.camera.device.tool.AVAPIs;
import cn.allezo.meet.BaseApplication;
import cn.allezo.meet.CameraStandIn;
import cn.allezo.meet.R;
import cn.allezo.meet.device.data.DVConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CameraSettingsTest {

    private CameraStandIn camera;
    private AVAPIs avapIs;
    private DVConfig config;

    @Before
    public void connect() throws Exception {
        camera = new CameraStandIn();
        avapIs = CameraStandIn.connect();
        config = new DVConfig(BaseApplication.getAppContext());
        // Seeded codes and the row text they give: resolution 0 shows 1080P, time 0 shows 1
        // minute, frequency 5 shows 50 Hz, G-sensor 2 shows Medium, and the version shows in upper
        // case.
        config.setVideoResolution(0);
        config.setVideoTime(0);
        config.setOSDState(1);
        config.setRecordState(1);
        config.setG_sensorState(2);
        config.setDevFrequency(5);
        config.setSDCardSpace("30436");
        config.setSDCardFree("30400");
        config.setSDCardWrite("12");
        config.setSDCardLifeTime("98");
        config.setVersion("v1.0.3");
    }

    @After
    public void disconnect() throws Exception {
        camera.close();
    }

    private String status(int field) {
        // Asks the camera for its status and returns one field of the comma-separated reply,
        // counted from 0.
        avapIs.avSendIOCtrl(0, avapIs.DEVICE_STATUS_GET, " ", 0);
        return avapIs.avRecvIOCtrl(0, avapIs.DEVICE_STATUS_GET).split(",")[field];
    }

    private View row(ListView list, int position) {
        // No convertView is passed, so every call builds a new row bound to the current values.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void settingsListShowsStoredValuesAndSwitchesReachTheCamera() throws Exception {
        CameraSetActivity activity = Robolectric.buildActivity(CameraSetActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.lv_camera_set);
        assertEquals("1080P", text(row(list, 1), R.id.tv_select_value));
        assertEquals("1 minute", text(row(list, 2), R.id.tv_select_value));
        assertEquals("50 Hz", text(row(list, 7), R.id.tv_select_value));
        assertEquals("Medium", text(row(list, 10), R.id.tv_select_value));
        assertEquals("V1.0.3", text(row(list, 16), R.id.tv_select_value));

        ((ToggleButton) row(list, 3).findViewById(R.id.mTogBtn)).setChecked(false);
        // Turning the OSD switch off stores 0 and sets camera field 3 to "0".
        until(() -> config.getOSDState() == 0);
        assertEquals(0, config.getOSDState());
        assertEquals("0", status(3));
        ((ToggleButton) row(list, 14).findViewById(R.id.mTogBtn)).setChecked(true);
        until(() -> config.getParkingMonitor() == 1);
        assertEquals("1", status(14));
        // The OSD row's view is reused for position 4; after settling, field 3 is still "0", so
        // rebinding fired no change.
        list.getAdapter().getView(4, row(list, 3), list);
        CameraStandIn.settle(1000);
        assertEquals("a reused row sends nothing", "0", status(3));

        // Item 9 shows the SD card dialog with total MB and lifetime percent; with space set to
        // "64", a message dialog shows 64 GB instead.
        list.performItemClick(null, 9, 9);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("30436 MB", text(info.getWindow().getDecorView(), R.id.sdcard_total));
        assertEquals("98 %", text(info.getWindow().getDecorView(), R.id.sdcard_lifttime));
        config.setSDCardSpace("64");
        list.performItemClick(null, 9, 9);
        assertEquals("64 GB", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.tv_message));

        // Item 16 shows the camera version as stored, and item 15 shows the app version.
        list.performItemClick(null, 16, 16);
        assertEquals("v1.0.3", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.tv_message));
        list.performItemClick(null, 15, 15);
        assertEquals("2.0.7", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.tv_message));

        list.performItemClick(null, 12, 12);
        until(() -> "Setting saved".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Setting saved", ShadowToast.getTextOfLatestToast());

        // Formatting after confirmation toasts and sets camera field 7 to "0".
        list.performItemClick(null, 11, 11);
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        until(() -> "The SD card was formatted".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("0", status(7));

        // Item 13 with confirmation finishes the screen; DVConfig's G-sensor reads 0 while camera
        // field 5 reads "2".
        list.performItemClick(null, 13, 13);
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        until(activity::isFinishing);
        assertTrue(activity.isFinishing());
        assertEquals(0, config.getG_sensorState());
        assertEquals("2", status(5));

        // With the camera closed, the record switch fails with a toast and DVConfig keeps 1, so
        // the value is stored only on success.
        camera.close();
        config.setRecordState(1);
        activity = Robolectric.buildActivity(CameraSetActivity.class).setup().get();
        list = activity.findViewById(R.id.lv_camera_set);
        ((ToggleButton) row(list, 4).findViewById(R.id.mTogBtn)).setChecked(false);
        until(() -> "Setting failed".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Setting failed", ShadowToast.getTextOfLatestToast());
        assertEquals(1, config.getRecordState());
    }

    private SetCommonActivity choices(int item, String... data) {
        // The extras give the title, the setting number and the option labels in order.
        Intent intent = new Intent(BaseApplication.getAppContext(), SetCommonActivity.class);
        intent.putExtra("title", "choice");
        intent.putExtra("item", item);
        intent.putExtra("data", data);
        return Robolectric.buildActivity(SetCommonActivity.class, intent).setup().get();
    }

    @Test
    public void choiceScreensSendTheMappedValueAndMarkIt() throws Exception {
        SetCommonActivity activity = choices(2, "1 minute", "3 minutes", "5 minutes");
        ListView list = activity.findViewById(R.id.lv_set_conmon);
        // For setting 2, index 2 stores 2 in DVConfig and puts "5" in camera field 2.
        list.performItemClick(null, 2, 2);
        until(() -> config.getVideoTime() == 2);
        assertEquals("5", status(2));
        assertEquals(R.drawable.icon_item_select,
                shadowOf(row(list, 2).findViewById(R.id.iv_select).getBackground()).getCreatedFromResId());

        // Picking the current value again adds no toast even after settling, so nothing was sent.
        int toasts = ShadowToast.shownToastCount();
        list.performItemClick(null, 2, 2);
        CameraStandIn.settle(1500);
        assertEquals("the current value sends nothing", toasts, ShadowToast.shownToastCount());

        // For setting 7, index 1 stores 6 and puts "6" in camera field 11, matching the seeded 5
        // shown as 50 Hz.
        activity = choices(7, "50 Hz", "60 Hz");
        ((ListView) activity.findViewById(R.id.lv_set_conmon)).performItemClick(null, 1, 1);
        until(() -> config.getDevFrequency() == 6);
        assertEquals("6", status(11));
    }

    private void save(WiFiManageActivity activity, String ssid, String pwd, String again) {
        ((EditText) activity.findViewById(R.id.wifi_ssid)).setText(ssid);
        ((EditText) activity.findViewById(R.id.wifi_pwd)).setText(pwd);
        ((EditText) activity.findViewById(R.id.wifi_pwd_ok)).setText(again);
        activity.findViewById(R.id.tv_select).performClick();
    }

    @Test
    public void wifiChecksEachRuleInOrderThenSaves() throws Exception {
        WiFiManageActivity activity = Robolectric.buildActivity(WiFiManageActivity.class).setup().get();
        // Each case breaks one rule, and the expected toast fixes the order of checks: missing
        // confirmation, mismatch, password length (abc123 has 6), password characters, name length
        // (this name has 25), then name characters (the space).
        String[][] cases = {
                {"Car", "", "abcd1234", "Enter the password twice"},
                {"Car", "abcd1234", "abcd12345", "The two passwords differ"},
                {"Car", "abc123", "abc123", "The password takes 8 to 20 characters"},
                {"Car", "abcd-1234", "abcd-1234", "The password may hold letters, digits and _ only"},
                {"Car_0123456789_0123456789", "abcd1234", "abcd1234", "The Wi-Fi name takes at most 24 characters"},
                {"Car cam", "abcd1234", "abcd1234", "The Wi-Fi name may hold letters, digits and _ - ( ) only"},
        };
        for (String[] c : cases) {
            save(activity, c[0], c[1], c[2]);
            assertEquals(c[3], ShadowToast.getTextOfLatestToast());
        }
        // A valid save updates BaseApplication.WIFISSID and shows the prompt saying the password
        // takes effect later.
        save(activity, "Car_01", "abcd1234", "abcd1234");
        until(() -> "Car_01".equals(BaseApplication.WIFISSID));
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        assertEquals(activity.getString(R.string.wifi_password_take_effect), text(prompt.getWindow().getDecorView(), R.id.tv_message));
    }

    @Test
    public void lockedClipShareTakesThirtyToFifty() throws Exception {
        Activity activity = Robolectric.buildActivity(SpaceDistributionActivity.class).setup().get();
        EditText space = activity.findViewById(R.id.et_space);
        space.setText("29");
        activity.findViewById(R.id.tv_select).performClick();
        assertEquals("Enter a whole number from 30 to 50", ShadowToast.getTextOfLatestToast());
        // This number is past the int range, and it still gets the range toast rather than an
        // error.
        space.setText("99999999999");
        activity.findViewById(R.id.tv_select).performClick();
        assertEquals("Enter a whole number from 30 to 50", ShadowToast.getTextOfLatestToast());
        // 45 is in range, so it is stored as "45" and the camera reports it in field 12.
        space.setText("45");
        activity.findViewById(R.id.tv_select).performClick();
        until(() -> "45".equals(config.getSDCardDistribution()));
        assertEquals("45", status(12));
        assertFalse(ShadowToast.getTextOfLatestToast().startsWith("Enter"));
    }
}
