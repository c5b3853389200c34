/*
 * Wraps the native temperature library. One shared instance feeds each sample's body temperature
 * and first two environment temperatures to the library, reads back its status, and packages both
 * into a ChTempData. The library calls back into the same instance to save its parameters, which
 * are kept in mCurParam and copied into later results, and to log. resetLastStatus and reStart
 * reinitialise the library and then register this instance again as its callback.
 */
package com.melnovio.cherosdk.temp.processor;

import com.melnovio.chero.libtemperature.libTemperatureCallBack;
import com.melnovio.chero.libtemperature.libTemperatureDefine;
import com.melnovio.chero.libtemperature.libTemperatureWrapper;
import com.melnovio.chero.libtemperature.log.libCLogCallback;
import com.melnovio.chero.libtemperature.log.libILoger;
import com.melnovio.cherosdk.temp.model.ChInnerTempModel;
import com.melnovio.cherosdk.temp.model.ChTempData;
import com.melnovio.cherosdk.temp.model.ChTempStatus;
import com.melnovio.cherosdk.tool.CrLog;

public class ChTempAlgProcessor implements libTemperatureCallBack, libILoger{
    private static ChTempAlgProcessor sIntance;
    //算法补丁参数
    public int mAlgPatchId = 0;
    private String mCurParam;
    private String mPid;

    /**
     * Registers this object as the library's log sink, so library messages arrive at CLog.
     */
    private ChTempAlgProcessor() {
        libCLogCallback.setImpl(this);
    }

    /**
     * Lazily creates the single instance; synchronized so that concurrent first calls share one
     * object.
     */
    public synchronized static ChTempAlgProcessor getIntance() {
        if(sIntance == null) {
            sIntance = new ChTempAlgProcessor();
        }
        return sIntance;
    }


    public void setAlgPatchId(String pid){
        mPid = pid;
    }

    /**
     * The model must hold at least two environment temperatures, because the first two are passed
     * to the library before any check. The library result is also stored back into the model as
     * its pre temperature. The status is read after the analysis, so it reflects this sample.
     */
    public ChTempData processAlg(ChInnerTempModel innerModel) {
        ChTempData data = new ChTempData();

        float temp = libTemperatureWrapper.analysisTemperature(mAlgPatchId, innerModel.getBodyTemp(),
                                    innerModel.getEnvTemps()[0], innerModel.getEnvTemps()[1], 1, innerModel.isCache());

        innerModel.setPreTemp(temp);
        data.param = mCurParam;
        data.pid = mPid;
        data.temp = temp;
        data.time = innerModel.getTime();

        data.temps = new float[3];
        data.temps[0] = innerModel.getBodyTemp();
        if(innerModel.getEnvTemps() != null && innerModel.getEnvTemps().length >= 2) {
            data.temps[1] = innerModel.getEnvTemps()[0];
            data.temps[2] = innerModel.getEnvTemps()[1];
        }

        final libTemperatureDefine.OXTER_STATUS relaxStatus = libTemperatureWrapper.getAlgStatus(mAlgPatchId);
        data.status = transformState(relaxStatus);

        CrLog.d("processAlg relaxStatus=" + relaxStatus + " data.status=" + data.status);

        data.isCache = innerModel.isCache();

        // The returned time is the processing time, which replaces the model time assigned above.
        data.time = System.currentTimeMillis();
        return data;
    }

    public void resetLastStatus(ChTempData data) {
        if (data == null)
            return;
        final String algParams = data.param;
        final float lastTemp = data.temp;
        final libTemperatureDefine.OXTER_STATUS lastStatus = transformState(data.status);

        CrLog.d("resetLastStatus algParams==" + algParams);

        // Restores the library with the last temperature and status but an empty parameter string.
        // data.status must be non-null, since switching on a null enum throws.
        libTemperatureWrapper.initLibTemperature(mAlgPatchId, lastTemp, "", lastStatus);
        libTemperatureWrapper.initialTemperaturePublicInterface(this);
    }

    public void reStart() {
        final String algParams = "";
        final float lastTemp = 0;
        final libTemperatureDefine.OXTER_STATUS lastStatus = libTemperatureDefine.OXTER_STATUS.OUT_BODY_STATUS;

        CrLog.d("reStart algParams==" + algParams);

        // Starts the library from a zero temperature, no parameters and the out-of-body status.
        libTemperatureWrapper.initLibTemperature(mAlgPatchId, lastTemp, algParams, lastStatus);
        libTemperatureWrapper.initialTemperaturePublicInterface(this);
    }

    public void initialTemperaturePublicInterface() {
        libTemperatureWrapper.initialTemperaturePublicInterface(this);
    }

    /**
     * Maps the three shared status names one to one; any other value yields null.
     */
    private libTemperatureDefine.OXTER_STATUS transformState(ChTempStatus status) {
        switch (status) {
            case OUT_BODY_STATUS:
                return libTemperatureDefine.OXTER_STATUS.OUT_BODY_STATUS;
            case OXTER_OPEN_STATUS:
                return libTemperatureDefine.OXTER_STATUS.OXTER_OPEN_STATUS;
            case OXTER_CLOSE_STATUS:
                return libTemperatureDefine.OXTER_STATUS.OXTER_CLOSE_STATUS;

        }
        return null;

    }

    private ChTempStatus transformState(libTemperatureDefine.OXTER_STATUS status) {
        switch (status) {
            case OXTER_CLOSE_STATUS:
                return ChTempStatus.OXTER_CLOSE_STATUS;
            case OXTER_OPEN_STATUS:
                return ChTempStatus.OXTER_OPEN_STATUS;
            case OUT_BODY_STATUS:
                return ChTempStatus.OUT_BODY_STATUS;
        }
        return null;
    }

    /**
     * Called by the library; the value is attached to the results processAlg builds afterwards.
     */
    @Override
    public void saveParameter(int patchId, String params) {
        mCurParam = params;
    }

    @Override
    public void CLog(String message) {
        CrLog.d("lib clog==" + message);
    }
}
