/*
 * Stand-in for the video site (not the real service), for runs on this machine: a small HTTP
 * server on localhost that answers from a folder of media files named "<title>.<itag>.<ext>",
 * for example "Blue Sky.18.mp4" and "Blue Sky.140.m4a". It serves the search, shaped like the
 * YouTube Data API v3 answer; the watch page, whose ytInitialPlayerResponse lists a format for
 * each file of the video; each file's stream; and a small thumbnail. The test build's string
 * overlay (src/test/res) points the app at it.
 */
package myt.power.site;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class VideoSiteStandIn {
    private static final Pattern MEDIA = Pattern.compile("(.+)\\.(\\d+)\\.(\\w+)");
    private final File folder;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();

    public VideoSiteStandIn(File folder, int port) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.setExecutor(executor);
        serve("/search", this::search);
        serve("/watch", this::watch);
        serve("/vi/", this::thumbnail);
        serve("/stream/", this::stream);
        server.start();
    }

    private interface Page {
        void answer(HttpExchange exchange) throws Exception;
    }

    private void serve(String path, Page page) {
        server.createContext(path, exchange -> {
            try {
                page.answer(exchange);
            } catch (Exception e) {
                throw new IOException(e);
            }
        });
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /**
     * A video's id: the hex of its title's UTF-8 bytes, one "/" piece of an address.
     */
    static String id(String title) {
        StringBuilder id = new StringBuilder();
        for (byte b : title.getBytes(StandardCharsets.UTF_8)) {
            id.append(String.format("%02x", b));
        }
        return id.toString();
    }

    /**
     * The media files of the folder by title, titles in name order.
     */
    private Map<String, List<Matcher>> videos() {
        Map<String, List<Matcher>> videos = new TreeMap<>();
        String[] names = folder.list();
        for (String name : names == null ? new String[0] : names) {
            Matcher media = MEDIA.matcher(name);
            if (media.matches()) {
                videos.computeIfAbsent(media.group(1), title -> new ArrayList<>()).add(media);
            }
        }
        return videos;
    }

    private String titleOf(String id) {
        for (String title : videos().keySet()) {
            if (id(title).equals(id)) {
                return title;
            }
        }
        return null;
    }

    private String base() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    private static String query(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
            }
        }
        return "";
    }

    private void search(HttpExchange exchange) throws Exception {
        // Only q is read. Parameters such as key, part and maxResults are ignored, and every match
        // comes back in one answer with no nextPageToken, unlike the Data API, which pages its
        // results. An empty q matches every title.
        String[] words = query(exchange, "q").toLowerCase(Locale.ROOT).trim().split("\\s+");
        JSONArray items = new JSONArray();
        for (String title : videos().keySet()) {
            boolean holdsAll = true;
            for (String word : words) {
                holdsAll &= title.toLowerCase(Locale.ROOT).contains(word);
            }
            if (holdsAll) {
                String id = id(title);
                items.put(new JSONObject()
                        .put("id", new JSONObject().put("videoId", id))
                        .put("snippet", new JSONObject().put("title", title).put("thumbnails", new JSONObject()
                                .put("high", new JSONObject().put("url", base() + "/vi/" + id + "/hqdefault.jpg")))));
            }
        }
        send(exchange, 200, "application/json", new JSONObject().put("items", items).toString().getBytes(StandardCharsets.UTF_8));
    }

    private void watch(HttpExchange exchange) throws Exception {
        String id = query(exchange, "v");
        String title = titleOf(id);
        String script = "";
        if (title != null) {
            JSONArray formats = new JSONArray();
            for (Matcher media : videos().get(title)) {
                formats.put(new JSONObject().put("itag", Integer.parseInt(media.group(2)))
                        .put("url", base() + "/stream/" + id + "/" + media.group(2)));
            }
            // Only "formats" is listed, each with a plain url. There are no adaptiveFormats and no
            // signatureCipher entries, which real watch pages can carry.
            JSONObject player = new JSONObject().put("streamingData", new JSONObject().put("formats", formats));
            script = "var ytInitialPlayerResponse = " + player + ";var meta = {};";
        }
        String page = "<html><head><script>" + script + "</script></head><body></body></html>";
        send(exchange, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    private void thumbnail(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        String title = path.length > 2 ? titleOf(path[2]) : null;
        if (title == null) {
            send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        // Every thumbnail is a 120x90 plain colour, whatever size name is asked for, while the
        // site's hqdefault.jpg is 480x360.
        BufferedImage image = new BufferedImage(120, 90, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(new Color(title.hashCode() & 0xffffff));
        graphics.fillRect(0, 0, 120, 90);
        graphics.dispose();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", jpeg);
        send(exchange, 200, "image/jpeg", jpeg.toByteArray());
    }

    private void stream(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        String title = path.length > 3 ? titleOf(path[2]) : null;
        if (title != null) {
            for (Matcher media : videos().get(title)) {
                if (media.group(2).equals(path[3])) {
                    File file = new File(folder, media.group());
                    exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
                    exchange.sendResponseHeaders(200, file.length());
                    try (OutputStream body = exchange.getResponseBody()) {
                        Files.copy(file.toPath(), body);
                    }
                    return;
                }
            }
        }
        send(exchange, 404, "text/plain", new byte[0]);
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
