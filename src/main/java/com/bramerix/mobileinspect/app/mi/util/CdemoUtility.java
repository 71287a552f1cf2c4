/*
 * Static helpers used across the app. They map the signed-in user's photo quality to bitmap sample
 * sizes, build small XML fragments and query strings that describe the app and device, and lay out
 * per-inspection folders under external storage at Android/data/<package>/ for plists, photos,
 * studio photos and videos. Most file decoders read the file twice: first for bounds only, then
 * for pixels at a chosen inSampleSize. savePhotoSetAndReturnThumbImage chains these helpers to
 * store a full JPEG and a 174-pixel-high thumbnail. The clone helpers copy one inspection's photo
 * or video folder into another's through copyFile, and the photo-quality helpers need a signed-in
 * user from AppUserDao.
 */
package com.bramerix.mobileinspect.app.mi.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.bramerix.mobileinspect.app.mi.Mi;
import com.bramerix.mobileinspect.app.mi.data.model.json.PreWorkflow;
import com.bramerix.mobileinspect.app.mi.data.model.json.PreWorkflowScreen;
import com.bramerix.mobileinspect.app.mi.data.model.plist.DecodeResponse;
import com.bramerix.mobileinspect.app.mi.database.dao.AppUserDao;
import com.bramerix.mobileinspect.app.mi.database.dao.RecordFieldDao;
import com.bramerix.mobileinspect.app.mi.database.model.AppUser;
import com.bramerix.mobileinspect.app.mi.database.model.RecordField;
import com.bramerix.mobileinspect.app.mi.json.model.DynamicScreenField;
import com.bramerix.mobileinspector.R;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.commons.io.IOUtils;

/**
 * Contains utility functions that are used throughout the application.
 */
public class CdemoUtility {

	/**
	 * validVehicleYear range-checks only input of exactly this length, and MIN_VALID_YEAR is the
	 * lowest year it accepts.
	 */
	private static int VALID_YEAR_LENGTH = 4;
	private static int MIN_VALID_YEAR = 1800;
	/**
	 * These names serve as XML element names in toAppInfoXml and as query keys in
	 * getAppandDeviceDetails, so both outputs use the same vocabulary.
	 */
	public static final String kDEVICE_TYPE = "device_type";
	public static final String kMIAPP_NAME = "miapp_name";
	public static final String kMIAPP_VERSION = "miapp_version";
	public static final String kMIAPP_BUILD = "miapp_build";

	/**
	 * Maps the signed-in user's photo_quality to a BitmapFactory inSampleSize, where a larger
	 * number means a smaller decoded image. For example, 0.6 fails the 0.8 test and passes the 0.5
	 * test, so it gives 2. Values of 0.0 or below match no branch and keep the default of 1. A
	 * user must be signed in, because the field is read directly.
	 */
	public static int getPhotoSampleSizeFromUserQuality() {
		int sampleSize = 1;
		AppUser user = AppUserDao.getSignedInUser();
		double photo_quality = user.photo_quality;

		double VERY_HIGH_QUALITY = 0.8;
		double HIGH_QUALITY = 0.5;
		double MEDIUM_QUALITY = 0.25;
		double LOW_QUALITY = 0.0;

		int compare_Very_High_Quality = Double.compare(photo_quality,
				VERY_HIGH_QUALITY);
		int compare_High_Quality = Double.compare(photo_quality, HIGH_QUALITY);
		int compare_Medium_Quality = Double.compare(photo_quality,
				MEDIUM_QUALITY);
		int compare_Low_Quality = Double.compare(photo_quality, LOW_QUALITY);

		// Every test is strict, so a value exactly on a threshold falls into the next band down:
		// 0.8 gives 2, and 0.25 gives 4.
		if (compare_Very_High_Quality > 0) {
			sampleSize = 1;
		} else if (compare_High_Quality > 0) {
			sampleSize = 2;
		} else if (compare_Medium_Quality > 0) {
			sampleSize = 3;
		} else if (compare_Low_Quality > 0) {
			sampleSize = 4;
		}
		return  sampleSize;
	}

	/**
	 * Scales the fraction by 100 and truncates toward zero, so 0.5 gives 50 and 0.999 gives 99.
	 */
	public static int getUserPhotoQualitySetting() {
		AppUser user = AppUserDao.getSignedInUser();
		double photo_quality = user.photo_quality;
		int converted_size_quality_range = (int) (photo_quality * 100.00);
		return  converted_size_quality_range;
	}

	public static long randonInt(int min, int max) {
		return System.currentTimeMillis();
	}

	/**
	 * A new SimpleDateFormat is built on each call, so callers on different threads share no
	 * formatter state. The time is formatted in the device's default time zone.
	 */
	public static String getCurrentDateString() {
		Date now = new Date(System.currentTimeMillis());
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return formatter.format(now);
	}

	/**
	 * Null and empty input come back unchanged. None of the replaced characters is special in a
	 * regular expression, so replaceAll treats each one literally. Traced example: a<b & "c"
	 * becomes a b and  c with a trailing space.
	 */
	public static String removeXmlCharacters(String input) {
		String finished = input;
		if (finished != null && finished.length() > 0) {
			// replace with a space, but should probably ignore
			finished = finished.replaceAll("<", " ");
			finished = finished.replaceAll(">", " ");

			// replace with the word 'and', but should probably change this to
			// ' && ' such that the original meaning istn't changed
			finished = finished.replaceAll("&", "and");

			// replace with a space
			finished = finished.replaceAll("\"", " ");

			// replace with a space
			finished = finished.replaceAll("'", " ");
		}

		return finished;
	}

