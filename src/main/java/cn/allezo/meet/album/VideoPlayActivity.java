/*
 * Plays one local video from the application's shared file list, picked by the "position" extra,
 * onto a SurfaceView with play/pause, seeking, and elapsed and total time labels. The MediaPlayer
 * lives only as long as the surface. surfaceCreated builds it and prepares it asynchronously.
 * onPrepared sets the seek bar's max to the duration, then starts playback and a half-second
 * progress loop on the main-thread Handler. surfaceDestroyed or onDestroy releases both. Leaving
 * by the back icon or the back key always opens the video list and finishes this screen.
 */
package cn.allezo.meet.album;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.allezo.meet.BaseApplication;
import cn.allezo.meet.R;
import cn.allezo.meet.activity.BaseActivity;
import cn.allezo.meet.album.entity.FileEntity;
import cn.allezo.meet.utils.Logger;

import java.io.IOException;

/**
 * 本地视频播放：播放 BaseApplication.getFileList() 中 position 处的视频
 */
public class VideoPlayActivity extends BaseActivity {

	private static final String TAG = VideoPlayActivity.class.getSimpleName();

	private MediaPlayer mPlayer;
	private FileEntity mEntity;
	private SeekBar mSeekBar;
	private TextView mCurrentTimeTv;
	private TextView mTotalTimeTv;
	private ImageView mPlayBtn;
	private final Handler mHandler = new Handler();

	/** 每半秒刷新播放进度 */
	private final Runnable mProgress = new Runnable() {
		@Override
		public void run() {
			// The loop reschedules itself even while paused or before a player exists. Only
			// release() removes it.
			if (mPlayer != null && mPlayer.isPlaying()) {
				mSeekBar.setProgress(mPlayer.getCurrentPosition());
				mCurrentTimeTv.setText(getVideoTime(mPlayer.getCurrentPosition()));
			}
			mHandler.postDelayed(this, 500);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_play);
		// Position 0 is used when the extra is missing, and the index must be valid for the shared
		// list at launch.
		mEntity = BaseApplication.getInstance().getFileList().get(getIntent().getIntExtra("position", 0));
		((TextView) findViewById(R.id.tv_file_name)).setText(mEntity.getName());
		findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				back();
			}
		});
		mSeekBar = (SeekBar) findViewById(R.id.mediacontroller_progress);
		mCurrentTimeTv = (TextView) findViewById(R.id.tv_current_time);
		mTotalTimeTv = (TextView) findViewById(R.id.tv_total_time);
		mPlayBtn = (ImageView) findViewById(R.id.iv_play);
		mPlayBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Taps before surfaceCreated or after release find no player and are ignored.
				if (mPlayer == null) {
					return;
				}
				if (mPlayer.isPlaying()) {
					mPlayer.pause();
				} else {
					mPlayer.start();
				}
				showPlayState();
			}
		});
		mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				if (mPlayer != null) {
					// Seeks only when the finger lifts, so dragging issues no seeks. Progress
					// units are milliseconds because the max is set to the duration.
					mPlayer.seekTo(seekBar.getProgress());
					mCurrentTimeTv.setText(getVideoTime(seekBar.getProgress()));
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			}
		});
		((SurfaceView) findViewById(R.id.surface_view)).getHolder().addCallback(mCallback);
	}

	private final SurfaceHolder.Callback mCallback = new SurfaceHolder.Callback() {
		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			// A new player is built for each surface, so a surface recreated after backgrounding
			// prepares the video again from the start.
			play(holder);
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			// The player draws to this surface, so it is released with it and rebuilt on the next
			// surfaceCreated.
			release();
		}
	};

	private void play(SurfaceHolder holder) {
		mPlayer = new MediaPlayer();
		mPlayer.setDisplay(holder);
		mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				// Duration is in milliseconds: 95000 gives a max of 95000 and the label 01:35.
				mSeekBar.setMax(mp.getDuration());
				mTotalTimeTv.setText(getVideoTime(mp.getDuration()));
				mp.start();
				showPlayState();
				// Posted only after prepare, so the bar already has its max. release() cancels it
				// before any new player is built.
				mHandler.post(mProgress);
			}
		});
		mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// Snaps the bar to its end, because the last half-second tick may not have reached
				// it.
				mSeekBar.setProgress(mSeekBar.getMax());
				mCurrentTimeTv.setText(getVideoTime(mSeekBar.getMax()));
				showPlayState();
				showToast(getString(R.string.video_is_finished));
			}
		});
		mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				showToast(getString(R.string.play_abnormal));
				// Returning true marks the error as handled, so the completion listener is not
				// also called for it.
				return true;
			}
		});
		try {
			mPlayer.setDataSource(mEntity.getFilepath());
			mPlayer.prepareAsync();
		} catch (IOException | RuntimeException e) {
			// A bad path or illegal player state only logs and shows a message, and the screen
			// stays open without playback.
			Logger.e(TAG, "play failed: " + e);
			showToast(getString(R.string.play_abnormal));
		}
	}

	private void showPlayState() {
		mPlayBtn.setBackgroundResource(mPlayer.isPlaying() ? R.drawable.preview_stop_nomal : R.drawable.preview_play_nomal);
	}

	private String getVideoTime(int ms) {
		// Integer division drops the milliseconds, and minutes are never folded into hours:
		// 3725000 ms gives 62:05.
		int seconds = ms / 1000;
		return String.format("%02d:%02d", seconds / 60, seconds % 60);
	}

	private void release() {
		// Callbacks are removed first so no tick reads a released player. Nulling the field makes
		// later button and seek handlers skip.
		mHandler.removeCallbacks(mProgress);
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
	}

	/** 返回视频列表 */
	private void back() {
		// Opens the list screen explicitly instead of returning to whatever was below, then
		// finishes this one.
		startActivity(new Intent(this, VideoManageActivity.class));
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The hardware back key takes the same route as the back icon.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			back();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		release();
	}
}
