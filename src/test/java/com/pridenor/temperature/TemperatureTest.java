/*
 * Runs the temperature part of the app under Robolectric as a user would. Each test opens the hub
 * activity or, through it, the monitor screen, and creates Patch devices that advertise, keep
 * readings or send live ones. It then taps, swipes and waits on the host's clock before checking
 * views, dialogs, media players, database rows and patch characteristics. The helpers chain:
 * monitor calls hub and taps its entry, connect searches on a screen and taps the matching row,
 * and waitText polls a view's text. Tests needing a threshold or an alarm time write rows through
 * the shared DBUtils instance, and restartedCache drops the SDK cache singleton to act as a new
 * app process.
 */
package com.pridenor.temperature;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.melnovio.cherosdk.temp.ChTempCache;
import com.melnovio.cherosdk.temp.model.ChTempData;
import com.melnovio.cherosdk.temp.model.ChTempStatus;
import com.pridenor.temperature.Controller.Temperature.Mine.Privacy.PrivacyActivity;
import com.pridenor.temperature.Controller.Temperature.Monitor.TemperatureMonitor.TemperatureMonitorActivity;
import com.pridenor.temperature.Controller.Temperature.TemperatureActivity;
import com.pridenor.temperature.Utils.DBUtils.DBUtils;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.patch.Patch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The jobs of the TemperatureActivity hub, its monitor screen (the thermometer SDK) and its "mine" tab. */
public class TemperatureTest extends AppTest {

    /** The user leaves the app's screens, which stops their timers. */
    @After
    public void closeScreens() {
        // Finishes the top activity and pumps after each finish, so its lifecycle has run before
        // top() is asked again; the loop ends once no screen is left.
        while (host.top() != null) {
            host.top().finish();
            host.pump();
        }
    }

    private Activity hub() {
        // Coarse location is granted to the application before the hub launches, so every screen
        // opened from it already holds that permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        return host.launch("com.pridenor.temperature.Controller.Temperature.TemperatureActivity");
    }

    private Activity monitor() {
        // Tapping the hub's temperaturelin__ entry opens the monitor screen. waitFor then gives it
        // up to 2000 ms to become the activity returned.
        hub().findViewById(R.id.temperaturelin__).performClick();
        host.pump();
        return host.waitFor(TemperatureMonitorActivity.class, 2000);
    }

    private void waitText(Activity activity, int id, String expected) {
        // Polls for up to 5000 ms until the view's text equals the expected string exactly.
        host.until(() -> text(activity, id).equals(expected), 5000);
    }

