/*
 * Feeds a list of Bluetooth scan results to a list view, one card per result showing its pid. The
 * list and a card height in pixels come in through the constructor. Row views are inflated once,
 * sized to that height, and their child views cached in a ViewHolder stored as the view's tag.
 * Recycled rows reuse the holder and only rebind the text.
 */
package com.pridenor.temperature.Controller.Temperature.Monitor.TemperatureMonitor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.melnovio.cherosdk.bluetooth.ChScanResult;
import com.pridenor.temperature.R;

import java.util.ArrayList;
import java.util.List;

public class TemperatureMonitorListViewAdapter extends BaseAdapter {
    private List<ChScanResult> items = new ArrayList<ChScanResult>();
    private Context context;
    private int cvH;
    //各个控件的集合
    public class ViewHolder{
        CardView itemcv;
        TextView numbertv;
    }

    public TemperatureMonitorListViewAdapter(Context context, List<ChScanResult>items,int cvH){
        this.context = context;
        // The caller's list is kept as given, not copied, so later changes to it show after
        // notifyDataSetChanged.
        this.items = items;
        this.cvH = cvH;
    }
    @Override
    public Object getItem(int position) {
        return items.get(position);
    }
    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids are not stable when items are added or removed.
        return position;
    }
    @Override
    public int getCount() {
        return items.size();
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TemperatureMonitorListViewAdapter.ViewHolder holder;
        if(convertView == null){
            convertView = LayoutInflater.from(context).inflate(R.layout.temperature_monitor_listview_item_layout,parent,false);
            holder = new TemperatureMonitorListViewAdapter.ViewHolder();
            //初始化
            holder.itemcv = (CardView)convertView.findViewById(R.id.itemcv);
            ViewGroup.LayoutParams layoutParams = holder.itemcv.getLayoutParams();
            // Height is set only when a row is first inflated; recycled rows keep it since cvH
            // never changes.
            layoutParams.height = cvH;
            holder.itemcv.setLayoutParams(layoutParams);
            holder.numbertv = (TextView)convertView.findViewById(R.id.numbertv);
            //初始化完成
            convertView.setTag(holder);
        }else{
            holder = (TemperatureMonitorListViewAdapter.ViewHolder)convertView.getTag();
        }
        ChScanResult iChScanResult = items.get(position);
        // Rebound on every call because a recycled row still shows the previous result's pid.
        holder.numbertv.setText(iChScanResult.pid);
        return convertView;
    }
}
