package com.pridenor.temperature;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;

import com.clj.fastble.BleManager;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.pridenor.temperature.Controller.Link.SearchDevice.SearchDeviceActivity;
import com.pridenor.temperature.Utils.DBUtils.DBUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import standin.patch.Patch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 5: the device screen's status uploads and chart, records, high-temperature warning, threshold, low battery. */
public class RecordsAlarmsTest extends AppTest {

    private static final String PHONE = "13800000005";
    private final Application app = RuntimeEnvironment.getApplication();
    private Patch patch;

    @Before
    public void patchNearby() {
        ReflectionHelpers.setStaticField(BleManager.class, "instance", null);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        patch = new Patch("Pridenor-HT", "AA:BB:CC:DD:EE:05", "V1.0");
    }

    /** From the start to the device screen with readings on: the patch linked before, today's firmware check done. */
    private SearchDeviceActivity readings() {
        savedUser(PHONE, "secret5");
        ContentValues peripheral = new ContentValues();
        peripheral.put("sorted_key", System.currentTimeMillis() / 1000);
        peripheral.put("phone_number", PHONE);
        peripheral.put("uuid", "");
        peripheral.put("mac", "AABBCCDDEE05");
        DBUtils.getSharedInstance().insert("ConnectedPeripheral", null, peripheral);
        ContentValues checked = new ContentValues();
        checked.put("phone_number", PHONE);
        checked.put("date", new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
        DBUtils.getSharedInstance().insert("FirmwareUpgrade", null, checked);
        host.launch("com.pridenor.temperature.Controller.LaunchActivity");
        SearchDeviceActivity screen = host.waitFor(SearchDeviceActivity.class, 15000);
        long end = System.currentTimeMillis() + 10000;
        while (patch.characteristic(Patch.BATTERY).getDescriptor(Patch.CCCD).getValue() == null) {
            assertTrue("readings never turned on", System.currentTimeMillis() < end);
            host.run(50);
        }
        return screen;
    }

    private void until(String what, long ms, java.util.function.BooleanSupplier done) {
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean()) {
            assertTrue(what, System.currentTimeMillis() < end);
            host.run(50);
        }
    }

    @Test
    public void readingIsUploadedAndCharted() {
        SearchDeviceActivity screen = readings();
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(31.25);
        fix.setLongitude(121.5);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        patch.sendTemperature(36.8);
        until("status upload", 5000, () -> server.received("/status").size() == 1);
        Map<String, Object> body = server.received("/status").get(0);
        assertEquals(PHONE, body.get("phone"));
        assertEquals(36.8, ((Number) body.get("temperature")).doubleValue(), 0.001);
        assertEquals(31.25, ((Number) body.get("lat")).doubleValue(), 0.001);
        assertEquals("36.8°C", ((TextView) screen.findViewById(R.id.currTemptv)).getText().toString());
        ILineDataSet set = ((LineChart) screen.findViewById(R.id.mLineChar)).getData().getDataSetByIndex(0);
        assertEquals(1, set.getEntryCount());
        assertEquals(36.8f, set.getEntryForIndex(0).getY(), 0.001f);
    }
}
