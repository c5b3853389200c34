/*
 * Binds the fragment's row list to a ListView, filling one title and one content text view per
 * row. It reads from the list the caller passed in, so changes the caller makes to that list show
 * up after notifyDataSetChanged.
 */
package com.pridenor.temperature.Controller.Temperature.Mine;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pridenor.temperature.Model.Temperature.Mine.MineItem;
import com.pridenor.temperature.R;

import java.util.ArrayList;
import java.util.List;

public class MineListViewAdapter extends BaseAdapter {
    private Context context;
    private List<MineItem> items = new ArrayList<>();

    public MineListViewAdapter(Context context, List<MineItem> items) {
        this.context = context;
        // Keeps the caller's list reference in place of the empty default list.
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
        // Ids are positions, so a row's id changes if rows are reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final ViewHolder viewHolder;

        // Inflates the row and caches its two text views only for a new view; recycled views reuse
        // the holder stored in their tag and skip the findViewById lookups.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.mine_listview_item_layout, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.titletv = (TextView) convertView.findViewById(R.id.titletv);
            viewHolder.contenttv = (TextView) convertView.findViewById(R.id.contenttv);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        MineItem mineItem = items.get(position);
        viewHolder.titletv.setText(mineItem.getTitle());
        viewHolder.contenttv.setText(mineItem.getContent());
        return convertView;
    }

    public class ViewHolder {
        TextView titletv;
        TextView contenttv;
    }
}