	/**
	 * This function will validate what the user enters to make sure it is a year
	 * that MI can decode. Only four-character input is checked.
	 * 
	 * @param year
	 *            as a string
	 * @return true(valid) or false(invalid)
	 */
	public static Boolean validVehicleYear(String year) {
		Boolean valid = true;
		int yearLength = year.length();
		if (yearLength == VALID_YEAR_LENGTH) {
			try {
				int numYear = Integer.parseInt(year);
				int CalendarYear = Calendar.getInstance().get(Calendar.YEAR);
				// The upper bound is the device's calendar year plus one, so if the current year
				// is Y, then Y+1 passes, Y+2 fails, and 1799 fails against MIN_VALID_YEAR.
				if (numYear < MIN_VALID_YEAR || numYear > (CalendarYear + 1)) {
					valid = false;
				}

			} catch (NumberFormatException nfe) {

			}
		}
		return valid;
	}

	/**
	 * Neither tag nor value is escaped, so value should already be cleaned, for example by
	 * removeXmlCharacters. A null or empty tag yields an empty string, and a null value is
	 * appended as the text null.
	 */
	public static String createXmlTag(String tag, String value) {
		StringBuffer xml = new StringBuffer("");

		if (tag != null && tag.length() > 0) {
			xml = xml.append("<" + tag + ">").append(value);
			xml = xml.append("</" + tag + ">");
		}

		return xml.toString();
	}

	/**
	 * Each attribute is written as key="val" after the tag name, in the HashMap's iteration order,
	 * which is not defined. For example, tag a, value x and {k=v} give <a k="v">x</a>. attributes
	 * must be non-null whenever tagName is non-empty, because it is iterated.
	 */
	public static String createXMLTag(String tagName, String value,
			HashMap<String, String> attributes) {

		final String SPACE = " ";
		final String EQUAL_SYMBOL = "=";

		StringBuffer xml = new StringBuffer("");

		if (tagName != null && tagName.length() > 0) {
			xml = xml.append("<" + tagName);

			String key, val;
			for (Iterator<String> it = attributes.keySet().iterator(); it
					.hasNext();) {
				key = it.next();
				val = attributes.get(key);
				xml = xml
						.append(SPACE + key + EQUAL_SYMBOL + "\"" + val + "\"");
			}
			xml = xml.append(">").append(value);
			xml = xml.append("</" + tagName + ">");
		}

		return xml.toString();
	}

	/*
	 * returns the full path of the plist file (the full path includes the file
	 * itself)
	 */
	public static String getFullInspectionFilePath(String inspectionId,
			Context activity) {

		// The plist is named after the inspection id, with .plist added, inside the shared plists
		// folder. Nothing is created on disk here.
		File newfile = new File(getFullInspectionDirPath(inspectionId, activity)
				+ File.separator + inspectionId + ".plist");

		return newfile.getAbsolutePath();

	}

	/*
	 * returns the full path for the inspection's video directory, creating it
	 * if needed
	 */

	public static String getVideosDirPath(String inspectionId, Context context) {

		// mkdir creates only one level, which is why the vids parent is made before the
		// inspection's own folder. Both calls leave an existing folder as it is, and their results
		// are not checked.
		String packageName = context.getPackageName();
		File externalPath = Environment.getExternalStorageDirectory();
		File videodir = new File(externalPath.getAbsolutePath()
				+ "/Android/data/" + packageName + "/vids/");
		videodir.mkdir();

		File inspectionVideo = new File(externalPath.getAbsolutePath()
				+ "/Android/data/" + packageName + "/vids/" + inspectionId);

		inspectionVideo.mkdir();

		return inspectionVideo.getAbsolutePath();
	}

	/**
	 * Resolves name inside photos/<inspectionId>, creating that last folder if needed. It returns
	 * the File only while external storage is mounted, and null otherwise or when SHA-1 is
	 * unavailable.
	 */
	public static File retrieveVideoFile(String name, String inspectionId,
			Context context) {

		File cacheFile = null;

		try {
			String packageName = context.getPackageName();
			File externalPath = Environment.getExternalStorageDirectory();
			File dir = new File(externalPath.getAbsolutePath()
					+ "/Android/data/" + packageName + "/photos"
					+ File.separator + inspectionId);
			dir.mkdir();

			MessageDigest mDigest = MessageDigest.getInstance("SHA-1");
			mDigest.update(name.getBytes());
			bytesToHexString(mDigest.digest());

			if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
				cacheFile = new File(dir + File.separator + name);
			}
		} catch (NoSuchAlgorithmException e) {
		}

