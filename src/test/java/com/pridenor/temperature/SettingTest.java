/*
 * Reaches the device screen through Link, a search and a tap on the found patch, then tests the
 * settings screen, its three tone lists, feedback, account switch and the TempMonitoring panel.
 * Every MediaPlayer the app creates is added to players in creation order, so lastPlayer() is the
 * latest preview or alarm. Tone choices are checked in the lists, in the stored rows, and by
 * making the patch report low battery, high temperature or a dropped link.
 */
package com.pridenor.temperature;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.pridenor.temperature.Application.IApplication;
import com.pridenor.temperature.Controller.Link.LinkActivity;
import com.pridenor.temperature.Controller.Link.SearchDevice.SearchDeviceActivity;
import com.pridenor.temperature.Controller.Link.SearchDevice.TempMonitoring.Setting.Feedback.FeedbackActivity;
import com.pridenor.temperature.Controller.Link.SearchDevice.TempMonitoring.Setting.RingTone.RingToneActivity;
import com.pridenor.temperature.Controller.Link.SearchDevice.TempMonitoring.Setting.RingTone.RingToneItemData;
import com.pridenor.temperature.Controller.Link.SearchDevice.TempMonitoring.Setting.SettingActivity;
import com.pridenor.temperature.Controller.Link.SearchDevice.TempMonitoring.Setting.SettingItemData;
import com.pridenor.temperature.Controller.Link.SearchDevice.TempMonitoring.TempMonitoringActivity;
import com.pridenor.temperature.Controller.Link.SearchDevice.TempMonitoring.TempWarning.TempWarningActivity;
import com.pridenor.temperature.Controller.Login.LoginActivity;
import com.pridenor.temperature.Utils.DBUtils.DBUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import standin.patch.Patch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings screen (tones, feedback, account switch) and the TempMonitoring panel. */
public class SettingTest extends AppTest {

    private static final String PHONE = "13800000006";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the create listener in setUp; the app's players, in creation order.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    private Patch patch;

