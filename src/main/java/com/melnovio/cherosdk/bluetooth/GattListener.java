package com.melnovio.cherosdk.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.Handler;

import com.melnovio.cherosdk.tool.CrLog;

import java.util.LinkedList;
import java.util.UUID;

/**
 * The GATT link to the device of one ChScanResult. Every link event goes to the Handler given by
 * setHandler as a Message (see ChDeviceController.handleConnectMsg): 0 disconnected, 1
 * connecting, 2 connected, 4 characteristic read (obj ChBleData), 5 characteristic written (obj
 * ChBleData), 6 notification or indication (obj ChBleData), 10 RSSI (obj ChBleStatus), 12
 * services discovered (obj ChBleStatus), 13 service discovery failed, 15 no GATT client could be
 * made. 4 and 6 carry values that are null when the event had none.
 * <p>
 * GATT callbacks are moved onto the Handler's thread, the thread the controller calls in from, so
 * the link state below is only changed there. Once the link is up, services are discovered, then
 * the device information characteristics the device has are read one at a time, and only then
 * are 2 and 12 sent and isConnected true, so the controller's and the app's own operations start
 * on a ready, free link (the app starts monitoring on 2, and monitoring started before 12 would be
 * started again by the controller's onServiceDiscovered).
 */
public class GattListener {
    /**
     * Device Information service (0x180A) characteristics: Software Revision String, Hardware
     * Revision String and Model Number String.
     */
    public static final UUID CHARACTERISTIC_SOFTWARE_REVISION = UUID.fromString("00002a28-0000-1000-8000-00805f9b34fb");
    public static final UUID CHARACTERISTIC_HARDWARE_REVISION = UUID.fromString("00002a27-0000-1000-8000-00805f9b34fb");
    public static final UUID CHARACTERISTIC_MODEL_NUMBER = UUID.fromString("00002a24-0000-1000-8000-00805f9b34fb");
    private static final UUID DEVICE_INFORMATION_SERVICE = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final UUID[] DEVICE_INFORMATION_CHARACTERISTICS = {
            CHARACTERISTIC_SOFTWARE_REVISION, CHARACTERISTIC_HARDWARE_REVISION, CHARACTERISTIC_MODEL_NUMBER};

    public static final int MSG_DISCONNECTED = 0;
    public static final int MSG_CONNECTING = 1;
    public static final int MSG_CONNECTED = 2;
    public static final int MSG_READ = 4;
    public static final int MSG_WRITE = 5;
    public static final int MSG_NOTIFY = 6;
    public static final int MSG_RSSI = 10;
    public static final int MSG_SERVICES_DISCOVERED = 12;
    public static final int MSG_DISCOVER_FAILED = 13;
    public static final int MSG_CONNECT_FAILED = 15;
    /**
     * A read that the stack refuses, because another GATT operation is still running, is tried
     * again after this many ms.
     */
    private static final long READ_RETRY_DELAY = 100;

    private Context mContext;
    private ChScanResult mScanResult;
    private Handler mHandler;
    private BluetoothGatt mGatt;
    private volatile boolean isConnected;
    private final LinkedList<BluetoothGattCharacteristic> mReadQueue = new LinkedList<>();
    private BluetoothGattCharacteristic mReading;
    private boolean isDiscoveryPending;

    public GattListener(Context context, ChScanResult result) {
        this.mContext = context;
        this.mScanResult = result;
    }

    public void setHandler(Handler handler) {
        this.mHandler = handler;
    }

    public boolean isConnected() {
        return isConnected;
    }

