/*
 * Routes a device's temperature, battery and cache packets to the SDK callback. All work runs
 * through one worker Handler, so parsing, algorithm calls and callbacks happen in post order. Live
 * packets are parsed, run through the shared ChTempAlgProcessor, reported, and passed to
 * ChTempCache. A cache transfer is framed by start and end commands. Data packets in between are
 * decoded by the announced version, and the end command runs them through the algorithm. While
 * waitHandleCache is in effect, live samples are held and processed only after the cached ones.
 */
package com.melnovio.cherosdk.temp.processor;

import android.content.Context;
import android.os.Handler;

import com.melnovio.cherosdk.ChSdkManager;
import com.melnovio.cherosdk.temp.ChTempCache;
import com.melnovio.cherosdk.temp.model.ChInnerTempModel;
import com.melnovio.cherosdk.temp.model.ChTempData;
import com.melnovio.cherosdk.temp.model.ChTempStatus;
import com.melnovio.cherosdk.tool.CrLog;
import com.melnovio.cherosdk.tool.CrMathUtils;

import java.util.ArrayList;
import java.util.List;

public class ChTempProcessor implements ChTempCache.TempRestoreProcessor{
    private Context mContext;
    private ChTempParser mParser;
    private Handler mWorkerHandler;
    private ChTempAlgProcessor mAlgProcessor;
    private String mPid;
    /**
     * Set by a start command; data packets that arrive before it are dropped.
     */
    private boolean mStartCache = false;
    /**
     * While true, live samples are buffered in mWaitArray instead of being processed; endCache
     * clears it.
     */
    private boolean mIsWaitCache = false;
    private ArrayList<ChInnerTempModel> mWaitArray = new ArrayList<>();
    private long startTime = 0;
    /**
     * Version and expected record count of the current transfer, both set by checkCmd from
     * matching command packets.
     */
    private int version = 0;//缓存数据版本
    private int cacheLen = 0;//缓存的长度
    private List<ChInnerTempModel> mCacheList = new ArrayList<>();

    public ChTempProcessor(Handler handler, Context context){
        mWorkerHandler = handler;
        mContext = context;
    }

    /**
     * Must run before any packet is posted, because it creates the parser and algorithm processor
     * the worker uses. The pid goes to the algorithm processor for its results.
     */
    public void init(String pid){
        mParser = new ChTempParser();
        mAlgProcessor = ChTempAlgProcessor.getIntance();
        mAlgProcessor.setAlgPatchId(pid);
        mPid = pid;
    }

    /**
     * lastData and its temps must be non-null. The library is restored on the calling thread. Then
     * a reset record is posted to the callback with isResetTemp set, copying up to three stored
     * temperatures.
     */
    public void resetLastTempStatus(final ChTempData lastData){
        if(mAlgProcessor != null) {
            CrLog.i("[SDK Manager] restore temp data:" + lastData.temp + " status:" + lastData.status);
            mAlgProcessor.resetLastStatus(lastData);

            mWorkerHandler.post(new Runnable() {
                @Override
                public void run() {
                    ChTempData newData = new ChTempData();
                    newData.param = lastData.param;
                    newData.pid = mPid;
                    newData.temp = lastData.temp;
                    newData.time = System.currentTimeMillis();
                    newData.temps = new float[3];

                    if (lastData.temps.length > 0)
                        newData.temps[0] = lastData.temps[0];

                    if (lastData.temps.length > 1)
                        newData.temps[1] = lastData.temps[1];

                    if (lastData.temps.length > 2)
                        newData.temps[2] = lastData.temps[2];

                    newData.status = lastData.status;
                    newData.isCache = false;
                    //温度重置标志位
                    newData.isResetTemp = true;
                    ChSdkManager.getInstance().getCallback().onTempData(newData);
                }
            });


        }
    }

    public void initCallback() {
        if (mAlgProcessor != null) {
            mAlgProcessor.initialTemperaturePublicInterface();
        }
    }

    /**
     * Besides restarting the library, clears ChTempCache's stored data and posts a zeroed
     * out-of-body record flagged as a reset.
     */
    @Override
    public void reStart() {
        if(mAlgProcessor != null) {
            CrLog.i("[SDK Manager] restart temp alg");
            mAlgProcessor.reStart();

            //取消缓存
            ChTempCache.getInstance(mContext).clearCache();
            
            mWorkerHandler.post(new Runnable() {
                @Override
                public void run() {
                    ChTempData newData = new ChTempData();
                    newData.param = "";
                    newData.pid = mPid;
                    newData.temp = 0;
                    newData.time = System.currentTimeMillis();
                    newData.temps = new float[3];

                    newData.temps[0] = 0;
                    newData.temps[1] = 0;
                    newData.temps[2] = 0;
                    newData.status = ChTempStatus.OUT_BODY_STATUS;

                    newData.isCache = false;
                    //温度重置标志位
                    newData.isResetTemp = true;
                    ChSdkManager.getInstance().getCallback().onTempData(newData);
                }
            });
        }
    }

