/*
 * Covers the Link page and the device screen: finding and connecting patches by scan or QR code,
 * the live temperature and battery, a dropped connection, and logging out. Patch objects act as
 * nearby BLE devices that can advertise, connect, drop and send readings; QrCamera feeds a decoded
 * string to ScanActivity. Each test starts from a saved user so LaunchActivity lands on the Link
 * page, then opens the device screen and answers its location request through
 * host.answerPermissions. The firmware check is switched off by default in bluetooth, and is
 * turned on only in the tests that need it. store and the base class's savedUser write the rows an
 * earlier session would have left.
 */
package com.pridenor.temperature;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.clj.fastble.BleManager;
import com.clj.fastble.data.BleScanState;
import com.pridenor.temperature.Application.IApplication;
import com.pridenor.temperature.Controller.Link.LinkActivity;
import com.pridenor.temperature.Controller.Link.Scan.ScanActivity;
import com.pridenor.temperature.Controller.Link.SearchDevice.SearchDeviceActivity;
import com.pridenor.temperature.Controller.Link.SearchDevice.TempMonitoring.Setting.SettingActivity;
import com.pridenor.temperature.Controller.Login.LoginActivity;
import com.pridenor.temperature.Utils.DBUtils.DBUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import standin.camera.QrCamera;
import standin.patch.Patch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Link page, scanning and connecting a patch, connecting by QR code, the live
 * temperature and battery, and what the device screen does when the patch drops.
 */
public class LinkDeviceTest extends AppTest {

