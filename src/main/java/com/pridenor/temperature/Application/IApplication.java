/*
 * Application object that keeps app-wide state: the login fields, the scan and alarm flags, a list
 * of registered activities, and a count of started activities that tells foreground from
 * background. onCreate opens the shared database and sets up the ZXing scanner library, and
 * onTerminate closes the database. When an activity starts while isTrigger is set,
 * TempWarningActivity opens with backTemp as its temperature.
 */
package com.pridenor.temperature.Application;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.pridenor.temperature.Controller.Link.SearchDevice.TempMonitoring.TempWarning.TempWarningActivity;
import com.pridenor.temperature.Serializable.ISerializable;
import com.pridenor.temperature.Utils.DBUtils.DBUtils;
import com.uuzuche.lib_zxing.activity.ZXingLibrary;

import java.util.ArrayList;
import java.util.List;

public class IApplication extends Application implements Application.ActivityLifecycleCallbacks {

    /**
     * Activity List
     */
    private List<AppCompatActivity> aList = new ArrayList<>();

    /**
     * 提示音
     */
    public MediaPlayer mediaPlayer;

    /**
     * 工具对象
     */
    private DBUtils iDBUtils;

    public String x_jwt = "";
    public String phoneNumber__ = "";
    public String password__ = "";

    public boolean isScanBackByLink = false;
    public boolean isScanBackByMonitor = false;
    public String scanResult = "";

    public boolean isChange = false;
    public boolean isRingTone = false;


    /**
     * isBackground is rewritten on every activity start and stop. isTrigger and backTemp are read
     * together on the next start, which clears isTrigger.
     */
    public boolean isBackground = false;
    public boolean isTrigger = false;
    public double backTemp = 0.0;

    @Override
    public void onCreate() {
        super.onCreate();
        // Registers this object for the lifecycle callbacks below. Without it the start/stop count
        // and the deferred warning never run.
        registerActivityLifecycleCallbacks(this);

        iDBUtils = DBUtils.getSharedInstance();
        iDBUtils.openSQLiteDatabase(getApplicationContext());
        ZXingLibrary.initDisplayOpinion(this);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        iDBUtils.closeSQLiteDatabase();
    }

    @Override
    public void onActivityCreated(@NonNull Activity _activity, @Nullable Bundle _savedInstanceState) {

    }

    /**
     * Number of started activities not yet stopped; zero means none is visible.
     */
    private int mActivityCount = 0;

    @Override
    public void onActivityDestroyed(@NonNull Activity _activity) {
        aList.remove(_activity);
    }

    @Override
    public void onActivityPaused(@NonNull Activity _activity) {

    }

    @Override
    public void onActivityResumed(@NonNull Activity _activity) {

    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity _activity, @NonNull Bundle _outState) {

    }

    @Override
    public void onActivityStarted(@NonNull Activity _activity) {
        mActivityCount++;
        // After the increment the count is 0 only if it was -1 before, so a normal start takes the
        // foreground branch.
        if (mActivityCount == 0) {
            Log.i("体温贴", "onActivityStarted@@@后台");
            isBackground = true;
        } else {
            Log.i("体温贴", "onActivityStarted@@@前台");
            isBackground = false;

            if (isTrigger) {
                Log.i("体温贴", "@@@后台触发了高温报警");
                // Cleared before launching, so one trigger opens the warning screen only once.
                isTrigger = false;
                isRingTone = true;
                ISerializable iSerializable = new ISerializable();
                iSerializable.temperature = backTemp;
                gotoNext(TempWarningActivity.class, iSerializable);
            }else {
                Log.i("体温贴", "@@@后台没有触发高温警报");
            }
        }
    }

    @Override
    public void onActivityStopped(@NonNull Activity _activity) {
        mActivityCount--;

        // Example: with two activities started the count is 2. Stopping one gives 1 (foreground),
        // and stopping the other gives 0 (background).
        if (mActivityCount == 0) {
            Log.i("体温贴", "onActivityStopped@@@后台");
            isBackground = true;
        } else {
            Log.i("体温贴", "onActivityStopped@@@前台");
            isBackground = false;
        }
    }

    private void gotoNext(Class _class, @Nullable ISerializable _iSerializable) {
        Intent intent = new Intent(getApplicationContext(), _class);
        intent.putExtra("iSerializable", _iSerializable);
        // NEW_TASK is needed because the intent is started from the Application context, not from
        // an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    public void addActivity(AppCompatActivity _activity) {
        // Ignores an activity that is already listed, so each appears once.
        if (!aList.contains(_activity)) {
            aList.add(_activity);
        }
    }

    public void removeSingleActivity(AppCompatActivity _activity) {
        // Finishes the activity only if it was listed.
        if (aList.contains(_activity)) {
            aList.remove(_activity);
            _activity.finish();
        }
    }

    public void removeAllActivities() {
        for (AppCompatActivity activity : aList) {
            activity.finish();
        }
        // The list is cleared here, so the later onActivityDestroyed calls for these activities
        // find nothing to remove.
        aList.clear();
    }


}
