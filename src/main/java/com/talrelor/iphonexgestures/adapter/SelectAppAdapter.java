/*
 * Adapts a list of AppItem entries for a ListView. Each row is inflated from item_app once, then
 * reused and filled with the package's icon and the item's label. The count and each item come
 * straight from the list, and an item's id is just its position.
 */
package com.talrelor.iphonexgestures.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talrelor.iphonexgestures.R;
import com.talrelor.iphonexgestures.model.AppItem;
import com.talrelor.iphonexgestures.util.Utils;

import java.util.ArrayList;

/**
 * Shows each app of the picker's list with its icon and label. The list is the caller's own, so a
 * change to it shows after notifyDataSetChanged.
 */
public class SelectAppAdapter extends BaseAdapter {

    private final Context mContext;
    private final ArrayList<AppItem> list;

    /**
     * The raw ArrayList is cast unchecked to ArrayList<AppItem>, so an element of another type
     * fails only when getView reads it.
     */
    @SuppressWarnings("unchecked")
    public SelectAppAdapter(Context context, ArrayList list) {
        mContext = context;
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A recycled row is reused as it is. Both the icon and the label are set again below, so
        // nothing from the row's earlier item stays, even when the icon is null.
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.item_app, parent, false);
        }
        AppItem appItem = list.get(position);
        ((ImageView) view.findViewById(R.id.appIcon))
                .setImageDrawable(Utils.getAppIcon(mContext, appItem.getPackageName()));
        ((TextView) view.findViewById(R.id.appLabel)).setText(appItem.getAppLabel());
        return view;
    }
}
