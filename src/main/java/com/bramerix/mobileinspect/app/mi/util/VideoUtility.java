/*
 * Manages an inspection's video files and their thumbnails on local storage. Videos live in the
 * directory CdemoUtility gives for an inspection ID and are named vid_ plus a timestamp to the
 * second. Each thumbnail is a sibling file with the same name plus _tn. Captured videos, from a
 * file path or a content URI, are copied in and then thumbnailed, and thumbnailing and duration
 * reading both work on a temporary copy from CdemoUtility.getTempFile. The duration helpers turn
 * milliseconds or seconds into hr/min/sec text.
 */
package com.bramerix.mobileinspect.app.mi.util;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;

import com.bramerix.mobileinspector.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * This is a set video utilities
 *
 */
public class VideoUtility {
	
	/** Quality used when creating video thumbnails. */
  public static final int THUMB_PHOTO_QUALITY = 100;
    
	/**
	 * Uses the inspection's video directory and the fixed name from the stitched_video_name
	 * resource, so repeated calls return the same file.
	 */
	public static File getStitchedVideoFile(String inspectionID, Activity context){
		String stitched_video_name = context.getString(R.string.stitched_video_name);
		return getOutputVideoFile(inspectionID, stitched_video_name, context);
	}
	
	/** Create a File for saving an Video */
	public static File getOutputVideoFile(String inspectionID, Activity context){
	      
		// Create a video file name
	    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
	    // The timestamp has one-second resolution, so two calls within the same second give the
	    // same name and the later copy overwrites the earlier file.
	    String videoFileName = "vid_" +
	    		timeStamp + ".mp4";
	    
	    return getOutputVideoFile(inspectionID, videoFileName, context);

	}
	
	/**
	 * Gets file thumbnail bitmap.
	 * 
	 * @param inspectionID
	 * @param videoFileName
	 * @param context
	 * @return the saved thumbnail, or a default image if there is none
	 */
	public static Bitmap getVideoThumbnail(String inspectionID, String videoFileName, Activity context){
		// Looks for the _tn sibling written by createVideoThumbnail; a missing thumbnail yields
		// the add_video_60x60 drawable instead of null.
		File mediaFile = new File(CdemoUtility.getVideosDirPath(inspectionID, context) + File.separator + videoFileName + "_tn");
		Bitmap thumbnail = null;
		if(mediaFile.exists()){
			 thumbnail = BitmapFactory.decodeFile(mediaFile.getPath());
		}else{
			thumbnail = BitmapFactory.decodeResource(context.getResources(), R.drawable.add_video_60x60);
		}
		
		return thumbnail;
	}
	
	/** Create a File for saving a video */
	public static File getOutputVideoFile(String inspectionID, String videoFileName, Activity context){
		
	    // Only builds the path; nothing is created on disk.
	    return new File(CdemoUtility.getVideosDirPath(inspectionID, context) + File.separator + videoFileName);
	}
	
	public static String getOutputVideoFilePathFromUri(Context context, Uri contentUri ) {
	      String[] proj = { MediaStore.Video.Media.DATA };
	      Cursor cursor = context.getContentResolver().query( contentUri, proj, null, null, null);
	      // The URI must resolve to a row with a DATA column; getColumnIndexOrThrow throws if the
	      // column is absent, and the first row's value is returned.
	      int column_index = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
	      cursor.moveToFirst();
	   return cursor.getString(column_index);
	}
	
	public static File createPreRollVideoFile(Activity activity){
		  // Create a video file name
	    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
	    String videoFileName = "vid_" +
	    		timeStamp + ".mp4";
	    
	    // Pre-roll videos use "pre_roll" in place of an inspection ID.
	    return getOutputVideoFile("pre_roll", videoFileName, activity);

	}
	
