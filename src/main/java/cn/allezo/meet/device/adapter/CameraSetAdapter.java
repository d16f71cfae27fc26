/*
 * Builds the camera settings list. Rows are added with addItem or addSeparatorItem, but getView
 * lays out each row by its absolute position from 0 to 16. It fills labels from string resources
 * and values from DVConfig rather than from the added strings. Separator rows use a header layout
 * that holds only a name. Item rows carry a toggle, a value text and a more arrow, and each
 * position sets their visibility. Toggle changes on positions 3, 4, 8 and 14 go to the
 * CommandListener with the row position and new state. The listener is read only when a toggle
 * changes, so it can be set at any time.
 */
package cn.allezo.meet.device.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import cn.allezo.meet.BaseApplication;
import cn.allezo.meet.R;
import cn.allezo.meet.device.data.DVConfig;

import java.util.ArrayList;
import java.util.TreeSet;

public class CameraSetAdapter  extends BaseAdapter {
	/**
	 * View type codes; getViewTypeCount returns 2, so the list keeps separate recycle pools and a
	 * header view is never reused for an item row.
	 */
	private static final int TYPE_ITEM = 0;// code:0
	private static final int TYPE_SEPARATOR = 1;// code:1
	private static final int TYPE_MAX_COUNT = TYPE_SEPARATOR + 1;// 2

	/**
	 * Only the size of this list and which indexes are separators affect display; getView never
	 * reads these strings.
	 */
	private ArrayList<String> data = new ArrayList<String>();
	private LayoutInflater inflater;
	private Context mContext;
	
	private DVConfig mConfig;

	/**
	 * Indexes in data that were added as separators.
	 */
	private TreeSet<Integer> set = new TreeSet<Integer>();

	public CameraSetAdapter(Context context) {
		mContext = context;        
		inflater = LayoutInflater.from(context);
		mConfig = new DVConfig(mContext);
	}

	public void addItem(final String item) {
		data.add(item);
	}
	
	public void addSeparatorItem(final String item) {
		data.add(item);
		// Records the index just appended; for example, after two addItem calls a separator lands
		// at index 2.
		set.add(data.size() - 1);
	}
	
	@Override
	public int getItemViewType(int position) {
		return set.contains(position) ? TYPE_SEPARATOR : TYPE_ITEM;
	}
	
