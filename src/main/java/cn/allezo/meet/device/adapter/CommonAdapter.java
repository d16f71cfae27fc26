/*
 * Lists the choices for one camera setting and marks the one currently stored in DVConfig with a
 * selected icon. The item code given to the constructor picks which setting is compared. Each
 * row's position is taken as the setting code, except for power frequency: a stored 5 marks row 0
 * and any other value marks row 1.
 */
package cn.allezo.meet.device.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.allezo.meet.R;
import cn.allezo.meet.device.data.DVConfig;

public class CommonAdapter extends BaseAdapter {
    private Context mContext;
    private String[] mData;
    private LayoutInflater mInflater;
    private DVConfig mConfig;

    /**
     * Item code: 1 resolution, 2 video time, 7 power frequency, 10 G-sensor; any other value
     * leaves the icon's background as it was.
     */
    private int mItem;

    public CommonAdapter(Context context, String[] values, int item) {
        mContext = context;
        mData = values;
        mInflater = LayoutInflater.from(context);
        mConfig = new DVConfig(context);

        mItem = item;
    }

    @Override
    public int getCount() {
        return mData.length;
    }

    @Override
    public Object getItem(int position) {
        return mData[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;

        if (convertView == null) {
            holder = new ViewHolder();

            // Inflating with the parent but without attaching lets the row's layout parameters
            // apply.
            convertView = mInflater.inflate(R.layout.common_item, parent, false);
            holder.mValue = (TextView) convertView.findViewById(R.id.tv_value);
            holder.mSelect = (ImageView) convertView.findViewById(R.id.iv_select);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Row text comes straight from the array, so its order must match the setting codes
        // compared below.
        holder.mValue.setText(mData[position].toString());

        // Each handled case sets the background in both branches, so a recycled row never keeps an
        // old mark.
        switch (mItem) {
            case 1:
                if (mConfig.getVideoResolution() == position)
                    holder.mSelect.setBackground(mContext.getResources().getDrawable(R.drawable.icon_item_select));
                else
                    holder.mSelect.setBackground(mContext.getResources().getDrawable(R.drawable.icon_item_not_select_white));
                break;
            case 2:
                if (mConfig.getVideoTime() == position)
                    holder.mSelect.setBackground(mContext.getResources().getDrawable(R.drawable.icon_item_select));
                else
                    holder.mSelect.setBackground(mContext.getResources().getDrawable(R.drawable.icon_item_not_select_white));
                break;
            case 7:
                // For example, a stored 6 gives row 0 the unselected icon and row 1 the selected
                // one.
                if (mConfig.getDevFrequency() == 5) {
                    if (position == 0)
                        holder.mSelect.setBackground(mContext.getResources().getDrawable(R.drawable.icon_item_select));
                    else
                        holder.mSelect.setBackground(mContext.getResources().getDrawable(R.drawable.icon_item_not_select_white));
                } else {
                    if (position == 1)
                        holder.mSelect.setBackground(mContext.getResources().getDrawable(R.drawable.icon_item_select));
                    else
                        holder.mSelect.setBackground(mContext.getResources().getDrawable(R.drawable.icon_item_not_select_white));
                }
                break;
            case 10:
                if (mConfig.getG_sensorState() == position)
                    holder.mSelect.setBackground(mContext.getResources().getDrawable(R.drawable.icon_item_select));
                else
                    holder.mSelect.setBackground(mContext.getResources().getDrawable(R.drawable.icon_item_not_select_white));
                break;
        }

        return convertView;
    }

    /**
     * Child views looked up once when a row is inflated and reused through the view tag.
     */
    public static class ViewHolder {
        TextView mValue;
        ImageView mSelect;
    }
}
