/*
 * Stand-in for the app's book server -- NOT the real service. A local HTTP server for the
 * tests and the launcher; the app reaches it as an HTTP proxy, so routing uses the path only.
 * Data comes from the class-path resource /bookserver/books.json (original filler text).
 */
package bookserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BookServer {

    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final String JSON_TYPE = "application/json; charset=utf-8";

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final HttpServer server;
    private final ExecutorService executor = Executors.newFixedThreadPool(4);
    private final Data data;
    private final Map<String, List<String>> reports = new HashMap<String, List<String>>();

    /** Binds 127.0.0.1:port (0 = any free port) and loads the book data. Call start() to serve. */
    public BookServer(int port) throws IOException {
        try (Reader r = new InputStreamReader(BookServer.class.getResourceAsStream("/bookserver/books.json"), UTF8)) {
            data = gson.fromJson(r, Data.class);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.setExecutor(executor);
        server.createContext("/", this::dispatch);
    }

    public BookServer start() {
        server.start();
        return this;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** The raw JSON bodies received at /rest/behavior/{kind}, in arrival order (a copy). */
    public List<String> reports(String kind) {
        synchronized (reports) {
            List<String> list = reports.get(kind);
            return list == null ? new ArrayList<String>() : new ArrayList<String>(list);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0].trim()) : 8080;
        System.out.println(new BookServer(port).start().port());
    }

    private void dispatch(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String body = readBody(ex);
            if (path.equals("/")) {
                send(ex, 200, "text/html; charset=utf-8", storePage());
            } else if (path.equals("/rest/rank")) {
                JsonObject o = new JsonObject();
                for (Map.Entry<String, List<String>> e : data.ranks.entrySet()) {
                    o.addProperty(e.getKey(), gson.toJson(e.getValue())); // a JSON string holding an array
                }
                sendData(ex, o);
            } else if (path.equals("/rest/searchbykeyword") || path.equals("/rest/searchbycategory")) {
                JsonObject p = params(body);
                String kw = str(p, "keyword", ""), cat = str(p, "category", "").trim();
                int size = intParam(p, "size", 10), offset = Math.max(0, intParam(p, "offset", 0));
                size = size <= 0 ? 10 : size;
                JsonArray hits = new JsonArray();
                for (Book b : data.books) {
                    if (path.endsWith("keyword") ? b.book.contains(kw) || b.author.contains(kw)
                            : !cat.isEmpty() && Arrays.asList(b.category.split("[,，]")).contains(cat)) {
                        hits.add(obj("id", b.id, "book", b.book, "author", b.author, "intro", b.intro,
                                "source", b.source, "image", "", "status", b.status, "category", b.category,
                                "update", b.update, "last_chapter_id", b.chapters.size(), "last_chapter_name", b.last()));
                    }
                }
                JsonArray page = new JsonArray();
                for (int i = offset; i < hits.size() && i < offset + size; i++) {
                    page.add(hits.get(i));
                }
                sendData(ex, page);
            } else if (path.equals("/rest/bookmetainfo")) {
                String id = str(params(body), "row", "").trim();
                for (Book b : data.books) {
                    if (b.id.equals(id)) {
                        JsonObject o = obj("m:image", "", "m:book", b.book, "m:author", b.author, "m:intro", b.intro,
                                "m:status", b.status, "m:source", b.source, "m:update", b.update,
                                "m:last_chapter_id", b.chapters.size(), "m:last_chapter_name", b.last());
                        for (int i = 0; i < b.chapters.size(); i++) {
                            int words = 0;
                            for (String line : b.chapters.get(i).lines) {
                                words += line.length();
                            }
                            o.addProperty("m:c" + (i + 1) + "n", b.chapters.get(i).name);
                            o.addProperty("m:c" + (i + 1) + "c", words);
                        }
                        sendData(ex, o);
                        return;
                    }
                }
                sendError(ex, "书籍不存在");
            } else if (path.equals("/rest/bookchapter")) {
                JsonObject p = params(body);
                String title = str(p, "book", "").trim(), author = str(p, "author", "").trim();
                for (Book b : data.books) {
                    if (b.book.equals(title) && (author.isEmpty() || b.author.equals(author))) {
                        int n = intParam(p, "chapter", -1);
                        if (n < 1 || n > b.chapters.size()) {
                            sendError(ex, "章节不存在");
                        } else {
                            StringBuilder sb = new StringBuilder();
                            for (String line : b.chapters.get(n - 1).lines) {
                                sb.append(sb.length() > 0 ? "<br>" : "").append(line);
                            }
                            sendData(ex, sb.toString());
                        }
                        return;
                    }
                }
                sendError(ex, "书籍不存在");
            } else if (path.startsWith("/rest/behavior/")) {
                synchronized (reports) {
                    reports.computeIfAbsent(path.substring("/rest/behavior/".length()), k -> new ArrayList<String>()).add(body);
                }
                sendData(ex, "ok");
            } else {
                send(ex, 404, JSON_TYPE, gson.toJson(obj("error", 404, "desc", "not found")));
            }
        } catch (RuntimeException e) {
            sendError(ex, "服务器内部错误: " + e);
        } finally {
            ex.close();
        }
    }

    private String storePage() throws IOException {
        StringBuilder sb = new StringBuilder();
        sb.append("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>书城</title></head>\n<body>\n");
        for (Book b : data.books) {
            sb.append("<a href=\"http://s1.novel.example/console/bookchapter?id=").append(b.id)
              .append("&status=").append(b.status)
              .append("&category=").append(URLEncoder.encode(b.category, "UTF-8"))
              .append("\">").append(b.book).append("</a><br>\n");
        }
        return sb.append("</body></html>\n").toString();
    }

    private static String readBody(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return new String(out.toByteArray(), UTF8);
    }

    private static JsonObject params(String body) {
        JsonElement e = JsonParser.parseString(body);
        return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    private static String str(JsonObject p, String key, String def) {
        JsonElement e = p.get(key);
        return e == null || e.isJsonNull() ? def : e.getAsString();
    }

    private static int intParam(JsonObject p, String key, int def) {
        String s = str(p, key, null);
        return s == null ? def : Integer.parseInt(s.trim());
    }

    /** A JSON object from alternating keys and values, in order. */
    private JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            o.add((String) kv[i], gson.toJsonTree(kv[i + 1]));
        }
        return o;
    }

    private void sendData(HttpExchange ex, Object value) throws IOException {
        send(ex, 200, JSON_TYPE, gson.toJson(obj("error", 0, "data", value)));
    }

    private void sendError(HttpExchange ex, String desc) throws IOException {
        send(ex, 200, JSON_TYPE, gson.toJson(obj("error", 1, "desc", desc)));
    }

    private static void send(HttpExchange ex, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(UTF8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        OutputStream os = ex.getResponseBody();
        os.write(bytes);
        os.flush();
    }

    private static final class Data {
        List<Book> books;
        Map<String, List<String>> ranks;
    }

    private static final class Book {
        String id, book, author, intro, source, status, category, update;
        List<Chapter> chapters;

        String last() {
            return chapters.get(chapters.size() - 1).name;
        }
    }

    private static final class Chapter {
        String name;
        List<String> lines;
    }
}
