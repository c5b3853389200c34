/*
 * Shows a centred, modal dialog that lists send records and reports close-button presses and row
 * taps to a single registered listener. A caller first gets the dialog from createPopupDialog. It
 * must then call setListView before setListViewDataSource, because setListView creates the adapter
 * that the data setter notifies. setClickAction wires the close button. The dialog's items list is
 * the same instance handed to the adapter, so refilling it in place and calling
 * notifyDataSetChanged is how new records reach the screen.
 */
package com.pridenor.temperature.Controller.Link.SearchDevice.TempMonitoring.Records;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.pridenor.temperature.R;

import java.util.ArrayList;
import java.util.List;

public class RecordsPopupDialog extends Dialog implements View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * Each createPopupDialog call overwrites this; setClickAction looks up the close button
     * through it.
     */
    private static RecordsPopupDialog popupDialog;

    private RecordsPopupListViewAdapter adapter;
    private Button closeb;
    private List<RecordsPopupItemData> items = new ArrayList<>();
    private ListView listView;
    private OnPopUpDialogButtonClickListener buttonClickListner;

    public static RecordsPopupDialog createPopupDialog(Context context) {
        popupDialog = new RecordsPopupDialog(context, R.style.CustomProgressDialog);
        popupDialog.setContentView(R.layout.records_popup_dialog_layout);
        popupDialog.getWindow().getAttributes().gravity = Gravity.CENTER;
        // Neither the back key nor a touch outside dismisses the dialog, so closing is left to the
        // listener's closeButtonClick.
        popupDialog.setCancelable(false);
        popupDialog.setCanceledOnTouchOutside(false);
        return popupDialog;
    }

    public RecordsPopupDialog(Context context, int theme) {
        super(context, theme);
    }

    public void setListView() {
        listView = findViewById(R.id.listView);
        // The adapter keeps a reference to this items list, so later changes to items are what it
        // displays.
        adapter = new RecordsPopupListViewAdapter(this.getContext(), items);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }

    public void setListViewDataSource(List<RecordsPopupItemData> itemDatas) {
        // The caller's entries are copied one by one into the shared list, so the caller's list is
        // not retained; an empty input leaves the popup showing no rows.
        items.clear();
        for (int i = 0; i < itemDatas.size(); i++) {
            RecordsPopupItemData itemData = itemDatas.get(i);
            items.add(itemData);
        }
        adapter.notifyDataSetChanged();
    }

    public void setClickAction() {
        closeb = popupDialog.findViewById(R.id.closeb);
        closeb.setOnClickListener(this);
    }

    public void setOnPopUpDialogButtonClickListener(OnPopUpDialogButtonClickListener listener) {
        buttonClickListner = listener;
    }

    public interface OnPopUpDialogButtonClickListener {
        void closeButtonClick();
        void itemClick(int position);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.closeb:
                // The listener is called with no null check, so
                // setOnPopUpDialogButtonClickListener must run before the user can tap the button.
                buttonClickListner.closeButtonClick();
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position is an index into items, which is in the order given to
        // setListViewDataSource.
        buttonClickListner.itemClick(position);
    }
}
