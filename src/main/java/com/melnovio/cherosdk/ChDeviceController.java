/*
 * Base controller for one scanned BLE device. It owns a worker HandlerThread whose looper receives
 * GattListener events through mHandler, turns them into ChSdkManager callbacks and leaves data
 * handling and monitoring to subclasses. The isWork flag, set when connect runs and cleared by
 * disConnect(true) or release, decides whether a dropped link is retried after 10 seconds. While
 * connected, RSSI is polled every 5 seconds. A scan cycle driven by scanHandler starts a
 * high-power scan, stops it after a minute, restarts it in balanced mode a minute later and then
 * stays on for 30 minutes between one-minute pauses.
 */
package com.melnovio.cherosdk;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;

import androidx.annotation.CallSuper;

import com.melnovio.cherosdk.bluetooth.ChBleData;
import com.melnovio.cherosdk.bluetooth.ChScanResult;
import com.melnovio.cherosdk.bluetooth.GattListener;
import com.melnovio.cherosdk.bluetooth.scan.ChBgScanTask;
import com.melnovio.cherosdk.tool.CrLog;

import java.io.UnsupportedEncodingException;

public abstract class ChDeviceController implements ChBgScanTask.CrScannerObserver {
    /**
     * Handled by handleConnectMsg on the worker looper; requestReadRssi re-sends it to itself to
     * keep polling.
     */
    public static final int MSG_READRSSI = 0x101;
    //for scan
    private static final int MSG_RESTART_SCAN = 0x1001;
    private static final int MSG_REALLYSCAN = 0x1002;
    protected Context mContext;
    /**
     * True from the connect task until an explicit stop; the reconnect task and the scan steps
     * check it to decide whether to go on.
     */
    private boolean isWork;
    protected boolean autoConnected;
    protected Handler mWorkHandler;
    private HandlerThread mWorkerThread;
    protected ChScanResult mScanResult;
    protected GattListener listener;
    protected Handler mHandler;
    /**
     * Keeps startScan from starting twice and lets reScan and reallyRescan do nothing once
     * stopScan has cleared it.
     */
    boolean isScan = false;
    long startScanTime;
    public void setAutoConnected(boolean autoConnected) {
        this.autoConnected = autoConnected;
    }

    public ChDeviceController(Context context, ChScanResult result) {
        this.mContext = context;
        this.mScanResult = result;
        // The thread must be started before getLooper, which returns null for a thread that is not
        // alive, and initHandler must create mHandler before setHandler so GattListener gets a
        // non-null handler.
        mWorkerThread = new HandlerThread("cheroSdkThread");
        mWorkerThread.start();
        mWorkHandler = new Handler(mWorkerThread.getLooper());
        initHandler(mWorkerThread.getLooper());
        listener = new GattListener(mContext, result);
        listener.setHandler(mHandler);
    }

    private void startWork() {
        CrLog.i("[SDK Manager] startWork");
        isWork = true;
    }

    private void stopWork() {
        CrLog.i("[SDK Manager] stopWork");
        if (isMonitor()) {
            stopMonitor();
        }
        isWork = false;
    }

    public ChScanResult getScanResult() {
        return mScanResult;
    }

    public boolean isConnected() {
        return listener.isConnected();
    }

    /**
     * The connection starts asynchronously through the subclass's postRunableInThread; isWork is
     * set inside that task, not here.
     */
    public void connect() {
        CrLog.i("[SDK Manager] connect device delay 500..");
        postRunableInThread(new Runnable() {
            @Override
            public void run() {
                CrLog.i("[SDK Manager] start connect device..");
                startWork();
                listener.connect();
            }
        });
    }

    /**
     * With stopWork false, isWork stays true, so a later MSG_DISCONNECTED still schedules a
     * reconnect; true also ends monitoring when it is active.
     */
    public void disConnect(final boolean stopWork) {
        CrLog.i("[SDK Manager] disconnect device entry...");
        postRunableInThread(new Runnable() {
            @Override
            public void run() {
                CrLog.i("[SDK Manager] start disconnect device");
                if (stopWork) {
                    stopWork();
                }
                listener.disconnect();
            }
        });
    }

    /**
     * Subclasses overriding this must call it; it drops queued worker tasks, quits the worker
     * looper that mHandler also uses, ends scanning and clears isWork.
     */
    @CallSuper
    public void release() {
        if (mWorkHandler != null) {
            mWorkHandler.removeCallbacksAndMessages(null);
        }
        if (mWorkerThread != null) {
            mWorkerThread.quit();
        }
        stopScan();
        stopWork();
    }

