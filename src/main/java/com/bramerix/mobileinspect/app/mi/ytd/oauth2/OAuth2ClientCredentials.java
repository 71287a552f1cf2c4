/*
 * Holds a single scope, the upload constant from the YouTube API client library, as a one-element
 * array.
 */
package com.bramerix.mobileinspect.app.mi.ytd.oauth2;

import com.google.api.services.youtube.YouTubeScopes;

/**
 * The OAuth2 scopes asked for when the user grants video uploads.
 */
public class OAuth2ClientCredentials {

    public static final String[] SCOPES = {YouTubeScopes.YOUTUBE_UPLOAD};
}
