package com.pridenor.temperature.Controller.Link.SearchDevice;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.TextView;
import com.pridenor.temperature.Application.IApplication;
import com.pridenor.temperature.Controller.BaseActivity;
import com.pridenor.temperature.Controller.Link.SearchDevice.TempMonitoring.Records.RecordsPopupDialog;
import com.pridenor.temperature.Controller.Link.SearchDevice.TempMonitoring.Records.RecordsPopupItemData;
import com.pridenor.temperature.R;
import com.pridenor.temperature.Utils.DBUtils.DBUtils;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Screen that lets the user set a temperature alarm threshold kept per phone number in
 * TempWarning, and that keeps today's records from RecordsBy. It also dims the window while its
 * popup is open.
 */
public class SearchDeviceActivity extends BaseActivity implements
        View.OnClickListener,
        AdapterView.OnItemClickListener,
        View.OnTouchListener,
        PopupWindow.OnDismissListener {

    private IApplication iApplication;
    private DBUtils iDBUtils;


    private PopupWindow popupWindow;

    private TextView tipstv;
    private NumberPicker numberPicker;
    private Button configb;

    /**
     * Picker labels. The order must stay ascending as strings, because showNoneEffect looks up the
     * stored value with Arrays.binarySearch. Each entry must match a stored warning_temp exactly,
     * including the °C suffix.
     */
    private String[] tempList = {"37.0°C","37.5°C","38.0°C","38.5°C","39.0°C","39.5°C","40.0°C"};

    /**
     * Choice made in the picker but not yet confirmed. "" means nothing was loaded and the picker
     * has not been moved.
     */
    private String tempWarningTemp;
    /**
     * Confirmed threshold. sqlite__ writes this value.
     */
    private String warningTemp;

    private RecordsPopupDialog recordsPopupDialog;
    /**
     * Backs the records dialog. itemClick indexes into this list, so it must hold the same rows
     * the dialog shows.
     */
    private List<RecordsPopupItemData> items__ = new ArrayList<>();
    /**
     * When true, saveRecords reloads items__ and pushes it to the open dialog. closeButtonClick
     * sets it back to false.
     */
    private boolean isShowRecords = false;

    /**
     * 根据体温判断体温示意图
     */
    private int getNormalImagePathByTemp(double hd) {
        if (hd < 34.0) {
            return R.drawable.cyan111;
        }
        if (hd > 40.0) {
            return R.drawable.cyan999;
        }
        switch ((new Double(hd * 10)).intValue()) {
            // For finite inputs, the range checks above leave only 340..400, and every one of
            // those has a case. NaN fails both checks and becomes 0 here, so it falls through to
            // cyan111.
            default:
                return R.drawable.cyan111;
            case 340:
                return R.drawable.cyan340;
            case 341:
                return R.drawable.cyan341;
            case 342:
                return R.drawable.cyan342;
            case 343:
                return R.drawable.cyan343;
            case 344:
                return R.drawable.cyan344;
            case 345:
                return R.drawable.cyan345;
            case 346:
                return R.drawable.cyan346;
            case 347:
                return R.drawable.cyan347;
            case 348:
                return R.drawable.cyan348;
            case 349:
                return R.drawable.cyan349;
            case 350:
                return R.drawable.cyan350;
            case 351:
                return R.drawable.cyan351;
            case 352:
                return R.drawable.cyan352;
            case 353:
                return R.drawable.cyan353;
            case 354:
                return R.drawable.cyan354;
            case 355:
                return R.drawable.cyan355;
            case 356:
                return R.drawable.cyan356;
            case 357:
                return R.drawable.cyan357;
            case 358:
                return R.drawable.cyan358;
            case 359:
                return R.drawable.cyan359;
            case 360:
                return R.drawable.cyan360;
            case 361:
                return R.drawable.cyan361;
            case 362:
                return R.drawable.cyan362;
            case 363:
                return R.drawable.cyan363;
            case 364:
                return R.drawable.cyan364;
            case 365:
                return R.drawable.cyan365;
            case 366:
                return R.drawable.cyan366;
            case 367:
                return R.drawable.cyan367;
            case 368:
                return R.drawable.cyan368;
            case 369:
                return R.drawable.cyan369;
            case 370:
                return R.drawable.cyan370;
            case 371:
                return R.drawable.cyan371;
            case 372:
                return R.drawable.cyan372;
            case 373:
                return R.drawable.cyan373;
            case 374:
                return R.drawable.cyan374;
            case 375:
                return R.drawable.cyan375;
            case 376:
                return R.drawable.cyan376;
            case 377:
                return R.drawable.cyan377;
            case 378:
                return R.drawable.cyan378;
            case 379:
                return R.drawable.cyan379;
            case 380:
                return R.drawable.cyan380;
            case 381:
                return R.drawable.cyan381;
            case 382:
                return R.drawable.cyan382;
            case 383:
                return R.drawable.cyan383;
            case 384:
                return R.drawable.cyan384;
            case 385:
                return R.drawable.cyan385;
            case 386:
                return R.drawable.cyan386;
            case 387:
                return R.drawable.cyan387;
            case 388:
                return R.drawable.cyan388;
            case 389:
                return R.drawable.cyan389;
            case 390:
                return R.drawable.cyan390;
            case 391:
                return R.drawable.cyan391;
            case 392:
                return R.drawable.cyan392;
            case 393:
                return R.drawable.cyan393;
            case 394:
                return R.drawable.cyan394;
            case 395:
                return R.drawable.cyan395;
            case 396:
                return R.drawable.cyan396;
            case 397:
                return R.drawable.cyan397;
            case 398:
                return R.drawable.cyan398;
            case 399:
                return R.drawable.cyan399;
            case 400:
                return R.drawable.cyan400;

        }

    }

    private void showNoneEffect(View view) {

        // Clear both values before QUERY so they stay "" when no row exists. The branch below then
        // shows the default entry instead of a value left over from an earlier popup.
        this.tempWarningTemp = "";
        this.warningTemp = this.tempWarningTemp;
        QUERY();

        LayoutInflater layoutInflater = (LayoutInflater) this
                .getSystemService(LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.g_pw_layout, null,
                false);

        this.popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);

        this.popupWindow.setFocusable(true);
        this.popupWindow.setTouchable(true);
        this.popupWindow.setTouchInterceptor(this);
        this.popupWindow.setBackgroundDrawable(getResources().getDrawable(
                R.drawable.button_clear_style));

        this.tipstv = (TextView) popupView.findViewById(R.id.tipstv);
        this.tipstv.setText("设置温度报警");

        this.numberPicker = (NumberPicker) popupView.findViewById(R.id.numberPicker);
        this.numberPicker.setDisplayedValues(this.tempList);
        // Picker values run from 1 to tempList.length, so a picker value v maps to tempList[v -
        // 1].
        this.numberPicker.setMinValue(1);
        this.numberPicker.setMaxValue(this.tempList.length);
        if (this.warningTemp.equals("")) {
            // 3 is tempList[2], "38.0°C". The confirm button falls back to the same entry when
            // nothing was chosen.
            this.numberPicker.setValue(3);
        } else {
            // A stored string that is not in tempList gives a negative result, and position + 1
            // then falls outside 1..tempList.length.
            int position = Arrays.binarySearch(this.tempList, this.warningTemp);
            Log.i("体温贴", "warningTemp " + this.warningTemp + " position " + position);
            this.numberPicker.setValue(position + 1);
        }

        this.numberPicker.setWrapSelectorWheel(false);
        this.numberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        this.numberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                Log.i("体温贴", tempList[oldVal - 1] + " - " + tempList[newVal - 1]);
                // Updated only when the wheel moves. Confirming without scrolling keeps the loaded
                // value, or "".
                tempWarningTemp = tempList[newVal - 1];
            }
        });

        this.configb = (Button) popupView.findViewById(R.id.configb);
        this.configb.setText("确定");
        this.configb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismissing fires onDismiss, which restores full window opacity.
                popupWindow.dismiss();

                if (tempWarningTemp.equals("")) {
                    tempWarningTemp = tempList[2];
                }

                warningTemp = tempWarningTemp;
                sqlite__();

                showToast("设置成功");
            }
        });

        // Must run after popupWindow is assigned, because it registers the dismiss listener on it.
        addBackground();

        this.popupWindow.setAnimationStyle(R.style.pwAnim);
        this.popupWindow.showAtLocation(view, Gravity.BOTTOM, 0, 0);
    }

    private void addBackground() {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Dims the activity behind the popup. onDismiss sets it back to 1.
        lp.alpha = 0.7f;
        getWindow().setAttributes(lp);
        this.popupWindow.setOnDismissListener(this);
    }

    @Override
    public void onDismiss() {

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = 1f;
        getWindow().setAttributes(lp);
    }

    /**
     * Loads this phone number's threshold into both fields. Only the first matching row is read.
     * With no row, both fields keep their current values.
     */
    private void QUERY() {
        Cursor cursor = this.iDBUtils.rawQuery("select * from TempWarning where phone_number = ?",
                new String[]{this.iApplication.phoneNumber__});

        if (!cursor.moveToFirst()) {
            Log.i("体温贴", "TempWarning 表无数据");
        }
        if (cursor.moveToFirst()) {
            Log.i("体温贴", "TempWarning 表有数据");

            this.tempWarningTemp = cursor.getString(cursor
                    .getColumnIndex("warning_temp"));
            this.warningTemp = this.tempWarningTemp;
        }

        cursor.close();
    }

    /**
     * Upserts the threshold for the current phone number. No row means insert and one row means
     * update. With more than one row, neither branch runs and nothing is written.
     */
    private void sqlite__() {
        Cursor cursor = this.iDBUtils.rawQuery("select * from TempWarning where phone_number = ?",
                new String[]{this.iApplication.phoneNumber__});
        //插入数据
        if (cursor.getCount() == 0) {
            ContentValues localContentValues = new ContentValues();
            localContentValues.put("phone_number", this.iApplication.phoneNumber__);
            localContentValues.put("warning_temp", this.warningTemp);

            if (this.iDBUtils.insert("TempWarning", null, localContentValues) == -1) {
                Log.i("体温贴", "TempWarning（表）插入失败");
            } else {
                Log.i("体温贴", "TempWarning（表）插入成功");
            }
        }

        //更新数据
        else if (cursor.getCount() == 1) {
            ContentValues localContentValues = new ContentValues();
            localContentValues.put("warning_temp", warningTemp);

            String[] arrayOfString = {this.iApplication.phoneNumber__};
            int i = this.iDBUtils.update("TempWarning", localContentValues,
                    "phone_number = ?", arrayOfString);
            // update returns the number of rows changed, so 1 means the single row was rewritten.
            if (i == 1) {
                Log.i("体温贴", "TempWarning（表）更新成功");
            } else {
                Log.i("体温贴", "TempWarning（表）更新失败");
            }
        }

        cursor.close();

    }

    /**
     * Rebuilds items__ from today's RecordsBy rows, newest first. sorted_key holds epoch seconds,
     * so descending order puts the latest record on top.
     */
    private void loadRecords() {
        Date date = new Date();
        long currentTimeMillis__ = System.currentTimeMillis() / 1000;
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String dateStr__ = dateFormat.format(date);
        // In "yyyy-MM-dd HH:mm:ss", characters 0..9 are the date and index 10 is the space. The
        // date part matches what saveRecords stores in trigger_time.
        String trigger_date__ = dateStr__.substring(0, 10);
        String time__ = dateStr__.substring(11);

        // Cleared first so rows from an earlier load are not shown twice.
        items__.clear();

        Cursor cursor = iDBUtils.rawQuery("select * from RecordsBy where trigger_time = ? order by sorted_key desc",
                new String[]{trigger_date__});

        if (!cursor.moveToFirst()) {
            Log.i("体温贴", "RecordsBy 表无数据");
        }
        if (cursor.moveToFirst()) {
            Log.i("体温贴", "RecordsBy 表有 " + cursor.getCount() + " 条数据");

            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);

                RecordsPopupItemData questionData = new RecordsPopupItemData();
                questionData.time = cursor.getString(cursor.getColumnIndex("time"));
                // status and sending_status are read as strings and parsed. A null or non-numeric
                // value throws NumberFormatException.
                questionData.status = Integer.parseInt(cursor.getString(cursor.getColumnIndex("status")));
                questionData.sendingStatus = Integer.parseInt(cursor.getString(cursor.getColumnIndex("sending_status")));
                questionData.msg = cursor.getString(cursor.getColumnIndex("msg"));
                items__.add(questionData);
            }
        }

        cursor.close();
    }

    private void showRecordsPopup() {
        recordsPopupDialog.setListView();
        recordsPopupDialog.setClickAction();

        recordsPopupDialog.setOnPopUpDialogButtonClickListener(new RecordsPopupDialog.OnPopUpDialogButtonClickListener() {

            @Override
            public void closeButtonClick() {
                recordsPopupDialog.dismiss();
                // Stops saveRecords from refreshing a dialog that is no longer shown.
                isShowRecords = false;
            }

            @Override
            public void itemClick(final int position) {
                Log.i("体温贴", "&&&i " + items__.get(position).msg);
                AlertDialog.Builder dialog = new AlertDialog.Builder(SearchDeviceActivity.this);
                dialog.setTitle("Message");
                dialog.setMessage(items__.get(position).msg);
                dialog.setCancelable(false);
                dialog.setPositiveButton("知道了", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int position) {
                        dialogInterface.dismiss();
                    }
                });
                dialog.create().show();
            }
        });

        recordsPopupDialog.show();
    }

    private void saveRecords(Date date__, long currentTimeMillis__, String dateStr__,
                             double temperature__, int status__, int sending_status__, String msg__) {
        // Same split as loadRecords: trigger_time gets "yyyy-MM-dd" and time gets "HH:mm:ss". Keep
        // both formats in step, or today's query finds nothing.
        String trigger_date__ = dateStr__.substring(0, 10);
        String time__ = dateStr__.substring(11);

        ContentValues localContentValues = new ContentValues();
        // Epoch seconds from the caller, used only for ordering in loadRecords.
        localContentValues.put("sorted_key", currentTimeMillis__);
        localContentValues.put("time", time__);
        localContentValues.put("status", status__);
        localContentValues.put("sending_status", sending_status__);
        localContentValues.put("trigger_time", trigger_date__);
        localContentValues.put("msg", msg__);


        if (this.iDBUtils.insert("RecordsBy", null, localContentValues) == -1) {
            Log.i("体温贴", "RecordsBy（表）插入失败");
        } else {
            Log.i("体温贴", "RecordsBy（表）插入成功");
            if (isShowRecords) { //弹窗显示
                Log.i("体温贴", "@@@显示中");

                loadRecords();
                recordsPopupDialog.setListViewDataSource(items__);

            } else {
                Log.i("体温贴", "@@@没显示");
            }
        }

    }

    /**
     * Throttles status uploads per phone number using the last upload time stored in
     * UploadStatusPre.pre, in seconds.
     */
    private void loadUploadStatusPre(double temperature__) {

        Date date__ = new Date();
        long currentTimeMillis__ = System.currentTimeMillis() / 1000;
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String dateStr__ = dateFormat.format(date__);

        Cursor cursor = this.iDBUtils.rawQuery("select * from UploadStatusPre where phone_number = ?",
                new String[]{this.iApplication.phoneNumber__});

        // First reading for this number: record the time and upload at once.
        if (!cursor.moveToFirst()) {
            saveUploadStatusPre(date__, currentTimeMillis__, dateStr__, temperature__);
            saveUploadStatus(date__, currentTimeMillis__, dateStr__, temperature__);
            uploadStatus(date__, currentTimeMillis__, dateStr__, temperature__);
        }
        // The cursor's row count was fixed before the insert above, so on a first reading this is
        // still false and the upload does not run twice.
        if (cursor.moveToFirst()) {
            long pre__ = cursor.getLong(cursor.getColumnIndex("pre"));

            // Strictly more than 60 seconds. For example, with pre = 1000, a reading at 1060 is
            // skipped and one at 1061 uploads. pre moves only when an upload happens, so the
            // window counts from the last upload, not the last reading.
            if ((currentTimeMillis__ - pre__) > 60) {
                /**大于1分钟，存数据库&普通上报**/
                Log.i("体温贴", "大于1分钟，存数据库&普通上报");

                updateUploadStatusPre(date__, currentTimeMillis__, dateStr__, temperature__);
                saveUploadStatus(date__, currentTimeMillis__, dateStr__, temperature__);
                uploadStatus(date__, currentTimeMillis__, dateStr__, temperature__);

            }

        }
        cursor.close();

    }

    /**
     * Creates the single per-number row that loadUploadStatusPre reads.
     */
    private void saveUploadStatusPre(Date date__, long currentTimeMillis__, String dateStr__, double temperature__) {
        ContentValues localContentValues = new ContentValues();
        localContentValues.put("phone_number", this.iApplication.phoneNumber__);
        localContentValues.put("pre", currentTimeMillis__);

        if (this.iDBUtils.insert("UploadStatusPre", null, localContentValues) == -1) {

            Log.i("体温贴", "UploadStatusPre（表）插入失败");
        } else {
            Log.i("体温贴", "UploadStatusPre（表）插入成功");
        }

    }

    /**
     * Only pre changes. Success means exactly one row matched the phone number.
     */
    private void updateUploadStatusPre(Date date__, long currentTimeMillis__, String dateStr__, double temperature__) {

        ContentValues localContentValues = new ContentValues();
        localContentValues.put("pre", currentTimeMillis__);

        String[] arrayOfString = {this.iApplication.phoneNumber__};
        int i = this.iDBUtils.update("UploadStatusPre", localContentValues,
                "phone_number = ?", arrayOfString);
        if (i == 1) {

            Log.i("体温贴", "UploadStatusPre（表）更新成功");
        } else {
            Log.i("体温贴", "UploadStatusPre（表）更新失败");
        }


    }


}
