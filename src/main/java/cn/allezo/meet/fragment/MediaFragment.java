/*
 * Shows the album page with two entries. The photo folder opens the picture manager and the video
 * folder opens the video manager. Each tap starts a new activity from the hosting one. The
 * fragment keeps no state and passes no extras.
 */
package cn.allezo.meet.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.allezo.meet.R;
import cn.allezo.meet.album.PictureManageActivity;
import cn.allezo.meet.album.VideoManageActivity;

/**
 * 相册：照片和视频两个入口
 */
public class MediaFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_media, container, false);
		view.findViewById(R.id.pic_folder).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), PictureManageActivity.class));
			}
		});
		view.findViewById(R.id.video_folder).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), VideoManageActivity.class));
			}
		});
		return view;
	}
}
