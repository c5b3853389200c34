package com.melnovio.chero.libtemperature;

import com.melnovio.chero.libtemperature.log.libCLogCallback;

/**
 * Serves as a static facade over libTemperature, so every caller shares one callback and one
 * native state.
 */
public class libTemperatureWrapper {
    /**
     * This is null until initialTemperaturePublicInterface runs; until then, parameter saves are
     * skipped silently.
     */
    public static libTemperatureCallBack tempAlgCallback;

    public static String getVersion() {
        return libTemperature.getVersion();
    }

    public static void initialTemperaturePublicInterface(final libTemperatureCallBack paramTemperatureAlgCallback) {
        tempAlgCallback = paramTemperatureAlgCallback;
    }

    /**
     * Translates the enum to the native code; OUT_BODY_STATUS, and any unmapped value, passes 0. A
     * null status throws in the switch.
     */
    public static void initLibTemperature(int paramInt1, float paramFloat1, String paramString, libTemperatureDefine.OXTER_STATUS paramOXTER_STATUS) {
        // native status codes: 0 = out of body, 1 = oxter closed, 2 = oxter open
        int resultOXTER_STATUS = 0;
        switch (paramOXTER_STATUS) {
            case OXTER_CLOSE_STATUS:
                resultOXTER_STATUS = 1;
                break;
            case OXTER_OPEN_STATUS:
                resultOXTER_STATUS = 2;
                break;
            default:
                break;
        }
        libTemperature.initLibTemperature(paramInt1, paramFloat1, paramString, resultOXTER_STATUS);
        libCLogCallback.CLog("initLibTemperature " + paramFloat1 + " " + paramString + "\n");
    }

    public static float analysisTemperature(int paramInt1, float paramFloat1, float paramFloat2, float paramFloat3, int paramInt2, boolean paramBoolean) {
        String resultStr = new String();

        // The save check runs before the sample is fed to analysis, so the callback receives the
        // stored parameter as it was before this sample.
        if (libTemperature.needSaveParameter(paramInt1)) {
            resultStr = libTemperature.getParameter(paramInt1);
            libCLogCallback.CLog("Save new status " + libTemperature.getParameter(paramInt1) + "\n");
            if (tempAlgCallback != null) tempAlgCallback.saveParameter(paramInt1, resultStr);
        }
        return libTemperature.analysisTemperature(paramInt1, paramFloat1, paramFloat2, paramFloat3, paramInt2, paramBoolean);
    }

    public static void calibrateTempAlg(int paramInt, float paramFloat) {
        libTemperature.calibrateTempAlg(paramInt, paramFloat);
    }

    /**
     * This is the inverse of the mapping in initLibTemperature; unknown native codes fall back to
     * OUT_BODY_STATUS.
     */
    public static libTemperatureDefine.OXTER_STATUS getAlgStatus(int paramInt) {
        switch (libTemperature.getCurrentStatus(paramInt)) {

            case 1:
                return libTemperatureDefine.OXTER_STATUS.OXTER_CLOSE_STATUS;
            case 2:
                return libTemperatureDefine.OXTER_STATUS.OXTER_OPEN_STATUS;
            case 0:
            default:
                return libTemperatureDefine.OXTER_STATUS.OUT_BODY_STATUS;
        }
    }

    public static int getOxterErrorStatu(int paramInt) {
        return libTemperature.getOxterErrorStatu(paramInt);
    }
}
