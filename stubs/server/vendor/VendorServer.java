/*
 * A small working replacement of the app's vendor server, for tests and the README's start command.
 * It starts from vendor-data.json (users, agreement, dealers, categories, inspection types with their
 * stages and questions, a VIN table, data feeds, records), keeps in memory what it is sent (accounts,
 * records, answers, photos, agreements, listing flags) and answers each call of the app in the JSON,
 * plist or page form that its caller reads. It listens on 127.0.0.1 only.
 * It is also a plain stand-in of the SSO sign-in service, which is not rebuilt: client credentials,
 * an authorize page where the data's "ssoUser" consents at once, the token endpoint and the token
 * exchange that answers that user. Codes and tokens are issued and checked. Route sends the app's
 * calls to the vendor's hosts here.
 * Each photo that its starting records name is held as a plain grey placeholder JPEG.
 * It runs on a plain ServerSocket: com.sun.net.httpserver answers "404 No context" to the request
 * paths "//mobilerequest.do" that the app sends.
 */
package vendor;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class VendorServer {

    private static final String VIN_CHARS = "0123456789ABCDEFGH.JKLMN.P.R.STUVWXYZ";
    private static final int[] VIN_WEIGHTS = {8, 7, 6, 5, 4, 3, 2, 10, 0, 9, 8, 7, 6, 5, 4, 3, 2};
    private static final String YEAR_CODES = "ABCDEFGHJKLMNPRSTVWXY123456789";

    private final ServerSocket socket;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "vendor-server");
        t.setDaemon(true);
        return t;
    });
    private final JsonObject data;
    private final JsonObject users;
    private final Set<String> agreed = new HashSet<>();
    private final Map<String, String> issued = new HashMap<>();         // inspection id -> operator
    private final Map<String, JsonObject> records = new LinkedHashMap<>(); // inspection id -> vehicle
    private final Map<String, JsonArray> answers = new HashMap<>();     // inspection id -> answers
    private final Map<String, byte[]> photos = new HashMap<>();         // "id/photo name" -> jpeg
    private final Map<String, String> clients = new HashMap<>();        // SSO client id -> secret
    private final Map<String, String[]> codes = new HashMap<>();        // SSO code -> client id, user
    private final Map<String, String> tokens = new HashMap<>();         // SSO access token -> user
    private final Set<String> ssoUsers = new HashSet<>();               // users who exchanged a token
    private long lastId;

    private VendorServer(int port) throws IOException {
        data = JsonParser.parseReader(openData()).getAsJsonObject();
        users = data.getAsJsonObject("users");
        for (JsonElement u : data.getAsJsonObject("agreement").getAsJsonArray("agreed")) agreed.add(u.getAsString());
        for (JsonElement e : data.getAsJsonArray("records")) {
            JsonObject rec = e.getAsJsonObject().deepCopy();
            String id = str(rec, "inspectionId");
            JsonArray given = (JsonArray) rec.remove("answers");
            issued.put(id, str(rec, "createBy"));
            store(id, rec);
            for (JsonElement a : given) {
                String photo = str(a.getAsJsonObject(), "photoName");
                if (photo != null) photos.put(id + "/" + photo, placeholderPhoto());
            }
            answers.put(id, normalizeAnswers(id, given));
        }
        socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        pool.execute(() -> {
            while (!socket.isClosed()) {
                try {
                    Socket client = socket.accept();
                    pool.execute(() -> serve(client));
                } catch (IOException closedByStop) {
                }
            }
        });
    }

    /** Starts a server on 127.0.0.1 at the port, or at a free port when port is 0. */
    public static VendorServer start(int port) {
        try {
            return new VendorServer(port);
        } catch (IOException e) {
            throw new IllegalStateException("vendor server cannot start: " + e, e);
        }
    }

    public int port() {
        return socket.getLocalPort();
    }

    public void stop() {
        pool.shutdownNow();
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    public static void main(String[] args) throws InterruptedException {
        VendorServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Vendor server listening on 127.0.0.1:" + server.port());
        Thread.currentThread().join();
    }

    /** A plain grey JPEG that stands in for each photo the starting data names. */
    private static byte[] placeholderPhoto() throws IOException {
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.GRAY);
        g.fillRect(0, 0, 64, 48);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", jpeg);
        return jpeg.toByteArray();
    }

    private static Reader openData() throws IOException {
        InputStream in = VendorServer.class.getResourceAsStream("/vendor-data.json");
        if (in == null) in = Files.newInputStream(Paths.get("stubs/server/vendor-data.json"));
        return new InputStreamReader(in, UTF_8);
    }

    // ---- HTTP ----

    private static class Req {
        String path, host;
        byte[] body;
        final Map<String, String> params = new HashMap<>();
        final Map<String, byte[]> files = new HashMap<>();

        String p(String name) {
            return params.get(name);
        }

        int num(String name, int fallback) {
            try {
                return Integer.parseInt(params.get(name).trim());
            } catch (RuntimeException e) {
                return fallback;
            }
        }
    }

    private static class Res {
        int status;
        String type, cookie, location;
        byte[] body;

        Res(int status, String type, Object body) {
            this.status = status;
            this.type = type;
            this.body = body instanceof byte[] ? (byte[]) body : body.toString().getBytes(UTF_8);
        }
    }

    private void serve(Socket client) {
        try (Socket s = client; InputStream in = new BufferedInputStream(s.getInputStream());
             OutputStream out = s.getOutputStream()) {
            String line = readLine(in);
            if (line == null || line.isEmpty()) return;
            String target = line.split(" ")[1];
            Map<String, String> headers = new HashMap<>();
            for (String h = readLine(in); h != null && !h.isEmpty(); h = readLine(in)) {
                int c = h.indexOf(':');
                headers.put(h.substring(0, c).trim().toLowerCase(), h.substring(c + 1).trim());
            }
            Req q = new Req();
            q.host = headers.getOrDefault("host", "127.0.0.1:" + port());
            q.body = readBody(in, headers);
            int mark = target.indexOf('?');
            q.path = (mark < 0 ? target : target.substring(0, mark)).replaceAll("/+", "/");
            if (mark >= 0) parseForm(target.substring(mark + 1), q.params);
            String type = headers.getOrDefault("content-type", "");
            if (type.startsWith("application/x-www-form-urlencoded")) parseForm(new String(q.body, ISO_8859_1), q.params);
            if (type.startsWith("multipart/")) parseMultipart(type, q);
            Res r;
            try {
                synchronized (this) {
                    r = handle(q);
                }
            } catch (RuntimeException e) {
                r = new Res(500, "text/plain", e.toString());
            }
            // Every status other than 200 is sent with the reason phrase Error, as in "HTTP/1.1
            // 302 Error", and each connection closes after one answer with no keep-alive, unlike a
            // full HTTP/1.1 server; clients act on the status code and Content-Length.
            StringBuilder head = new StringBuilder("HTTP/1.1 ").append(r.status).append(r.status == 200 ? " OK" : " Error")
                    .append("\r\nContent-Type: ").append(r.type).append("\r\nContent-Length: ").append(r.body.length)
                    .append("\r\nConnection: close\r\n");
            if (r.cookie != null) head.append("Set-Cookie: ").append(r.cookie).append("\r\n");
            if (r.location != null) head.append("Location: ").append(r.location).append("\r\n");
            out.write(head.append("\r\n").toString().getBytes(ISO_8859_1));
            out.write(r.body);
            out.flush();
        } catch (IOException | RuntimeException e) {
            // the client went away
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') b.write(c);
        if (c == -1 && b.size() == 0) return null;
        return b.toString(ISO_8859_1).replace("\r", "");
    }

    private static byte[] readBody(InputStream in, Map<String, String> headers) throws IOException {
        if (headers.containsKey("content-length")) return in.readNBytes(Integer.parseInt(headers.get("content-length")));
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        if ("chunked".equalsIgnoreCase(headers.get("transfer-encoding"))) {
            // Chunk extensions after ';' are dropped, and only one line is read after the
            // zero-size chunk, so a chunked body followed by trailer fields is not read the way
            // HTTP/1.1 allows.
            for (int size; (size = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) > 0; readLine(in)) {
                b.write(in.readNBytes(size));
            }
            readLine(in);
        }
        return b.toByteArray();
    }

    private static void parseForm(String form, Map<String, String> into) {
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                into.put(URLDecoder.decode(key, UTF_8), URLDecoder.decode(value, UTF_8));
            } catch (IllegalArgumentException e) {
                into.put(key, value);  // the app puts some values into the URL unencoded
            }
        }
    }

    private static void parseMultipart(String type, Req q) {
        String boundary = "--" + type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
        Pattern name = Pattern.compile("name=\"([^\"]*)\"");
        // Decoding as ISO-8859-1 maps each byte to one char, so getBytes(ISO_8859_1) gives a file
        // part's exact bytes back. Unlike a full multipart parser, this ignores a part's own
        // Content-Type and Content-Transfer-Encoding, reads text fields as UTF-8, and treats a
        // part as a file only when its headers hold filename=.
        for (String part : new String(q.body, ISO_8859_1).split(Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) continue;
            String head = part.substring(0, split);
            String value = part.substring(split + 4);
            if (value.endsWith("\r\n")) value = value.substring(0, value.length() - 2);
            Matcher m = name.matcher(head);
            if (!m.find()) continue;
            if (head.contains("filename=")) q.files.put(m.group(1), value.getBytes(ISO_8859_1));
            else q.params.put(m.group(1), new String(value.getBytes(ISO_8859_1), UTF_8));
        }
    }

    private Res handle(Req q) {
        switch (q.path) {
            case "/mobilerequest.do":
                return mobileRequest(q);
            case "/tabletRequest":
                return tabletRequest(q);
            case "/channelSettingEdit.do":
                return channelSetting(q);
            case "/oauth/authorize":
                return authorize(q);
            case "/oauth/token":
                return token(q);
            case "/inspectionReport.do":
                return report(q.p("inspectionId"));
            case "/agreement.html":
                return new Res(200, "text/html; charset=utf-8", "<html><body><h3>User agreement "
                        + agreement().get("version_id") + "</h3><p>" + esc(str(agreement(), "text")) + "</p></body></html>");
            default:
                byte[] jpeg = q.path.startsWith("/photos/") ? photos.get(URLDecoder.decode(q.path.substring(8), UTF_8)) : null;
                return jpeg != null ? new Res(200, "image/jpeg", jpeg) : new Res(404, "text/plain", "Not found: " + q.path);
        }
    }

    private Res mobileRequest(Req q) {
        String method = String.valueOf(q.p("method"));
        switch (method) {
            case "handleLogin": return login(q);
            case "getCategoriesForUser": return json(categoryTree(0, 1));
            case "getInspectionTypes": return json(inspectionTypes(q.num("cat_id", -1)));
            case "getPreWorkflow": return preWorkflow(q);
            case "getStoreList": return json(dealers(q.p("searchTerm")));
            case "getDataFeeds": return json(feeds(q.p("operator_id"), q.p("searchTerm")));
            case "getMiStuff": return json(search(q));
            case "retriveRecordAnswers": return recordAnswers(q.p("inspection_id"));
            case "retriveWorkflowById": return plist(workflow(q.num("workflow_id", -1)));
            case "getWorkflowForPushToVinStock":
            case "submitNewRecordFromExistingRecordV2": return pushRecord(q, JsonParser.parseString(q.p("json")).getAsJsonObject());
            case "submitPreworkflowData":
            case "submitNewDynamicFieldsRecordFromExistingRecord": return pushRecord(q, fromDynamic(q.p("json")));
            case "submitRecordAnswers": return submitAnswers(q.p("json"));
            case "uploadPhoto": return uploadPhoto(q);
            case "ackServerUploadDone": return ackUpload(q.p("json"));
            case "checkPendingAgreement": return json(pendingAgreement(q.p("username"), q.host, true));
            case "handleAgreementAgreed": return agree(q.p("username"), q.num("user_agreement_id", -1));
            case "retrieveClientCredentials": return clientCredentials(q);
            case "exchangeToken": return exchange(q, tokens.get(String.valueOf(q.p("token"))));
            case "exchangeExpiredToken": return exchange(q, ssoUsers.contains(q.p("username")) ? q.p("username") : null);
            default:
                Res unknown = json(obj("error", 1, "message", "Unknown method " + method));
                unknown.status = 404;
                return unknown;
        }
    }

    private Res tabletRequest(Req q) {
        String xml = q.p("XML") != null ? q.p("XML") : new String(q.body, UTF_8);
        String opcode = String.valueOf(tag(xml, "opcode"));
        switch (opcode) {
            case "decodeVin": return plist(decodeVin(xml));
            case "createPersonalAccount": return createAccount(xml);
            case "youtubeUrl_op": return youtubeUrl(xml);
            case "retrieve_ir": return plist(initialRefresh());
            default: return plistStatus(400, obj("success", false, "message", "Unknown opcode " + opcode));
        }
    }

    // ---- users, agreement, accounts ----

    private Res login(Req q) {
        String name = q.p("username");
        JsonObject user = name == null || !users.has(name) ? null : users.getAsJsonObject(name);
        if (user == null || !str(user, "password").equals(q.p("password"))) {
            return json(obj("success", false, "message", "Invalid user name or password"));
        }
        return json(userAnswer(name, q.host));
    }

    /** The signed-in user as the sign-in services read it. */
    private JsonObject userAnswer(String name, String host) {
        JsonObject user = users.getAsJsonObject(name);
        JsonObject answer = user.deepCopy();
        answer.remove("password");
        answer.addProperty("success", true);
        answer.addProperty("message", "OK");
        answer.addProperty("username", name);
        JsonObject dealer = dealer(num(user, "dealer_id", 0));
        if (dealer != null) {
            answer.add("dealerName", dealer.get("party_name"));
            answer.add("listing_defaults_flag", dealer.get("listing_defaults_flag"));
        }
        answer.add("cdemoProperties", data.get("properties"));
        if (!agreed.contains(name)) answer.add("pendingAgreement", pendingAgreement(name, host, false));
        return answer;
    }

    // ---- SSO sign-in service stand-in ----

    /** A new OAuth2 client for the app, with the authorize and token URLs on the host it asked. */
    private Res clientCredentials(Req q) {
        String id = UUID.randomUUID().toString();
        // Each call registers a new random client id and secret that are held only in memory, so a
        // client from an earlier run of this server is unknown here and its codes are refused.
        clients.put(id, UUID.randomUUID().toString());
        return json(obj("message", "OK", "client_id", id, "client_secret", clients.get(id),
                "authorize_url", "http://" + q.host + "/oauth/authorize", "access_token_url", "http://" + q.host + "/oauth/token"));
    }

    /** The SSO user consents at once: back to the redirect URI with a code for a known client, an error for another. */
    private Res authorize(Req q) {
        Res r = new Res(302, "text/plain", "");
        // OAuth 2.0 says an invalid client id must not be redirected, but here an unknown or
        // missing client is still sent back with error=unauthorized_client. The redirect_uri is
        // not checked against any registration, and a state parameter is not returned.
        r.location = q.p("redirect_uri") + "?error=unauthorized_client";
        if (clients.containsKey(q.p("client_id"))) {
            String code = UUID.randomUUID().toString();
            codes.put(code, new String[]{q.p("client_id"), str(data, "ssoUser")});
            r.location = q.p("redirect_uri") + "?code=" + code;
        }
        return r;
    }

    /** Code to access token, for the client the code was issued to, with its secret. */
    private Res token(Req q) {
        // Unlike an OAuth 2.0 token endpoint, grant_type and redirect_uri are not read: a live
        // code, the client id it was issued to and that client's secret are enough to get a token.
        // The code is removed before the check, so a failed try still uses it up.
        String[] granted = codes.remove(String.valueOf(q.p("code")));
        if (granted == null || !granted[0].equals(q.p("client_id")) || !clients.get(granted[0]).equals(q.p("client_secret"))) {
            Res refused = json(obj("error", "invalid_grant"));
            refused.status = 400;
            return refused;
        }
        // The token is kept with no expiry and no refresh token is issued, so it stays valid for
        // as long as the server runs, even though expires_in says 3600 seconds.
        String token = UUID.randomUUID().toString();
        tokens.put(token, granted[1]);
        return json(obj("access_token", token, "token_type", "bearer", "expires_in", 3600));
    }

    /** The user of an access token (or of an expired one, by name) as the token exchange answers it. */
    private Res exchange(Req q, String name) {
        if (name == null || !users.has(name)) return json(obj("success", false, "message", "Invalid or expired token"));
        ssoUsers.add(name);
        JsonObject answer = userAnswer(name, q.host);
        answer.addProperty("photoMandatory", answer.get("photoMandatory").getAsBoolean() ? 1 : 0);
        answer.addProperty("expire_duration", 3600);
        return json(answer);
    }

    private JsonObject agreement() {
        return data.getAsJsonObject("agreement");
    }

    private JsonObject pendingAgreement(String user, String host, boolean check) {
        if (check && (user == null || !users.has(user) || agreed.contains(user))) {
            return obj("id", 0, "version_id", 0, "file_s3_url", "");
        }
        return obj("id", agreement().get("id"), "version_id", agreement().get("version_id"),
                "file_s3_url", "http://" + host + "/agreement.html?id=" + agreement().get("id"));
    }

    private Res agree(String user, int agreementId) {
        if (user == null || !users.has(user) || agreementId != num(agreement(), "id", 0)) {
            return json(obj("error", 1, "message", "No such agreement for this user"));
        }
        agreed.add(user);
        return json(obj("error", 0, "message", "OK"));
    }

    private Res createAccount(String xml) {
        String name = tag(xml, "uname");
        String password = tag(xml, "passwd");
        if (name == null || name.trim().isEmpty() || password == null || password.isEmpty()) {
            return plistStatus(400, obj("success", false, "message", "User name and password are required"));
        }
        if (users.has(name)) return plistStatus(409, obj("success", false, "message", "User name " + name + " is taken"));
        users.add(name, obj("password", password, "firstName", tag(xml, "fn"), "lastName", tag(xml, "ln"),
                "email", tag(xml, "email"), "country", tag(xml, "country"), "role", "Inspector", "company_id", 0,
                "companyName", "Personal", "dealer_id", 0, "photoMandatory", false, "photoQuality", 0.75));
        return plist(obj("success", true, "message", "Account created"));
    }

    // ---- categories, types, workflows, dealers, feeds ----

    private JsonArray categoryTree(int parent, int level) {
        JsonArray tree = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("categories")) {
            JsonObject c = e.getAsJsonObject();
            if (num(c, "parentCatId", 0) != parent) continue;
            JsonObject node = c.deepCopy();
            node.add("id", c.get("catId"));
            node.addProperty("level", level);
            JsonArray children = categoryTree(num(c, "catId", 0), level + 1);
            if (children.size() > 0) node.add("children", children);
            tree.add(node);
        }
        return tree;
    }

    /** The entry of a list in the data whose key holds the id, or null. */
    private JsonObject find(String list, String key, int id) {
        for (JsonElement e : data.getAsJsonArray(list)) {
            if (num(e.getAsJsonObject(), key, -1) == id) return e.getAsJsonObject();
        }
        return null;
    }

    private String categoryName(int catId) {
        JsonObject c = find("categories", "catId", catId);
        return c == null ? null : str(c, "description");
    }

    private JsonObject type(int typeId) {
        return find("inspectionTypes", "id", typeId);
    }

    private JsonArray inspectionTypes(int catId) {
        JsonArray list = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("inspectionTypes")) {
            JsonObject t = e.getAsJsonObject();
            if (t.getAsJsonArray("catIds").contains(new JsonPrimitive(catId))) {
                list.add(obj("id", t.get("id"), "typeCode", t.get("typeCode"), "description", t.get("description")));
            }
        }
        return list;
    }

    /** The pre-workflow of an inspection type, under a new inspection id. */
    private Res preWorkflow(Req q) {
        int typeId = q.num("inspection_type_id", -1);
        JsonObject t = type(typeId);
        if (t == null) return json(obj("error", 1, "message", "Unknown inspection type " + typeId));
        JsonArray screens = new JsonArray();
        for (int order = 1; screens.size() == order - 1; order++) {  // a field's "screen" (1 when absent) places it
            JsonObject screen = obj("id", typeId, "pre_workflow_id", typeId, "screen_title", t.get("description"), "screen_order", order,
                    "screen_identifier", obj("id", typeId, "identifier", t.has("fields") ? "PushToDynamicScreen" : "PushToVinStock"));
            JsonArray fields = new JsonArray();
            for (JsonElement f : t.has("fields") ? t.getAsJsonArray("fields") : new JsonArray()) {
                if (num(f.getAsJsonObject(), "screen", 1) != order) continue;
                JsonObject field = f.getAsJsonObject().deepCopy();
                field.addProperty("pre_workflow_screen_id", typeId);
                field.addProperty("field_order", fields.size() + 1);
                fields.add(field);
            }
            if (fields.size() > 0) screen.add("dynamicScreenFields", fields);
            if (fields.size() > 0 || (order == 1 && !t.has("fields"))) screens.add(screen);
        }
        return json(obj("inspection_id", newInspection(q.p("operator_id")), "id", typeId, "description", t.get("description"),
                "preWorkflowScreens", screens));
    }

    /** The stages of an inspection type as the app's plist reads them: so, qo, evaId and defaults filled in. */
    private JsonArray workflow(int typeId) {
        JsonArray stages = new JsonArray();
        JsonObject t = type(typeId);
        if (t == null) return stages;
        for (JsonElement key : t.getAsJsonArray("stages")) {
            JsonObject s = data.getAsJsonObject("stages").getAsJsonObject(key.getAsString());
            stages.add(obj("sid", s.get("sid"), "sn", s.get("sn"), "so", stages.size() + 1,
                    "questions", questions(s.getAsJsonArray("questions"))));
        }
        return stages;
    }

    private static JsonArray questions(JsonArray given) {
        JsonArray list = new JsonArray();
        for (JsonElement e : given) {
            JsonObject q = e.getAsJsonObject().deepCopy();
            q.addProperty("qo", list.size() + 1);
            if (!q.has("format")) q.addProperty("format", 4);
            if (!q.has("sl")) q.add("sl", q.get("text"));
            if (!q.has("pp")) q.addProperty("pp", false);
            JsonObject eval = q.getAsJsonObject("evaluation");
            q.addProperty("evaId", eval == null ? 0 : num(eval, "id", 0));
            if (eval != null && !eval.has("pp")) eval.addProperty("pp", false);
            if (q.has("sq")) q.add("sq", questions(q.getAsJsonArray("sq")));
            list.add(q);
        }
        return list;
    }

    /** Finds a question by id in the stages, with the stage it is in as "_stage". */
    private JsonObject question(int qid) {
        for (Map.Entry<String, JsonElement> s : data.getAsJsonObject("stages").entrySet()) {
            JsonObject found = findQuestion(s.getValue().getAsJsonObject().getAsJsonArray("questions"), qid);
            if (found != null) {
                found = found.deepCopy();
                found.add("_stage", s.getValue());
                return found;
            }
        }
        return null;
    }

    private static JsonObject findQuestion(JsonArray list, int qid) {
        for (JsonElement e : list) {
            JsonObject q = e.getAsJsonObject();
            if (num(q, "qid", -1) == qid) return q;
            JsonObject sub = q.has("sq") ? findQuestion(q.getAsJsonArray("sq"), qid) : null;
            if (sub != null) return sub;
        }
        return null;
    }

    private JsonObject dealer(int partyId) {
        return find("dealers", "party_id", partyId);
    }

    private JsonArray dealers(String term) {
        JsonArray list = new JsonArray();
        for (JsonElement d : data.getAsJsonArray("dealers")) {
            JsonObject o = d.getAsJsonObject();
            if (matches(term, o, "party_name", "party_code")) list.add(o);
        }
        return list;
    }

    private JsonArray feeds(String operator, String term) {
        JsonArray list = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("feeds")) {
            JsonObject f = e.getAsJsonObject();
            if (!str(f, "operator").equals(operator) || !matches(term, f, "vin", "make", "model", "year", "stockNumber")) continue;
            JsonObject feed = f.deepCopy();
            feed.addProperty("catName", categoryName(num(f, "catId", -1)));
            JsonObject t = type(num(f, "typeId", -1));
            if (t != null) feed.add("typeName", t.get("description"));
            list.add(feed);
        }
        return list;
    }

    private Res channelSetting(Req q) {
        JsonObject dealer = dealer(q.num("clientId", -1));
        if ("edit".equals(q.p("method"))) {
            JsonObject user = q.p("username") != null && users.has(q.p("username")) ? users.getAsJsonObject(q.p("username")) : null;
            JsonObject holder = dealer != null ? dealer : user;
            if (holder == null) return new Res(404, "text/html", "<html><body>Unknown dealer or user</body></html>");
            if (q.p("listing_defaults_flag") != null) holder.addProperty("listing_defaults_flag", q.num("listing_defaults_flag", 0));
            int flag = num(holder, "listing_defaults_flag", 0);
            StringBuilder form = new StringBuilder("<html><body><form method=\"get\" action=\"/channelSettingEdit.do\">");
            for (String k : new String[]{"method", "username", "clientId", "select_channel_id"}) {
                form.append("<input type=\"hidden\" name=\"").append(k).append("\" value=\"").append(esc(q.p(k))).append("\"/>");
            }
            form.append("Listing defaults for ").append(esc(dealer != null ? str(dealer, "party_name") : q.p("username")))
                    .append(": <select name=\"listing_defaults_flag\"><option value=\"0\"").append(flag == 0 ? " selected" : "")
                    .append(">Off</option><option value=\"1\"").append(flag == 1 ? " selected" : "")
                    .append(">On</option></select><input type=\"submit\" value=\"Save\"/></form></body></html>");
            Res r = new Res(200, "text/html; charset=utf-8", form.toString());
            r.cookie = "listing_defaults_flag=" + flag + "; Path=/";
            return r;
        }
        if (dealer == null) return json(obj("success", false, "message", "Unknown dealer " + q.p("clientId")));
        return json(obj("success", true, "message", "OK", "listing_default_flag", dealer.get("listing_defaults_flag")));
    }

    // ---- VIN decode ----

    static boolean validVin(String vin) {
        if (vin == null || vin.length() != 17) return false;
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            int index = VIN_CHARS.indexOf(vin.charAt(i));
            if (index < 0 || vin.charAt(i) == '.') return false;
            sum += (index < 10 ? index : (index - 10) % 9 + 1) * VIN_WEIGHTS[i];
        }
        int check = sum % 11;
        return vin.charAt(8) == (check == 10 ? 'X' : (char) ('0' + check));
    }

    private JsonObject decodeVin(String xml) {
        String vin = String.valueOf(tag(xml, "vin")).trim().toUpperCase();
        String styleId = tag(xml, "styleId");
        JsonObject options = data.getAsJsonObject("options");
        JsonObject r = obj("success", false, "message", "failover", "vin", vin, "inspectionId", newInspection(tag(xml, "operatorId")));
        for (String k : options.keySet()) r.add(k, options.get(k));
        r.add("bodies", data.get("bodies"));
        if (!validVin(vin)) {
            r.addProperty("cause", "Invalid VIN");
            r.addProperty("message", "The VIN " + vin + " is not valid: it needs 17 characters and a correct check digit.");
            return r;
        }
        r.addProperty("year", String.valueOf(1980 + YEAR_CODES.indexOf(vin.charAt(9)) + (Character.isLetter(vin.charAt(6)) ? 30 : 0)));
        JsonObject makes = data.getAsJsonObject("makes");
        if (!makes.has(vin.substring(0, 3))) {
            r.addProperty("cause", "Unknown manufacturer " + vin.substring(0, 3));
            return r;
        }
        r.add("make", makes.get(vin.substring(0, 3)));
        JsonObject model = null;
        for (JsonElement m : data.getAsJsonArray("models")) {
            if (vin.startsWith(str(m.getAsJsonObject(), "key"))) model = m.getAsJsonObject();
        }
        if (model == null) {
            r.addProperty("cause", "Model not found for " + vin);
            return r;
        }
        r.add("model", model.get("model"));
        for (String k : options.keySet()) if (model.has(k)) r.add(k, model.get(k));
        JsonArray bodies = new JsonArray();
        for (JsonElement b : data.getAsJsonArray("bodies")) {
            if (model.getAsJsonArray("bodies").contains(b.getAsJsonObject().get("bodyId"))) bodies.add(b);
        }
        r.add("bodies", bodies);
        JsonArray styles = new JsonArray();
        for (JsonElement s : model.getAsJsonArray("styles")) {
            if (styleId == null || styleId.equals(str(s.getAsJsonObject(), "styleId"))) {
                styles.add(obj("styleId", s.getAsJsonObject().get("styleId"), "styleName", s.getAsJsonObject().get("styleName")));
                r.add("trim", s.getAsJsonObject().get("trim"));
            }
        }
        if (styles.size() == 0) {
            r.addProperty("cause", "Unknown style " + styleId);
            return r;
        }
        if (styles.size() > 1) r.remove("trim");
        r.add("styles", styles);
        r.addProperty("success", true);
        r.addProperty("message", styles.size() == 1 ? "singleStyle" : "multStyle");
        return r;
    }

    private JsonObject initialRefresh() {
        JsonArray makeModels = new JsonArray();
        for (JsonElement m : data.getAsJsonArray("models")) {
            String key = str(m.getAsJsonObject(), "key");
            makeModels.add(str(data.getAsJsonObject("makes"), key.substring(0, 3)) + "|" + str(m.getAsJsonObject(), "model"));
        }
        JsonObject r = data.getAsJsonObject("tires").deepCopy();
        r.addProperty("success", true);
        r.addProperty("message", "OK");
        r.add("makemodelList", makeModels);
        return r;
    }

    // ---- records, answers, photos ----

    private synchronized String newInspection(String operator) {
        long id = Math.max(System.currentTimeMillis(), lastId + 1);
        lastId = id;
        issued.put("MI" + id, operator);
        return "MI" + id;
    }

    /** Converts a submitted pre-workflow record (DynamicRecord) to the vehicle keys kept for records. */
    private static JsonObject fromDynamic(String json) {
        JsonObject d = JsonParser.parseString(json).getAsJsonObject();
        JsonObject v = obj("inspectionId", d.get("inspection_id"), "vehicleCategoryId", d.get("cat_id"),
                "dealerId", d.get("dealer_id"), "inspectionTypeId", d.get("inspection_type_id"), "fields", d.get("fields"));
        for (String k : new String[]{"device_type", "deviceId", "miapp_name", "miapp_os", "miapp_version", "miapp_build"}) {
            v.add(k, d.get(k));
        }
        return v;
    }

    /** Keeps a new record (a copy of the source record's answers and photos for a clone) and answers its workflow. */
    private Res pushRecord(Req q, JsonObject rec) {
        String id = str(rec, "inspectionId");
        if (id == null || !issued.containsKey(id)) return plist(obj("success", false, "message", "Unknown inspection id " + id));
        JsonObject vehicle = store(id, rec);
        if (vehicle == null) return plist(obj("success", false, "message", "Unknown inspection type"));
        String source = q.p("sourceInspectionId");
        if (source != null && answers.containsKey(source)) {
            answers.put(id, answers.get(source).deepCopy());
            for (String key : new ArrayList<>(photos.keySet())) {
                if (key.startsWith(source + "/")) photos.put(id + key.substring(source.length()), photos.get(key));
            }
            if (records.get(source).has("frontPhotoName")) vehicle.add("frontPhotoName", records.get(source).get("frontPhotoName"));
        }
        return plist(workflow(num(vehicle, "structureId", -1)));
    }

    /** Merges the sent record into the kept one and fills in what the server knows. Null for an unknown type. */
    private JsonObject store(String id, JsonObject rec) {
        int typeId = num(rec, "inspectionTypeId", num(rec, "typeId", -1));
        JsonObject t = type(typeId);
        if (t == null) return null;
        JsonObject v = records.computeIfAbsent(id, k -> new JsonObject());
        for (Map.Entry<String, JsonElement> e : rec.entrySet()) v.add(e.getKey(), e.getValue());
        v.addProperty("inspectionId", id);
        v.addProperty("createBy", issued.get(id));
        if (!v.has("createDate")) v.addProperty("createDate", System.currentTimeMillis());
        if (!v.has("is_compete")) v.addProperty("is_compete", 0);
        v.addProperty("structureId", typeId);
        v.addProperty("inspectionTypeId", typeId);
        v.add("inspectionType", t.get("description"));
        int catId = num(rec, "vehicleCategoryId", num(rec, "catId", -1));
        v.addProperty("vehicleCategoryId", catId);
        v.addProperty("vehicleCategory", categoryName(catId));
        JsonObject dealer = dealer(num(v, "dealerId", -1));
        if (dealer != null) v.add("dealerName", dealer.get("party_name"));
        JsonObject body = find("bodies", "bodyId", num(v, "cdemoBodyId", -2));
        if (body != null) v.add("cdemoBodyName", body.get("bodyName"));
        String title = "";
        for (String k : new String[]{"year", "make", "model"}) title += str(v, k) == null ? "" : str(v, k) + " ";
        JsonElement fields = v.get("fields");
        if (title.isEmpty()) {
            boolean named = fields != null && fields.isJsonArray() && fields.getAsJsonArray().size() > 0;
            title = str(t, "description") + (named ? " " + str(fields.getAsJsonArray().get(0).getAsJsonObject(), "value") : "");
        }
        v.addProperty("title", title.trim());
        return v;
    }

    private Res submitAnswers(String json) {
        JsonObject sent = JsonParser.parseString(json).getAsJsonObject();
        JsonObject rec = sent.getAsJsonObject("vehicle");
        String id = rec == null ? null : str(rec, "inspectionId");
        if (id == null || !records.containsKey(id)) return json(obj("error", 1, "message", "Unknown inspection id " + id));
        JsonObject v = records.get(id);
        for (Map.Entry<String, JsonElement> e : rec.entrySet()) {
            if (!v.has(e.getKey()) || !e.getValue().isJsonNull()) v.add(e.getKey(), e.getValue());
        }
        store(id, v.deepCopy());
        answers.put(id, normalizeAnswers(id, sent.getAsJsonArray("answers")));
        return json(obj("error", 0, "message", "OK"));
    }

    /** Answers as the app's Answers rows read them: question text, format and photo state added from what is kept. */
    private JsonArray normalizeAnswers(String id, JsonArray sent) {
        JsonArray list = new JsonArray();
        for (JsonElement e : sent) {
            JsonObject a = e.getAsJsonObject().deepCopy();
            if (a.has("severityDescriptor")) a.add("severity", a.remove("severityDescriptor"));
            JsonObject q = question(num(a, "questionId", -1));
            if (q != null) {
                a.add("questionText", q.get("text"));
                a.addProperty("questionFormatID", num(q, "format", 4));
                if (!a.has("stageText")) a.add("stageText", q.getAsJsonObject("_stage").get("sn"));
            }
            String photo = str(a, "photoName");
            a.addProperty("photoPoint", photo != null ? 1 : 0);
            a.addProperty("photoUploaded", photo != null && photos.containsKey(id + "/" + photo) ? 1 : 0);
            list.add(a);
        }
        return list;
    }

    private Res uploadPhoto(Req q) {
        String id = q.p("inspectionId");
        String name = q.p("pn");
        byte[] jpeg = q.files.get("photo");
        if (id == null || !records.containsKey(id) || name == null || jpeg == null || jpeg.length == 0) {
            return plist(obj("success", false, "message", "Unknown inspection or no photo"));
        }
        photos.put(id + "/" + name, jpeg);
        JsonObject v = records.get(id);
        if (!v.has("frontPhotoName")) v.addProperty("frontPhotoName", name);
        for (JsonElement a : answers.getOrDefault(id, new JsonArray())) {
            if (name.equals(str(a.getAsJsonObject(), "photoName"))) a.getAsJsonObject().addProperty("photoUploaded", 1);
        }
        return plist(obj("success", true, "message", "OK"));
    }

    private Res ackUpload(String json) {
        JsonObject ack = JsonParser.parseString(json).getAsJsonObject();
        JsonObject v = records.get(str(ack, "inspection_id"));
        if (v == null) return json(obj("error", 1, "message", "Unknown inspection id " + str(ack, "inspection_id")));
        boolean finished = ack.has("finished_off_flag") && ack.get("finished_off_flag").getAsBoolean();
        v.addProperty("is_compete", finished ? 1 : 0);
        v.add("record_status_on_device", ack.get("record_status_on_device"));
        for (JsonElement f : data.getAsJsonArray("feeds")) {
            if (finished && num(f.getAsJsonObject(), "id", -1) == num(v, "datafeedId", -2)) f.getAsJsonObject().addProperty("status", "Completed");
        }
        return json(obj("error", 0, "message", "OK"));
    }

    private Res recordAnswers(String id) {
        JsonObject v = id == null ? null : records.get(id);
        if (v == null) return json(obj("message", "No inspection found with id " + id));
        return json(obj("vehicle", v, "answers", answers.getOrDefault(id, new JsonArray())));
    }

    /** The operator's records with the asked status (0 in progress, 1 completed) that hold the search term, one page. */
    private JsonArray search(Req q) {
        List<JsonObject> hits = new ArrayList<>();
        for (JsonObject v : records.values()) {
            if (String.valueOf(q.p("operator_id")).equals(str(v, "createBy")) && num(v, "is_compete", 0) == q.num("statusId", 0)
                    && matches(q.p("searchTerm"), v, "vin", "stockNumber", "year", "make", "model", "title", "dealerName", "inspectionType")) {
                hits.add(v);
            }
        }
        int size = Math.max(1, q.num("page_size", 100));
        int from = Math.min(hits.size(), (Math.max(1, q.num("page", 1)) - 1) * size);
        JsonArray page = new JsonArray();
        for (JsonObject v : hits.subList(from, Math.min(hits.size(), from + size))) page.add(v);
        return page;
    }

    /** The report page of a kept record: its vehicle (or pre-workflow fields), then its answers. */
    private Res report(String id) {
        JsonObject v = id == null ? null : records.get(id);
        if (v == null) return new Res(404, "text/plain", "No inspection found with id " + id);
        StringBuilder page = new StringBuilder("<html><body><h3>").append(esc(str(v, "title"))).append("</h3><table>");
        for (String k : new String[]{"inspectionId", "inspectionType", "vehicleCategory", "dealerName", "vin", "stockNumber",
                "year", "make", "model", "trimLevel", "cdemoBodyName", "extColour", "intColour"}) {
            if (str(v, k) != null) row(page, k, str(v, k));
        }
        JsonElement fields = v.get("fields");
        JsonObject t = type(num(v, "inspectionTypeId", -1));
        for (JsonElement f : fields != null && fields.isJsonArray() ? fields.getAsJsonArray() : new JsonArray()) {
            String name = "Field " + num(f.getAsJsonObject(), "id", -1);
            for (JsonElement tf : t.has("fields") ? t.getAsJsonArray("fields") : new JsonArray()) {
                if (num(tf.getAsJsonObject(), "id", -2) == num(f.getAsJsonObject(), "id", -1)) name = str(tf.getAsJsonObject(), "field_title");
            }
            row(page, name, str(f.getAsJsonObject(), "value"));
        }
        page.append("</table><h4>Answers</h4><table>");
        for (JsonElement a : answers.getOrDefault(id, new JsonArray())) {
            row(page, str(a.getAsJsonObject(), "questionText"), str(a.getAsJsonObject(), "answer"));
        }
        return new Res(200, "text/html; charset=utf-8", page.append("</table></body></html>"));
    }

    private static void row(StringBuilder page, String name, String value) {
        page.append("<tr><th>").append(esc(name)).append("</th><td>").append(esc(value)).append("</td></tr>");
    }

    private Res youtubeUrl(String xml) {
        JsonObject v = records.get(String.valueOf(tag(xml, "inspectionId")));
        if (v == null) return plist(obj("success", false, "message", "Unknown inspection id " + tag(xml, "inspectionId")));
        v.addProperty("video_id", tag(xml, "videoId"));
        v.addProperty("videoUrl", tag(xml, "youtubeUrl"));
        return plist(obj("success", true, "message", "OK"));
    }

    // ---- helpers ----

    private static boolean matches(String term, JsonObject o, String... keys) {
        if (term == null || term.trim().isEmpty()) return true;
        for (String k : keys) {
            if (o.has(k) && !o.get(k).isJsonNull() && o.get(k).getAsString().toLowerCase().contains(term.trim().toLowerCase())) return true;
        }
        return false;
    }

    private static String tag(String xml, String name) {
        Matcher m = Pattern.compile("<" + name + ">(.*?)</" + name + ">", Pattern.DOTALL).matcher(xml);
        return m.find() ? m.group(1) : null;
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    private static int num(JsonObject o, String key, int fallback) {
        try {
            return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsInt() : fallback;
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    static JsonObject obj(Object... pairs) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            Object v = pairs[i + 1];
            o.add((String) pairs[i], v == null ? JsonNull.INSTANCE : v instanceof JsonElement ? (JsonElement) v
                    : v instanceof Boolean ? new JsonPrimitive((Boolean) v) : v instanceof Number ? new JsonPrimitive((Number) v)
                    : new JsonPrimitive(v.toString()));
        }
        return o;
    }

    private static Res json(JsonElement e) {
        return new Res(200, "application/json; charset=utf-8", new GsonBuilder().disableHtmlEscaping().create().toJson(e));
    }

    private static Res plist(JsonElement e) {
        return plistStatus(200, e);
    }

    private static Res plistStatus(int status, JsonElement e) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><plist version=\"1.0\">");
        writePlist(sb, e);
        return new Res(status, "text/xml; charset=utf-8", sb.append("</plist>").toString());
    }

    private static void writePlist(StringBuilder sb, JsonElement e) {
        if (e.isJsonObject()) {
            sb.append("<dict>");
            for (Map.Entry<String, JsonElement> m : e.getAsJsonObject().entrySet()) {
                // The plist format has no null, so members that are JSON null are left out of a
                // dict rather than written.
                if (m.getValue().isJsonNull()) continue;
                sb.append("<key>").append(esc(m.getKey())).append("</key>");
                writePlist(sb, m.getValue());
            }
            sb.append("</dict>");
        } else if (e.isJsonArray()) {
            sb.append("<array>");
            for (JsonElement x : e.getAsJsonArray()) writePlist(sb, x);
            sb.append("</array>");
        } else if (e.getAsJsonPrimitive().isBoolean()) {
            sb.append(e.getAsBoolean() ? "<true/>" : "<false/>");
        } else if (e.getAsJsonPrimitive().isNumber()) {
            String n = e.getAsString();
            // The element is picked from the number's text: 3600 is written as
            // <integer>3600</integer>, while 0.75 is written as <real>0.75</real>.
            String t = n.matches("-?\\d+") ? "integer" : "real";
            sb.append('<').append(t).append('>').append(n).append("</").append(t).append('>');
        } else {
            sb.append("<string>").append(esc(e.getAsString())).append("</string>");
        }
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
