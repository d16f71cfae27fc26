/*
 * Lists recorded video files from two directories, the loop folder on the first tab and the lock
 * folder on the second, each in a sticky-header grid grouped by recording date. Each file name is
 * parsed into a date and time, the entries are sorted, and each distinct date gets a section
 * number. The lock tab is loaded only on the first switch to it. Tapping a cell either opens the
 * player, handing the whole list to the application, or toggles its selection in edit mode.
 * Deletion runs on a background thread and reports progress and results through mHandler, which
 * updates the list on the UI thread. One EditorMode flag serves both tabs, and changing tab always
 * leaves edit mode.
 */
package cn.allezo.meet.album;

import android.app.Activity;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import cn.allezo.meet.BaseApplication;
import cn.allezo.meet.R;
import cn.allezo.meet.album.adapter.FileManageAdapter;
import cn.allezo.meet.album.entity.FileEntity;
import cn.allezo.meet.album.view.StickyGridHeadersGridView;
import cn.allezo.meet.device.util.ScreenUtil;
import cn.allezo.meet.utils.DialogStyle;
import cn.allezo.meet.utils.SystemStatusManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VideoManageActivity extends TabActivity {

	/**
	 * Next section number for a new date in the loop list. Being static, it is shared by every
	 * instance of this activity in the process.
	 */
	private static int section = 1;
	private static int locksection=1;
	private TabHost tabHost;
	private BaseApplication mApplication;

	/**
	 * Backs the loop grid. Each entry's select flag holds its edit-mode selection, so grid
	 * positions index this list directly.
	 */
	private List<FileEntity> mVideoList = new ArrayList<FileEntity>();
	private List<FileEntity> mLockVideoList = new ArrayList<FileEntity>();

	private FileManageAdapter mAdapter;
	private FileManageAdapter mLockAdapter;

	private StickyGridHeadersGridView mVideGridView;
	private StickyGridHeadersGridView mLockVideGridView;

	private int ScreenHigh;
	private int ScreenWidth;

	/**
	 * Shared by both tabs; only the current tab's adapter is switched into editor mode.
	 */
	private boolean EditorMode;// 是否进入编辑模式
	private ProgressBar mProgressBar;

	private RelativeLayout rl_title;
	private TextView mTitle;
	private TextView mSelect;
	private TextView tv_check_all;
	private LinearLayout ll_bottom_menu;

	/**
	 * Maps a formatted date string to the section number given to its first entry, so entries with
	 * the same date share a header.
	 */
	private Map<String, Integer> sectionMap = new HashMap<String, Integer>();
	private Map<String, Integer> locksectionMap = new HashMap<String, Integer>();

	private DialogStyle mDialogStyle = null;

	/**
	 * Created without a Looper argument, so it runs on the thread that builds the activity. what 0
	 * carries a progress value in arg1; what 1 ends a deletion, with the tab index in arg1 and the
	 * successfully deleted entries in obj.
	 */
	private Handler mHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            switch (msg.what) {
            case 0:
                int progress = msg.arg1;
                mProgressBar.setProgress(progress);
                break;

            case 1:
            	// mDialogStyle was set by initProgressDialog when the DeleteThread was
            	// constructed, so it exists by the time this message arrives.
            	mDialogStyle.dismiss();
            	int type = msg.arg1;
            	(type == 0 ? mVideoList : mLockVideoList).removeAll((List<?>) msg.obj);
                ShowDeleteWidget(false,type);
                EditorMode = false;
                break;

            default:
                break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The translucent status bar is set before setContentView. initView must run before
        // setTitle and getVideoThumbnail, which use mTitle and mVideGridView.
        super.onCreate(savedInstanceState);
        setTranslucentStatus(this);
        setContentView(R.layout.video_album);
        mApplication = BaseApplication.getInstance();
		ScreenWidth = ScreenUtil.ScreenWidth(this);
		ScreenHigh = ScreenUtil.ScreenHeight(this);
        tabHost = getTabHost();
        TabHost.TabSpec spec;
        // Each tab's content is one of the two grids in the layout, so switching tabs swaps which
        // grid is visible.
        spec = tabHost.newTabSpec("tab1").setIndicator(getResources()
                .getString(R.string.camera_loop_video)).setContent(R.id.play_local_video_listview);
        tabHost.addTab(spec);
        spec = tabHost.newTabSpec("tab2").setIndicator(getResources()
                .getString(R.string.camera_emergency_video)).setContent(R.id.play_local_gsensor_video_listview);
        tabHost.addTab(spec);
        tabHost.setCurrentTab(0);
        initView();
        updateTabStyle(tabHost);
        setTitle(getString(R.string.loop_video));
        // Both branches leave edit mode on both lists, so a selection made on one tab never
        // carries over to the other.
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

            @Override
            public void onTabChanged(String tabId) {
            	updateTabStyle(tabHost);
                switch (tabHost.getCurrentTab()) {
                case 0:
                	setTitle(getString(R.string.loop_video));
                	if (EditorMode) {
						ShowDeleteWidget(false,0);
						ShowDeleteWidget(false,1);
						EditorMode = false;
					}
                    break;
                case 1:
                	setTitle(getString(R.string.emergency_video));
                	if (EditorMode) {
						ShowDeleteWidget(false,0);
						ShowDeleteWidget(false,1);
						EditorMode = false;
					}
                	// mLockAdapter stays null until the lock list is first built, so the lock
                	// directory is read only once per activity instance; later visits reuse that
                	// list.
                	if(mLockAdapter==null){
                		getLockVideoThumbnail();
                	}
                    break;
                default:
                    break;
                }
            }
        });

        // Only the loop list is loaded at startup, since tab 0 is the one shown first.
        getVideoThumbnail();
    }

    @Override
    protected void onResume() {
        super.onResume();
        /*更新status_bar,bottom_title背景是否透明*/
		rl_title.setBackgroundColor(getResources().getColor(R.color.black));
		ll_bottom_menu.setBackgroundColor(getResources().getColor(R.color.black));
    }
    
    /**
     * Restyles every tab indicator: the current tab's title is green and the others are gray. It
     * runs at creation and on every tab change because the colors depend on the current tab. It
     * relies on each indicator being a RelativeLayout holding an android.R.id.title TextView.
     */
    private void updateTabStyle(TabHost tabHost){//点击底部导航栏的样式   
    	TabWidget tabWidget = tabHost.getTabWidget();
    	for(int i=0;i<tabWidget.getChildCount();i++){
    		((RelativeLayout)tabHost.getTabWidget().getChildAt(i)).setBackground(null);
    		TextView tv = (TextView) tabWidget.getChildAt(i).findViewById(android.R.id.title);
  		    tv.setTextSize(15);
    		tabWidget.setStripEnabled(false);
    		
    		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tv.getLayoutParams();
    		// A rule value of 0 removes ALIGN_PARENT_BOTTOM; the title is then centered in its
    		// indicator.
    		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,0);
    		params.addRule(RelativeLayout.CENTER_IN_PARENT,RelativeLayout.TRUE);
  		    
    		if(tabHost.getCurrentTab()==i){
  		    	tv.setTextColor(getResources().getColor(R.color.sm_text_green));
  		    }else{
  		    	tv.setTextColor(getResources().getColor(R.color.sm_text_gray));
  		    }
      	}			 
    }
    
	public void setTranslucentStatus(Activity activity) {
	    // FLAG_TRANSLUCENT_STATUS needs API 19 or later. The tint manager below is set up on every
	    // version.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
	        Window win = activity.getWindow();
	        WindowManager.LayoutParams winParams = win.getAttributes();
	        final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
	        winParams.flags |= bits;
	        win.setAttributes(winParams);
	    }
	    SystemStatusManager tintManager = new SystemStatusManager(activity);
	    tintManager.setStatusBarTintEnabled(true);
	    tintManager.setStatusBarTintResource(0);//通知栏所需颜色
	}
	
    private void initView() {
		ImageView back = (ImageView) this.findViewById(R.id.back);
		// The back arrow only finishes the activity; it starts nothing else.
		back.setOnClickListener(new BackOnClick());

		mTitle = (TextView) findViewById(R.id.title);

		mSelect = (TextView) findViewById(R.id.tv_select);
		mSelect.setText(getString(R.string.mine_select));
		mSelect.setOnClickListener(new SelectOnClick());

		mVideGridView = (StickyGridHeadersGridView) findViewById(R.id.play_local_video_listview);
		mVideGridView.setOnItemClickListener(new VideoGridOnItemOnClick());
		mLockVideGridView = (StickyGridHeadersGridView) findViewById(R.id.play_local_gsensor_video_listview);
		mLockVideGridView
				.setOnItemClickListener(new LockVideoGridOnItemOnClick());
		
		TextView mdeleteFiles = (TextView) findViewById(R.id.tv_delete);
		tv_check_all = (TextView) findViewById(R.id.tv_check_all);
		ll_bottom_menu = (LinearLayout) findViewById(R.id.ll_bottom_menu);

		mdeleteFiles.setOnClickListener(new deleteOnClick());
		tv_check_all.setOnClickListener(new CheckAllOnClick());

		rl_title = (RelativeLayout) findViewById(R.id.rl_title);

	}

    /**
     * position indexes mVideoList directly, since the loop adapter was built from that list in the
     * same order.
     */
    private class VideoGridOnItemOnClick implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view,
        		int position, long id) {
			if (EditorMode) {// 在编辑模式时
				// In edit mode the tapped cell is redrawn through its ViewHolder, not through
				// notifyDataSetChanged. #77000000 overlays black at alpha 0x77, which is 119 of
				// 255, roughly 47%.
				FileManageAdapter.ViewHolder holder = (FileManageAdapter.ViewHolder) view
						.getTag();
				if (mVideoList.get(position).isSelect()) {
					holder.iv_icon_select
							.setBackgroundResource(R.drawable.icon_item_not_select);
					holder.mIcon.setColorFilter(null);
					mVideoList.get(position).setSelect(false);
				} else {
					holder.iv_icon_select
							.setBackgroundResource(R.drawable.icon_item_select);
					holder.mIcon.setColorFilter(Color.parseColor("#77000000"));
					mVideoList.get(position).setSelect(true);
				}
				ChageAllSelectShow(0);
			} else {
				// Outside edit mode the whole list goes to the application and the player gets the
				// tapped index. This activity then finishes.
				mApplication.setFileList(mVideoList);
				Intent intent = new Intent(VideoManageActivity.this,
						VideoPlayActivity.class);
				intent.putExtra("position", position);
				startActivity(intent);
				finish();
			}
        }
    }

    /**
     * Mirror of the loop click handler for mLockVideoList. Its label update uses tab 1.
     */
    private class LockVideoGridOnItemOnClick implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view,
        		int position, long id) {
			if (EditorMode) {// 在编辑模式时
				FileManageAdapter.ViewHolder holder = (FileManageAdapter.ViewHolder) view
						.getTag();
				if (mLockVideoList.get(position).isSelect()) {
					holder.iv_icon_select
							.setBackgroundResource(R.drawable.icon_item_not_select);
					holder.mIcon.setColorFilter(null);
					mLockVideoList.get(position).setSelect(false);
				} else {
					holder.iv_icon_select
							.setBackgroundResource(R.drawable.icon_item_select);
					holder.mIcon.setColorFilter(Color.parseColor("#77000000"));
					mLockVideoList.get(position).setSelect(true);
				}
				ChageAllSelectShow(1);
			} else {
				mApplication.setFileList(mLockVideoList);
				Intent intent = new Intent(VideoManageActivity.this,
						VideoPlayActivity.class);
				intent.putExtra("position", position);
				startActivity(intent);
				finish();
			}	
        }
    }

    private class BackOnClick implements View.OnClickListener {
        @Override
        public void onClick(View v) {
        	VideoManageActivity.this.finish();
        }
    }

    private class SelectOnClick implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Toggles edit mode for the current tab only. On an empty list it returns at once, so
            // edit mode is never entered with nothing to select.
            if (tabHost.getCurrentTab() == 0) {
            	if (mVideoList == null || mVideoList.size()==0) {
					return;
				}
            	EditorMode = !EditorMode;
            	if(EditorMode){
					ShowDeleteWidget(true,0);
				}else{
					ShowDeleteWidget(false,0);
				}
            } else {
            	if (mLockVideoList == null || mLockVideoList.size()==0) {
					return;
				}
            	EditorMode = !EditorMode;
            	if(EditorMode){
					ShowDeleteWidget(true,1);
				}else{
					ShowDeleteWidget(false,1);
				}
            }
        }
    }

    private class deleteOnClick implements View.OnClickListener {
        @Override
        public void onClick(View v) {
        	// The tab index is read before the dialog opens; the OK callback deletes from that
        	// tab.
        	int table = tabHost.getCurrentTab();
        	if (table==0) {
				// Without any selected entry the user gets a toast and no confirmation dialog
				// appears.
				if (!isSelectItem(0)) {
					Toast.makeText(VideoManageActivity.this,
							getString(R.string.not_select), Toast.LENGTH_SHORT)
							.show();
					return;
				}
    		}else{
    			if (!isSelectItem(1)) {
					Toast.makeText(VideoManageActivity.this,
							getString(R.string.not_select), Toast.LENGTH_SHORT)
							.show();
					return;
				}
    		}
        	mApplication.ShowMessageDialog(VideoManageActivity.this, getString(R.string.mine_prompt),
					getString(R.string.mine_isdelete),
					getString(R.string.ok),
					getString(R.string.cancel),new BaseApplication.MessageCallBack() {
						
						@Override
						public void onMessageCallBackOK() {
							// Deletion starts only after the user confirms. DeleteThread's
							// constructor shows the progress dialog first.
							new DeleteThread(table).start();
						}
						
						@Override
						public void onMessageCallBackNO() {
						}
					});
        }
    }

    private class CheckAllOnClick implements View.OnClickListener {
        @Override
        public void onClick(View v) {
        	int tableTab = tabHost.getCurrentTab();
			// If every entry is already selected, this clears all of them; otherwise, even when
			// some are selected, it selects all of them.
			if (IsAllSelect(tableTab)) {
				setAllSelect(false,tableTab);
			} else {
				setAllSelect(true,tableTab);
			}
			// setAllSelect only changes flags, so the matching adapter is refreshed here to redraw
			// the grid.
			if(tableTab==0){
				mAdapter.notifyDataSetChanged();
			}else{
				mLockAdapter.notifyDataSetChanged();
			}
			ChageAllSelectShow(tableTab);
        }
    }

    private void setTitle(String titlename) {
    	mTitle.setText(titlename);
    }

    private void getVideoThumbnail() {
    	// listFiles returns null when the directory is missing or unreadable; the list then stays
    	// empty, but the adapter is still created.
    	File f = new File(mApplication.getVidDir());
		File[] files = f.listFiles();
		if (files != null) {
			for (File file : files) {
				FileEntity fvideo = new FileEntity();
				String filepath = file.getPath();
				String filename = file.getName();
				// Worked example: for X_12345678901234_Y.mp4, the first underscore is at 1 and the
				// last at 16. The difference is 15, so the name passes, and the middle part from 2
				// to 16 is exactly 14 characters.
				if (filename.lastIndexOf("_") - filename.indexOf("_") <= 14) {
					continue;
				}
				
				// The text between the first and the last underscore must hold at least 14 digits:
				// year 0-3, month 4-5, day 6-7, hour 8-9, minute 10-11, second 12-13. A name with
				// fewer than two underscores, or a shorter middle part, is not listed.
				String year = filename.substring(filename.indexOf("_")+1,filename.lastIndexOf("_")).substring(0,4);
				String month = filename.substring(filename.indexOf("_")+1,filename.lastIndexOf("_")).substring(4,6);
				String day = filename.substring(filename.indexOf("_")+1,filename.lastIndexOf("_")).substring(6,8);
				// This localized date string is both the text shown for the group and the key used
				// for section numbering below.
				String date = year + getString(R.string.years) + month + getString(R.string.month) + day + getString(R.string.day);
				
				String fH = filename.substring(filename.indexOf("_")+1,filename.lastIndexOf("_")).substring(8,10);
				String fM = filename.substring(filename.indexOf("_")+1,filename.lastIndexOf("_")).substring(10,12);
				String fS = filename.substring(filename.indexOf("_")+1,filename.lastIndexOf("_")).substring(12,14);
				String filetime = fH + ":" + fM + ":" + fS;
				
				fvideo.setFileTime(filetime);
				fvideo.setDate(date);
				// Combines date and time into one string of the form date-hh:mm:ss.
				fvideo.setDateSequence(date+"-"+fH+":"+fM+":"+fS);
				fvideo.setName(filename);
				fvideo.setFilepath(filepath);
				mVideoList.add(fvideo);
			}
		}
		// A FileEntity instance serves as the Comparator, so the order comes from its compare
		// method. Sorting happens before numbering so that section numbers follow the sorted
		// order.
		Collections.sort(mVideoList, new FileEntity());

		// Worked example with section at 1: sorted dates A, A, B give sections 1, 1, 2. The second
		// A reads 1 back from the map, and section ends at 3.
		for (FileEntity fe : mVideoList) {
			// 生成一个带有分区的key
			String key = fe.getDate();
			if (!sectionMap.containsKey(key)) {
				fe.setSection(section);
				sectionMap.put(key, section);
				section++; // 当key不存在时，自增section
			} else {
				// 利用key去拿之前的section，当key存在时，从已保存的map去拿section值
				fe.setSection(sectionMap.get(key));
			}
		}
		// The adapter receives the list itself, so later changes to mVideoList become visible
		// after notifyDataSetChanged.
		mAdapter = new FileManageAdapter(VideoManageActivity.this,
				mVideoList, ScreenWidth, ScreenHigh, mVideGridView);
		mVideGridView.setAdapter(mAdapter);
    }

    private void getLockVideoThumbnail() {
        // Same parsing, sorting and sectioning as getVideoThumbnail, but applied to the lock
        // directory, locksection and locksectionMap.
        File f = new File(mApplication.getLockDir());
		File[] files = f.listFiles();
		if (files != null) { // 先判断目录是否为空，否则会报空指针
			for (File file : files) {
				FileEntity fvideo = new FileEntity();
				String filepath = file.getPath();
				String filename = file.getName();
				if (filename.lastIndexOf("_") - filename.indexOf("_") <= 14) {
					continue;
				}
				
				// Same name layout as getVideoThumbnail. A name that does not match is not listed
				// here either.
				String year = filename.substring(filename.indexOf("_")+1,filename.lastIndexOf("_")).substring(0,4);
				String month = filename.substring(filename.indexOf("_")+1,filename.lastIndexOf("_")).substring(4,6);
				String day = filename.substring(filename.indexOf("_")+1,filename.lastIndexOf("_")).substring(6,8);
				String date = year + getString(R.string.years) + month + getString(R.string.month) + day + getString(R.string.day);
				
				String fH = filename.substring(filename.indexOf("_")+1,filename.lastIndexOf("_")).substring(8,10);
				String fM = filename.substring(filename.indexOf("_")+1,filename.lastIndexOf("_")).substring(10,12);
				String fS = filename.substring(filename.indexOf("_")+1,filename.lastIndexOf("_")).substring(12,14);
				String filetime = fH + ":" + fM + ":" + fS;
				
				fvideo.setFileTime(filetime);
				fvideo.setDate(date);
				fvideo.setDateSequence(date+"-"+fH+":"+fM+":"+fS);
				fvideo.setName(filename);
				fvideo.setFilepath(filepath);
				mLockVideoList.add(fvideo);
			}
		}
		Collections.sort(mLockVideoList, new FileEntity());

		// Lock sections are numbered with their own counter and map, separate from the loop tab's
		// numbering.
		for (FileEntity fe : mLockVideoList) {
			// 生成一个带有分区的key
			String key = fe.getDate();
			if (!locksectionMap.containsKey(key)) {
				fe.setSection(locksection);
				locksectionMap.put(key, locksection);
				locksection++; // 当key不存在时，自增section
			} else {
				// 利用key去拿之前的section，当key存在时，从已保存的map去拿section值
				fe.setSection(locksectionMap.get(key));
			}
		}
		mLockAdapter = new FileManageAdapter(VideoManageActivity.this,
				mLockVideoList, ScreenWidth, ScreenHigh, mVideGridView);
		mLockVideGridView.setAdapter(mLockAdapter);
    }

	/**
	 * 显示删除按钮等
	 */
	private void ShowDeleteWidget(boolean isEdetor,int type) {
		// The bottom menu, the select/cancel label and the check-all label are shared by both
		// tabs, so they change whatever the type. check_all is reset because no selection survives
		// a mode change.
		ll_bottom_menu.setVisibility(isEdetor ? View.VISIBLE : View.GONE);
		mSelect.setText(getString(isEdetor ? R.string.mine_cancel : R.string.mine_select));
		tv_check_all.setText(R.string.check_all);

		// mLockAdapter is null until the lock tab has been visited; the null check makes a call
		// for tab 1 before then harmless.
		if (type==0 && mAdapter!=null) {
			mAdapter.SetEditorModel(isEdetor);
			mAdapter.notifyDataSetChanged();
		}else if(type==1 && mLockAdapter!=null){
			mLockAdapter.SetEditorModel(isEdetor);
			mLockAdapter.notifyDataSetChanged();
		}
		
		// Leaving edit mode clears every select flag in that list, so the next edit session starts
		// with nothing selected.
		if (!isEdetor) {// 如果不是编辑模式
			if (type==0) {
				if (mVideoList == null || mVideoList.size()==0) {
					return;
				}
				for (int i = 0; i < mVideoList.size(); i++) {
					mVideoList.get(i).setSelect(false);
				}
			}else{
				if (mLockVideoList == null || mLockVideoList.size()==0) {
					return;
				}
				for (int i = 0; i < mLockVideoList.size(); i++) {
					mLockVideoList.get(i).setSelect(false);
				}
			}
		}
	}

	/**
	 * Returns true if at least one entry of the chosen list is selected, and false for an empty
	 * list. It scans the whole list even after a match.
	 */
	private boolean isSelectItem(int type) {
		boolean isSelected = false;
		
		if (type==0) {
			if (mVideoList == null || mVideoList.size()==0) {
				return false;
			}
			for (int i = 0; i < mVideoList.size(); i++) {
				if (mVideoList.get(i).isSelect()) {
					isSelected = true;
				}
			}
		}else{
			if (mLockVideoList == null || mLockVideoList.size()==0) {
				return false;
			}
			for (int i = 0; i < mLockVideoList.size(); i++) {
				if (mLockVideoList.get(i).isSelect()) {
					isSelected = true;
				}
			}
		}
		return isSelected;
	}


	/**
     * 初始化ProgressDialog
     */
	private void initProgressDialog() {

		// Builds and shows the deletion dialog. It stores its bar in mProgressBar, which the what
		// 0 messages update.
		View view = getLayoutInflater().inflate(R.layout.progress_dialog, null);
		mDialogStyle = new DialogStyle(VideoManageActivity.this,0,0,view,R.style.dialog_style);
		mDialogStyle.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				// Returning false leaves every key, back included, to the dialog's default
				// handling.
				return false;
			}
		});
		mProgressBar = (ProgressBar)mDialogStyle.findViewById(R.id.mProgressBar);
		LinearLayout ll_cancel = (LinearLayout)mDialogStyle.findViewById(R.id.ll_cancel);
		// Cancel only closes the dialog; the delete thread keeps running, and its what 1 message
		// later calls dismiss again.
		ll_cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mDialogStyle.dismiss();
			}
		});
		TextView tv_message = (TextView)mDialogStyle.findViewById(R.id.tv_message);
		tv_message.setText(getString(R.string.deleting_files));
		
		TextView tv_progress_num = (TextView)mDialogStyle.findViewById(R.id.tv_progress_num);
		// The numeric progress text is hidden; only the bar shows progress.
		tv_progress_num.setVisibility(View.GONE);
		
		mDialogStyle.show();
	}

	/**
	 * The tab to delete from is fixed at construction. The constructor runs on the caller's thread
	 * and shows the dialog before start is called.
	 */
	private class DeleteThread extends Thread {
		int mTable;
		DeleteThread(int table) {
			initProgressDialog();
			mTable = table;
		}
		@Override
		public void run() {
			// Runs off the UI thread and only reads the list the adapter shows. The what 1 message
			// removes the deleted entries in obj on the UI thread and refreshes the adapter.
			List<FileEntity> deleted = new ArrayList<FileEntity>();
			if (mTable == 0) {
				if (mVideoList != null && mVideoList.size() > 0) {
					/** 删除选中的文件 * */
					int progressNum = 0;
					for (int i = 0; i < mVideoList.size(); i++) {
						if (mVideoList.get(i).isSelect()) {
							if (deleteFileByUrl(mVideoList.get(i).getFilepath())) {
								// Only files actually deleted leave the list. A failed delete
								// keeps the entry, still selected.
								deleted.add(mVideoList.get(i));//删除本地记录
							}
							// arg1 is the count of selected files handled before this one: with
							// three selected files the bar receives 0, 1 and 2. It is sent whether
							// or not the delete succeeded.
							Message msgProgress = Message.obtain();
							msgProgress.what = 0;
							msgProgress.arg1 = progressNum;
							mHandler.sendMessage(msgProgress);
							progressNum += 1;
						}
					}
					// Sent once after the loop, even when no delete succeeded; an empty list then
					// removes nothing, and the handler still leaves edit mode.
					Message msg = Message.obtain();
					msg.what = 1;
					msg.arg1 = 0;
					msg.obj = deleted;
					mHandler.sendMessage(msg);
				}
			} else {
				if (mLockVideoList != null && mLockVideoList.size() > 0) {
					/** 删除选中的文件 * */
					int progressNum = 0;
					for (int i = 0; i < mLockVideoList.size(); i++) {
						if (mLockVideoList.get(i).isSelect()) {
							if (deleteFileByUrl(mLockVideoList.get(i)
									.getFilepath())) {
								// Same removal rule as the loop tab: the entry is removed only
								// when the file is gone.
								deleted.add(mLockVideoList.get(i));
							}
							// Progress is reported per selected file, exactly as for the loop tab.
							Message msgProgress = Message.obtain();
							msgProgress.what = 0;
							msgProgress.arg1 = progressNum;
							mHandler.sendMessage(msgProgress);
							progressNum += 1;
						}

					}
					// arg1 of 1 tells the handler to remove the entries from mLockVideoList.
					Message msg = Message.obtain();
					msg.what = 1;
					msg.arg1 = 1;
					msg.obj = deleted;
					mHandler.sendMessage(msg);
				}
			}
		}
	}

	/**
	 * Returns true only when the path exists and File.delete succeeds. A missing file returns
	 * false, so its entry is not removed from the list.
	 */
	public static boolean deleteFileByUrl(String fileUrl) {
		boolean result = false;
		File sdFile = new File(fileUrl);
		if (sdFile != null && sdFile.exists()) {
			result = sdFile.delete();
		}
		return result;
	}

	/**
	 * True only when the list is non-empty and every entry is selected. For example, flags
	 * selected, unselected, selected return false at index 1. Any type other than 0 or 1 also
	 * gives false.
	 */
	private boolean IsAllSelect(int type) {// 检查是否全选
		boolean isAllSelect = false;
		if (type==0) {
			if (mVideoList == null || mVideoList.size()==0) {
				return false;
			}
			for (int i = 0; i < mVideoList.size(); i++) {
				if (mVideoList.get(i).isSelect()) {
					isAllSelect = true;
				} else {
					return false;
				}
			}
		}else if(type==1){
			if (mLockVideoList == null || mLockVideoList.size()==0) {
				return false;
			}
			for (int i = 0; i < mLockVideoList.size(); i++) {
				if (mLockVideoList.get(i).isSelect()) {
					isAllSelect = true;
				} else {
					return false;
				}
			}
		}
		return isAllSelect;
	}

	/**
	 * Sets the flag on every entry of the chosen list without refreshing any adapter; callers must
	 * call notifyDataSetChanged themselves.
	 */
	private void setAllSelect(boolean isAll,int type) {
		if (type==0) {
			if (mVideoList == null || mVideoList.size()==0) {
				return;
			}
			for (int i = 0; i < mVideoList.size(); i++) {
				mVideoList.get(i).setSelect(isAll);
			}
		}else if(type==1){
			if (mLockVideoList == null || mLockVideoList.size()==0) {
				return;
			}
			for (int i = 0; i < mLockVideoList.size(); i++) {
				mLockVideoList.get(i).setSelect(isAll);
			}
		}
	}

	/**
	 * The check-all button reads cancel-check-all only while every entry of that tab is selected,
	 * and check-all otherwise.
	 */
	private void ChageAllSelectShow(int type) {
		if (IsAllSelect(type)) {
			tv_check_all.setText(R.string.cancel_check_all);
		} else {
			tv_check_all.setText(R.string.check_all);
		}
	}
	
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops pending progress and result messages so they cannot reach views after destruction.
        // A running DeleteThread is not stopped and may still post.
        mHandler.removeCallbacksAndMessages(null);
    }
}
