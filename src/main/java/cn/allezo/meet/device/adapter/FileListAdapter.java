/*
 * Binds a list of GridItem records to a grid of file thumbnails with sticky section headers,
 * following the BaseAdapter and StickyGridHeadersSimpleAdapter contracts. The grid calls getView
 * for each cell, and getHeaderId plus getHeaderView for headers. All of these index the same list,
 * so counts and positions stay consistent only while that list is unchanged between refreshes.
 * Item cells reuse recycled views through a ViewHolder tag, size the thumbnail from the screen
 * width, and load the icon URL asynchronously with Glide. Header views show the date of the item
 * at the requested position.
 */
package cn.allezo.meet.device.adapter;

import android.content.Context;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.allezo.meet.R;
import cn.allezo.meet.album.view.GlideRoundTransform;
import cn.allezo.meet.album.view.MyImageView;
import cn.allezo.meet.album.view.StickyGridHeadersSimpleAdapter;
import cn.allezo.meet.device.entity.GridItem;

import com.bumptech.glide.Glide;

import java.util.List;

public class FileListAdapter extends BaseAdapter implements StickyGridHeadersSimpleAdapter {

    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * The caller's list is stored by reference, so changing it changes what getCount and getView
     * report; the grid must then be told to refresh.
     */
    private List<GridItem> mItems;
    /**
     * Of the two screen sizes, only screenWidth is used in the cell layout, where it sets the
     * thumbnail size in getView.
     */
    private int screenWidth;
    private int screenHeight;
    /**
     * Overwritten by every cell's measure callback, so it holds the size last measured by any
     * thumbnail, starting at 0,0.
     */
    private Point mPoint = new Point(0, 0);
    private GridView mGridView;
    private GlideRoundTransform glideRoundTransform;
    private boolean editor;

    public FileListAdapter(Context mContext, List<GridItem> mItems, int screenWidth, int screenHeight, GridView mGridView) {
        this.mContext = mContext;
        this.mInflater = LayoutInflater.from(mContext);
        this.mItems = mItems;
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        this.mGridView = mGridView;
        // One rounded-corner transform instance is built here and shared by every Glide load from
        // this adapter.
        glideRoundTransform = new GlideRoundTransform(this.mContext, 8);
    }

    public void SetEditorModel(boolean isEditor) {
        this.editor = isEditor;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an item's id changes when items are inserted or removed before it.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (null == convertView) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.file_manage_item, parent, false);
            holder.mIcon = (MyImageView) (convertView.findViewById(R.id.iv_pic_icon));
            holder.iv_icon_select = (ImageView) (convertView.findViewById(R.id.iv_pic_icon_native));
            holder.tv_pic_file_name = (TextView) (convertView.findViewById(R.id.tv_pic_file_name));
            holder.tv_pic_time = (TextView) (convertView.findViewById(R.id.tv_pic_time));
            holder.ll_pic_time_bg = (RelativeLayout) (convertView.findViewById(R.id.ll_pic_time_bg));
            // Sizing happens only when a cell is first inflated; recycled cells keep these params.
            // Two cells share the screen width less 20 pixels, and the height follows a 16:9 ratio
            // with integer division. For example, a width of 1080 gives 530 by 298 (530*9 = 4770,
            // /16 = 298).
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.mIcon.getLayoutParams();
            lp.width = (screenWidth - 20) / 2;
            lp.height = ((screenWidth - 20) / 2) * 9 / 16;
            holder.mIcon.setLayoutParams(lp);

            holder.tv_video_time = (TextView) (convertView.findViewById(R.id.tv_video_time));
            holder.tv_video_time.setVisibility(View.VISIBLE);
            // The tag stores the holder so the recycle branch below can skip the findViewById
            // lookups.
            convertView.setTag(holder);

            holder.mIcon.setOnMeasureListener(new MyImageView.OnMeasureListener() {
                @Override
                public void onMeasureSize(int width, int height) {
                    mPoint.set(width, height);
                }
            });

        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        String url = mItems.get(position).getIconURL();
        // Glide loads into the recycled image view, replacing any earlier request on that view,
        // and shows the placeholder until the new image arrives.
        Glide.with(mContext).load(url)
                .centerCrop()
                .placeholder(R.drawable.pre_view_no_photo) //当图片还没有请求到时展示的图片
                .crossFade() // 渐入动画
                .transform(glideRoundTransform) // 圆角处理
                .into(holder.mIcon);

        // Both branches are needed because a recycled cell keeps the visibility set for its
        // previous item.
        if (mItems.get(position).getSelect()) {
            holder.iv_icon_select.setVisibility(View.VISIBLE);
        } else {
            holder.iv_icon_select.setVisibility(View.GONE);
        }

        holder.tv_pic_file_name.setText(mItems.get(position).getName());
        holder.tv_pic_time.setText(mItems.get(position).getTime());
        holder.tv_video_time.setText(mItems.get(position).getDuration());

        return convertView;
    }

    @Override
    public long getHeaderId(int position) {
        // Items with the same section value are grouped under one header.
        return mItems.get(position).getSection();
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        HeaderViewHolder holder;
        if (convertView == null) {
            holder = new HeaderViewHolder();
            convertView = mInflater.inflate(R.layout.file_manage_item_title, parent, false);
            holder.mTextView = (TextView) convertView.findViewById(R.id.header);
            convertView.setTag(holder);
        } else {
            holder = (HeaderViewHolder) convertView.getTag();
        }

        // The header text comes from the item at the given position, so items sharing a section
        // should share a date.
        holder.mTextView.setText(mItems.get(position).getDate());

        return convertView;
    }

    public static class ViewHolder {
        public MyImageView mIcon;
        public ImageView iv_icon_select;
        TextView tv_pic_file_name;
        TextView tv_pic_time;
        TextView tv_video_time;
        RelativeLayout ll_pic_time_bg;
    }

    private static class HeaderViewHolder {
        TextView mTextView;
    }


}
