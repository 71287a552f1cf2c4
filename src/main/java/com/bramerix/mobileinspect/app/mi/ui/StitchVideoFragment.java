/*
 * Joins an inspection's recorded video clips, optionally framed by a pre-roll and a post-roll
 * clip, into one MP4 file with mp4parser, then stores its play time in preferences named after the
 * inspection ID. The ID and clip paths are read from intent extras when the activity is created,
 * and a background task starts only if the DAO returns at least one video point. The task gathers
 * tracks from each existing file, appends them into one video and one audio track, writes the
 * container and reads it back for its duration. On success the activity finishes with RESULT_OK;
 * on failure an alert's OK button finishes it; cancelling the progress dialog cancels the task and
 * finishes the activity.
 */
package com.bramerix.mobileinspect.app.mi.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;

import com.bramerix.mobileinspect.app.mi.database.dao.AnswersDao;
import com.bramerix.mobileinspect.app.mi.database.model.VideoPoint;
import com.bramerix.mobileinspect.app.mi.util.LogUtil;
import com.bramerix.mobileinspect.app.mi.util.VideoUtility;
import com.bramerix.mobileinspector.R;
import com.coremedia.iso.IsoFile;
import com.googlecode.mp4parser.BasicContainer;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.WritableByteChannel;
import java.util.LinkedList;
import java.util.List;

public class StitchVideoFragment extends BaseFragment {
	
	private static final String TAG = LogUtil.makeLogTag(StitchVideoFragment.class);

	private String inspectionId;
	private String postRollPath;
	private String preRollPath;
	private File stitchedVideo;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// get parameter passed to the Intent of this fragment
		Bundle bundle = getActivity().getIntent().getExtras();
		// Both paths are later tested with isEmpty(); an empty string means that clip is left out.
		inspectionId = bundle.getString("saved_info_last_inspection_id");
		preRollPath = bundle.getString("pre_roll_path");
		postRollPath = bundle.getString("post_roll_path");
		
