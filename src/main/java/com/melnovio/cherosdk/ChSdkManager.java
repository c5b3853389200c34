/*
 * Acts as one process-wide entry point that keeps the caller's handler and context from init,
 * forwards scanning to CrScanManager, and routes connect, monitor, power-mode and status calls to
 * at most one ChDeviceController at a time. init should succeed before scanning or connecting,
 * because the scan manager and any new controller are given the stored context and handler. Each
 * query or command first checks the controller for null, so calls made before any connect return
 * false or null, or do nothing. release leaves the context null until init runs again.
 */
package com.melnovio.cherosdk;

import android.content.Context;
import android.os.Handler;

import com.melnovio.cherosdk.bluetooth.ChScanResult;
import com.melnovio.cherosdk.bluetooth.scan.CrScanManager;
import com.melnovio.cherosdk.temp.ChTempDeviceController;
import com.melnovio.cherosdk.temp.model.ChTempData;
import com.melnovio.cherosdk.tool.ChNoProguard;
import com.melnovio.cherosdk.tool.CrLog;

public class ChSdkManager implements ChNoProguard {
    public static final String VERSION = "V0.0.20";
    private Context mContext;
    private Handler mHandler;
    private ChMsgCallback mCallBack;
    private ChDeviceController mDeviceController;
    /**
     * Created eagerly when the class loads, so getInstance needs no locking, and the private
     * constructor keeps it the only instance.
     */
    private static final ChSdkManager sInstance = new ChSdkManager();

    public static ChSdkManager getInstance() {
        return sInstance;
    }

    private ChSdkManager() {
        // Logging is started once, as the single instance is built.
        CrLog.startLog();
    }

    /**
     * 初始化
     *
     * @param handler 消息传递的handler
     * @param context Application的context
     * @return 是否初始化成功
     */
    public boolean init(Handler handler, Context context) {
        CrLog.e("init sdk version: " + VERSION);
        // The version is logged even on failure. On a null argument, the earlier handler, context
        // and callback are kept and false is returned.
        if (handler == null || context == null) {
            return false;
        }
        this.mHandler = handler;
        this.mContext = context;
        // A new callback centre is built on every successful init, so getCallback then returns a
        // different object than before.
        mCallBack = new ChMsgCallback(mHandler);
        return true;
    }

    /**
     * 获得产品id
     *
     * @return 产品id
     */
    public int getProductId() {
        return CheroSdkConfig.getProductId();
    }

    /**
     * 当sdk不再使用时调用
     */
    public void release() {
        // The context is cleared, queued handler work removed and the device controller released;
        // the handler and callback are kept.
        mContext = null;
        // Passing null to removeCallbacksAndMessages removes every pending callback and message on
        // this handler, including any that the caller posted itself.
        if (mHandler != null)
            mHandler.removeCallbacksAndMessages(null);
        if (mDeviceController != null) {
            mDeviceController.release();
            mDeviceController = null;
        }
    }

    /**
     * 获得消息回调中心
     *
     * @return 消息回调中心
     */
    public ChMsgCallback getCallback() {
        return mCallBack;
    }

    /**
     * 开始扫描设备
     *
     * @param timeOut 自动结束超时时间
     */
    public void startScan(long timeOut) {
        // The scan manager is obtained with the stored context and given the stored handler along
        // with the timeout, so init must have succeeded first.
        CrScanManager.getInstance(mContext).start(timeOut, mHandler);
    }

    /**
     * 停止扫描
     */
    public void stopScan() {
        CrScanManager.getInstance(mContext).stop();
    }


    /**
     * 连接设备
     *
     * @param scanResult 需要连接设备的对象
     */
    public void connect(ChScanResult scanResult) {
        // Only one controller is held at a time. It is replaced when the product id or the address
        // differs, so only the same device reuses the current controller.
        if (mDeviceController == null) {
            // A null scanResult yields a null controller here, so nothing connects.
            mDeviceController = createDeviceController(scanResult);
        } else if (!mDeviceController.getScanResult().pid.equals(scanResult.pid)
                || !mDeviceController.getScanResult().address.equals(scanResult.address)) {
            // The old controller is released before its replacement is built, so two controllers
            // never run at once.
            mDeviceController.release();
            mDeviceController = createDeviceController(scanResult);
        }
        // The controller can be null when the device type is unsupported. Nothing connects then,
        // and any previous controller has already been released.
        if(mDeviceController!=null)
            mDeviceController.connect();
    }