	@Override	
	public int getViewTypeCount() {		
		return TYPE_MAX_COUNT;	
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// A separator holder has only tv_name, so positions whose branches use mTogBtn, tv_value
		// or iv_more must be item rows. Positions 0 and 5 touch only tv_name and can be either
		// type.
		int type = getItemViewType(position);
		if (convertView == null) {
			holder = new ViewHolder();
			switch (type) {
			case TYPE_ITEM:
				convertView = inflater.inflate(R.layout.listview_item, null);
		        holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
		        holder.iv_more = (ImageView) convertView.findViewById(R.id.iv_more);
		        holder.mTogBtn = (ToggleButton) convertView.findViewById(R.id.mTogBtn);
		        holder.tv_value = (TextView) convertView.findViewById(R.id.tv_select_value);
				break;
			case TYPE_SEPARATOR:
				convertView = inflater.inflate(R.layout.listview_item_header,
						null);
		        holder.tv_name = (TextView) convertView.findViewById(R.id.item_header);
				break;
			}
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
			// A reused switch row must not report the new row's stored state to the old row's
			// listener.
			if (holder.mTogBtn != null) holder.mTogBtn.setOnCheckedChangeListener(null);
		}
		
		// Every branch except 0 and 5 sets the visibility of all three extra views, because a
		// recycled row may arrive with another position's state.
		if(position == 0)
        {
        	holder.tv_name.setText(mContext.getString(R.string.video_and_audio));
        }
        else if(position == 1)
        {
        	holder.tv_name.setText(mContext.getString(R.string.video_resolution));
        	holder.mTogBtn.setVisibility(View.GONE);
        	holder.tv_value.setVisibility(View.VISIBLE);
        	// Shows the stored resolution code as text through ShowSetValue item 1.
        	holder.tv_value.setText(ShowSetValue(1, mConfig.getVideoResolution()));
        	holder.iv_more.setVisibility(View.VISIBLE);
        }
        else if(position == 2)
        {
        	holder.tv_name.setText(mContext.getString(R.string.video_segmentation));
        	holder.mTogBtn.setVisibility(View.GONE);
        	holder.tv_value.setVisibility(View.VISIBLE);
        	holder.tv_value.setText(ShowSetValue(2, mConfig.getVideoTime()));
        	holder.iv_more.setVisibility(View.VISIBLE);
        }
        else if(position == 3)
        {
        	holder.tv_name.setText(mContext.getString(R.string.time_watermark));
        	holder.mTogBtn.setVisibility(View.VISIBLE);
        	// The stored state is applied before the new listener is attached, and any old
        	// listener was cleared above. Loading the row therefore sends no OnCommand. Any
        	// nonzero OSD state shows as on.
        	holder.mTogBtn.setChecked(mConfig.getOSDState() == 0 ? false : true);
        	holder.iv_more.setVisibility(View.GONE);
        	holder.tv_value.setVisibility(View.GONE);
        	holder.mTogBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
				@Override
				public void onCheckedChanged(CompoundButton button, boolean isChecked) {
					if(listener != null){
						// position is the index captured when the row was bound, for example 3 for
						// the watermark toggle.
						listener.OnCommand(position, isChecked);
					}
				}
			});
        }
        else if(position == 4)
        {
        	holder.tv_name.setText(mContext.getString(R.string.recording));
        	holder.mTogBtn.setVisibility(View.VISIBLE);
        	// As at position 3, the stored state is set while no listener is attached.
        	holder.mTogBtn.setChecked(mConfig.getRecordState() == 0 ? false : true);
        	holder.mTogBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
				@Override
				public void onCheckedChanged(CompoundButton button, boolean isChecked) {
					if(listener != null){
						listener.OnCommand(position, isChecked);
					}
				}
			});
        	holder.iv_more.setVisibility(View.GONE);
        	holder.tv_value.setVisibility(View.GONE);
        }
        else if(position == 5)
        {
        	holder.tv_name.setText(mContext.getString(R.string.setting_of_equipment));
        }
        else if(position == 6)
        {
        	holder.tv_name.setText(mContext.getString(R.string.wifi_pwd));
        	holder.mTogBtn.setVisibility(View.GONE);
        	holder.iv_more.setVisibility(View.GONE);
        	holder.tv_value.setVisibility(View.GONE);
        }
        else if(position == 7)
        {
        	holder.tv_name.setText(mContext.getString(R.string.power_frequency));
        	holder.mTogBtn.setVisibility(View.GONE);
        	holder.tv_value.setVisibility(View.VISIBLE);
        	// Item code 6, not the position 7, selects the frequency mapping.
        	holder.tv_value.setText(ShowSetValue(6, mConfig.getDevFrequency()));
        	holder.iv_more.setVisibility(View.VISIBLE);
        }
        else if(position == 8)
        {
        	holder.tv_name.setText(mContext.getString(R.string.cvbs));
        	holder.mTogBtn.setVisibility(View.VISIBLE);
        	holder.mTogBtn.setChecked(mConfig.getCVBSState() == 0 ? false : true);
        	holder.mTogBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
				@Override
				public void onCheckedChanged(CompoundButton button, boolean isChecked) {
					if(listener != null){
						listener.OnCommand(position, isChecked);
					}
				}
			});
        	holder.tv_value.setVisibility(View.GONE);
        	holder.iv_more.setVisibility(View.GONE);
        }
        else if(position == 9)
        {
        	holder.tv_name.setText(mContext.getString(R.string.sdcard_info));
        	holder.mTogBtn.setVisibility(View.GONE);
        	holder.tv_value.setVisibility(View.GONE);
        	holder.tv_value.setText(mConfig.getSDCardDistribution().concat("%"));
        	holder.iv_more.setVisibility(View.GONE);
        }
        else if(position == 10)
        {
        	holder.tv_name.setText(mContext.getString(R.string.gsensor));
        	holder.mTogBtn.setVisibility(View.GONE);
        	holder.tv_value.setVisibility(View.VISIBLE);
        	// Position 10 uses item code 9 for the G-sensor levels.
        	holder.tv_value.setText(ShowSetValue(9, mConfig.getG_sensorState()));
        	holder.iv_more.setVisibility(View.VISIBLE);
        }
        else if(position == 11)
        {
        	holder.tv_name.setText(mContext.getString(R.string.format_the_TF_card));
        	holder.mTogBtn.setVisibility(View.GONE);
        	holder.tv_value.setVisibility(View.GONE);
        	holder.iv_more.setVisibility(View.VISIBLE);
        }
        else if(position == 12)
        {
        	holder.tv_name.setText(mContext.getString(R.string.synchronization_of_phone_time));
        	holder.mTogBtn.setVisibility(View.GONE);
        	holder.tv_value.setVisibility(View.GONE);
        	holder.iv_more.setVisibility(View.VISIBLE);
        }
        else if(position == 13)
        {
        	holder.tv_name.setText(mContext.getString(R.string.restore_the_default_value));
        	holder.mTogBtn.setVisibility(View.GONE);
        	holder.tv_value.setVisibility(View.GONE);
        	holder.iv_more.setVisibility(View.VISIBLE);
        }
        else if(position == 14)
        {
        	holder.tv_name.setText(mContext.getString(R.string.parking_monitor));
        	holder.mTogBtn.setVisibility(View.VISIBLE);
        	holder.mTogBtn.setChecked(mConfig.getParkingMonitor() == 0 ? false : true);
        	holder.mTogBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
				@Override
				public void onCheckedChanged(CompoundButton button, boolean isChecked) {
					if(listener != null){
						listener.OnCommand(position, isChecked);
					}
				}
			});
        	holder.tv_value.setVisibility(View.GONE);
        	holder.iv_more.setVisibility(View.GONE);
        }
        else if(position == 15)
        {
        	holder.tv_name.setText(mContext.getString(R.string.current_version));
        	holder.mTogBtn.setVisibility(View.GONE);
        	holder.tv_value.setVisibility(View.VISIBLE);
        	// Prefixes the app version with "V", so "1.2" becomes "V1.2".
        	holder.tv_value.setText("V".concat(BaseApplication.getInstance().getVersion()));
        	holder.iv_more.setVisibility(View.GONE);
        }
        else if(position == 16)
        {
        	holder.tv_name.setText(mContext.getString(R.string.firmware_version));
        	holder.mTogBtn.setVisibility(View.GONE);
        	holder.tv_value.setVisibility(View.VISIBLE);
        	// String.replace swaps every lowercase v, so "v1.0" becomes "V1.0".
        	holder.tv_value.setText(mConfig.getVersion().replace("v", "V"));
        	holder.iv_more.setVisibility(View.GONE);
        }
        
		return convertView;
	}

	/**
	 * Maps a stored setting code to display text for the item code getView passes; an item code it
	 * does not handle returns the empty string. For item 1, 0 is 1080p, 1 is 720p and any other
	 * value is VGA.
	 */
	private String ShowSetValue(int item, int flag) {
		String value = "";
		if(item == 1)
        {
        	switch(flag)
        	{
        	case 0:
        		value = mContext.getString(R.string.resolution1080p);
        		break;
        	case 1:
        		value = mContext.getString(R.string.resolution720p);
        		break;
        	default:
        		value = mContext.getString(R.string.resolutionvga);
        		break;
        	}
        }
        else if(item == 2)
        {
        	// Segment length: 0 is one minute, 1 is three minutes, any other value is five.
        	switch(flag)
        	{
        	case 0:
        		value = mContext.getString(R.string.one_min);
        		break;
        	case 1:
        		value = mContext.getString(R.string.three_min);
        		break;
        	default:
        		value = mContext.getString(R.string.five_min);
        		break;
        	}
        }
        else if(item == 9)
        {
        	// G-sensor: 0 is off, 1 high, 2 middle, anything else low.
        	switch(flag)
        	{
        	case 0:
        		value = mContext.getString(R.string.close);
        		break;
        	case 1:
        		value = mContext.getString(R.string.high);
        		break;
        	case 2:
        		value = mContext.getString(R.string.middle);
        		break;
        	default:
        		value = mContext.getString(R.string.low);
        		break;
        	}
        }
        else if(item == 6)
        {
        	// Power frequency: 6 shows 60 Hz; 5 and every other code show 50 Hz.
        	switch(flag)
        	{
        	case 5:
        		value = mContext.getString(R.string.frequency_50);
        		break;
        	case 6:
        		value = mContext.getString(R.string.frequency_60);
        		break;
        	default:
        		value = mContext.getString(R.string.frequency_50);
        		break;
        	}
        }
        else if(item == 10)
        {
        	// Shows the raw number as a percentage, so 45 becomes "45%".
        	value = flag + "%";
        }
		return value;
	}
	
	/**
	 * Child views looked up once at inflation; for header rows only tv_name is set and the rest
	 * stay null.
	 */
	public static class ViewHolder {
		TextView tv_name;
		ImageView iv_more;
		ToggleButton mTogBtn;
		TextView tv_value;
    }
	
	/**
	 * Receives toggle changes, with the row position and the toggle's new checked state.
	 */
	public static interface CommandListener{
		public void OnCommand(int position, boolean isChecked);
	}
	
	private CommandListener listener;
	
	public void setCommandListener(CommandListener listener){
		this.listener = listener;
	}
}