		return cacheFile;
	}

	/*
	 * returns the full path for the plist's directory
	 */
	public static String getFullInspectionDirPath(String inspectionId,
			Context context) {

		// inspectionId does not enter the path. Every inspection shares one plists folder and is
		// told apart by file name. The folder is not created here; getPlistFile and createPlist
		// create it.
		String packageName = context.getPackageName();
		File externalPath = Environment.getExternalStorageDirectory();
		File plistDir = new File(externalPath.getAbsolutePath()
				+ "/Android/data/" + packageName + "/plists");

		return plistDir.getAbsolutePath();

	}

	/* returns the full path of the photo's directory */
	public static String getFullInspectionPhotoPath(String inspectionId,
			Context context) {
		// Each inspection's photos live in their own photos/<inspectionId> folder. The path is
		// built but not created.
		String packageName = context.getPackageName();
		File externalPath = Environment.getExternalStorageDirectory();
		File photoDir = new File(externalPath.getAbsolutePath()
				+ "/Android/data/" + packageName + "/photos" + File.separator
				+ inspectionId);

		return photoDir.getAbsolutePath();
	}

	/**
	 * Keeps the text after the last slash, so a/b/123.jpg gives 123.jpg. With no slash,
	 * lastIndexOf returns -1 and the whole string comes back.
	 */
	public static String retrieveConcatinatedPhotoNameFromURL(String sUrl) {

		int start = sUrl.lastIndexOf("/");
		return sUrl.substring(start + 1);

	}

	/**
	 * Builds Android/data/<package>/<photo_directory_Name>/<inspectionId> without creating it. The
	 * callers here pass either photos or studio_photos.
	 */
	public static File retrieve_inspection_Photo_Directory(
			String inspectionId, Context context, String photo_directory_Name) {

		String packageName = context.getPackageName();
		File externalPath = Environment.getExternalStorageDirectory();
		return new File(externalPath.getAbsolutePath()
				+ "/Android/data/" + packageName + File.separator
				+ photo_directory_Name + File.separator + inspectionId);
	}

	/**
	 * Returns the target File when external storage is mounted and null otherwise. The unmounted
	 * case throws into the catch, so it shares that log line. Parent folders are not created here.
	 */
	public static File retrievePhotoFile(String name, String inspectionId,
			Context context, int cacheOrRecord) {

		File cacheFile = null;
		try {

			// 2 selects the studio photo directory, anything else the inspection photos
			File dir = retrieve_inspection_Photo_Directory(inspectionId,
					context,
					((cacheOrRecord == 2) ? "studio_photos"
							: "photos"));

			if (!Environment.MEDIA_MOUNTED.equals(Environment
					.getExternalStorageState())) {
				throw new Exception();
			}
			cacheFile = new File(dir + File.separator + name);
		} catch (Exception e) {
			Log.e("CdemoUtility", "exception in retrievePhotoFile");

		}

		return cacheFile;

	}

	/**
	 * A null or missing file gives null, and BitmapFactory.decodeFile also returns null for data
	 * it cannot decode.
	 */
	public static Bitmap retrieveBitmap(File cacheFile) {

		Bitmap cachedBitmap = null;

		if (cacheFile != null && cacheFile.exists()) {
			cachedBitmap = BitmapFactory.decodeFile(cacheFile.getPath());
		}

		return cachedBitmap;
	}

	/**
	 * Masking with 0xFF stops negative bytes from sign-extending, and one-digit results get a
	 * leading zero, so byte 0x0A becomes 0a and byte -1 becomes ff.
	 */
	private static String bytesToHexString(byte[] data) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < data.length; i++) {
			String hex = Integer.toHexString(0xFF & data[i]);
			if (hex.length() == 1) {
				sb.append('0');
			}
			sb.append(hex);
		}
		return sb.toString();
	}

	/**
	 * Deletes depth-first: files and subfolders go before the folder itself, because File.delete
	 * fails on a non-empty folder. Only the result of deleting path itself is returned.
	 */
	public static boolean deleteDirectory(File path) {

		if (path.exists()) {
			File[] files = path.listFiles();

			if (files == null) {
				return true;
			}

			for (int i = 0; i < files.length; i++) {
				if (files[i].isDirectory()) {
					deleteDirectory(files[i]);
				} else {
					files[i].delete();
				}
			}
		}

		return (path.delete());

	}

	/**
	 * The ratio is width over height, so a 4000x3000 source gives 1.3333334 and a 232x174
	 * thumbnail, since 174 times the ratio truncates to 232. Passing false turns off bilinear
	 * filtering when scaling.
	 */
	public static Bitmap createThumbnailFromLargeImage(Bitmap src, int quality) {

		Float width = new Float(src.getWidth());
		Float height = new Float(src.getHeight());
		Float ratio = width / height;

		// thumbnails are 174 pixels high, width keeps the aspect ratio
		return Bitmap.createScaledBitmap(src,
				(int) (174 * ratio), 174,
				false);
	}

	/**
	 * Writes src as PNG only when nothing exists at path yet. If a file is already there, the call
	 * does nothing.
	 */
	public static void writeImageSubstituteToPath(String path, Bitmap src,
			int quality) throws FileNotFoundException {
		File f = new File(path);
		if (f.exists() != true) {
			try {
				f.createNewFile();
				FileOutputStream fos = new FileOutputStream(f);
				src.compress(Bitmap.CompressFormat.PNG, 100, fos);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * JPEG version of writeImageSubstituteToPath, with the same write-only-if-absent rule, at the
	 * highest JPEG quality of 100.
	 */
	public static void writeBitmapToPaht(String path, Bitmap src, int quality)
			throws FileNotFoundException {
		File f = new File(path);
		if (f.exists() != true) {
			try {
				f.createNewFile();
				FileOutputStream fos = new FileOutputStream(f);
				src.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Copies the stream into path in 1 KB chunks and closes both streams on success. On
	 * IOException it returns null rather than the partial file.
	 */
	public static File createVideoFileFromInputStream(
			InputStream inputStream, String path) {
		File file = null;
		try {
			file = new File(path);
			// setWritable(true, false) asks for write permission for all users, not only the
			// owner.
			file.setWritable(true, false);
			OutputStream output = new FileOutputStream(file);
			byte[] buffer = new byte[1024];
			int size = 0;
			while ((size = inputStream.read(buffer)) > 0) {

				output.write(buffer, 0, size);
			}
			output.close();
			inputStream.close();

		} catch (IOException e) {
			System.out.println("error in creating a file");
			e.printStackTrace();
			file = null;

		}

		return file;

	}

	public static Bitmap decodeFileForGallery(File f) {
		Bitmap b = null;
		try {
			// decode image size
			FileInputStream fis = new FileInputStream(f);
			int userQuality = getUserPhotoQualitySetting();
			int scale = getPhotoSampleSizeFromUserQuality();

			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			// A bounds-only decode fills o's size fields without allocating pixels. It consumes
			// the stream, so the file is reopened below before the real decode.
			BitmapFactory.decodeStream(fis, null, o);
			fis.close();

			// the gallery always shows the full-size image
			scale = 1;

			// decode with inSampleSize

			fis = new FileInputStream(f);
			o.inJustDecodeBounds = false;

			// inPurgeable lets older Android versions reclaim the pixel memory, and it is ignored
			// from API level 21 on.
			o.inPurgeable = true;
			o.inSampleSize = scale;
			b = BitmapFactory.decodeStream(fis, null, o);
			fis.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return b;
	}

	/**
	 * Picks the larger of the two rounded-up ratios between the image and the requested box, so
	 * both sides fit. For example, 4000x3000 into 800x600 gives ratios of 5 and 5. The decoder
	 * rounds an inSampleSize down to a power of two, so 5 acts as 4 and yields about 1000x750. If
	 * both ratios are 1 or less, the image decodes at full size.
	 */
	public static Bitmap ShrinkBitmap(String file, int width, int height) {
		BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
		bmpFactoryOptions.inJustDecodeBounds = true;
		Bitmap bitmap = BitmapFactory.decodeFile(file, bmpFactoryOptions);

		int heightRatio = (int) Math.ceil(bmpFactoryOptions.outHeight
				/ (float) height);
		int widthRatio = (int) Math.ceil(bmpFactoryOptions.outWidth
				/ (float) width);

		if (heightRatio > 1 || widthRatio > 1) {
			if (heightRatio > widthRatio) {
				bmpFactoryOptions.inSampleSize = heightRatio;
			} else {
				bmpFactoryOptions.inSampleSize = widthRatio;
			}
		}

		bmpFactoryOptions.inJustDecodeBounds = false;
		bitmap = BitmapFactory.decodeFile(file, bmpFactoryOptions);
		return bitmap;
	}

	/**
	 * Same two-pass decode as decodeFileForGallery, but it keeps the sample size from
	 * getPhotoSampleSizeFromUserQuality. Quality 0.6 gives 2, which halves each side, and a sample
	 * size of 3 is rounded down to 2 by the decoder. An unreadable file gives null, and a
	 * signed-in user is required.
	 */
	public static Bitmap decodeFileForUpload(File f) {
		Bitmap b = null;
		try {
			// decode image size
			FileInputStream fis = new FileInputStream(f);
			int userQuality = getUserPhotoQualitySetting();
			int scale = getPhotoSampleSizeFromUserQuality();

			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(fis, null, o);
			fis.close();

			// decode with inSampleSize

			fis = new FileInputStream(f);
			o.inJustDecodeBounds = false;

			o.inPurgeable = true;
			o.inSampleSize = scale;
			b = BitmapFactory.decodeStream(fis, null, o);
			fis.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return b;
	}

	/* Decode the file with the given sample size */
	public static Bitmap decodeFile(File f, int ScaleFactor) {

		// The caller chooses the sample size, and values of 1 or less decode at full size.
		// getUserPhotoQualitySetting is still called below, so a signed-in user is required here
		// too.
		Bitmap b = null;
		try {
			// decode image size
			FileInputStream fis = new FileInputStream(f);
			int userQuality = getUserPhotoQualitySetting();

			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(fis, null, o);
			fis.close();

			int scale = ScaleFactor;

			// decode with inSampleSize

			fis = new FileInputStream(f);
			o.inJustDecodeBounds = false;

			o.inPurgeable = true;
			o.inSampleSize = scale;
			b = BitmapFactory.decodeStream(fis, null, o);
			fis.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return b;
	}
	
	/**
	 * Decodes the pixels in a single pass at the given sample size. The stream is closed in
	 * finally even when decoding fails, and a missing file gives null.
	 */
	public static Bitmap decodeBitmap(File f,  int inSampleSize) {

		Bitmap b = null;
		FileInputStream fis = null;
        try {
            fis = new FileInputStream(f);
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;

            // Use the given inSampleSize
            options.inSampleSize = inSampleSize;

            // Decode bitmap with inSampleSize set
            options.inJustDecodeBounds = false;
            options.inPurgeable = true;
            b = BitmapFactory.decodeStream(fis, null, options);

        }catch (IOException e) {
            e.printStackTrace();
        }finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception e) {

                }
            }
        }
        return b;



	}

	/**
	 * Same as decodeFile without the user-quality lookup, so it works when no user is signed in.
	 */
	public static Bitmap decodeThumbnailFile(File f, int inSampleSize) {

		Bitmap b = null;
		try {
			// decode image size
			FileInputStream fis = new FileInputStream(f);

			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(fis, null, o);
			fis.close();

			int scale = inSampleSize;

			// decode with inSampleSize

			fis = new FileInputStream(f);
			o.inJustDecodeBounds = false;

			o.inPurgeable = true;
			o.inSampleSize = scale;
			b = BitmapFactory.decodeStream(fis, null, o);
			fis.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return b;

	}

	/**
	 * Rounds outWidth divided by width to the nearest integer. A 1000 px image into 300 gives
	 * 3.33, which becomes 3, and into 400 gives 2.5, which becomes 3. Images no wider than width
	 * give 1. options must already hold outWidth from a bounds-only decode, and height is not
	 * considered.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options,
			int width) {

		int sampleSize = 1;

		if (options.outWidth > width) {
			sampleSize = Math.round((float) options.outWidth / width);
		}

		return sampleSize;

	}

	/**
	 * This method converts dp unit to equivalent pixels, depending on device
	 * density.
	 * 
	 * @param context
	 *            Context to get resources and device specific display metrics
	 * @param dps
	 *            A value in dp (density independent pixels) unit. Which we need
	 *            to convert into pixels
	 * @return An int value to represent px equivalent to dp depending on
	 *         device density
	 */
	public static int convertDpToPixels(Context context, float dps) {
		float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the int cast rounds positive values to the nearest pixel, so 3 dp at
		// density 1.5 is 4.5 px and becomes 5.
		return (int) (dps * scale + 0.5f);
	}

	/**
	 * Joins year, make and model with single spaces, and a null response gives an empty title.
	 */
	public static String createTitle(DecodeResponse dr) {
		String title = "";
		if (dr != null) {
			title = dr.getYear() + " " + dr.getMake() + " " + dr.getModel();
		}

		return title;
	}

	/**
	 * Buckets the time since date into a short label. Under 60 s gives 1m and under 2 min gives
	 * 2m. After that it shows whole minutes, 2h below two hours, whole hours below a day, 1d below
	 * two days, and whole days below 365 days; anything older is >1 Year. Traced: 150 s gives 2m,
	 * 5400 s gives 2h and 90000 s gives 1d. A future date gives negative seconds and so 1m.
	 */
	public static String prettyTime(Date date) {
		if (date == null) {
			return "";
		}
		Date now = new Date();

		long elapsed_seconds = (now.getTime() - date.getTime()) / 1000;
		String formatted_date = "";

		if (elapsed_seconds < 60) {
			formatted_date = "1m";
		} else if (elapsed_seconds < (60 * 2)) {
			formatted_date = "2m";
		} else if (elapsed_seconds < (60 * 60)) {
			formatted_date = ((int) Math.floor(elapsed_seconds / 60)) + "m";
		} else if (elapsed_seconds < (60 * 60 * 2)) {
			formatted_date = "2h";
		} else if (elapsed_seconds < (60 * 60 * 24)) {
			formatted_date = ((int) Math.floor(elapsed_seconds / (60 * 60))) + "h";
		} else if (elapsed_seconds < (60 * 60 * 24 * 2)) {
			formatted_date = "1d";
		} else if (elapsed_seconds < (60 * 60 * 24 * 365)) {
			formatted_date = ((int) Math.floor(elapsed_seconds / (60 * 60 * 24)))
					+ "d";
		} else {
			formatted_date = ">1 Year";
		}

		return formatted_date;
	}

	/*
	 * Builds the app and device description as XML elements; the device name
	 * is cut to 32 characters.
	 */
	public static String toAppInfoXml() {
		// The name, version and build number are fixed literals here, whereas
		// getAppandDeviceDetails reads them from the package manager. The device name joins brand,
		// product and device with hyphens.
		StringBuffer sb = new StringBuffer();
		String deviceName = Build.BRAND + "-" + Build.PRODUCT + "-" + Build.DEVICE;
		String appName = "MobileInspector";
		String version = "1.1";
		String buildNumber = "101";

		// substring(0, 32) keeps characters 0 to 31, so a 40-character name loses its last 8.
		if (deviceName.length() > 32) {
			deviceName = deviceName.substring(0, 32);
		}

		sb.append("<").append(kDEVICE_TYPE).append(">").append(deviceName).append("</").append(kDEVICE_TYPE).append(">");
		sb.append("<").append(kMIAPP_NAME).append(">").append(appName).append("</").append(kMIAPP_NAME).append(">");
		sb.append("<").append(kMIAPP_VERSION).append(">").append(version).append("</").append(kMIAPP_VERSION).append(">");
		sb.append("<").append(kMIAPP_BUILD).append(">").append(buildNumber).append("</").append(kMIAPP_BUILD).append(">");

		return sb.toString();
	}

	/*
	 * Builds the query-string parameters that describe the app and the device.
	 */
	public static String getAppandDeviceDetails(Context ctx) {
		 // Every parameter starts with &, so the result is appended to an existing query string.
		 // Text values pass through Uri.encode, and numbers are appended as they are. The order is
		 // miapp_name, miapp_version, miapp_build, device_type, device_id, then miapp_os. Only
		 // NameNotFoundException is caught, and any parts built before it are kept.
		 String details = ""; 
		 String device_ID = null;
		 
		 try { 
		/* *
		  * appName
		  * GET
		  */
		 PackageManager pm = ctx.getPackageManager();
		 ApplicationInfo appinfo = ctx.getApplicationInfo();
		 String appName = pm.getApplicationLabel(appinfo).toString(); 
		
		 TelephonyManager telephonyManager = (TelephonyManager)
         ctx.getSystemService(Context.TELEPHONY_SERVICE); 
		 // getDeviceId needs the READ_PHONE_STATE permission and can return null on devices
		 // without telephony, which is why device_id is added only when it is non-null.
		 device_ID = telephonyManager.getDeviceId(); 
		 
		 if (appName != null) 
		 {details +="&" + kMIAPP_NAME + "=" + Uri.encode(appName); }
		 
		/*
		 * versionName
		 */
		 
		 String versionName = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
		 if (versionName != null) 
		 { details +="&" + kMIAPP_VERSION + "=" + Uri.encode(versionName); }
	
		/*
		 * versionCode
		 */

		 int versionCode = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
			
		 // versionCode is a primitive int, so this test passes for any non-negative code.
		 if (versionCode > -1) {
			 details +="&" + kMIAPP_BUILD + "=" + versionCode; 
		 }
		 
		 }
		 
		 catch (PackageManager.NameNotFoundException e)
		 { 
			 e.printStackTrace(); 
		}
		
		/*
		 * manufacturer/model
		 */
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		// Whitespace is removed before the two parts are joined, so manufacturer Foo Co and model
		// X 1 give device_type FooCoX1.
		manufacturer = manufacturer.replaceAll("\\s", "");; model = model.replaceAll("\\s", "");
		
		String device = "";
		if (manufacturer != null) {
			 device += manufacturer; }
		 if (model != null) 
		 { device += model;}
		 
		 details += "&" + kDEVICE_TYPE + "=" + Uri.encode(device); 
		 if (device_ID != null) 
		 { details += "&device_id=" + Uri.encode(device_ID); }
		 
		/*
		 * os
		 */

		int currentapiVersion = android.os.Build.VERSION.SDK_INT; 
		// SDK_INT is the platform API level, so miapp_os carries it as a plain number.
		if (currentapiVersion > 0) { details +="&miapp_os="+ currentapiVersion; }

		 return details; 
	}

/**
 * Uses the external app cache when external storage is mounted or built in, meaning not removable.
 * It falls back to the internal cache when neither holds or when getExternalCacheDir returns null.
 * The returned tmp file is not created.
 */
public static File getTempFile(Context context) {
	 // Get the cache directory for the temporary file.
    File cacheDir;
    
	boolean externalStorageAvailable = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	boolean hasBuiltInStorage = !Environment.isExternalStorageRemovable();
    if (!externalStorageAvailable && !hasBuiltInStorage) {
        cacheDir = context.getCacheDir();
    } else {
    	  cacheDir = context.getExternalCacheDir();
        if (cacheDir == null) {
            cacheDir = context.getCacheDir();
        }
    }

    return new File(cacheDir + File.separator + "tmp");
}

 /**
  * Returns null when external storage is not mounted. Otherwise it creates the plists folder with
  * mkdirs, including any missing parents, and returns the same path that getFullInspectionFilePath
  * builds.
  */
 public static File getPlistFile(Context context, String inspectionID) {
     File plistFile = null;

     if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
        String packageName = context.getPackageName();
        File externalPath = Environment.getExternalStorageDirectory();
        File plistDir = new File(externalPath.getAbsolutePath() + "/Android/data/" + packageName + "/plists");
        plistDir.mkdirs();
        plistFile = new File(plistDir + File.separator + inspectionID + ".plist");
    }

     return plistFile;
 }

public static File createPlist(InputStream inputStream, Context context, String inspectionID) throws IOException {
    File plistFile = getPlistFile(context, inspectionID);

    // Needs getPlistFile to return non-null, which means mounted storage. createNewFile leaves an
    // existing file in place, and the FileOutputStream below then truncates it, so the plist is
    // replaced.
    plistFile.createNewFile();

    // IOUtils.copy into a Writer decodes the bytes with the platform default charset. Closing the
    // writer in finally flushes the 16 KB buffer even if the copy fails. inputStream is not closed
    // here, so the caller still owns it.
    OutputStreamWriter writer = new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream(plistFile), 16384));
    try {
        IOUtils.copy(inputStream, writer);
    } finally {
        writer.close();
    }

    return plistFile;
}

	/**
	 * Uses Java serialization, so object and everything it references must be Serializable. Any
	 * IOException, including NotSerializableException, yields null instead of a thrown error.
	 */
	public static byte[] serializeObject(Object object) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ObjectOutput out;
		byte[] buf = null;
		try {
			out = new ObjectOutputStream(bos);
			out.writeObject(object);
			// Closing the object stream flushes its buffered block data into bos, so toByteArray
			// sees the complete bytes.
			out.close();
			buf = bos.toByteArray();
		} catch (IOException e) {
		}

		return buf;
	}

	/**
	 * Reverses serializeObject. Truncated or corrupt bytes, or a class missing from the classpath,
	 * give null.
	 */
	public static Object deserializeObject(byte[] bytes) {
		ByteArrayInputStream bis;
		ObjectInputStream in;
		Object o = null;

		try {
			bis = new ByteArrayInputStream(bytes);
			in = new ObjectInputStream(bis);
			o = in.readObject();
			in.close();
		} catch (ClassNotFoundException | IOException e) {
			o = null;
		}

		return o;
	}

	/**
	 * Returns at once and does the inserts on an AsyncTask background thread. The anonymous task
	 * captures pwf, and nothing runs when the task finishes.
	 */
	public static void WriteDynamicFields(PreWorkflow pwf) {
		AsyncTask<Object, Void, Void> wdf = new AsyncTask<Object, Void, Void>() {
			@Override
			protected Void doInBackground(Object... params) {
				// Each DynamicScreenField on each pre-workflow screen becomes one RecordField row
				// through RecordFieldDao, in screen order.
				for (PreWorkflowScreen screen : pwf.preWorkflowScreens)
					for (DynamicScreenField field : screen.dynamicScreenFields)
						RecordFieldDao.createDynamicRecordFieldWithPassedID(new RecordField(field));
				return null;
			}

			

			@Override
			protected void onPostExecute(Void results) {
				
				
			}
		};
		
		// AsyncTask expects execute to be called on the main thread.
		wdf.execute();
	}
    /**
     * Both getVideosDirPath calls create the vids folders for the source and target inspections as
     * a side effect, so the exists check below is normally already met.
     */
    public static void cloneVideos(String newInspectionID, String clonedInspectionID, Context context) {

        String clonedVideoPath = CdemoUtility.getVideosDirPath(clonedInspectionID, context);
        File clonedVideoFile = new File(clonedVideoPath);
        String newVideoPath = CdemoUtility.getVideosDirPath(newInspectionID, context);
        File newVideoFile = new File(newVideoPath);

        if (!newVideoFile.exists()) {
            newVideoFile.mkdir();
        }

        // list() returns null when the source folder cannot be read, and then nothing is copied.
        String files[] = clonedVideoFile.list();

        String stitched_video_name = context.getString(R.string.stitched_video_name);

        // the stitched video is not copied
        if(files != null){
            for (String file : files) {
                // Any name containing the stitched_video_name string resource is skipped. Every
                // other file is copied and overwrites a same-named file in the target.
                if(!file.contains(stitched_video_name)){
                    File srcFile = new File(clonedVideoFile, file);
                    File destFile = new File(newVideoFile, file);
                    copyFile(srcFile, destFile);
                }
            }
        }

    }

    public void deleteVidsAndPhotos(String inspectionID) {

    }

	/**
	 * Copies every entry of photos/<clonedInspectionID> into photos/<newInspectionID> with no name
	 * filter, unlike cloneVideos. The target is made with mkdir, which creates one level only, so
	 * the photos folder must already exist.
	 */
	public static void clonePictures(String newInspectionID, String clonedInspectionID, Context context) {

		String packageName = context.getPackageName();
		File externalPath = Environment.getExternalStorageDirectory();

		File clonedPhotoFile = new File(externalPath.getAbsolutePath() + "/Android/data/" + packageName + "/photos" + File.separator + clonedInspectionID);
		File newPhotoFile = new File(externalPath.getAbsolutePath() + "/Android/data/" + packageName + "/photos" + File.separator + newInspectionID);

        if(!newPhotoFile.exists()){
            newPhotoFile.mkdir();
        }

        String files[] = clonedPhotoFile.list();

        if(files != null){
            for (String file : files) {
                File srcFile = new File(clonedPhotoFile, file);
                File destFile = new File(newPhotoFile, file);
                copyFile(srcFile, destFile);
            }
        }

	}

    /**
     * Streams src to dest in 1 KB chunks and truncates any existing dest. Errors are printed
     * rather than thrown, so callers get no signal that a copy failed.
     */
    private static void copyFile(File src, File dest){
        try {
            InputStream in = new FileInputStream(src);
            OutputStream out = new FileOutputStream(dest);

            byte[] buf = new byte[1024];

            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            in.close();
            out.close();
        } catch (FileNotFoundException fe) {
            fe.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

	 public static String getReportURLString(String inspectionID, Context context){
	        String server_name = Mi.Current.Server();
	        String reportUrl = context.getString(R.string.report_url);
	        String pre_inspection_id = context.getString(R.string.report_pre_inspectionid);
	        
	        String server = "";
	        
	        // The current server name is lower-cased and trimmed before it is compared, so the
	        // sandbox name matches in any case. Every other server gets the live report host.
	        if(server_name.toLowerCase().trim().equals("sandbox.server.example")){
	            server =  "http://live-uat.server.example";
	        }
	        else{
	            server =  "http://live.server.example";
	        }
	        
	        // Joins the host, a slash, the report_url resource, the report_pre_inspectionid
	        // resource and the id, with no separators between the last three.
	        String fullUrl =  new StringBuilder()
	        					.append(server).append("/").append(reportUrl).append(pre_inspection_id).append(inspectionID).toString();
	        
	        System.out.println("SD report URL is: "+fullUrl);
	        
	        return fullUrl;
	 }
	 
	 /**
	  * Reads the live server address straight from the string resources.
	  */
	 public static String getLiveUrl(Context context){
		 
		 return context.getString(R.string.live_server_url);
	 }
	
	public static File createPlist(StringBuilder xmlString, Context context, String inspectionID) throws IOException {
		File plistFile = null;
		String packageName = context.getPackageName();
		File externalPath = Environment.getExternalStorageDirectory();
        File plistDir = new File(externalPath.getAbsolutePath() + "/Android/data/" + packageName + "/plists");
        plistDir.mkdirs();
        plistFile = new File(plistDir + File.separator + inspectionID + ".plist");

		// Unlike the stream overload, this one does not check that external storage is mounted.
		// FileWriter replaces any existing file and encodes with the platform default charset, and
		// closing it in finally releases the handle even if write fails.
		FileWriter fw = new FileWriter(plistFile);

		try{
			fw.write(xmlString.toString());
			
		}finally{
			fw.close();
		}
		return plistFile;
	}
	
	 public static String authenticate(String username, String password, Context context) {
		 String commaSeparatedTokenAndSecret = "";
		 
		 return commaSeparatedTokenAndSecret;
	}
	 
	 public static void fetchTokenRequest(Context context, String jobPlistInput) {
       
	 }
	 
	 public static void fetchToken(Context context, String jobPlistInput) {
		 AsyncTask<Object, Void, Void> fetchTaskAsync = new AsyncTask<Object, Void, Void>() {
			

			@Override
			protected Void doInBackground(Object... params) {
				Context context = (Context)params[0];
				String jobPlistInput = (String)params[1];
				return null;
			}
			
			@Override
			protected void onPostExecute(Void results) {

				
			}
	
		};

		// context and jobPlistInput become params[0] and params[1], and the background method
		// casts them back in that order.
		fetchTaskAsync.execute(context, jobPlistInput);

	 }
		 
	 /**
	  * Maps the test server name, matched after lower-casing and trimming, to the sandbox name.
	  * Any other value is returned as it is.
	  */
	 public static String getCurrentServer(Context context){
		 String server_name = Mi.Current.Server();
	        
	        String server_url;
	        if(server_name.toLowerCase().trim().equals("test.server.example")){
	            server_url = "sandbox.server.example";
	        }
	        else{
	            server_url = server_name;
	        }
	        
	        return server_url;
	 }

	  /**
	   * Decodes the picture at uri and writes it as <generated>.jpg, with a thumbnail named
	   * sm_<generated>.jpg, into photos/<inspectionId>, both at JPEG quality 100. For example,
	   * generated 1700 gives 1700.jpg and sm_1700.jpg. It returns the thumbnail, or null when
	   * saving fails. A signed-in user is needed for the sample size.
	   */
	  public static Bitmap savePhotoSetAndReturnThumbImage(Uri uri, String inspectionId, Context context, long generated) {

        InputStream input = null;
        File cacheFile;
        File cacheFileThumb;
        Bitmap thumb = null;

         int sampleSize = CdemoUtility.getPhotoSampleSizeFromUserQuality();
         int thumbnail_quality = 100;

        String largeImageName = new StringBuilder().append(generated).append(".jpg").toString();
        String thumbnailImageName = new StringBuilder().append("sm_").append(largeImageName).toString();

        Bitmap largeImage = null;

        // A file-scheme uri is read directly with the user-quality sample size, while other
        // schemes go through the ContentResolver.
        if (uri.getScheme().equals("file")) {
            File fi = new File(uri.getPath());
            largeImage = CdemoUtility.decodeBitmap(fi, sampleSize);
        } else {

            try {
                // Content URIs decode at full size with no sampling options, and any failure
                // leaves largeImage null.
                input = context.getContentResolver().openInputStream(uri);
                largeImage = BitmapFactory.decodeStream(input, null, null);
            } catch (Exception e) {
                Log.e("App Camera/Gallery", "Exception in open input");
            } finally {
                if (input != null) {
                    try {
                        input.close();
                    } catch (Exception e2) {
                    }
                }
            }
        }

        // Passing 1 selects the regular photos folder rather than studio_photos. A null result,
        // when storage is unmounted, skips saving and returns null.
        cacheFile = CdemoUtility.retrievePhotoFile(largeImageName, inspectionId, context, 1);

        if (cacheFile != null) {

            FileOutputStream fos = null;
            FileOutputStream fosThumb = null;

            try {
                cacheFileThumb = CdemoUtility.retrievePhotoFile(thumbnailImageName, inspectionId, context, 1);

                // Creates the inspection's photo folder on first use, along with any missing
                // parents.
                if (!cacheFile.getParentFile().exists()) {
                    cacheFile.getParentFile().mkdirs();
                }

                if (!cacheFile.exists()) {
                    cacheFile.createNewFile();
                }

                if (!cacheFileThumb.exists()) {
                    cacheFileThumb.createNewFile();
                }

                fos = new FileOutputStream(cacheFile);
                fosThumb = new FileOutputStream(cacheFileThumb);
                // A null largeImage from a failed decode throws here, and the catch logs it and
                // null is returned.
                largeImage.compress(Bitmap.CompressFormat.JPEG, 100, fos);

                // The thumbnail keeps the large image's aspect ratio at 174 pixels high.
                thumb = CdemoUtility.createThumbnailFromLargeImage(largeImage, 100);
                thumb.compress(Bitmap.CompressFormat.JPEG, thumbnail_quality, fosThumb);

                // These closes cover the success path, and finally closes again for the exception
                // path. Closing an already closed FileOutputStream has no effect.
                fos.close();
                fosThumb.close();


            } catch (Exception e1) {
                Log.e("App Camera/Gallery", "Exception in saving picture");
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (Exception e2) {
                    }
                }

                if (fosThumb != null) {
                    try {
                        fosThumb.close();
                    } catch (Exception e2) {
                    }
                }
            }
        }

        return thumb;
    }
	 
}
