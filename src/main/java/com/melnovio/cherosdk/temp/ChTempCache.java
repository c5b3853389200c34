/*
 * Keeps the latest reading whose status is OXTER_OPEN_STATUS in SharedPreferences, tagged with the
 * device pid. When monitoring starts, it decides whether to hand that reading back to a
 * TempRestoreProcessor or to restart the processor. setProcessor must be called before
 * setCacheDevice, which resets the per-session state and then either settles the decision at once
 * or leaves it pending. While the decision is pending, receiveTempData collects the timestamps of
 * the first two readings and receiveCacheTemp records the device's cache count; whichever call
 * supplies the last missing input makes the decision. After that, every reading passed to
 * receiveTempData goes to cacheTempParam.
 */
package com.melnovio.cherosdk.temp;

import android.content.Context;
import android.content.SharedPreferences;

import com.melnovio.cherosdk.temp.model.ChTempData;
import com.melnovio.cherosdk.temp.model.ChTempStatus;

import java.util.ArrayList;

public class ChTempCache {
    private static String TEMP_CACHE_PARAM_FILE = "TEMP_CACHE_PARAM_FILE";
    private static String CACHE_TIME_KEY = "CACHE_TIME_KET";
    private static String CACHE_PID_KEY = "CACHE_UUID_KEY";
    private static String CACHE_CAL_TEMP_KEY = "CACHE_CAL_TEMP_KEY";
    private static String CACHE_BODY_TEMP_KEY = "CACHE_BODY_TEMP_KEY";
    private static String CACHE_ENV1_TEMP_KEY = "CACHE_ENV1_TEMP_KEY";
    private static String CACHE_ENV2_TEMP_KEY = "CACHE_ENV2_TEMP_KEY";
    private static String CACHE_ENV3_TEMP_KEY = "CACHE_ENV3_TEMP_KEY";
    private static String CACHE_TEMP_PARAM_KEY = "CACHE_TEMP_PARAM_KEY";
    private static String CACHE_TEMP_STATUS_KEY = "CACHE_TEMP_STATUS_KEY";

    /**
     * One instance per process; it keeps the Context from the first getInstance call and ignores
     * any Context passed later.
     */
    private static ChTempCache sIntance;
    private String mCurrentPid;
    /**
     * Stays true until the first setCacheDevice call; only that first call can leave the restore
     * decision pending.
     */
    private boolean mIsCacheInit;
    /**
     * False means the restore-or-restart decision is still open; true means it is settled and
     * incoming readings are persisted instead of collected.
     */
    private boolean mHasRestoreData;
    /**
     * Count reported by receiveCacheTemp; -1 means it has not arrived yet for the current device.
     */
    private int mPatchCacheNum;
    private Context mContext;
    /**
     * In-memory copy of the stored record; null makes the next getCacheData read SharedPreferences
     * again.
     */
    private ChTempData mCacheData;
    private TempRestoreProcessor mProcessor;

    /**
     * 12*60*60*1000 = 43,200,000 ms, which is twelve hours and still fits in int arithmetic before
     * being widened to long.
     */
    private static long MAX_CACHE_VAILD_TIME = 12 * 60 * 60 * 1000;
    private static double MIN_CACHE_NUM_COEF = 0.6;
    /**
     * Holds the timestamps of at most the first two readings after setCacheDevice; they are used
     * to measure the reading interval.
     */
    private ArrayList<Long> mDateTimeList = new ArrayList<Long>();

    private ChTempCache(Context context) {
        mIsCacheInit = true;
        mHasRestoreData = false;
        mPatchCacheNum = -1;
        mContext = context;
    }

    public static synchronized ChTempCache getInstance(Context context) {
        if (sIntance == null) {
            sIntance = new ChTempCache(context);
        }
        return sIntance;
    }

    public void setProcessor(TempRestoreProcessor processor) {
        mProcessor = processor;
    }