    /**
     * Does nothing while connected. Otherwise any earlier client is closed and a new one made;
     * the result comes as 2 or 0, or 15 at once when no client could be made.
     */
    public void connect() {
        if (isConnected) {
            return;
        }
        closeGatt();
        send(MSG_CONNECTING, null);
        BluetoothAdapter adapter = ((BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(mScanResult.address);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mGatt = device.connectGatt(mContext, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
        } else {
            mGatt = device.connectGatt(mContext, false, mGattCallback);
        }
        if (mGatt == null) {
            send(MSG_CONNECT_FAILED, null);
        }
    }

    /**
     * The client is closed at once and 0 sent, without waiting for the stack's callback, which
     * closing unregisters.
     */
    public void disconnect() {
        if (mGatt != null) {
            mGatt.disconnect();
        }
        closeGatt();
        send(MSG_DISCONNECTED, null);
    }

    /**
     * Closes the link without sending anything.
     */
    public void release() {
        closeGatt();
    }

    public void readRssi() {
        if (mGatt != null && isConnected) {
            mGatt.readRemoteRssi();
        }
    }

    /**
     * False when not connected, when services are not discovered yet or lack the characteristic,
     * or when the stack refuses the write (for example while another operation runs); callers try
     * again. Completion comes as 5.
     */
    public boolean writeCmd(UUID serviceUuid, UUID characteristicUuid, byte[] cmd) {
        BluetoothGattCharacteristic characteristic = findCharacteristic(serviceUuid, characteristicUuid);
        if (characteristic == null) {
            return false;
        }
        characteristic.setValue(cmd);
        return mGatt.writeCharacteristic(characteristic);
    }

    /**
     * Turns notifications (or indications, for a characteristic that only indicates) on or off,
     * locally and by writing the characteristic's 0x2902 descriptor. False as for writeCmd, and
     * also when the characteristic has no 0x2902 descriptor.
     */
    public boolean notifyCharacteristic(UUID serviceUuid, UUID characteristicUuid, boolean enable) {
        BluetoothGattCharacteristic characteristic = findCharacteristic(serviceUuid, characteristicUuid);
        if (characteristic == null || !mGatt.setCharacteristicNotification(characteristic, enable)) {
            return false;
        }
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        if (descriptor == null) {
            return false;
        }
        if (!enable) {
            descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        } else if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        } else {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
        }
        return mGatt.writeDescriptor(descriptor);
    }

    public boolean stopNotifyCharacteristic(UUID serviceUuid, UUID characteristicUuid) {
        return notifyCharacteristic(serviceUuid, characteristicUuid, false);
    }

    private BluetoothGattCharacteristic findCharacteristic(UUID serviceUuid, UUID characteristicUuid) {
        if (mGatt == null || !isConnected) {
            return null;
        }
        BluetoothGattService service = mGatt.getService(serviceUuid);
        if (service == null) {
            return null;
        }
        return service.getCharacteristic(characteristicUuid);
    }

    private void closeGatt() {
        isConnected = false;
        isDiscoveryPending = false;
        mReadQueue.clear();
        mReading = null;
        mHandler.removeCallbacks(mReadNextRunnable);
        if (mGatt != null) {
            mGatt.close();
            mGatt = null;
        }
    }

    private void send(int what, Object obj) {
        mHandler.obtainMessage(what, obj).sendToTarget();
    }

    private void onStateChange(BluetoothGatt gatt, int status, int newState) {
        // A client already replaced by connect or closed is only closed again.
        if (gatt != mGatt) {
            gatt.close();
            return;
        }
        CrLog.i("[SDK Manager] connection state:" + newState + " status:" + status);
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            if (!gatt.discoverServices()) {
                send(MSG_DISCOVER_FAILED, null);
            }
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            closeGatt();
            send(MSG_DISCONNECTED, null);
        }
    }

    private void onDiscovered(BluetoothGatt gatt, int status) {
        if (gatt != mGatt) {
            return;
        }
        if (status != BluetoothGatt.GATT_SUCCESS) {
            send(MSG_DISCOVER_FAILED, null);
            return;
        }
        mReadQueue.clear();
        BluetoothGattService infoService = gatt.getService(DEVICE_INFORMATION_SERVICE);
        if (infoService != null) {
            for (UUID uuid : DEVICE_INFORMATION_CHARACTERISTICS) {
                BluetoothGattCharacteristic characteristic = infoService.getCharacteristic(uuid);
                if (characteristic != null && (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) != 0) {
                    mReadQueue.add(characteristic);
                }
            }
        }
        isDiscoveryPending = true;
        readNext();
    }

    /**
     * Starts the next queued read when none is running; with the queue empty, sends 2 and 12 if
     * discovery is waiting for it.
     */
    private void readNext() {
        if (mGatt == null || mReading != null) {
            return;
        }
        if (mReadQueue.isEmpty()) {
            if (isDiscoveryPending) {
                isDiscoveryPending = false;
                isConnected = true;
                send(MSG_CONNECTED, null);
                send(MSG_SERVICES_DISCOVERED, new ChBleStatus(mGatt, 0));
            }
            return;
        }
        mReading = mReadQueue.poll();
        if (!mGatt.readCharacteristic(mReading)) {
            mReadQueue.addFirst(mReading);
            mReading = null;
            mHandler.postDelayed(mReadNextRunnable, READ_RETRY_DELAY);
        }
    }

    private void onReadDone(BluetoothGattCharacteristic characteristic) {
        if (mReading != null && mReading.getUuid().equals(characteristic.getUuid())) {
            mReading = null;
            readNext();
        }
    }

    private final Runnable mReadNextRunnable = new Runnable() {
        @Override
        public void run() {
            readNext();
        }
    };

    private void onRead(final BluetoothGattCharacteristic characteristic, byte[] value, int status) {
        send(MSG_READ, new ChBleData(characteristic, status == BluetoothGatt.GATT_SUCCESS ? value : null));
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                onReadDone(characteristic);
            }
        });
    }

    /**
     * The value-carrying callbacks added in API 33 and the older ones that read the value from the
     * characteristic are both handled; the stack calls only one of each pair.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    onStateChange(gatt, status, newState);
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    onDiscovered(gatt, status);
                }
            });
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            onRead(characteristic, characteristic.getValue(), status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            onRead(characteristic, value, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            send(MSG_WRITE, new ChBleData(characteristic, characteristic.getValue()));
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            send(MSG_NOTIFY, new ChBleData(characteristic, characteristic.getValue()));
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            send(MSG_NOTIFY, new ChBleData(characteristic, value));
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                send(MSG_RSSI, new ChBleStatus(gatt, rssi));
            }
        }
    };
}