    /** Searches and taps the patch in the list. */
    private void connect(Activity screen, String pid) {
        // The 200 ms after tapping search let patches that already advertise reach the list. If no
        // row matches, nothing is clicked, and the caller's later wait fails. If several rows
        // match, each one is clicked.
        screen.findViewById(R.id.searchb).performClick();
        host.run(200);
        ListView list = screen.findViewById(R.id.listView);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // getView with a null convert view builds a fresh row, so a row's pid can be read even
            // when the list has not laid that row out.
            if (pid.equals(text(list.getAdapter().getView(i, null, list), R.id.numbertv))) {
                list.performItemClick(null, i, i);
            }
        }
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** A finger moving over the view from one point to another in about 100 ms. */
    private void swipe(View view, float fromX, float fromY, float toX, float toY) {
        // Every event shares the down time start, and each move is 10 ms after the last. For
        // example, from x 20 to x 90, step i = 5 is at x 55 and start + 50.
        long start = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(start, start + i * 10, MotionEvent.ACTION_MOVE,
                    fromX + (toX - fromX) * i / 10, fromY + (toY - fromY) * i / 10, 0));
        }
        // The up event comes 10 ms after the last move (start + 110), at the end point, so the
        // gesture ends where the last move left it.
        view.dispatchTouchEvent(MotionEvent.obtain(start, start + 110, MotionEvent.ACTION_UP, toX, toY, 0));
        // The frames Android would draw meanwhile, which move scrolls and flings on.
        Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        // 60 frames of 16 ms move the clock about 960 ms, with a draw of the whole window in each
        // frame.
        for (int i = 0; i < 60; i++) {
            host.run(16);
            view.getRootView().draw(canvas);
        }
    }

    @Test
    public void tabsSwitchByTapAndSwipeWithTheTitle() {
        Activity hub = hub();
        ViewPager pager = hub.findViewById(R.id.viewPager);
        // Page 0 is the monitor tab and shows an empty title. Tapping rbMine turns to page 1,
        // titled "我的" ("Mine").
        assertEquals(0, pager.getCurrentItem());
        assertEquals("", text(hub, R.id.titletv));
        hub.findViewById(R.id.rbMine).performClick();
        host.pump();
        assertEquals(1, pager.getCurrentItem());
        assertEquals("我的", text(hub, R.id.titletv));
        // Dragging right from 20% to 90% of the width goes back to page 0. The radio buttons and
        // the title follow the pager, not only the taps.
        swipe(pager, pager.getWidth() * 0.2f, 100, pager.getWidth() * 0.9f, 100);
        assertEquals(0, pager.getCurrentItem());
        assertTrue(((RadioButton) hub.findViewById(R.id.rbMonitor)).isChecked());
        assertEquals("", text(hub, R.id.titletv));
        swipe(pager, pager.getWidth() * 0.9f, 100, pager.getWidth() * 0.2f, 100);
        assertEquals(1, pager.getCurrentItem());
        assertTrue(((RadioButton) hub.findViewById(R.id.rbMine)).isChecked());
        assertEquals("我的", text(hub, R.id.titletv));
    }

    @Test
    public void searchListsEachPatchOnceAndEndsByItself() {
        // The second patch advertises twice with different signal strengths, yet the list must
        // still hold exactly one row per patch, two in all.
        new Patch("T0101", "00:11:22:33:01:01", "1.0").advertise(-50);
        Patch second = new Patch("T0102", "00:11:22:33:01:02", "1.0");
        second.advertise(-60);
        second.advertise(-55);
        Activity screen = monitor();
        assertEquals("搜索设备", text(screen, R.id.searchb));
        screen.findViewById(R.id.searchb).performClick();
        // After 1500 ms, the progress text must end in 1% to 99%. The pattern [1-9][0-9]? rules
        // out both 0% and 100%.
        host.run(1500);
        assertTrue(text(screen, R.id.progresstv), text(screen, R.id.progresstv).matches("搜索中\\.\\.\\.[1-9][0-9]?%"));
        ListView list = screen.findViewById(R.id.listView);
        assertEquals(2, list.getAdapter().getCount());
        List<String> pids = Arrays.asList(text(list.getAdapter().getView(0, null, list), R.id.numbertv),
                text(list.getAdapter().getView(1, null, list), R.id.numbertv));
        assertTrue(pids.toString(), pids.containsAll(Arrays.asList("T0101", "T0102")));
        // 10000 more ms outlast the scan, which must have ended by itself. The button reads "重新搜索"
        // ("search again") and is clickable, the progress text is cleared, and the scanner holds
        // no callback.
        host.run(10000);
        assertEquals("重新搜索", text(screen, R.id.searchb));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.searchArea).getVisibility());
        assertTrue(screen.findViewById(R.id.searchb).isClickable());
        assertEquals("", text(screen, R.id.progresstv));
        assertTrue(shadowOf(second.adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void connectWarmUpShowsTemperatureAndBatteryAfterTheCache() {
        Patch patch = new Patch("T0201", "00:11:22:33:02:01", "1.0").sdkServices("2.1", "B", "TP-1");
        patch.advertise(-50);
        // 100 readings are kept on the patch before any connection, so they arrive together when
        // it connects.
        for (int i = 0; i < 100; i++) {
            patch.keep(36.5, 36.28, 36.0);
        }
        Activity screen = monitor();
        // Taken before connecting, so the lists compared below begin with what the screen shows
        // from here on.
        List<String> pids = shown(screen, R.id.pidtv);
        List<String> tips = shown(screen, R.id.tipstv);
        List<String> battery = shown(screen, R.id.batterytv);
        connect(screen, "T0201");
        // The 100 kept readings go through the algorithm at once: it is warming up.
        waitText(screen, R.id.tipstv, "预热中");
        // After 1300 ms, the warm-up progress reads 1%. The 21 live readings below bring it to
        // 100%.
        host.run(1300);
        assertEquals("1%", text(screen, R.id.progressBartv));
        assertEquals(Arrays.asList("连接中...", "T0201"), pids);
        // 21 live readings make 120 s on the body, steady for a minute: warm-up done.
        for (int i = 0; i < 21; i++) {
            patch.sendReading(36.5, 36.28, 36.0);
        }
        waitText(screen, R.id.tipstv, "预热完成");
        assertEquals(Arrays.asList("开始预热", "预热中", "预热完成"), tips);
        assertEquals("100%", text(screen, R.id.progressBartv));
        assertEquals("36.55", text(screen, R.id.temptv));
        // Before any battery packet the screen shows 100%, so the list must hold exactly 100% and
        // then the reported 87%.
        patch.sendBattery(87);
        waitText(screen, R.id.batterytv, "87%");
        assertEquals(Arrays.asList("100%", "87%"), battery);
    }

    @Test
    public void highTemperatureAlarmsOncePer600Seconds() throws Exception {
        // Inserts a threshold of 37.0 for phone number 123 before the monitor screen opens. A
        // reading above it is what raises the alarm below.
        ContentValues threshold = new ContentValues();
        threshold.put("phone_number", "123");
        threshold.put("monitor_temperature", "37.0");
        DBUtils.getSharedInstance().insert("Temperature", null, threshold);
        // Registers the alarm tone's resource with a 3000 ms length, so a player created for it
        // can prepare and play. The listener collects every MediaPlayer created from here on, in
        // order.
        DataSource tone = DataSource.toDataSource("android.resource://com.pridenor.temperature/" + R.raw.tiwenbaojing);
        ShadowMediaPlayer.addMediaInfo(tone, new ShadowMediaPlayer.MediaInfo(3000, 0));
        final List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                players.add(player);
            }
        });
        Patch patch = new Patch("T0301", "00:11:22:33:03:01", "1.0").sdkServices("2.1", "B", "TP-1");
        patch.advertise(-50);
        // 121 kept readings, where the previous test needed 100 kept plus 21 live, so warm-up
        // completes from the cache alone.
        for (int i = 0; i < 121; i++) {
            patch.keep(36.5, 36.28, 36.0);
        }
        Activity screen = monitor();
        connect(screen, "T0301");
        waitText(screen, R.id.tipstv, "预热完成");
        // No player exists yet: warm readings at 36.5 stay below the 37.0 threshold.
        assertTrue(players.isEmpty());
        // Above the threshold once warmed up: the tone and the dialog.
        for (int i = 0; i < 10; i++) {
            // Body 37.5 is above the 37.0 threshold.
            patch.sendReading(37.5, 36.5, 36.0);
        }
        host.run(500);
        assertEquals(1, players.size());
        assertEquals(tone, shadowOf(players.get(0)).getDataSource());
        assertTrue(players.get(0).isPlaying());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("高温警报!!!", text(dialog.getWindow().getDecorView(), androidx.appcompat.R.id.alertTitle));
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.pump();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
        // Within 600 s of the alarm, no other; after them, again.
        patch.sendReading(37.5, 36.5, 36.0);
        host.run(300);
        assertEquals(1, players.size());
        // Sets the last alarm to 601 s ago, one second past the 600 s window, so the next high
        // reading alarms again. For example, a clock of 1,000,000 s stores 999,399. The database
        // is opened around the update and closed after it.
        DBUtils.getSharedInstance().openSQLiteDatabase(RuntimeEnvironment.getApplication());
        ContentValues earlier = new ContentValues();
        earlier.put("pre_alarm_timestamp", System.currentTimeMillis() / 1000 - 601);
        DBUtils.getSharedInstance().update("AlarmTimestamp", earlier, "phone_number = ?", new String[]{"123"});
        DBUtils.getSharedInstance().closeSQLiteDatabase();
        patch.sendReading(37.5, 36.5, 36.0);
        host.run(300);
        assertEquals(2, players.size());
        // Closing the screen while the alarm loops stops and releases it.
        assertTrue(players.get(1).isPlaying());
        screen.finish();
        host.pump();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(1)).getState());
    }

    @Test
    public void backEndsTheMeasurementAndClosesOnDisconnect() {
        Patch patch = new Patch("T0401", "00:11:22:33:04:01", "1.0").sdkServices("2.1", "B", "TP-1");
        patch.advertise(-50);
        Activity screen = monitor();
        connect(screen, "T0401");
        waitText(screen, R.id.pidtv, "T0401");
        host.run(300);
        // Back on a running measurement asks "当前测量未完成!!!" ("measurement not finished") first.
        // Confirming must write 5 to the interval characteristic, disable notifications on the
        // measurement characteristic, disconnect the patch and return to the hub.
        screen.findViewById(R.id.backRel).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("当前测量未完成!!!", text(confirm.getWindow().getDecorView(), androidx.appcompat.R.id.alertTitle));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.waitFor(TemperatureActivity.class, 3000);
        assertEquals(5, patch.characteristic(Patch.INTERVAL).getValue()[0]);
        assertTrue(Arrays.equals(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE,
                patch.characteristic(Patch.MEASUREMENT).getDescriptor(Patch.CCCD).getValue()));
        assertFalse(patch.connected());
    }

    @Test
    public void mineSetsTheAlarmThresholdAndShowsThePrivacyStatement() {
        Activity hub = hub();
        hub.findViewById(R.id.rbMine).performClick();
        host.pump();
        ListView mine = hub.findViewById(R.id.listView);
        // Row 0 is the alarm threshold, which reads "未设置" ("not set") when no threshold is stored.
        assertEquals("未设置", text(mine.getAdapter().getView(0, null, mine), R.id.contenttv));
        mine.performItemClick(mine.getChildAt(0), 0, 0);
        host.pump();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        NumberPicker picker = popup.getContentView().findViewById(R.id.numberPicker);
        // The picker lists values from "36.0" at index 0 to "42.5" at index getMaxValue() - 1.
        assertEquals("36.0", picker.getDisplayedValues()[0]);
        assertEquals("42.5", picker.getDisplayedValues()[picker.getMaxValue() - 1]);
        // Dragging up from 70% to 30% of the height flings the wheel. The assertion below expects
        // it to settle on 37.5.
        swipe(picker, picker.getWidth() / 2f, picker.getHeight() * 0.7f, picker.getWidth() / 2f, picker.getHeight() * 0.3f);
        popup.getContentView().findViewById(R.id.finishb).performClick();
        host.pump();
        assertFalse(popup.isShowing());
        // The flung wheel stopped at 37.5, now shown and kept.
        assertEquals("37.5", text(mine.getAdapter().getView(0, null, mine), R.id.contenttv));
        // Besides the list text, the confirmed value must be stored in the Temperature table for
        // phone number 123.
        DBUtils.getSharedInstance().openSQLiteDatabase(hub);
        Cursor row = DBUtils.getSharedInstance().rawQuery("select monitor_temperature from Temperature where phone_number = ?", new String[]{"123"});
        assertTrue(row.moveToFirst());
        assertEquals("37.5", row.getString(0));
        row.close();
        DBUtils.getSharedInstance().closeSQLiteDatabase();
        // A pick given up with cancel is not what a later confirm without scrolling keeps.
        mine.performItemClick(mine.getChildAt(0), 0, 0);
        host.pump();
        popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        picker = popup.getContentView().findViewById(R.id.numberPicker);
        swipe(picker, picker.getWidth() / 2f, picker.getHeight() * 0.7f, picker.getWidth() / 2f, picker.getHeight() * 0.3f);
        // Cancel after scrolling. The next popup's confirm, with no scroll, must keep 37.5, not
        // the cancelled pick.
        popup.getContentView().findViewById(R.id.cancelb).performClick();
        mine.performItemClick(mine.getChildAt(0), 0, 0);
        host.pump();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.finishb).performClick();
        host.pump();
        assertEquals("37.5", text(mine.getAdapter().getView(0, null, mine), R.id.contenttv));
        // Row 1 opens PrivacyActivity, whose WebView must load the bundled Privacy.html asset.
        mine.performItemClick(mine.getChildAt(1), 1, 1);
        host.pump();
        PrivacyActivity privacy = host.waitFor(PrivacyActivity.class, 2000);
        assertEquals("file:///android_asset/Privacy.html", shadowOf((WebView) privacy.findViewById(R.id.webView)).getLastLoadedUrl());
        host.back();
        host.waitFor(TemperatureActivity.class, 2000);
    }

    /** The SDK's cache as a new process of the app finds it. */
    static ChTempCache restartedCache() throws Exception {
        // Clears the cache singleton's private static field, spelled "sIntance" in the SDK.
        // getInstance then builds a new cache, as a restarted app would.
        Field instance = ChTempCache.class.getDeclaredField("sIntance");
        instance.setAccessible(true);
        instance.set(null, null);
        return ChTempCache.getInstance(RuntimeEnvironment.getApplication());
    }

    @Test
    public void restartWithAValidCachedStateRestoresItInsteadOfWarmingUpAgain() throws Exception {
        // The state a warmed-up patch left a minute ago, kept by the SDK's cache.
        ChTempData last = new ChTempData();
        // A reading taken 60 s ago, with status OXTER_OPEN_STATUS and temperature 36.8, is the
        // state to be restored.
        last.time = System.currentTimeMillis() - 60000;
        last.temp = 36.8f;
        last.temps = new float[]{36.7f, 36.2f, 36.0f};
        last.status = ChTempStatus.OXTER_OPEN_STATUS;
        // The device is set before the reading arrives, so the kept state belongs to T0501.
        restartedCache().setCacheDevice("T0501");
        ChTempCache.getInstance(RuntimeEnvironment.getApplication()).receiveTempData(last);
        // The app starts afresh; the patch kept 60 readings meanwhile (more than 60% of the 60 or
        // so expected at one a second).
        restartedCache();
        Patch patch = new Patch("T0501", "00:11:22:33:05:01", "1.0").sdkServices("2.1", "B", "TP-1");
        patch.advertise(-50);
        for (int i = 0; i < 60; i++) {
            patch.keep(36.5, 36.28, 36.0);
        }
        Activity screen = monitor();
        connect(screen, "T0501");
        waitText(screen, R.id.pidtv, "T0501");
        // Three live readings one second apart. The cache's decision comes from these together
        // with the 60 kept ones.
        for (int i = 0; i < 3; i++) {
            host.run(1000);
            patch.sendReading(36.5, 36.28, 36.0);
        }
        // The screen must show the restored 36.80 and a finished warm-up at 100%, not the 36.5
        // readings starting a new warm-up.
        waitText(screen, R.id.temptv, "36.80");
        assertEquals("预热完成", text(screen, R.id.tipstv));
        assertEquals("100%", text(screen, R.id.progressBartv));
    }

    @Test
    public void searchLeftForTheHomeScreenEndsByItselfOnReturn() {
        new Patch("T0601", "00:11:22:33:06:01", "1.0").advertise(-50);
        Activity screen = monitor();
        screen.findViewById(R.id.searchb).performClick();
        host.run(1500);
        // The app goes home 1500 ms into a search and comes back after 500 ms. Within 15000 ms the
        // search must have ended by itself, with the button clickable again.
        host.home();
        host.run(500);
        host.reopen();
        host.until(() -> text(screen, R.id.searchb).equals("重新搜索"), 15000);
        assertTrue(screen.findViewById(R.id.searchb).isClickable());
    }
}
