package com.bramerix.mobileinspect.app.mi.ytd;

import android.app.Activity;
import android.content.Context;

import com.bramerix.mobileinspect.app.mi.database.model.Record;
import com.bramerix.mobileinspect.app.mi.ytd.model.YtdVideo;
import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.json.jackson.JacksonFactory;
import com.google.api.services.youtube.YouTube;

import java.io.File;
import java.io.IOException;

/**
 * Builds a YouTube Data API client from Android HTTP transport, Jackson JSON and the given OAuth2
 * credential, using the app's package name as application name. buildUploadVideoCommand turns a
 * video file and a Record into YtdVideo metadata and media content. It returns an unexecuted
 * insert request; the caller must execute it.
 */
public class YouTubeService {

	/**
	 * Resource parts named in the insert request, sent as one comma-separated string.
	 */
	private static final String part = "snippet,statistics,status";
    private YouTube youTube;

    public YouTubeService(Credential credential, Context context)
    {
        this.youTube = new YouTube.Builder(AndroidHttp.newCompatibleTransport(),
                new JacksonFactory(), credential)
                .setApplicationName(context.getPackageName())
                .build();
    }

    public YouTube.Videos.Insert buildUploadVideoCommand(File video,
                                                         Record vehicle,
                                                         Activity activity) throws IOException
    {
    	// create(activity) must run before the metadata and media content are read for the
    	// request.
    	YtdVideo ytdVideo = new YtdVideo(video, vehicle).create(activity);
        return this.youTube.videos().insert(part, ytdVideo.getMetadata(), ytdVideo.getMediaContent());
    }
}
