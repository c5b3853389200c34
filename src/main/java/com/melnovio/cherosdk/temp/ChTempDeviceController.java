/*
 * Controls one BLE temperature device: enables notifications for the temperature measurement,
 * device cache and battery characteristics and passes each value to a ChTempProcessor created for
 * the scanned pid. startMonitor runs on the work handler and wires the processor into the
 * ChTempCache singleton before subscribing, so the cache decision and the first readings reach the
 * same processor. onServiceDiscovered re-subscribes the battery and restarts monitoring if it was
 * active. Failed subscriptions and interval writes are retried until they succeed.
 */
package com.melnovio.cherosdk.temp;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.melnovio.cherosdk.ChDeviceController;
import com.melnovio.cherosdk.ChSdkManager;
import com.melnovio.cherosdk.bluetooth.ChBleData;
import com.melnovio.cherosdk.bluetooth.ChBleStatus;
import com.melnovio.cherosdk.bluetooth.ChScanResult;
import com.melnovio.cherosdk.temp.model.ChTempData;
import com.melnovio.cherosdk.temp.processor.ChTempProcessor;
import com.melnovio.cherosdk.tool.CrLog;

import java.util.UUID;

public class ChTempDeviceController extends ChDeviceController {
    /**
     * Each UUID is a 16-bit value in the Bluetooth base-UUID form. The measurement, cache and
     * interval characteristics are all addressed through HT_SERVICE_UUID.
     */
    public static final UUID HT_SERVICE_UUID = UUID.fromString("00001809-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_MEASUREMENT_CHARACTERISTIC = UUID.fromString("00002A1C-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_BATTERY_SERVICE = UUID.fromString("0000180F-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_BATTERY_LEVEL_CHARACTERISTIC = UUID.fromString("00002A19-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_TEMP_CACHE_CHARACTERISTIC = UUID.fromString("00003001-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_TEMP_INTERVAL = UUID.fromString("00002a21-0000-1000-8000-00805f9b34fb");
    public static final UUID CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Set and cleared on the work handler. The subscription retries and onServiceDiscovered read
     * it to decide whether to continue.
     */
    private boolean isMonitor;
    private ChTempProcessor mProcessor;
    /**
     * Main-looper handler, used only to delay retries of the interval writes by 500 ms.
     */
    Handler mTempHandler = new Handler(Looper.getMainLooper());

    public ChTempDeviceController(Context context, ChScanResult result) {
        super(context, result);
        // The processor shares the superclass work handler, so its work is ordered with the posted
        // runnables below.
        mProcessor = new ChTempProcessor(mWorkHandler, mContext);
        mProcessor.init(result.pid);
    }

    @Override
    public boolean isConnected() {
        return listener.isConnected();
    }

    public void resetLastTempStatus(final ChTempData status) {
        if (mProcessor != null) {
            mProcessor.resetLastTempStatus(status);
        }
    }

    @Override
    public void postRunableInThread(Runnable runnable) {
        mWorkHandler.post(runnable);
    }

    @Override
    public void startMonitor() {
        postRunableInThread(new Runnable() {
            @Override
            public void run() {
                isMonitor = true;
                CrLog.i("[SDK Manager] startMonitor mProcessor=" + mProcessor);
                // setProcessor must come before setCacheDevice, so that a reStart issued during
                // setCacheDevice reaches this processor.
                ChTempCache.getInstance(mContext).setProcessor(mProcessor);
                ChTempCache.getInstance(mContext).setCacheDevice(mScanResult.pid);

                if (mProcessor != null) {
                    mProcessor.waitHandleCache();
                    mProcessor.initCallback();
                }
                // Subscribes to the cache characteristic before the measurement characteristic;
                // each call retries on its own until it succeeds or monitoring stops.
                listenCache();
                listenTemp();
            }
        });

    }

    @Override
    public void reStart() {
        if (mProcessor != null) {
            mProcessor.reStart();
        }
    }

    @Override
    public void stopMonitor() {
        postRunableInThread(new Runnable() {
            @Override
            public void run() {
                // Only the measurement notification is stopped; the cache notification stays on.
                // Clearing the flag also ends any pending listenTemp or listenCache retries.
                if (isConnected()) {
                    stopListenTemp();
                }
                isMonitor = false;
            }
        });
    }

    @Override
    public boolean isMonitor() {
        return isMonitor;
    }

    @Override
    public void changeToLowerHz() {
        postRunableInThread(new Runnable() {
            @Override
            public void run() {
                byte[] cmd = {0x05};
                boolean result = listener.writeCmd(HT_SERVICE_UUID, UUID_TEMP_INTERVAL, cmd);
                CrLog.i("[SDK Manager] changeToLowerHz result:" + result);
                if (!result) {
                    // A failed write is retried 500 ms later via the main looper. changeToLowerHz
                    // then posts to the work handler again, so this repeats until writeCmd reports
                    // success.
                    mTempHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            changeToLowerHz();
                        }
                    }, 500);
                }
            }
        });
    }

