/*
 * Shows photos full screen in a ViewPager, starting at the position passed in the intent, and
 * offers rotate, share and delete for the photo on screen. The photo list comes from the
 * application object. The pager adapter decodes each page on demand and, as the user swipes,
 * setPrimaryItem keeps mPosition, mPicPath and the file-name title on the current photo. The
 * action sheet handlers read mPosition, so they act on whichever page was made primary last. Going
 * back starts a fresh PictureManageActivity rather than only finishing.
 */
package cn.allezo.meet.album;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.allezo.meet.BaseApplication;
import cn.allezo.meet.R;
import cn.allezo.meet.activity.BaseActivity;
import cn.allezo.meet.album.entity.FileEntity;
import cn.allezo.meet.album.view.ZoomImageView;
import cn.allezo.meet.device.util.BitmapUtil;
import cn.allezo.meet.device.util.ScreenUtil;
import cn.allezo.meet.utils.ActionSheetDialog;
import cn.allezo.meet.utils.Logger;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

import java.io.File;
import java.util.List;

//预览照片
public class PreviewImageActivity extends BaseActivity
{

	private RelativeLayout rl_preview_image_title;
	private TextView mTvFileName;
	private ViewPagerAdapter mAdapter;
	private List<FileEntity> mItems;
	private int mPosition;
	private String mPicPath = "";
	private boolean isPortrait;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.preview_image);
		BaseApplication mApplication = BaseApplication.getInstance();
		Intent intent = getIntent();
		if (intent != null)
		{
			// Without the extra, the first photo is shown.
			mPosition = intent.getIntExtra("position", 0);
		}
		mItems = mApplication.getFileList();

		ViewPager pictrue_preview = (ViewPager) findViewById(R.id.pictrue_preview);
		mTvFileName = (TextView) findViewById(R.id.tv_file_name);

		TextView tv_file_editor = (TextView) findViewById(R.id.tv_file_editor);
		tv_file_editor.setOnClickListener(new EditorFileOnClick());

		ImageView back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(new BackOnClick());

		rl_preview_image_title = (RelativeLayout) findViewById(R.id.rl_preview_image_title);

		// With a null or empty list the pager gets no adapter and the title stays blank.
		if (mItems != null && mItems.size() > 0)
		{
			mAdapter = new ViewPagerAdapter();
			pictrue_preview.setAdapter(mAdapter);
			pictrue_preview.setCurrentItem(mPosition);

			mTvFileName.setText(mItems.get(mPosition).getName());
			mPicPath = mItems.get(mPosition).getFilepath();
		}
		// Orientation is measured only once, here. The rotate action asks for landscape when the
		// screen was taller than wide and portrait otherwise.
		isPortrait = ScreenUtil.ScreenHeight(this) > ScreenUtil.ScreenWidth(this) ? true : false;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		rl_preview_image_title.setBackgroundColor(getResources().getColor(R.color.black));
	}

	// 返回按钮点击事件
	private class BackOnClick implements android.view.View.OnClickListener
	{

		@Override
		public void onClick(View v)
		{
			// A new grid screen is started because the grid activity finished itself when it
			// opened this one. The new one rescans the directory, so deleted photos no longer
			// appear.
			startActivity(new Intent(PreviewImageActivity.this, PictureManageActivity.class));
			finish();
		}

	}

	// 适配图片（屏幕左右滑动浏览）
	private class ViewPagerAdapter extends PagerAdapter
	{
		@Override
		public int getCount()
		{
			return mItems.size();
		}

		@Override
		public boolean isViewFromObject(View v, Object obj)
		{
			return v == obj;
		}

		@Override
		public Object instantiateItem(View container, int position)
		{
			// Decodes the file through BitmapUtil with 1080 as the size argument; if that yields
			// null, a built-in no-photo image fills the page instead.
			Bitmap bit = BitmapUtil.decodeSampledBitmapFromResource(mItems.get(position).getFilepath(), 1080);
			if (bit == null)
			{
				bit = BitmapFactory.decodeResource(getResources(), R.drawable.pre_view_no_photo);
			}
			ZoomImageView zoomView = new ZoomImageView(PreviewImageActivity.this);
			zoomView.setImageBitmap(bit);
			((ViewGroup) container).addView(zoomView);
			return zoomView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object)
		{
			container.removeView((View) object);
		}

		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object)
		{
			// The pager calls this for the page it settles on, which keeps the title, the path and
			// mPosition in step with the visible photo.
			mPosition = position;
			mTvFileName.setText(mItems.get(position).getName());
			mPicPath = mItems.get(position).getFilepath();
		}

		@Override
		public int getItemPosition(Object object)
		{
			// POSITION_NONE makes the pager treat every page as changed, so notifyDataSetChanged
			// rebuilds the pages after a delete instead of keeping the old views.
			return POSITION_NONE;
		}
	}

	private class EditorFileOnClick implements android.view.View.OnClickListener
	{

		@Override
		public void onClick(View v)
		{
			new ActionSheetDialog(PreviewImageActivity.this).builder().setCancelable(false).setCanceledOnTouchOutside(false)
					.addSheetItem(getString(R.string.preview_switch), ActionSheetDialog.SheetItemColor.Gray, new ActionSheetDialog.OnSheetItemClickListener()
					{
						@Override
						public void onClick(int which)
						{
							FullScreenSwitch(isPortrait);
						}
					}).addSheetItem(getString(R.string.share), ActionSheetDialog.SheetItemColor.Gray, new ActionSheetDialog.OnSheetItemClickListener()
					{

						@Override
						public void onClick(int which)
						{
							String imagePath = mItems.get(mPosition).getFilepath();
							String name = mItems.get(mPosition).getName();
							showShare(imagePath, name);
						}
					}).addSheetItem(getString(R.string.delete), ActionSheetDialog.SheetItemColor.Gray, new ActionSheetDialog.OnSheetItemClickListener()
					{

						@Override
						public void onClick(int which)
						{
							ShowMessageDialog(PreviewImageActivity.this, getString(R.string.mine_prompt), getString(R.string.mine_isdelete), getString(R.string.ok), getString(R.string.cancel),
									new BaseApplication.MessageCallBack()
									{
										@Override
										public void onMessageCallBackOK()
										{
											// The entry leaves the list whenever the file existed,
											// even if File.delete failed, which is only logged.
											// Removing the last photo closes this screen.
											String picPath = mItems.get(mPosition).getFilepath();
											File file = new File(picPath);
											if (file.exists())
											{
												boolean isSuccess = file.delete();
												if (!isSuccess)
												{
													Logger.d("PreviewImageActivity", "file delete fail");
												}
												mItems.remove(mPosition);

												if (mItems.size() == 0)
												{
													finish();
													return;
												}
												mAdapter.notifyDataSetChanged();
											}

										}

										@Override
										public void onMessageCallBackNO()
										{

										}

									});

						}
					}).show();
		}

	}

	private void showShare(String imagePath, String name)
	{
		OnekeyShare oks = new OnekeyShare();
		oks.disableSSOWhenAuthorize();
		oks.setShareContentCustomizeCallback(new ShareContentCustomizeCallback()
		{
			@Override
			public void onShare(Platform platform, Platform.ShareParams paramsToShare)
			{
				// QQ and any platform not named here get only the image path. Sina Weibo gets no
				// parameters from this callback. WeChat gets a title, the path and the image share
				// type.
				if (platform.getName().equals(QQ.NAME))
				{
					paramsToShare.setImagePath(imagePath);
				}
				else if (SinaWeibo.NAME.equals(platform.getName()))
				{
					// 新浪微博不设置分享参数
				}
				else if (Wechat.NAME.equals(platform.getName()))
				{
					paramsToShare.setTitle(getString(R.string.share));
					paramsToShare.setImagePath(imagePath);
					paramsToShare.setShareType(Platform.SHARE_IMAGE);
				}
				else
				{
					paramsToShare.setImagePath(imagePath);
				}
			}
		});
		oks.show(PreviewImageActivity.this);

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back opens a new grid screen and finishes this one, as the title back button does; other
		// keys keep the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			Intent intent = new Intent(PreviewImageActivity.this, PictureManageActivity.class);
			startActivity(intent);
			finish();
			return false;
		}
		else
		{
			return super.onKeyDown(keyCode, event);
		}
	}

	// 切换横竖屏显示
	private void FullScreenSwitch(boolean flag)
	{
		// true requests landscape and false requests portrait.
		if (flag)
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		else
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

}
