/*
 * Binds send-record items to popup list rows, each row showing the time, the send type and the
 * send result. The colour and text of the type and result come from the items' integer codes. The
 * list is held by reference, so the dialog's in-place refills appear after notifyDataSetChanged.
 * getView recycles rows through a ViewHolder stored as each row view's tag.
 */
package com.pridenor.temperature.Controller.Link.SearchDevice.TempMonitoring.Records;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pridenor.temperature.R;

import java.util.ArrayList;
import java.util.List;

public class RecordsPopupListViewAdapter extends BaseAdapter {
    private Context context;
    private List<RecordsPopupItemData> items = new ArrayList<>();

    public RecordsPopupListViewAdapter(Context context, List<RecordsPopupItemData> items) {
        this.context = context;
        // The caller's list replaces the empty default, and the adapter reads it by reference from
        // then on.
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position itself serves as the id, so ids change whenever items shift.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        // A row is inflated only when no recycled view is offered; passing parent with attach
        // false applies the parent's layout params without adding the view to it.
        if(convertView==null){
            convertView = LayoutInflater.from(context).inflate(R.layout.records_popup_listview_item_layout,parent,false);
            viewHolder = new ViewHolder();

            viewHolder.timetv = convertView.findViewById(R.id.timetv);
            viewHolder.statustv = convertView.findViewById(R.id.statustv);
            viewHolder.sendingStatustv = convertView.findViewById(R.id.sendingStatustv);

            convertView.setTag(viewHolder);
        }else{
            // A recycled row brings its cached TextViews along, avoiding a findViewById lookup on
            // every bind.
            viewHolder = (ViewHolder) convertView.getTag();
        }

        RecordsPopupItemData item = items.get(position);
        viewHolder.timetv.setText(item.time);

        // A status of 0 gives green "普通发送" and 1 gives orange "重发". Any other value leaves the
        // text and colour untouched, which on a recycled row are the previous item's.
        switch (item.status) {
            case 0:
                viewHolder.statustv.setText("普通发送");
                viewHolder.statustv.setTextColor(context.getResources().getColor(R.color.greenColor));
                break;

            case 1:
                viewHolder.statustv.setText("重发");
                viewHolder.statustv.setTextColor(context.getResources().getColor(R.color.orangeColor));
                break;

            default:
                break;
        }

        // The result is matched against the SendingStatus constants: 0 shows green "成功" and 1
        // shows red "失败". Other values leave the view as it was.
        switch (item.sendingStatus) {
            case SendingStatus.SENDING_STATUS_SUCC:
                viewHolder.sendingStatustv.setText("成功");
                viewHolder.sendingStatustv.setTextColor(context.getResources().getColor(R.color.greenColor));
                break;

            case SendingStatus.SENDING_STATUS_FAILURE:
                viewHolder.sendingStatustv.setText("失败");
                viewHolder.sendingStatustv.setTextColor(context.getResources().getColor(R.color.redColor));
                break;

            default:
                break;
        }

        return convertView;
    }

    public class ViewHolder {
        TextView timetv;
        TextView statustv;
        TextView sendingStatustv;
    }
}
