/*
 * Supplies the rows for a list of ring tone choices. Each RingToneItemData becomes one row showing
 * its displayName, and a row whose isSelected is true gets the highlight color and a visible check
 * image. getView reuses recycled rows through a ViewHolder kept in the view tag, so child lookups
 * run only when a row is first inflated.
 */
package com.pridenor.temperature.Controller.Link.SearchDevice.TempMonitoring.Setting.RingTone;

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

public class RingToneListViewAdapter extends BaseAdapter {

    private List<RingToneItemData> items = new ArrayList<RingToneItemData>();

    private Context context;

    public RingToneListViewAdapter(Context context, List<RingToneItemData> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getCount() {
        return items.size();
    }
    @Override
    public long getItemId(int position) {
        return position;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // A null convertView means no recycled row is available, so a new row is inflated with
        // attachToRoot false (the list adds it itself) and its children are cached in the tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.ring_tone_listview_item_layout, parent, false);
            holder = new ViewHolder();
            holder.titletv = (TextView) convertView.findViewById(R.id.titletv);
            holder.selectediv = (ImageView) convertView.findViewById(R.id.selectediv);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final RingToneItemData data = items.get(position);

        holder.titletv.setText(data.displayName);

        // Both branches set the color and the visibility, because a recycled row may still show
        // the previous row's state; INVISIBLE, unlike GONE, keeps the image's space in the layout.
        if (data.isSelected) {
            holder.titletv.setTextColor(context.getResources().getColor(R.color.cyanColor));
            holder.selectediv.setVisibility(View.VISIBLE);
        } else {
            holder.titletv.setTextColor(context.getResources().getColor(R.color.textUnselectedColor));
            holder.selectediv.setVisibility(View.INVISIBLE);
        }

        return convertView;
    }

    /**
     * Caches a row's two child views so that rebinding skips the view lookups.
     */
    public class ViewHolder {
        TextView titletv;
        ImageView selectediv;
    }

}
