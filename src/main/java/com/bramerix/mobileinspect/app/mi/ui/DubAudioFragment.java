/*
 * Lists an inspection's video points between a pre-roll header row and a post-roll footer row,
 * with a separate one-row list for the stitched video. Tapping any row opens a video picker, and
 * onActivityResult uses the request code to decide where the chosen file goes: onto the answer
 * record, or into default shared preferences as a roll path, after which the affected thumbnail is
 * refreshed. The stitch menu item sends the inspection id and both roll paths to
 * StitchVideoActivity, and when that activity returns the stitched-video row is rebuilt. The
 * inspection id comes from the host intent's "saved_info_last_inspection_id" extra.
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
import com.bramerix.mobileinspect.app.mi.util.CdemoUtility;
import com.bramerix.mobileinspect.app.mi.util.VideoUtility;
import com.bramerix.mobileinspector.R;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class DubAudioFragment extends BaseListFragment {

    private static final String TAG = VideoGalleryActivity.class.getSimpleName();

    /**
     * Request codes tell onActivityResult which picker returned: 1 is a video point, 2 the
     * pre-roll, 3 the post-roll and 4 the stitch activity.
     */
    private static final int ACTION_GET_VIDEO_FROM_GALLERY = 1;
    private static final int ACTION_GET_PRE_ROLL_VIDEO_FROM_GALLERY = 2;
    private static final int ACTION_GET_POST_ROLL_VIDEO_FROM_GALLERY = 3;
    private static final int ACTION_STITCH_VIDEOS = 4;

    /**
     * Set when a middle row is tapped and read when the picker returns, so it must hold until
     * onActivityResult runs.
     */
    private VideoPoint currentVideoPoint;
    private String inspectionId;
    private View headerView;
    private View footerView;
    List<VideoPoint> videoPoints;
    private File stitchedVideo;
    private ListView stitchedVideoView;

    /**
     * PRE_ROLL and POST_ROLL are keys in default shared preferences holding file paths and also
     * serve as intent extra names; VIDEO_PLAY_TIME is read from a preferences file named after the
     * inspection id.
     */
    public static final String PRE_ROLL = "pre_roll_path";
    public static final String POST_ROLL = "post_roll_path";
    public static final String VIDEO_PLAY_TIME = "video_play_time";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // ensureUi runs here because it needs both the fragment's list view and the stitched_video
        // view in the activity's layout.
        setHasOptionsMenu(true);
        ensureUi();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_video_gallery, container, false);
    }

    /**
     * Positions include the header and the footer; for example, with 3 video points the count is
     * 5, so position 0 is the pre-roll, 1 to 3 are video points and 4 is the post-roll, and
     * getItemAtPosition already offsets past the header.
     */
    public void onListItemClick(ListView listview, View v, int position, long id) {
        int requestCode;
        if (position == 0) {
            requestCode = ACTION_GET_PRE_ROLL_VIDEO_FROM_GALLERY;
        } else if (position == (listview.getAdapter().getCount() - 1)) {
            requestCode = ACTION_GET_POST_ROLL_VIDEO_FROM_GALLERY;
        } else {
            currentVideoPoint = (VideoPoint) getListView().getItemAtPosition(position);
            requestCode = ACTION_GET_VIDEO_FROM_GALLERY;
        }
        Intent getVideoFromGallery = new Intent(Intent.ACTION_GET_CONTENT);
        getVideoFromGallery.setType("video/*");
        startActivityForResult(getVideoFromGallery, requestCode);
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inspectionId = getActivity().getIntent().getExtras().getString("saved_info_last_inspection_id");
        // The stitch item appears only when the inspection has at least one video point, and the
        // query runs again each time the menu is built.
        videoPoints = AnswersDao.existingVideoPointsByInspectionId(inspectionId);

        if (videoPoints != null && !videoPoints.isEmpty()) {
            inflater.inflate(R.menu.video_gallery, menu);
        }
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.stitch:
                Intent stitchVideos = new Intent(getActivity(), StitchVideoActivity.class);
                stitchVideos.putExtra("saved_info_last_inspection_id", inspectionId);
                // A roll with no stored path is sent as an empty string.
                String preRollPath = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(PRE_ROLL, "");
                stitchVideos.putExtra(PRE_ROLL, preRollPath);
                stitchVideos.putExtra(POST_ROLL, PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(POST_ROLL, ""));
                startActivityForResult(stitchVideos, ACTION_STITCH_VIDEOS);
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    private void ensureUi() {
        ListView listView = getListView();

        // The header and footer are added before setListAdapter, because older Android versions
        // reject addHeaderView after an adapter has been set.
        headerView = ensurePreRoll();
        listView.addHeaderView(headerView);
        listView.setHeaderDividersEnabled(true);

        footerView = ensurePostRoll();
        listView.addFooterView(footerView);
        listView.setFooterDividersEnabled(true);

        inspectionId = getActivity().getIntent().getExtras().getString("saved_info_last_inspection_id");
        videoPoints = AnswersDao.existingVideoPointsByInspectionId(inspectionId);

        setListAdapter(new VideoPointsAdapter(videoPoints));

        stitchedVideo = VideoUtility.getStitchedVideoFile(inspectionId, getActivity());
        // The stitched_video list is looked up from the activity, and its adapter always reports
        // one row.
        stitchedVideoView = (ListView) getActivity().findViewById(R.id.stitched_video);
        stitchedVideoView.setAdapter(new StitchVideoAdapter(stitchedVideo));
        stitchedVideoView.setOnItemClickListener(playVideoListener);
    }

    /**
     * The thumbnail and label are set only when the file exists; otherwise the header keeps the
     * layout's default contents.
     */
    private View ensurePreRoll() {
        View view =  View.inflate(getActivity(), R.layout.video_gallery_item, null);

        File video = getVideoForRollType(PRE_ROLL);
        if ((video != null) && video.exists()) {
            try {
                Bitmap thumbnail = VideoUtility.createVideoThumbnail(getActivity(), video);
                ((ImageView) view.findViewById(R.id.video_thumbnail)).setImageBitmap(thumbnail);
                ((TextView) view.findViewById(R.id.video_description)).setText("Pre-roll");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return  view;
    }

    private View ensurePostRoll() {
        View view = View.inflate(getActivity(), R.layout.video_gallery_item, null);

        File video = getVideoForRollType(POST_ROLL);
        if ((video != null) && video.exists()) {
            try {
                Bitmap thumbnail = VideoUtility.createVideoThumbnail(getActivity(), video);
                ((ImageView) view.findViewById(R.id.video_thumbnail)).setImageBitmap(thumbnail);
                ((TextView) view.findViewById(R.id.video_description)).setText("Post-roll");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return  view;
    }

    /**
     * When no path is stored under the given key, the bundled pre-roll asset is copied out and
     * returned, and its path is saved under PRE_ROLL.
     */
    private File getVideoForRollType(String type) {
        File video;
        String path = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(type, null);

        if (path == null) {
            video = createDefaultPreRoll();
        } else {
            video = new File(path);
        }

        return video;
    }

    /**
     * If the copy throws, the path is not saved and the file is still returned, so callers check
     * exists() and the next lookup tries the copy again.
     */
    private File createDefaultPreRoll() {
        File video = VideoUtility.createPreRollVideoFile(getActivity());

        try {
            VideoUtility.copy(getActivity().getAssets().open("preroll.mp4"), video);
            VideoUtility.createVideoThumbnail(getActivity(), video);

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(PRE_ROLL, video.getAbsolutePath());
            editor.commit();

        } catch (IOException e) {
            e.printStackTrace();
        }

        return video;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, Intent data) {
        // Cancelled or failed picks are ignored, leaving the stored paths and the list unchanged.
        if (resultCode == Activity.RESULT_OK) {
            // A video point whose id is -1 is skipped.
            if ((requestCode == ACTION_GET_VIDEO_FROM_GALLERY) && (currentVideoPoint != null) && (currentVideoPoint.getId() != -1)) {
                Uri videoUri = data.getData();
                // The content URI is resolved to a file path, a per-inspection video file is
                // created from it, and only that file's name is stored on the answer.
                String videoFilePath = VideoUtility.getOutputVideoFilePathFromUri(getActivity(), videoUri);
                File videoFile = VideoUtility.createVideoFile(getActivity(), videoFilePath, inspectionId);

                Answers ans = AnswersDao.getAnswerById(currentVideoPoint.getId());
                if (ans != null) {
                    ans.setVideoName(videoFile.getName());
                    ans.setVideoPoint(1);
                    Database.update(ans);
                    // Update ui.
                    List<VideoPoint> videoPoints = AnswersDao.existingVideoPointsByInspectionId(inspectionId);
                    // A fresh query and a new adapter make the row pick up the new video name and
                    // its thumbnail.
                    setListAdapter(new VideoPointsAdapter(videoPoints));
                    ((VideoPointsAdapter) getListAdapter()).notifyDataSetInvalidated();
                }
            } else if (requestCode == ACTION_GET_PRE_ROLL_VIDEO_FROM_GALLERY) {
                Uri videoUri = data.getData();
                String path = VideoUtility.getOutputVideoFilePathFromUri(getActivity(), videoUri);
                // The stored path is what ensurePreRoll and the stitch extras read later; commit
                // writes it before the thumbnail is built.
                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putString(PRE_ROLL, path).commit();
                try {
                    Bitmap thumbnail = VideoUtility.createVideoThumbnail(getActivity(), new File(path));
                    ((ImageView) headerView.findViewById(R.id.video_thumbnail)).setImageBitmap(thumbnail);
                } catch (IOException e) {
                    e.printStackTrace();
                }

            } else if (requestCode == ACTION_GET_POST_ROLL_VIDEO_FROM_GALLERY) {
                Uri videoUri = data.getData();
                String path = VideoUtility.getOutputVideoFilePathFromUri(getActivity(), videoUri);
                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putString(POST_ROLL, path).commit();
                try {
                    Bitmap thumbnail = VideoUtility.createVideoThumbnail(getActivity(), new File(path));
                    ((ImageView) footerView.findViewById(R.id.video_thumbnail)).setImageBitmap(thumbnail);
                } catch (IOException e) {
                    e.printStackTrace();
                }

            } else if (requestCode == ACTION_STITCH_VIDEOS) {
                // The stitched file is looked up again once StitchVideoActivity reports success.
                stitchedVideo = VideoUtility.getStitchedVideoFile(inspectionId, getActivity());
                stitchedVideoView.setAdapter(new StitchVideoAdapter(stitchedVideo));
                ((StitchVideoAdapter) stitchedVideoView.getAdapter()).notifyDataSetChanged();
            }
        }
    }

    /**
     * Row ids are simply positions, and each row's thumbnail is looked up by inspection id and
     * video name.
     */
    private class VideoPointsAdapter extends BaseAdapter {

        private List<VideoPoint> videoPoints;

        public VideoPointsAdapter(List<VideoPoint> videoPoints) {
            this.videoPoints = videoPoints;
        }

        @Override
        public int getCount() {
            return videoPoints.size();
        }

        @Override
        public VideoPoint getItem(int position) {
            return videoPoints.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.video_gallery_item, parent, false);
                holder = new ViewHolder();
                holder.imageView = (ImageView) convertView.findViewById(R.id.video_thumbnail);
                holder.description = (TextView) convertView.findViewById(R.id.video_description);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            VideoPoint videoPoint = videoPoints.get(position);
            holder.imageView.setImageBitmap(VideoUtility.getVideoThumbnail(inspectionId, videoPoint.getVideoName(), getActivity()));
            holder.description.setText(videoPoint.getDescriptor());

            return convertView;
        }
    }

    /**
     * Shared by both adapters, which inflate the same row layout.
     */
    private static class ViewHolder {
        public ImageView imageView;
        public TextView description;
    }

    /**
     * Always shows exactly one row, even when no stitched file exists, in which case the row keeps
     * the layout's default contents.
     */
    private class StitchVideoAdapter extends BaseAdapter {

        private File stitchedVideo;
        public StitchVideoAdapter(File stitchedVideo) {
            this.stitchedVideo = stitchedVideo;
        }

        @Override
        public int getCount() {
            return 1;
        }

        @Override
        public File getItem(int position) {
            return stitchedVideo;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.video_gallery_item, parent, false);
                holder = new ViewHolder();
                holder.imageView = (ImageView) convertView.findViewById(R.id.video_thumbnail);
                holder.description = (TextView) convertView.findViewById(R.id.video_description);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            if ((stitchedVideo != null) && stitchedVideo.exists()) {
                try {
                    holder.imageView.setImageBitmap(VideoUtility.createVideoThumbnail(getActivity(), stitchedVideo));
                    // Play time is read from a preferences file named by the inspection id and
                    // shows "n/a" when absent.
                    String playTime = getActivity().getSharedPreferences(inspectionId, Context.MODE_PRIVATE).getString(VIDEO_PLAY_TIME, "n/a");
                    holder.description.setText("Play time: " + playTime);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            return convertView;
        }
    }

    /**
     * Copies the stitched video to a temporary file and opens that copy with ACTION_VIEW; tapping
     * does nothing when the stitched file is missing, and a failed copy only prints the stack
     * trace.
     */
    private AdapterView.OnItemClickListener playVideoListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            if ((stitchedVideo != null) && stitchedVideo.exists()) {
                File tmp = CdemoUtility.getTempFile(getActivity());
                try {
                    VideoUtility.copy(stitchedVideo, tmp);

                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.fromFile(tmp), "video/*");
                    startActivity(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    };

}
