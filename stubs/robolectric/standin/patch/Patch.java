package standin.patch;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the Bluetooth body-temperature patch, a device this machine lacks. It lives in
 * Robolectric's Bluetooth shadows: it advertises its name, its MAC and the Health Thermometer
 * service, offers its GATT services when the app connects, and sends what it is given (a
 * temperature, a battery level, any value) as the app's notifications and indications.
 * Services beyond the standard ones are added with service()/characteristic().
 */
public class Patch {

    public static final UUID THERMOMETER = uuid("1809");
    public static final UUID MEASUREMENT = uuid("2a1c");
    public static final UUID INTERVAL = uuid("2a21");
    public static final UUID BATTERY_SERVICE = uuid("180f");
    public static final UUID BATTERY = uuid("2a19");
    public static final UUID DEVICE_INFORMATION = uuid("180a");
    public static final UUID FIRMWARE_REVISION = uuid("2a26");
    public static final UUID CCCD = uuid("2902");
    // The firmware upgrade service.
    public static final UUID UPGRADE = uuid("ffc0");
    public static final UUID IDENTIFY = uuid("ffc1");
    public static final UUID BLOCK = uuid("ffc2");
    public static final UUID UPGRADE_STATUS = uuid("ffc4");
    // What the thermometer SDK (ChTempDeviceController, GattListener) reads besides the above.
    public static final UUID CACHE = uuid("3001");
    public static final UUID SOFTWARE_REVISION = uuid("2a28");
    public static final UUID HARDWARE_REVISION = uuid("2a27");
    public static final UUID MODEL_NUMBER = uuid("2a24");

    public final String name;
    public final String mac;
    public final BluetoothAdapter adapter;
    public final BluetoothDevice device;
    private final Map<UUID, BluetoothGattService> services = new LinkedHashMap<>();
    private final Map<UUID, BluetoothGattCharacteristic> characteristics = new LinkedHashMap<>();
    private final List<BluetoothGatt> links = new ArrayList<>();
    private BluetoothGatt gatt;
    private byte[][] blocks;
    private int failAt;
    private UUID refused;
    private final ByteArrayOutputStream kept = new ByteArrayOutputStream();
    private int keptCount;