		stitchVideos();
	}
	
	private void stitchVideos() {
		List<VideoPoint> videoPoints = AnswersDao.existingVideoPointsByInspectionId(inspectionId);
		
		// With no video points no task or dialog is started and the activity stays open.
		if (!videoPoints.isEmpty()) {
			new StitchVideoTask(getActivity(), videoPoints).execute();
		}
	}
	
	private class StitchVideoTask extends AsyncTask<Void, Void, Boolean> {
		
		private Activity activity;
		private List<VideoPoint> videoPoints;
		private List<Track> videoTracks;
		private List<Track> audioTracks;
		private ProgressDialog progress;
		
		/**
		 * Runs on the calling thread, so the progress dialog is showing before execute(); it is
		 * dismissed only in detach.
		 */
		StitchVideoTask(Activity activity, List<VideoPoint> videoPoints) {
			attach(activity);	
			this.videoPoints = videoPoints;
			videoTracks = new LinkedList<Track>();
			audioTracks = new LinkedList<Track>();
			
			progress = new ProgressDialog(activity);
			progress.setMessage("stitching videos ...");
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					StitchVideoTask.this.cancel(true);
					getActivity().finish();
				}
			});
			progress.show();
		}
		
		@Override
		protected Boolean doInBackground(Void... aVoid) {
			// Returns false without touching any file when cancelled before the work starts.
			return isCancelled() ? false : stitch();
		}
		
		/**
		 * Tracks are appended in list order, so playback runs pre-roll, then each video point in
		 * DAO order, then post-roll.
		 */
		private boolean stitch() {
			addPreRoll();
			addVideos();
			addPostRoll();
			return stitchVideos();			
		}

		/**
		 * All video tracks are appended into one track and all audio tracks into another, in the
		 * order they were added: pre-roll, video points, post-roll. Errors here are swallowed, so
		 * a bad track surfaces later as a build failure.
		 */
		private boolean stitchVideos() {
			Movie m = new Movie();
			try {
				m.addTrack(new AppendTrack(videoTracks.toArray(new Track[videoTracks.size()])));
				m.addTrack(new AppendTrack(audioTracks.toArray(new Track[audioTracks.size()])));
			
			} catch (IOException e) {
				// Error preparing video
			} catch (Exception e) {
				// Error preparing video
			}
			
			// The output location per inspection comes from VideoUtility and is opened in "rw"
			// mode below.
			stitchedVideo = VideoUtility.getStitchedVideoFile(inspectionId, activity);
			boolean status = false;
			try {
				BasicContainer out = (BasicContainer) new DefaultMp4Builder().build(m);

				WritableByteChannel fc = new RandomAccessFile(
						String.format(stitchedVideo.getAbsolutePath()), "rw").getChannel();
				out.writeContainer(fc);
				fc.close();

				// Reopens the written file to read its movie header for the duration.
				IsoFile isoFile = new IsoFile(stitchedVideo.getAbsolutePath());
				FileChannel isoChannel = new RandomAccessFile(stitchedVideo, "rw").getChannel();
				isoChannel.position(0);
				isoFile.getBox(isoChannel);

				Double rate = (double) (isoFile.getMovieBox().getMovieHeaderBox().getRate());
				// Integer division drops the fraction: for example a duration of 95400 at
				// timescale 1000 gives 95 seconds.
				long lengthInSeconds = (isoFile.getMovieBox().getMovieHeaderBox().getDuration())
						/ isoFile.getMovieBox().getMovieHeaderBox().getTimescale();

				isoFile.close();
				isoChannel.close();

				String playTime = VideoUtility.getVideoDurationAsString(lengthInSeconds);
				// commit() writes synchronously, so the play time is stored before onPostExecute
				// runs.
				activity.getSharedPreferences(inspectionId, Context.MODE_PRIVATE).edit().putString("video_play_time", playTime).commit();

				status = true;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				if (stitchedVideo.exists()) {
					stitchedVideo.delete();
				}
			} catch (IOException e1) {
				// handle exception and delete files if they exist
				e1.printStackTrace();
				if (stitchedVideo.exists()) {
					stitchedVideo.delete();
				}
			} catch (Exception e1) {
				e1.printStackTrace();
				if (stitchedVideo.exists()) {
					stitchedVideo.delete();
				}
			}
			return status;
		}

		private void addPreRoll() {
			if (!preRollPath.isEmpty()) {
				File videoFile = new File(preRollPath);
				appendVideo(videoFile, videoTracks, audioTracks);
			}
		}
		
		private void addVideos() {
			for (int i = 0; i < videoPoints.size(); i++) {
				// Each point's file is resolved from its video name under this inspection's output
				// location.
				File videoFile = VideoUtility.getOutputVideoFile(inspectionId,
						videoPoints.get(i).getVideoName(), activity);
				
				appendVideo(videoFile, videoTracks, audioTracks);
			}
		}

		private void addPostRoll() {
			if (!postRollPath.isEmpty()) {
				File videoFile = new File(postRollPath);
				appendVideo(videoFile, videoTracks, audioTracks);
			}
		}


		/**
		 * Reads only files that exist; tracks with handler type "vide" go to the video list and
		 * "soun" to the audio list, other handler types are skipped. On IOException the source
		 * file itself is deleted, so that clip drops out of the result.
		 */
		private void appendVideo(File videoFile, List<Track> videoTracks, List<Track> audioTracks) {

			try {
				if (videoFile != null && videoFile.exists()) {
					FileInputStream fis = new FileInputStream(videoFile);
					
					FileChannel fc = fis.getChannel();
					Movie m = MovieCreator.build(videoFile.getAbsolutePath());

					for (Track t : m.getTracks()) {
						if (t.getHandler().equals("vide")) {
							videoTracks.add(t);
						}
						if (t.getHandler().equals("soun")) {
							audioTracks.add(t);
						}
					}
				}
			} catch (IOException e) {
				// handle exception and delete files if they exist
				e.printStackTrace();
				if (videoFile.exists()) {
					videoFile.delete();
				}
			}

		}			

		@Override
		protected void onPostExecute(Boolean result) {
			// On failure the progress dialog stays under the alert until OK calls detach.
			if (!result) {
				alertDialog(getResources().getString(R.string.video_fail)).show();
			} else {
				getActivity().setResult(Activity.RESULT_OK);
				detach();
				getActivity().finish();
			}
		}

		@Override
		protected void onCancelled(Boolean result) {
			detach();
		}

		public void attach(Activity activity) {
			this.activity = activity;
		}

		/**
		 * After this the task holds no activity or lists, so nothing that reads them may run
		 * later.
		 */
		public void detach() {
			progress.dismiss();
			videoPoints = null;
			videoTracks = null;
			audioTracks = null;
			
			activity = null;			
		}

		private AlertDialog alertDialog(String message) {
			// Uses the activity field, so it must be built before detach clears it, as
			// onPostExecute does.
			final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			return builder
					.setMessage(message)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
							detach();
							getActivity().finish();
					    }
					})
					.setTitle("Status")
	                .create();
		}

	}

}
