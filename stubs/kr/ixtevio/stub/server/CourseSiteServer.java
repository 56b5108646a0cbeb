/*
 * Stand-in for the course site's server, which cannot be had here (see README, "Stand-ins").
 * It answers what the app sends: play info (infourl), download info (Base64 request and answer),
 * LMS progress reports (kept per site, user and lecture and given back by play info), user
 * authorization (a sign-in service: a plain stand-in that answers success), the DRM server (a licence
 * server: it always refuses) and the media, subtitle and download files of one folder, with Range.
 * It listens on 127.0.0.1 only.
 *
 *   java -cp target/classes:<android-all jar, for org.json> kr.ixtevio.stub.server.CourseSiteServer <port> <folder>
 *
 * A lecture is a file of the folder named <lecture id>.<ext> (e.g. P1.mp4); <lecture id>.smi beside it
 * is its subtitle.
 */
package kr.ixtevio.stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CourseSiteServer {

    public static final String DRM_PATH = "/tomato/drm";

    private final File folder;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    /** site|user|lecture -> last reported play time, study time and progress time (seconds). */
    private final Map<String, String[]> progress = new ConcurrentHashMap<>();

    public CourseSiteServer(int port, File folder) throws IOException {
        this.folder = folder.getCanonicalFile();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/info", this::info);
        server.createContext("/dlinfo", this::downloadInfo);
        server.createContext("/lms", this::lms);
        server.createContext("/auth", ex -> send(ex, 200, "application/json", "{\"code\":\"1\"}"));
        server.createContext(DRM_PATH, ex -> send(ex, 200, "application/json",
                "{\"code\":\"0\",\"message\":\"No licence for this device\"}"));
        server.createContext("/media/", this::file);
        server.createContext("/sub/", this::file);
        server.createContext("/download", this::file);
        server.setExecutor(executor);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getBaseURL() {
        return "http://127.0.0.1:" + getPort();
    }

    public static void main(String[] args) throws IOException {
        CourseSiteServer s = new CourseSiteServer(Integer.parseInt(args[0]), new File(args.length > 1 ? args[1] : "."));
        s.start();
        System.out.println("Course site stand-in at " + s.getBaseURL() + " serving " + s.folder);
    }

    /** GET /info?SiteID=&UserID=&PID=&AppType=&deviceinfo= : the lecture's play information. */
    private void info(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        String siteID = q.getOrDefault("siteid", ""), userID = q.getOrDefault("userid", ""), pID = q.getOrDefault("pid", "");
        File media = lectureFile(pID);
        Map<String, Object> answer = new LinkedHashMap<>();
        if (siteID.isEmpty() || userID.isEmpty() || media == null) {
            answer.put("code", "0");
            answer.put("message", media == null ? "No lecture " + pID : "No site or user");
        } else {
            String base = base(ex);
            String[] saved = progress.getOrDefault(siteID + "|" + userID + "|" + pID, new String[] {"0", "0", "0"});
            answer.put("code", "1");
            answer.put("siteid", siteID);
            answer.put("userid", userID);
            answer.put("pid", pID);
            answer.put("mrl", base + "/media/" + media.getName());
            answer.put("playtitle", "Lecture " + pID);
            answer.put("lectureid", pID);
            answer.put("lmsurl", base + "/lms");
            answer.put("lmsreqtime", "30");
            answer.put("authurl", base + "/auth");
            answer.put("authreqtime", "60");
            if (new File(folder, pID + ".smi").isFile()) {
                answer.put("subtitlesurl", base + "/sub/" + pID + ".smi");
                answer.put("subtitlescharset", "UTF-8");
            }
            answer.put("playcurtime", saved[0]);
            answer.put("studytime", saved[1]);
            answer.put("progresstime", saved[2]);
        }
        send(ex, 200, "application/json", new JSONObject(answer).toString());
    }

    /** GET /dlinfo?<Base64 of {siteid, userid, apptype, ids}> : Base64 of {contents: [one item per id]}. */
    private void downloadInfo(HttpExchange ex) throws IOException {
        String raw = ex.getRequestURI().getRawQuery();
        JSONObject request;
        try {
            request = new JSONObject(new String(Base64.getMimeDecoder().decode(raw == null ? "" : raw), StandardCharsets.UTF_8));
        } catch (IllegalArgumentException | JSONException e) {
            send(ex, 400, "text/plain", "bad request");
            return;
        }
        String base = base(ex);
        String siteID = request.optString("siteid");
        ArrayList<Object> contents = new ArrayList<>();
        JSONArray ids = request.optJSONArray("ids");
        for (int i = 0; ids != null && i < ids.length(); i++) {
            String lectureID = idOf(ids.opt(i));
            File media = lectureFile(lectureID);
            Map<String, Object> item = new LinkedHashMap<>();
            if (media == null) {
                item.put("code", "0");
                item.put("message", "No lecture " + lectureID);
            } else { // no '%' or '+' in values: the app URL-decodes each item
                item.put("sitename", "Site-" + siteID);
                item.put("filename", "/" + media.getName());
                item.put("filetitle", "Lecture-" + lectureID);
                item.put("pid", lectureID);
                item.put("lectureid", lectureID);
                item.put("courseid", "C1");
                item.put("coursename", "Course-1");
                item.put("downurl", base + "/download");
                item.put("iscert", "0");
                item.put("lmsurl", base + "/lms");
                item.put("lmsreqtime", "30");
            }
            contents.add(item);
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("contents", contents);
        send(ex, 200, "text/plain", Base64.getEncoder().encodeToString(new JSONObject(answer).toString().getBytes(StandardCharsets.UTF_8)));
    }

    /** An id of the download link's ids array: a lecture id, or an object naming it. */
    private static String idOf(Object id) {
        if (id instanceof JSONObject) {
            for (Iterator<String> keys = ((JSONObject) id).keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (key.equalsIgnoreCase("lectureid") || key.equalsIgnoreCase("pid"))
                    return ((JSONObject) id).optString(key);
            }
        }
        return String.valueOf(id);
    }

    /** GET /lms?mode=&SiteID=&UserID=&PID=&PlayCurTime=&StudyTime=&ProgressTime=... : keeps the progress. */
    private void lms(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        String key = q.getOrDefault("siteid", "") + "|" + q.getOrDefault("userid", "") + "|" + q.getOrDefault("pid", "");
        progress.put(key, new String[] {q.getOrDefault("playcurtime", "0"), q.getOrDefault("studytime", "0"),
                q.getOrDefault("progresstime", "0")});
        send(ex, 200, "application/json", "{\"code\":\"1\"}");
    }

    /** Media, subtitle and download files of the folder, by the last part of the path or ?filename=. */
    private void file(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String name = query(ex.getRequestURI().getRawQuery()).get("filename");
        if (name == null)
            name = path.substring(path.indexOf('/', 1) < 0 ? path.length() : path.indexOf('/', 1) + 1);
        File f = new File(folder, name).getCanonicalFile();
        if (!f.isFile() || !f.getPath().startsWith(folder.getPath() + File.separator)) {
            send(ex, 404, "text/plain", "not found");
            return;
        }
        long length = f.length(), from = 0, to = length - 1;
        String range = ex.getRequestHeaders().getFirst("Range");
        boolean partial = range != null && range.startsWith("bytes=") && !range.contains(",");
        if (partial) {
            String[] r = range.substring(6).trim().split("-", -1);
            try {
                if (r[0].isEmpty()) {
                    from = Math.max(0, length - Long.parseLong(r[1]));
                } else {
                    from = Long.parseLong(r[0]);
                    if (!r[1].isEmpty())
                        to = Math.min(to, Long.parseLong(r[1]));
                }
            } catch (NumberFormatException e) {
                partial = false;
                from = 0;
            }
            if (partial && (from > to || from >= length)) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + length);
                send(ex, 416, "text/plain", "");
                return;
            }
        }
        ex.getResponseHeaders().set("Content-Type", contentType(f.getName()));
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (partial)
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + length);
        long count = to - from + 1;
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(partial ? 206 : 200, head ? -1 : (count == 0 ? -1 : count));
        if (!head) {
            try (RandomAccessFile in = new RandomAccessFile(f, "r"); OutputStream out = ex.getResponseBody()) {
                in.seek(from);
                byte[] buffer = new byte[64 * 1024];
                while (count > 0) {
                    int n = in.read(buffer, 0, (int) Math.min(buffer.length, count));
                    if (n < 0)
                        break;
                    out.write(buffer, 0, n);
                    count -= n;
                }
            } catch (IOException e) {
                // the player closed the connection (a seek or a stop)
            }
        }
        ex.close();
    }

    /** The lecture's media file in the folder (<id>.<ext>, not a subtitle), or null. */
    private File lectureFile(String id) {
        File[] files = id.isEmpty() ? null : folder.listFiles((dir, n) -> n.startsWith(id + ".")
                && n.indexOf('.', id.length() + 1) < 0 && !n.endsWith(".smi") && !n.endsWith(".srt"));
        return files == null || files.length == 0 ? null : files[0];
    }

    private static String contentType(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        if (n.endsWith(".mp4") || n.endsWith(".m4v"))
            return "video/mp4";
        if (n.endsWith(".mp3"))
            return "audio/mpeg";
        if (n.endsWith(".smi") || n.endsWith(".srt") || n.endsWith(".txt"))
            return "text/plain; charset=UTF-8";
        return "application/octet-stream";
    }

    /** This server as the client reached it (the Host header), so that the URLs it names point back at it. */
    private String base(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        return host == null ? getBaseURL() : "http://" + host;
    }

    /** Query parameters with lower-cased names (the app's names are case-insensitive). */
    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null)
            return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq <= 0)
                continue;
            try {
                q.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8").toLowerCase(Locale.ROOT),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            } catch (IllegalArgumentException | IOException e) {
                q.put(pair.substring(0, eq).toLowerCase(Locale.ROOT), pair.substring(eq + 1));
            }
        }
        return q;
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            in.readAllBytes();
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