    private static final String LOCATION = Manifest.permission.ACCESS_COARSE_LOCATION;
    private static final String PHONE = "13800000004";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void bluetooth() {
        // With no firmware on the server, a version check that does run cannot offer an upgrade.
        server.setFirmware(null, null);
        // Robolectric's MediaPlayer plays only sources it is told about: here, every tone.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @Test
    public void linkPageReconnectsStoredPatchThenShowsStepsAndSearches() {
        Patch patch = new Patch("Pridenor-HT", "C4:7F:51:00:12:34", "V1.0");
        // A patch linked before, stored by its mac without colons, makes the start open the device
        // screen and reconnect to it.
        store("ConnectedPeripheral", "mac", "C47F51001234");
        start();
        SearchDeviceActivity device = host.waitFor(SearchDeviceActivity.class, 15000);
        // The reconnect waits for location to be granted, so it has to be answered before the
        // connection can happen.
        answer(LOCATION, true);
        host.until(patch::connected, 3000);
        assertEquals("已连接", text(device, R.id.statustv));
        // The shown name is the device name plus the last four hex digits of its mac, 1234 here.
        assertEquals("Pridenor-HT 1234", text(device, R.id.deviceNametv));

        host.back();
        LinkActivity link = (LinkActivity) host.top();
        ListView steps = link.findViewById(R.id.listView);
        // The Link page lists three steps; only the first and the third are checked by label.
        assertEquals(3, steps.getAdapter().getCount());
        assertEquals("第一步", row(steps, 0));
        assertEquals("第三步", row(steps, 2));
        link.findViewById(R.id.searchb).performClick();
        host.pump();
        assertTrue(host.top() instanceof SearchDeviceActivity);
        // Location was granted for the reconnect, so the search starts at once.
        assertEquals(BleScanState.STATE_SCANNING, BleManager.getInstance().getScanSate());
    }

    /**
     * Scan results are expected strongest first: -45 dBm before -80 dBm.
     */
    @Test
    public void searchListsNamedPatchesStrongestFirstAndTapConnects() {
        Patch far = new Patch("Pridenor-HT", "C4:7F:51:00:AA:01", "V1.0");
        far.advertise(-80);
        Patch near = new Patch("Pridenor-HT", "C4:7F:51:00:BB:02", "V1.0");
        near.advertise(-45);
        SearchDeviceActivity device = search(linkPage());
        ListView list = device.findViewById(R.id.listView);
        assertEquals(2, list.getAdapter().getCount());
        // A list row shows the name with the full mac, colons removed.
        assertEquals("Pridenor-HT C47F5100BB02", row(list, 0));
        assertEquals("Pridenor-HT C47F5100AA01", row(list, 1));
        tap(list, 0);
        host.until(near::connected, 3000);
        assertEquals("已连接", text(device, R.id.statustv));
        assertEquals("Pridenor-HT BB02", text(device, R.id.deviceNametv));
        // Tapping one row must connect only that patch.
        assertFalse(far.connected());
    }

    @Test
    public void searchIsRefusedWithoutLocationOrWithBluetoothOff() {
        Patch patch = new Patch("Pridenor-HT", "C4:7F:51:00:12:34", "V1.0");
        patch.advertise(-50);
        LinkActivity link = linkPage();
        link.findViewById(R.id.searchb).performClick();
        host.pump();
        // Refusing location must end the search with the location toast and an empty list.
        answer(LOCATION, false);
        assertEquals("请先开启定位权限！", ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((ListView) host.top().findViewById(R.id.listView)).getAdapter().getCount());

        host.back();
        // Turns the Bluetooth adapter off for the second search.
        shadowOf(patch.adapter).setEnabled(false);
        SearchDeviceActivity device = search(link);
        assertEquals("蓝牙未开启", ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((ListView) device.findViewById(R.id.listView)).getAdapter().getCount());
        // With Bluetooth off, no scan is started.
        assertEquals(BleScanState.STATE_IDLE, BleManager.getInstance().getScanSate());
    }

    @Test
    public void qrCodeFromLinkPageConnectsToItsPatch() {
        Patch patch = new Patch("Pridenor-HT", "C4:7F:51:00:12:34", "V1.0");
        LinkActivity link = linkPage();
        link.findViewById(R.id.scanRel).performClick();
        host.pump();
        answer(Manifest.permission.CAMERA, true);
        ScanActivity scan = (ScanActivity) host.top();
        // A null result, as when nothing was decoded, must leave the scanner open.
        QrCamera.show(scan, null);
        host.pump();
        assertSame(scan, host.top());
        QrCamera.show(scan, "C47F51001234");
        // A matching mac closes the scanner and opens the device screen for that patch.
        host.pump();
        SearchDeviceActivity device = (SearchDeviceActivity) host.top();
        answer(LOCATION, true);
        host.until(patch::connected, 3000);
        assertEquals("已连接", text(device, R.id.statustv));
        assertEquals("Pridenor-HT 1234", text(device, R.id.deviceNametv));
    }

    @Test
    public void qrFromDeviceScreenIgnoresBackAndWrongCodesAndConnectsToARightOne() {
        Patch patch = new Patch("Pridenor-HT", "C4:7F:51:00:12:34", "V1.0");
        SearchDeviceActivity device = search(linkPage());
        device.findViewById(R.id.scanRel).performClick();
        host.pump();
        answer(Manifest.permission.CAMERA, true);
        assertTrue(host.top() instanceof ScanActivity);
        // Backing out of the scanner returns to the same device screen without changing it.
        host.back();
        assertSame(device, host.top());

        device.findViewById(R.id.scanRel).performClick();
        host.pump();
        // One hex digit short of the patch's mac, so the code cannot be matched and nothing
        // connects.
        QrCamera.show((ScanActivity) host.top(), "C47F5100123");
        host.pump();
        assertSame(device, host.top());
        assertEquals("无法匹配", ShadowToast.getTextOfLatestToast());
        assertEquals(0, patch.connections());

        device.findViewById(R.id.scanRel).performClick();
        host.pump();
        QrCamera.show((ScanActivity) host.top(), "C47F51001234");
        host.pump();
        host.until(patch::connected, 3000);
        assertEquals("已连接", text(device, R.id.statustv));
    }

    @Test
    public void liveTemperatureAndBatteryAfterTheDaysFirmwareCheck() {
        // Same version as the patch, so the check passes with the up-to-date toast and no offer.
        server.setFirmware("V1.0", new byte[32]);
        Patch patch = new Patch("Pridenor-HT", "C4:7F:51:00:12:34", "V1.0");
        SearchDeviceActivity device = connect(patch);
        assertTrue(ShadowToast.showedToast("已是最新版本"));
        patch.sendTemperature(37.08);
        patch.sendBattery(85);
        host.pump();
        // 37.08 is shown rounded to one decimal place, 37.1°C, and the thermometer picture is the
        // one for 37.1.
        assertEquals("37.1°C", text(device, R.id.currTemptv));
        assertEquals(R.drawable.cyan371, image(device));
        assertEquals("85%", text(device, R.id.batteryPercentagetv));
    }

    @Test
    public void laterConnectionOfTheDayGoesStraightToReadingsWhichAreRangeChecked() {
        // Today's check is done (as the code records it), and a new check would fail: no firmware.
        store("FirmwareUpgrade", "date", new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
        Patch patch = new Patch("Pridenor-HT", "C4:7F:51:00:12:34", "V1.0");
        SearchDeviceActivity device = connect(patch);
        assertFalse(ShadowToast.showedToast("检查更新失败"));
        reading(patch, 36.0);
        assertEquals("36.0°C", text(device, R.id.currTemptv));
        assertEquals(R.drawable.cyan360, image(device));
        // 50.1 and -20.1 are outside the accepted range, so the screen keeps 36.0.
        reading(patch, 50.1);
        reading(patch, -20.1);
        assertEquals("36.0°C", text(device, R.id.currTemptv));
        reading(patch, 33.9);
        // Readings from 34.0 to 40.0 get their own picture; 33.9 falls back to the default
        // picture.
        assertEquals(R.drawable.cyan111, image(device));
        reading(patch, 34.0);
        assertEquals(R.drawable.cyan340, image(device));
        reading(patch, 40.0);
        assertEquals(R.drawable.cyan400, image(device));
        reading(patch, 50.0);
        assertEquals("50.0°C", text(device, R.id.currTemptv));
        // 50.0 is still accepted and shown, with the out-of-scale picture.
        assertEquals(R.drawable.cyan999, image(device));
        patch.sendBattery(120);
        host.pump();
        // A battery level above 100 is shown as 100%.
        assertEquals("100%", text(device, R.id.batteryPercentagetv));
    }

    @Test
    public void droppedPatchShowsDisconnectedPlaysToneAndIsReconnected() {
        server.setFirmware("V1.0", new byte[32]);
        Patch patch = new Patch("Pridenor-HT", "C4:7F:51:00:12:34", "V1.0");
        SearchDeviceActivity device = connect(patch);
        reading(patch, 36.5);
        patch.sendBattery(80);
        // Starts recording the status text before the drop, so the list holds only what the drop
        // and reconnect changed.
        List<String> statuses = shown(device, R.id.statustv);
        patch.drop();
        // A second connection shows the patch was reconnected without any user action.
        host.until(() -> patch.connections() == 2 && patch.connected(), 3000);
        // The screen showed the drop, then the reconnect (disconnectFrom 0) brought the patch back.
        assertEquals(Arrays.asList("未连接", "已连接"), statuses);
        assertEquals(app.getString(R.string.default_text), text(device, R.id.currTemptv));
        assertEquals(app.getString(R.string.default_text), text(device, R.id.batteryPercentagetv));
        // After the drop, temperature and battery go back to the default text and the thermometer
        // to its default picture.
        assertEquals(R.drawable.cyan111, image(device));
        MediaPlayer tone = ((IApplication) app).mediaPlayer;
        assertTrue(tone.isPlaying());
        // The tone is played once, not looped.
        assertFalse(tone.isLooping());
    }

    @Test
    public void disconnectFromSwitchRescansFromScanButtonReopensScannerFromLogoutLogsOut() {
        Patch patch = new Patch("Pridenor-HT", "C4:7F:51:00:12:34", "V1.0");
        patch.advertise(-50);
        SearchDeviceActivity device = search(linkPage());
        ListView list = device.findViewById(R.id.listView);
        tap(list, 0);
        host.until(patch::connected, 3000);

        // Disconnecting from switchtv starts a new scan, and the same patch is listed again
        // without a new connection.
        device.findViewById(R.id.switchtv).performClick();
        host.pump();
        assertFalse(patch.connected());
        assertEquals("未连接", text(device, R.id.statustv));
        assertEquals(BleScanState.STATE_SCANNING, BleManager.getInstance().getScanSate());
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(1, patch.connections());

        tap(list, 0);
        host.until(patch::connected, 3000);
        device.findViewById(R.id.scanRel).performClick();
        host.pump();
        answer(Manifest.permission.CAMERA, true);
        assertTrue(host.top() instanceof ScanActivity);
        // Opening the scanner from the device screen disconnects the current patch.
        assertFalse(patch.connected());
        QrCamera.show((ScanActivity) host.top(), "C47F51001234");
        host.pump();
        host.until(patch::connected, 3000);

        device.findViewById(R.id.settingRel).performClick();
        host.pump();
        ((SettingActivity) host.top()).findViewById(R.id.switchb).performClick();
        host.pump();
        host.waitFor(LoginActivity.class, 3000);
        host.run(200);
        assertFalse(patch.connected());
        // Three connections in all: the first tap, the second tap, and the QR code; the logout
        // leaves the patch disconnected.
        assertEquals(3, patch.connections());
    }

    private void start() {
        savedUser(PHONE, "secret4");
        host.launch("com.pridenor.temperature.Controller.LaunchActivity");
    }

    private LinkActivity linkPage() {
        start();
        return host.waitFor(LinkActivity.class, 15000);
    }

    /** A row in one of the app's tables, as an earlier session would have left it. */
    private void store(String table, String column, String value) {
        ContentValues values = new ContentValues();
        values.put("phone_number", PHONE);
        values.put(column, value);
        if (table.equals("ConnectedPeripheral")) {
            values.put("sorted_key", System.currentTimeMillis() / 1000);
            values.put("uuid", "");
        }
        DBUtils.getSharedInstance().insert(table, null, values);
    }

    /** The search button on the Link page, with the location permission granted. */
    private SearchDeviceActivity search(LinkActivity link) {
        link.findViewById(R.id.searchb).performClick();
        host.pump();
        SearchDeviceActivity device = (SearchDeviceActivity) host.top();
        // The device screen asks for location as it opens, so the answer comes after it is on top.
        answer(LOCATION, true);
        return device;
    }

    /** Finds and taps the patch, and waits until the screen has turned its readings on. */
    private SearchDeviceActivity connect(final Patch patch) {
        patch.advertise(-50);
        SearchDeviceActivity device = search(linkPage());
        tap((ListView) device.findViewById(R.id.listView), 0);
        // Waits for both notifications, measurement and battery, to be on; readings sent earlier
        // than that could be lost.
        host.until(() -> patch.subscribed(Patch.MEASUREMENT) && patch.subscribed(Patch.BATTERY), 10000);
        return device;
    }

    private void reading(Patch patch, double celsius) {
        patch.sendTemperature(celsius);
        host.pump();
    }

    /** The user answers the system's permission dialog, which asked for permission. */
    private void answer(String permission, boolean grant) {
        // The dialog must have asked for exactly this one permission.
        assertEquals(Arrays.asList(permission), Arrays.asList(host.answerPermissions(grant)));
    }

    private void tap(ListView list, int position) {
        // Builds the row's view and clicks it the way a tap would, passing the position as the id
        // as well.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        host.pump();
    }

    private String row(ListView list, int position) {
        // Reads the title text of the row built for that position.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.titletv)).getText().toString();
    }


    private static int image(Activity activity) {
        // The list rows have an imageV too: the thermometer is the one in the monitoring panel.
        View panel = activity.findViewById(R.id.tempMonitoringRel);
        // Compares by the drawable's resource id, so a test can check it against R.drawable
        // constants.
        return shadowOf(((ImageView) panel.findViewById(R.id.imageV)).getDrawable()).getCreatedFromResId();
    }

}
