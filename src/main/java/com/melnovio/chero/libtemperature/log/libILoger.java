package com.melnovio.chero.libtemperature.log;

/**
 * Sink for the library's log lines, installed with libCLogCallback.setImpl.
 */
public interface libILoger {
    void CLog(String message);
}