    @Override
    public void restoreTempData(final ChTempData data) {
        mWorkerHandler.post(new Runnable() {
            @Override
            public void run() {
                ChSdkManager.getInstance().getCallback().onTempRestore(data);
            }
        });
    }

    /**
     * Runs on the calling thread, not the worker, so live packets that are queued but not yet run
     * are held too. Samples held from an earlier wait are discarded.
     */
    public void waitHandleCache(){
        mIsWaitCache = true;
        mWaitArray.clear();
    }

    public void addTempData(final byte[] data){
        mWorkerHandler.post(new Runnable() {
            @Override
            public void run() {
                ChInnerTempModel tempModel = mParser.parserTemp(data);

                // Held samples are parsed now but reach the algorithm only in endCache. Live
                // results go to ChTempCache one by one, while cached results are reported there
                // only by count.
                if(mIsWaitCache) {
                    mWaitArray.add(tempModel);
                } else {
                    ChTempData retdata = mAlgProcessor.processAlg(tempModel);
                    CrLog.d("addTempData status=" + retdata.status);
                    ChSdkManager.getInstance().getCallback().onTempData(retdata);
                    //添加缓存
                    ChTempCache.getInstance(mContext).receiveTempData(retdata);
                }
            }
        });
    }

    public void addBatteryData(final byte[] battery){
        mWorkerHandler.post(new Runnable() {
            @Override
            public void run() {
                // A null or empty packet sends nothing; otherwise the first byte is passed as the
                // level unchanged.
                if(battery != null && battery.length > 0){
                    byte level = battery[0];
                    ChSdkManager.getInstance().getCallback().onBatteryData(level);
                }
            }
        });
    }

    public void addCache(final byte[] data){
        mWorkerHandler.post(new Runnable() {
            @Override
            public void run() {
                processTempCacheData(data);
            }
        });
    }

    private void processTempCacheData(byte[] data){
        //判断是否缓存数据包
        if(data != null && data.length != 0) {
            // Command packets are checked first, so a packet is decoded as data only if it fails
            // the command check.
            int state = checkCmd(data);
            if(state == 1) {//缓存开始
                CrLog.i("[SDK Manager] cache start cmd " + CrMathUtils.getStringFromBytes(data));
                startCache();
            } else if(state == 0) {//缓存结束
                CrLog.i("[SDK Manager] cache stop cmd " + CrMathUtils.getStringFromBytes(data));
                endCache();
            } else {//缓存数据
                if(mStartCache) {
                    // Version 0 also handles any unknown version.
                    switch (version){
                        case 0:
                            processCacheData_v0(data);
                            break;
                        case 1:
                            processCacheData_v1(data);
                            break;
                        case 2:
                            processCacheData_v2(data);
                            break;
                        default:
                            processCacheData_v0(data);
                            break;
                    }
                }
            }
        }
    }

    /**
     * aa aa len version/cmd
     */
    private int checkCmd(byte[] data){
        // Expects AA AA, then a length byte equal to the number of bytes after it, then a byte
        // whose high nibble is the version and low nibble the command. Only commands 0 (end) and 1
        // (start) are returned; anything else gives -1.
        if(data == null || data.length < 4)
            return -1;
        if(((data[0] & 0xff) == 0xaa)
            && ((data[1] & 0xff) == 0xaa)
            && ((data[2] + 3) == data.length)){
            int version = (data[3] >> 4) & 0x0f;
            int cmd = (data[3]) & 0x0f;

            int len = 0;
            // A length byte of 3 or more means bytes 4 and 5 exist and hold the expected record
            // count. cacheLen is updated even when the command is then rejected.
            if(data[2] >= 3) {
                len = CrMathUtils.getComplementValue(data[5], data[4]);
                cacheLen = len;
            }

            if(cmd == 0 || cmd == 1) {
                if(len >= 0) {
                    // The version persists and selects the decoder for every data packet until the
                    // next accepted command.
                    this.version = version;
                    return cmd;
                }
            }
        }
        return -1;
    }