    @Before
    public void setUpPhone() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA);
        // Every raw tone "plays" for a minute; each player the app creates is recorded.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        patch = new Patch("TP-1", "AA:BB:CC:DD:EE:06", "1.0.0");
    }

    /** From the launcher with a saved user: Link, search, tap the patch, connected device screen. */
    private SearchDeviceActivity deviceScreen() {
        savedUser(PHONE, "secret6");
        // The firmware was checked today already, so the readings are switched on at once.
        insert("FirmwareUpgrade", "phone_number", PHONE, "date", new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
        host.launch("com.pridenor.temperature.Controller.LaunchActivity");
        // Advertising starts before the search so the search list can find the patch.
        patch.advertise(-50);
        host.waitFor(LinkActivity.class, 15000).findViewById(R.id.searchb).performClick();
        SearchDeviceActivity device = host.waitFor(SearchDeviceActivity.class, 5000);
        final ListView list = device.findViewById(R.id.listView);
        host.until(() -> list.getCount() > 0, 5000);
        list.performItemClick(null, 0, 0);
        // The setting button is visible only once the screen is in its connected state, so both
        // are awaited.
        host.until(() -> patch.connected() && device.findViewById(R.id.settingRel).getVisibility() == View.VISIBLE, 5000);
        return device;
    }


    private SettingActivity settings() {
        deviceScreen().findViewById(R.id.settingRel).performClick();
        return host.waitFor(SettingActivity.class, 2000);
    }

    private static Object row(Activity activity, int position) {
        // Returns the raw adapter item; callers cast it to the row type of that list.
        return ((ListView) activity.findViewById(R.id.listView)).getAdapter().getItem(position);
    }

    /**
     * Clicks the row at position, passing the position as its id too.
     */
    private static void tap(Activity activity, int position) {
        ((ListView) activity.findViewById(R.id.listView)).performItemClick(null, position, position);
    }

    private MediaPlayer lastPlayer() {
        // Fails if the app has created no player yet.
        return players.get(players.size() - 1);
    }

    private static int toneOf(MediaPlayer player) {
        return shadowOf(player).getSourceResId();
    }

    private IApplication iApplication() {
        return (IApplication) app;
    }

    /**
     * Only display_name is filled; the alarm test shows the app plays the tone matching it, e.g.
     * the third name gives high_temp_ring_tone_boy.
     */
    private void saveTone(String table, String displayName) {
        ContentValues values = new ContentValues();
        values.put("phone_number", PHONE);
        values.put("display_name", displayName);
        values.put("actual_name", "");
        DBUtils.getSharedInstance().insert(table, null, values);
    }

    private static int rows(String table) {
        // Counts rows of every user in the table.
        Cursor cursor = DBUtils.getSharedInstance().rawQuery("select * from " + table, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    @Test
    public void settingsListShowsTheCurrentTones() {
        SettingActivity setting = settings();
        // Rows 0, 1 and 2 are the low-battery, high-temperature and disconnect tones, as the tones
        // each list plays show; with no saved row each shows the first tone.
        assertEquals("铃声一", ((SettingItemData) row(setting, 0)).subTitle);
        assertEquals("铃声一", ((SettingItemData) row(setting, 1)).subTitle);
        assertEquals("铃声一", ((SettingItemData) row(setting, 2)).subTitle);
        assertEquals("意见反馈", ((SettingItemData) row(setting, 3)).title);
    }

    @Test
    public void chosenToneIsPreviewedStoredShownAndPlayedByTheDevice() {
        SettingActivity setting = settings();
        tap(setting, 0);
        RingToneActivity tones = host.waitFor(RingToneActivity.class, 2000);
        assertEquals("铃声二", ((RingToneItemData) row(tones, 1)).displayName);
        // The first tone is selected while nothing is saved.
        assertTrue(((RingToneItemData) row(tones, 0)).isSelected);

        // Tapping another tone plays it at once and moves the selection to it.
        tap(tones, 1);
        assertEquals(R.raw.low_battery_ring_tone_women, toneOf(lastPlayer()));
        assertTrue(lastPlayer().isPlaying());
        assertTrue(((RingToneItemData) row(tones, 1)).isSelected);
        assertFalse(((RingToneItemData) row(tones, 0)).isSelected);

        host.back();
        assertEquals("铃声二", ((SettingItemData) row(host.waitFor(SettingActivity.class, 2000), 0)).subTitle);
        host.back();
        host.waitFor(SearchDeviceActivity.class, 2000);
        host.run(2500);
        // 15% is below the 20% that the low-battery test shows starts the tone, so the saved
        // choice is heard.
        patch.sendBattery(15);
        host.pump();
        assertEquals(R.raw.low_battery_ring_tone_women, toneOf(iApplication().mediaPlayer));
        assertTrue(iApplication().mediaPlayer.isPlaying());
    }

    @Test
    public void toneListReplaysTheCurrentToneAndKeepsOneRowPerUser() {
        SettingActivity setting = settings();
        tap(setting, 2);
        RingToneActivity tones = host.waitFor(RingToneActivity.class, 2000);
        // Tapping the unsaved default only replays it.
        tap(tones, 0);
        // With nothing saved, tapping the default only plays it; no row is written.
        MediaPlayer first = lastPlayer();
        assertEquals(R.raw.bluetooth_disconnect_ring_tone_man, toneOf(first));
        assertEquals(0, rows("BluetoothDisconnectRingTone"));
        // The tone plays to its end; the next tap lets go of its player.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertFalse(first.isPlaying());
        tap(tones, 2);
        // END means the previous player was released before the next preview.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        tap(tones, 1);
        assertEquals(R.raw.bluetooth_disconnect_ring_tone_woman, toneOf(lastPlayer()));
        // Two choices, rows 2 and 1, still leave one row for this user.
        assertEquals(1, rows("BluetoothDisconnectRingTone"));
        host.back();
        assertEquals("铃声二", ((SettingItemData) row(host.waitFor(SettingActivity.class, 2000), 2)).subTitle);
        // The high-temperature list takes its own choice, which must not change the disconnect
        // list's.
        tap(host.top(), 1);
        tap(host.waitFor(RingToneActivity.class, 2000), 2);
        assertEquals(R.raw.high_temp_ring_tone_boy, toneOf(lastPlayer()));
        host.back();
        // Reopened, each list marks its own saved tone.
        tap(host.waitFor(SettingActivity.class, 2000), 2);
        tones = host.waitFor(RingToneActivity.class, 2000);
        // The disconnect list keeps its second tone after the high-temperature choice.
        assertTrue(((RingToneItemData) row(tones, 1)).isSelected);
        assertFalse(((RingToneItemData) row(tones, 0)).isSelected);
    }

    @Test
    public void alarmLoopsTheChosenToneUntilTheWarningIsLeftByBack() {
        // Both tones are saved before the device screen so the app reads them when connecting.
        saveTone("HighTempRingTone", "铃声三");
        saveTone("BluetoothDisconnectRingTone", "铃声二");
        deviceScreen();
        host.run(1200);
        patch.sendTemperature(39.0);
        host.waitFor(TempWarningActivity.class, 2000);
        MediaPlayer alarm = iApplication().mediaPlayer;
        assertEquals(R.raw.high_temp_ring_tone_boy, toneOf(alarm));
        assertTrue(alarm.isPlaying() && alarm.isLooping());

        host.back();
        host.waitFor(SearchDeviceActivity.class, 2000);
        // Leaving by back stops the alarm and clears isRingTone.
        assertFalse(shadowOf(alarm).isReallyPlaying());
        assertFalse(iApplication().isRingTone);
        // The disconnect tone is no longer muted.
        patch.drop();
        host.pump();
        assertEquals(R.raw.bluetooth_disconnect_ring_tone_woman, toneOf(iApplication().mediaPlayer));
        assertTrue(iApplication().mediaPlayer.isPlaying());
    }

    @Test
    public void feedbackIsSentToTheServer() {
        tap(settings(), 3);
        FeedbackActivity feedback = host.waitFor(FeedbackActivity.class, 2000);
        ((EditText) feedback.findViewById(R.id.suggestionet)).setText("读数很准");
        // Four characters typed out of the 150 allowed.
        assertEquals("4/150", ((TextView) feedback.findViewById(R.id.numLimittv)).getText().toString());
        feedback.findViewById(R.id.submitb).performClick();
        host.waitFor(SettingActivity.class, 5000);
        assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
        List<Map<String, Object>> sent = server.received("/app_user/feedback");
        assertEquals("读数很准", sent.get(sent.size() - 1).get("feedback"));
        assertEquals(PHONE, sent.get(sent.size() - 1).get("phone"));
    }

    @Test
    public void feedbackRefusesEmptyTextCutsAtTheLimitAndReportsAFailure() {
        tap(settings(), 3);
        FeedbackActivity feedback = host.waitFor(FeedbackActivity.class, 2000);
        EditText text = feedback.findViewById(R.id.suggestionet);
        int before = server.received("/app_user/feedback").size();
        int toasts = ShadowToast.shownToastCount();
        // An empty submit sends nothing and shows no toast; the hint is what the field shows.
        feedback.findViewById(R.id.submitb).performClick();
        host.run(300);
        assertEquals("写下你的宝贵意见...", text.getHint().toString());
        assertEquals(toasts, ShadowToast.shownToastCount());
        assertEquals(before, server.received("/app_user/feedback").size());

        StringBuilder longText = new StringBuilder();
        for (int i = 0; i < 160; i++) {
            longText.append('字');
        }
        text.setText(longText);
        // 160 characters are cut to 150 by the field's limit.
        assertEquals(150, text.length());
        assertEquals("150/150", ((TextView) feedback.findViewById(R.id.numLimittv)).getText().toString());

        // A failed request shows a toast and keeps the feedback screen open.
        server.failNext("/app_user/feedback");
        feedback.findViewById(R.id.submitb).performClick();
        host.until(() -> ShadowToast.shownToastCount() > toasts, 5000);
        assertEquals("提交失败", ShadowToast.getTextOfLatestToast());
        assertTrue(host.top() instanceof FeedbackActivity);
    }

    @Test
    public void switchingAccountDisconnectsThePatchAndOpensLogin() {
        settings().findViewById(R.id.switchb).performClick();
        host.waitFor(LoginActivity.class, 3000);
        host.run(300);
        assertFalse(patch.connected());
        // Switching account leaves the patch disconnected and isChange false.
        assertFalse(iApplication().isChange);
        // Login is the only screen left.
        host.back();
        assertNull(host.top());
    }

    @Test
    public void tempMonitoringPanelOpensItsPickerAndTheSettings() {
        // Started from the application context, which needs FLAG_ACTIVITY_NEW_TASK.
        app.startActivity(new Intent(app, TempMonitoringActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        host.pump();
        TempMonitoringActivity panel = host.waitFor(TempMonitoringActivity.class, 2000);
        panel.findViewById(R.id.setb).performClick();
        PopupWindow picker = shadowOf(app).getLatestPopupWindow();
        assertTrue(picker.isShowing());
        // The panel's window is dimmed to 0.7 while the picker is open and goes back to 1 once it
        // is confirmed.
        assertEquals(0.7f, panel.getWindow().getAttributes().alpha, 0.001f);
        picker.getContentView().findViewById(R.id.configb).performClick();
        assertFalse(picker.isShowing());
        assertEquals(1f, panel.getWindow().getAttributes().alpha, 0.001f);

        // switchtv leads to the settings screen.
        panel.findViewById(R.id.switchtv).performClick();
        host.waitFor(SettingActivity.class, 2000);
    }
}
