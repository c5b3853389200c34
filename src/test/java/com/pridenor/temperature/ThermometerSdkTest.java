/*
 * Checks the thermometer SDK's rules without the app's screens. ChTempParser reads raw measurement
 * packets, and ChTempProcessor passes cache transfers and a held live reading to the handler given
 * to ChSdkManager. ChSdkManager connects two Patch devices that share a pid, ChTempCache chooses
 * between restoring a kept reading and restarting, and ChTempAlgProcessor keeps each status. The
 * cache test reuses TemperatureTest.restartedCache between steps, so each new instance sees only
 * what the last one left. The recorder field collects the cache's decisions in order, and reading
 * builds the readings they are compared on.
 */
package com.pridenor.temperature;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.melnovio.cherosdk.ChMsg;
import com.melnovio.cherosdk.ChSdkManager;
import com.melnovio.cherosdk.bluetooth.ChScanResult;
import com.melnovio.cherosdk.temp.ChTempCache;
import com.melnovio.cherosdk.temp.model.ChInnerTempModel;
import com.melnovio.cherosdk.temp.model.ChTempData;
import com.melnovio.cherosdk.temp.model.ChTempStatus;
import com.melnovio.cherosdk.temp.processor.ChTempAlgProcessor;
import com.melnovio.cherosdk.temp.processor.ChTempParser;
import com.melnovio.cherosdk.temp.processor.ChTempProcessor;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standin.patch.Patch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The thermometer SDK's rules: packets, cache transfers, the restore decision, algorithm states. */
public class ThermometerSdkTest extends AppTest {

