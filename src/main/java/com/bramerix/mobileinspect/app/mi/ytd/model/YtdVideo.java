/*
 * Packages a recorded vehicle video for a YouTube upload. create builds the upload metadata, a
 * public privacy status plus a snippet with title, description and tags, and opens the file as
 * streamed media content. Title, description and tags are all read from the database by the
 * record's id, with values picked by fixed field keys or field-order numbers. create must run
 * before getMetadata or getMediaContent, which return null until then.
 */
package com.bramerix.mobileinspect.app.mi.ytd.model;

import android.app.Activity;

import com.bramerix.mobileinspect.app.mi.database.Database;
import com.bramerix.mobileinspect.app.mi.database.dao.RecordValueDao;
import com.bramerix.mobileinspect.app.mi.database.model.Record;
import com.bramerix.mobileinspect.app.mi.database.model.RecordValue;
import com.bramerix.mobileinspect.app.mi.util.AppUtil;
import com.bramerix.mobileinspect.app.mi.util.CdemoUtility;
import com.bramerix.mobileinspector.R;
import com.google.api.client.http.InputStreamContent;
import com.google.api.services.youtube.model.Video;
import com.google.api.services.youtube.model.VideoSnippet;
import com.google.api.services.youtube.model.VideoStatus;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class YtdVideo {

    public static final String AUTO_WEBSITE = "http://auto.appvendor.example";
    public static final String DEV_WEBSITE = "http://dev.appvendor.example";
    public static final String LIVE_WEBSITE = "http://live.appvendor.example";
    public static final String TEST_WEBSITE = "http://test.appvendor.example";
    public static final String MANHEIM_WEBSITE = "http://partner.appvendor.example";


    /**
     * video and vehicle are fixed by the constructor, while metadata and mediaContent are only set
     * by create.
     */
    private File video;
    private Record vehicle;
    private Video metadata;
    private InputStreamContent mediaContent;


    public YtdVideo(File video, Record vehicle) {
        this.video = video;
        this.vehicle = vehicle;
    }

    public Video getMetadata() {
        return metadata;
    }

    public InputStreamContent getMediaContent() {
        return mediaContent;
    }

    /**
     * Returns this so construction, create and the getters can be chained. metadata is assigned
     * before the file is opened, so a missing file throws FileNotFoundException with metadata
     * already set but mediaContent still unset.
     */
    public YtdVideo create(Activity activity) throws FileNotFoundException {
        VideoStatus status = new VideoStatus();
        // Set the video to be publicly visible on YouTube.
        status.setPrivacyStatus("public");

        VideoSnippet snippet = buildVideoSnippet(activity);

        metadata = new Video();
        metadata.setSnippet(snippet);
        metadata.setStatus(status);

        // initialize MediaContent w/ input stream, content type & content length
        InputStream is = new BufferedInputStream(new FileInputStream(video));
        mediaContent = new InputStreamContent("video/*", is);
        // The declared length comes from the file size, so the upload's stated size matches the
        // bytes the stream delivers.
        mediaContent.setLength(video.length());
        return this;
    }

    /*
     * Build video snippet that contains the video title, description and tags.
     */
    private VideoSnippet buildVideoSnippet(Activity activity) {

        // get video title
        String title = getTitle();

        // get video description
        String description = getDescription(activity);

        // get video tags
        List<String> tags = getTagList(activity);

        // initialize video snippet including title, description and tags
        VideoSnippet snippet = new VideoSnippet();
        snippet.setTitle(title);
        snippet.setDescription(description);
        snippet.setTags(tags);
        return snippet;
    }

    /**
     * Joins the values under keys "3", "4", "5" and "12" in that order, each followed by a space,
     * so the result always ends with a space. A null value appears as the text null, for example
     * "null " in place of a missing entry.
     */
    private String getTitle() {
        Map<String, String> titleMap = RecordValueDao
                .retrieveTitleRecordValueHashMap(vehicle.getId());
        String year = titleMap.get("3") + " ";
        String make = titleMap.get("4") + " ";
        String model = titleMap.get("5") + " ";
        String series = titleMap.get("12") + " ";
        return year + make + model + series;
    }

    private List<String> getTagList(Activity activity) {
        List<RecordValue> recValList = Database.findBy(RecordValue.class, "record_id", vehicle.getId());
        List<String> tags = new ArrayList<>();
        // Only values whose field order is one of these numbers become tags, and the list copy
        // exists only for contains. Tags follow the order of recValList from the query, not this
        // array's order, and several values sharing a matching field order each add a tag.
        int[] fieldOrderArray = {4, 5, 10, 9, 6, 12, 7, 8, 3};
        List<Integer> intList = new ArrayList<>();
        for (int i = 0; i < fieldOrderArray.length; i++) {
            intList.add(fieldOrderArray[i]);
        }
        for (RecordValue recVal : recValList) {
            int fieldOrder = recVal.record_field.field_order;
            if (intList.contains(fieldOrder)) {

                tags.add(recVal.record_value);
            }
        }
        // Dealer name and app name always end the list, even when no field matched and the list
        // was empty.
        tags.add(vehicle.getDealerName());
        tags.add(AppUtil.getAppName(activity));

        return tags;
    }

    /**
     * Get a video description and append hyperlink with the unique
     * inspection key
     */
    private String getDescription(Activity activity) {
        // This map is fetched separately from the one in getTitle, so the two can be read at
        // different moments.
        Map<String, String> titleMap = RecordValueDao
                .retrieveTitleRecordValueHashMap(vehicle.getId());

        // Unlike getTitle, this adds the value under "8" and separates the five values with single
        // spaces and no trailing one. %s writes null for a missing value.
        String title = String.format("%s %s %s %s %s", titleMap.get("3"), titleMap.get("4"),
                titleMap.get("5"), titleMap.get("12"), titleMap.get("8"));

        String url = CdemoUtility.getReportURLString(vehicle.getInspectionId(), activity);
        String cdemoLabel = String.format("This video is recorded and uploaded by %s.\nDetailed vehicle info with more photo(s) is available at %s", activity.getString(R.string.app_name) , url);

        // Example: with title text T, values A, B and C under "7", "10" and "9", and label L, the
        // result reads "This is a T with A transmission B color and C interior color. L".
        String description = String.format("This is a %s with %s transmission %s color and %s interior color. "
                        + "%s",
                title, titleMap.get("7"), titleMap.get("10"), titleMap.get("9"), cdemoLabel);
        return description;
    }
}
