/*
 * Holds one temperature sample both as raw device values and as degrees, and converts the raw body
 * and environment values through ChTempTransfrom according to the origin type. Set the origin type
 * first: setBodyValue and setEnvValues convert at once, and nothing converts them again later. The
 * processors fill and read one instance per sample. It carries the body temperature given to the
 * algorithm, the environment readings, and the algorithm result kept as the pre or display
 * temperature.
 */
package com.melnovio.cherosdk.temp.model;

public class ChInnerTempModel {

    public static final float TEMP_KEEP_VALUE = 32.0f;
    public static final int TEMP_TYPE_AD = 1; // AD
    public static final int TEMP_TYPE_C = 2;

    /**
     * Selects the conversion: TEMP_TYPE_AD goes through ad2Temp and TEMP_TYPE_C divides by 100.
     * Any other value converts nothing, so the surface temperature keeps its old value and
     * environment temperatures stay at zero.
     */
    private int mOriginType;

    //供算法使用的值
    private int mBodyValue;//体表温度值
    private int[] mEnvValues;

    //供验证使用的温度
    private float mBodyTemp;//体表温度
    private float mSurfaceTemp;//解析得到的体表温度
    private float mHighestTemp;//医学最高体表温度
    private float mPreTemp;//value to alg
    private float[] mEnvTemps;//解析得到的环境温度

    private long mTime;

    private boolean isBroadcast = false;

    private boolean isCache = false;//是否是缓存数据

    public void setOriginType(int type){
        mOriginType = type;
    }

    public boolean isCType(){
        return mOriginType == TEMP_TYPE_C;
    }

    public int getBodyValue(){
        return mBodyValue;
    }

    /**
     * Also overwrites mBodyTemp with the converted value, so the algorithm gets a different body
     * temperature only if setBodyTemp is called afterwards.
     */
    public void setBodyValue(int value){
        mBodyValue = value;
        parseBodyTemp();
        mBodyTemp = mSurfaceTemp;
    }

    public void setBodyTemp(float temp){
        mBodyTemp = temp;
    }

    public void setEnvTemps(float[] temps){
        mEnvTemps = temps;
    }

    public float getBodyTemp(){
        return mBodyTemp;
    }

    public float getHighestTemp(){
        return mHighestTemp;
    }

    public float getSurfaceTemp(){
        return mSurfaceTemp;
    }

    public float getEnvTemp(){
        return computerEnvTemp();
    }


    public int[] getEnvValues(){
        return mEnvValues;
    }

    public float[] getEnvTemps(){
        return mEnvTemps;
    }

    public void setEnvValues(int[] value){
        mEnvValues = value;
        parseEnvTemps();
    }

    public long getTime(){
        return mTime;
    }

    public void setTime(long time){
        mTime = time;
    }

    private void parseBodyTemp(){
        if(mOriginType == TEMP_TYPE_AD){
            mSurfaceTemp = ChTempTransfrom.ad2Temp(mBodyValue);
        } else if(mOriginType == TEMP_TYPE_C){
            mSurfaceTemp = ChTempTransfrom.parseTemp(mBodyValue);
        }
    }

    /**
     * A null array leaves mEnvTemps as it was. Otherwise the array is replaced by a new one of the
     * same length.
     */
    private void parseEnvTemps(){
        if(mEnvValues != null) {
            final int size = mEnvValues.length;
            mEnvTemps = new float[size];
            if (mOriginType == TEMP_TYPE_AD) {
                for(int index = 0; index < size; index++){
                    mEnvTemps[index] = ChTempTransfrom.ad2Temp(mEnvValues[index]);
                }
            } else if (mOriginType == TEMP_TYPE_C) {
                for(int index = 0; index < size; index++){
                    mEnvTemps[index] = ChTempTransfrom.parseTemp(mEnvValues[index]);
                }
            }
        }
    }

    /**
     * Picks one of the first two environment temperatures. A first reading outside 26 to 43 yields
     * the second without checking it, and the same goes the other way. If both are in range, the
     * one farther from mSurfaceTemp wins, and ties go to the second. Example: surface 36 with env
     * 30 and 34 gives 30, since 6 > 2. Null or empty gives 0, and a single entry gives that entry.
     */
    private float computerEnvTemp(){
        if(mEnvTemps != null && mEnvTemps.length > 0) {
            if(mEnvTemps.length == 1){
                return mEnvTemps[0];
            } else if(mEnvTemps.length >= 2){
                if(mEnvTemps[0] > 43 || mEnvTemps[0] < 26){
                    return mEnvTemps[1];
                } else if(mEnvTemps[1] > 43 || mEnvTemps[1] < 26){
                    return mEnvTemps[0];
                }
                if(Math.abs(mEnvTemps[0] - mSurfaceTemp) > Math.abs(mEnvTemps[1] - mSurfaceTemp)){
                    return mEnvTemps[0];
                }
                return mEnvTemps[1];
            }
        }
        return 0;
    }

    public boolean isBroadcast() {
        return isBroadcast;
    }

    public void setBroadcast(boolean broadcast) {
        isBroadcast = broadcast;
    }

    public float getPreTemp() {
        return mPreTemp;
    }

    public void setPreTemp(float preTemp) {
        this.mPreTemp = preTemp;
    }

    public float getDisplayTemp(){
        return getPreTemp();
    }

    public boolean isCache() {
        return isCache;
    }

    public void setCache(boolean cache) {
        isCache = cache;
    }
}
