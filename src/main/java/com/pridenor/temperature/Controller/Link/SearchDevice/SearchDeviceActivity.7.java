package com.pridenor.temperature.Controller.Link.SearchDevice;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.media.MediaPlayer;
import android.os.Messenger;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.PopupWindow;
import android.widget.TextView;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.Utils;
import com.pridenor.temperature.Application.IApplication;
import com.pridenor.temperature.Controller.BaseActivity;
import com.pridenor.temperature.Controller.Link.SearchDevice.TempMonitoring.Setting.RingTone.RingToneItemData;
import com.pridenor.temperature.R;
import com.pridenor.temperature.Serializable.ISerializable;
import com.pridenor.temperature.Service.AccessService.BSAccessService.BSAccessHandler;
import com.pridenor.temperature.Utils.DBUtils.DBUtils;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Screen for a found device: charts the latest stored temperatures, shows the high-temperature
 * warning text, plays alert tones, records the connected peripheral and runs the daily firmware
 * check.
 */
public class SearchDeviceActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener,
        View.OnTouchListener, PopupWindow.OnDismissListener {

    /********************************************************************************************************
     ********************************************变量*********************************************************
     *******************************************************************************************************/
    //控制器
    private IApplication iApplication;
    private BSAccessHandler iBSAccessHandler;

    //界面
    private TextView hithTemptv;
    private LineChart mLineChar;
    private LineDataSet set1;



    //数组
    private List<RingToneItemData> bluetoothDisconnectOriginSrc = new ArrayList<>();

    //高温预警
    private List<Double> warningSrc = new ArrayList<>();

    private DBUtils iDBUtils;
    private String uuid__="";
    private String mac__="";
    private int bluetoothServices = 0;

    /**
     * Names other than the three listed fall back to the first tone. The name must not be null,
     * since equals is called on it.
     */
    private int getHighTempResourceIdBydisplayName(String string) {
        int id = R.raw.high_temp_ring_tone_man;
        if (string.equals("铃声一"))
            id = R.raw.high_temp_ring_tone_man;
        else if (string.equals("铃声二"))
            id = R.raw.high_temp_ring_tone_woman;
        else if (string.equals("铃声三"))
            id = R.raw.high_temp_ring_tone_boy;
        return id;
    }

    //蓝牙断开铃声
    private void loadBluetoothDisconnectRingTone() {
        String sql = "select * from BluetoothDisconnectRingTone where phone_number = ?";
        Cursor cursor = iDBUtils.rawQuery(sql, new String[]{iApplication.phoneNumber__});
        if (!cursor.moveToFirst()) {
            Log.i("体温贴", "BluetoothDisconnectRingTone 表无数据");
            // With no saved choice the first built-in entry is used, so
            // bluetoothDisconnectOriginSrc must hold at least one item by now.
            playerInitialize(bluetoothDisconnectOriginSrc.get(0).resourceId, false);
        }
        if (cursor.moveToFirst()) {
            Log.i("体温贴", "BluetoothDisconnectRingTone 表有数据");
            int index = cursor.getColumnIndex("display_name");
            int resourceId = getBluetoothDissconnectResourceIdBydisplayName(cursor.getString(index));
            playerInitialize(resourceId, false);
        }
        cursor.close();
    }

    /**
     * Same mapping as the high-temperature tones, but for the disconnect sounds. Unknown names
     * give the first tone, and a null name throws.
     */
    private int getBluetoothDissconnectResourceIdBydisplayName(String string) {
        int id = R.raw.bluetooth_disconnect_ring_tone_man;
        if (string.equals("铃声一"))
            id = R.raw.bluetooth_disconnect_ring_tone_man;
        else if (string.equals("铃声二"))
            id = R.raw.bluetooth_disconnect_ring_tone_woman;
        else if (string.equals("铃声三"))
            id = R.raw.bluetooth_disconnect_ring_tone_boy;
        return id;
    }

    /**
     * The player is kept on the application object so one tone is shared across screens. bool sets
     * looping.
     */
    private void playerInitialize(int resourceId, boolean bool) {
        if (iApplication.mediaPlayer == null)
            Log.i("体温贴", "mediaPlayer 为空");
        // A tone that is still playing is stopped and released before the reference is replaced,
        // so it does not sound under the new one.
        if (iApplication.mediaPlayer != null && iApplication.mediaPlayer.isPlaying()) {
            Log.i("体温贴", "&&&mediaPlayer 不为空且正在播放");
            iApplication.mediaPlayer.pause();
            iApplication.mediaPlayer.stop();
            iApplication.mediaPlayer.release();
            iApplication.mediaPlayer = null;
        }
        iApplication.mediaPlayer = MediaPlayer.create(this, resourceId);
        iApplication.mediaPlayer.setLooping(bool);
        iApplication.mediaPlayer.start();
    }

    /**
     * Rows come newest first because of the descending sorted_key order, so index 0 is the latest
     * reading.
     */
    private void loadTodayTemp() {
        String sql = "select * from UploadStatus order by sorted_key desc";
        Cursor cursor = iDBUtils.rawQuery(sql, null);
        if (!cursor.moveToFirst())
            Log.i("体温贴", "##UploadStatus 表无数据");
        if (cursor.moveToFirst()) {
            Log.i("体温贴", "##UploadStatus 表有数据");
            Log.i("体温贴", "count " + cursor.getCount());
            // Both branches plot at most five points. The other branch stops at index 5.
            if (cursor.getCount() <= 5) {
                Log.i("体温贴", "##小于等于5个数据");
                ArrayList<Entry> values = new ArrayList<>();
                for (int i = 0; i < cursor.getCount(); i++) {
                    if (cursor.moveToPosition(i)) {

                        String last_update_time = cursor.getString(cursor.getColumnIndex("last_update_time"));
                        // Expects the "yyyy-MM-dd HH:mm:ss" layout, where characters 11 to 15 are
                        // "HH:mm". A value shorter than 16 characters throws
                        // StringIndexOutOfBoundsException.
                        last_update_time = last_update_time.substring(11, 16);
                        String string = cursor.getString(cursor.getColumnIndex("temperature"));
                        // A null or non-numeric temperature throws here and aborts the whole load.
                        Double du = new Double(string);
                        Float float_du = new Float(du.doubleValue());
                        Entry entry = new Entry();

                        // X positions are fixed per row index (0, 20, 30, 60, 80), not taken from
                        // time, so the newest reading always sits at x = 0.
                        if (i == 0) {
                            entry.setX(0);
                            entry.setY(float_du);
                        } else if (i == 1) {
                            entry.setX(20);
                            entry.setY(float_du);
                        } else if (i == 2) {
                            entry.setX(30);
                            entry.setY(float_du);
                        } else if (i == 3) {
                            entry.setX(60);
                            entry.setY(float_du);
                        } else if (i == 4) {
                            entry.setX(80);
                            entry.setY(float_du);
                        }
                        values.add(entry);
                    }
                }
                setData(values);
                mLineChar.animateX(500);
                mLineChar.invalidate();
                mLineChar.getLegend().setForm(Legend.LegendForm.LINE);
            } else {
                Log.i("体温贴", "##大于5个数据");
                ArrayList<Entry> values = new ArrayList<>();
                for (int i = 0; i < cursor.getCount(); i++) {
                    if (i == 5)
                        break;
                    if (cursor.moveToPosition(i)) {
                        String last_update_time = cursor.getString(cursor.getColumnIndex("last_update_time"));
                        last_update_time = last_update_time.substring(11, 16);
                        String string = cursor.getString(cursor.getColumnIndex("temperature"));
                        Double du = new Double(string);
                        Float float_du = new Float(du.doubleValue());
                        Entry entry = new Entry();

                        if (i == 0) {
                            entry.setX(0);
                            entry.setY(float_du);
                        } else if (i == 1) {
                            entry.setX(20);
                            entry.setY(float_du);
                        } else if (i == 2) {
                            entry.setX(30);
                            entry.setY(float_du);
                        } else if (i == 3) {
                            entry.setX(60);
                            entry.setY(float_du);
                        } else if (i == 4) {
                            entry.setX(80);
                            entry.setY(float_du);
                        }
                        values.add(entry);
                    }
                }
                setData(values);
                mLineChar.animateX(500);
                mLineChar.invalidate();
                mLineChar.getLegend().setForm(Legend.LegendForm.LINE);
            }

        }
        cursor.close();

    }

    private void setData(ArrayList<Entry> values) {
        // An existing data set is updated in place, so repeated loads keep the styling below and
        // only swap the points.
        if (mLineChar.getData() != null && mLineChar.getData().getDataSetCount() > 0) {
            set1 = (LineDataSet) mLineChar.getData().getDataSetByIndex(0);
            set1.setValues(values);
            mLineChar.getData().notifyDataChanged();
            mLineChar.notifyDataSetChanged();
        } else {
            set1 = new LineDataSet(values, "");
            //设置线虚线
            set1.enableDashedLine(10f, 5f, 0f);
            set1.enableDashedHighlightLine(10f, 5f, 0f);
            //设置线颜色
            set1.setColor(R.color.groupTableViewBackgroundColor);
            //设置点颜色
            set1.setCircleColor(Color.BLACK);
            // 设置折线宽度
            set1.setLineWidth(1f);
            // 设置圆点大小
            set1.setCircleRadius(3f);
            // 设置圆点是否有洞
            set1.setDrawCircleHole(false);
            // 设置字体大小
            set1.setValueTextSize(9f);
            // 禁止填充
            set1.setDrawFilled(false);
            //折线图例 标签 设置
            set1.setFormLineWidth(1f);
            // intervals:长度必须为大于等于2且为偶数。
            // phase:表示绘制从第几个坐标开始。
            set1.setFormLineDashEffect(new DashPathEffect(new float[]{10f, 5f}, 0f));
            //设置图例大小
            set1.setFormSize(15.f);
            if (Utils.getSDKInt() >= 18) {
                set1.setFillColor(Color.YELLOW);
            } else {
                set1.setFillColor(Color.BLACK);
            }
            ArrayList<ILineDataSet> dataSets = new ArrayList<>();
            dataSets.add(set1);
            LineData data = new LineData(dataSets);
            mLineChar.setData(data);
        }
    }

    /**
     * Reverses a list of one to five entries. An empty list or one longer than five gives back an
     * empty list.
     */
    private ArrayList<Entry> changeYOrder(ArrayList<Entry> arrayList) {
        Log.i("体温贴", "values " + arrayList.size());
        ArrayList<Entry> reverseValues = new ArrayList<>();
        if (arrayList.size() == 1) {
            Entry entry5 = arrayList.get(0);//原先的第一个
            Log.i("体温贴", String.valueOf(entry5.getY()));
            reverseValues.add(entry5);
        } else if (arrayList.size() == 2) {
            Entry entry2 = arrayList.get(0);//原先的第一个
            Entry entry1 = arrayList.get(1);//原先的第二个
            Log.i("体温贴", String.valueOf(entry2.getY()) + " " + String.valueOf(entry1.getY()));
            reverseValues.add(entry1);
            reverseValues.add(entry2);
        } else if (arrayList.size() == 3) {
            Entry entry3 = arrayList.get(0);//原先的第一个
            Entry entry2 = arrayList.get(1);//原先的第二个
            Entry entry1 = arrayList.get(2);//原先的第三个
            Log.i("体温贴", String.valueOf(entry3.getY()) + " " + String.valueOf(entry2.getY()) + " " + String.valueOf(entry1.getY()));
            reverseValues.add(entry1);
            reverseValues.add(entry2);
            reverseValues.add(entry3);
        } else if (arrayList.size() == 4) {
            Entry entry4 = arrayList.get(0);//原先的第一个
            Entry entry3 = arrayList.get(1);//原先的第二个
            Entry entry2 = arrayList.get(2);//原先的第三个
            Entry entry1 = arrayList.get(3);//原先的第四个
            reverseValues.add(entry1);
            reverseValues.add(entry2);
            reverseValues.add(entry3);
            reverseValues.add(entry4);
        } else if (arrayList.size() == 5) {
            Entry entry5 = arrayList.get(0);//原先的第一个
            Entry entry4 = arrayList.get(1);//原先的第二个
            Entry entry3 = arrayList.get(2);//原先的第三个
            Entry entry2 = arrayList.get(3);//原先的第四个
            Entry entry1 = arrayList.get(4);//原先的第五个
            reverseValues.add(entry1);
            reverseValues.add(entry2);
            reverseValues.add(entry3);
            reverseValues.add(entry4);
            reverseValues.add(entry5);
        }
        return reverseValues;
    }

    private void loadWarning(final Date date, long sortedKey, String uuid, double rssi, String mac) {
        String sql = "select * from UploadStatusWarning where trigger_time = ?";
        Cursor cursor = iDBUtils.rawQuery(sql, new String[]{mac});
        if (!cursor.moveToFirst()) {
            Log.i("体温贴", "UploadStatusWarning 表无数据");
            hithTemptv.setText("疫情期间一定要保重身体健康,注意防护");
        }
        if (cursor.moveToFirst()) {
            Log.i("体温贴", "UploadStatusWarning 表有" + cursor.getCount() + "条数据");
            warningSrc.clear();
            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);
                String string = cursor.getString(cursor.getColumnIndex("temperature"));
                warningSrc.add(new Double(string));
            }
            // 按温度从高到低排序
            Comparator<Double> comparator = new Comparator<Double>() {
                @Override
                public int compare(Double o1, Double o2) {
                    // Compares whole tenths, truncated. 38.14 and 38.16 both become 381 and count
                    // as equal, so their relative order is not fixed.
                    int i = new Double(o1 * 10).intValue();
                    int j = new Double(o2 * 10).intValue();
                    // Reversed subtraction sorts from high to low. The values are small, so it
                    // cannot overflow.
                    return j - i;
                }
            };
            Collections.sort(warningSrc, comparator);
            // The cursor had at least one row, so the list is not empty and get(0) is the highest
            // temperature.
            hithTemptv.setText("高温预警:今日高温"+warningSrc.size()+"次,最高温度达"+warningSrc.get(0)+"°C");
        }
        cursor.close();
    }

    /**
     * Toggles between MAC forms. "A1:B2:C3:D4:E5:F6" becomes "A1B2C3D4E5F6", and the reverse also
     * holds. Null or empty input gives null.
     */
    private String getMac(String manageData) {
        if (TextUtils.isEmpty(manageData))
            return null;
        if (manageData.contains(":")) {
            manageData = manageData.replace(":", "");
        } else {
            String macA[] = new String[6];
            // Input without colons must have at least 12 characters, or substring throws.
            // Characters after the twelfth are dropped.
            for (int i = 0; i <= 5; i++) {
                macA[i] = manageData.substring(2 * i, 2 * i + 2);
            }
            manageData = macA[0];
            for (int i = 1; i < macA.length; i++) {
                manageData += ":" + macA[i];
            }
        }
        return manageData;
    }

    private void loadConnectedPeripheral() {
        Date date = new Date();
        // Seconds since the epoch, used as the ordering key.
        long sortedKey = System.currentTimeMillis() / 1000;
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String uploadTime = simpleDateFormat.format(date);
        String sql = "select * from ConnectedPeripheral where mac = ?";
        Cursor cursor = iDBUtils.rawQuery(sql, new String[]{mac__});
        // A device seen for the first time gets a new row. A known one only has its sorted_key
        // refreshed.
        if (!cursor.moveToFirst()) {
            Log.i("体温贴", "ConnectedPeripheral 表无数据");
            saveConnectedPeripheral(date, sortedKey, uploadTime, 0.0D);
        }
        if (cursor.moveToFirst()) {

            Log.i("体温贴", "ConnectedPeripheral 表有数据");
            updateConnectedPeripheral(date, sortedKey, uploadTime, 0.0D);
        }
        cursor.close();
    }

    private void saveConnectedPeripheral(Date date, long sortedKey, String uploadTime, double temperature) {
        ContentValues values = new ContentValues();
        values.put("sorted_key", sortedKey);
        values.put("phone_number", iApplication.phoneNumber__);
        values.put("uuid", uuid__);
        values.put("mac", mac__);
        long result = iDBUtils.insert("ConnectedPeripheral", null, values);
        if (result == -1)
            Log.i("体温贴", "ConnectedPeripheral（表）插入失败");
        else
            Log.i("体温贴", "ConnectedPeripheral（表）插入成功");

    }

    private void updateConnectedPeripheral(Date date, long sortedKey, String uploadTime, double temperature) {
        ContentValues values = new ContentValues();
        values.put("sorted_key", sortedKey);
        String where = "mac = ?";
        String[] whereArgs = {mac__};
        int result = iDBUtils.update("ConnectedPeripheral", values, where, whereArgs);
        // Only exactly one updated row counts as success. Several rows with the same mac are
        // logged as a failure.
        if (result == 1)
            Log.i("体温贴", "ConnectedPeripheral（表）更新成功");
        else
            Log.i("体温贴", "ConnectedPeripheral（表）更新失败");

    }

    private void loadFirmwareUpgrade() {
        Date date = new Date();
        long sortedKey = System.currentTimeMillis() / 1000;
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String uploadTime = simpleDateFormat.format(date);
        // Keeps "yyyy-MM-dd", so the reminder is keyed per calendar day in the device's default
        // time zone.
        String uploadTime_small = uploadTime.substring(0, 10);
        String sql = "select * from FirmwareUpgrade where date = ?";
        Cursor cursor = iDBUtils.rawQuery(sql, new String[]{uploadTime_small});
        // The day's row is stored before the server check starts, so reopening the screen the same
        // day skips the check even if the request fails.
        if (!cursor.moveToFirst()) {
            Log.i("体温贴", "今天没有提醒过");
            saveFirmwareUpgrade(date, sortedKey, uploadTime, 0.0D);
            checkServer();
        }
        if (cursor.moveToFirst()) {

            Log.i("体温贴", "今天已经提醒过了，不处理！");
            // When the check was already done today, the flow goes straight to the GATT step.
            bluetoothServices = 1;
            loadGatt();
        }
        cursor.close();
    }

    private void saveFirmwareUpgrade(Date date, long sortedKey, String uploadTime, double temperature) {
        String uploadTime_small = uploadTime.substring(0, 10);
        ContentValues values = new ContentValues();
        values.put("phone_number", iApplication.phoneNumber__);
        values.put("date", uploadTime_small);
        long result = iDBUtils.insert("FirmwareUpgrade", null, values);
        if (result == -1)
            Log.i("体温贴", "FirmwareUpgrade（表）插入失败");
        else
            Log.i("体温贴", "FirmwareUpgrade（表）插入成功");
    }

    private void checkServer() {
        showHud("正在检查更新...");
        firmware();
    }

    //检查固件
    private void firmware() {
        ISerializable iSerializable = new ISerializable();
        Map<String, Object> map = new HashMap<>();
        map.put("x_jwt", iApplication.x_jwt);
        iSerializable.setWhat(3503);
        iSerializable.setHttpType(1000);
        iSerializable.setGetType(3);
        iSerializable.setMethod("/firmware");
        iSerializable.setParameters(map);
        Intent intent = new Intent();
        intent.setAction("service.accessService");
        // Setting the package makes the intent explicit. Android 5.0 and later reject startService
        // with an implicit intent.
        intent.setPackage(getPackageName());
        intent.putExtra("iSerializable", iSerializable);
        // The reply comes back through a Messenger wrapping iBSAccessHandler, so the service can
        // answer without being bound.
        intent.putExtra("messenger", new Messenger(iBSAccessHandler));
        startService(intent);
    }

}
