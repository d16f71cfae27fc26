/*
 * Feeds a two-column album grid of FileEntity items, grouped under date headers by each item's
 * section number. Each cell gets a thumbnail, falling back to a placeholder. For photos it is a
 * sampled decode of the file itself. For videos it is an image in the video cache directory named
 * after the file with a .dat extension. An editor flag set from outside switches every cell into
 * selection mode, showing a tick mark and dimming selected thumbnails. Cells only reflect a change
 * to the flag when the grid binds them again.
 */
package cn.allezo.meet.album.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.allezo.meet.BaseApplication;
import cn.allezo.meet.R;
import cn.allezo.meet.album.entity.FileEntity;
import cn.allezo.meet.album.view.StickyGridHeadersSimpleAdapter;
import cn.allezo.meet.device.util.BitmapUtil;

import java.util.List;

/**
 * 本地相册网格：按日期分组，照片显示文件缩略图，视频显示下载时生成的缩略图
 */
public class FileManageAdapter extends BaseAdapter implements StickyGridHeadersSimpleAdapter {

	private final LayoutInflater mInflater;
	private final List<FileEntity> mItems;
	private final int screenWidth;
	/**
	 * Picks the thumbnail source in getView. The five-argument constructor sets it false, the
	 * video mode.
	 */
	private final boolean isPicture;
	/**
	 * Read on every bind; false hides the selection marks.
	 */
	private boolean editor;

	/** 视频列表 */
	public FileManageAdapter(Context context, List<FileEntity> items, int screenWidth, int screenHeight, GridView gridView) {
		this(context, items, screenWidth, screenHeight, gridView, false);
	}

	/** 照片列表 */
	public FileManageAdapter(Context context, List<FileEntity> items, int screenWidth, int screenHeight, GridView gridView, boolean isPicture) {
		this.mInflater = LayoutInflater.from(context);
		this.mItems = items;
		this.screenWidth = screenWidth;
		this.isPicture = isPicture;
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
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Only freshly inflated cells are sized and tagged. Recycled views keep the size and
		// holder set here.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.file_manage_item, parent, false);
			holder.mIcon = (ImageView) convertView.findViewById(R.id.iv_pic_icon);
			holder.iv_icon_select = (ImageView) convertView.findViewById(R.id.iv_pic_icon_native);
			holder.tv_pic_file_name = (TextView) convertView.findViewById(R.id.tv_pic_file_name);
			holder.tv_pic_time = (TextView) convertView.findViewById(R.id.tv_pic_time);
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.mIcon.getLayoutParams();
			// Half the screen width less 20 px, at 16:9. For a 1080 px screen that is (1080-20)/2
			// = 530 wide and 530*9/16 = 298 high.
			lp.width = (screenWidth - 20) / 2;
			lp.height = lp.width * 9 / 16;
			holder.mIcon.setLayoutParams(lp);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		FileEntity entity = mItems.get(position);
		Bitmap bitmap;
		if (isPicture) {
			// Decoded on each bind, with half the screen width passed as the target size.
			bitmap = BitmapUtil.decodeSampledBitmapFromResource(entity.getFilepath(), screenWidth / 2);
		} else {
			String name = entity.getName();
			// For "clip.mp4" this reads clip.dat in the video cache directory. Everything from the
			// last dot onward is replaced.
			bitmap = BitmapUtil.getDiskBitmap(BaseApplication.getInstance().getVidCacheDir() + "/"
					+ name.substring(0, name.lastIndexOf('.')) + ".dat");
		}
		if (bitmap != null) {
			holder.mIcon.setImageBitmap(bitmap);
		} else {
			holder.mIcon.setImageResource(R.drawable.pre_view_no_photo);
		}
		holder.tv_pic_file_name.setText(entity.getName());
		holder.tv_pic_time.setText(entity.getFileTime());
		if (editor) {
			holder.iv_icon_select.setVisibility(View.VISIBLE);
			holder.iv_icon_select.setBackgroundResource(entity.isSelect() ? R.drawable.icon_item_select : R.drawable.icon_item_not_select);
			// Selected cells get a translucent black filter. 0 clears it for unselected ones,
			// because the view may come from a selected item.
			holder.mIcon.setColorFilter(entity.isSelect() ? Color.parseColor("#77000000") : 0);
		} else {
			holder.iv_icon_select.setVisibility(View.GONE);
			// Clears any dimming left over from edit mode on a recycled view.
			holder.mIcon.setColorFilter(null);
		}
		return convertView;
	}

	@Override
	public long getHeaderId(int position) {
		// Items must already be ordered so that equal section numbers sit next to each other and
		// form one group.
		return mItems.get(position).getSection();
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.file_manage_item_title, parent, false);
		}
		((TextView) convertView.findViewById(R.id.header)).setText(mItems.get(position).getDate());
		return convertView;
	}

	public static class ViewHolder {
		public ImageView mIcon;
		public ImageView iv_icon_select;
		TextView tv_pic_file_name;
		TextView tv_pic_time;
	}
}
