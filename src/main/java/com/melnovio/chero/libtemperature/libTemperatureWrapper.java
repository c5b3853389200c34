/*
 * Exposes the libTemperature algorithm through static calls keyed by patchId, translating the
 * armpit status enum to and from the integer codes the engine uses. Before each analysis it asks
 * the engine whether its parameters changed and, if so, hands the parameter string to the single
 * callback registered through initialTemperaturePublicInterface so the caller can store it.
 * initLibTemperature and each parameter save also write a line through libCLogCallback.
 */
package com.melnovio.chero.libtemperature;

import com.melnovio.chero.libtemperature.log.libCLogCallback;

public class libTemperatureWrapper {
    /**
     * Shared by every patch and stays null until initialTemperaturePublicInterface runs; while
     * null, changed parameters are still logged but not handed out.
     */
    public static libTemperatureCallBack tempAlgCallback;

    public static String getVersion() {
        return libTemperature.getVersion();
    }

    public static void initialTemperaturePublicInterface(final libTemperatureCallBack paramTemperatureAlgCallback) {
        tempAlgCallback = paramTemperatureAlgCallback;
    }

    public static void initLibTemperature(int patchId, float lastTemp, String params, libTemperatureDefine.OXTER_STATUS status) {
        // native status codes: 0 = out of body, 1 = oxter closed, 2 = oxter open
        int resultOXTER_STATUS = 0;
        switch (status) {
            case OXTER_CLOSE_STATUS:
                resultOXTER_STATUS = 1;
                break;
            case OXTER_OPEN_STATUS:
                resultOXTER_STATUS = 2;
                break;
            default:
                break;
        }
        libTemperature.initLibTemperature(patchId, lastTemp, params, resultOXTER_STATUS);
        libCLogCallback.CLog("initLibTemperature " + lastTemp + " " + params + "\n");
    }

    public static float analysisTemperature(int patchId, float bodyTemp, float env0Temp, float env1Temp, int paramInt2, boolean isCache) {
        String resultStr = new String();

        // The save runs before this sample is analysed, so the stored string reflects the engine's
        // state before the current call.
        if (libTemperature.needSaveParameter(patchId)) {
            resultStr = libTemperature.getParameter(patchId);
            libCLogCallback.CLog("Save new status " + libTemperature.getParameter(patchId) + "\n");
            if (tempAlgCallback != null) tempAlgCallback.saveParameter(patchId, resultStr);
        }
        return libTemperature.analysisTemperature(patchId, bodyTemp, env0Temp, env1Temp, paramInt2, isCache);
    }

    public static void calibrateTempAlg(int patchId, float paramFloat) {
        libTemperature.calibrateTempAlg(patchId, paramFloat);
    }

    public static libTemperatureDefine.OXTER_STATUS getAlgStatus(int patchId) {
        // Codes outside 1 and 2, for example 5, map to OUT_BODY_STATUS just as 0 does.
        switch (libTemperature.getCurrentStatus(patchId)) {

            case 1:
                return libTemperatureDefine.OXTER_STATUS.OXTER_CLOSE_STATUS;
            case 2:
                return libTemperatureDefine.OXTER_STATUS.OXTER_OPEN_STATUS;
            case 0:
            default:
                return libTemperatureDefine.OXTER_STATUS.OUT_BODY_STATUS;
        }
    }

    public static int getOxterErrorStatu(int patchId) {
        return libTemperature.getOxterErrorStatu(patchId);
    }
}
