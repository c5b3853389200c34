/*
 * Makes a centered, modal loading dialog from loading_layout whose tip text can be changed after
 * it is created. The back key and outside taps do not dismiss it, so the calling code has to close
 * it.
 */
package com.pridenor.temperature.Utils.CustomProgressDialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

import com.pridenor.temperature.R;

public class CustomProgressDialog extends Dialog {
    private TextView tipstv;

    public CustomProgressDialog(Context context, int theme){
        super(context, theme);
    }

    public static CustomProgressDialog createDialog(Context context){
        CustomProgressDialog customProgressDialog = new CustomProgressDialog(context,R.style.CustomProgressDialog);
        customProgressDialog.setContentView(R.layout.loading_layout);
        customProgressDialog.getWindow().getAttributes().gravity = Gravity.CENTER;
        customProgressDialog.setCancelable(false);
        customProgressDialog.setCanceledOnTouchOutside(false);
        return customProgressDialog;
    }

    /**
     * The view is looked up again on each call; when no tipstv exists, the call does nothing.
     */
    public void setTips(String tip) {
        tipstv = findViewById(R.id.tipstv);
        if (tipstv != null){
            tipstv.setText(tip);
        }
    }
}