    /**
     * 根据设备类型创建相应的设备控制对象
     *
     * @param scanResult 构建的参数
     * @return 设备控制对象
     */
    private ChDeviceController createDeviceController(ChScanResult scanResult) {
        if (scanResult == null) {
            return null;
        }
        //根据类型返回对象,暂时只有耳温枪
        ChDeviceController controller = null;
        // Only a scan result whose type equals the configured product id gets a temperature
        // controller; any other type returns null.
        if (scanResult.type == CheroSdkConfig.getProductId()) {
            controller = new ChTempDeviceController(mContext, scanResult);
        }
        return controller;
    }

    /**
     * 断开设备连接
     */
    public void disConnect() {
        if (mDeviceController != null) {
            // The controller is kept after disconnecting, so a later connect to the same pid and
            // address reuses it.
            mDeviceController.disConnect(true);
        }
    }

    /**
     * 重置上次的温度状态
     *
     * @param tempData 温度数据
     */
    public void resetLastTempStatus(ChTempData tempData) {
        // Temperature-specific calls apply only when the current controller is a
        // ChTempDeviceController and are otherwise silently ignored.
        if (mDeviceController != null && mDeviceController instanceof ChTempDeviceController) {
            ((ChTempDeviceController) mDeviceController).resetLastTempStatus(tempData);
        }
    }

    /**
     * 重新启动当前的体温设备控制
     */
    public void reStart() {
        if (mDeviceController != null && mDeviceController instanceof ChTempDeviceController) {
            mDeviceController.reStart();
        }
    }

    /**
     * 开始监听设备
     *
     * @return 是否在已经连接的状态中
     */
    public boolean startMonitor() {
        // Monitoring starts only on a connected controller, and false tells the caller nothing was
        // started.
        if (mDeviceController != null && mDeviceController.isConnected()) {
            mDeviceController.startMonitor();
            return true;
        }
        return false;
    }

    /**
     * 结束监听设备
     *
     * @return 是否成功
     */
    public boolean stopMonitor() {
        // Unlike startMonitor, this does not check the connection, so true only means a controller
        // existed.
        if (mDeviceController != null) {
            mDeviceController.stopMonitor();
            return true;
        }
        return false;
    }

    /**
     * 是否在连接状态下
     *
     * @return 是否在连接状态下
     */
    public boolean isConnected() {
        if (mDeviceController != null) {
            return mDeviceController.isConnected();
        }
        return false;
    }

    /**
     * 是否在监听状态下
     *
     * @return 是否在监听状态下
     */
    public boolean isMonitoring() {
        if (mDeviceController != null) {
            return mDeviceController.isMonitor();
        }
        return false;
    }

    /**
     * 获得当前设备
     *
     * @return 当前设备
     */
    public ChScanResult getCurrentDevice() {
        if (mDeviceController != null) {
            return mDeviceController.getScanResult();
        }
        return null;
    }

    /**
     * 将电量设置为正常功率模式
     */
    public void changeToNormalHz() {
        // Power-mode changes are sent only while connected and are otherwise dropped without any
        // result.
        if (mDeviceController != null && mDeviceController.isConnected()) {
            mDeviceController.changeToNormalHz();
        }
    }

    /**
     * 将电量设置为低功率模式
     */
    public void changeToLowerHz() {
        if (mDeviceController != null && mDeviceController.isConnected()) {
            mDeviceController.changeToLowerHz();
        }
    }

    /**
     * 获得当前sdk的版本号
     *
     * @return 当前sdk的版本号
     */
    public String getVersion() {
        return VERSION;
    }
}