    /**
     * Loads the record lazily and memoizes it. Missing keys give pid "0", time 0, zero
     * temperatures and param "". Stored status codes 0 to 2 map back to statuses; any other code
     * leaves status null.
     */
    private ChTempData getCacheData() {
        if (mCacheData != null) {
            return mCacheData;
        }

        SharedPreferences preferences = mContext.getSharedPreferences(TEMP_CACHE_PARAM_FILE, Context.MODE_PRIVATE);
        mCacheData = new ChTempData();
        mCacheData.pid = preferences.getString(CACHE_PID_KEY, "0");
        mCacheData.time = preferences.getLong(CACHE_TIME_KEY, 0);
        mCacheData.temp = preferences.getFloat(CACHE_CAL_TEMP_KEY, 0);
        mCacheData.temps = new float[3];
        mCacheData.temps[0] = preferences.getFloat(CACHE_BODY_TEMP_KEY, 0);
        mCacheData.temps[1] = preferences.getFloat(CACHE_ENV1_TEMP_KEY, 0);
        mCacheData.temps[2] = preferences.getFloat(CACHE_ENV2_TEMP_KEY, 0);
        mCacheData.param = preferences.getString(CACHE_TEMP_PARAM_KEY, "");

        int statusCode = preferences.getInt(CACHE_TEMP_STATUS_KEY, 0);
        switch (statusCode) {
            case 0:
                mCacheData.status = ChTempStatus.OUT_BODY_STATUS;
                break;
            case 1:
                mCacheData.status = ChTempStatus.OXTER_CLOSE_STATUS;
                break;
            case 2:
                mCacheData.status = ChTempStatus.OXTER_OPEN_STATUS;
                break;
        }

        return mCacheData;
    }

    /**
     * commit writes synchronously. Clearing mCacheData makes the next getCacheData return the
     * defaults with time 0, which the age check in setCacheDevice then treats as expired.
     */
    public void clearCache() {
        SharedPreferences.Editor editor = mContext.getSharedPreferences(TEMP_CACHE_PARAM_FILE, Context.MODE_PRIVATE).edit();
        editor.clear();
        editor.commit();
        mCacheData = null;
    }

    /**
     * Ignores every status except OXTER_OPEN_STATUS. Keeps the caller's object as the memo and
     * stamps mCurrentPid onto it. If temps has fewer than three entries, the missing slots keep
     * their older stored values.
     */
    private void cacheTempParam(ChTempData data) {
        if (data.status != ChTempStatus.OXTER_OPEN_STATUS) {
            return;
        }
        mCacheData = data;
        mCacheData.pid = mCurrentPid;
        SharedPreferences.Editor editor = mContext.getSharedPreferences(TEMP_CACHE_PARAM_FILE, Context.MODE_PRIVATE).edit();
        editor.putString(CACHE_PID_KEY, mCurrentPid);
        editor.putLong(CACHE_TIME_KEY, data.time);
        editor.putFloat(CACHE_CAL_TEMP_KEY, data.temp);
        if (data.temps.length > 0) {
            editor.putFloat(CACHE_BODY_TEMP_KEY, data.temps[0]);
        }
        if (data.temps.length > 1) {
            editor.putFloat(CACHE_ENV1_TEMP_KEY, data.temps[1]);
        }
        if (data.temps.length > 2) {
            editor.putFloat(CACHE_ENV2_TEMP_KEY, data.temps[2]);
        }
        if (data.param != null) {
            editor.putString(CACHE_TEMP_PARAM_KEY, data.param);
        }
        // Because of the guard above, only code 2 is ever written here; it is the inverse of the
        // mapping in getCacheData.
        if (data.status != null) {
            switch (data.status) {
                case OUT_BODY_STATUS:
                    editor.putInt(CACHE_TEMP_STATUS_KEY, 0);
                    break;
                case OXTER_CLOSE_STATUS:
                    editor.putInt(CACHE_TEMP_STATUS_KEY, 1);
                    break;
                case OXTER_OPEN_STATUS:
                    editor.putInt(CACHE_TEMP_STATUS_KEY, 2);
                    break;
            }
        }
        editor.commit();
    }

