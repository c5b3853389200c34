/*
 * Drives the app from launch to the device screen with a Patch sending temperatures and battery
 * levels, then checks what it uploads to /status, draws in the line chart, lists in the records
 * popup, and how it raises the warning screen and plays tones. Rows the app must read at start-up
 * (tones, earlier uploads) are inserted before readings() launches it. Time rules such as the
 * upload minute, the snooze and the low-battery quiet period are tested through ago(), which moves
 * a stored "pre" timestamp back instead of waiting. Only /status requests made after setUp count,
 * through the statuses snapshot.
 */
package com.pridenor.temperature;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.pridenor.temperature.Application.IApplication;
import com.pridenor.temperature.Controller.Link.SearchDevice.SearchDeviceActivity;
import com.pridenor.temperature.Controller.Link.SearchDevice.TempMonitoring.Records.RecordsPopupItemData;
import com.pridenor.temperature.Controller.Link.SearchDevice.TempMonitoring.TempWarning.TempWarningActivity;
import com.pridenor.temperature.Utils.DBUtils.DBUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import standin.patch.Patch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The device screen's status uploads and chart, records popup, high-temperature warning, threshold, low battery. */
public class RecordsAlarmsTest extends AppTest {

    /**
     * Owner of the saved user and the phone_number key of the per-user rows these tests insert,
     * update and expect in uploads.
     */
    private static final String PHONE = "13800000005";
    private final IApplication app = (IApplication) RuntimeEnvironment.getApplication();
    private Patch patch;
    private SearchDeviceActivity screen;
    /**
     * Number of /status requests the server had already recorded when the test began; uploads()
     * skips that many.
     */
    private int statuses;