    /**
     * Each int is cut to its low 8 bits, so values above 0x7F such as 0xFE can be written as they
     * appear in a packet.
     */
    private static byte[] bytes(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            bytes[i] = (byte) values[i];
        }
        return bytes;
    }

    @Test
    public void parsesMeasurementPackets() {
        ChTempParser parser = new ChTempParser();
        ChInnerTempModel model = parser.parserTemp(bytes(0x20, 0x42, 0x0E, 0, 0, 0x2C, 0x0E, 0x10, 0x0E));
        assertEquals(36.50f, model.getBodyTemp(), 0.001f);
        assertArrayEquals(new float[]{36.28f, 36.00f}, model.getEnvTemps(), 0.001f);
        // Time bytes are stepped over; environment flags 0x10 and 0x20 mean three values, the
        // missing one 0; values are signed.
        model = parser.parserTemp(bytes(0x32, 0x42, 0x0E, 0, 0, 1, 2, 3, 4, 5, 6, 7, 0xFE, 0xFF, 0x2C, 0x0E));
        assertEquals(36.50f, model.getBodyTemp(), 0.001f);
        assertArrayEquals(new float[]{-0.02f, 36.28f, 0}, model.getEnvTemps(), 0.001f);
        // 0x08: a thermistor value, half of the range being 25 °C.
        model = parser.parserTemp(bytes(0x08, 0xFF, 0x3F, 0, 0));
        assertEquals(25.0f, model.getBodyTemp(), 0.01f);
        // A null packet gives a null model rather than an exception.
        assertNull(parser.parserTemp(null));
    }

    @Test
    public void cacheTransfersOfEachVersionGoThroughTheAlgorithmBeforeHeldLiveReadings() {
        final List<ChTempData> results = new ArrayList<>();
        // Every MSG_TEMP_DATA the SDK posts is collected in arrival order, so the assertions can
        // check that cached samples come before the held live reading.
        ChSdkManager.getInstance().init(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == ChMsg.MSG_TEMP_DATA) {
                    results.add((ChTempData) msg.obj);
                }
            }
        }, RuntimeEnvironment.getApplication());
        ChTempProcessor processor = new ChTempProcessor(new Handler(Looper.getMainLooper()), RuntimeEnvironment.getApplication());
        processor.init("P1");
        // From here the processor waits for a cache transfer. The live packet added next is held
        // rather than reported.
        processor.waitHandleCache();
        processor.addTempData(bytes(0x20, 0x74, 0x0E, 0, 0, 0x2C, 0x0E, 0x10, 0x0E));
        // Version 0: two bytes a sample, for the body and both environment values.
        processor.addCache(bytes(0xAA, 0xAA, 3, 0x01, 2, 0));
        processor.addCache(bytes(0x6A, 0x0E, 0x74, 0x0E));
        shadowOf(Looper.getMainLooper()).idle();
        // Nothing is reported before the closing header: the transfer's samples and the held
        // reading stay back until it ends.
        assertTrue(results.isEmpty());
        processor.addCache(bytes(0xAA, 0xAA, 3, 0x00, 2, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // Two cache samples come first, marked isCache, then the held live reading last, not
        // marked.
        assertEquals(3, results.size());
        assertArrayEquals(new float[]{36.90f, 36.90f, 36.90f}, results.get(0).temps, 0.001f);
        assertArrayEquals(new float[]{37.00f, 37.00f, 37.00f}, results.get(1).temps, 0.001f);
        assertTrue(results.get(0).isCache && results.get(1).isCache);
        assertArrayEquals(new float[]{37.00f, 36.28f, 36.00f}, results.get(2).temps, 0.001f);
        assertTrue(!results.get(2).isCache);
        // Version 1: the third byte is the environment, in hundredths below the body.
        processor.addCache(bytes(0xAA, 0xAA, 3, 0x11, 1, 0));
        processor.addCache(bytes(0x42, 0x0E, 200));
        processor.addCache(bytes(0xAA, 0xAA, 3, 0x10, 1, 0));
        // Version 2: body and two environment values.
        processor.addCache(bytes(0xAA, 0xAA, 3, 0x21, 1, 0));
        processor.addCache(bytes(0x42, 0x0E, 0x2C, 0x0E, 0x10, 0x0E));
        processor.addCache(bytes(0xAA, 0xAA, 3, 0x20, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // The version 1 and version 2 transfers each add one result, five in all.
        assertEquals(5, results.size());
        assertArrayEquals(new float[]{36.50f, 34.50f, 34.50f}, results.get(3).temps, 0.001f);
        assertArrayEquals(new float[]{36.50f, 36.28f, 36.00f}, results.get(4).temps, 0.001f);
    }

    @Test
    public void connectingAnotherPatchWithTheSamePidConnectsThatPatch() {
        Patch first = new Patch("T0601", "00:11:22:33:06:01", "1.0");
        Patch second = new Patch("T0601", "00:11:22:33:06:02", "1.0");
        ChSdkManager sdk = ChSdkManager.getInstance();
        sdk.init(new Handler(Looper.getMainLooper()), RuntimeEnvironment.getApplication());
        for (Patch patch : new Patch[]{first, second}) {
            ChScanResult result = new ChScanResult();
            // Both patches carry the same pid, T0601, and differ only by MAC address. They connect
            // in turn, each waited on for up to 3000 ms.
            result.pid = patch.name;
            result.type = 1;
            result.address = patch.mac;
            sdk.connect(result);
            host.until(patch::connected, 3000);
        }
        // The current device must be the second patch's address, not a link reused by pid.
        assertEquals(second.mac, sdk.getCurrentDevice().address);
        sdk.release();
    }

    private final List<String> decisions = new ArrayList<>();
    /**
     * Records each decision the cache takes, in order. A restore is recorded with the temperature
     * it restores.
     */
    private final ChTempCache.TempRestoreProcessor recorder = new ChTempCache.TempRestoreProcessor() {
        public void reStart() {
            decisions.add("reStart");
        }

        public void restoreTempData(ChTempData data) {
            decisions.add("restore " + data.temp);
        }
    };

    private static ChTempData reading(long time, ChTempStatus status) {
        ChTempData data = new ChTempData();
        data.time = time;
        // Every reading has temperature 36.8, which the recorder shows as "restore 36.8".
        data.temp = 36.8f;
        data.temps = new float[]{36.7f, 36.2f, 36.0f};
        data.status = status;
        return data;
    }

    @Test
    public void restoreNeedsTheSamePidUnexpiredAndMoreThan60PercentOfTheSamples() throws Exception {
        long now = System.currentTimeMillis();
        // A warmed-up reading a minute ago is kept; at one reading a second, 36 samples are 60%.
        TemperatureTest.restartedCache().setCacheDevice("P1");
        ChTempCache.getInstance(RuntimeEnvironment.getApplication()).receiveTempData(reading(now - 60000, ChTempStatus.OXTER_OPEN_STATUS));
        ChTempCache cache = TemperatureTest.restartedCache();
        cache.setProcessor(recorder);
        cache.setCacheDevice("P1");
        // The count of 37 arrives before any reading. No decision follows two readings, and the
        // third brings the restore.
        cache.receiveCacheTemp(37);
        cache.receiveTempData(reading(now, ChTempStatus.OXTER_CLOSE_STATUS));
        cache.receiveTempData(reading(now + 1000, ChTempStatus.OXTER_CLOSE_STATUS));
        assertTrue(decisions.isEmpty());
        cache.receiveTempData(reading(now + 2000, ChTempStatus.OXTER_CLOSE_STATUS));
        assertEquals(Collections.singletonList("restore 36.8"), decisions);
        // The count arriving after the readings decides too; 36 is not more than 60%.
        decisions.clear();
        cache = TemperatureTest.restartedCache();
        cache.setProcessor(recorder);
        cache.setCacheDevice("P1");
        cache.receiveTempData(reading(now, ChTempStatus.OXTER_CLOSE_STATUS));
        cache.receiveTempData(reading(now + 1000, ChTempStatus.OXTER_CLOSE_STATUS));
        // When the count comes after the readings, the decision comes at once. 36 is exactly 60%,
        // not more, so the cache restarts.
        cache.receiveCacheTemp(36);
        assertEquals(Collections.singletonList("reStart"), decisions);
        // Another patch: a fresh start at once, and the kept state is gone.
        decisions.clear();
        cache = TemperatureTest.restartedCache();
        cache.setProcessor(recorder);
        // A different device gets reStart as soon as it is set, with no reading needed.
        cache.setCacheDevice("P2");
        assertEquals(Collections.singletonList("reStart"), decisions);
        // A kept state older than 12 h: a fresh start at once.
        TemperatureTest.restartedCache().setCacheDevice("P1");
        // Kept 13 hours ago, past the 12-hour limit, so setting the same device restarts at once.
        ChTempCache.getInstance(RuntimeEnvironment.getApplication()).receiveTempData(reading(now - 13 * 3600000L, ChTempStatus.OXTER_OPEN_STATUS));
        decisions.clear();
        cache = TemperatureTest.restartedCache();
        cache.setProcessor(recorder);
        cache.setCacheDevice("P1");
        assertEquals(Collections.singletonList("reStart"), decisions);
    }

    @Test
    public void algorithmStatesMapBothWays() {
        // The algorithm is one shared instance. Each status is set through resetLastStatus with a
        // reading of that status before its model is processed.
        ChTempAlgProcessor algorithm = ChTempAlgProcessor.getIntance();
        for (ChTempStatus status : ChTempStatus.values()) {
            algorithm.resetLastStatus(reading(0, status));
            // A reading that keeps the state: on the body, or cool when off it.
            float skin = status == ChTempStatus.OUT_BODY_STATUS ? 30.0f : 36.5f;
            ChInnerTempModel model = new ChInnerTempModel();
            model.setBodyTemp(skin);
            // Both environment values sit 0.5 below the skin value: 36.0 on the body, or 29.5 for
            // the out-of-body case.
            model.setEnvTemps(new float[]{skin - 0.5f, skin - 0.5f});
            assertEquals(status, algorithm.processAlg(model).status);
        }
    }
}
