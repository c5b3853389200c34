/*
 * Stand-in for FastBle's BleManager, written from this app's calls in SearchDeviceActivity:
 * getInstance, init(Application), enableLog, setReConnectCount(count, interval),
 * setOperateTimeout, isSupportBle, isBlueEnable, scan, getScanSate (the library's own spelling),
 * cancelScan, connect (by BleDevice or by MAC), getConnectState, disconnect, notify, indicate,
 * read and write. It works over android.bluetooth:
 * - scan runs the BluetoothLeScanner, reports each device once per scan through onScanning and
 *   ends after SCAN_TIME_MILLIS (no caller sets a scan time) or cancelScan with onScanFinished and
 *   the devices found; the app only starts a scan when none runs, and with Bluetooth off (no
 *   scanner) onScanStarted(false) is all that comes;
 * - connect opens a GATT client, discovers the services before onConnectSuccess, and retries a
 *   failed attempt as setReConnectCount says before onConnectFail;
 * - disconnect closes the client once the link is down, and onDisConnected tells whether
 *   disconnect asked for it;
 * - notify and indicate turn on the characteristic notification and write the 0x2902 descriptor,
 *   read and write go to the characteristic; each starts at once (the app spaces its operations
 *   out and never runs two on one characteristic), and one with no answer within
 *   setOperateTimeout fails. Operations on a device that is not connected fail.
 * The app turns logging off with enableLog(false), and this stand-in logs nothing.
 * Every callback runs on the main thread.
 */
