/*
 * A small working stand-in for the Google services that the app's video upload calls and that these
 * hosts cannot reach: the OAuth2 authorization page (the signed-in user consents at once), the token
 * endpoint (authorization code and refresh token grants) and YouTube's resumable video upload. It
 * issues codes and tokens and checks them when they come back, and keeps the uploaded videos with
 * their metadata in memory. It listens on 127.0.0.1 only.
 * Route, a Robolectric shadow of the Google HTTP library's java.net transport, sends the app's calls
 * to accounts.google.com and www.googleapis.com here; a test that uses it names it in
 * @Config(shadows) and the package com.google.api.client.http.javanet in instrumentedPackages.
 */
package google;

import com.google.api.client.http.LowLevelHttpRequest;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.util.reflector.Reflector.reflector;

public class GoogleServer {

    private static volatile int routedPort;

    private final HttpServer http;
    private final Map<String, String> codes = new HashMap<>();          // authorization code -> client id
    private final Map<String, String> refreshTokens = new HashMap<>();  // refresh token -> client id
    private final Set<String> accessTokens = new HashSet<>();
    private final Map<String, JsonObject> uploads = new HashMap<>();    // upload id -> video metadata
    private final Map<String, ByteArrayOutputStream> received = new HashMap<>();
    private final Map<String, JsonObject> videos = new HashMap<>();     // video id -> video resource
    private final Map<String, byte[]> contents = new HashMap<>();       // video id -> bytes
    private int last;

