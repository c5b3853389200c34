/*
 * Covers the firmware upgrade of a connected patch. Each test seeds the server's firmware version
 * and image, saves a user and a linked patch, and starts the app so the device screen reconnects.
 * The test then answers the upgrade dialog and checks the patch's received image, the toasts, and
 * the bodies posted to /firmware/upgrade_log. Readings arriving on the device screen are the sign
 * that the app has gone back to its normal work after each outcome. The upgrade log is counted
 * before every start, so only entries added by the current test are examined.
 */
package com.pridenor.temperature;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.TextView;

import com.pridenor.temperature.Controller.Link.SearchDevice.SearchDeviceActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;
import java.util.Random;

import standin.patch.Patch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The daily firmware check, the download and the upgrade of the patch over ffc0, the upgrade log. */
public class FirmwareTest extends AppTest {

    private static final String PHONE = "13800000008";
    /**
     * Used to grant runtime permissions through the shadow application.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private Patch patch;
    private SearchDeviceActivity screen;
    /**
     * Number of upgrade logs the server held before start; upgradeLogged reads the entry at this
     * index, which is the first one this test adds.
     */
    private int logs;

    @Before
    public void patchNearby() {
        // Location is granted up front, so the reconnect at start is not held up by a permission
        // dialog.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // Tells Robolectric's MediaPlayer that any source is playable and lasts one second, so
        // playing a tone does not fail.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The installed version, V1.0, is what each test compares against the server's version.
        patch = new Patch("Pridenor-HT", "AA:BB:CC:DD:EE:08", "V1.0");
    }

    /** The app from its start, the patch linked before: the device screen connects to it, first time today. */
    private void start(String serverVersion, byte[] image, int failAt) {
        server.setFirmware(serverVersion, image);
        logs = server.received("/firmware/upgrade_log").size();
        patch.upgradable(failAt);
        savedUser(PHONE, "secret8");
        // The saved mac has no colons, AABBCCDDEE08, for the patch whose address is
        // AA:BB:CC:DD:EE:08.
        insert("ConnectedPeripheral", "sorted_key", System.currentTimeMillis() / 1000, "phone_number", PHONE, "uuid", "", "mac", "AABBCCDDEE08");
        host.launch("com.pridenor.temperature.Controller.LaunchActivity");
        screen = host.waitFor(SearchDeviceActivity.class, 15000);
    }

    /** A firmware image of n 16-byte blocks; its header holds n in bytes 0-1, as the patch reads it. */
    private static byte[] image(int n) {
        byte[] image = new byte[n * 16];
        new Random(n).nextBytes(image);
        // The count is stored low byte first, overwriting the random bytes: n = 40 gives 40 and 0,
        // and n = 300 gives 44 and 1.
        image[0] = (byte) n;
        image[1] = (byte) (n >> 8);
        return image;
    }


    private AlertDialog offer() {
        // The offer dialog arrives only after the connection and the version check, so the test
        // has to poll for it.
        host.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("升级", offer.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("取消", offer.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        return offer;
    }

    /** Readings reach the screen: the patch sends t until the screen shows it. */
    private void readingShown(double t) {
        host.until(() -> {
            patch.sendTemperature(t);
            host.run(200);
            return (t + "°C").equals(((TextView) screen.findViewById(R.id.currTemptv)).getText().toString());
        }, 10000);
    }

    private void upgradeLogged(int status) {
        // Waits for exactly one new entry, not just any change, so a second log would make the
        // wait time out.
        host.until(() -> server.received("/firmware/upgrade_log").size() == logs + 1, 10000);
        Map<String, Object> log = server.received("/firmware/upgrade_log").get(logs);
        // The complete upgrade posts status 1; the failure cases post status 2.
        assertEquals(status, ((Number) log.get("status")).intValue());
        assertEquals("V2.0", log.get("version"));
        assertEquals(PHONE, log.get("phone"));
    }

    @Test
    public void sameVersionGoesOnToReadingsAndIsCheckedOncePerDay() {
        start("V1.0", image(4), -1);
        // The server's version equals the patch's, so the test expects the up-to-date toast and no
        // offer.
        host.until(() -> ShadowToast.showedToast("已是最新版本"), 10000);
        readingShown(36.6);
        // A new version appears, but the second connection today skips the check.
        server.setFirmware("V2.0", image(4));
        // A drop followed by the automatic reconnect makes the second connection; connections()
        // reaching 2 confirms it.
        patch.drop();
        host.until(() -> patch.connections() == 2 && patch.connected(), 10000);
        readingShown(36.7);
        // No dialog was ever created, which shows the new version was not checked again that day.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void newVersionIsDownloadedAndSentToThePatchBlockByBlock() {
        // 40 blocks of 16 bytes, 640 bytes in all.
        byte[] image = image(40);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        start("V2.0", image, -1);
        offer().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        upgradeLogged(1);
        // The patch must end up with the downloaded image byte for byte.
        assertArrayEquals(image, patch.image());
        assertTrue(ShadowToast.showedToast("固件升级完成，设备正在重启"));
    }

    @Test
    public void cancelGoesOnToReadings() {
        start("V2.0", image(4), -1);
        offer().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        readingShown(36.8);
        // Cancelling sends nothing to the patch.
        assertNull(patch.image());
    }

    @Test
    public void refusedStoragePermissionIsToldAndReadingsStart() {
        start("V2.0", image(4), -1);
        offer().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Processes the click so the permission request is raised before it is answered.
        host.pump();
        // answerPermissions returns the permissions that were requested; the first must be write
        // storage.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, host.answerPermissions(false)[0]);
        host.run(100);
        assertEquals("请先开启文件写入权限！", ShadowToast.getTextOfLatestToast());
        assertNull(patch.image());
        noDialogShown();
        readingShown(36.5);
    }

    @Test
    public void failedDownloadIsToldAndReadingsStart() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        start("V2.0", image(4), -1);
        AlertDialog offer = offer();
        // The offer was made with a real image; removing it now makes the download that the click
        // starts fail.
        server.setFirmware("V2.0", null);
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.until(() -> ShadowToast.showedToast("固件下载失败"), 10000);
        noDialogShown();
        readingShown(36.9);
    }

    /**
     * Passes when no dialog that was ever shown is still open.
     */
    private static void noDialogShown() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog.isShowing());
        }
    }

    @Test
    public void upgradeThePatchDoesNotFinishIsToldAndLogged() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The image has 8 blocks, and failAt 3 stops the transfer partway.
        start("V2.0", image(8), 3);
        offer().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        upgradeLogged(2);
        assertTrue(ShadowToast.showedToast("固件升级失败"));
        // Three blocks of 16 bytes reached the patch before it stopped.
        assertEquals(3 * 16, patch.image().length);
    }

    @Test
    public void refusedBlockIsToldAndLogged() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        start("V2.0", image(8), -1);
        // The patch refuses block writes, so the upgrade fails even though the image is whole.
        patch.refuse(Patch.BLOCK);
        offer().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        upgradeLogged(2);
        assertTrue(ShadowToast.showedToast("固件升级失败"));
        noDialogShown();
    }

    @Test
    public void failedCheckIsToldAndReadingsStart() {
        // The next /firmware request fails, so the version check made at start fails.
        server.failNext("/firmware");
        start("V2.0", image(4), -1);
        host.until(() -> ShadowToast.showedToast("检查更新失败"), 10000);
        // A failed check must not lead to an upgrade offer.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        readingShown(36.4);
    }
}