    @Before
    public void patchNearby() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // Gives every media source a 1000 ms duration and no preparation delay, so tones can be
        // prepared and played in the test.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        patch = new Patch("Pridenor-HT", "AA:BB:CC:DD:EE:05", "V1.0");
        // Taken after the server may hold requests from earlier tests, so each test sees only its
        // own uploads.
        statuses = server.received("/status").size();
    }

    /** From the start to the device screen with readings on: the patch linked before, today's firmware check done. */
    private void readings() {
        savedUser(PHONE, "secret5");
        // The ConnectedPeripheral row makes the app treat the patch as linked before, so
        // readings() never goes through search; the mac is the patch address without colons.
        insert("ConnectedPeripheral", "sorted_key", System.currentTimeMillis() / 1000, "phone_number", PHONE, "uuid", "", "mac", "AABBCCDDEE05");
        // A firmware-check row dated today in yyyy-MM-dd lets the app switch the readings on
        // without checking the firmware again.
        insert("FirmwareUpgrade", "phone_number", PHONE, "date", new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
        host.launch("com.pridenor.temperature.Controller.LaunchActivity");
        screen = host.waitFor(SearchDeviceActivity.class, 15000);
        // Until both notifications are subscribed, sendTemperature and sendBattery would not reach
        // the app.
        host.until(() -> patch.subscribed(Patch.MEASUREMENT) && patch.subscribed(Patch.BATTERY), 10000);
    }


    /** As if the last time kept in table (upload, warning, low-battery tone) were seconds ago. */
    private static void ago(String table, long seconds) {
        ContentValues values = new ContentValues();
        // Epoch seconds, as the app stores them: ago(t, 61) puts the last event 61 s before now.
        values.put("pre", System.currentTimeMillis() / 1000 - seconds);
        // Expecting exactly one updated row makes the test fail here if the app has not written
        // its row for this user yet.
        assertEquals(1, DBUtils.getSharedInstance().update(table, values, "phone_number = ?", new String[]{PHONE}));
    }


    private static int records() {
        // Counts every RecordsBy row, including rows a test inserts itself.
        Cursor cursor = DBUtils.getSharedInstance().rawQuery("select * from RecordsBy", null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /** The popup's rows as status/sendingStatus/msg, sorted (rows of one second have no set order). */
    private static String rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            RecordsPopupItemData row = (RecordsPopupItemData) list.getAdapter().getItem(i);
            // Each entry ends with a space, so two rows join to "0/1/failed 1/0/success ".
            rows.add(row.status + "/" + row.sendingStatus + "/" + row.msg + " ");
        }
        java.util.Collections.sort(rows);
        return String.join("", rows);
    }

    private List<Map<String, Object>> uploads() {
        List<Map<String, Object>> all = server.received("/status");
        // Copied because subList is a view of the server's list, which keeps growing as the app
        // uploads.
        return new ArrayList<>(all.subList(statuses, all.size()));
    }

    private List<Map<String, Object>> alarms() {
        List<Map<String, Object>> alarms = new ArrayList<>();
        for (Map<String, Object> upload : uploads()) {
            // An upload counts as an alarm when it has the isAlarm key at all; its value is
            // checked by the caller.
            if (upload.containsKey("isAlarm")) {
                alarms.add(upload);
            }
        }
        return alarms;
    }

    private String text(int id) {
        // Reads from whichever activity is on top, so after a warning it reads the warning screen.
        return ((TextView) host.top().findViewById(id)).getText().toString();
    }

    /** The patch sends t and the app has taken it in (shown it). */
    private void reading(double t) {
        patch.sendTemperature(t);
        // Runs the app for 300 ms so the reading is shown, and uploaded if due, before the caller
        // checks.
        host.run(300);
    }

    private TempWarningActivity warning(double t) {
        patch.sendTemperature(t);
        // t + "°C" uses Java's double text, so 38.0 must show as "38.0°C", and text() reads the
        // warning screen now on top.
        TempWarningActivity warning = host.waitFor(TempWarningActivity.class, 5000);
        assertEquals(t + "°C", text(R.id.currTemptv));
        return warning;
    }

    private void noWarning(double t) {
        reading(t);
        // The device screen still being on top shows that no warning screen opened for t.
        assertTrue(host.top() instanceof SearchDeviceActivity);
    }

    /** Turns the popup's picker to value, as a turn of the wheel does, and confirms. */
    private void pick(int value) {
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        NumberPicker picker = popup.getContentView().findViewById(R.id.numberPicker);
        // setValueInternal with true fires the picker's value-change listener as a scroll would;
        // plain setValue does not notify.
        ReflectionHelpers.callInstanceMethod(picker, "setValueInternal",
                ClassParameter.from(int.class, value), ClassParameter.from(boolean.class, true));
        // Confirming must close the popup, which the assertion below checks.
        popup.getContentView().findViewById(R.id.configb).performClick();
        assertFalse(popup.isShowing());
    }

    @Test
    public void readingIsUploadedAndCharted() {
        readings();
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(31.25);
        fix.setLongitude(121.5);
        // A network fix is in place before the reading, so the upload carries these coordinates.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        patch.sendTemperature(36.8);
        host.until(() -> uploads().size() == 1, 5000);
        Map<String, Object> body = uploads().get(0);
        assertEquals(PHONE, body.get("phone"));
        assertEquals(36.8, ((Number) body.get("temperature")).doubleValue(), 0.001);
        assertEquals(31.25, ((Number) body.get("lat")).doubleValue(), 0.001);
        assertEquals(121.5, ((Number) body.get("lng")).doubleValue(), 0.001);
        // 19 characters is the length of a yyyy-MM-dd HH:mm:ss stamp, the form of the rows
        // inserted in the chart test.
        assertEquals(19, ((String) body.get("lastUpdateTime")).length());
        assertEquals("36.8°C", text(R.id.currTemptv));
        ILineDataSet set = ((LineChart) screen.findViewById(R.id.mLineChar)).getData().getDataSetByIndex(0);
        assertEquals(1, set.getEntryCount());
        assertEquals(36.8f, set.getEntryForIndex(0).getY(), 0.001f);
    }

    @Test
    public void chartShowsTheNewestFiveEvenlySpacedInItsColour() {
        // Five earlier uploads 600 s apart: i = 1 is 10 minutes old at 36.1, i = 5 is 50 minutes
        // old at 36.5.
        for (int i = 1; i <= 5; i++) {
            insert("UploadStatus", "sorted_key", System.currentTimeMillis() / 1000 - 600 * i, "phone_number", PHONE,
                    "last_update_time", "2020-01-01 08:0" + i + ":00", "lat", "0.0", "lng", "0.0", "temperature", 36 + i / 10.0);
        }
        readings();
        reading(37.3);
        ILineDataSet set = ((LineChart) screen.findViewById(R.id.mLineChar)).getData().getDataSetByIndex(0);
        assertEquals(5, set.getEntryCount());
        // The new 37.3 comes first, then the four newest stored readings 36.1 to 36.4; 36.5, the
        // oldest, falls out of the five.
        float[] ys = {37.3f, 36.1f, 36.2f, 36.3f, 36.4f};
        for (int i = 0; i < 5; i++) {
            // Points are 20 apart on x whatever their real times: 0, 20, 40, 60, 80.
            assertEquals(20f * i, set.getEntryForIndex(i).getX(), 0f);
            assertEquals(ys[i], set.getEntryForIndex(i).getY(), 0.001f);
        }
        assertEquals(0xFFEFEFF4, set.getColor());
    }

    @Test
    public void uploadsAreAMinuteApartAndAFailedOneIsSentAgain() {
        readings();
        // This one reading leaves two RecordsBy rows, one failed sending and one successful, as
        // the records test shows.
        server.failNext("/status");
        reading(36.5);
        host.until(() -> uploads().size() == 1, 5000);
        assertEquals(36.5, ((Number) uploads().get(0).get("temperature")).doubleValue(), 0.001);
        reading(36.6);
        // Within the same minute 36.6 is shown but not uploaded, so the count stays at one.
        host.run(500);
        assertEquals(1, uploads().size());
        // With the last upload moved 61 s back, the next reading is due for upload.
        ago("UploadStatusPre", 61);
        reading(36.7);
        host.until(() -> uploads().size() == 2, 5000);
        assertEquals(36.7, ((Number) uploads().get(1).get("temperature")).doubleValue(), 0.001);
    }

    @Test
    public void recordsPopupShowsTodaysSendingsAndTheirMessages() {
        readings();
        server.failNext("/status");
        reading(36.5);
        // Two rows for one reading: the failed sending and the successful one.
        host.until(() -> records() == 2, 5000);
        // A row whose trigger_time is not today; the popup must leave it out, so it shows only the
        // two rows above.
        insert("RecordsBy", "sorted_key", 1, "time", "08:00:00", "status", 0, "sending_status", 0, "trigger_time", "2020-01-01", "msg", "old");
        screen.findViewById(R.id.recordsRel).performClick();
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());
        ListView list = popup.findViewById(R.id.listView);
        assertEquals("0/1/failed 1/0/success ", rows(list));
        // While it is open, a new sending shows at once.
        ago("UploadStatusPre", 61);
        reading(36.6);
        host.until(() -> list.getAdapter().getCount() == 3, 5000);
        assertEquals("0/0/success 0/1/failed 1/0/success ", rows(list));
        // Tapping a row opens an alert holding that row's msg; it is compared with the adapter
        // item, since rows of one second have no set order.
        list.performItemClick(null, 1, 1);
        AlertDialog message = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(((RecordsPopupItemData) list.getAdapter().getItem(1)).msg, shadowOf(message).getMessage().toString());
        // closeb must dismiss the popup.
        popup.findViewById(R.id.closeb).performClick();
        assertFalse(popup.isShowing());
    }

    @Test
    public void highTemperatureWarnsWithTheChosenToneUntilSnoozed() {
        // The saved tone is read at start-up, so it is inserted before readings().
        insert("HighTempRingTone", "phone_number", PHONE, "display_name", "铃声二", "actual_name", "high_temp_ringt_tone_woman");
        readings();
        TempWarningActivity warning = warning(38.5);
        assertEquals(R.drawable.red385, shadowOf(((ImageView) warning.findViewById(R.id.imageV)).getDrawable()).getCreatedFromResId());
        // The alarm tone loops until the warning is snoozed or left.
        assertTrue(app.mediaPlayer.isPlaying() && app.mediaPlayer.isLooping());
        assertEquals(R.raw.high_temp_ring_tone_woman, shadowOf(app.mediaPlayer).getSourceResId());
        // The alarm upload carries isAlarm 1 and the warning's temperature.
        host.until(() -> !alarms().isEmpty(), 5000);
        Map<String, Object> alarm = alarms().get(0);
        assertEquals(1, ((Number) alarm.get("isAlarm")).intValue());
        assertEquals(38.5, ((Number) alarm.get("temperature")).doubleValue(), 0.001);
        // Snoozing returns to the device screen and releases the player, leaving mediaPlayer null.
        warning.findViewById(R.id.remindLaterb).performClick();
        host.waitFor(SearchDeviceActivity.class, 2000);
        assertNull(app.mediaPlayer);
        assertEquals("高温预警:今日高温1次,最高温度达38.5°C", text(R.id.highTemptv));
    }

    @Test
    public void warningComesBackOnlyAfterTheSnoozeInterval() {
        readings();
        // 37.9 stays under the default threshold, which the picker test shows is 38.0; 38.0 itself
        // warns, so the limit is inclusive.
        noWarning(37.9);
        warning(38.0).findViewById(R.id.remindLaterb).performClick();
        host.waitFor(SearchDeviceActivity.class, 2000);
        // Right after a snooze even 39.0 raises no warning.
        noWarning(39.0);
        // 16 s after the snooze start is enough for the default snooze, so 40.5 warns again.
        ago("RemindLaterPre", 16);
        TempWarningActivity warning = warning(40.5);
        assertEquals(R.drawable.red999, shadowOf(((ImageView) warning.findViewById(R.id.imageV)).getDrawable()).getCreatedFromResId());
        // The snooze picker: 5分钟.
        warning.findViewById(R.id.remindLatertv).performClick();
        // Value 2 selects five minutes, so the next 16 s gap is too short and only 301 s, just
        // past five minutes, lets 39.1 warn.
        pick(2);
        host.waitFor(SearchDeviceActivity.class, 2000);
        assertNull(app.mediaPlayer);
        assertTrue(ShadowToast.showedToast("设置成功"));
        // Two warnings today, 38.0 and 40.5, with 40.5 the highest.
        assertEquals("高温预警:今日高温2次,最高温度达40.5°C", text(R.id.highTemptv));
        ago("RemindLaterPre", 16);
        noWarning(39.0);
        ago("RemindLaterPre", 301);
        warning(39.1);
    }

    @Test
    public void warningInTheBackgroundWaitsForTheAppToComeBack() {
        readings();
        // With the app in the background the warning screen is not opened, but the looping tone
        // starts.
        host.home();
        reading(38.6);
        assertTrue(host.top() instanceof SearchDeviceActivity);
        assertTrue(app.mediaPlayer.isPlaying() && app.mediaPlayer.isLooping());
        // Back in front, the pending warning screen appears with the reading that caused it.
        host.reopen();
        host.waitFor(TempWarningActivity.class, 2000);
        assertEquals("38.6°C", text(R.id.currTemptv));
    }

    @Test
    public void thresholdIsSetWithThePicker() {
        readings();
        screen.findViewById(R.id.setb).performClick();
        NumberPicker picker = shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.numberPicker);
        // Displayed values are indexed from 1 while the picker's values start there, hence value -
        // 1.
        assertEquals("37.0°C", picker.getDisplayedValues()[picker.getMinValue() - 1]);
        assertEquals("40.0°C", picker.getDisplayedValues()[picker.getMaxValue() - 1]);
        assertEquals("38.0°C", picker.getDisplayedValues()[picker.getValue() - 1]);
        // Value 2 is the second choice; 37.4 then stays quiet and 37.5 warns, so the choice is
        // 37.5.
        pick(2);
        assertTrue(ShadowToast.showedToast("设置成功"));
        noWarning(37.4);
        warning(37.5);
    }

    @Test
    public void lowBatteryPlaysTheChosenToneAtMostOnceInFifteenMinutes() {
        insert("LowBatteryRingTone", "phone_number", PHONE, "display_name", "铃声三", "actual_name", "low_battery_ringt_tone_boy");
        readings();
        // 21% is shown but is not low enough for a tone.
        patch.sendBattery(21);
        host.run(300);
        assertEquals("21%", text(R.id.batteryPercentagetv));
        assertNull(app.mediaPlayer);
        patch.sendBattery(20);
        host.run(300);
        MediaPlayer tone = app.mediaPlayer;
        assertEquals(R.raw.low_battery_ring_tone_boy, shadowOf(tone).getSourceResId());
        // The low-battery tone plays once rather than looping.
        assertTrue(tone.isPlaying() && !tone.isLooping());
        patch.sendBattery(15);
        host.run(300);
        assertEquals("15%", text(R.id.batteryPercentagetv));
        // A second low reading within the quiet period keeps the same player, so no new tone
        // starts.
        assertSame(tone, app.mediaPlayer);
        ago("LowBatteryRingTonePre", 15 * 60);
        patch.sendBattery(15);
        host.run(300);
        // Fifteen minutes later a new player is made for the next low reading.
        assertTrue(tone != app.mediaPlayer);
        // Not over a high-temperature alarm's tone.
        warning(38.2);
        MediaPlayer alarm = app.mediaPlayer;
        ago("LowBatteryRingTonePre", 15 * 60);
        patch.sendBattery(10);
        host.run(300);
        // While the high-temperature alarm plays, a due low-battery tone does not replace its
        // player.
        assertSame(alarm, app.mediaPlayer);
    }
}
