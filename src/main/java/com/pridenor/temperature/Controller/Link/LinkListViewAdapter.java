/*
 * Turns a list of LinkItemData into rows of link_listview_item_layout, each showing one step's
 * title, text and image. The adapter keeps the caller's list by reference, so the caller edits
 * that list and calls notifyDataSetChanged to refresh the rows.
 */
package com.pridenor.temperature.Controller.Link;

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

public class LinkListViewAdapter extends BaseAdapter
{
    private Context context;
    /**
     * The empty list set here is replaced by the constructor argument.
     */
    private List<LinkItemData> items = new ArrayList<LinkItemData>();

    public LinkListViewAdapter(Context context, List<LinkItemData> items)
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
        ViewHolder viewHolder = null;
        // A row is inflated only when the ListView has no recycled view to offer; a recycled row
        // reuses the ViewHolder stored in its tag instead of calling findViewById again.
        if (convertView == null)
        {
            // Passing parent with attachToRoot false applies the row's layout params without
            // adding the row to the parent.
            convertView = LayoutInflater.from(this.context).inflate(R.layout.link_listview_item_layout, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.titletv = convertView.findViewById(R.id.titletv);
            viewHolder.contenttv = convertView.findViewById(R.id.contenttv);
            viewHolder.imageV = convertView.findViewById(R.id.imageV);
            convertView.setTag(viewHolder);
        }
        else
        {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        LinkItemData itemData = items.get(position);
        viewHolder.titletv.setText(itemData.title);
        viewHolder.contenttv.setText(itemData.content);
        viewHolder.imageV.setImageResource(itemData.resourceId);

        return convertView;
    }

    @Override
    public long getItemId(int position)
    {
        // The position doubles as the id, so an id changes whenever items shift.
        return position;
    }

    public class ViewHolder
    {
        TextView titletv;
        TextView contenttv;
        ImageView imageV;
    }
}
