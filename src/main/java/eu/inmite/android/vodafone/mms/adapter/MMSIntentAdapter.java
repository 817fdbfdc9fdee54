/*
 * Backs a chooser list with one row per MMSIntentItem, showing the item's icon and application
 * name. Each getView call inflates a new row and fills it from the list entry at that position.
 */
package eu.inmite.android.vodafone.mms.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import eu.inmite.android.vodafone.mms.MMSIntentItem;
import eu.inmite.android.vodafone.mms.R;

import java.util.List;

public class MMSIntentAdapter extends BaseAdapter {

    private Context mContext;
    private List<MMSIntentItem> mList;

    public MMSIntentAdapter(Context context, List<MMSIntentItem> list) {
        mContext = context;
        // The list is kept by reference, so the row count follows later changes to it.
        mList = list;
    }

    public int getCount() {
        return mList.size();
    }

    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.intent_dialog_item, null);

        ViewHolder h = new ViewHolder();
        h.intentIcon = (ImageView) view.findViewById(R.id.intent_item_icon);
        h.intentName = (TextView) view.findViewById(R.id.intent_item_name);

        view.setTag(h);

        MMSIntentItem item = mList.get(position);

        // A drawable takes precedence over a resource id. If the item has neither, the icon keeps
        // whatever the layout defines.
        if ( item.icon!=null ) { h.intentIcon.setImageDrawable(item.icon); }
        else if ( item.iconResource!=0 ) { h.intentIcon.setImageResource(item.iconResource); }

        h.intentName.setText(item.applicationName);

        return view;
    }

    private static class ViewHolder {
        ImageView intentIcon;
        TextView intentName;
    }

}
