/*
 * Reads the inspection ID and the pre-roll and post-roll clip paths from the hosting activity's
 * intent extras once the activity is created, using the same extra keys as StitchVideoFragment.
 */
package com.bramerix.mobileinspect.app.mi.ui;

import android.os.Bundle;

import com.bramerix.mobileinspect.app.mi.database.dao.AnswersDao;
import com.bramerix.mobileinspect.app.mi.database.model.VideoPoint;
import com.bramerix.mobileinspect.app.mi.util.LogUtil;

import java.io.File;
import java.util.List;

public class StitchVideoFragment2 extends BaseFragment {
	
	private static final String TAG = LogUtil.makeLogTag(StitchVideoFragment2.class);

	private String inspectionId;
	private String postRollPath;
	private String preRollPath;
	private File stitchedVideo;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// get parameter passed to the Intent of this fragment
		Bundle bundle = getActivity().getIntent().getExtras();
		// getExtras() is used directly, so the launching intent must carry extras; a missing key
		// gives null.
		inspectionId = bundle.getString("saved_info_last_inspection_id");
		preRollPath = bundle.getString("pre_roll_path");
		postRollPath = bundle.getString("post_roll_path");
	}
	
	private void stitchVideos() {
		List<VideoPoint> videoPoints = AnswersDao
				.existingVideoPointsByInspectionId(inspectionId);

		if (videoPoints.isEmpty()) {
		}
	}
	
	private void convertVideoSize() {
	}

}