    public Patch(String name, String mac, String firmwareRevision) {
        this.name = name;
        this.mac = mac;
        adapter = ((BluetoothManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(mac);
        BluetoothGattService thermometer = service(THERMOMETER);
        characteristic(thermometer, MEASUREMENT, BluetoothGattCharacteristic.PROPERTY_INDICATE
                | BluetoothGattCharacteristic.PROPERTY_NOTIFY, null);
        characteristic(thermometer, INTERVAL, BluetoothGattCharacteristic.PROPERTY_READ
                | BluetoothGattCharacteristic.PROPERTY_WRITE, new byte[]{1});
        characteristic(service(BATTERY_SERVICE), BATTERY, BluetoothGattCharacteristic.PROPERTY_READ
                | BluetoothGattCharacteristic.PROPERTY_NOTIFY, new byte[]{100});
        characteristic(service(DEVICE_INFORMATION), FIRMWARE_REVISION, BluetoothGattCharacteristic.PROPERTY_READ,
                firmwareRevision.getBytes());
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    public static UUID uuid(String shortId) {
        return UUID.fromString("0000" + shortId + "-0000-1000-8000-00805f9b34fb");
    }

    /** Adds (or returns) one of the patch's GATT services. */
    public BluetoothGattService service(UUID id) {
        BluetoothGattService service = services.get(id);
        if (service == null) {
            service = new BluetoothGattService(id, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            services.put(id, service);
        }
        return service;
    }

    /** Adds a characteristic; one that notifies or indicates gets its 0x2902 descriptor. */
    public BluetoothGattCharacteristic characteristic(BluetoothGattService service, UUID id, int properties, byte[] value) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(id, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if (value != null) {
            characteristic.setValue(value);
        }
        if ((properties & (BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0) {
            characteristic.addDescriptor(new BluetoothGattDescriptor(CCCD,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        service.addCharacteristic(characteristic);
        characteristics.put(id, characteristic);
        return characteristic;
    }

    public BluetoothGattCharacteristic characteristic(UUID id) {
        return characteristics.get(id);
    }

    /** Makes the patch seen by the next scans, at the given signal strength. */
    public void advertise(int rssi) {
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.write(2);
        record.write(0x01);
        record.write(0x06);
        record.write(3);
        record.write(0x03);
        record.write(0x09);
        record.write(0x18);
        record.write(name.length() + 1);
        record.write(0x09);
        record.write(name.getBytes(), 0, name.length());
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
                new ScanResult(device, ScanRecord.parseFromBytes(record.toByteArray()), rssi, 0));
    }

    private void accept(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        for (BluetoothGattService service : services.values()) {
            shadow.addDiscoverableService(service);
        }
        for (BluetoothGattCharacteristic characteristic : characteristics.values()) {
            if (characteristic.getDescriptor(CCCD) != null) {
                shadow.allowCharacteristicNotification(characteristic);
                // Each new link starts with notifications and indications off.
                characteristic.getDescriptor(CCCD).setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            }
        }
        this.gatt = gatt;
        links.add(gatt);
        // The link comes up: the shadow marks it connected and tells the app's callback.
        shadow.notifyConnection(mac);
    }

    public boolean connected() {
        return gatt != null && shadowOf(gatt).isConnected();
    }

    /** How many times the app has connected to the patch. */
    public int connections() {
        return links.size();
    }

    /** The patch sends value on characteristic id, as a notification or indication. */
    public void send(UUID id, byte[] value) {
        BluetoothGattCharacteristic characteristic = characteristics.get(id);
        characteristic.setValue(value);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic, value);
    }

    /** A reading in the form the app reads on 2a1c: hundredths of a degree, a little-endian int. */
    public void sendTemperature(double celsius) {
        send(MEASUREMENT, ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN)
                .putInt((int) Math.round(celsius * 100)).array());
    }

    public void sendBattery(int percent) {
        send(BATTERY, new byte[]{(byte) percent});
    }

    /**
     * The patch drops the link, as when it is taken out of range. notifyDisconnection itself tells
     * the app's callback (STATE_DISCONNECTED), once, if the link was up.
     */
    public void drop() {
        shadowOf(gatt).notifyDisconnection(mac);
    }

    /** Whether the app has turned on notifications or indications of characteristic id. */
    public boolean subscribed(UUID id) {
        byte[] value = characteristics.get(id).getDescriptor(CCCD).getValue();
        return value != null && value[0] != 0;
    }

    /* ------------------------------------------------------------------ */
    /* Firmware upgrade over the ffc0 service, as SearchDeviceActivity drives it: the app turns on
     * the notifications of ffc1, ffc2 and ffc4, writes the image's first 16-byte block (its header)
     * to ffc1, then answers each block number the patch notifies on ffc2 (two bytes,
     * little-endian) with those two bytes and the next 16-byte block, written to ffc2. */

    /**
     * Offers the upgrade service. The image's size in blocks is read from its header, bytes 0-1
     * little-endian (this stand-in's own layout; the app passes the header on unread). The patch
     * asks for the blocks in turn; at block failAt (-1: never) it stops and reports failure, state
     * 1, on ffc4; after the last one it reports 0.
     */
    public void upgradable(int failAt) {
        this.failAt = failAt;
        BluetoothGattService service = service(UPGRADE);
        int properties = BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE;
        characteristic(service, IDENTIFY, properties, null);
        characteristic(service, BLOCK, properties, null);
        characteristic(service, UPGRADE_STATUS, BluetoothGattCharacteristic.PROPERTY_NOTIFY, null);
        // The patch hears the app's writes through the link's callback, which it wraps.
        shadowOf(device).setGattConnectionInterceptor(link -> {
            shadowOf(link).setGattCallback(new Listener(shadowOf(link).getGattCallback()));
            accept(link);
        });
    }

    /** With upgradable: the patch answers the app's next write to id with GATT_FAILURE. */
    public void refuse(UUID id) {
        refused = id;
    }

    /** The image taken so far, its blocks in order; null before the header. */
    public byte[] image() {
        if (blocks == null) {
            return null;
        }
        ByteArrayOutputStream image = new ByteArrayOutputStream();
        for (byte[] block : blocks) {
            if (block != null) {
                image.write(block, 0, block.length);
            }
        }
        return image.toByteArray();
    }

    private void written(UUID id, byte[] value) {
        int next;
        if (id.equals(IDENTIFY)) {
            blocks = new byte[(value[0] & 0xff) | (value[1] & 0xff) << 8][];
            next = 0;
        } else if (id.equals(BLOCK) && blocks != null) {
            int number = (value[0] & 0xff) | (value[1] & 0xff) << 8;
            blocks[number] = java.util.Arrays.copyOfRange(value, 2, value.length);
            next = number + 1;
        } else {
            return;
        }
        if (next == failAt) {
            send(UPGRADE_STATUS, new byte[]{1});
        } else if (next < blocks.length) {
            send(BLOCK, new byte[]{(byte) next, (byte) (next >> 8)});
        } else {
            send(UPGRADE_STATUS, new byte[]{0});
        }
    }

    /** Passes everything on to the app's callback, and hands the patch what the app writes. */
    private class Listener extends android.bluetooth.BluetoothGattCallback {

        private final android.bluetooth.BluetoothGattCallback app;

        Listener(android.bluetooth.BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            byte[] value = characteristic.getValue().clone();
            if (characteristic.getUuid().equals(refused)) {
                refused = null;
                app.onCharacteristicWrite(gatt, characteristic, BluetoothGatt.GATT_FAILURE);
                return;
            }
            app.onCharacteristicWrite(gatt, characteristic, status);
            written(characteristic.getUuid(), value);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            app.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            app.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            app.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            app.onCharacteristicRead(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            app.onCharacteristicRead(gatt, characteristic, value, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            app.onCharacteristicChanged(gatt, characteristic);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            app.onCharacteristicChanged(gatt, characteristic, value);
        }
    }


    /**
     * Adds the SDK's characteristics: 180a's revisions and model, and 3001, on which the patch sends
     * the readings it kept while not connected each time the app turns 3001's notifications on
     * (the SDK holds live readings back until that transfer ends).
     */
    public Patch sdkServices(String software, String hardware, String model) {
        BluetoothGattCharacteristic cache = new BluetoothGattCharacteristic(CACHE, BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        cache.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE) {
            @Override
            public boolean setValue(byte[] value) {
                boolean set = super.setValue(value);
                if (java.util.Arrays.equals(value, ENABLE_NOTIFICATION_VALUE)) {
                    sendCache();
                }
                return set;
            }
        });
        service(THERMOMETER).addCharacteristic(cache);
        characteristics.put(CACHE, cache);
        BluetoothGattService information = service(DEVICE_INFORMATION);
        characteristic(information, SOFTWARE_REVISION, BluetoothGattCharacteristic.PROPERTY_READ, software.getBytes());
        characteristic(information, HARDWARE_REVISION, BluetoothGattCharacteristic.PROPERTY_READ, hardware.getBytes());
        characteristic(information, MODEL_NUMBER, BluetoothGattCharacteristic.PROPERTY_READ, model.getBytes());
        return this;
    }

    /** The patch keeps a reading (°C) while not connected, sent later on 3001 as a version 2 sample. */
    public void keep(double body, double env0, double env1) {
        for (double value : new double[]{body, env0, env1}) {
            int hundredths = (int) Math.round(value * 100);
            kept.write(hundredths);
            kept.write(hundredths >> 8);
        }
        keptCount++;
    }

    /** The cache transfer: AA AA 03 (version 2, start), the samples three to a packet, AA AA 03 (end). */
    private void sendCache() {
        byte[] samples = kept.toByteArray();
        send(CACHE, new byte[]{(byte) 0xAA, (byte) 0xAA, 3, 0x21, (byte) keptCount, (byte) (keptCount >> 8)});
        for (int i = 0; i < samples.length; i += 18) {
            send(CACHE, java.util.Arrays.copyOfRange(samples, i, Math.min(i + 18, samples.length)));
        }
        send(CACHE, new byte[]{(byte) 0xAA, (byte) 0xAA, 3, 0x20, (byte) keptCount, (byte) (keptCount >> 8)});
        kept.reset();
        keptCount = 0;
    }

    /** A reading in the SDK's form on 2a1c: flags 0x20 (two environment values), the body as a
     *  little-endian int and the environment values as little-endian shorts, in hundredths of a degree. */
    public void sendReading(double body, double env0, double env1) {
        send(MEASUREMENT, ByteBuffer.allocate(9).order(ByteOrder.LITTLE_ENDIAN).put((byte) 0x20)
                .putInt((int) Math.round(body * 100)).putShort((short) Math.round(env0 * 100))
                .putShort((short) Math.round(env1 * 100)).array());
    }
}