    /**
     * Null or empty pids are ignored. The first call checks the stored record. Later calls settle
     * the decision immediately, with no restore, for both a repeated pid and a new one.
     */
    public void setCacheDevice(String pid) {
        if (pid == null || pid.isEmpty()) {
            return;
        }
        mHasRestoreData = false;
        mPatchCacheNum = -1;
        mDateTimeList.clear();
        if (mIsCacheInit) {
            mIsCacheInit = false;
            ChTempData data = getCacheData();
            long now = System.currentTimeMillis();
            // With the default time 0 the age test always fails, so an empty store is cleared.
            // Example: a record saved 13 hours ago gives 46,800,000 > 43,200,000, so it is
            // discarded. A fresh record for the same pid leaves the decision pending.
            if (now - data.time > MAX_CACHE_VAILD_TIME || !pid.equals(data.pid)) {
                mHasRestoreData = true;
                clearCache();
                if (mProcessor != null) {
                    mProcessor.reStart();
                }
            }

        } else if (pid.equals(mCurrentPid)) {
            // Same device again within this process: the record is cleared only if one exists
            // (time > 0) and has expired. Either way, no restore happens.
            ChTempData data = getCacheData();
            long now = System.currentTimeMillis();
            if (data.time > 0 && now - data.time > MAX_CACHE_VAILD_TIME) {
                clearCache();
                if (mProcessor != null) {
                    mProcessor.reStart();
                }
            }
            mHasRestoreData = true;
        } else {
            // Switching to a different device always discards the cache.
            clearCache();
            if (mProcessor != null) {
                mProcessor.reStart();
            }
            mHasRestoreData = true;
        }

        // Assigned after the branches, so the comparisons above see the previous device.
        mCurrentPid = pid;

    }

    /**
     * While the decision is pending, only the first two timestamps are collected. Later readings
     * trigger the decision only once the cache count exists, and the reading that triggers it is
     * neither collected nor cached.
     */
    public void receiveTempData(ChTempData data) {
        if (!mHasRestoreData) {
            if (mDateTimeList.size() >= 2) {
                if (mPatchCacheNum != -1){
                    long intervalCal = mDateTimeList.get(1) - mDateTimeList.get(0);
                    long inBodyInterval = mDateTimeList.get(0) - getCacheData().time;
                    // Restores when the cache count exceeds 0.6 times the number of readings
                    // expected since the stored time. Example: readings 4,000 ms apart and a
                    // stored reading 600,000 ms before the first one give 600,000 / 4,000 = 150,
                    // so the threshold is 90; a count of 100 restores, a count of 80 restarts.
                    if (mPatchCacheNum > MIN_CACHE_NUM_COEF * inBodyInterval * 1.0 / intervalCal) {
                        if (mProcessor != null) {
                            mProcessor.restoreTempData(getCacheData());
                        }
                    } else {
                        if (mProcessor != null) {
                            mProcessor.reStart();
                        }
                    }
                    mHasRestoreData = true;
                }
            } else {
                mDateTimeList.add(data.time);
            }
        } else {
            cacheTempParam(data);
        }

    }

    /**
     * Stores the count. If two timestamps have already arrived, it applies the same test as
     * receiveTempData; otherwise receiveTempData decides later.
     */
    public void receiveCacheTemp(int num) {
        if (!mHasRestoreData) {
            mPatchCacheNum = num;
            if (mDateTimeList.size() >= 2) {
                long intervalCal = mDateTimeList.get(1) - mDateTimeList.get(0);
                long inBodyInterval = mDateTimeList.get(0) - getCacheData().time;
                if (mPatchCacheNum > MIN_CACHE_NUM_COEF * inBodyInterval * 1.0 / intervalCal) {
                    if (mProcessor != null) {
                        mProcessor.restoreTempData(getCacheData());
                    }
                } else {
                    if (mProcessor != null) {
                        mProcessor.reStart();
                    }
                }
                mHasRestoreData = true;
            }
        }

    }

    /**
     * Receives the outcome: reStart when cached data is discarded, restoreTempData with the stored
     * record when it is kept.
     */
    public interface TempRestoreProcessor {

        void reStart();

        void restoreTempData(ChTempData data);
    }

}