    public abstract void reStart();

    public abstract void postRunableInThread(Runnable runnable);

    /**
     * mHandler runs on the worker looper, so every GATT event and each RSSI poll are handled one
     * at a time on that thread.
     */
    private void initHandler(Looper looper) {
        mHandler = new Handler(looper) {
            @Override
            public void handleMessage(Message msg) {
                handleConnectMsg(msg);
            }
        };
    }

    // message codes sent by GattListener
    private void handleConnectMsg(Message msg) {
        switch (msg.what) {
            case GattListener.MSG_CONNECTED:
                onConnected();
                break;
            case GattListener.MSG_CONNECTING:
                onConnecting();
                break;
            case GattListener.MSG_DISCONNECTED:
                onDisConnected();
                break;
            // Failed service discovery and failed connection both disconnect without clearing
            // isWork, leaving onDisConnected free to retry.
            case GattListener.MSG_DISCOVER_FAILED:
                disConnect(false);
                break;
            case GattListener.MSG_NOTIFY:
                onDataCome(msg);
                break;
            case GattListener.MSG_WRITE:
                onWriteCompleted(msg);
                break;
            case GattListener.MSG_READ:
                onRead(msg);
                break;
            case GattListener.MSG_SERVICES_DISCOVERED:
                onServiceDiscovered(msg);
                break;
            case GattListener.MSG_RSSI:
                onRssi(msg);
                break;
            case GattListener.MSG_CONNECT_FAILED:
                disConnect(false);
                break;
            case MSG_READRSSI:
                requestReadRssi();
                break;
            default:
                break;
        }
    }

    protected void onConnected() {
        // Scanning stops before the app is told of the connection, and RSSI polling begins right
        // after.
        stopScan();
        ChSdkManager.getInstance().getCallback().onConnected();
        requestReadRssi();
    }

    protected void requestReadRssi() {
        // Removing the pending poll first keeps at most one MSG_READRSSI queued however often this
        // is called; polling ends once isConnected turns false.
        mHandler.removeMessages(MSG_READRSSI);
        if (isConnected()) {
            listener.readRssi();
            mHandler.sendEmptyMessageDelayed(MSG_READRSSI, 5000);
        }
    }

    protected void onConnecting() {
        ChSdkManager.getInstance().getCallback().onConnecting();
    }

