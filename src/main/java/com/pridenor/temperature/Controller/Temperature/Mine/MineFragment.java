/*
 * Shows a two-row settings list: the first row holds a saved alarm temperature and the second
 * opens the privacy screen. onCreate prepares the shared database helper and empty values.
 * onCreateView then reads the stored temperature from the Temperature table and builds the rows.
 * Tapping the first row opens a bottom popup with a number picker; confirming copies the picked
 * value into the row list, refreshes the adapter and writes the value back to the table.
 * tempMonitorTemperature (pending pick) and monitorTemperature (confirmed value) are shared by all
 * these steps, and the window dimming set when the popup opens is undone by onDismiss.
 */
package com.pridenor.temperature.Controller.Temperature.Mine;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.PopupWindow;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.pridenor.temperature.Application.IApplication;
import com.pridenor.temperature.Controller.Temperature.Mine.Privacy.PrivacyActivity;
import com.pridenor.temperature.Model.Temperature.Mine.MineItem;
import com.pridenor.temperature.R;
import com.pridenor.temperature.Serializable.ISerializable;
import com.pridenor.temperature.Service.AccessService.BSAccessService.BSAccessHandler;
import com.pridenor.temperature.Utils.DBUtils.DBUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Acts as its own popup touch interceptor and dismiss listener, so the popup's callbacks land in
 * onTouch and onDismiss below.
 */
public class MineFragment extends Fragment implements View.OnTouchListener, PopupWindow.OnDismissListener{

    /**
     * 变量声明
     */

    private View baseView;
    private IApplication iApplication;
    private BSAccessHandler iBSAccessHandler;
    /**
     * Shared helper from getSharedInstance; each read or write below opens the database, runs one
     * statement and closes it again.
     */
    private DBUtils iDBUtils;
    private ISerializable iSerializable__;

    private ListView listView;
    private MineListViewAdapter adapter;
    /**
     * The same list object is handed to the adapter, so rows are changed by clearing and refilling
     * this list, never by assigning a new one.
     */
    private List<MineItem> items = new ArrayList<>();
    private Button cancelb, finishb;
    private PopupWindow popupWindow;
    private NumberPicker numberPicker;
    /**
     * Picker labels in ascending order; picker value n shows numbers[n - 1], so value 1 is "36.0"
     * and value 14 is "42.5". The fixed-width format keeps the strings in sorted order, which the
     * binary search in showNoneEffect relies on.
     */
    private String[] numbers = new String[]{"36.0", "36.5", "37.0", "37.5", "38.0", "38.5", "39.0", "39.5", "40.0", "40.5", "41.0", "41.5", "42.0", "42.5"};
    /**
     * Value turned to in the picker but not yet confirmed; it becomes monitorTemperature only when
     * the finish button is pressed.
     */
    private String tempMonitorTemperature;
    /**
     * Confirmed alarm value as read from or written to the table; the empty string means none has
     * been saved.
     */
    private String monitorTemperature;

    /**
     * 重载基方法区
     * @param context Activity上下文
     */

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before onCreateView, so the database helper and both non-null strings exist when
        // initAllViews queries and compares them.
        gConfiguration();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        baseView = inflater.inflate(R.layout.mine_fragment, container, false);
        initAllViews();
        return baseView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    /**
     * 普通方法编写区
     */

    private void gConfiguration() {
        iApplication = (IApplication) getActivity().getApplication();
        iBSAccessHandler = new BSAccessHandler(getActivity(), Looper.getMainLooper());
        iDBUtils = DBUtils.getSharedInstance();
        iSerializable__ = (ISerializable) getActivity().getIntent().getSerializableExtra("iSerializable");
        // Both start empty so the equals checks never see null; query may then overwrite them with
        // the stored value.
        tempMonitorTemperature = "";
        monitorTemperature = tempMonitorTemperature;
    }

    private void setNav(String title) {

    }

