/*
 * Adapter that shows the caller's list of found devices, one row per item, as the row image and
 * title. The list is kept by reference, not copied, so the caller's later changes to it show in
 * the rows.
 */
package com.pridenor.temperature.Controller.Link.SearchDevice;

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

/**
 * Rows of the device search list: each found patch's image and name, in the Link page's row layout.
 */
public class SearchDeviceListViewAdapter extends BaseAdapter
{
    private Context context;
    /**
     * The constructor replaces this empty list; passing null makes getCount throw.
     */
    private List<SearchDeviceItemData> items = new ArrayList<SearchDeviceItemData>();

    public SearchDeviceListViewAdapter(Context context, List<SearchDeviceItemData> items)
    {
        this.context = context;
        this.items = items;
    }

    @Override
    public Object getItem(int position)
    {
        return items.get(position);
    }

    @Override
    public int getCount()
    {
        return items.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // Rows are recycled: a new row is inflated only when convertView is null, and its two
        // views are found once and kept in its tag.
        ViewHolder viewHolder = null;
        if (convertView == null)
        {
            // attachToRoot is false because the ListView adds the row itself; parent still
            // supplies the layout params.
            convertView = LayoutInflater.from(this.context).inflate(R.layout.link_listview_item_layout, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.titletv = convertView.findViewById(R.id.titletv);
            viewHolder.imageV = convertView.findViewById(R.id.imageV);
            convertView.setTag(viewHolder);
        }
        else
        {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        SearchDeviceItemData itemData = items.get(position);
        viewHolder.titletv.setText(itemData.title);
        viewHolder.imageV.setImageResource(itemData.resourceId);

        return convertView;
    }

    @Override
    public long getItemId(int position)
    {
        // The id is the position, so it changes when rows are inserted or removed before it.
        return position;
    }

    public class ViewHolder
    {
        TextView titletv;
        ImageView imageV;
    }
}
