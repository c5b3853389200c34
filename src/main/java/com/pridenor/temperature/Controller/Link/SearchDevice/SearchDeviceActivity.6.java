package com.pridenor.temperature.Controller.Link.SearchDevice;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Messenger;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.PopupWindow;
import com.pridenor.temperature.Application.IApplication;
import com.pridenor.temperature.Controller.BaseActivity;
import com.pridenor.temperature.Controller.Link.SearchDevice.TempMonitoring.Setting.RingTone.RingToneItemData;
import com.pridenor.temperature.Controller.Link.SearchDevice.TempMonitoring.TempWarning.TempWarningActivity;
import com.pridenor.temperature.R;
import com.pridenor.temperature.Serializable.ISerializable;
import com.pridenor.temperature.Service.AccessService.BSAccessService.BSAccessHandler;
import com.pridenor.temperature.Utils.DBUtils.DBUtils;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Screen that receives temperature readings, stores them per phone number, and uploads them to
 * "/status". It raises high-temperature and low-battery alarms. Each "Pre" table keeps one "pre"
 * time in seconds per phone number and throttles repeats.
 */
public class SearchDeviceActivity extends BaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener, View.OnTouchListener, PopupWindow.OnDismissListener {
    private IApplication iApplication;
    private DBUtils iDBUtils;
    /**
     * Last arguments of uploadStatus, kept for uploadStatusByFailure.
     */
    private Date date__;
    private long currentTimeMillis__ = 0;
    private String dateStr__ = "";
    /**
     * Current position. It is read when a status is built, and the same values go to the local
     * table and the upload.
     */
    private double latitude, longitude;
    private double temperature__ = 0;
    private BSAccessHandler iBSAccessHandler;
    private List<RingToneItemData> lowBatteryOriginSrc = new ArrayList<>();
    private List<RingToneItemData> highTempOriginSrc = new ArrayList<>();
    private void saveUploadStatus(Date date, long selector, String currrentDateTime,
                                  double temperature){
        ContentValues contentValues = new ContentValues();
        // sorted_key holds the reading time in seconds and orders the stored statuses.
        contentValues.put("sorted_key",selector);
        contentValues.put("phone_number",iApplication.phoneNumber__);
        contentValues.put("last_update_time",currrentDateTime);
        // Coordinates and temperature are stored as text, while the upload body sends them as
        // numbers.
        contentValues.put("lat",String.valueOf(latitude));
        contentValues.put("lng",String.valueOf(longitude));
        contentValues.put("temperature",String.valueOf(temperature));
        long id = iDBUtils.insert("UploadStatus",null,contentValues);
        // insert returns -1 when the row could not be written. Today's temperatures are reloaded
        // only after a successful insert.
        if (id == -1) {
            Log.i("体温贴","UploadStatus（表）插入失败");
        } else {
            Log.i("体温贴","UploadStatus（表）插入成功");
            loadTodayTemp();
        }
    }
    /**
     * First upload of a reading, sent as what 4501 with post type 1.
     */
    private void uploadStatus(Date date, long selector, String currrentDateTime,
                                  double temperature){
        // Remember the values so a failed upload can be retried
        this.date__ = date;
        this.currentTimeMillis__ = selector;
        this.dateStr__ = currrentDateTime;
        this.temperature__ = temperature;
        ISerializable iSerializable = new ISerializable();
        Map<String,Object> body = new HashMap<String,Object>();
        body.put("x_jwt",iApplication.x_jwt);
        body.put("lastUpdateTime",currrentDateTime);
        body.put("lat",latitude);
        body.put("lng",longitude);
        body.put("temperature",temperature);
        iSerializable.setWhat(4501);
        iSerializable.setHttpType(1001);
        iSerializable.setPostType(1);
        iSerializable.setMethod("/status");
        iSerializable.setParameters(body);
        Intent intent = new Intent();
        intent.setAction("service.accessService");
        // Setting the package makes the intent explicit. Starting a service with an implicit
        // intent throws from Android 5.0 on.
        intent.setPackage(getPackageName());
        intent.putExtra("iSerializable",iSerializable);
        // The service replies through this Messenger, so the answer reaches iBSAccessHandler.
        Messenger messenger = new Messenger(iBSAccessHandler);
        intent.putExtra("messenger",messenger);
        // From Android 8.0 a service started from the background must use startForegroundService.
        // The started service then has to call startForeground within a few seconds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.i("体温贴","@@@@@@Android 版本大于等于 8.0");
            startForegroundService(intent);
        } else {
            Log.i("体温贴","@@@@@@Android 版本小于8.0");
            startService(intent);
        }
    }

    /**
     * Retry of the last uploadStatus call. The time and temperature come from dateStr__ and
     * temperature__, not from the arguments. Coordinates are the current latitude and longitude.
     * What 4505 and post type 5 keep the retry reply apart from the first upload's 4501/1.
     */
    private void uploadStatusByFailure(Date date, long selector, String currrentDateTime,
                              double temperature){
        ISerializable iSerializable = new ISerializable();
        Map<String,Object> body = new HashMap<String,Object>();
        body.put("x_jwt",iApplication.x_jwt);
        body.put("lastUpdateTime",dateStr__);
        body.put("lat",latitude);
        body.put("lng",longitude);
        body.put("temperature",temperature__);
        iSerializable.setWhat(4505);
        iSerializable.setHttpType(1001);
        iSerializable.setPostType(5);
        iSerializable.setMethod("/status");
        iSerializable.setParameters(body);
        Intent intent = new Intent();
        intent.setAction("service.accessService");
        intent.setPackage(getPackageName());
        intent.putExtra("iSerializable",iSerializable);
        Messenger messenger = new Messenger(iBSAccessHandler);
        intent.putExtra("messenger",messenger);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.i("体温贴","@@@@@@Android 版本大于等于 8.0");
            startForegroundService(intent);
        } else {
            Log.i("体温贴","@@@@@@Android 版本小于8.0");
            startService(intent);
        }
    }

    private void loadTempWarning(double temperature){
        Date date1 = new Date();
        // Seconds, not milliseconds. Every stored "pre" and every interval comparison uses
        // seconds.
        long currentTimeMillis1 = System.currentTimeMillis()/1000;
        SimpleDateFormat format1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String dateStr1 = format1.format(date1);
        // Only the first matching row is used if a phone number has several.
        Cursor cursor = iDBUtils.rawQuery("select * from TempWarning where phone_number = ?",
                new String[]{iApplication.phoneNumber__});
        // Without a configured threshold, 38°C is the default warning temperature
        if (!cursor.moveToFirst()){
            if (temperature >= 38){
                loadRemindLaterPre(date1,currentTimeMillis1,dateStr1,temperature);
            }
        }
        if (cursor.moveToFirst()){
            String temp = cursor.getString(cursor.getColumnIndex("warning_temp"));
            // The threshold comes from the saved label. The comparison is inclusive, so a reading
            // equal to the threshold warns.
            if (temperature >= getActualByDescription(temp)){
                loadRemindLaterPre(date1,currentTimeMillis1,dateStr1,temperature);
            }
        }
        cursor.close();

    }

    /**
     * Decides whether a reading at or above the threshold raises an alarm now. Besides opening the
     * screen, every alarm uploads, stores a row and starts the looping tone.
     */
    private void loadRemindLaterPre(Date date,long selector, String currrentDateTime,
                                    double temperature){
        Cursor cursor = iDBUtils.rawQuery("select * from RemindLaterPre where phone_number = ?",
                new String[]{iApplication.phoneNumber__});
        // No RemindLaterPre row means this is the first warning. Its time is stored as "pre", and
        // later warnings are measured from it. While isRingTone is true, every branch is skipped,
        // so a sounding alarm is never raised twice.
        if (!cursor.moveToFirst()){
            if (!iApplication.isBackground){
                if (!iApplication.isRingTone){
                    saveRemindlaterPre(date,selector,currrentDateTime,temperature);
                    uploadStatusWarning(date,selector,currrentDateTime,temperature);
                    saveUploadStatusWarning(date,selector,currrentDateTime,temperature);
                    iApplication.isRingTone = true;
                    loadHighTempRingTone(true);
                    ISerializable iSerializable = new ISerializable();
                    iSerializable.temperature = temperature;
                    gotoNext(TempWarningActivity.class,iSerializable);
                }
            } else {
                if (!iApplication.isRingTone){
                    saveRemindlaterPre(date,selector,currrentDateTime,temperature);
                    uploadStatusWarning(date,selector,currrentDateTime,temperature);
                    saveUploadStatusWarning(date,selector,currrentDateTime,temperature);
                    iApplication.isRingTone = true;
                    loadHighTempRingTone(true);
                    iApplication.isTrigger = true;
                    iApplication.backTemp = temperature;
                }
            }
        }
        // This is a new moveToFirst on the same cursor. So exactly one of the two blocks acts on
        // any one query result.
        if (cursor.moveToFirst()){
            loadRemindLater(date,selector,currrentDateTime,temperature,
                    cursor.getLong(cursor.getColumnIndex("pre")));
        }
        cursor.close();
    }

    private void saveRemindlaterPre(Date date, long selector, String currrentDateTime,
                                 double temperature){
        ContentValues contentValues = new ContentValues();
        contentValues.put("phone_number",iApplication.phoneNumber__);
        contentValues.put("pre",selector);
        long id = iDBUtils.insert("RemindLaterPre",null,contentValues);
        if (id == -1) {
            Log.i("体温贴","RemindLaterPre（表）插入失败");
        } else {
            Log.i("体温贴","RemindLaterPre（表）插入成功");
        }
    }

    private void updateRemindLaterPre(Date date, long selector, String currrentDateTime,
                                      double temperature){
        ContentValues contentValues = new ContentValues();
        contentValues.put("pre",selector);
        String whereClause = "phone_number = ?";
        String[] whereArgs = new String[]{iApplication.phoneNumber__};
        int id = iDBUtils.update("RemindLaterPre",contentValues,whereClause,whereArgs);
        // Counts as success only when exactly one row changed. Zero rows, or several rows for one
        // phone number, log the failure message.
        if (id == 1) {
            Log.i("体温贴","RemindLaterPre（表）更新成功");
        } else {
            Log.i("体温贴","RemindLaterPre（表）更新失败");
        }
    }

    // Raises the warning again once the configured remind-later interval since "pre" has passed
    private void loadRemindLater(Date date, long selector, String currrentDateTime,
                                  double temperature,long pre){
        Cursor cursor = iDBUtils.rawQuery("select * from RemindLater where phone_number = ?",
                new String[]{iApplication.phoneNumber__});
        // With no RemindLater row, the interval is that of "15秒", which is 15 seconds.
        if (!cursor.moveToFirst()){
            if ((selector - pre) >= getSecByRemindLater("15秒")){
                if (!iApplication.isBackground){
                    if (!iApplication.isRingTone){
                        uploadStatusWarning(date,selector,currrentDateTime,temperature);
                        saveUploadStatusWarning(date,selector,currrentDateTime,temperature);
                        iApplication.isRingTone = true;
                        loadHighTempRingTone(true);
                        ISerializable iSerializable = new ISerializable();
                        iSerializable.temperature = temperature;
                        gotoNext(TempWarningActivity.class,iSerializable);
                    }
                } else {
                    if (!iApplication.isRingTone){
                        uploadStatusWarning(date,selector,currrentDateTime,temperature);
                        saveUploadStatusWarning(date,selector,currrentDateTime,temperature);
                        iApplication.isRingTone = true;
                        loadHighTempRingTone(true);
                        iApplication.isTrigger = true;
                        iApplication.backTemp = temperature;
                    }
                }
            }
        }
        if (cursor.moveToFirst()){
            // selector and pre are both seconds since the epoch. For example, pre = 1000 and
            // selector = 1016 give 16. That meets a 15-second interval but not "5分钟" (300).
            if ((selector - pre) >= getSecByRemindLater(cursor.getString(cursor.getColumnIndexOrThrow("remind_later")))){
                if (!iApplication.isBackground){
                    if (!iApplication.isRingTone){
                        uploadStatusWarning(date,selector,currrentDateTime,temperature);
                        saveUploadStatusWarning(date,selector,currrentDateTime,temperature);
                        iApplication.isRingTone = true;
                        loadHighTempRingTone(true);
                        ISerializable iSerializable = new ISerializable();
                        iSerializable.temperature = temperature;
                        gotoNext(TempWarningActivity.class,iSerializable);
                    }
                } else {
                    if (!iApplication.isRingTone){
                        uploadStatusWarning(date,selector,currrentDateTime,temperature);
                        saveUploadStatusWarning(date,selector,currrentDateTime,temperature);
                        iApplication.isRingTone = true;
                        loadHighTempRingTone(true);
                        iApplication.isTrigger = true;
                        iApplication.backTemp = temperature;
                    }
                }
            }
        }
        cursor.close();
    }

    /**
     * Alarm upload. isAlarm = 1 marks it, and the reply arrives as what 4502.
     */
    private void uploadStatusWarning(Date date, long selector, String currrentDateTime,
                                     double temperature){
        ISerializable iSerializable = new ISerializable();
        Map<String,Object> body = new HashMap<String,Object>();
        body.put("x_jwt",iApplication.x_jwt);
        body.put("isAlarm",1);
        body.put("lastUpdateTime",currrentDateTime);
        body.put("lat",latitude);
        body.put("lng",longitude);
        body.put("temperature",temperature);
        iSerializable.setWhat(4502);
        iSerializable.setHttpType(1001);
        iSerializable.setPostType(2);
        iSerializable.setMethod("/status");
        iSerializable.setParameters(body);
        Intent intent = new Intent();
        intent.setAction("service.accessService");
        intent.setPackage(getPackageName());
        intent.putExtra("iSerializable",iSerializable);
        Messenger messenger = new Messenger(iBSAccessHandler);
        intent.putExtra("messenger",messenger);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.i("体温贴","@@@@@@Android 版本大于等于 8.0");
            startForegroundService(intent);
        } else {
            Log.i("体温贴","@@@@@@Android 版本小于8.0");
            startService(intent);
        }
    }

    private void saveUploadStatusWarning(Date date, long selector, String currrentDateTime,
                                         double temperature){
        // Takes the "yyyy-MM-dd" part of a "yyyy-MM-dd HH:mm:ss" string, e.g. "2020-01-02
        // 08:30:00" gives "2020-01-02". A string shorter than 10 characters throws.
        String day = currrentDateTime.substring(0,10);
        ContentValues contentValues = new ContentValues();
        contentValues.put("sorted_key",selector);
        contentValues.put("phone_number",iApplication.phoneNumber__);
        contentValues.put("last_update_time",currrentDateTime);
        contentValues.put("lat",String.valueOf(latitude));
        contentValues.put("lng",String.valueOf(longitude));
        contentValues.put("temperature",String.valueOf(temperature));
        contentValues.put("trigger_time",day);
        long id = iDBUtils.insert("UploadStatusWarning",null,contentValues);
        if (id == -1) {
            Log.i("体温贴","UploadStatusWarning（表）插入失败");
        } else {
            Log.i("体温贴","UploadStatusWarning（表）插入成功");
            // loadWarning runs only after the local row was written.
            loadWarning(date,selector,currrentDateTime,temperature,day);
        }
    }

    // Interval in seconds for a remind-later label; unknown labels fall back to 15 minutes
    private long getSecByRemindLater(String temp){
        // For example, "10分钟" gives 10*60 = 600. "BBQ" maps to 15 seconds, like "15秒". A null
        // label throws on equals.
        long second = 15*60;
        if (temp.equals("BBQ")){
            second = 15;
        } else if (temp.equals("15秒")){
            second = 15;
        } else if (temp.equals("5分钟")){
            second = 5*60;
        } else if (temp.equals("10分钟")){
            second = 10*60;
        } else if (temp.equals("15分钟")){
            second = 15*60;
        } else if (temp.equals("20分钟")){
            second = 20*60;
        } else if (temp.equals("30分钟")){
            second = 30*60;
        } else if (temp.equals("60分钟")){
            second = 60*60;
        }
        return second;
    }

    /**
     * Maps a stored threshold label to degrees Celsius. Any other label returns 0, and then every
     * reading meets the threshold.
     */
    private double getActualByDescription(String description){
        double temp = 0;
        if (description.equals("37.0°C")){
            temp = 37.0;
        } else if (description.equals("37.5°C")){
            temp = 37.5;
        } else if (description.equals("38.0°C")){
            temp = 38.0;
        } else if (description.equals("38.5°C")){
            temp = 38.5;
        } else if (description.equals("39.0°C")){
            temp = 39.0;
        } else if (description.equals("39.5°C")){
            temp = 39.5;
        } else if (description.equals("40.0°C")){
            temp = 40.0;
        }
        return temp;
    }

    /**
     * Limits the low-battery tone to once per 15 minutes per phone number. The first call stores
     * "pre" and plays at once.
     */
    private void loadLowBatteryRingTonePre(){
        Date date1 = new Date();
        long currentTimeMillis1 = System.currentTimeMillis()/1000;
        SimpleDateFormat format1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String dateStr1 = format1.format(date1);
        Cursor cursor = iDBUtils.rawQuery("select * from LowBatteryRingTonePre where phone_number = ?",
                new String[]{iApplication.phoneNumber__});
        if (!cursor.moveToFirst()){
            // The 0 is only a filler for the unused temperature argument.
            saveLowBatteryRingTonePre(date1,currentTimeMillis1,dateStr1,0);
            loadLowBatteryRingTone();
        }
        if (cursor.moveToFirst()){
            // For example, pre = 1000 and now = 1900 give 900 ≥ 15*60. The tone plays and "pre"
            // moves to now.
            if ((currentTimeMillis1 - cursor.getLong(cursor.getColumnIndex("pre"))) >= getSecByRemindLater("15分钟")){
                Log.i("体温贴","到了呢");
                updateLowBatteryRingTonePre(date1,currentTimeMillis1,dateStr1,0);
                loadLowBatteryRingTone();
            }
        }
        cursor.close();
    }

    private void saveLowBatteryRingTonePre(Date date, long selector, String currrentDateTime,
                                           double temperature){
        ContentValues contentValues = new ContentValues();
        contentValues.put("phone_number",iApplication.phoneNumber__);
        contentValues.put("pre",selector);
        long id = iDBUtils.insert("LowBatteryRingTonePre",null,contentValues);
        if (id == -1) {
            Log.i("体温贴","LowBatteryRingTonePre（表）插入失败");
        } else {
            Log.i("体温贴","LowBatteryRingTonePre（表）插入成功");
        }
    }

    private void updateLowBatteryRingTonePre(Date date, long selector, String currrentDateTime,
                                      double temperature){
        ContentValues contentValues = new ContentValues();
        contentValues.put("pre",selector);
        String whereClause = "phone_number = ?";
        String[] whereArgs = new String[]{iApplication.phoneNumber__};
        int id = iDBUtils.update("LowBatteryRingTonePre",contentValues,whereClause,whereArgs);
        // Same rule as RemindLaterPre: only a one-row update is logged as success.
        if (id == 1) {
            Log.i("体温贴","LowBatteryRingTonePre（表）更新成功");
        } else {
            Log.i("体温贴","LowBatteryRingTonePre（表）更新失败");
        }
    }

    private void loadLowBatteryRingTone(){
        Cursor cursor = iDBUtils.rawQuery("select * from LowBatteryRingTone where phone_number = ?",
                new String[]{iApplication.phoneNumber__});
        if (!cursor.moveToFirst()){
            // With no saved choice the first built-in tone is used. lowBatteryOriginSrc must hold
            // at least one entry, otherwise get(0) throws. The low-battery tone never loops.
            playerInitialize(lowBatteryOriginSrc.get(0).resourceId,false);
        }
        if (cursor.moveToFirst()){
            String index = cursor.getString(cursor.getColumnIndex("display_name"));
            playerInitialize(getLowBatteryResourceIdBydisplayName(index),false);
        }
        cursor.close();
    }

    private int getLowBatteryResourceIdBydisplayName(String displayName){
        // An unknown display name falls back to the same tone as "铃声一".
        int resourceId = R.raw.low_battery_ring_tone_man;
        if (displayName.equals("铃声一")){
            resourceId = R.raw.low_battery_ring_tone_man;
        } else if (displayName.equals("铃声二")){
            resourceId = R.raw.low_battery_ring_tone_women;
        } else if (displayName.equals("铃声三")){
            resourceId = R.raw.low_battery_ring_tone_boy;
        }
        return resourceId;
    }

    private void loadHighTempRingTone(boolean isLoop){
        Cursor cursor = iDBUtils.rawQuery("select * from HighTempRingTone where phone_number = ?",
                new String[]{iApplication.phoneNumber__});
        if (!cursor.moveToFirst()){
            // Same fallback as the low-battery tone. Here the caller decides looping, and alarms
            // pass true.
            playerInitialize(highTempOriginSrc.get(0).resourceId,isLoop);
        }
        if (cursor.moveToFirst()){
            String index = cursor.getString(cursor.getColumnIndex("display_name"));
            playerInitialize(getHighTempResourceIdBydisplayName(index),isLoop);
        }
        cursor.close();
    }

}
