/*
 * Carries one algorithm result out to the SDK callback. It holds the library's saved parameters,
 * the measured body and environment temperatures, the body-contact status, and flags for cached
 * and reset records. toString prints every field except isResetTemp.
 */
package com.melnovio.cherosdk.temp.model;

import com.melnovio.cherosdk.tool.ChNoProguard;

import java.util.Arrays;

public class ChTempData implements ChNoProguard {
    //设备Pid
    public String pid;
    //算法参数，供回溯使用
    public String param;
    //测量时间
    public long time;
    //算法输出的温度
    public float temp;
    //体表采集的温度
    public float[] temps;
    //算法状态
    public ChTempStatus status;
    //是否是缓存数据
    public boolean isCache;
    //是否是温度算法重置温度，此时值都是0
    public boolean isResetTemp = false;

    public ChTempData() {
    }

    @Override
    public String toString() {
        return "ChTempData{" +
                "pid='" + pid + '\'' +
                ", time=" + time +
                ", temp=" + temp +
                ", temps=" + Arrays.toString(temps) +
                ", param='" + param + '\'' +
                ", status=" + status +
                ", isCache=" + isCache +
                '}';
    }
}