    @Override
    public void changeToNormalHz() {
        postRunableInThread(new Runnable() {
            @Override
            public void run() {
                byte[] cmd = {0x01};
                boolean result = listener.writeCmd(HT_SERVICE_UUID, UUID_TEMP_INTERVAL, cmd);
                CrLog.i("[SDK Manager] changeToNormalHz result:" + result);
                // Same retry loop as changeToLowerHz, with a different one-byte command.
                if (!result) {
                    mTempHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            changeToNormalHz();
                        }
                    }, 500);
                }
            }
        });
    }

    @Override
    public void release() {
        super.release();
        if (listener != null) {
            listener.release();
        }
    }

    @Override
    public void onServiceDiscovered(Message message) {
        super.onServiceDiscovered(message);
        // The battery is subscribed on every service discovery, whether or not monitoring is on.
        listenBattery((ChBleStatus) message.obj);
        // After a reconnect, monitoring is re-run 400 ms later on mHandler. With an unchanged pid,
        // ChTempCache takes its same-device branch and does not restore.
        if (isMonitor) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startMonitor();
                }
            }, 400);
        }

    }

    @Override
    public void clearAccCalibration() {

    }

    @Override
    public void resetAccCalibration(int x, int y, int z) {

    }

    /**
     * Enables the notification and also reads the level once, so the first value arrives through
     * onRead and later values through onDataCome.
     */
    private void listenBattery(ChBleStatus status) {
        BluetoothGattService batteryService = status.gatt.getService(UUID_BATTERY_SERVICE);
        if (batteryService != null) {
            BluetoothGattCharacteristic dataCharacteristic = batteryService.getCharacteristic(UUID_BATTERY_LEVEL_CHARACTERISTIC);
            if (dataCharacteristic != null) {
                status.gatt.setCharacteristicNotification(dataCharacteristic, true);
                status.gatt.readCharacteristic(dataCharacteristic);
            }
        }
    }

    /**
     * Only the battery level is battery data; the device-information reads are handled by the
     * superclass.
     */
    @Override
    protected void onRead(Message message) {
        super.onRead(message);
        if (UUID_BATTERY_LEVEL_CHARACTERISTIC.equals(((ChBleData) message.obj).characteristic.getUuid()))
            onBatteryRead(message);
    }

    @Override
    protected void onConnected() {
        super.onConnected();
    }

    private void onBatteryRead(Message message) {
        ChBleData data = (ChBleData) message.obj;
        mProcessor.addBatteryData(data.values);
    }




    /**
     * The retry is posted straight back to the work handler with no delay, so it keeps looping
     * while isMonitor is true and notifyCharacteristic fails.
     */
    private void listenTemp() {
        boolean suc = listener.notifyCharacteristic(HT_SERVICE_UUID, UUID_MEASUREMENT_CHARACTERISTIC, true);
        if (!suc) {
            CrLog.e("[SDK Manager] listen temp failed, retry..");
            postRunableInThread(new Runnable() {
                @Override
                public void run() {
                    if (isMonitor) {
                        listenTemp();
                    }
                }
            });
        } else {
            CrLog.i("[SDK Manager] listen temp success.");
        }
    }

    private void listenCache() {
        boolean suc = listener.notifyCharacteristic(HT_SERVICE_UUID, UUID_TEMP_CACHE_CHARACTERISTIC, true);
        if (!suc) {
            CrLog.e("[SDK Manager] listen cache failed, retry..");
            postRunableInThread(new Runnable() {
                @Override
                public void run() {
                    if (isMonitor) {
                        listenCache();
                    }
                }
            });
        } else {
            CrLog.i("[SDK Manager] listen cache success.");
        }
    }

    private void stopListenTemp() {
        listener.stopNotifyCharacteristic(HT_SERVICE_UUID, UUID_MEASUREMENT_CHARACTERISTIC);
    }

    @Override
    protected void onDataCome(Message message) {
        // Dispatches by characteristic UUID; values from any other characteristic are dropped.
        ChBleData data = (ChBleData) message.obj;
        if (UUID_BATTERY_LEVEL_CHARACTERISTIC.equals(data.characteristic.getUuid())) {
            mProcessor.addBatteryData(data.values);
        } else if (UUID_MEASUREMENT_CHARACTERISTIC.equals(data.characteristic.getUuid())) {
            CrLog.d("onDataCome  MEASUREMENT_CHARACTERISTIC value=" + data.values);
            mProcessor.addTempData(data.values);

        } else if (UUID_TEMP_CACHE_CHARACTERISTIC.equals(data.characteristic.getUuid())) {
            CrLog.d("onDataCome cache value=" + data.values);
            mProcessor.addCache(data.values);
        }
    }

    @Override
    protected void onRssi(Message message) {
        ChBleStatus status = (ChBleStatus) message.obj;
        // RSSI goes straight to the SDK-wide callback and bypasses the processor.
        ChSdkManager.getInstance().getCallback().onRssiData(status.rssi);
    }

    @Override
    protected void onDisConnected() {
        super.onDisConnected();
    }
}