    protected void onDisConnected() {
        CrLog.i("[SDK Manager] onDisConnected.. work state:" + isWork);
        ChSdkManager.getInstance().getCallback().onDisConneted();
        if (isWork) {
            // After 10000 ms the reconnect is posted through the subclass's thread and isWork is
            // checked again there, so a disConnect(true) or release within those 10 seconds
            // cancels it.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    postRunableInThread(new Runnable() {
                        @Override
                        public void run() {
                            if (isWork) {
                                CrLog.i("[SDK Manager] onDisConnected.. try autoConnect device");
                                listener.connect();
                            }
                        }
                    });
                }
            }, 10000);
        }
    }

    protected void onWriteCompleted(Message msg) {
    }

    @CallSuper
    protected void onRead(Message msg) {
        // Each of the three device-information characteristics is decoded as UTF-8 and trimmed; a
        // null byte array reaches the callback as a null string, and other characteristics are
        // ignored.
        ChBleData data = (ChBleData) msg.obj;
        if (data == null || data.characteristic == null) return;
        if (GattListener.CHARACTERISTIC_SOFTWARE_REVISION.equals(data.characteristic.getUuid())) {
            String softVersion = null;
            try {
                if (data.values != null)
                    softVersion = new String(data.values, "utf-8");
                if (softVersion != null) softVersion = softVersion.trim();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            ChSdkManager.getInstance().getCallback().onSoftwareVersion(softVersion);
        } else if (GattListener.CHARACTERISTIC_HARDWARE_REVISION.equals(data.characteristic.getUuid())) {
            String hardVersion = null;
            try {
                if (data.values != null)
                    hardVersion = new String(data.values, "utf-8");
                if (hardVersion != null) hardVersion = hardVersion.trim();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            ChSdkManager.getInstance().getCallback().onFirmwareVersion(hardVersion);
        } else if (GattListener.CHARACTERISTIC_MODEL_NUMBER.equals(data.characteristic.getUuid())) {
            String modelNum = null;
            try {
                if (data.values != null)
                    modelNum = new String(data.values, "utf-8");
                if (modelNum != null) modelNum = modelNum.trim();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            ChSdkManager.getInstance().getCallback().onModelNum(modelNum);
        }

    }

    @CallSuper
    protected void onServiceDiscovered(Message msg) {
        CrLog.i("[SDK Manager] on Service Discovered..");
    }

    protected void onDataCome(Message msg) {

    }

    protected void onRssi(Message msg) {

    }

    /**
     * stopWork calls stopMonitor only when this reports true.
     */
    public abstract boolean isMonitor();

    public abstract void startMonitor();

    public abstract void stopMonitor();

    public abstract void clearAccCalibration();

    public abstract void resetAccCalibration(int x, int y, int z);

    public abstract void changeToLowerHz();

    public abstract void changeToNormalHz();

    @Override
    public void onResult(ChScanResult result) {

    }

    /**
     * MSG_RESTART_SCAN stops the running scan and MSG_REALLYSCAN starts it again, each doing
     * nothing once isScan or isWork is false. The no-argument Handler constructor ties this
     * handler to the looper of the thread that builds the controller, not to the worker thread.
     */
    private Handler scanHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_RESTART_SCAN:
                    reScan();
                    break;
                case MSG_REALLYSCAN:
                    reallyRescan();
                    break;
            }
        }
    };

    /**
     * Wakes the screen first, catching any Exception or Error, then registers this observer under
     * the device's pid, scans in high-power mode and schedules the first stop 60 s (1000 * 60 ms)
     * later.
     */
    private void startScan() {
        if (!isScan) {
            try {
                wakeUpAndUnlock();
            } catch (Exception e) {
                CrLog.e(e);
            } catch (Error e) {
            }
            startScanTime = System.currentTimeMillis();
            ChBgScanTask.getInstance(mContext).registerObserver(mScanResult.pid, this);
            ChBgScanTask.getInstance(mContext).change2HighPowerScanMode();
            ChBgScanTask.getInstance(mContext).start();
            scanHandler.removeMessages(MSG_RESTART_SCAN);
            scanHandler.sendEmptyMessageDelayed(MSG_RESTART_SCAN, 1000 * 60);
            isScan = true;
        }
    }

    /**
     * Stops the scan after its window and queues a restart another 60 s later, removing any
     * earlier queued restart so only one is pending.
     */
    private void reScan() {
        if (isScan && isWork) {
            ChBgScanTask.getInstance(mContext).stop();
            scanHandler.removeMessages(MSG_REALLYSCAN);
            scanHandler.sendEmptyMessageDelayed(MSG_REALLYSCAN, 1000 * 60);
        }
    }

    private void reallyRescan() {
        if (isScan && isWork) {
            // Restarts in balanced mode and schedules the next stop after 1000 * 30 * 60 =
            // 1,800,000 ms, so the scan then runs 30 minutes before each one-minute pause.
            ChBgScanTask.getInstance(mContext).change2BlanceScanMode();
            log2File("restart scan highpower!");
            try {
                wakeUpAndUnlock();
            } catch (Exception e) {
            }
            ChBgScanTask.getInstance(mContext).start();
            scanHandler.removeMessages(MSG_RESTART_SCAN);
            scanHandler.sendEmptyMessageDelayed(MSG_RESTART_SCAN, 1000 * 30 * 60);
        }
    }

    public void stopScan() {
        // Clearing isScan first makes any later scan step do nothing; both pending messages are
        // removed and this controller's observer is unregistered.
        isScan = false;
        scanHandler.removeMessages(MSG_RESTART_SCAN);
        scanHandler.removeMessages(MSG_REALLYSCAN);
        ChBgScanTask.getInstance(mContext).stop();
        ChBgScanTask.getInstance(mContext).unRegisterObserver(mScanResult.pid, this);
        log2File("stop scan!");
    }

    /**
     * Only stops the shared scan task while a cycle is active; neither this nor resumeScan changes
     * isScan or the queued messages.
     */
    private void parseScan() {
        log2File("parse scan!");
        if (isScan)
            ChBgScanTask.getInstance(mContext).stop();
    }

    private void resumeScan() {
        if (isScan)
            ChBgScanTask.getInstance(mContext).start();
    }

    private void log2File(String log) {
        CrLog.e(log);
    }

    /**
     * When the screen is off, a wake lock that also turns the screen on is acquired with a 10 s
     * timeout and released at once; since it is not reference counted, the single release frees
     * it.
     */
    public void wakeUpAndUnlock() {
        PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        boolean screenOn = pm.isScreenOn();
        if (!screenOn) {
            PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.SCREEN_DIM_WAKE_LOCK, "bright");
            wl.setReferenceCounted(false);
            wl.acquire(10000);//锁 10秒
            wl.release();
        }
    }
}
