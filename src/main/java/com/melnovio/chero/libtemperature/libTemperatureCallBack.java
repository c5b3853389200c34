package com.melnovio.chero.libtemperature;

/**
 * Receives the library's state for one patch, serialised, whenever the library asks for it to be
 * saved (see libTemperatureWrapper.analysisTemperature).
 */
public interface libTemperatureCallBack {
    void saveParameter(int patchId, String params);
}