    /**
     * Clears old rows first so a recreated view does not show duplicates, then reloads the stored
     * value before building the rows.
     */
    private void initAllViews() {
        items.clear();
        query();
        // An empty value shows placeholder text in the first row instead of a temperature.
        if (monitorTemperature.equals("")) {
            MineItem temperatureItem = new MineItem();
            temperatureItem.setTitle("高温报警温度");
            temperatureItem.setContent("未设置");
            items.add(temperatureItem);
        } else {
            MineItem temperatureItem = new MineItem();
            temperatureItem.setTitle("高温报警温度");
            temperatureItem.setContent(monitorTemperature);
            items.add(temperatureItem);
        }

        MineItem privacyItem = new MineItem();
        privacyItem.setTitle("隐私声明");
        privacyItem.setContent("");
        items.add(privacyItem);
        // Row order matters: the click handler below maps position 0 to the picker popup and
        // position 1 to the privacy screen.
        listView = (ListView) baseView.findViewById(R.id.listView);
        adapter = new MineListViewAdapter(getActivity(), items);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                switch (position) {
                    case 0: {
                        showNoneEffect(view);
                        break;
                    }
                    case 1: {
                        // A fresh ISerializable is passed under the same extra key that
                        // gConfiguration reads from this activity's intent.
                        ISerializable iSerializable = new ISerializable();
                        Intent intent = new Intent(getActivity(), PrivacyActivity.class);
                        intent.putExtra("iSerializable", iSerializable);
                        getActivity().startActivity(intent);
                        break;
                    }
                }
            }
        });
    }

    /**
     * Builds a new popup on every tap; parentView only supplies the window for showAtLocation, and
     * the popup is placed at the bottom of the screen.
     */
    private void showNoneEffect(View parentView) {
        final LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View inView = layoutInflater.inflate(R.layout.pw_layout, null, false);
        // The last argument makes the popup focusable, so it takes touch and key input ahead of
        // the list beneath it.
        popupWindow = new PopupWindow(inView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setFocusable(true);
        popupWindow.setTouchable(true);
        popupWindow.setTouchInterceptor(this);

        popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_clear_style));
        cancelb = (Button) inView.findViewById(R.id.cancelb);
        cancelb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });

        finishb = (Button) inView.findViewById(R.id.finishb);
        finishb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing first fires onDismiss, which restores the window alpha before the
                // list is refreshed.
                popupWindow.dismiss();
                // Empty means the picker was never turned and no value had been confirmed, so the
                // picker's starting value 1 is used, which is numbers[0], "36.0".
                if (tempMonitorTemperature.equals("")) {
                    tempMonitorTemperature = numbers[0];
                }
                monitorTemperature = tempMonitorTemperature;
                // Rows are rebuilt in the same order as initAllViews so positions 0 and 1 keep
                // their click meaning; notifyDataSetChanged then redraws from the shared list.
                items.clear();
                MineItem temperatureItem = new MineItem();
                temperatureItem.setTitle("高温报警温度");
                temperatureItem.setContent(monitorTemperature);
                items.add(temperatureItem);
                MineItem privacyItem = new MineItem();
                privacyItem.setTitle("隐私声明");
                privacyItem.setContent("");
                items.add(privacyItem);
                adapter.notifyDataSetChanged();
                // Runs after the in-memory update, so the screen shows the new value even when the
                // insert or update only logs a failure.
                saveMonitorTemperature();
            }
        });

        // A pick left unconfirmed when the popup last closed is dropped: the picker opens on the
        // confirmed value.
        tempMonitorTemperature = monitorTemperature;
        numberPicker = (NumberPicker) inView.findViewById(R.id.numberPicker);
        numberPicker.setDisplayedValues(numbers);
        numberPicker.setMinValue(1);
        // Values run 1 to 14 rather than 0 to 13, so every lookup into numbers subtracts one.
        numberPicker.setMaxValue(numbers.length);
        if (monitorTemperature.equals("")) {
            numberPicker.setValue(1);
        } else {
            // binarySearch gives the array index, e.g. "37.5" is found at index 3 and the picker
            // is set to 4.
            int selectedValue = Arrays.binarySearch(numbers, monitorTemperature);
            numberPicker.setValue(selectedValue + 1);
        }
        // With wrapping off the wheel stops at 36.0 and 42.5 instead of cycling from one end to
        // the other.
        numberPicker.setWrapSelectorWheel(false);
        // Blocking descendant focus keeps the picker's text field from taking focus and opening
        // the keyboard, so the value changes only by scrolling.
        numberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        numberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // Scrolling to value 5 stores numbers[4], "38.0", as the pending pick.
                tempMonitorTemperature = numbers[newVal - 1];
            }
        });

        // Must come after popupWindow is assigned, since addBackground registers the dismiss
        // listener on it.
        addBackground();

        popupWindow.setAnimationStyle(R.style.pwAnim);
        popupWindow.showAtLocation(parentView, Gravity.BOTTOM, 0, 0);

    }

    private void addBackground() {
        WindowManager.LayoutParams layoutParams = getActivity().getWindow().getAttributes();
        // Dims the whole activity window to 70% opacity while the popup is up; onDismiss sets it
        // back to fully opaque.
        layoutParams.alpha = 0.7f;
        getActivity().getWindow().setAttributes(layoutParams);
        popupWindow.setOnDismissListener(this);
    }

    /**
     * Called whenever the popup is dismissed, including from both buttons, so the dimming does not
     * outlive the popup.
     */
    @Override
    public void onDismiss() {
        WindowManager.LayoutParams layoutParams = getActivity().getWindow().getAttributes();
        layoutParams.alpha = 1.0f;
        getActivity().getWindow().setAttributes(layoutParams);

    }

    /**
     * Chooses insert or update by row count for the fixed phone key: no row inserts one with the
     * confirmed value, exactly one row is updated, and two or more rows leave the table unchanged.
     * Results are only logged.
     */
    private void saveMonitorTemperature() {
        iDBUtils.openSQLiteDatabase(getActivity());
        Cursor cursor = iDBUtils.rawQuery("select * from Temperature where phone_number = ?", new String[]{"123"});
        if (cursor.getCount() == 0) {
            ContentValues values = new ContentValues();
            values.put("phone_number", "123");
            values.put("email", "user@mail.example");
            values.put("monitor_temperature", monitorTemperature);
            long row = iDBUtils.insert("Temperature", null, values);
            // insert returns -1 on failure, otherwise the new row id.
            if (row == -1) {
                Log.i("体温贴", "Temperature（表）插入失败");
            } else {
                Log.i("体温贴", "Temperature（表）插入成功");
            }
        } else if (cursor.getCount() == 1) {
            ContentValues values = new ContentValues();
            values.put("email", "user@mail.example");
            values.put("monitor_temperature", monitorTemperature);
            int updatedRows = iDBUtils.update("Temperature", values, "phone_number = ?", new String[]{"123"});
            // Any affected-row count other than one, including zero, is logged as a failed update.
            if (updatedRows == 1) {
                Log.i("体温贴", "Temperature（表）更新成功");
            } else {
                Log.i("体温贴", "Temperature（表）更新失败");
            }
        }
        cursor.close();
        iDBUtils.closeSQLiteDatabase();
    }

    /**
     * Copies the first matching row's value into both the pending and confirmed fields; with no
     * matching row both keep whatever they already held.
     */
    private void query() {
        iDBUtils.openSQLiteDatabase(getActivity());
        Cursor cursor = iDBUtils.rawQuery("select * from Temperature where phone_number = ?", new String[]{"123"});
        if (cursor.moveToFirst()) {
            tempMonitorTemperature = cursor.getString(cursor.getColumnIndex("monitor_temperature"));
            monitorTemperature = tempMonitorTemperature;
        }
        cursor.close();
        iDBUtils.closeSQLiteDatabase();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning false consumes no touch, so the popup handles every event as it normally
        // would.
        return false;
    }
}