    private GoogleServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", x -> {
            try {
                handle(x);
            } catch (RuntimeException e) {
                send(x, 500, "text/plain", e.toString());
            }
        });
        http.start();
        routedPort = http.getAddress().getPort();
    }

    /** Starts on a free port and becomes the target of Route. */
    public static GoogleServer start() {
        try {
            return new GoogleServer();
        } catch (IOException e) {
            throw new IllegalStateException("Google stand-in cannot start: " + e, e);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** An uploaded video's resource (snippet, status, id), or null. */
    public synchronized JsonObject video(String id) {
        return videos.get(id);
    }

    /** The bytes of an uploaded video, or null. */
    public synchronized byte[] content(String id) {
        return contents.get(id);
    }

    private synchronized void handle(HttpExchange x) throws IOException {
        Map<String, String> q = form(x.getRequestURI().getRawQuery());
        byte[] body = read(x);
        switch (x.getRequestURI().getPath()) {
            case "/o/oauth2/auth": {
                String code = "code" + (++last);
                codes.put(code, q.get("client_id"));
                String back = q.get("redirect_uri");
                x.getResponseHeaders().add("Location", back + (URI.create(back).getRawPath().isEmpty() ? "/" : "") + "?code=" + code);
                send(x, 302, "text/plain", "");
                return;
            }
            case "/o/oauth2/token":
                token(x, form(new String(body, UTF_8)));
                return;
            case "/upload/youtube/v3/videos":
                upload(x, q, body);
                return;
            default:
                send(x, 404, "text/plain", "Not found");
        }
    }

    private void token(HttpExchange x, Map<String, String> f) throws IOException {
        String client = f.get("client_id");
        String refresh = null;
        // Google's token endpoint also requires client_secret and redirect_uri, but neither is
        // checked here. The code is removed on its first exchange, so a second exchange of the
        // same code gets invalid_grant.
        if ("authorization_code".equals(f.get("grant_type")) && client != null && client.equals(codes.remove(f.get("code")))) {
            refresh = "refresh" + (++last);
            refreshTokens.put(refresh, client);
        } else if (!"refresh_token".equals(f.get("grant_type")) || client == null || !client.equals(refreshTokens.get(f.get("refresh_token")))) {
            send(x, 400, "application/json", "{\"error\":\"invalid_grant\"}");
            return;
        }
        String access = "access" + (++last);
        // Access tokens never expire here, whatever expires_in says, and none is ever revoked
        // while the server runs.
        accessTokens.add(access);
        JsonObject o = new JsonObject();
        o.addProperty("access_token", access);
        o.addProperty("token_type", "Bearer");
        o.addProperty("expires_in", 3600);
        if (refresh != null) o.addProperty("refresh_token", refresh);
        send(x, 200, "application/json", o.toString());
    }

    private void upload(HttpExchange x, Map<String, String> q, byte[] body) throws IOException {
        String auth = x.getRequestHeaders().getFirst("Authorization");
        String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : q.get("oauth_token");
        if (!accessTokens.contains(token)) {
            send(x, 401, "application/json", "{\"error\":{\"code\":401,\"message\":\"Invalid Credentials\"}}");
            return;
        }
        String id = q.get("upload_id");
        if ("POST".equals(x.getRequestMethod()) && "resumable".equals(q.get("uploadType"))) {
            id = "upload" + (++last);
            uploads.put(id, JsonParser.parseString(new String(body, UTF_8)).getAsJsonObject());
            received.put(id, new ByteArrayOutputStream());
            // Google gives an https session URL, but this one is plain http on the Host the client
            // used, so the following PUTs come straight back to this server.
            x.getResponseHeaders().add("Location", "http://" + x.getRequestHeaders().getFirst("Host")
                    + "/upload/youtube/v3/videos?uploadType=resumable&upload_id=" + id);
            send(x, 200, "text/plain", "");
        } else if ("PUT".equals(x.getRequestMethod()) && uploads.containsKey(id)) {
            ByteArrayOutputStream bytes = received.get(id);
            bytes.write(body);
            String range = String.valueOf(x.getRequestHeaders().getFirst("Content-Range"));
            String total = range.substring(range.lastIndexOf('/') + 1);
            if (total.equals("*") || Long.parseLong(total) > bytes.size()) {
                x.getResponseHeaders().add("Range", "bytes=0-" + (bytes.size() - 1));
                send(x, 308, "text/plain", "");
                return;
            }
            JsonObject video = uploads.remove(id);
            video.addProperty("kind", "youtube#video");
            // The id comes from the bytes, so uploading the same file twice gives the same id and
            // replaces the kept video, unlike YouTube, which gives each upload its own id. The
            // resource returned is only the sent metadata with kind and id added.
            video.addProperty("id", videoId(bytes.toByteArray()));
            videos.put(video.get("id").getAsString(), video);
            contents.put(video.get("id").getAsString(), bytes.toByteArray());
            send(x, 200, "application/json", video.toString());
        } else {
            send(x, 400, "application/json", "{\"error\":{\"code\":400,\"message\":\"Bad upload\"}}");
        }
    }

    /** Eleven URL-safe characters of the content's SHA-1. */
    private static String videoId(byte[] content) {
        try {
            return Base64.getUrlEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(content)).substring(0, 11);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] read(HttpExchange x) throws IOException {
        InputStream in = x.getRequestBody();
        if ("gzip".equalsIgnoreCase(x.getRequestHeaders().getFirst("Content-Encoding"))) in = new GZIPInputStream(in);
        return in.readAllBytes();
    }

    private static Map<String, String> form(String form) {
        Map<String, String> into = new HashMap<>();
        for (String pair : form == null ? new String[0] : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) into.put(URLDecoder.decode(pair.substring(0, eq), UTF_8), URLDecoder.decode(pair.substring(eq + 1), UTF_8));
        }
        return into;
    }

    private static void send(HttpExchange x, int status, String type, String body) throws IOException {
        byte[] b = body.getBytes(UTF_8);
        x.getResponseHeaders().add("Content-Type", type);
        x.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(b);
        }
    }

    /** Sends requests for Google's hosts to the running stand-in. */
    @Implements(NetHttpTransport.class)
    public static class Route {
        @RealObject
        private NetHttpTransport real;

        @Implementation
        protected LowLevelHttpRequest buildRequest(String method, String url) throws IOException {
            // Routed calls go to localhost over plain http without TLS, and every other URL passes
            // through unchanged.
            String local = url.replaceFirst("^https://(accounts\\.google\\.com|www\\.googleapis\\.com)/", "http://localhost:" + routedPort + "/");
            return reflector(Transport.class, real).buildRequest(method, local);
        }
    }

    @ForType(NetHttpTransport.class)
    interface Transport {
        @Direct
        LowLevelHttpRequest buildRequest(String method, String url) throws IOException;
    }
}