	/**
	 * Creates a video file from a captured video file path.
	 * 
	 * @param activity
	 * @param videoFilePath
	 * @param inspectionID
	 * @return the new video file
	 */
	public static File createVideoFile(Activity activity, String videoFilePath, String inspectionID){
	  // A new timestamped file; if copying or thumbnailing fails, the error is printed and this
	  // file is still returned, possibly empty or partial.
	  File videoFile = getOutputVideoFile(inspectionID, activity);
	  
	  try {
	  	copy(new File(videoFilePath), videoFile);
			
	  	createVideoThumbnail(activity, videoFile);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return videoFile;
	}
	
	/**
	 * Creates a video file from a captured video uri.
	 * 
	 * @param activity
	 * @param videoURI
	 * @param inspectionID
	 * @return the new video file
	 */
	public static File createVideoFileFromUri(Activity activity, Uri videoURI, String inspectionID){
	  File videoFile = getOutputVideoFile(inspectionID, activity);
	  
	  try {
			// If the URI cannot be opened, nothing is copied and the returned file does not exist
			// yet.
			InputStream input = activity.getContentResolver().openInputStream(videoURI);
	  	try {
				copy(input, videoFile);
			
	  		createVideoThumbnail(activity, videoFile);
			} catch (IOException e) {
				e.printStackTrace();
			}
	  } catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
		return videoFile;
	}
	
	/**
	 * Given a video file, create a low res thumbnail
	 * 
	 * @param activity
	 * @param videoFile
	 * @return the thumbnail
	 */
	public static Bitmap createVideoThumbnail(Activity activity, File videoFile) throws IOException {
		
		Bitmap thumbnail = null;
		String tn = videoFile.getAbsolutePath()+"_tn";
		// An existing thumbnail is reused and decoded from disk, so a video rewritten under the
		// same name keeps its old thumbnail.
		if(!new File(tn).exists()){
			// The video is copied to CdemoUtility's temp file, and the frame is taken from that
			// copy.
			File tmp = CdemoUtility.getTempFile(activity);
			copy(videoFile, tmp);
			// The thumbnail is created from a temporary copy of the video.
			try{
			  thumbnail = CdemoUtility.createThumbnailFromLargeImage(
					ThumbnailUtils.createVideoThumbnail(tmp.getAbsolutePath(), MediaStore.Video.Thumbnails.MINI_KIND), 
					THUMB_PHOTO_QUALITY);
			
	  		// save file to specified path
	  		CdemoUtility.writeBitmapToPaht(videoFile.getPath() + "_tn" , thumbnail, 0);
			} catch (NullPointerException e){
				e.printStackTrace();
				// Any NullPointerException raised while scaling or writing the thumbnail reaches
				// the caller as an IOException.
				throw new IOException("failed to create thumbnail.  Source is null");
			}
		} else {
			thumbnail = BitmapFactory.decodeFile(tn);
		}
		
		return thumbnail;
	}
	
	/**
	 * Copies src file to dst file.
	 * If the dst file does not exist, it is created
	 * @param src
	 * @param dst
	 * @throws IOException
	 */
	public static void copy(File src, File dst) throws IOException {
	    InputStream in = new FileInputStream(src);
	    // FileOutputStream creates dst or truncates an existing one, so its old content is
	    // replaced.
	    OutputStream out = new FileOutputStream(dst);

	    // Transfer bytes from in to out
	    byte[] buf = new byte[1024];
	    int len;
	    // read returns -1 at end of stream, which ends the loop; each chunk is at most 1024 bytes.
	    while ((len = in.read(buf)) > 0) {
	        out.write(buf, 0, len);
	    }
	    in.close();
	    out.close();
	}

	
	/**
	 * Copies src stream to dst file.
	 * If the dst file does not exist, it is created
	 * @param src
	 * @param dst
	 * @throws IOException
	 */
	public static void copy(InputStream src, File dst) throws IOException {
	    OutputStream out = new FileOutputStream(dst);

	    // Transfer bytes from in to out
	    byte[] buf = new byte[1024];
	    int len;
	    while ((len = src.read(buf)) > 0) {
	        out.write(buf, 0, len);
	    }
	    // The source stream is closed here too, so the caller gives up ownership of it.
	    src.close();
	    out.close();
	}

	/**
	 * Returns the length of a video file as a string formatted from milliseconds.
	 * E.g. "43 hr 23 min 55 sec"
	 * 
	 * @param src File
	 * 
	 * @return String
	 */
	public static String getVideoDurationAsString(File src, Activity context){
	  // create a copy of the file to a temp folder, then
		// view the duration
	  File tmp = CdemoUtility.getTempFile(context);
	  // If copying fails, the error is printed and the temp file is read as it stands.
	  try {
			copy(src, tmp);
		} catch (IOException e) {
			e.printStackTrace();
		}
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
	  
			retriever.setDataSource(tmp.getAbsolutePath());
			
			/* Extract the time */
			String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
			// A missing duration counts as 0 ms, which prints " 0 sec".
			Long millis = time == null ? 0L : Long.parseLong(time);
			
			/* Release the MetadataRetriever object */
			try { retriever.release(); } catch (java.io.IOException e) { }
			
			// Minutes and seconds subtract the larger units already counted: 3,725,000 ms gives 1
			// hr, then 62 - 60 = 2 min, then 3725 - 3600 - 120 = 5 sec.
			Long hours = TimeUnit.MILLISECONDS.toHours(millis);
			Long minutes = TimeUnit.MILLISECONDS.toMinutes(millis) - 
				TimeUnit.HOURS.toMinutes(hours);
			Long seconds = TimeUnit.MILLISECONDS.toSeconds(millis) - 
				TimeUnit.HOURS.toSeconds(hours) - 
				TimeUnit.MINUTES.toSeconds(minutes);
			
			String result;
			// %2d pads one-digit values with a space, so that example prints " 1 hr  2 min  5
			// sec". Leading zero units are dropped, but a zero below a non-zero unit is still
			// printed.
			if(hours > 0){
				result = String.format("%2d hr %2d min %2d sec", hours, minutes, seconds);
			}else if(minutes > 0){
				result = String.format("%2d min %2d sec", minutes, seconds);
			}else{
				result = String.format("%2d sec", seconds);
			}
			
			return result;
	}
	

	/**
	 * Returns a duration in seconds as a formatted string.
	 * E.g. "43 hr 23 min 55 sec"
	 * 
	 * @param t_seconds duration in seconds
	 * 
	 * @return String
	 */
	public static String getVideoDurationAsString(long t_seconds){

			// Same split as above, but from seconds: 61 gives " 1 min  1 sec" and 59 gives "59
			// sec".
			Long hours = TimeUnit.SECONDS.toHours(t_seconds);
			Long minutes = TimeUnit.SECONDS.toMinutes(t_seconds) - 
				TimeUnit.HOURS.toMinutes(hours);
			Long seconds = t_seconds - 
				TimeUnit.HOURS.toSeconds(hours) - 
				TimeUnit.MINUTES.toSeconds(minutes);
			
			String result;
			if(hours > 0){
				result = String.format("%2d hr %2d min %2d sec", hours, minutes, seconds);
			}else if(minutes > 0){
				result = String.format("%2d min %2d sec", minutes, seconds);
			}else{
				result = String.format("%2d sec", seconds);
			}
			
			return result;
	}
	
	// =============================
	//     helper methods
	// =============================
	/**
	 * This method creates a bitmap file for the specified video path. 
	 * Creates a bitmap from the given path name
	 *
	 * @param filePath path of the file to be used for the source
	 * @param kind could be MINI_KIND or MICRO_KIND
	 * @return A Bitmap instance. Could be null if the creation failed
	 */
	public static Bitmap createVideoThumbnail(String filePath, int kind) {
	    Bitmap bitmap = null;
	    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
	    try {
	        retriever.setDataSource(filePath);
	        // A negative time asks the retriever for any frame it considers representative rather
	        // than one at a set position.
	        bitmap = retriever.getFrameAtTime(-1);
	    } catch (IllegalArgumentException ex) {
	        // Assume this is a corrupt video file
	    } catch (RuntimeException ex) {
	        // Assume this is a corrupt video file.
	    } finally {
	        try {
	            retriever.release();
	        } catch (Exception ex) {
	            // Ignore failures while cleaning up.
	        }
	    }
	    // If the file could not be opened or decoded, bitmap is still null and null is returned.
	    if (bitmap == null) return null;

	    // MINI_KIND is cropped and scaled to 512x384 and MICRO_KIND to 96x96; any other kind
	    // returns the full-size frame unchanged.
	    if (kind == MediaStore.Images.Thumbnails.MINI_KIND) {
	        bitmap = ThumbnailUtils.extractThumbnail(bitmap,
	                512, 384,
	                0);
	    } else if (kind == MediaStore.Images.Thumbnails.MICRO_KIND) {
	        bitmap = ThumbnailUtils.extractThumbnail(bitmap,
	                96, 96,
	                0);
	    }
	    return bitmap;
	}


}
