/*
 * Shows an inspection's video points as a list framed by a pre-roll header row and a post-roll
 * footer row, plus a one-row list for the stitched result. Tapping a row opens a video picker
 * whose request code says which slot to fill. onActivityResult then stores the choice, either in
 * the answer record or as a file path in default shared preferences, and refreshes that row. The
 * stitch menu item hands the inspection id and both roll paths to StitchVideoActivity, and its
 * result reloads the stitched file. The lifecycle callbacks, both adapters and the play listener
 * share the inspectionId, videoPoints and stitchedVideo fields.
 */
package com.bramerix.mobileinspect.app.mi.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.bramerix.mobileinspect.app.mi.database.Database;
import com.bramerix.mobileinspect.app.mi.database.dao.AnswersDao;
import com.bramerix.mobileinspect.app.mi.database.model.Answers;
import com.bramerix.mobileinspect.app.mi.database.model.VideoPoint;
import com.bramerix.mobileinspect.app.mi.util.VideoUtility;
import com.bramerix.mobileinspector.R;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class VideoGalleryFragment extends BaseListFragment {

	private final static String TAG = VideoGalleryActivity.class.getSimpleName();

	/**
	 * Request codes for startActivityForResult; onActivityResult dispatches on them, so each must
	 * stay distinct.
	 */
	private static final int ACTION_GET_VIDEO_FROM_GALLERY = 1;

	private static final int ACTION_GET_PRE_ROLL_VIDEO_FROM_GALLERY = 2;

	private static final int ACTION_GET_POST_ROLL_VIDEO_FROM_GALLERY = 3;

	private final static int ACTION_STITCH_VIDEOS = 4;

	/**
	 * Default shared preferences keys holding the paths of the chosen pre-roll and post-roll
	 * videos, also used as intent extra names for StitchVideoActivity.
	 */
	public static final String PRE_ROLL = "pre_roll_path";

	public static final String POST_ROLL = "post_roll_path";

	/**
	 * Key read from a per-inspection preferences file, named by the inspection id, to show the
	 * stitched video's play time.
	 */
	public static final String VIDEO_PLAY_TIME = "video_play_time";

	/**
	 * Header and footer rows are kept so onActivityResult can set a new thumbnail without
	 * rebuilding the list.
	 */
	private View headerView;

	private View footerView;

	private String inspectionId;

	/**
	 * Row last tapped; null for the header or footer, whose rows carry no data item, so the video
	 * branch of onActivityResult skips them.
	 */
	private VideoPoint currentVideoPoint;

	List<VideoPoint> videoPoints;

	private File stitchedVideo;

	private ListView stitchedVideoView;

	public VideoGalleryFragment() {
		super();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Needed so onCreateOptionsMenu runs and the stitch item can appear.
		setHasOptionsMenu(true);

		// Runs here because ensureUi looks up R.id.stitched_video through the activity and needs
		// the view built in onCreateView.
		ensureUi();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_video_gallery, container, false);
	}

	@Override
	public void onListItemClick(ListView listView, View v, int position, long id) {

		// Header and footer rows were added without data, so they give null here.
		currentVideoPoint = (VideoPoint) getListView().getItemAtPosition(position);

		// The first row is the pre-roll header, the last the post-roll footer.
		int requestCode = position == 0 ? ACTION_GET_PRE_ROLL_VIDEO_FROM_GALLERY
				: position == listView.getAdapter().getCount() - 1 ? ACTION_GET_POST_ROLL_VIDEO_FROM_GALLERY : ACTION_GET_VIDEO_FROM_GALLERY;

		// ACTION_GET_CONTENT with a video MIME type lets the user pick from any video source; the
		// picked Uri comes back in onActivityResult.
		Intent getVideoFromGallery = new Intent(Intent.ACTION_GET_CONTENT);
		getVideoFromGallery.setType("video/*");
		startActivityForResult(getVideoFromGallery, requestCode);

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		// Re-reads the id and the points each time the menu is built, and also replaces the
		// fragment's videoPoints field.
		inspectionId = getActivity().getIntent().getExtras().getString("saved_info_last_inspection_id");

		videoPoints = AnswersDao.existingVideoPointsByInspectionId(inspectionId);

		// With a null or empty list the stitch item is not inflated, so stitching is offered only
		// when at least one point exists.
		if (videoPoints != null && !videoPoints.isEmpty()) {
			inflater.inflate(R.menu.video_gallery, menu);
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean result = false;

		switch (item.getItemId()) {
		case R.id.stitch:
			// Deleting the earlier output first means that, until StitchVideoActivity writes a new
			// file, the listener and adapter see no file and play or show nothing.
			if (stitchedVideo != null && stitchedVideo.exists()) {
				stitchedVideo.delete();
			}
			Intent intent = new Intent(this.getActivity(), StitchVideoActivity.class);

			intent.putExtra("saved_info_last_inspection_id", inspectionId);

			// An unset path is passed as an empty string, not null.
			String preRollPath = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(PRE_ROLL, "");
			intent.putExtra(PRE_ROLL, preRollPath);
			intent.putExtra(POST_ROLL, PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(POST_ROLL, ""));

			// The result is handled in the ACTION_STITCH_VIDEOS branch of onActivityResult.
			startActivityForResult(intent, ACTION_STITCH_VIDEOS);

			result = true;
			break;

		default:
			result = super.onOptionsItemSelected(item);
			break;

		}
		return result;

	}

	/**
	 * Header and footer are added before setListAdapter, since older Android releases reject
	 * addHeaderView once a ListView has an adapter.
	 */
	private void ensureUi() {
		headerView = ensurePreRoll();
		getListView().addHeaderView(headerView);
		footerView = ensurePostRoll();
		getListView().addFooterView(footerView);

		inspectionId = getActivity().getIntent().getExtras().getString("saved_info_last_inspection_id");

		videoPoints = AnswersDao.existingVideoPointsByInspectionId(inspectionId);
		
		setListAdapter(new VideoPointsAdapter(videoPoints));
		
		// The stitched list always has one row even when the file is absent; StitchVideoAdapter
		// then leaves that row unfilled.
		stitchedVideo = VideoUtility.getStitchedVideoFile(inspectionId, getActivity());
		stitchedVideoView = (ListView) getActivity().findViewById(R.id.stitched_video);
		stitchedVideoView.setAdapter(new StitchVideoAdapter(stitchedVideo));
		
		stitchedVideoView.setOnItemClickListener(playVideoListener);
	}
	
	/**
	 * Plays the stitched file in an external viewer; taps are ignored while no stitched file
	 * exists.
	 */
	private AdapterView.OnItemClickListener playVideoListener = new AdapterView.OnItemClickListener() {
		
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
		
			if (stitchedVideo == null || !stitchedVideo.exists()) {
				return;
			}
			
		    Intent intent = new Intent(Intent.ACTION_VIEW); 
		    intent.setDataAndType(Uri.fromFile(stitchedVideo), "video/*"); 
		    startActivity(intent); 
					
		}
	};

	/**
	 * Builds the header row from the stored pre-roll path; thumbnail and instruction text are set
	 * only when the file exists and the thumbnail loads, otherwise the layout's defaults stay.
	 */
	private View ensurePreRoll() {

		
		View view = View.inflate(getActivity(), R.layout.video_gallery_item, null);

		File video = getVideoForRollType(PRE_ROLL);

		if (video != null && video.exists()) {

			try {
				Bitmap thumbnail = VideoUtility.createVideoThumbnail(getActivity(), video);
				((ImageView) view.findViewById(R.id.video_thumbnail)).setImageBitmap(thumbnail);
				((TextView) view.findViewById(R.id.video_description)).setText(getActivity().getString(R.string.pre_roll_instructions));
			} catch (IOException e) {
				e.printStackTrace();
			}

		}

		return view;
	}

	/**
	 * Same as ensurePreRoll, for the post-roll footer with the end-roll instruction text.
	 */
	private View ensurePostRoll() {
		View view = View.inflate(getActivity(), R.layout.video_gallery_item, null);

		File video = getVideoForRollType(POST_ROLL);

		if (video != null && video.exists()) {

			try {
				Bitmap thumbnail = VideoUtility.createVideoThumbnail(getActivity(), video);
				((ImageView) view.findViewById(R.id.video_thumbnail)).setImageBitmap(thumbnail);
				((TextView) view.findViewById(R.id.video_description)).setText(getActivity().getString(R.string.end_roll_instructions));
			} catch (IOException e) {
				e.printStackTrace();
			}

		}

		return view;
	}

	/**
	 * A stored path is wrapped without checking that the file exists; the callers check that.
	 */
	private File getVideoForRollType(String rollType) {

		String path = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(rollType, null);

		// Without a stored path, fall back to the bundled default pre-roll video
		return path == null ? createDefaultPreRoll() : new File(path);

	}

	/**
	 * Copies the preroll.mp4 asset into a new file and records its path under PRE_ROLL, so later
	 * lookups find the stored path instead of copying again. If the copy throws, the error is only
	 * printed, no path is saved, and the file is returned anyway.
	 */
	private File createDefaultPreRoll() {
		File video = VideoUtility.createPreRollVideoFile(getActivity());

		try {
			VideoUtility.copy(getActivity().getAssets().open("preroll.mp4"), video);

			VideoUtility.createVideoThumbnail(getActivity(), video);

			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
			SharedPreferences.Editor edit = prefs.edit();
			edit.putString(PRE_ROLL, video.getAbsolutePath());
			// commit writes synchronously, so the path is stored before this method returns.
			edit.commit();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return video;
	}

	@Override
	public void onActivityResult(int aRequestCode, int aResultCode, Intent aIntent) {
		// Any result other than RESULT_OK, such as a cancelled picker, changes nothing.
		if (aResultCode == Activity.RESULT_OK) {
			// A video for a point needs a tapped data row whose id is not -1.
			if (aRequestCode == ACTION_GET_VIDEO_FROM_GALLERY && currentVideoPoint != null && currentVideoPoint.getId() != -1) {

				Uri videoUri = aIntent.getData();

				// The picked content becomes a file for this inspection; only its name goes into
				// the answer, and thumbnails are later found by inspection id plus that name.
				File videoFile = VideoUtility.createVideoFileFromUri(getActivity(), videoUri, inspectionId);

				Answers ans = AnswersDao.getAnswerById(currentVideoPoint.getId());
				if (ans != null) {
					ans.setVideoName(videoFile.getName());
					ans.setVideoPoint(1);
					Database.update(ans);

					// The points are reloaded from the database and given a fresh adapter so the
					// new thumbnail shows.
					List<VideoPoint> videoPoints = AnswersDao.existingVideoPointsByInspectionId(inspectionId);

					setListAdapter(new VideoPointsAdapter(videoPoints));
					((VideoPointsAdapter) getListAdapter()).notifyDataSetInvalidated();

				}

			} else if (aRequestCode == ACTION_GET_PRE_ROLL_VIDEO_FROM_GALLERY) {

				Uri videoUri = aIntent.getData();

				// Pre-roll and post-roll choices are kept as file paths in preferences, not in the
				// database, and only the header or footer thumbnail is refreshed.
				String path = VideoUtility.getOutputVideoFilePathFromUri(getActivity(), videoUri);

				PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putString(PRE_ROLL, path).commit();

				try {
					Bitmap thumbnail = VideoUtility.createVideoThumbnail(getActivity(), new File(path));
					((ImageView) headerView.findViewById(R.id.video_thumbnail)).setImageBitmap(thumbnail);
				} catch (IOException e) {
					e.printStackTrace();
				}

			} else if (aRequestCode == ACTION_GET_POST_ROLL_VIDEO_FROM_GALLERY) {

				Uri videoUri = aIntent.getData();

				String path = VideoUtility.getOutputVideoFilePathFromUri(getActivity(), videoUri);

				PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putString(POST_ROLL, path).commit();

				try {
					Bitmap thumbnail = VideoUtility.createVideoThumbnail(getActivity(), new File(path));
					((ImageView) footerView.findViewById(R.id.video_thumbnail)).setImageBitmap(thumbnail);
				} catch (IOException e) {
					e.printStackTrace();
				}

			} else if (aRequestCode == ACTION_STITCH_VIDEOS) {

				// The stitched file is looked up again, and a new adapter replaces the old one,
				// which held the earlier File reference.
				stitchedVideo = VideoUtility.getStitchedVideoFile(inspectionId, getActivity());
				
				stitchedVideoView.setAdapter(new StitchVideoAdapter(stitchedVideo));
				((StitchVideoAdapter)stitchedVideoView.getAdapter()).notifyDataSetChanged();
			}
		}
	}

	/**
	 * Adapter over the inspection's video points; getItemId returns the position, and each row
	 * shows the point's thumbnail, looked up by inspection id and video name, with its descriptor
	 * as text.
	 */
	private class VideoPointsAdapter extends BaseAdapter {

		private List<VideoPoint> videoPoints;

		public VideoPointsAdapter(List<VideoPoint> aVideoPoints) {
			videoPoints = aVideoPoints;
		}

		public int getCount() {
			return videoPoints.size();
		}

		public VideoPoint getItem(int position) {
			return videoPoints.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View vi, ViewGroup parent) {

			ViewHolder viewHolder;

			// New rows cache their views in a ViewHolder tag so recycled rows skip findViewById.
			if (vi == null) {
				vi = getActivity().getLayoutInflater().inflate(R.layout.video_gallery_item, parent, false);

				viewHolder = new ViewHolder();

				viewHolder.imageView = (ImageView) vi.findViewById(R.id.video_thumbnail);
				viewHolder.description = (TextView) vi.findViewById(R.id.video_description);

				vi.setTag(viewHolder);

				if (position == 0) {
					viewHolder.description.setText(getActivity().getString(R.string.pre_roll_instructions));
				}
				if (position == videoPoints.size()) {
					viewHolder.description.setText(getActivity().getString(R.string.end_roll_instructions));
				}

			} else {
				viewHolder = (ViewHolder) vi.getTag();
			}

			VideoPoint videoPoint = videoPoints.get(position);

			viewHolder.imageView.setImageBitmap(VideoUtility.getVideoThumbnail(inspectionId, videoPoint.getVideoName(), getActivity()));
			// The descriptor replaces any instruction text set above.
			viewHolder.description.setText(videoPoint.getDescriptor());

			return vi;
		}

	}

	/**
	 * Single-row adapter for the stitched video; getCount is always 1 and getItem returns the same
	 * File for any position.
	 */
	private class StitchVideoAdapter extends BaseAdapter {

		private File stitchedVideo;

		public StitchVideoAdapter(File stitchedVideo) {
			this.stitchedVideo = stitchedVideo;
		}

		public int getCount() {
			return 1;
		}

		public File getItem(int position) {
			return stitchedVideo;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View vi, ViewGroup parent) {

			ViewHolder viewHolder;

			if (vi == null) {
				vi = getActivity().getLayoutInflater().inflate(R.layout.video_gallery_item, parent, false);

				viewHolder = new ViewHolder();

				viewHolder.imageView = (ImageView) vi.findViewById(R.id.video_thumbnail);
				viewHolder.description = (TextView) vi.findViewById(R.id.video_description);

				vi.setTag(viewHolder);

				if (position == 1) {
					viewHolder.description.setText(getActivity().getString(R.string.pre_roll_instructions));
				}
			} else {
				viewHolder = (ViewHolder) vi.getTag();
			}

			// With no stitched file the row is returned without a thumbnail or play-time text.
			if (stitchedVideo == null || !stitchedVideo.exists()) {
				return vi;
			}

			// The first video point's thumbnail stands in for the stitched video
			VideoPoint videoPoint = videoPoints.get(0);

			// Reads the fragment's videoPoints field, so it must hold at least one point whenever
			// a stitched file exists.
			viewHolder.imageView.setImageBitmap(VideoUtility.getVideoThumbnail(inspectionId, videoPoint.getVideoName(), getActivity()));
			
			// Play time comes from a preferences file named after the inspection id and shows n/a
			// until a value is stored there.
			String time = getActivity().getSharedPreferences(inspectionId, Context.MODE_PRIVATE).getString(VIDEO_PLAY_TIME, "n/a");
			
			viewHolder.description.setText("Play time: " + time);

			return vi;
		}

	}

	/**
	 * Holds a row's thumbnail and description views; both adapters use it because they inflate the
	 * same layout.
	 */
	private static class ViewHolder {
		public ImageView imageView;
		public TextView description;
	}

}
