/*
 * Routes log lines to one pluggable static logger, dropping them silently until setImpl installs
 * one.
 */
package com.melnovio.chero.libtemperature.log;

public class libCLogCallback {
    private static libILoger mLoger;

    public static void setImpl(libILoger loger){
        mLoger = loger;
    }

    public static void CLog(String message){
        if(mLoger!=null) {
            mLoger.CLog(message);
        }
    }
}