package com.clj.fastble;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleIndicateCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleReadCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.data.BleScanState;
import com.clj.fastble.exception.BleException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BleManager {

    /**
     * How long one scan runs before onScanFinished. No caller sets a scan time.
     */
    private static final long SCAN_TIME_MILLIS = 10000;

    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private static final int OPERATE_NOTIFY = 0;
    private static final int OPERATE_INDICATE = 1;
    private static final int OPERATE_READ = 2;
    private static final int OPERATE_WRITE = 3;

    private static BleManager instance;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private Context mContext;
    private BluetoothAdapter mAdapter;
    private int mReConnectCount = 0;
    private long mReConnectInterval = 0;
    private long mOperateTimeout = 5000;

    private BleScanState mScanState = BleScanState.STATE_IDLE;
    private BleScanCallback mScanCallback;
    private ScanCallback mLeScanCallback;
    private final List<BleDevice> mScanResults = new ArrayList<BleDevice>();
    private final Runnable mScanTimeout = new Runnable() {
        @Override
        public void run() {
            stopScan();
        }
    };

    /**
     * Connections by MAC address.
     */
    private final Map<String, Connection> mConnections = new HashMap<String, Connection>();

    public static synchronized BleManager getInstance() {
        if (instance == null) {
            instance = new BleManager();
        }
        return instance;
    }

    public void init(Application app) {
        mContext = app;
        BluetoothManager bluetoothManager = (BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE);
        mAdapter = bluetoothManager == null ? null : bluetoothManager.getAdapter();
    }

    public BleManager enableLog(boolean enable) {
        return this;
    }

    public BleManager setReConnectCount(int count, long interval) {
        mReConnectCount = count;
        mReConnectInterval = interval;
        return this;
    }

    public BleManager setOperateTimeout(long timeout) {
        mOperateTimeout = timeout;
        return this;
    }

    public boolean isSupportBle() {
        return mAdapter != null && mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public boolean isBlueEnable() {
        return mAdapter != null && mAdapter.isEnabled();
    }

    /* ------------------------------------------------------------------ */
    /* Scan */

    public void scan(final BleScanCallback callback) {
        BluetoothLeScanner scanner = mAdapter.getBluetoothLeScanner();
        if (scanner == null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onScanStarted(false);
                }
            });
            return;
        }
        mScanCallback = callback;
        mScanResults.clear();
        mScanState = BleScanState.STATE_SCANNING;
        mLeScanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, final ScanResult result) {
                final ScanCallback source = this;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        found(source, result);
                    }
                });
            }
        };
        // Posted before the scanner starts, since a scanner may report results at once.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onScanStarted(true);
            }
        });
        scanner.startScan(null, new ScanSettings.Builder().build(), mLeScanCallback);
        mHandler.postDelayed(mScanTimeout, SCAN_TIME_MILLIS);
    }

    public BleScanState getScanSate() {
        return mScanState;
    }

    public void cancelScan() {
        if (mScanState == BleScanState.STATE_SCANNING) {
            stopScan();
        }
    }

    private void found(ScanCallback source, ScanResult result) {
        // Results still queued from a scan that has ended are dropped.
        if (source != mLeScanCallback) {
            return;
        }
        String mac = result.getDevice().getAddress();
        for (BleDevice bleDevice : mScanResults) {
            if (bleDevice.getMac().equals(mac)) {
                return;
            }
        }
        BleDevice bleDevice = new BleDevice(result.getDevice(), result.getRssi());
        mScanResults.add(bleDevice);
        mScanCallback.onScanning(bleDevice);
    }

    private void stopScan() {
        mHandler.removeCallbacks(mScanTimeout);
        BluetoothLeScanner scanner = mAdapter.getBluetoothLeScanner();
        // With Bluetooth turned off there is no scanner, and no scan left to stop.
        if (scanner != null) {
            scanner.stopScan(mLeScanCallback);
        }
        mLeScanCallback = null;
        mScanState = BleScanState.STATE_IDLE;
        final BleScanCallback callback = mScanCallback;
        final List<BleDevice> results = new ArrayList<BleDevice>(mScanResults);
        mScanCallback = null;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onScanFinished(results);
            }
        });
    }

    /* ------------------------------------------------------------------ */
    /* Connect */

    public void connect(String mac, BleGattCallback callback) {
        connect(new BleDevice(mAdapter.getRemoteDevice(mac), 0), callback);
    }

    /**
     * Neither a null callback nor Bluetooth being off is checked here. FastBle's connect throws
     * IllegalArgumentException on a null callback and, with Bluetooth off, answers onConnectFail
     * at once.
     */
    public void connect(final BleDevice bleDevice, final BleGattCallback callback) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onStartConnect();
            }
        });
        final Connection existing = mConnections.get(bleDevice.getMac());
        // A device already connected keeps its one GATT client instead of opening a second.
        if (existing != null && existing.mState == BluetoothProfile.STATE_CONNECTED) {
            existing.mCallback = callback;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onConnectSuccess(existing.mBleDevice, existing.mGatt, BluetoothGatt.GATT_SUCCESS);
                }
            });
            return;
        }
        Connection connection = new Connection(bleDevice, callback);
        mConnections.put(bleDevice.getMac(), connection);
        connection.open();
    }

    /**
     * One of BluetoothProfile.STATE_DISCONNECTED, STATE_CONNECTING, STATE_CONNECTED or
     * STATE_DISCONNECTING. CONNECTED starts once the services are discovered.
     */
    public int getConnectState(BleDevice bleDevice) {
        // The state is tracked by this class and reaches CONNECTED only after discovery. FastBle
        // instead asks BluetoothManager for the device's GATT connection state, and gives
        // DISCONNECTED for a null device where this code throws.
        Connection connection = mConnections.get(bleDevice.getMac());
        return connection == null ? BluetoothProfile.STATE_DISCONNECTED : connection.mState;
    }

    public void disconnect(BleDevice bleDevice) {
        Connection connection = mConnections.get(bleDevice.getMac());
        if (connection != null && connection.mGatt != null) {
            connection.mState = BluetoothProfile.STATE_DISCONNECTING;
            connection.mGatt.disconnect();
        }
    }

    /* ------------------------------------------------------------------ */
    /* Characteristic operations */

    public void notify(BleDevice bleDevice, String uuid_service, String uuid_notify, BleNotifyCallback callback) {
        operate(bleDevice, OPERATE_NOTIFY, uuid_service, uuid_notify, null, callback);
    }

    public void indicate(BleDevice bleDevice, String uuid_service, String uuid_indicate, BleIndicateCallback callback) {
        operate(bleDevice, OPERATE_INDICATE, uuid_service, uuid_indicate, null, callback);
    }

    public void read(BleDevice bleDevice, String uuid_service, String uuid_read, BleReadCallback callback) {
        operate(bleDevice, OPERATE_READ, uuid_service, uuid_read, null, callback);
    }

    public void write(BleDevice bleDevice, String uuid_service, String uuid_write, byte[] data, BleWriteCallback callback) {
        operate(bleDevice, OPERATE_WRITE, uuid_service, uuid_write, data, callback);
    }

    /**
     * A null callback is not refused here, and a device that is not connected fails on a later
     * main-thread turn. FastBle's notify, indicate, read and write throw IllegalArgumentException
     * on a null callback and report a missing connection within the call.
     */
    private void operate(final BleDevice bleDevice, int type, String uuid_service, String uuid_characteristic, byte[] data, Object callback) {
        final Operation operation = new Operation();
        operation.type = type;
        operation.service = UUID.fromString(uuid_service);
        operation.characteristic = UUID.fromString(uuid_characteristic);
        operation.data = data;
        operation.callback = callback;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Connection connection = mConnections.get(bleDevice.getMac());
                if (connection == null || connection.mState != BluetoothProfile.STATE_CONNECTED) {
                    fail(operation, new BleException("device not connected"));
                } else {
                    connection.start(operation);
                }
            }
        });
    }

    private void succeed(Operation operation, byte[] value) {
        switch (operation.type) {
            case OPERATE_NOTIFY:
                ((BleNotifyCallback) operation.callback).onNotifySuccess();
                break;
            case OPERATE_INDICATE:
                ((BleIndicateCallback) operation.callback).onIndicateSuccess();
                break;
            case OPERATE_READ:
                ((BleReadCallback) operation.callback).onReadSuccess(value);
                break;
            case OPERATE_WRITE:
                ((BleWriteCallback) operation.callback).onWriteSuccess(1, 1, operation.data);
                break;
        }
    }

    private void fail(Operation operation, BleException exception) {
        switch (operation.type) {
            case OPERATE_NOTIFY:
                ((BleNotifyCallback) operation.callback).onNotifyFailure(exception);
                break;
            case OPERATE_INDICATE:
                ((BleIndicateCallback) operation.callback).onIndicateFailure(exception);
                break;
            case OPERATE_READ:
                ((BleReadCallback) operation.callback).onReadFailure(exception);
                break;
            case OPERATE_WRITE:
                ((BleWriteCallback) operation.callback).onWriteFailure(exception);
                break;
        }
    }

    private static class Operation {
        int type;
        UUID service;
        UUID characteristic;
        byte[] data;
        Object callback;
        Runnable timeout;
    }

    /**
     * One device's GATT client. The BluetoothGattCallback methods run on a binder thread and only
     * post to the main thread, where all the state here is kept.
     */
    private class Connection extends BluetoothGattCallback {

        private final BleDevice mBleDevice;
        private BleGattCallback mCallback;
        private BluetoothGatt mGatt;
        private int mState = BluetoothProfile.STATE_DISCONNECTED;
        private int mRetriesLeft = mReConnectCount;
        /**
         * Operations waiting for the device's answer, by characteristic UUID.
         */
        private final Map<UUID, Operation> mPending = new HashMap<UUID, Operation>();
        /**
         * Notify or indicate callbacks by characteristic UUID.
         */
        private final Map<UUID, Object> mCharacteristicCallbacks = new HashMap<UUID, Object>();

        private final Runnable mReconnect = new Runnable() {
            @Override
            public void run() {
                open();
            }
        };

        Connection(BleDevice bleDevice, BleGattCallback callback) {
            mBleDevice = bleDevice;
            mCallback = callback;
        }

        void open() {
            mState = BluetoothProfile.STATE_CONNECTING;
            mGatt = mBleDevice.getDevice().connectGatt(mContext, false, this);
        }

        /* Link */

        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    connectionStateChanged(gatt, status, newState);
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Answers for a client already closed are dropped.
                    if (gatt != mGatt) {
                        return;
                    }
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        mState = BluetoothProfile.STATE_CONNECTED;
                        mCallback.onConnectSuccess(mBleDevice, gatt, status);
                    } else {
                        attemptFailed(status);
                    }
                }
            });
        }

        private void connectionStateChanged(BluetoothGatt gatt, int status, int newState) {
            if (gatt != mGatt) {
                return;
            }
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                if (!gatt.discoverServices()) {
                    attemptFailed(status);
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                if (mState == BluetoothProfile.STATE_CONNECTING) {
                    attemptFailed(status);
                } else {
                    boolean isActiveDisConnected = mState == BluetoothProfile.STATE_DISCONNECTING;
                    close();
                    mCallback.onDisConnected(isActiveDisConnected, mBleDevice, gatt, status);
                }
            }
        }

        private void attemptFailed(int status) {
            BluetoothGatt gatt = mGatt;
            // Cleared first, so the answer to this disconnect is dropped.
            mGatt = null;
            gatt.disconnect();
            gatt.close();
            if (mRetriesLeft > 0) {
                mRetriesLeft--;
                mHandler.postDelayed(mReconnect, mReConnectInterval);
            } else {
                mState = BluetoothProfile.STATE_DISCONNECTED;
                forget();
                mCallback.onConnectFail(mBleDevice, new BleException("connect failed, gatt status " + status));
            }
        }

        private void close() {
            mGatt.close();
            mGatt = null;
            mState = BluetoothProfile.STATE_DISCONNECTED;
            forget();
            mCharacteristicCallbacks.clear();
            List<Operation> pending = new ArrayList<Operation>(mPending.values());
            mPending.clear();
            for (Operation operation : pending) {
                mHandler.removeCallbacks(operation.timeout);
                fail(operation, new BleException("device disconnected"));
            }
        }

        private void forget() {
            if (mConnections.get(mBleDevice.getMac()) == this) {
                mConnections.remove(mBleDevice.getMac());
            }
        }

        /* Operations */

        /**
         * Starts an operation at once; the device's answer (or setOperateTimeout) ends it.
         */
        void start(final Operation operation) {
            BluetoothGattCharacteristic characteristic = null;
            BluetoothGattService service = mGatt.getService(operation.service);
            if (service != null) {
                characteristic = service.getCharacteristic(operation.characteristic);
            }
            if (characteristic == null) {
                fail(operation, new BleException("characteristic " + operation.characteristic + " not found"));
                return;
            }
            boolean started;
            if (operation.type == OPERATE_NOTIFY || operation.type == OPERATE_INDICATE) {
                BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
                started = descriptor != null && mGatt.setCharacteristicNotification(characteristic, true);
                if (started) {
                    descriptor.setValue(operation.type == OPERATE_NOTIFY
                            ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                            : BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                    started = mGatt.writeDescriptor(descriptor);
                }
            } else if (operation.type == OPERATE_READ) {
                started = mGatt.readCharacteristic(characteristic);
            } else {
                characteristic.setValue(operation.data);
                started = mGatt.writeCharacteristic(characteristic);
            }
            if (!started) {
                fail(operation, new BleException("gatt refused the operation on " + operation.characteristic));
                return;
            }
            mPending.put(operation.characteristic, operation);
            operation.timeout = new Runnable() {
                @Override
                public void run() {
                    if (mPending.get(operation.characteristic) == operation) {
                        mPending.remove(operation.characteristic);
                        fail(operation, new BleException("operation timed out"));
                    }
                }
            };
            mHandler.postDelayed(operation.timeout, mOperateTimeout);
        }

        /**
         * Ends the operation on this characteristic with the device's answer.
         */
        private void postAnswer(final BluetoothGatt gatt, final UUID characteristic, final int status, final byte[] value) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Operation operation = gatt == mGatt ? mPending.remove(characteristic) : null;
                    if (operation == null) {
                        return;
                    }
                    mHandler.removeCallbacks(operation.timeout);
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        fail(operation, new BleException("gatt status " + status));
                        return;
                    }
                    if (operation.type == OPERATE_NOTIFY || operation.type == OPERATE_INDICATE) {
                        mCharacteristicCallbacks.put(characteristic, operation.callback);
                    }
                    succeed(operation, value);
                }
            });
        }

        /*
         * Only the answers' first forms are overridden: from API 33 on, the forms that carry the
         * value call them by default, with the value already in the characteristic. The value is
         * copied here, on the binder thread, before the characteristic changes again.
         */

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Ends a notify or an indicate.
            postAnswer(gatt, descriptor.getCharacteristic().getUuid(), status, null);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            byte[] value = characteristic.getValue();
            postAnswer(gatt, characteristic.getUuid(), status, value == null ? null : value.clone());
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            postAnswer(gatt, characteristic.getUuid(), status, null);
        }

        @Override
        public void onCharacteristicChanged(final BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            final UUID uuid = characteristic.getUuid();
            byte[] changed = characteristic.getValue();
            final byte[] value = changed == null ? new byte[0] : changed.clone();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (gatt != mGatt) {
                        return;
                    }
                    Object callback = mCharacteristicCallbacks.get(uuid);
                    if (callback instanceof BleNotifyCallback) {
                        ((BleNotifyCallback) callback).onCharacteristicChanged(value);
                    } else if (callback instanceof BleIndicateCallback) {
                        ((BleIndicateCallback) callback).onCharacteristicChanged(value);
                    }
                }
            });
        }
    }
}
