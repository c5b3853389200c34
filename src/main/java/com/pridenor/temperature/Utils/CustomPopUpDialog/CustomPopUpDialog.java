/*
 * Builds a centered, modal two-button message dialog. createPopUpDialog inflates popup_layout
 * before returning, so that setTv1, setTv2 and setClickAction can find their views afterward. The
 * back key and outside taps do not close it; each button calls the registered listener and then
 * dismisses the dialog.
 */
package com.pridenor.temperature.Utils.CustomPopUpDialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.pridenor.temperature.R;

public class CustomPopUpDialog extends Dialog {
    private TextView tv1, tv2;
    private Button b1, b2;
    /**
     * Read at click time, so it must be set before either button is tapped.
     */
    private OnPopUpDialogButtonClickListener buttonClickListner;

    public CustomPopUpDialog(Context context, int theme){
        super(context, theme);
    }

    public static CustomPopUpDialog createPopUpDialog(Context context){
        CustomPopUpDialog customPopUpDialog = new CustomPopUpDialog(context,R.style.CustomProgressDialog);
        customPopUpDialog.setContentView(R.layout.popup_layout);
        customPopUpDialog.getWindow().getAttributes().gravity = Gravity.CENTER;
        // Because the dialog cannot be cancelled, tapping a button is the user's way to close it.
        customPopUpDialog.setCancelable(false);
        customPopUpDialog.setCanceledOnTouchOutside(false);
        return customPopUpDialog;
    }

    /**
     * Silently skips if the layout has no tv1 view.
     */
    public void setTv1(String tip) {
        tv1 = findViewById(R.id.tv1);
        if (tv1 != null){
            tv1.setText(tip);
        }
    }

    public void setTv2(String tip) {
        tv2 = findViewById(R.id.tv2);
        if (tv2 != null){
            tv2.setText(tip);
        }
    }

    /**
     * Expects b1 and b2 in the layout, unlike the text setters. The listener runs before dismiss,
     * so it can still use the dialog.
     */
    public void setClickAction(String text1, String text2) {
        b1 = findViewById(R.id.b1);
        b1.setText(text1);
        b1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buttonClickListner.b1ButtonClick();
                dismiss();
            }
        });
        b2 = findViewById(R.id.b2);
        b2.setText(text2);
        b2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buttonClickListner.b2ButtonClick();
                dismiss();
            }
        });
    }

    public void setOnPopUpDialogButtonClickListener(OnPopUpDialogButtonClickListener buttonClickListner){
        this.buttonClickListner = buttonClickListner;
    }

    public interface OnPopUpDialogButtonClickListener{
        void b1ButtonClick();

        void b2ButtonClick();
    }
}
