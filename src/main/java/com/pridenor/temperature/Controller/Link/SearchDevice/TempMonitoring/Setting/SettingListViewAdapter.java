/*
 * Supplies rows for a ListView from a list of SettingItemData, one row per item showing its title,
 * subtitle and image. getView inflates a row only when the list has none to recycle, caching its
 * three child views in a ViewHolder stored as the row's tag, and on reuse just rebinds those views
 * to the item at the requested position.
 */
package com.pridenor.temperature.Controller.Link.SearchDevice.TempMonitoring.Setting;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pridenor.temperature.R;

import java.util.ArrayList;
import java.util.List;

public class SettingListViewAdapter extends BaseAdapter {

    private Context context;
    /**
     * The constructor replaces this empty list with the caller's list, held by reference, so later
     * changes to it show after notifyDataSetChanged.
     */
    private List<SettingItemData> items = new ArrayList<SettingItemData>();

    public SettingListViewAdapter(Context context, List<SettingItemData> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they are stable only while the list order stays the same.
        return position;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        ViewHolder holder = null;
        if (view == null) {
            // Inflating against the parent without attaching gives the row its layout parameters
            // from the list.
            view = LayoutInflater.from(context).inflate(R.layout.setting_listview_item_layout, viewGroup, false);
            holder = new ViewHolder();
            holder.titletv = (TextView)view.findViewById(R.id.titletv);
            holder.subTitletv = (TextView)view.findViewById(R.id.subTitletv);
            holder.imageV = (ImageView)view.findViewById(R.id.imageV);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        SettingItemData itemData = items.get(position);
        holder.titletv.setText(itemData.title);
        holder.subTitletv.setText(itemData.subTitle);
        // resourceId must be a valid drawable resource id, or setImageResource cannot load it.
        holder.imageV.setImageResource(itemData.resourceId);

        return view;
    }


    public class ViewHolder {
        TextView titletv;
        TextView subTitletv;
        ImageView imageV;
    }
}