    /**
     * Two bytes per record, in hundredths. Both environment slots copy the body temperature, and a
     * trailing odd byte is ignored.
     */
    private void processCacheData_v0(byte[] data){
        log("[SDK Manager] process cache data v0 : " + CrMathUtils.getStringFromBytes(data));
        for(int i = 0; i < data.length; i = i + 2){
            if (data.length <= i + 1)
                break;
            float originTemp = CrMathUtils.getComplementValue(data[i+1], data[i]) / 100.0f;
            float[] temps = new float[]{originTemp, originTemp};
            ChInnerTempModel model = new ChInnerTempModel();
            model.setCache(true);
            model.setBodyTemp(originTemp);
            model.setEnvTemps(temps);
            model.setTime(System.currentTimeMillis());

            mCacheList.add(model);
        }
    }

    private void processCacheData_v1(byte[] data){
        log("[SDK Manager] process cache data v1 : " + CrMathUtils.getStringFromBytes(data));
        for(int i = 0; i < data.length; i = i + 3){
            if (data.length <= i + 2)
                break;

            float originTemp = CrMathUtils.getComplementValue(data[i+1], data[i]) / 100.0f;

            // The third byte says how far below the body, in hundredths, the environment lies.
            // Example: body 36.50 with offset 50 gives 36.00 in both slots.
            int envIndex = data[i+2] & 0xff;
            float envTemp = originTemp - (envIndex / 100.0f);

            float[] temps = new float[2];
            temps[0] = envTemp;
            temps[1] = envTemp;

            ChInnerTempModel model = new ChInnerTempModel();
            model.setCache(true);
            model.setBodyTemp(originTemp);
            model.setEnvTemps(temps);
            model.setTime(System.currentTimeMillis());

            mCacheList.add(model);
        }
    }

    /**
     * Six bytes per record: body, then two environment temperatures, each in hundredths. A partial
     * record at the end is ignored.
     */
    private void processCacheData_v2(byte[] data){
        log("[SDK Manager] process cache data v2: " + CrMathUtils.getStringFromBytes(data));
        for(int i = 0; i < data.length; i = i + 6){
            if (data.length <= i + 5)
                break;
            float originTemp = CrMathUtils.getComplementValue(data[i+1], data[i]) / 100.0f;

            float env0Temp = CrMathUtils.getComplementValue(data[i+3], data[i+2]) / 100.0f;

            float env1Temp = CrMathUtils.getComplementValue(data[i+5], data[i+4]) / 100.0f;

            float[] temps = new float[2];
            temps[0] = env0Temp;
            temps[1] = env1Temp;

            ChInnerTempModel model = new ChInnerTempModel();
            model.setCache(true);
            model.setBodyTemp(originTemp);
            model.setEnvTemps(temps);
            model.setTime(System.currentTimeMillis());

            mCacheList.add(model);
        }
    }

    /**
     * A new start command discards any models left from an unfinished transfer.
     */
    private void startCache(){
        mCacheList.clear();
        mStartCache = true;
    }

    /**
     * The record count is compared only for logging, and every model that arrived is processed.
     * Cached models go through the algorithm in arrival order and are reported, then only their
     * count reaches ChTempCache. The wait flag is cleared before the held samples replay, so later
     * live packets process directly. The single worker runs this replay before any later post.
     */
    private void endCache(){
        if(mCacheList != null && mCacheList.size() == cacheLen){
            CrLog.i("cache size is : " + cacheLen);
        } else {
            CrLog.i("cache size is : " + cacheLen + " list size : " + mCacheList.size());
        }

        for(int i = 0; i < mCacheList.size(); i++){
            ChTempData data = mAlgProcessor.processAlg(mCacheList.get(i));
            //更换缓存时间
            data.time = System.currentTimeMillis();
            ChSdkManager.getInstance().getCallback().onTempData(data);
            log("cache is : " + data.temp + " flag : " + data.isCache);
        }

        ChTempCache.getInstance(mContext).receiveCacheTemp(mCacheList.size());

        mCacheList.clear();
        mIsWaitCache = false;
        for(ChInnerTempModel model : mWaitArray){

            ChTempData data = mAlgProcessor.processAlg(model);

            ChSdkManager.getInstance().getCallback().onTempData(data);
            ChTempCache.getInstance(mContext).receiveTempData(data);
        }
        mWaitArray.clear();
    }

    private void log(String log){
        CrLog.i(log);
    }
}
