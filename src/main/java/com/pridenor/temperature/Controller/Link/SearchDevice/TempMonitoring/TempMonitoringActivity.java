/*
 * Temperature monitoring screen. Tapping switchtv opens SettingActivity, and tapping setb raises a
 * bottom popup where an alarm temperature is picked from a fixed list. While the popup shows,
 * addBackground dims the activity window to alpha 0.7 and registers this class as the dismiss
 * listener, and onDismiss sets alpha back to 1.0. The confirm button only closes the popup, and
 * that closing is what restores the window.
 */
package com.pridenor.temperature.Controller.Link.SearchDevice.TempMonitoring;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.pridenor.temperature.Controller.BaseActivity;
import com.pridenor.temperature.Controller.Link.SearchDevice.TempMonitoring.Setting.SettingActivity;
import com.pridenor.temperature.R;
import com.pridenor.temperature.Serializable.ISerializable;

public class TempMonitoringActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener,
        PopupWindow.OnDismissListener {

    private Button setb;
    private TextView switchtv;
    private PopupWindow popupWindow;
    private TextView tipstv;
    private NumberPicker numberPicker;
    /**
     * Seven labels in 0.5°C steps, shown by the picker. Their count sets the picker's maximum
     * value.
     */
    private String[] tempList = {"37.0°C", "37.5°C", "38.0°C",
            "38.5°C", "39.0°C", "39.5°C", "40.0°C"};
    private Button configb;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.temp_monitoring_layout);

        switchtv = (TextView) findViewById(R.id.switchtv);
        switchtv.setOnClickListener(this);

        setb = (Button) findViewById(R.id.setb);
        setb.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // All click handling goes through this method, which picks the action by the clicked
        // view's id.
        int id = v.getId();
        if (id == R.id.backRel) {
            goBack();
        } else if (id == R.id.setb) {
            showNoneEffect(v);
        } else if (id == R.id.switchtv) {
            gotoNext(SettingActivity.class, null);
        }
    }

    private void showNoneEffect(View v) {
        View view = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.g_pw_layout, null, false);
        int screenW = ViewGroup.LayoutParams.MATCH_PARENT;
        int screenH = ViewGroup.LayoutParams.WRAP_CONTENT;
        // A new PopupWindow is built on every tap and replaces the popupWindow field. The last
        // argument makes it focusable, so it takes input while shown.
        popupWindow = new PopupWindow(view, screenW, screenH, true);
        popupWindow.setFocusable(true);
        popupWindow.setTouchable(true);//设置PopupWindow可触摸
        // The interceptor is onTouch, which returns false, so touches are not consumed and reach
        // the popup's normal handling.
        popupWindow.setTouchInterceptor(this);
        popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_clear_style));

        tipstv = (TextView) view.findViewById(R.id.tipstv);
        tipstv.setText("设置体温报警");

        numberPicker = (NumberPicker) view.findViewById(R.id.numberPicker);
        // The range 1..7 has exactly as many slots as tempList has labels, and value v shows
        // tempList[v - 1]. For example, 1 shows "37.0°C" and 4 shows "38.5°C".
        numberPicker.setDisplayedValues(tempList);
        numberPicker.setMinValue(1);
        numberPicker.setMaxValue(tempList.length);
        numberPicker.setValue(1);
        // With wrapping off, scrolling stops at 37.0°C and 40.0°C instead of looping.
        numberPicker.setWrapSelectorWheel(false);//设置是否需要循环显示
        // Blocking descendant focus keeps the picker's inner text field from taking focus, so no
        // keyboard appears and values can only be scrolled.
        numberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        numberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
            }
        });

        configb = (Button) view.findViewById(R.id.configb);
        configb.setText("确定");
        configb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing the popup calls onDismiss, which restores the window's alpha.
                popupWindow.dismiss();
            }
        });

        // The window is dimmed and the dismiss listener is set before the popup is shown, so every
        // way the popup closes restores the alpha.
        addBackground();
        popupWindow.setAnimationStyle(R.style.pwAnim);
        popupWindow.showAtLocation(v, Gravity.BOTTOM, 0, 0);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }

    private void addBackground() {
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // Setting alpha on the activity window's attributes makes the whole screen behind the
        // popup translucent.
        params.alpha = 0.7f;
        getWindow().setAttributes(params);
        popupWindow.setOnDismissListener(this);
    }

    @Override
    public void onDismiss() {
        // The attributes are read again and written back with full opacity, which undoes the 0.7
        // set in addBackground.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.alpha = 1.0f;
        getWindow().setAttributes(params);
    }

    private void goBack() {
        // Returns RESULT_CANCELED to whatever started this activity, so it sees no result.
        this.setResult(RESULT_CANCELED);
        finish();
    }

    private void gotoNext(Class<?> toClass, @Nullable ISerializable iSerializable) {
        Intent intent = new Intent(this, toClass);
        intent.putExtra("iSerializable", iSerializable);
        startActivity(intent);
    }
}
